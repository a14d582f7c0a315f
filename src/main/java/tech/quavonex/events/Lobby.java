package tech.quavonex.events;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

/**
 * One private lobby room. Lobbies are spread across the {@code private-lobbies.world-prefix}1-N
 * worlds (N = lobby slot + 1), and a private match is simply a regular event run against this
 * lobby's own {@link Engine}.
 */
final class Lobby {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** How strictly other players may join this lobby. */
    enum Privacy {
        PARTY("Party only", "<blue>"), FRIENDS("Friends only", "<green>"), PUBLIC("Public", "<gold>");

        final String label, color;
        Privacy(String label, String color) { this.label = label; this.color = color; }
        /**
         * Builds the closing tag from the opening one, e.g. "<blue>" gives "</blue>".
         */
        String shown() { return color + label + "</" + color.substring(1); }
        /**
         * Cycles PARTY, FRIENDS, PUBLIC, then back to PARTY.
         */
        Privacy next() { return values()[(ordinal() + 1) % values().length]; }

        /**
         * Case-insensitive. Returns null for null or unrecognised input.
         */
        static Privacy parse(String s) {
            if (s == null) return null;
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "party", "party-only" -> PARTY;
                case "friends", "friend", "friends-only" -> FRIENDS;
                case "public", "open", "everyone" -> PUBLIC;
                default -> null;
            };
        }
    }

    final QuavonexEvents plugin;
    final int slot;
    final Engine engine;
    private UUID host;
    private String hostName;
    Privacy privacy;
    private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
    private UUID signId;
    /** tick() calls until the running event is stopped after a win (-1 = no countdown) */
    private int endIn = -1;
    /** consecutive ticks in which the running event had no participants */
    private int emptyFor;
    boolean closed;

    /** Half-width of the room. */
    static final int ROOM = 8;

    Lobby(QuavonexEvents plugin, int slot, Player host, Privacy privacy) {
        this.plugin = plugin;
        this.slot = slot;
        this.host = host.getUniqueId();
        this.hostName = host.getName();
        this.privacy = privacy;
        this.engine = new Engine(plugin, this);
        engine.host = this.host;
    }

    UUID host() { return host; }
    String hostName() { return hostName; }
    String title() { return hostName + "'s lobby"; }
    boolean isHost(Player p) { return p.getUniqueId().equals(host); }
    boolean has(UUID u) { return members.contains(u); }
    Set<UUID> members() { return Collections.unmodifiableSet(members); }

    List<Player> online() {
        List<Player> out = new ArrayList<>();
        for (UUID u : members) { Player p = Bukkit.getPlayer(u); if (p != null) out.add(p); }
        return out;
    }

    /** Hand the lobby to another host. */
    void setHost(Player p) {
        host = p.getUniqueId();
        hostName = p.getName();
        // engine.host is kept equal to host, as the constructor does.
        engine.host = p.getUniqueId();
    }

    void add(Player p) { members.add(p.getUniqueId()); }
    void remove(UUID u) { members.remove(u); }

    /** May {@code p} walk in? */
    boolean allows(Player p) {
        // Members and holders of the bypass permission may always enter. Otherwise an offline host
        // admits nobody unless the lobby is PUBLIC.
        if (members.contains(p.getUniqueId())) return true;
        if (p.hasPermission("shottyevents.lobby.bypass")) return true;
        Player h = Bukkit.getPlayer(host);
        return switch (privacy) {
            case PARTY -> h != null && QuavonexEvents.party(h).contains(p.getUniqueId());
            // Friendship counts in either direction.
            case FRIENDS -> h != null && (QuavonexEvents.party(h).contains(p.getUniqueId())
                    || QuavonexEvents.friends(h).contains(p.getUniqueId()) || QuavonexEvents.friends(p).contains(host));
            case PUBLIC -> true;
        };
    }

    /**
     * Slot 0 maps to world prefix + "1", e.g. "plobby_1".
     */
    String worldName() { return plugin.getConfig().getString("private-lobbies.world-prefix", "plobby_") + (slot + 1); }

    World world() {
        World w = Bukkit.getWorld(worldName());
        // A missing world is loaded or created only while the lobby is open. After close, world()
        // returns null unless the world is still loaded.
        if (w == null && !closed) w = plugin.lobbyWorld(worldName());
        return w;
    }

    boolean inWorld(Player p) { return p.getWorld().getName().equalsIgnoreCase(worldName()); }

    /** The room's middle column sits at 0,0 of the lobby's own world, at the configured height. */
    Location room() {
        World w = world();
        if (w == null) return null;
        // The 0.5 offsets centre the player on the block. The floor is at the configured y and
        // players stand one above it. Yaw 180 faces -Z, towards the sign and the platform.
        return new Location(w, 0.5, plugin.getConfig().getInt("private-lobbies.y", 150) + 1, 0.5, 180f, 0f);
    }

    boolean inRoom(Player p) {
        Location r = room();
        if (r == null || p.getWorld() != r.getWorld()) return false;
        Location l = p.getLocation();
        // The room box reaches 10 blocks horizontally from the centre (ROOM + 2) and from 3 below
        // to 8 above standing height.
        return Math.abs(l.getX() - r.getX()) < ROOM + 2 && Math.abs(l.getZ() - r.getZ()) < ROOM + 2
                && l.getY() > r.getY() - 3 && l.getY() < r.getY() + 8;
    }

    /**
     * Paint the room once: a patterned floor with light blocks, corner lanterns, glass walls
     * and a barrier ceiling. Skipped when the room is already painted.
     */
    void build() {
        Location at = room();
        if (at == null) return;
        World w = at.getWorld();
        // fy is the floor layer, one below standing height. The chunk loop parses as (cx - ROOM)
        // >> 4, which floors negatives: with cx = 0 it covers chunks -1..0.
        int cx = at.getBlockX(), fy = at.getBlockY() - 1, cz = at.getBlockZ();

        // Keep the plot chunks loaded.
        for (int x = cx - ROOM >> 4; x <= cx + ROOM >> 4; x++)
            for (int z = cz - ROOM >> 4; z <= cz + ROOM >> 4; z++)
                w.addPluginChunkTicket(x, z, plugin);
        // Already painted: leave it as it is.
        if (w.getBlockAt(cx, fy, cz).getType() == Material.SEA_LANTERN) return;
        for (int x = -ROOM; x <= ROOM; x++) for (int z = -ROOM; z <= ROOM; z++) {
            boolean edge = Math.abs(x) == ROOM || Math.abs(z) == ROOM;
            // Java's % keeps the sign, so -4 % 4 is 0: lights sit at x and z in {-4, 0, 4}. That
            // includes the centre block, which is the "already painted" marker.
            boolean light = !edge && x % 4 == 0 && z % 4 == 0;
            boolean ring = !edge && (Math.abs(x) == ROOM - 1 || Math.abs(z) == ROOM - 1);
            // patterned floor: lights, a purpur ring and checkered deepslate
            Material floor = light ? Material.SEA_LANTERN
                    : ring ? Material.PURPUR_BLOCK
                    : ((x + z) % 2 == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES);
            // setType without physics. The panes are set again with physics below so they connect.
            w.getBlockAt(cx + x, fy, cz + z).setType(edge ? Material.PURPUR_PILLAR : floor, false);
            // glass walls with pillar corners
            boolean corner = Math.abs(x) == ROOM && Math.abs(z) == ROOM;
            for (int y = 1; y <= 5; y++)
                w.getBlockAt(cx + x, fy + y, cz + z).setType(edge
                        ? (corner ? Material.PURPUR_PILLAR : Material.PURPLE_STAINED_GLASS_PANE)
                        : Material.AIR, false);
            // The barrier ceiling is at r.y + 5, so inRoom's upper bound of r.y + 8 reaches above
            // it.
            w.getBlockAt(cx + x, fy + 6, cz + z).setType(Material.BARRIER, false);
        }
        for (int[] c : new int[][]{{ROOM-1,ROOM-1},{-(ROOM-1),ROOM-1},{ROOM-1,-(ROOM-1)},{-(ROOM-1),-(ROOM-1)}})
            w.getBlockAt(cx + c[0], fy + 1, cz + c[1]).setType(Material.LANTERN, false);
        // Set the wall panes again with physics so they connect to their neighbours.
        for (int x = -ROOM; x <= ROOM; x++) for (int z = -ROOM; z <= ROOM; z++) {
            if (Math.abs(x) != ROOM && Math.abs(z) != ROOM) continue;
            for (int y = 1; y <= 5; y++) {
                Block b = w.getBlockAt(cx + x, fy + y, cz + z);
                if (b.getType() == Material.PURPLE_STAINED_GLASS_PANE)
                    b.setType(Material.PURPLE_STAINED_GLASS_PANE, true);
            }
        }
        plugin.getLogger().info("Built private lobby room " + (slot + 1) + " at " + cx + " " + (fy + 1) + " " + cz + " in " + w.getName());
    }

    /** Repaint the bar and the wall sign and top up the lobby items. */
    void refresh() {
        if (closed) return;
        String ev = engine.current == null ? "<gray>none yet</gray>"
                : MM.serialize(plugin.name(engine.current)) + (engine.started ? " <green>(playing)</green>" : "");
        int n = online().size();
        // While a vote runs the bar shows the vote, not the room summary.
        if (voting()) {
            showVote();
            for (Player p : online()) { p.showBossBar(bar); plugin.lobbies().giveItems(p); }
            return;
        }
        bar.name(MM.deserialize("<light_purple><bold>" + title().toUpperCase(Locale.ROOT) + "</bold></light_purple>"
                + " <dark_gray>|</dark_gray> " + privacy.shown()
                + " <dark_gray>|</dark_gray> <white>" + n + "</white> <gray>player" + (n == 1 ? "" : "s") + "</gray>"
                + " <dark_gray>|</dark_gray> <gray>Event:</gray> " + ev));
        for (Player p : online()) { p.showBossBar(bar); plugin.lobbies().giveItems(p); }
        Location at = room();
        if (at == null) return;
        World w = at.getWorld();
        Component text = MM.deserialize("<light_purple><bold>" + title() + "</bold></light_purple>\n"
                + privacy.shown() + " <dark_gray>·</dark_gray> <white>" + n + "</white> <gray>here</gray>\n"
                + "<gray>Event:</gray> " + ev + "\n"
                + "<dark_gray>" + (engine.current == null ? "The host picks an event with the nether star"
                        : engine.started ? "Back here when it ends" : "Waiting for " + hostName + " to start") + "</dark_gray>");
        // The stored sign is reused only while it still exists and is valid.
        TextDisplay sign = signId != null && w.getEntity(signId) instanceof TextDisplay t && t.isValid() ? t : null;
        if (sign == null) {
            sign = w.spawn(at.clone().add(0, 2.4, -6), TextDisplay.class, d -> {
                d.setBillboard(Display.Billboard.CENTER);
                d.setShadowed(true);
                // Not saved with the chunk, so the validity check above spawns a new sign after
                // the old one is gone.
                d.setPersistent(false);
                d.setLineWidth(240);
                d.setBackgroundColor(Color.fromARGB(96, 0, 0, 0));
                d.getPersistentDataContainer().set(plugin.padKey(), PersistentDataType.BYTE, (byte) 2);
            });
            signId = sign.getUniqueId();
        }
        sign.text(text);
    }

    /** Whether the entity is this lobby's sign or belongs to its own platforms. */
    boolean ownsSign(UUID u) { return u.equals(signId) || ownPads != null && ownPads.owns(u); }

    /** Hide the lobby bar from a player. */
    void hideFrom(Player p) { p.hideBossBar(bar); }

    // ── event voting ────────────────────────────────────────────────────
    // Up to three random events: either colour strips painted onto the floor or the lobby's
    // own voting platform. Standing on a strip or pad votes for it; when the time runs out the
    // winner starts. Painted floor blocks are remembered and restored.

    private static final String[][] LOOKS = {{"Purple", "#b05cff", "PURPLE_CONCRETE"}, {"Red", "#ff5555", "RED_CONCRETE"}, {"Yellow", "#ffd84d", "YELLOW_CONCRETE"}};
    private List<String> voteOptions = List.of();
    private final Map<UUID, Integer> voteOf = new HashMap<>();
    private final Map<Location, BlockData> floor = new LinkedHashMap<>();
    private final List<UUID> voteSigns = new ArrayList<>();
    /** seconds left on the vote; -1 = no vote running */
    private int voteLeft = -1;
    /** the vote runs on the platform instead of colour strips on the floor */
    private boolean onPads;
    /** the platforms this lobby owns */
    private Pads ownPads;
    /** the vote's pads while a vote runs on them, else null */
    private Pads votePads;
    /** bumped to fence stale delayed results of a platform vote */
    private int padToken;

    boolean voting() { return !voteOptions.isEmpty(); }

    private Pads pads() { return votePads; }

    /** The platforms this lobby's votes use, placed in front of the room; created on first use. */
    private Pads ownPads() {
        if (ownPads == null) {
            Location r = room();
            if (r == null) return null;
            // The platform sits at least 40 blocks (default 60) towards -Z, at floor height, on x
            // = 0.
            int away = Math.max(40, plugin.getConfig().getInt("private-lobbies.platform-distance", 60));
            ownPads = new Pads(plugin, new Location(r.getWorld(), 0, r.getBlockY() - 1, -away));
        }
        return ownPads;
    }

    /** Players a vote brings to the platform: in the hub or this world and not in the event. */
    private boolean free(Player p) {
        return (plugin.inHub(p) || inWorld(p)) && !engine.joined.containsKey(p.getUniqueId()) && !engine.busy.contains(p.getUniqueId());
    }

    /**
     * The option whose floor strip lies at this x-offset from the room's centre, or {@code -1}
     * for the gaps between strips.
     */
    private static int strip(int dx, int options) {
        // Maps an x-offset to an option. With 2 options, -7..-1 is option 0, 1..7 is option 1 and
        // 0 is a gap. With 3 options, -7..-3 is 0, -1..1 is 1, 3..7 is 2, and ±2 are gaps.
        if (options == 2)
            return dx <= -1 ? 0 : dx >= 1 ? 1 : -1;
        return dx <= -3 ? 0 : dx >= -1 && dx <= 1 ? 1 : dx >= 3 ? 2 : -1;
    }

    /** Open a vote on up to 3 random events. Returns false when none could be opened. */
    boolean startVote(Player by) {
        // voteLeft stays set until endVote, so a vote whose result is still pending counts too.
        if (voteLeft >= 0 || engine.started) return false;
        List<String> pool = new ArrayList<>();
        int here = online().size();
        for (String id : plugin.eventIds())
            // a vote may only offer what could run: free, and fitting this many players
            if (plugin.privateAllowed(id) && plugin.inUse(engine, id) == null && plugin.minPlayers(id) <= here) pool.add(id);
        // At least two fitting events are needed for a vote. Up to three are taken, matching the
        // three LOOKS entries that strip indexes into.
        if (pool.size() < 2) {
            by.sendMessage(QuavonexEvents.prefix().append(MM.deserialize(
                    "<gray>Not enough events fit " + here + " player" + (here == 1 ? "" : "s") + " for a vote - pick one instead.</gray>")));
            return false;
        }
        Collections.shuffle(pool);
        voteOptions = new ArrayList<>(pool.subList(0, Math.min(3, pool.size())));
        voteOf.clear();
        // At least 5 seconds, 20 by default. The bar's progress divides by the same value, e.g. 10
        // left of 20 gives 0.5.
        voteLeft = Math.max(5, plugin.getConfig().getInt("private-lobbies.vote-seconds", 20));
        // Vote on the lobby's own platform when enabled and usable, else on colour strips on the floor.
        Pads own = plugin.getConfig().getBoolean("private-lobbies.vote-on-platform", true) ? ownPads() : null;
        // Falls back to floor strips when the platform is disabled, cannot be placed, or is not
        // usable for this many options.
        votePads = own != null && own.usable(voteOptions.size()) ? own : null;
        onPads = votePads != null;
        Location at = onPads ? null : room();
        if (onPads) {
            for (Player p : online()) if (free(p)) pads().bring(p);
        }
        if (at != null) {
            World w = at.getWorld();
            int cx = at.getBlockX(), fy = at.getBlockY() - 1, cz = at.getBlockZ();
            // Only the interior (-7..7) is painted, so the edge pillars stay. Each block's data is
            // cloned before painting so endVote can restore it.
            for (int x = -(ROOM - 1); x <= ROOM - 1; x++) for (int z = -(ROOM - 1); z <= ROOM - 1; z++) {
                int s = strip(x, voteOptions.size());
                Block b = w.getBlockAt(cx + x, fy, cz + z);
                floor.put(b.getLocation(), b.getBlockData().clone());
                Material m = s < 0 ? Material.POLISHED_BLACKSTONE : Material.valueOf(LOOKS[s][2]);
                b.setType(m, false);
            }
        }
        showVote();
        for (Player p : online()) {
            p.sendMessage(QuavonexEvents.prefix().append(MM.deserialize("<light_purple>" + by.getName()
                    + "</light_purple> <gold>started a vote!</gold> <gray>"
                    + (onPads ? "Walk onto a pad on the voting platform" : "Walk onto a colour on the floor") + " - " + voteLeft + " seconds.</gray>")));
            p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.2f);
        }
        refresh();
        return true;
    }

    private int[] voteTally() {
        int[] t = new int[voteOptions.size()];
        // Only votes of current members who are online and whose index fits the current options
        // are counted. Votes from players who left stay in voteOf but do not count.
        for (var e : voteOf.entrySet()) if (members.contains(e.getKey()) && Bukkit.getPlayer(e.getKey()) != null && e.getValue() < t.length) t[e.getValue()]++;
        return t;
    }

    /** Live tally onto the vote signs and the bar. */
    private void showVote() {
        if (onPads && voting()) { showPadVote(); return; }
        Location at = room();
        if (at == null || !voting()) return;
        World w = at.getWorld();
        int[] t = voteTally();
        int n = voteOptions.size();
        // one sign per option, above its strip
        for (int i = 0; i < n; i++) {
            // Each sign is centred over its strip: -4 and 4 for two options, or -5, 0 and 5 for
            // three (option i sits at (i - 1) * 5).
            int x = n == 2 ? (i == 0 ? -4 : 4) : ((i - 1) * 5);
            Component text = MM.deserialize("<bold><" + LOOKS[i][1] + ">▲ " + LOOKS[i][0] + "</" + LOOKS[i][1] + "></bold>\n")
                    .append(plugin.name(voteOptions.get(i)))
                    .append(MM.deserialize("\n<white><bold>" + t[i] + "</bold></white> <gray>vote" + (t[i] == 1 ? "" : "s") + "</gray>"));
            TextDisplay sign = i < voteSigns.size() && w.getEntity(voteSigns.get(i)) instanceof TextDisplay d && d.isValid() ? d : null;
            if (sign == null) {
                sign = w.spawn(at.clone().add(x, 1.6, -3), TextDisplay.class, d -> {
                    d.setBillboard(Display.Billboard.CENTER);
                    d.setShadowed(true);
                    d.setPersistent(false);
                    d.setLineWidth(120);
                    d.setBackgroundColor(Color.fromARGB(96, 0, 0, 0));
                    d.getPersistentDataContainer().set(plugin.padKey(), PersistentDataType.BYTE, (byte) 2);
                });
                // Keeps voteSigns index-aligned with the options, replacing a lost sign in place.
                if (i < voteSigns.size()) voteSigns.set(i, sign.getUniqueId()); else voteSigns.add(sign.getUniqueId());
            }
            sign.text(text);
        }
        StringBuilder s = new StringBuilder("<gold>Vote</gold> <gray>- walk onto a colour</gray> ");
        for (int i = 0; i < n; i++)
            s.append("<dark_gray>|</dark_gray> <").append(LOOKS[i][1]).append(">▲</").append(LOOKS[i][1]).append("> ")
             .append(MM.stripTags(
                     plugin.event(voteOptions.get(i)).getString("name", voteOptions.get(i)))).append(" <white>").append(t[i]).append("</white> ");
        s.append("<dark_gray>|</dark_gray> <white>").append(Math.max(0, voteLeft)).append("s</white>");
        bar.name(MM.deserialize(s.toString()));
        bar.progress(Math.max(0f, Math.min(1f, (float) voteLeft / Math.max(5, plugin.getConfig().getInt("private-lobbies.vote-seconds", 20)))));
    }

    /** Live tally for the platform vote: onto the pads and the bar. */
    private void showPadVote() {
        int[] t = voteTally();
        int n = voteOptions.size();
        pads().show(voteOptions, t);
        StringBuilder s = new StringBuilder("<gold>Vote</gold> <gray>- walk onto a pad</gray> ");
        for (int i = 0; i < n; i++) {
            var pad = pads().pad(i);
            s.append("<dark_gray>|</dark_gray> ").append(pad != null ? "<" + pad.color() + ">▲</" + pad.color() + "> " : "")
             .append(MM.stripTags(
                     plugin.event(voteOptions.get(i)).getString("name", voteOptions.get(i)))).append(" <white>")
             .append(t[i]).append("</white> ");
        }
        s.append("<dark_gray>|</dark_gray> <white>").append(Math.max(0, voteLeft)).append("s</white>");
        bar.name(MM.deserialize(s.toString()));
        bar.progress(Math.max(0f, Math.min(1f, (float) voteLeft / Math.max(5, plugin.getConfig().getInt("private-lobbies.vote-seconds", 20)))));
    }

    /** Scan: whoever stands on a strip or pad votes for it. */
    void scanVote() {
        if (!voting()) return;
        if (onPads) {
            pads().glow(voteOptions.size());
            boolean changed = false;
            for (Player p : online()) {
                int i = pads().padOf(p, voteOptions.size());
                // only players on a pad vote
                if (i < 0 || Integer.valueOf(i).equals(voteOf.get(p.getUniqueId()))) continue;
                voteOf.put(p.getUniqueId(), i);
                changed = true;
                p.sendActionBar(MM.deserialize("<green>You voted for</green> ").append(plugin.name(voteOptions.get(i)))
                        .append(MM.deserialize(" <gray>- walk onto another pad to change it</gray>")));
                p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.5f);
            }
            if (changed) showVote();
            return;
        }
        Location at = room();
        if (at == null) return;
        boolean changed = false;
        for (Player p : online()) {
            // A floor vote counts only players inside the room, and only their x position picks
            // the strip.
            if (!inRoom(p)) continue;
            int i = strip(p.getLocation().getBlockX() - at.getBlockX(), voteOptions.size());
            if (i < 0 || Integer.valueOf(i).equals(voteOf.get(p.getUniqueId()))) continue;
            voteOf.put(p.getUniqueId(), i);
            changed = true;
            p.sendActionBar(MM.deserialize("<green>You voted for</green> ").append(plugin.name(voteOptions.get(i))));
            p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.5f);
        }
        if (changed) showVote();
    }

    /** Drop a player's vote and update the tally. */
    void forgetVote(UUID u) { if (voteOf.remove(u) != null && voting()) showVote(); }

    /** One vote second; expiry runs the winner. */
    private void voteSecond() {
        if (!voting()) return;
        // Pre-decrement: with 20 seconds the bar shows 19 down to 1 and the result runs on the
        // 20th call. The hat sound plays at 3, 2 and 1.
        if (--voteLeft > 0) {
            showVote();
            if (voteLeft <= 3)
                for (Player p : online()) p.playSound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
            return;
        }
        // results time: ties broken by a random pick
        int[] t = voteTally();
        // When nobody voted, best is 0, every option ties, and the winner is a uniform random pick
        // among all of them.
        int best = Arrays.stream(t).max().orElse(0);
        List<Integer> top = new ArrayList<>();
        for (int i = 0; i < t.length; i++) if (t[i] == best) top.add(i);
        int won = top.get(new Random().nextInt(top.size()));
        String id = voteOptions.get(won);
        // Floor vote: every strip but the winner's turns black. The platform vote has its own result.
        int n = voteOptions.size();
        // The options are cleared before the result so voting() turns false and further ticks and
        // scans ignore this vote. The floor and signs stay until endVote, and n keeps the option
        // count for the strip lookup below.
        voteOptions = List.of();
        voteOf.clear();
        if (onPads) {
            padResult(won, id, n, best);
            return;
        }
        Location at = room();
        // Gap columns (strip -1) also turn black, since only the winner's strip is spared.
        if (at != null)
            for (var e : floor.entrySet())
                if (strip(e.getKey().getBlockX() - at.getBlockX(), n) != won)
                    e.getKey().getBlock().setType(Material.BLACK_CONCRETE, false);
        for (Player p : online()) {
            p.sendMessage(QuavonexEvents.prefix().append(MM.deserialize("<gold>The vote is in:</gold> ")).append(plugin.name(id))
                    .append(MM.deserialize(best == 0 ? " <gray>(nobody voted, so it was picked at random)</gray>" : " <gray>with " + best + " vote" + (best == 1 ? "" : "s") + "</gray>")));
            p.showTitle(Title.title(plugin.name(id), MM.deserialize("<gray>starting...</gray>")));
            p.playSound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
        }
        // The winner starts a beat after the fanfare.
        plugin.later(50, () -> {
            endVote();
            // Rechecked after the delay: the lobby may have closed, the host may have started
            // something or left, or another lobby may have taken the event.
            if (closed || engine.started) return;
            Player host = Bukkit.getPlayer(this.host);
            if (host == null) return;
            if (plugin.inUse(engine, id) != null) {
                for (Player p : online()) p.sendMessage(QuavonexEvents.prefix().append(plugin.name(id))
                        .append(MM.deserialize(" <red>was taken by another lobby in the meantime - vote again or pick one.</red>")));
                refresh();
                return;
            }
            engine.set(host, id);
            plugin.later(10, () -> {
                // Starts only if nothing changed during the delay: the same event is still set, it
                // has not started, and the host is online.
                if (closed || !id.equals(engine.current) || engine.started || Bukkit.getPlayer(this.host) == null) return;
                plugin.lobbies().start(Bukkit.getPlayer(this.host), this);
            });
        });
    }

    /** The platform vote's result: an optional reveal, then the announcement and the winner's start. */
    private void padResult(int won, String id, int n, int best) {
        // Bound to this vote: if the vote is ended meanwhile, the delayed callbacks do nothing.
        var pads = pads();
        // Each platform result takes a fresh token. endVote also bumps padToken, so ending or
        // restarting the vote meanwhile turns the pending reveal and start callbacks into no-ops.
        int token = ++padToken;
        Runnable told = () -> {
            if (token != padToken || closed) return;
            pads.won(won, id);
            for (Player p : online()) {
                p.sendMessage(QuavonexEvents.prefix().append(MM.deserialize("<gold>The vote is in:</gold> ")).append(plugin.name(id))
                        .append(MM.deserialize(best == 0 ? " <gray>(nobody voted, so it was picked at random)</gray>"
                                : " <gray>with " + best + " vote" + (best == 1 ? "" : "s") + "</gray>")));
                p.showTitle(Title.title(plugin.name(id), MM.deserialize("<gray>starting...</gray>")));
                p.playSound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
            }
            plugin.later(50, () -> {
                if (token != padToken) return; // cancelled meanwhile: start nothing
                // votePads is cleared before endVote, so endVote neither bumps padToken nor calls
                // hide() on these pads.
                votePads = null;
                endVote();
                startWinner(id);
            });
        };
        if (pads.reveals()) {
            for (Player p : online()) if (pads.onPlatform(p)) p.showTitle(Title.title(
                    MM.deserialize("<gold><bold>The votes are in...</bold></gold>"), Component.empty(),
                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1600), Duration.ofMillis(400))));
            pads.reveal(won, n, told);
        } else told.run();
    }

    /** Launch the platform vote's winner in this room. */
    private void startWinner(String id) {
        if (closed || engine.started) return; // the host started something else (or the lobby died) meanwhile
        Player host = Bukkit.getPlayer(this.host);
        if (host == null) return;
        if (plugin.inUse(engine, id) != null) {
            for (Player p : online()) p.sendMessage(QuavonexEvents.prefix().append(plugin.name(id))
                    .append(MM.deserialize(" <red>was taken by another lobby in the meantime - vote again or pick one.</red>")));
            refresh();
            return;
        }
        engine.set(host, id);
        plugin.later(10, () -> {
            if (closed || !id.equals(engine.current) || engine.started || Bukkit.getPlayer(this.host) == null) return;
            plugin.lobbies().start(Bukkit.getPlayer(this.host), this);
        });
    }

    /** Put the floor back, drop the vote signs and hide the vote platform. */
    void endVote() {
        // Bumping the token cancels any pending platform result before the pads are hidden.
        if (votePads != null) { padToken++; votePads.hide(); votePads = null; }
        onPads = false;
        voteOptions = List.of();
        voteOf.clear();
        voteLeft = -1;
        // Restored without physics, the same way the strips were painted.
        for (var e : floor.entrySet()) e.getKey().getBlock().setBlockData(e.getValue(), false);
        floor.clear();
        Location at = room();
        for (UUID u : voteSigns) {
            Entity e = at == null ? null : at.getWorld().getEntity(u);
            if (e != null) e.remove();
        }
        voteSigns.clear();
        refresh();
    }

    /** Shut the lobby: end any vote, hide the bar and remove the sign. */
    void close() {
        // Runs before closed is set, so endVote's refresh still repaints and the floor is restored
        // even when the lobby closes mid-vote.
        endVote(); // puts the floor back, even when the lobby dies mid-vote
        if (ownPads != null) ownPads.dropTickets(); // let the platform chunks go
        closed = true;
        // Hidden from every online player, not just current members, since players who left may
        // still see it.
        for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
        // Since closed is now true, room() returns null when the world is not loaded, and the sign
        // is then left unremoved.
        Location at = room();
        if (at != null && signId != null) {
            Entity e = at.getWorld().getEntity(signId);
            if (e != null) e.remove();
        }
    }

    /** A round was won in this lobby: stop the event after a short delay. */
    void roundWon(String id) {
        // Looping events keep running.
        if (plugin.loops(id)) return;
        // A countdown already running is not restarted. The delay is at least 3 (default 10) ticks
        // of tick().
        if (endIn < 0) endIn = Math.max(3, plugin.getConfig().getInt("private-lobbies.after-win-seconds", 10));
    }

    void tick() {
        if (closed) return;
        voteSecond();
        // A countdown ends with the game it was set for.
        if (!engine.started) endIn = -1;
        // Post-decrement: endIn = 10 stops the event on the 11th tick, when the check sees 0.
        if (endIn >= 0 && endIn-- == 0) {
            endIn = -1;
            if (engine.current != null && engine.started) engine.stopEvent(Bukkit.getConsoleSender(), engine.current, null);
        }
        // Stop a running event once it has had no participants for a few ticks.
        if (engine.current != null && engine.started && engine.participants(engine.current).isEmpty()) {
            // The event must be empty for 8 consecutive ticks. Any tick with participants resets
            // the count.
            if (++emptyFor >= 8) {
                emptyFor = 0;
                engine.stopEvent(Bukkit.getConsoleSender(), engine.current, null);
            }
        } else {
            emptyFor = 0;
        }
        // Members outside the room are brought back, unless they are in the event.
        Location r = room();
        for (Player p : online()) {
            if (engine.joined.containsKey(p.getUniqueId()) || engine.busy.contains(p.getUniqueId())) continue;
            // Only members in the hub or this lobby's world are pulled back, and not while they
            // stand on the vote platform.
            if ((plugin.inHub(p) || inWorld(p)) && !inRoom(p) && r != null
                    && (votePads == null || !votePads.onPlatform(p))) { // voting members may be on their platform
                // Clears fall distance so the teleport cannot carry fall damage.
                p.setFallDistance(0);
                p.teleport(r);
            }
        }
    }
}
