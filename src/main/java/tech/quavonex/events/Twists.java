/*
 * Applies at most one rule-changing twist per event round, through a once-a-second tick and four
 * event listeners. load builds the enabled twists from config. roll clears the previous twist,
 * then takes the id set by force or draws one by weight from the event's allowed list, stores it
 * with the event id and announces it. tick and the listeners read the shared active and eventId
 * fields and act only on players playing in that event's worlds. Only one twist is held at a time,
 * and clear wipes it along with the lava boss bar and the one-heart modifier.
 */
package tech.quavonex.events;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Round twists: by the configured chance a round rolls one weighted rule-twist
 * (or uses a forced one). A twist can raise the prize multiplier and is
 * announced to players when it is rolled.
 *
 * Mechanics:
 *  - low-gravity / speed: short potion effects, refreshed every tick
 *  - one-heart: a transient MAX_HEALTH modifier leaves one heart
 *  - random-items: grant a random material on a cadence
 *  - double-drops: clone mob drops + exp on death
 *  - no-crafting: block workbench crafting
 *  - linked-hearts: mirror every hurt across the party
 *  - randomizer: per-round block drop -> random material mapping
 *  - rising-lava: a rising lava level with a boss bar
 */
final class Twists implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** All twist ids. */
    static final List<String> IDS = List.of(
            "low-gravity", "speed", "one-heart", "random-items", "double-drops",
            "no-crafting", "linked-hearts", "randomizer", "rising-lava");

    /** Materials that must never go into random-items. */
    private static final Set<String> NO_GIVE = Set.of(
            "BARRIER", "LIGHT", "DEBUG_STICK", "BEDROCK", "END_PORTAL_FRAME",
            "KNOWLEDGE_BOOK", "PETRIFIED_OAK_SLAB", "REINFORCED_DEEPSLATE",
            "SPAWNER", "TRIAL_SPAWNER", "VAULT", "BUDDING_AMETHYST",
            "FROGSPAWN", "PLAYER_HEAD", "BUNDLE", "FILLED_MAP", "WRITTEN_BOOK",
            "ENCHANTED_BOOK", "POTION", "SPLASH_POTION", "LINGERING_POTION",
            "TIPPED_ARROW", "SUSPICIOUS_STEW", "FIREWORK_STAR", "OMINOUS_BOTTLE",
            "CHORUS_PLANT", "TEST_BLOCK", "TEST_INSTANCE_BLOCK", "AIR",
            "CAVE_AIR", "VOID_AIR");

    /**
     * A weight of 0 keeps a twist loaded and forceable but leaves it out of the random draw.
     */
    record Twist(String id, String name, String description, double multiplier, int weight) {}

    private final QuavonexEvents plugin;
    /**
     * Keying the MAX_HEALTH modifier lets the one-heart penalty be found and removed without
     * touching other modifiers.
     */
    private final NamespacedKey heartKey;
    private final Map<String, Twist> all = new LinkedHashMap<>();

    /**
     * Built lazily by pool() and then reused for the life of this instance.
     */
    private List<Material> pool;

    /**
     * eventId is the event that owns active. seconds counts ticks since the roll and drives the
     * item and lava cadence. randomized holds the per-round drop mapping. linking guards onHurt
     * against re-entry. lastRoll is used to debounce roll.
     */
    private String eventId;
    private Twist active;
    private String forced;
    private int seconds;
    private int lavaY;
    private BossBar lavaBar;
    private final Map<Material, Material> randomized = new HashMap<>();
    private boolean linking;
    private long lastRoll;

    Twists(QuavonexEvents plugin) {
        this.plugin = plugin;
        this.heartKey = new NamespacedKey(plugin, "one_heart");
    }

    /** (Re)loads the twist list from config. */
    void load() {
        all.clear();
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("twists.list");
        for (String id : IDS) {
            ConfigurationSection t = s == null ? null : s.getConfigurationSection(id);
            if (t != null && !t.getBoolean("enabled", true)) continue;
            all.put(id, new Twist(id,
                    t == null ? id : t.getString("name", id),
                    t == null ? "" : t.getString("description", ""),
                    t == null ? 1.0 : t.getDouble("multiplier", 1.0),
                    t == null ? 1 : Math.max(0, t.getInt("weight", 1))));
        }
    }

    Collection<Twist> all() { return all.values(); }

    /** The active twist only if it belongs to this event's current round. */
    Twist active(String id) {
        // Returning null for any other event keeps one event's twist out of another event's prize
        // and checks.
        return id != null && id.equals(eventId) ? active : null;
    }

    String forced() { return forced; }

    /** Prize multiplier contribution, 1.0 when no twist is active. */
    double multiplier(String id) {
        Twist t = active(id);
        return t == null ? 1.0 : t.multiplier();
    }

    /** Sets the twist for the next roll: an id, "none" for a clean one, or "random". */
    boolean force(String choice) {
        String c = choice.toLowerCase(Locale.ROOT);
        if (c.equals("random")) { forced = null; return true; }
        if (!c.equals("none") && !all.containsKey(c)) return false;
        forced = c;
        return true;
    }

    /** The twists allowed for an event (config list), as weighted options. */
    List<Twist> allowed(String id) {
        ConfigurationSection e = plugin.event(id);
        List<Twist> out = new ArrayList<>();
        if (e == null) return out;
        for (String t : e.getStringList("twists")) {
            Twist tw = all.get(t.toLowerCase(Locale.ROOT));
            if (tw != null && tw.weight() > 0) out.add(tw);
        }
        return out;
    }

    /**
     * Rolls this round's twist: the forced one, else by the configured chance.
     * A repeat roll for the same event within 20s is ignored.
     */
    void roll(String id) {
        long now = System.currentTimeMillis();
        // A repeat roll for the same event within 20 seconds returns before clear, so the current
        // twist and any forced choice stay as they are.
        if (id.equals(eventId) && now - lastRoll < 20_000) return;
        lastRoll = now;
        // The old twist is dropped even when no new one is picked.
        clear();
        Twist pick = null;
        if (forced != null) {
            pick = forced.equals("none") ? null : all.get(forced);
            forced = null;
        } else if (ThreadLocalRandom.current().nextDouble()
                < plugin.getConfig().getDouble("twists.chance", 0.70)) {
            List<Twist> options = new ArrayList<>(allowed(id));
            // linked-hearts is only drawn when at least two participants share a party.
            if (!hasParty(id)) options.removeIf(t -> t.id().equals("linked-hearts"));
            int total = options.stream().mapToInt(Twist::weight).sum();
            if (total > 0) {
                // r lies in [0, total). Example: weights 3, 1, 2 give total 6, and r = 4 becomes
                // 1, then 0, then -2, which picks the third twist.
                int r = ThreadLocalRandom.current().nextInt(total);
                for (Twist t : options) {
                    r -= t.weight();
                    if (r < 0) { pick = t; break; }
                }
            }
        }
        // With no pick, eventId stays null after clear, so active(id) returns null and multiplier
        // gives 1.0.
        if (pick == null) return;
        eventId = id;
        active = pick;
        seconds = 0;
        lavaY = plugin.getConfig().getInt("twists.list.rising-lava.start-y", -60);

        // The small tolerance hides multipliers of 1. With trim, 2.0 is shown as ×2 and 1.5 as
        // ×1.5.
        String mult = pick.multiplier() > 1.0001
                ? " <gold>(prize ×" + trim(pick.multiplier()) + ")</gold>" : "";
        Title title = Title.title(
                MM.deserialize("<light_purple><bold>TWIST:</bold></light_purple> ")
                        .append(MM.deserialize(pick.name())),
                MM.deserialize("<gray>" + pick.description() + "</gray>" + mult),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(4), Duration.ofSeconds(1)));
        Component line = QuavonexEvents.prefix().append(plugin.name(id))
                .append(MM.deserialize(" <dark_gray>-</dark_gray> <light_purple>Twist:</light_purple> "))
                .append(MM.deserialize(pick.name()))
                .append(MM.deserialize(" <gray>- " + pick.description() + "</gray>" + mult));
        // Online players in a lobby get nothing, the others get the chat line, and only
        // participants also get the title.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.lobbyOf(p) != null) continue;
            p.sendMessage(line);
            if (plugin.participants(id).contains(p)) p.showTitle(title);
        }
        plugin.getLogger().info("Twist for " + id + ": " + pick.id());
    }

    static String trim(double d) {
        // Whole numbers are printed without a trailing ".0".
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * For each participant, this counts how many participants' UUIDs appear in that player's party
     * list, and returns true as soon as one count reaches two.
     */
    private boolean hasParty(String id) {
        Set<Player> in = plugin.participants(id);
        for (Player p : in) {
            List<UUID> party = QuavonexEvents.party(p);
            int together = 0;
            for (Player o : in) if (party.contains(o.getUniqueId())) together++;
            if (together >= 2) return true;
        }
        return false;
    }

    /** Round over (or event over): drop twist state and hearts. */
    void clear() {
        active = null;
        eventId = null;
        randomized.clear();
        if (lavaBar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(lavaBar);
            lavaBar = null;
        }
        for (Player p : Bukkit.getOnlinePlayers()) dropHeart(p);
    }

    /** One-second twist ticker: effects, heart upkeep, item flow, lava. */
    void tick() {
        Twist t = active;
        String id = eventId;

        // hearts are worn only by players still playing the twisted event
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean wears = t != null && t.id().equals("one-heart") && playing(p, id);
            if (!wears) dropHeart(p);
        }
        if (t == null || id == null) return;
        // When plugin.current() no longer names the twisted event, the twist is cleared.
        if (!id.equals(plugin.current())) { clear(); return; }

        // The first tick after a roll makes seconds 1.
        seconds++;
        List<Player> in = new ArrayList<>();
        for (Player p : plugin.participants(id)) if (playing(p, id)) in.add(p);

        switch (t.id()) {
            case "low-gravity" -> in.forEach(p -> {
                effect(p, PotionEffectType.JUMP_BOOST, 2); // amplifier 2 = Jump Boost III
                effect(p, PotionEffectType.SLOW_FALLING, 0);
            });
            case "speed" -> in.forEach(p -> {
                effect(p, PotionEffectType.SPEED, 1);
                effect(p, PotionEffectType.HASTE, 1);
            });
            case "one-heart" -> in.forEach(this::wearHeart);
            case "random-items" -> {
                // The interval is at least 5 seconds. At the default of 60, items arrive at
                // seconds 60, 120 and so on.
                int every = Math.max(5, plugin.getConfig()
                        .getInt("twists.list.random-items.every-seconds", 60));
                if (seconds % every == 0) in.forEach(this::giveRandom);
            }
            case "rising-lava" -> lava(in);
        }
    }

    /** Playing = the twisted event's world, out of spectator/creative. */
    private boolean playing(Player p, String id) {
        // A null event id means no player counts as playing.
        if (id == null || p.getGameMode() == GameMode.SPECTATOR
                || p.getGameMode() == GameMode.CREATIVE) return false;
        return plugin.inWorlds(id, p.getWorld());
    }

    private static void effect(Player p, PotionEffectType type, int amp) {
        // 50 ticks, refreshed every second: ends soon after the twist; no particles or icon
        p.addPotionEffect(new PotionEffect(type, 50, amp, true, false, false));
    }

    private void wearHeart(Player p) {
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (max == null || max.getModifier(heartKey) != null) return;
        // Taking 18 from the default maximum of 20 leaves 2 health, which is one heart. The
        // getModifier check above stops the modifier stacking on every tick, and being transient
        // means it is not kept with saved player data.
        max.addTransientModifier(new AttributeModifier(heartKey, -18.0,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
        // Health above the new maximum is lowered to match it.
        if (p.getHealth() > max.getValue()) p.setHealth(max.getValue());
    }

    private void dropHeart(Player p) {
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (max != null && max.getModifier(heartKey) != null) {
            max.removeModifier(heartKey);
        }
    }

    private List<Material> pool() {
        if (pool == null) {
            pool = new ArrayList<>();
            for (Material m : Material.values()) {
                // Names are compared as text, so a listed name the running server does not have
                // simply matches nothing.
                if (m.isLegacy() || !m.isItem() || m.isAir() || NO_GIVE.contains(m.name())
                        || m.name().contains("SPAWN_EGG")
                        || m.name().contains("COMMAND_BLOCK")
                        || m.name().startsWith("STRUCTURE_")
                        || m.name().equals("JIGSAW")) continue;
                pool.add(m);
            }
        }
        return pool;
    }

    private Material randomMaterial() {
        List<Material> p = pool();
        return p.get(ThreadLocalRandom.current().nextInt(p.size()));
    }

    private void giveRandom(Player p) {
        // Up to five materials are tried, and if every one throws the player gets nothing this
        // cycle.
        for (int attempt = 0; attempt < 5; attempt++) {
            Material m = randomMaterial();
            try {
                // The amount runs from 1 to min(8, max stack). Max 64 gives nextInt(8) plus 1, so
                // 1 to 8, and max 1 gives nextInt(1) plus 1, so always 1.
                ItemStack it = new ItemStack(m, Math.min(m.getMaxStackSize(),
                        1 + ThreadLocalRandom.current().nextInt(
                                Math.max(1, Math.min(8, m.getMaxStackSize())))));
                // Whatever does not fit in the inventory is dropped at the player's feet.
                p.getInventory().addItem(it).values().forEach(rest ->
                        p.getWorld().dropItemNaturally(p.getLocation(), rest));
                p.sendActionBar(MM.deserialize("<light_purple>Random item:</light_purple> <white>"
                        + it.getAmount() + "× ")
                        .append(Component.translatable(it.translationKey())));
                p.playSound(p, Sound.ENTITY_ITEM_PICKUP, 0.8f, 1.3f);
                return;
            } catch (RuntimeException e) {
                // a material can slip past the blacklist and still fail; try another
            }
        }
    }

    // --- lava -----------------------------------------------------------------

    private void lava(List<Player> in) {
        // The lava rises one block on each multiple of the interval, up to max-y. At the defaults
        // it goes from -60 to -50 after 80 seconds. One boss bar is shared by all players, and
        // clear drops it.
        int every = Math.max(1, plugin.getConfig()
                .getInt("twists.list.rising-lava.rise-every-seconds", 8));
        int maxY = plugin.getConfig().getInt("twists.list.rising-lava.max-y", 140);
        if (seconds % every == 0 && lavaY < maxY) lavaY++;

        if (lavaBar == null) {
            lavaBar = BossBar.bossBar(Component.empty(), 1f,
                    BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        }
        lavaBar.name(MM.deserialize("<red><bold>Rising lava</bold></red> "
                + "<gray>- now at</gray> <gold>Y " + lavaY + "</gold>"));

        for (Player p : in) {
            // Outside the overworld the bar is hidden and no lava damage applies.
            if (p.getWorld().getEnvironment() != World.Environment.NORMAL) {
                p.hideBossBar(lavaBar);
                continue;
            }
            p.showBossBar(lavaBar);
            double y = p.getLocation().getY();
            // Below the lava level a player burns for at least 60 ticks and takes 2 damage each
            // second. Within 6 blocks above it they get a warning with the gap rounded up, so at Y
            // 63.2 over lava at 60 the message says 4.
            if (y < lavaY) {
                p.setFireTicks(Math.max(p.getFireTicks(), 60));
                p.damage(2.0);
                p.sendActionBar(MM.deserialize("<red><bold>You're under the lava - climb!</bold></red>"));
            } else if (y < lavaY + 6) {
                p.sendActionBar(MM.deserialize("<gold>The lava is "
                        + (int) Math.ceil(y - lavaY) + " blocks below you</gold>"));
            }
            // lava particles at the lava level around each player near it
            if (Math.abs(y - lavaY) < 16) {
                Location at = p.getLocation();
                // Player.spawnParticle shows the particles only to that player, in a ring 2 to 8
                // blocks from them at the lava height.
                for (int i = 0; i < 8; i++) {
                    double a = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
                    double d = 2 + ThreadLocalRandom.current().nextDouble() * 6;
                    p.spawnParticle(Particle.LAVA, at.getX() + Math.cos(a) * d,
                            lavaY + 0.2, at.getZ() + Math.sin(a) * d, 1);
                }
            }
        }
    }

    // --- listeners -------------------------------------------------------------

    /** Double drops: clone the mob's loot and exp. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobDeath(EntityDeathEvent e) {
        Twist t = active;
        if (t == null || !t.id().equals("double-drops")) return;
        if (e.getEntity() instanceof Player
                || !plugin.inWorlds(eventId, e.getEntity().getWorld())) return;
        List<ItemStack> extra = new ArrayList<>();
        for (ItemStack it : e.getDrops()) if (it != null) extra.add(it.clone());
        e.getDrops().addAll(extra);
        e.setDroppedExp(e.getDroppedExp() * 2);
    }

    /** No-crafting: block table crafting in the twisted event's world. */
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent e) {
        Twist t = active;
        if (t == null || !t.id().equals("no-crafting")) return;
        // Only WORKBENCH inventories are blocked, so the 2×2 grid in the player's own inventory
        // still works.
        if (e.getInventory().getType() != InventoryType.WORKBENCH) return;
        if (!(e.getWhoClicked() instanceof Player p) || !playing(p, eventId)) return;
        e.setCancelled(true);
        p.sendActionBar(MM.deserialize("<red>No crafting tables this round - only your 2×2 grid works.</red>"));
    }

    /** Randomizer: remap BLOCK drops to one stable random material per round. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDrops(BlockDropItemEvent e) {
        Twist t = active;
        if (t == null || !t.id().equals("randomizer")) return;
        if (!playing(e.getPlayer(), eventId)) return;
        for (Item item : e.getItems()) {
            ItemStack s = item.getItemStack();
            Material to = randomized.computeIfAbsent(s.getType(), k -> randomMaterial());
            try {
                item.setItemStack(new ItemStack(to, Math.min(to.getMaxStackSize(), s.getAmount())));
            } catch (RuntimeException keepOriginal) {
            }
        }
    }

    /** Linked hearts: a player's hurt is passed on to the rest of the party. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHurt(EntityDamageEvent e) {
        Twist t = active;
        if (linking || t == null || !t.id().equals("linked-hearts")) return;
        if (!(e.getEntity() instanceof Player victim) || !playing(victim, eventId)) return;
        double dmg = e.getFinalDamage();
        if (dmg <= 0) return;
        List<UUID> party = QuavonexEvents.party(victim);
        if (party.isEmpty()) return;
        // Each damage() call raises its own damage event, so without this flag the mirrored hits
        // would be mirrored again.
        linking = true; // the mirrored damage must not re-mirror
        try {
            for (UUID u : party) {
                Player m = Bukkit.getPlayer(u);
                if (m == null || m.equals(victim) || !playing(m, eventId)) continue;
                m.damage(dmg);
                m.sendActionBar(MM.deserialize("<red>❤ " + victim.getName()
                        + " got hurt - so did you</red>"));
            }
        } finally {
            // The finally block resets the flag even if a damage call throws.
            linking = false;
        }
    }
}
