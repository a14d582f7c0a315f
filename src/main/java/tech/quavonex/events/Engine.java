package tech.quavonex.events;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Runs one pool of events.
 *
 * <p>The plugin keeps one of these for the main server, with the hub as home. A {@link Lobby}
 * embeds another, with that lobby's room as home. The event definitions themselves are always
 * read from the plugin at the moment they are needed.
 *
 * <p>Every command this runs goes through {@link QuavonexEvents#dispatch}.
 */
final class Engine {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** The plugin every shared service lives on. */
    final QuavonexEvents plugin;
    /** Null for the main engine, the lobby for a lobby's own. */
    final Lobby lobby;

    // ==== live state ====
    final Map<UUID, String> joined = new LinkedHashMap<>();
    /**
     * Joined players still in a waiting room. Start moves them in.
     */
    final Set<UUID> waiting = new HashSet<>();
    /** The staff member who set the current event (main engine only). */
    UUID host;
    /** The runner or runners picked for the current event. */
    final LinkedHashSet<UUID> picked = new LinkedHashSet<>();
    /** People mid-transfer - re-entrancy guard so a double click cannot double-move anyone. */
    final Set<UUID> busy = new HashSet<>();
    /**
     * Players still in the running elimination game.
     */
    final Set<UUID> alive = new HashSet<>();
    /**
     * Where each out player died, used once when they respawn.
     */
    final Map<UUID, Location> spectateAt = new HashMap<>();
    /** What each player was in before we made them a spectator. */
    final Map<UUID, GameMode> modeBefore = new HashMap<>();
    /** The set event. */
    String current;
    /** The event actually running its elimination game. */
    String running;
    /** True once the current event's game has begun - late joiners watch instead of playing. */
    boolean started;

    /** Collects the wins from one round at one event so duplicate announcements cannot double-pay it. */
    private static final class Batch {
        final Map<UUID, String> winners = new LinkedHashMap<>();
        final Map<UUID, String> played = new LinkedHashMap<>();
        int total;
    }
    /**
     * Wins waiting to be paid, one batch per event id.
     */
    private final Map<String, Batch> batches = new HashMap<>();
    /**
     * How many were alive when the elimination game began.
     */
    private int startCount;
    /**
     * Runners who have died this round.
     */
    private final Set<UUID> pickedDead = new HashSet<>();
    /** Set once a round's result is announced, so simultaneous win signals cannot double-pay it. */
    boolean roundWon;
    // best-score bookkeeping - best seen wins even if they log off mid-round
    private final Map<UUID, Integer> bestScore = new HashMap<>();
    private final Map<UUID, String> scoreNames = new HashMap<>();
    /**
     * Who the current elimination round started with - the played list when it ends with a last
     * one standing, since eliminated players drop out of {@code alive}.
     */
    private final Map<UUID, String> startPlayers = new LinkedHashMap<>();
    /** Whether the current event has been started since it was set. */
    boolean playedSinceSet;

    Engine(QuavonexEvents plugin, Lobby lobby) {
        this.plugin = plugin;
        this.lobby = lobby;
    }

    // ==== shims to the plugin's shared services ====
    boolean main() {
        return lobby == null;
    }

    private ConfigurationSection event(String id) {
        return plugin.event(id);
    }

    private Component name(String id) {
        return plugin.name(id);
    }

    private void msg(CommandSender s, String mini) {
        plugin.tell(s, mini);
    }

    private void msg(CommandSender s, Component c) {
        plugin.tell(s, c);
    }

    private void later(long ticks, Runnable r) {
        plugin.later(ticks, r);
    }

    private static Component prefix() {
        return QuavonexEvents.prefix();
    }

    /** Where a player waits and returns to: the hub, or this lobby's room. */
    Location home() {
        // May be null; toHome then does nothing.
        return lobby == null ? plugin.hub() : lobby.room();
    }

    /** True if {@code p} is somewhere this plugin put them - hub, or this lobby's world. */
    boolean atHome(Player p) {
        // A lobby engine also treats the hub as home.
        return plugin.inHub(p) || (lobby != null && lobby.inWorld(p));
    }

    /** Broadcast to everyone outside a lobby, and the console, for the hub. For a lobby: to the people in it. */
    void announce(Component c) {
        if (lobby == null) {
            // skip players who are inside a lobby
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Players inside a lobby hear only their own lobby.
                if (plugin.lobbyOf(p) == null) {
                    p.sendMessage(c);
                }
            }
            Bukkit.getConsoleSender().sendMessage(c);
        } else {
            for (Player p : lobby.online()) {
                p.sendMessage(c);
            }
        }
    }

    /** The shared waiting room for {@code id} - only the main engine ever has one set. */
    private Location waitingRoom(String id) {
        return lobby == null ? plugin.waitingRoom(id) : null;
    }

    /** Does {@code id} have a {@code start:} block to run? */
    boolean hasStart(String id) {
        return plugin.hasStart(id);
    }

    /** How many online people are sitting in this engine's waiting room for {@code id}. */
    int waiting(String id) {
        int n = 0;
        for (UUID u : waiting) {
            // Only online players are counted.
            if (id.equals(joined.get(u)) && Bukkit.getPlayer(u) != null) {
                n++;
            }
        }
        return n;
    }

    /** Is {@code p} waiting for this event? */
    boolean isWaiting(Player p, String id) {
        return waiting.contains(p.getUniqueId()) && id.equals(joined.get(p.getUniqueId()));
    }

    /** This lobby's tag - it appears in world names and fills {@code {instance}}. Empty on main. */
    String instance() {
        // The lobby's slot 0 gives "p1".
        return lobby == null ? "" : "p" + (lobby.slot + 1);
    }

    /**
     * The world names {@code id} lives in. With an instanced event each lobby gets its own copy of
     * every round world - {@code mlg_dome} becomes {@code mlg_dome_p1} - so two lobbies can play
     * the same event at once.
     */
    Set<String> worldsOf(String id) {
        Set<String> base = plugin.worldsOf(id);
        String inst = instance();
        if (inst.isEmpty() || !plugin.instanced(id)) {
            return base;
        }
        Set<String> out = new HashSet<>();
        for (String w : base) {
            // Wildcard patterns are kept as they are.
            if (w.endsWith("*")) {
                out.add(w); // wildcards span the instances already
                continue;
            }
            out.add(instanceWorld(w));
        }
        return out;
    }

    /** This lobby's copy of a world of an instanced event. */
    private String instanceWorld(String w) {
        // keep the dimension suffix last
        String sfx = w.endsWith("_nether") ? "_nether" : w.endsWith("_the_end") ? "_the_end" : "";
        // For lobby slot 0, mlg_dome_nether becomes mlg_dome_p1_nether.
        return w.substring(0, w.length() - sfx.length()) + "_" + instance() + sfx;
    }

    /** Is {@code w} one of {@code id}'s worlds? A trailing {@code *} matches by prefix. */
    boolean inWorlds(String id, World w) {
        if (id == null || w == null) {
            return false;
        }
        // Only the world name is lower-cased, so only lower-case patterns can match.
        String n = w.getName().toLowerCase(Locale.ROOT);
        for (String pat : worldsOf(id)) {
            if (pat.endsWith("*")
                    ? n.startsWith(pat.substring(0, pat.length() - 1))
                    : n.equals(pat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Which event is this world a playing field of (if any)? A lobby only owns its own current
     * event's worlds; the main engine owns every event's worlds.
     */
    String eventOfWorld(World w) {
        // The current event is checked first, so a world shared by several events resolves to it.
        if (current != null && inWorlds(current, w)) {
            return current;
        }
        if (lobby != null) {
            return null;
        }
        for (String id : plugin.eventIds()) {
            if (inWorlds(id, w)) {
                return id;
            }
        }
        return null;
    }


    /** All online players currently in {@code id} (joined, or standing in its worlds). */
    Set<Player> participants(String id) {
        Set<Player> out = new LinkedHashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A joined player counts wherever they stand.
            if (id.equals(joined.get(p.getUniqueId()))) {
                out.add(p);
                continue;
            }
            // by world, only players this engine holds count
            if (plugin.engineOf(p) == this && inWorlds(id, p.getWorld())) {
                // By world, a player held by another engine never counts.
                out.add(p);
            }
        }
        return out;
    }

    /** The event {@code p} is in - by tracking first, then by standing in one of its worlds. */
    String eventOf(Player p) {
        String id = joined.get(p.getUniqueId());
        // At home, only tracking places a player in an event.
        if (id == null && !atHome(p)) {
            id = eventOfWorld(p.getWorld());
        }
        return id;
    }

    // ==== running commands from an event ====

    /**
     * The leading words a line may start with:
     *
     * <ul>
     *   <li>{@code each:} / {@code random:} / {@code others:} - which players the line runs for</li>
     *   <li>{@code pick:} - pick a runner, then run the line once</li>
     *   <li>{@code party-teams:} - give each party a team name, then run once for every party member</li>
     *   <li>{@code console:} / {@code sender:} - who issues the command (console by default)</li>
     *   <li>{@code player:} / {@code via-player:} - run as the player; the latter types it
     *       through an online player</li>
     *   <li>{@code tell:} - a message to everyone in the event instead</li>
     *   <li>{@code if-picked:} / {@code if-not-picked:} - only when the player is / isn't picked</li>
     * </ul>
     *
     * Placeholders: {@code {sender}}, {@code {instance}}, {@code {host}}, {@code {spawn_x}},
     * {@code {spawn_y}}, {@code {spawn_z}}, {@code {s}}, {@code {random}}, {@code {player}},
     * {@code {team}} and {@code {follow}}.
     */
    private static final Set<String> KINDS = Set.of("console", "sender", "player", "via-player",
            "each", "random", "pick", "others", "party-teams", "tell",
            "if-picked", "if-not-picked");
    /** Party team names used when an event doesn't list its own. */
    private static final List<String> TEAMS = List.of(
            "red", "blue", "green", "yellow", "purple", "orange", "cyan", "pink",
            "lime", "light_blue", "magenta", "white", "gray", "black", "brown", "light_gray");

    /** "A, B and C" - the way anyone lists names in English. */
    private static String names(List<Player> players, String between) {
        List<String> n = players.stream().map(Player::getName).toList();
        // Three names give "A, B and C", two give "A and B", and none gives "".
        if (n.size() > 1 && between.equals(" and ")) {
            return String.join(", ", n.subList(0, n.size() - 1)) + " and " + n.getLast();
        }
        return String.join(between, n);
    }

    void runLines(List<String> lines, CommandSender sender, Player player, String eventId) {
        // the event's config: its join spawn and via-permission grant
        ConfigurationSection ev = eventId == null ? null : event(eventId);
        Location spawn = ev == null ? null : plugin.parseLoc(ev.getString("join.teleport"));
        String grant = ev == null ? "" : ev.getString("via-permission", "").trim();
        for (String raw : lines) {
            String cmd = raw.trim();
            String scope = ""; // which players the line runs for
            String runner = "console";
            boolean tell = false;
            Boolean wantPicked = null;
            // leading words may be stacked in any order
            while (!tell) {
                int c = cmd.indexOf(':');
                // A colon at position 0 gives no word, so such a line is taken as it stands. Words
                // are matched case-insensitively.
                String word = c > 0 ? cmd.substring(0, c).trim().toLowerCase(Locale.ROOT) : "";
                if (!KINDS.contains(word)) {
                    break; // a real command that happens to contain a colon - leave it alone
                }
                cmd = cmd.substring(c + 1).trim();
                switch (word) {
                    case "each", "random", "others", "pick", "party-teams" -> scope = word;
                    case "tell" -> tell = true;
                    case "if-picked" -> wantPicked = true;
                    case "if-not-picked" -> wantPicked = false;
                    default -> runner = word;
                }
            }
            // drop a leading slash; commands are dispatched without it
            if (!tell && cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            cmd = cmd.replace("{sender}", sender.getName());
            // {instance} is this lobby's tag on an instanced event, empty otherwise; the doubled
            // space an empty one leaves is collapsed
            if (cmd.contains("{instance}")) {
                // The collapse acts on the whole command, not just around the placeholder. On
                // main, "mv tp {instance} x" becomes "mv tp x".
                cmd = cmd.replace("{instance}", ev != null && plugin.instanced(eventId) ? instance() : "")
                        .replaceAll(" {2,}", " ").trim();
            }
            // {host} is only filled while the host is online
            Player hostPlayer = host == null ? null : Bukkit.getPlayer(host);
            if (hostPlayer != null) {
                cmd = cmd.replace("{host}", hostPlayer.getName());
            }
            if (spawn != null) {
                cmd = cmd.replace("{spawn_x}", String.valueOf(spawn.getBlockX()))
                        .replace("{spawn_y}", String.valueOf(spawn.getBlockY()))
                        .replace("{spawn_z}", String.valueOf(spawn.getBlockZ()));
            }
            // Participants are re-read for every line, so an earlier line that moves people
            // changes who later lines see.
            List<Player> in = eventId == null ? List.of() : new ArrayList<>(participants(eventId));

            // Choosing the target happens before {s}, {random} and targeted placeholders.
            if (scope.equals("random") || scope.equals("pick")) {
                // Spectators are never drawn, so out players cannot become runners.
                List<Player> pool = in.stream()
                        .filter(p -> p.getGameMode() != GameMode.SPECTATOR).toList();
                // Every random: or pick: line draws afresh and replaces the previous pick. The
                // picked set is later read by if-picked/if-not-picked, others: and the runner win
                // checks.
                picked.clear();
                // With nobody to draw from, a random: line is skipped. A pick: line still runs
                // once, with {random} filled by an empty string.
                if (pool.isEmpty()) {
                    plugin.getLogger().warning("Nobody is in " + eventId + " to pick for: " + cmd);
                    if (!scope.equals("pick")) {
                        continue;
                    }
                } else {
                    Player first = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
                    picked.add(first.getUniqueId());
                    // with parties: together, the first pick's whole party is picked with them
                    if (ev != null && "together".equalsIgnoreCase(ev.getString("parties", ""))) {
                        List<UUID> party = QuavonexEvents.party(first);
                        for (Player p : pool) {
                            if (party.contains(p.getUniqueId())) {
                                picked.add(p.getUniqueId());
                            }
                        }
                    }
                }
            }

            // These derive only from picked.
            List<Player> chosen =
                    picked.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
            // For example, "runner{s}" becomes "runners" when two picked players are online, and
            // "runner" for one or none.
            cmd = cmd.replace("{s}", chosen.size() > 1 ? "s" : "");
            // pick: fills {random} with every picked name
            if (scope.equals("pick")) {
                // pick: fills {random} before the tell branch, so a pick: tell: line shows the
                // space-joined names, not the "A and B" form.
                cmd = cmd.replace("{random}", names(chosen, " ")).strip();
            }

            // A line still holding {random} with nobody chosen is dropped. An if-picked or
            // if-not-picked line is also dropped whenever no player is given.
            if ((cmd.contains("{random}") && chosen.isEmpty())
                    || (wantPicked != null && (player == null || picked.contains(player.getUniqueId()) != wantPicked))) {
                continue;
            }

            if (tell) {
                if (player != null) {
                    cmd = cmd.replace("{player}", player.getName());
                }
                // Only the players in the event at this line get the message. {player} stays
                // literal when no player is given.
                Component text = prefix().append(MM.deserialize(cmd.replace("{random}", names(chosen, " and "))));
                for (Player p : in) {
                    p.sendMessage(text);
                }
                continue;
            }

            List<Map.Entry<Player, String>> runs = new ArrayList<>();
            switch (scope) {
                // Runs for every participant, spectators included.
                case "each" -> {
                    for (Player p : in) {
                        runs.add(new AbstractMap.SimpleEntry<>(p, cmd));
                    }
                }
                // Everyone in the event except the picked runners.
                case "others" -> {
                    for (Player p : in) {
                        if (!picked.contains(p.getUniqueId())) {
                            runs.add(new AbstractMap.SimpleEntry<>(p, cmd));
                        }
                    }
                }
                // One run per online picked player, with {random} as that player's name.
                case "random" -> {
                    for (Player p : chosen) {
                        runs.add(new AbstractMap.SimpleEntry<>(p, cmd.replace("{random}", p.getName())));
                    }
                }
                // Exactly one run, as the given player, who may be null.
                case "pick" -> runs.add(new AbstractMap.SimpleEntry<>(player, cmd));
                case "party-teams" -> {
                    // Give each party of two or more one team name.
                    List<String> teams = ev != null && !ev.getStringList("party-teams").isEmpty()
                            ? ev.getStringList("party-teams") : TEAMS;
                    Set<UUID> placed = new HashSet<>();
                    int next = 0;
                    for (Player p : in) {
                        if (placed.contains(p.getUniqueId())) {
                            continue;
                        }
                        List<UUID> party = QuavonexEvents.party(p);
                        List<Player> together =
                                in.stream().filter(x -> party.contains(x.getUniqueId())).toList();
                        // A player with no party, or whose party has only them in this event, gets
                        // no run for this line.
                        if (together.size() < 2) {
                            continue;
                        }
                        // Team names cycle. The 17th party with the 16 default names gets "red"
                        // again.
                        String team = teams.get(next++ % teams.size());
                        for (Player m : together) {
                            placed.add(m.getUniqueId());
                            runs.add(new AbstractMap.SimpleEntry<>(m, cmd.replace("{team}", team)));
                        }
                    }
                }
                // Without a scope, the line runs once. If it still has {random}, it runs once per
                // chosen player instead.
                default -> {
                    if (cmd.contains("{random}")) {
                        for (Player p : chosen) {
                            runs.add(new AbstractMap.SimpleEntry<>(player, cmd.replace("{random}", p.getName())));
                        }
                    } else {
                        runs.add(new AbstractMap.SimpleEntry<>(player, cmd));
                    }
                }
            }

            // Run each line as its runner.
            String label = scope.isEmpty() ? runner : (runner.equals("console") ? scope : scope + " " + runner);
            for (Map.Entry<Player, String> run : runs) {
                Player target = run.getKey();
                // With no target player, {player} stays literal in the command.
                String line = target == null ? run.getValue()
                        : run.getValue().replace("{player}", target.getName());
                // re-read per line - a follower looks for the current leader
                if (line.contains("{follow}")) {
                    // Worked out per target, because each follower looks up the leader at the
                    // moment the line runs.
                    line = line.replace("{follow}", target == null ? "" : parkourFollow(target, eventId)).trim();
                }
                if (runner.equals("player")) {
                    // A player: line with no target runs as the sender.
                    plugin.dispatch(target != null ? target : sender, label, line, null);
                } else if (runner.equals("via-player")) {
                    // A typist is looked up for every run, so a different player may be used if
                    // the last one went offline.
                    Player through = typist(sender, eventId);
                    if (through == null) {
                        // No player can type it on the console's behalf.
                        plugin.getLogger().warning("Nobody is online to type \"" + line
                                + "\" - the plugin behind " + eventId
                                + " does not listen to the console.");
                        continue;
                    }
                    // The label names the player it goes through; grant is the event's via-permission.
                    plugin.dispatch(through, label + " " + through.getName(), line, grant);
                } else {
                    plugin.dispatch(runner.equals("sender") ? sender : Bukkit.getConsoleSender(),
                            label, line, null);
                }
            }
        }
    }

    /** A player to type through: whoever is acting, then the host, then anyone in the event. */
    private Player typist(CommandSender sender, String eventId) {
        // The acting player comes first, then the online host, then the first participant found.
        if (sender instanceof Player p && p.isOnline()) {
            return p;
        }
        Player h = host == null ? null : Bukkit.getPlayer(host);
        if (h != null) {
            return h;
        }
        if (eventId != null) {
            for (Player p : participants(eventId)) {
                return p;
            }
        }
        return null;
    }

    /** Who {follow} points a player at - the host when they came to play, else someone who did. */
    private Player leader(String id) {
        Player h = host == null ? null : Bukkit.getPlayer(host);
        // The host leads only if they joined this event and are not still waiting.
        if (h != null && id.equals(joined.get(h.getUniqueId())) && !waiting.contains(h.getUniqueId())) {
            return h;
        }
        // Otherwise the earliest joiner who is online and not waiting leads, since joined keeps
        // join order.
        for (Map.Entry<UUID, String> e : joined.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null && id.equals(e.getValue()) && !waiting.contains(e.getKey())) {
                return p;
            }
        }
        return null;
    }

    /** {follow}'s value: following the leader, or the event's default mode when there is none. */
    private String parkourFollow(Player p, String id) {
        String fallback = id == null || event(id) == null
                ? "" : event(id).getString("join.default-mode", "");
        Player lead = id == null ? null : leader(id);
        // A player never follows themselves. Then, and when nobody leads, the event's
        // join.default-mode is used.
        if (lead == null || lead.equals(p)) {
            return fallback;
        }
        return plugin.parkourFollow(lead, fallback);
    }

    // ==== win / loss plumbing ====

    /**
     * A win was observed in {@code id}. Wins for one event collect in one batch and pay together
     * once the collection time has passed.
     */
    void win(CommandSender s, String id, Map<UUID, String> who, int players) {
        // By default only the current event pays.
        if (!id.equals(current)
                && plugin.getConfig().getBoolean("rewards.only-current-event", true)) {
            plugin.getLogger().info("A win in " + id + " for " + String.join(", ", who.values())
                    + " pays nothing - it is not the current event"
                    + (lobby == null ? "" : " of " + lobby.title()) + ".");
            return;
        }
        Batch b = batches.get(id);
        if (b == null) {
            b = new Batch();
            batches.put(id, b);
            // collect wins for a while, at least one tick, before paying
            later(Math.max(1L, plugin.getConfig().getLong("rewards.collect-ticks", 60L)), () -> {
                // The batch is gone if switchTo cleared batches while this was waiting. The
                // outgoing event then pays nothing.
                Batch done = batches.remove(id);
                if (done == null) {
                    // the batch was dropped when the event changed
                    return;
                }
                Map<UUID, String> winners = new LinkedHashMap<>(done.winners);
                // Payment is narrowed to the picked runners only when every one of them is among
                // the winners. With picked {A} and winners {A, B}, only A is paid. With picked {A,
                // B} and winners {A, C}, the set is left alone and both A and C are paid.
                if (!picked.isEmpty() && winners.keySet().containsAll(picked)) {
                    winners.keySet().retainAll(picked); // the runner, not the chaser who reached the goal too
                }
                // This uses the unfiltered winners, so a chaser dropped from the payout above
                // still counts as having played.
                done.played.putAll(done.winners); // winners played the round even if they've since logged off
                award(id, winners, done.total, done.played);
            });
        }
        // The caller may provide the player count; otherwise count who is in the event.
        Set<Player> in = participants(id);
        for (Player p : in) {
            b.played.putIfAbsent(p.getUniqueId(), p.getName());
        }
        // Total keeps the largest count any report gave. A caller's positive count wins over the
        // live participant count. For example, a first report of 0 with 5 present and a second
        // report of 8 give a total of 8.
        b.total = Math.max(b.total, players > 0 ? players : in.size());
        b.winners.putAll(who);
    }

    /** A round is over with winners - the single path that ends the round and pays. */
    void award(String id, Map<UUID, String> winners, int total, Map<UUID, String> played) {
        // Nothing is paid and the round is not reported over when there are no winners or the
        // event is gone.
        if (winners.isEmpty() || event(id) == null) {
            // nothing to pay
            return;
        }
        roundOver(id);
        plugin.award(this, id, winners, total, played);
    }

    /** The round is over - tell the vote (main) or the lobby. */
    private void roundOver(String id) {
        if (lobby == null) {
            plugin.vote().roundWon(id);
        } else {
            lobby.roundWon(id);
        }
    }

    /** A dragon died in {@code w} - in a dragon-mode event the picked runners win. */
    void dragonDied(World w) {
        String id = current;
        if (id == null || !started || roundWon
                || !"dragon".equals(plugin.winMode(id)) || picked.isEmpty()) {
            return;
        }
        if (!inWorlds(id, w)) {
            return;
        }
        // Set before paying so a second dragon death or another win path cannot pay this round
        // again.
        roundWon = true;
        Map<UUID, String> winners = new LinkedHashMap<>();
        for (UUID u : picked) {
            OfflinePlayer o = Bukkit.getOfflinePlayer(u); // the runner may have logged off
            if (o.getName() != null) {
                winners.put(u, o.getName());
            }
        }
        Map<UUID, String> played = new LinkedHashMap<>();
        for (Player p : participants(id)) {
            played.put(p.getUniqueId(), p.getName());
        }
        // A runner who logged off is not a participant. This keeps the total at least the number
        // of winners.
        int total = Math.max(played.size(), winners.size());
        announceWin(id, winners.values());
        award(id, winners, total, played);
    }

    /** Everyone picked has died - the other players still in the game win. */
    void pickedDied(Player dead) {
        String id = current;
        UUID u = dead.getUniqueId();
        if (id == null || !started || roundWon || !picked.contains(u)) {
            return;
        }
        // On the main server an event may keep its runner in the game after death.
        if (!"dragon".equals(plugin.winMode(id))
                || (lobby == null && plugin.variants().keepsRunnerOnDeath(id))) {
            return;
        }
        // Deaths add up across the round. This set is cleared only when an event is set or
        // started.
        pickedDead.add(u);
        // Wait until every picked player has died.
        if (!pickedDead.containsAll(picked)) {
            return;
        }
        // Marked won before the winner check below.
        roundWon = true;
        Map<UUID, String> winners = new LinkedHashMap<>();
        Set<Player> in = participants(id);
        Map<UUID, String> played = new LinkedHashMap<>();
        for (Player p : in) {
            played.put(p.getUniqueId(), p.getName());
        }
        for (UUID r : picked) {
            Player p = Bukkit.getPlayer(r);
            if (p != null) {
                played.put(r, p.getName());
            }
        }
        for (Player p : in) {
            // Only players still in the game win. Spectators and the picked runners are left out.
            if (!picked.contains(p.getUniqueId()) && p.getGameMode() != GameMode.SPECTATOR) {
                winners.put(p.getUniqueId(), p.getName());
            }
        }
        // everyone who played, counting the picked
        int total = Math.max(in.size(), winners.size() + picked.size());
        if (winners.isEmpty()) {
            return; // nobody left to win
        }
        // a second's pause before the result
        later(20L, () -> {
            announceWin(id, winners.values());
            award(id, winners, total, played);
        });
    }

    /** Time ran out - the picked runners still online win. */
    void timeUpForRunners(String id) {
        // Ignored once any path has won the round, or if the event is no longer current.
        if (roundWon || !id.equals(current)) {
            return;
        }
        roundWon = true;
        Map<UUID, String> winners = new LinkedHashMap<>();
        // Only runners still online win.
        for (UUID u : picked) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) {
                winners.put(u, p.getName());
            }
        }
        Map<UUID, String> played = new LinkedHashMap<>();
        for (Player p : participants(id)) {
            played.put(p.getUniqueId(), p.getName());
        }
        // Time-out needs its own explanation, after which the victory uses the shared announcement.
        announce(prefix().append(name(id))
                .append(MM.deserialize(" <gray>- time's up! The runner holds on.</gray>")));
        announceWin(id, winners.values());
        award(id, winners, Math.max(played.size(), winners.size()), played);
    }

    /** The shared victory title, shown to everyone in the event. */
    void announceWin(String id, Collection<String> names) {
        if (names.isEmpty()) {
            return;
        }
        // "win" becomes "wins" for a single name. The title fades in over 0.3 s, stays 5 s and
        // fades out over 1 s.
        Component who = MM.deserialize("<gold><bold>" + String.join(", ", names)
                + "</bold></gold> <yellow>win" + (names.size() == 1 ? "s" : "") + "!</yellow>");
        // The event name as subtitle so every participant knows which round ended.
        Title title = Title.title(who, name(id),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(5), Duration.ofSeconds(1)));
        for (Player p : participants(id)) {
            p.showTitle(title);
        }
    }

    // ==== best-score events: keep pace, winner takes it when the round ends ====

    /** Keep pace with who is scoring highest - the winner takes it when the round ends. */
    void trackScores() {
        String id = current;
        if (id == null || !"best-score".equals(plugin.winMode(id))) {
            return;
        }
        for (Player p : participants(id)) {
            Integer score = plugin.parkourScore(p);
            if (score == null) {
                continue;
            }
            // Each player's highest seen score is kept. Names are kept beside it so someone who
            // logs off can still be paid.
            bestScore.merge(p.getUniqueId(), score, Math::max);
            scoreNames.put(p.getUniqueId(), p.getName());
        }
    }

    /** A best-score event just ended - pay whoever scored highest. */
    private void settleScores(String id) {
        // The score maps are cleared on every path, so the next event starts from nothing.
        if (id == null || !"best-score".equals(plugin.winMode(id)) || bestScore.isEmpty()) {
            bestScore.clear();
            scoreNames.clear();
            return;
        }
        int best = Collections.max(bestScore.values());
        // a best of zero wins nothing - nobody moved
        Map<UUID, String> winners = new LinkedHashMap<>();
        if (best > 0) {
            for (Map.Entry<UUID, Integer> e : bestScore.entrySet()) {
                // Ties share the win. With {A:5, B:5, C:2}, A and B win out of a total of 3.
                if (e.getValue() == best) {
                    winners.put(e.getKey(), scoreNames.get(e.getKey()));
                }
            }
        }
        // Everyone with a tracked score counts as having played, including those now offline.
        int total = bestScore.size();
        Map<UUID, String> played = new LinkedHashMap<>();
        for (UUID u : bestScore.keySet()) {
            played.put(u, scoreNames.getOrDefault(u, "?"));
        }
        bestScore.clear();
        scoreNames.clear();
        if (winners.isEmpty()) {
            return;
        }
        Component c = prefix().append(name(id))
                .append(MM.deserialize(" <dark_gray>-</dark_gray> <gold><bold>"
                        + String.join(", ", winners.values()) + "</bold></gold> <yellow>had the best run: "
                        + best + "</yellow>"));
        for (Player p : participants(id)) {
            p.sendMessage(c);
        }
        award(id, winners, total, played);
    }

    // ==== entering and leaving ====

    /**
     * Full cleanup for a player who is leaving the event - drop their tracking, return them from
     * spectator mode, and run the event's {@code leave} commands. Teleporting is the caller's job.
     */
    void pullOut(Player p, String id) {
        joined.remove(p.getUniqueId());
        alive.remove(p.getUniqueId());
        spectateAt.remove(p.getUniqueId());
        // Only undo the spectator mode this engine set.
        GameMode before = modeBefore.remove(p.getUniqueId());
        // The mode is restored only if they are still a spectator, so a mode changed since then is
        // kept.
        if (before != null && p.getGameMode() == GameMode.SPECTATOR) {
            p.setGameMode(before);
        }
        // Before the event starts, a player of an event with a waiting room has only waited.
        boolean onlyWaited = waiting.remove(p.getUniqueId());
        // On the main engine, a player of a not-yet-started event with a waiting room is treated
        // as only waiting, even if not in waiting.
        if (id != null && id.equals(current) && !started && waitingRoom(id) != null) {
            onlyWaited = true;
        }
        // Waiting-room players have done nothing to undo.
        if (id != null && event(id) != null && !onlyWaited) {
            // The player is both sender and {player} for their own leave lines.
            runLines(event(id).getStringList("leave"), p, p, id);
        }
    }

    /** Make {@code p} a spectator, remembering their mode to restore later. */
    void spectate(Player p) {
        if (p.getGameMode() != GameMode.SPECTATOR) {
            // putIfAbsent keeps the first non-spectator mode across repeated calls.
            modeBefore.putIfAbsent(p.getUniqueId(), p.getGameMode());
        }
        p.setGameMode(GameMode.SPECTATOR);
    }

    /**
     * Take a player home - and make it stick. Teleport once after half a second, and check again
     * after two seconds; if they are not at home (or not in the lobby room) by then, move them
     * again.
     */
    void toHome(Player p) {
        Location home = home();
        if (home == null) {
            return;
        }
        // After half a second, they are moved only if still online, not rejoined, and still this
        // engine's.
        later(10L, () -> {
            if (p.isOnline() && !joined.containsKey(p.getUniqueId())
                    && plugin.engineOf(p) == this) {
                p.setFallDistance(0f);
                p.teleport(home());
            }
        });
        later(40L, () -> {
            if (!(p.isOnline() && !joined.containsKey(p.getUniqueId())
                    && plugin.engineOf(p) == this)) {
                return;
            }
            // Home is read again because it may have changed in the meantime.
            Location h = home();
            if (h == null) {
                return;
            }
            // In a lobby, standing in the hub or elsewhere in the lobby world is not enough; they
            // must be in the room.
            if (!atHome(p)
                    || (lobby != null && !lobby.inRoom(p))) {
                p.setFallDistance(0f);
                p.teleport(h);
            }
        });
    }

    /**
     * A player arrived in this engine's home. Their tracking is dropped; in a lobby, anyone who
     * had joined or is outside the room is taken to the room.
     */
    void cameHome(Player p) {
        // A player mid-join passes through home on the way to the event. Handling that arrival
        // here would undo the move.
        if (busy.contains(p.getUniqueId())) {
            return;
        }
        boolean was = joined.remove(p.getUniqueId()) != null;
        // A player who walks home while alive is out of the running round.
        outOfRound(p.getUniqueId());
        // In a lobby, a returning participant, or anyone outside the room, is taken back to the
        // room.
        if (lobby != null && (was || !lobby.inRoom(p))) {
            toHome(p);
        }
    }

    /** Take a player out of the running round. One alive player or none left ends the game a second later. */
    private void outOfRound(UUID u) {
        String ran = running;
        if (ran != null && alive.remove(u) && alive.size() <= 1) {
            later(20L, () -> finish(ran));
        }
    }

    /** Pull a player out of this engine's participation when they leave the server. */
    void quit(Player p) {
        UUID u = p.getUniqueId();
        // Transfer and saved-mode state are always dropped on logoff.
        busy.remove(u);
        modeBefore.remove(u);
        String id = joined.get(u);
        if (id != null) {
            // logging off in the waiting room gives up the place
            if (waiting.remove(u) || !plugin.keepsPlayersOnQuit(id)) {
                // A waiting player always loses their place. Others keep it only if the event
                // keeps players on quit.
                joined.remove(u);
                outOfRound(u);
            }
            // Otherwise keep their event state for their return.
        }
    }

    /** A tracked player died in the running elimination game: they are out, and may watch. */
    void died(Player p) {
        // Only a player still alive in a running game counts. A second death is ignored.
        if (running == null || !alive.remove(p.getUniqueId())) {
            return;
        }
        // they respawn where they died, as a spectator
        spectateAt.put(p.getUniqueId(), p.getLocation());
        // Records the mode now, because respawn switches them to spectator a tick later.
        modeBefore.putIfAbsent(p.getUniqueId(), p.getGameMode());
        String id = running;
        Component out = prefix().append(MM.deserialize("<red>☠</red> <white>" + p.getName()
                + "</white> <gray>is out.</gray> <yellow>" + alive.size() + "</yellow> <gray>left.</gray>"));
        for (Player o : participants(id)) {
            o.sendMessage(out);
        }
        // Several deaths can each schedule finish. Only the first does anything, because finish
        // clears running.
        if (alive.size() <= 1) {
            // Beat of reaction time for the killing blow.
            later(20L, () -> finish(id));
        }
    }

    /** Where an out player respawns: where they died, or null to leave it alone. */
    Location respawn(Player p) {
        // Removed so only the next respawn uses the death spot.
        Location at = spectateAt.remove(p.getUniqueId());
        // Once the game has ended, the respawn is left alone.
        if (at == null || running == null) {
            return null;
        }
        // The game mode is set a tick after the respawn itself.
        later(1L, () -> {
            if (p.isOnline()) {
                spectate(p);
                msg(p, "<gray>You're out - you can keep watching. <yellow>/event leave</yellow> goes back to "+ (lobby == null ? "the hub" : "the lobby") +".</gray>");
            }
        });
        return at;
    }

    /** Decide and announce the winner of elimination game {@code id}. */
    private void finish(String id) {
        if (!id.equals(running)) {
            return;
        }
        // Cleared first so the finish calls scheduled by other deaths or leavers return at once.
        running = null;
        // An alive winner who is offline is treated as nobody left standing.
        Player winner = alive.isEmpty() ? null : Bukkit.getPlayer(alive.iterator().next());
        alive.clear();
        Component who = winner == null
                ? MM.deserialize("<gray>Nobody is left standing</gray>")
                : MM.deserialize("<gold><bold>" + winner.getName() + "</bold></gold> <yellow>wins!</yellow>");
        Title title = Title.title(who, name(id),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(5), Duration.ofSeconds(1)));
        for (Player p : participants(id)) {
            p.showTitle(title);
        }
        announce(prefix().append(name(id)).append(MM.deserialize(" <dark_gray>-</dark_gray> ")).append(who));
        if (winner != null) {
            // Placing is out of the starting count, with the starting players as the played list.
            // Players out earlier are no longer in alive.
            award(id, Map.of(winner.getUniqueId(), winner.getName()), startCount, new LinkedHashMap<>(startPlayers));
        } else {
            // nobody won - the round still ends
            roundOver(id);
        }
        // Ten seconds later, stop the event and send everyone home.
        later(20 * 10L, () -> {
            // The stop is skipped if another event was set in the ten seconds.
            if (id.equals(current)) {
                stopEvent(Bukkit.getConsoleSender(), id, null);
            }
        });
    }

    /**
     * The round has begun. On the main server this rolls the round's twists and variants; then, if
     * bounties are on and this month's champion is playing, everyone in the event is told.
     */
    void roundBegins(String id) {
        if (!id.equals(current)) {
            return; // only for the current event
        }
        if (lobby == null) {
            plugin.twists().roll(id);
            plugin.variants().roundStarted(id);
        }
        // No bounty message when bounties are off or there is no champion.
        UUID champ = plugin.getConfig().getBoolean("bounty.enabled", true) ? plugin.stats().champion() : null;
        if (champ == null) {
            return;
        }
        for (Player p : participants(id)) {
            if (p.getUniqueId().equals(champ)) {
                Component c = prefix().append(MM.deserialize("<gold>👑</gold> <white>" + p.getName()
                        + "</white> <yellow>is this month's champion - beat them for a ×"
                        + Twists.trim(plugin.getConfig().getDouble("bounty.multiplier", 2.0))
                        + " prize!</yellow>"));
                for (Player o : participants(id)) {
                    o.sendMessage(c);
                }
                // The champion is named once, even if found again.
                return;
            }
        }
    }

    // ============================================================================
    // ==== the commands that drive an event                                    ====
    // ============================================================================

    /** {@code /setevent <id>} */
    void set(CommandSender s, String next) {
        String old = current;
        // Setting the same event again only re-announces it.
        if (old != null && old.equals(next)) {
            msg(s, MM.deserialize("<gray>Already set to</gray> ").append(name(old))
                    .append(MM.deserialize("<gray>.</gray>")));
            if (lobby == null && plugin.getConfig().getBoolean("announce", true)) {
                announce(prefix().append(MM.deserialize("<white>Now playing:</white> "))
                        .append(name(old)).append(plugin.joinButton()));
            }
            return;
        }
        // The old event is closed first only if it started or still has players. switchTo then
        // runs after everyone is home.
        if (old != null && (started || !participants(old).isEmpty())) {
            msg(s, MM.deserialize("<gray>Closing</gray> ").append(name(old))
                    .append(MM.deserialize("<gray> and bringing its players back...</gray>")));
            stopEvent(s, old, () -> switchTo(s, next));
        } else {
            switchTo(s, next);
        }
    }

    /** Point the engine at {@code id} (or nothing) and announce it. */
    void switchTo(CommandSender s, String id) {
        // The outgoing event is settled while current still names it.
        settleScores(current); // the outgoing event pays before the pointer moves
        // Pending wins belong to the outgoing event.
        batches.clear();
        // The new event starts with no round won and no runner deaths counted.
        roundWon = false;
        pickedDead.clear();
        if (lobby == null) {
            plugin.twists().clear();
            plugin.variants().roundOver();
        }
        playedSinceSet = false;
        // Setting any event ends a voting round.
        if (lobby == null) {
            plugin.vote().cancel();
            plugin.vote().eventSet();
        }
        current = id;
        started = false;
        running = null;
        alive.clear();
        // Only the main engine tracks a host.
        if (lobby == null) {
            // The host is whoever set the event, when that was a player. Clearing the event, or
            // setting it from the console, leaves no host.
            host = id != null && s instanceof Player staff ? staff.getUniqueId() : null;
        }
        picked.clear();
        waiting.clear();
        if (lobby == null) {
            plugin.saveState();
            plugin.refreshDisplays();
        } else {
            lobby.refresh();
        }
        if (id == null) {
            if (lobby == null) {
                msg(s, "<yellow>No event is running now.</yellow>");
                if (plugin.getConfig().getBoolean("announce", true)) {
                    announce(prefix().append(MM.deserialize(
                            "<gray>The current event has ended. Thanks for playing!</gray>")));
                }
            }
            return;
        }
        if (lobby == null) {
            msg(s, MM.deserialize("<green>Event set to</green> ").append(name(id))
                    .append(MM.deserialize("<green>.</green> <gray>Use /event start when everyone is in.</gray>")));
        }
        // An event without a start block begins its round on its own.
        if (lobby == null && !hasStart(id)) {
            // Three seconds later, the round begins unless the event changed or was started by
            // then.
            later(60L,
                    () -> {
                        if (id.equals(current) && !started) {
                            roundBegins(id);
                        }
                    });
        }
        if (lobby == null && plugin.getConfig().getBoolean("announce", true)) {
            announce(prefix().append(MM.deserialize("<white>Next event:</white> "))
                    .append(name(id)).append(MM.deserialize(
                            " <dark_gray>-</dark_gray> <gray>" + event(id).getString("description", "") + "</gray>"))
                    .append(plugin.joinButton()));
        }
        // In a lobby, everyone in it hears what the host picked.
        if (lobby != null) {
            announce(prefix().append(MM.deserialize("<white>" + lobby.hostName() + " picked</white> "))
                    .append(name(id)).append(MM.deserialize(" <dark_gray>-</dark_gray> <gray>"
                            + event(id).getString("description", "") + "</gray>")));
        }
    }

    /** {@code /event <what>} - run the current event's block of that name. */
    void action(CommandSender s, String what) {
        if (current == null) {
            msg(s, "<red>No event is set.</red>"
                    + (lobby == null ? " <gray>Use /setevent <id> first.</gray>" : ""));
            return;
        }
        String id = current;
        // The event must exist here; only current is checked.
        List<String> lines = event(id).getStringList(what);
        // An elimination event may start with no start lines.
        boolean elimination = what.equals("start") && event(id).getBoolean("elimination", false);
        // Elimination start goes on with no start lines; begin() is what matters.
        if (lines.isEmpty() && !elimination) {
            msg(s, MM.deserialize("<gray>Nothing to " + what + " for </gray>")
                    .append(name(id)).append(MM.deserialize("<gray> - it runs on its own.</gray>")));
            return;
        }
        // Reset is refused while anyone is still in the event.
        if (what.equals("reset") && !participants(id).isEmpty()) {
            msg(s, "<red>Players are still in this event.</red> <gray>Use /event stop first, then reset.</gray>");
            return;
        }
        if (lobby == null) {
            msg(s, MM.deserialize("<green>Running " + what + " for</green> ").append(name(id)));
        }
        if (what.equals("start")) {
            started = true;
            playedSinceSet = true;
            roundWon = false; // a new game is on
            pickedDead.clear();
            // Move everyone still waiting into the game first.
            List<Player> in = new ArrayList<>();
            // Waiting players are released into the game before any start line runs.
            for (Player p : participants(id)) {
                if (waiting.remove(p.getUniqueId())) {
                    in.add(p);
                }
            }
            if (!in.isEmpty()) {
                for (Player p : in) {
                    enter(p, id);
                }
                // give them time to arrive before the start lines run
                later(Math.max(20L, plugin.getConfig()
                        .getLong("lobbies.start-delay-ticks", 60L)), () -> {
                    // The start lines are dropped if another event was set during the delay, which
                    // is at least one second.
                    if (!id.equals(current)) {
                        return;
                    }
                    runLines(lines, s, s instanceof Player p ? p : null, id);
                    if (elimination) {
                        // Elimination play begins a second after the start lines, once they have
                        // moved people.
                        later(20L, () -> begin(id));
                    }
                    // Ten ticks after begin(), so the round's twists roll with alive already
                    // filled.
                    later(30L, () -> roundBegins(id));
                });
                return;
            }
        }
        runLines(lines, s, s instanceof Player p ? p : null, id);
        if (elimination) {
            later(20L, () -> begin(id));
        }
        if (what.equals("start")) {
            // after begin()
            later(30L, () -> roundBegins(id));
        }
    }

    void startAll(CommandSender by) {
        String id = current;
        if (id == null) {
            return;
        }
        // A lobby's start gathers everyone online in it who isn't mid-transfer.
        if (lobby != null) {
            // On the main engine, startAll does nothing.
            List<Player> members = lobby.online();
            for (Player p : members) {
                // Members mid-transfer are left out.
                if (!busy.contains(p.getUniqueId())) {
                    joined.put(p.getUniqueId(), id);
                    waiting.add(p.getUniqueId());
                }
            }
            // Marked waiting above, so action's start releases them through the normal waiting
            // path.
            if (hasStart(id)) {
                action(by, "start");
                return;
            }
            // Without a start block, start the round here.
            started = true;
            playedSinceSet = true;
            roundWon = false;
            pickedDead.clear();
            for (Player p : members) {
                if (waiting.remove(p.getUniqueId())) {
                    enter(p, id);
                }
            }
            later(30L, () -> roundBegins(id));
        }
    }

    /** Put the current {@code id} into elimination play with everyone not spectating. */
    private void begin(String id) {
        if (!id.equals(current)) {
            return;
        }
        // Alive is rebuilt from the non-spectators in the event now.
        alive.clear();
        spectateAt.clear();
        for (Player p : participants(id)) {
            if (p.getGameMode() != GameMode.SPECTATOR) {
                alive.add(p.getUniqueId());
            }
        }
        running = id;
        startCount = alive.size(); // placing is out of this many for the whole round
        // Snapshot of who started, so finish can list them after they drop out of alive.
        startPlayers.clear();
        for (UUID u : alive) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) {
                startPlayers.put(u, p.getName());
            }
        }
        Component c = prefix().append(name(id))
                .append(MM.deserialize(" <green>has begun!</green> <yellow>" + alive.size()
                        + "</yellow> <gray>players - last one alive wins.</gray>"));
        for (Player p : participants(id)) {
            p.sendMessage(c);
        }
    }

    /** {@code /event stop} */
    void stop(CommandSender s) {
        if (current == null) {
            msg(s, "<red>No event is set.</red>");
            return;
        }
        // Only the main engine sends people to the hub.
        if (lobby == null) {
            msg(s, MM.deserialize("<green>Stopping</green> ").append(name(current))
                    .append(MM.deserialize("<green> - everyone goes back to the hub.</green>")));
        }
        stopEvent(s, current, null);
    }

    /**
     * Run {@code id}'s stop block, return every participant to this engine's home, then run
     * {@code after}.
     */
    void stopEvent(CommandSender s, String id, Runnable after) {
        // An event that no longer exists has nothing to stop, but the follow-up still runs.
        if (event(id) == null) {
            if (after != null) {
                after.run();
            }
            return;
        }
        // A best-score event pays before its players are pulled out.
        settleScores(id);
        if (lobby == null && id.equals(current)) {
            plugin.twists().clear();
            plugin.variants().roundOver();
        }
        // Taken before the stop lines run, since those may move players out of the event's worlds.
        Set<Player> before = participants(id);
        // An event that never left its waiting room has nothing to stop.
        boolean neverBegan = id.equals(current) && !started && waitingRoom(id) != null;
        // Neither has a lobby event that was never started.
        boolean nobodyIn = lobby != null && id.equals(current) && !started;
        List<String> lines = (neverBegan || nobodyIn)
            ? List.of() : event(id).getStringList("stop");
        runLines(lines, s, s instanceof Player p ? p : null, id);
        // If a different event is running, its alive list is kept.
        if (id.equals(running)) {
            running = null;
            alive.clear();
            spectateAt.clear();
        } else if (running == null) {
            alive.clear();
            spectateAt.clear();
        }
        // Give the stop lines a second before sending everyone home.
        later(lines.isEmpty() ? 1L : 20L, () -> {
            Set<Player> all = new LinkedHashSet<>(before);
            all.addAll(participants(id)); // catch any late joiner
            for (Player p : all) {
                if (!p.isOnline()) {
                    continue;
                }
                // Players who only waited have no leave lines to run.
                if (neverBegan) {
                    // Marked waiting so pullOut runs no leave lines for them.
                    waiting.add(p.getUniqueId());
                }
                pullOut(p, id);
                toHome(p);
                msg(p, MM.deserialize("<gray>").append(name(id))
                        .append(MM.deserialize(" <gray>is over - back to " + (lobby == null ? "the hub" : "the lobby") + ".</gray>")));
            }
            if (id.equals(current)) {
                started = false;
            }
            picked.clear();
            if (lobby != null) {
                lobby.refresh();
            }
            if (after != null) {
                // Fifteen ticks is after toHome's half-second teleport, so the next step sees
                // everyone home.
                later(all.isEmpty() ? 1L : 15L, after);
            }
        });
    }

    // ==== joining and leaving the current event ====

    /** {@code /event join} */
    void join(Player p) {
        if (current == null) {
            msg(p, "<gray>No event is running right now.</gray>");
            return;
        }
        // The main engine first takes the player over from wherever they were.
        if (lobby == null) {
            plugin.enterMain(p, false);
        }
        UUID u = p.getUniqueId();
        // A second click should not start a second transfer.
        if (!busy.add(u)) {
            // The first attempt still owns busy, so it is not released here.
            msg(p, "<gray>One moment - already moving you.</gray>");
            return;
        }
        String target = current; // the event this attempt is for

        // Re-clicking the button from the waiting room does nothing.
        if (target.equals(joined.get(u)) && waiting.contains(u)) {
            // Released at once, because no transfer was started.
            busy.remove(u);
            msg(p, "<gray>You are in the waiting room already. The game starts when staff start it.</gray>");
            return;
        }
        // A party leader brings the rest of their party along.
        List<UUID> party = QuavonexEvents.party(p);
        // Only the party's first member counts as its leader.
        if (lobby == null && !party.isEmpty() && party.getFirst().equals(u)) {
            for (UUID id : party) {
                Player m = id.equals(u) ? null : Bukkit.getPlayer(id);
                // Members already moving, already in this event, or held by another engine are
                // skipped.
                if (m != null && !busy.contains(id) && !target.equals(joined.get(id))
                        && plugin.engineOf(m) == this) {
                    msg(m, MM.deserialize("<blue><bold>PARTY</bold></blue> <dark_gray>•</dark_gray> <gray>" + p.getName()
                            + " joined</gray> ").append(name(target)).append(MM.deserialize("<gray>; you come along.</gray>")));
                    // Each member joins on their own a moment later, so each gets their own busy
                    // guard.
                    later(2L, () -> { if (m.isOnline() && plugin.engineOf(m) == this) join(m); });
                }
            }
        }

        // Where were they? Their tracking first, then the world they stand in.
        String old = joined.get(u);
        // A player with no tracking who stands in an event world is taken as being in that event.
        if (old == null && !atHome(p)) {
            old = eventOfWorld(p.getWorld());
        }
        // Anyone not at home, or leaving another event, goes home first.
        boolean viaHome = old != null || !atHome(p);
        Location home = home();
        drop(p); // full cleanup of the event they're leaving, with the last-one-standing check

        // bring them home first
        if (viaHome && home != null) {
            // The trip home comes 8 ticks in, and the join itself comes at 20 ticks.
            later(8L, () -> {
                if (p.isOnline()) {
                    p.setFallDistance(0f);
                    p.teleport(home);
                }
            });
        }
        // Check again afterwards because the player may have gone offline or the event changed.
        later(viaHome ? 20L : 1L, () -> {
            try {
                if (!p.isOnline()) {
                    return;
                }
                // A join for an event that was replaced is dropped.
                if (!target.equals(current)) {
                    msg(p, "<gray>The event changed - use /event join again.</gray>");
                    return;
                }
                joined.put(u, target);
                // Joining a running elimination game means watching it.
                boolean late = target.equals(running);
                // Only the main engine has waiting rooms, and only before the start.
                Location room = started ? null : waitingRoom(target);
                if (room != null) {
                    waiting.add(u);  // They are released by the next start.
                    p.setFallDistance(0f);
                    p.teleport(room);
                    msg(p, MM.deserialize("<green>You're in the waiting room for</green> ").append(name(target))
                    .append(MM.deserialize("<green>.</green> <gray>"
                            + (lobby == null && plugin.vote().auto() ? "The game starts once enough players are in."
                                : lobby != null ? "It starts when " + lobby.hostName() + " starts it."
                                : "The game starts when staff start it.")
                            + " /event leave goes back to " + (lobby == null ? "the hub" : "the lobby") + ".</gray>")));
                    return;
                }

                enter(p, target);
                if (late) {
                    // Wait until join handling finishes before switching them into spectator.
                    later(5, () -> {
                        // Only if they are still in this event by then.
                        if (p.isOnline() && target.equals(joined.get(u))) {
                            spectate(p);
                        }
                    });
                    msg(p, MM.deserialize("<gray>").append(name(target))
                            .append(MM.deserialize(" <gray>has already started - you're watching this round.</gray>")));
                } else {
                    msg(p, MM.deserialize("<green>Joining</green> ").append(name(target))
                            .append(MM.deserialize("<green>!</green> <gray>/event leave to go back to " + (lobby == null ? "the hub" : "the lobby") + ".</gray>")));
                }
            } finally {
                // Runs on every path out of the try, including the early returns.
                later(10L, () -> busy.remove(u)); // well clear of the teleport
            }
        });
    }

    /** Take {@code p} into {@code target} - teleport, then the join commands. Also the waiting-room release. */
    void enter(Player p, String target) {
        UUID u = p.getUniqueId();
        // The event must still exist.
        ConfigurationSection j = event(target).getConfigurationSection("join");
        // An event without a join section adds no teleport and no commands.
        if (j == null) {
            return;
        }
        Location to = plugin.parseLoc(j.getString("teleport"));
        // A lobby plays an instanced event in its own copy of the teleport's world.
        if (to != null && !instance().isEmpty() && plugin.instanced(target)) {
            World own = Bukkit.getWorld(instanceWorld(to.getWorld().getName().toLowerCase(Locale.ROOT)));
            to = own == null ? null : new Location(own, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        }
        // A teleport set but not resolvable is logged and skipped. The join commands still run.
        if (j.isSet("teleport") && to == null) {
            plugin.getLogger().warning("Join teleport for " + target + " points to a missing world: "
                    + j.getString("teleport"));
        }
        if (to != null) {
            p.setFallDistance(0f);
            p.teleport(to);
        }
        List<String> cmds = j.getStringList("commands");
        if (!cmds.isEmpty()) {
            // let the teleport land first
            later(to != null ? 10L : 1L, () -> {
                // Skipped if they went offline or left the event during the delay.
                if (p.isOnline() && target.equals(joined.get(u))) {
                    runLines(cmds, p, p, target);
                }
            });
        }
    }

    /** {@code /event leave} */
    void leave(Player p) {
        // Prefer the tracked event so the right leave block runs.
        String id = joined.get(p.getUniqueId());
        if (id == null && !atHome(p)) {
            id = eventOfWorld(p.getWorld());
        }
        // An untracked player at home falls back to the current event, so its leave lines run.
        if (id == null) {
            id = current;
        }
        // Read before pullOut removes them from alive.
        boolean wasAlive = running != null && alive.contains(p.getUniqueId());
        String ran = running;
        pullOut(p, id);
        toHome(p);
        msg(p, "<gray>Back to " + (lobby == null ? "the hub" : "the lobby") + ".</gray>");
        // Leaving an elimination game may leave one player standing.
        if (wasAlive && ran != null && ran.equals(running) && alive.size() <= 1) {
            later(20L, () -> finish(ran));
        }
    }

    /** The player is leaving this engine without being sent home. */
    void drop(Player p) {
        String id = joined.get(p.getUniqueId());
        if (id == null && !atHome(p)) {
            id = eventOfWorld(p.getWorld());
        }
        // Someone in no event is not touched.
        if (id == null) {
            return;
        }
        boolean wasAlive = running != null && alive.contains(p.getUniqueId());
        String ran = running;
        pullOut(p, id);
        // Leaving an elimination game may leave one player standing.
        if (wasAlive && ran != null && ran.equals(running) && alive.size() <= 1) {
            later(20L, () -> finish(ran));
        }
    }

    /** {@code /event who} */
    List<String> who() {
        if (current == null) {
            return List.of();
        }
        // "(out)" is added only while a game is running.
        return participants(current).stream()
                .map(p -> running != null && !alive.contains(p.getUniqueId())
                        ? p.getName() + " (out)" : p.getName())
                .toList();
    }
}
