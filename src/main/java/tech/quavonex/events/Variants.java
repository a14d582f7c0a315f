/*
 * Runs the infection and assassin event variants: periodic work is driven through tick(), and the
 * Bukkit event handlers below enforce combat and movement rules. Round state lives here and in the
 * plugin's picked set, whose UUIDs are the current runners. roundStarted records the start and
 * head-start times and clears the freeze set; roundOver resets them and strips tracker compasses
 * from everyone. tick() counts its calls: every second call rescans which hunters are frozen, and
 * every twentieth call enforces the infection time limit, shows the head-start countdown or aims
 * compasses. onHit turns a hunter's killing blow into a role swap in infection and applies the
 * freeze and one-hit rules in assassin.
 */
package tech.quavonex.events;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Behavior for the {@code variant} field of an event definition.
 *
 * <p><b>infection</b> - one runner vs many hunters. Hunters hold a compass that
 * points at the runner (refreshed every second). A hit from a hunter that would kill the
 * runner swaps roles instead: the hunter becomes the new runner and the old runner joins
 * the chase. When the {@code minutes} limit runs out, the round is handed to
 * {@code timeUpForRunners}. Config: {@code variants.infection.*}.
 *
 * <p><b>assassin</b> - hunters are frozen in place whenever the runner is looking at
 * them, and an unfrozen hunter's hit can kill the runner at once. Config:
 * {@code variants.assassin.*}.
 *
 * <p>Plain events ({@code variant: ""}) ignore all of this.
 */
final class Variants implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final QuavonexEvents plugin;
    /**
     * Marks compasses as trackers in persistent data, so isTracker recognises them by this key and
     * not by their display name.
     */
    private final NamespacedKey trackerKey;
    /**
     * Hunters the runner saw on the latest assassin scan; the set is replaced on each scan and
     * emptied whenever no assassin round is live.
     */
    private final Set<UUID> frozen = new HashSet<>();
    /** Round-scoped infection timers, set by {@link #roundStarted}. */
    private long roundStart, graceUntil;
    /**
     * Set only when a round with a non-empty variant starts; while it is null, infection checks
     * strip trackers from every online player.
     */
    private String roundOf;
    private int ticks;

    Variants(QuavonexEvents plugin) {
        this.plugin = plugin;
        this.trackerKey = new NamespacedKey(plugin, "tracker");
    }

    /** The variant configured for {@code id}, or {@code ""}. */
    String variant(String id) {
        ConfigurationSection e = plugin.event(id);
        // Lowercased with Locale.ROOT, so "Infection" in config matches "infection" whatever the
        // server locale is.
        return e == null ? "" : e.getString("variant", "").toLowerCase(Locale.ROOT);
    }

    /** {@code id} only if it is running, in a live round, with {@code variant} behavior. */
    private String live(String variant) {
        String id = plugin.current();
        // Any failed condition yields null, which callers treat as "do nothing"; an empty picked
        // set means there is no runner to act on.
        return id != null && plugin.started() && !plugin.roundWon()
                && variant.equals(variant(id)) && !plugin.picked().isEmpty() ? id : null;
    }

    void roundStarted(String id) {
        // Plain events leave the timers and roundOf untouched.
        if (variant(id).isEmpty()) return;
        roundOf = id;
        roundStart = System.currentTimeMillis();
        // With the default of 30, hunters can neither hurt the runner nor get a compass until
        // 30000 ms after the start.
        graceUntil = roundStart + 1000L * plugin.getConfig().getInt("variants.infection.head-start-seconds", 30);
        frozen.clear();
    }

    void roundOver() {
        frozen.clear();
        roundOf = null;
        roundStart = 0;
        // Covers all online players, not just participants, so trackers held by players who left
        // the event are removed too.
        for (Player p : Bukkit.getOnlinePlayers()) removeTracker(p);
    }

    // -- roles --------------------------------------------------------------------------------

    private boolean runner(Player p) {
        // picked can hold several UUIDs, and track() then aims at the nearest of them.
        return plugin.picked().contains(p.getUniqueId());
    }

    /** A non-spectator participant that is not the runner. */
    private boolean hunter(Player p, String id) {
        return !runner(p)
                && p.getGameMode() != GameMode.SPECTATOR
                && plugin.participants(id).contains(p);
    }

    private static Player attacker(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p) return p;
        // An arrow or other projectile shot by a player counts as that player's hit; damage from
        // any other entity returns null.
        if (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    // -- periodic -----------------------------------------------------------------------------

    void tick() {
        ticks++;
        String id = live("assassin");
        // When no assassin round is live, the set is emptied so onMove stops holding anyone in
        // place.
        if (id != null && ticks % 2 == 0) assassinLook(id);
        else if (id == null) frozen.clear();

        if (ticks % 20 != 0) return;
        String inf = live("infection");
        if (inf == null) {
            if (roundOf == null) for (Player p : Bukkit.getOnlinePlayers()) removeTracker(p);
            return;
        }
        long now = System.currentTimeMillis();
        int minutes = plugin.getConfig().getInt("variants.infection.minutes", 40);
        // The default of 40 minutes is 2,400,000 ms; a value of 0 or less disables the limit, and
        // roundStart > 0 requires that roundStarted has run.
        if (minutes > 0 && roundStart > 0 && now - roundStart > minutes * 60_000L) {
            plugin.timeUpForRunners(inf);
            return;
        }
        for (Player p : plugin.participants(inf)) {
            if (runner(p)) {
                // Strips the compass from a hunter who just became a runner.
                removeTracker(p);
            } else if (hunter(p, inf)) {
                if (now < graceUntil) {
                    // Rounds up: 4500 ms left shows 5s, and 400 ms left shows 1s.
                    p.sendActionBar(MM.deserialize("<gray>The runner's head start ends in</gray> <yellow>"
                            + ((graceUntil - now) / 1000L + 1) + "s</yellow>"));
                } else {
                    track(p);
                }
            }
        }
    }

    // -- infection ----------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        Player by = attacker(e);

        String inf = live("infection");
        if (inf != null && by != null && runner(victim) && hunter(by, inf)) {
            // During any head start, including the one after a swap, hunter hits on the runner are
            // cancelled entirely.
            if (System.currentTimeMillis() < graceUntil) {
                e.setCancelled(true);
            } else if (victim.getHealth() - e.getFinalDamage() <= 0) {
                e.setCancelled(true);     // never let them die - they get caught
                swap(inf, victim, by);
            }
            return;
        }

        String as = live("assassin");
        if (as != null && by != null && runner(victim) && hunter(by, as)) {
            if (frozen.contains(by.getUniqueId())) {
                e.setCancelled(true);     // frozen hunters are harmless
            } else if (plugin.getConfig().getBoolean("variants.assassin.one-hit", true)) {
                // Sets the base damage to 1000, far above default max health of 20; one-hit
                // defaults to true.
                e.setDamage(1000.0);      // one unseen hit kills, any weapon
            }
        } else if (as != null && by != null && frozen.contains(by.getUniqueId())) {
            // A frozen player cannot hurt anyone else either.
            e.setCancelled(true);
        }
    }

    private void swap(String id, Player runner, Player killer) {
        // Removing before adding keeps exactly one runner swapped; the hunter was not in picked
        // because hunter() excludes runners.
        plugin.picked().remove(runner.getUniqueId());
        plugin.picked().add(killer.getUniqueId());

        AttributeInstance max = runner.getAttribute(Attribute.MAX_HEALTH);
        runner.setHealth(max == null ? 20 : max.getValue());
        runner.setFireTicks(0);
        // Amplifier 2 is Slowness III for 100 ticks, which is 5 seconds.
        runner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, false, false, true));

        // The new runner loses their compass at once rather than at the next check; Speed II lasts
        // 10 seconds.
        removeTracker(killer);
        killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, false, true));

        // Starts a fresh head start (default 10 s) for the new runner, during which the old
        // runner, now a hunter, sees the countdown instead of a compass.
        graceUntil = System.currentTimeMillis()
                + 1000L * plugin.getConfig().getInt("variants.infection.swap-grace-seconds", 10);

        Title t = Title.title(MM.deserialize("<red><bold>" + killer.getName() + "</bold></red> <gray>is the runner!</gray>"),
                MM.deserialize("<gray>they caught</gray> <white>" + runner.getName() + "</white>"),
                Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(3), Duration.ofMillis(800)));
        for (Player p : plugin.participants(id)) {
            p.showTitle(t);
            p.playSound(p, Sound.ENTITY_ZOMBIE_INFECT, 1f, 1f);
        }
        plugin.getLogger().info("Infection: " + killer.getName() + " caught " + runner.getName());
    }

    /** Infection keeps the runner on death. */
    boolean keepsRunnerOnDeath(String id) {
        // True only for infection, compared case-insensitively through variant().
        return variant(id).equals("infection");
    }

    // -- compass tracking ----------------------------------------------------------------------

    private ItemStack tracker() {
        ItemStack c = new ItemStack(Material.COMPASS);
        c.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><red>Runner tracker</red>"));
            // The byte value is never read; isTracker only checks that the key is present.
            m.getPersistentDataContainer().set(trackerKey, PersistentDataType.BYTE, (byte) 1);
        });
        return c;
    }

    private boolean isTracker(ItemStack it) {
        return it != null && it.getType() == Material.COMPASS && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(trackerKey);
    }

    private void removeTracker(Player p) {
        ItemStack[] c = p.getInventory().getContents();
        // Clears by slot index over every slot, so duplicate trackers are all removed.
        for (int i = 0; i < c.length; i++) if (isTracker(c[i])) p.getInventory().setItem(i, null);
    }

    private void track(Player hunter) {
        ItemStack held = null;
        for (ItemStack it : hunter.getInventory().getContents()) {
            if (isTracker(it)) { held = it; break; }
        }
        if (held == null) {
            hunter.getInventory().addItem(tracker());
            for (ItemStack it : hunter.getInventory().getContents()) {
                if (isTracker(it)) { held = it; break; }
            }
            // Even after addItem, no tracker turned up, so this hunter gets no compass until the
            // next check.
            if (held == null) return;     // inventory full
        }

        Player target = null;
        double best = Double.MAX_VALUE;
        // Chooses the nearest runner by squared distance; runners who are offline or in another
        // world are skipped.
        for (UUID u : plugin.picked()) {
            Player r = Bukkit.getPlayer(u);
            if (r == null || !r.getWorld().equals(hunter.getWorld())) continue;
            double d = r.getLocation().distanceSquared(hunter.getLocation());
            if (d < best) {
                best = d;
                target = r;
            }
        }
        final Location to = target == null ? null : target.getLocation();
        held.editMeta(CompassMeta.class, m -> {
            if (to != null) {
                m.setLodestone(to);
                // Untracked lodestone mode points the compass at the location without needing a
                // real lodestone block there; with no target, the compass keeps its old heading.
                m.setLodestoneTracked(false);
            }
        });

        // While the tracker is in hand, the action bar shows the nearest runner and distance.
        if (hunter.getInventory().getItemInMainHand().isSimilar(held)
                || isTracker(hunter.getInventory().getItemInMainHand())) {
            hunter.sendActionBar(target == null
                    ? MM.deserialize("<gray>The runner is in another dimension</gray>")
                    : MM.deserialize("<red>" + target.getName() + "</red> <gray>-</gray> <white>"
                            + (int) Math.sqrt(best) + " blocks</white>"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDropTracker(PlayerDropItemEvent e) {
        // Trackers cannot be dropped, so a hunter cannot throw the compass away.
        if (isTracker(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeathDrops(PlayerDeathEvent e) {
        // Strips trackers from every player death's drops, not only deaths during events.
        e.getDrops().removeIf(this::isTracker);
    }

    // -- assassin -----------------------------------------------------------------------------

    private void assassinLook(String id) {
        Set<UUID> now = new HashSet<>();
        double range = plugin.getConfig().getDouble("variants.assassin.range", 64);
        // The cone angle is measured from the runner's look direction; the default of 25 degrees
        // gives a cosine of about 0.906.
        double cos = Math.cos(Math.toRadians(plugin.getConfig().getDouble("variants.assassin.cone-degrees", 25)));

        for (UUID u : plugin.picked()) {
            Player r = Bukkit.getPlayer(u);
            if (r == null || r.getGameMode() == GameMode.SPECTATOR || r.isDead()) continue;
            Vector look = r.getEyeLocation().getDirection();
            for (Player h : r.getWorld().getPlayers()) {
                if (h.equals(r) || !hunter(h, id)) continue;
                Vector to = h.getEyeLocation().toVector().subtract(r.getEyeLocation().toVector());
                double dist = to.length();
                // Hunters beyond range (default 64) are skipped, as are hunters whose eyes almost
                // coincide with the runner's, since dividing by that distance would be unstable.
                if (dist > range || dist < 0.01) continue;
                // The look vector and the normalised offset are unit length, so their dot product
                // is the cosine of the angle between them; walls block the freeze through
                // hasLineOfSight.
                if (look.dot(to.multiply(1.0 / dist)) >= cos && r.hasLineOfSight(h)) now.add(h.getUniqueId());
            }
        }

        for (UUID u : now) {
            // Only newly frozen hunters get the message, so it shows once per freeze rather than
            // on every scan.
            if (!frozen.contains(u)) {
                Player h = Bukkit.getPlayer(u);
                if (h != null) h.sendActionBar(MM.deserialize(
                        "<aqua><bold>FROZEN</bold></aqua> <gray>- the runner is looking at you</gray>"));
            }
        }
        frozen.clear();
        frozen.addAll(now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (frozen.isEmpty() || !frozen.contains(e.getPlayer().getUniqueId())) return;
        Location from = e.getFrom();
        Location to = e.getTo();
        // Turning the head without changing position is always allowed.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return; // head only

        Location back = from.clone();            // keep the position, take the new rotation
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        // Downward moves keep their drop so frozen players are not held in the air.
        if (to.getY() < from.getY()) back.setY(to.getY());     // let them fall
        e.setTo(back);
    }

    // -- descriptions -------------------------------------------------------------------------

    Component describe(String id) {
        return switch (variant(id)) {
            case "infection" -> MM.deserialize("<gray>Infection: catch the runner and you become the runner.</gray>");
            case "assassin" -> MM.deserialize("<gray>Assassin: frozen while the runner looks at you; an unseen hit kills.</gray>");
            // Unknown or empty variants describe themselves as an empty component.
            default -> Component.empty();
        };
    }
}
