/*
 * Runs a vote among main lobby players to pick the next event, and in automatic mode also opens
 * votes, starts rounds and ends events by itself. start fills options from the configured pool.
 * Players then vote by command through cast or by standing on a pad, picked up by scan, and both
 * store one option index per player in votes. tick treats each call as one second: while a vote is
 * open it counts left down and calls close, which picks the winner from tally, may run the pad
 * reveal, and then hands off to result. With no vote open and auto on, tick drives the idle, start
 * and end timers held in the int fields, which resetRun clears.
 */
package tech.quavonex.events;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The vote, the timers and automatic mode. Two ways to vote: walking onto a
 * coloured pad, or /event vote.
 */
final class Vote {

    /**
     * One shared parser for every MiniMessage string built here.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final QuavonexEvents plugin;
    /**
     * When false, tick only counts down open votes and skips all automatic starting and ending.
     */
    private boolean auto;

    /**
     * Event ids on the current ballot; an empty list is what open() reads as no vote open.
     */
    private List<String> options = List.of();
    /**
     * One option index per player; a new vote overwrites the old one, so each player holds at most
     * one.
     */
    private final Map<UUID, Integer> votes = new HashMap<>();
    /**
     * Seconds left in the open vote, lowered once per tick.
     */
    private int left;
    /**
     * Null whenever no vote is showing.
     */
    private BossBar bar;
    private String last;                    // dont pick the same one again straight after
    /**
     * Seconds with no current event, counted only in auto mode.
     */
    private int idleFor;
    /**
     * -1 means no start countdown is running; otherwise it holds the seconds until autoStart.
     */
    private int countdown = -1;
    /**
     * Seconds a lobby event has spent below its minimum player count.
     */
    private int waitedFor;
    /**
     * Seconds since resetRun, used for the loop time limit.
     */
    private int eventFor;
    /**
     * Consecutive seconds with no participants and nobody waiting.
     */
    private int emptyFor;
    /**
     * -1 means no delayed end is pending; roundWon sets it.
     */
    private int endIn = -1;
    /** An end was asked for and the event is still stopping. */
    private boolean ending;
    private boolean roundRunning;
    /**
     * Seconds the current automatic round has run, checked against round-max-minutes.
     */
    private int roundFor;

    private final Pads pads;
    /**
     * Chosen once in start, depending on whether the pads can fit the ballot.
     */
    private boolean onPads;
    /**
     * True from the start of a pad reveal until its callback runs or cancel clears it.
     */
    private boolean revealing;
    /**
     * Raised for each reveal and by cancel, so a reveal callback that finishes late sees a
     * different value and does nothing.
     */
    private int revealToken;

    Vote(QuavonexEvents plugin, boolean auto) {
        this.plugin = plugin;
        this.auto = auto;
        this.pads = new Pads(plugin);
    }

    Pads pads() {
        return pads;
    }

    boolean onPlatform() {
        return onPads;
    }

    boolean auto() {
        return auto;
    }

    void auto(boolean on) {
        auto = on;
        resetRun();
    }

    boolean open() {
        return !options.isEmpty();
    }

    boolean revealing() {
        return revealing;
    }

    /**
     * Reads an int under the vote. section, falling back to def when the key is absent.
     */
    private int cfg(String key, int def) {
        return plugin.getConfig().getInt("vote." + key, def);
    }

    /**
     * Clears only the per-event automatic timers; idleFor, last and any open vote are left alone.
     */
    private void resetRun() {
        countdown = -1;
        waitedFor = 0;
        eventFor = 0;
        emptyFor = 0;
        endIn = -1;
        ending = false;
        roundRunning = false;
        roundFor = 0;
    }

    /**
     * Also clears idleFor, so the idle wait starts over once an event is set.
     */
    void eventSet() {
        resetRun();
        idleFor = 0;
    }

    /**
     * Returns false without opening anything when a vote is open or being revealed, or when fewer
     * than two events qualify; a null sender marks an automatic call and suppresses the messages.
     */
    boolean start(CommandSender by) {
        if (open() || revealing) {
            if (by != null) {
                plugin.tell(by, "<gray>A vote is " + (revealing ? "being counted" : "already open") + ".</gray>");
            }
            return false;
        }
        int online = plugin.mainOnline();
        List<String> pool = new ArrayList<>();
        List<String> wanted = plugin.getConfig().getStringList("vote.pool");
        // An empty vote.pool means every known event id may appear.
        for (String id : wanted.isEmpty() ? new ArrayList<>(plugin.eventIds()) : wanted) {
            id = id.toLowerCase(Locale.ROOT);
            // Skips unknown ids, the previous winner and the event already running.
            if (plugin.event(id) == null || id.equals(last) || id.equals(plugin.current())) {
                continue;
            }
            if (plugin.inUse(plugin.mainEngine(), id) != null) {
                continue;
            }
            // A player running the command counts as at least one online player, so with 0 online
            // a minimum of 1 still qualifies; for any other sender only the real online count
            // applies.
            if (plugin.minPlayers(id) <= Math.max(online, by instanceof Player ? 1 : online)) {
                pool.add(id);
            }
        }
        if (pool.size() < 2) {
            if (by != null) {
                plugin.tell(by, "<red>Not enough events fit " + online + " player"
                        + (online == 1 ? "" : "s") + " for a vote.</red>");
            }
            return false;
        }
        Collections.shuffle(pool);
        // The ballot size is options clamped to at least 2 and at most the pool size: options 5
        // with a pool of 3 gives 3, and options 1 with a pool of 4 gives 2.
        options = new ArrayList<>(pool.subList(0, Math.min(Math.max(2, cfg("options", 3)), pool.size())));
        votes.clear();
        // Votes last at least 10 seconds whatever the config says.
        left = Math.max(10, cfg("seconds", 45));

        onPads = pads.usable(options.size());
        if (onPads) {
            pads.show(options, tally());
        }

        // The bar starts empty; updateBar fills in its text once the players have been shown it.
        bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!plugin.inMainLobby(p)) {
                continue;
            }
            // Only players who pass votesHere are moved to the pads, but everyone in the main
            // lobby still gets the options and the bar.
            if (onPads && votesHere(p)) {
                pads.bring(p);
            }
            showOptions(p);
            p.showBossBar(bar);
            p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
        }
        updateBar();
        plugin.refreshDisplays();
        plugin.getLogger().info("Vote opened: " + options + (onPads ? " (on the pads)" : ""));
        return true;
    }

    /** Lists the open options to the sender, either as pads or as clickable lines. */
    void showOptions(CommandSender p) {
        if (!open()) {
            plugin.tell(p, "<gray>No vote is open right now.</gray>");
            return;
        }
        // In pad mode one line pairs each pad tag with its event, matched by option index.
        if (onPads) {
            Component line = MM.deserialize(
                    "<gold><bold>Vote for the next event!</bold></gold> <gray>Walk onto a pad:</gray> ");
            for (int i = 0; i < options.size(); i++) {
                Pads.Pad pad = pads.pad(i);
                if (i > 0) {
                    line = line.append(MM.deserialize(" <dark_gray>·</dark_gray> "));
                }
                line = line.append(MM.deserialize(pad.tag() + " "))
                        .append(plugin.name(options.get(i)));
            }
            p.sendMessage(QuavonexEvents.prefix().append(line));
            return;
        }
        p.sendMessage(QuavonexEvents.prefix().append(MM.deserialize(
                "<gold><bold>Vote for the next event!</bold></gold> <gray>Click one:</gray>")));
        for (int i = 0; i < options.size(); i++) {
            String id = options.get(i);
            // Lines are numbered from 1 and click through to /event vote n, the form cast parses
            // back.
            Component line = MM.deserialize("  <yellow><bold>[" + (i + 1) + "]</bold></yellow> ")
                    .append(plugin.name(id))
                    .append(MM.deserialize(" <dark_gray>-</dark_gray> <gray>"
                            + plugin.event(id).getString("description", "") + "</gray>"))
                    .clickEvent(ClickEvent.runCommand("/event vote " + (i + 1)))
                    .hoverEvent(HoverEvent.showText(
                            MM.deserialize("<gray>Vote for</gray> ").append(plugin.name(id))));
            p.sendMessage(line);
        }
    }

    void cast(Player p, String choice) {
        if (!open()) {
            plugin.tell(p, "<gray>No vote is open right now.</gray>");
            return;
        }
        // While pads are in use only holders of the admin permission may vote by command.
        if (onPads && !p.hasPermission("shottyevents.admin")) {
            plugin.tell(p, "<gray>Vote by walking onto a pad.</gray>");
            return;
        }
        int pick;
        try {
            // A number is read as 1-based, so "2" picks index 1; anything else is looked up as an
            // event id, and a miss gives -1, which the range check rejects.
            pick = Integer.parseInt(choice) - 1;
        } catch (NumberFormatException e) {
            pick = options.indexOf(choice.toLowerCase(Locale.ROOT));
        }
        if (pick < 0 || pick >= options.size()) {
            plugin.tell(p, "<red>Pick 1 to " + options.size() + ".</red>");
            return;
        }
        votes.put(p.getUniqueId(), pick);
        plugin.tell(p, MM.deserialize("<green>You voted for</green> ")
                .append(plugin.name(options.get(pick))).append(MM.deserialize("<green>.</green>")));
        p.playSound(p, Sound.UI_BUTTON_CLICK, 1f, 1f);
        updateBar();
        if (onPads) {
            pads.show(options, tally());
        }
    }

    /** Counts a vote for each main lobby player standing on a pad. */
    void scan() {
        if (!open() || !onPads) {
            return;
        }
        // Lights only as many pads as there are options.
        pads.glow(options.size());
        boolean changed = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!plugin.inMainLobby(p)) {
                continue;
            }
            int i = pads.padOf(p, options.size());
            // Skips players off the pads and players already voting for this pad, so standing
            // still does not repeat the sound and message every scan.
            if (i < 0 || Integer.valueOf(i).equals(votes.get(p.getUniqueId()))) {
                continue;
            }
            votes.put(p.getUniqueId(), i);
            changed = true;
            p.sendActionBar(MM.deserialize("<green>You voted for</green> ")
                    .append(plugin.name(options.get(i))).append(MM.deserialize(" <gray>- walk onto another pad to change it</gray>")));
            p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
        }
        // The bar and the pads are redrawn only when some vote actually changed.
        if (changed) {
            updateBar();
            pads.show(options, tally());
        }
    }

    /**
     * Counts only votes of players still online; the bounds check keeps a stale index from
     * overflowing the array.
     */
    private int[] tally() {
        int[] t = new int[options.size()];
        for (Map.Entry<UUID, Integer> e : votes.entrySet()) {
            if (Bukkit.getPlayer(e.getKey()) != null && e.getValue() < t.length) {
                t[e.getValue()]++;
            }
        }
        return t;
    }

    private void updateBar() {
        if (bar == null) {
            return;
        }
        int[] t = tally();
        // Builds one MiniMessage string listing each option's pad colour or number, its plain name
        // and its count, then the seconds left.
        StringBuilder s = new StringBuilder(onPads
                ? "<gold>Vote</gold> <gray>- walk onto a pad</gray> "
                : "<gold>Vote</gold> <gray>(/event vote)</gray> ");
        for (int i = 0; i < options.size(); i++) {
            Pads.Pad pad = onPads ? pads.pad(i) : null;
            s.append("<dark_gray>|</dark_gray> ")
                    .append(pad != null ? "<" + pad.color() + ">▲</" + pad.color() + ">" : "<yellow>" + (i + 1) + "</yellow>")
                    .append(" ").append(MM.stripTags(plugin.event(options.get(i)).getString("name", options.get(i))))
                    .append(" <white>").append(t[i]).append("</white> ");
        }
        s.append("<dark_gray>|</dark_gray> <white>").append(left).append("s</white>");
        bar.name(MM.deserialize(s.toString()));
        // Progress is left over the same clamped vote length used in start, held to 0..1: with 45
        // seconds and 30 left it is about 0.67.
        bar.progress(Math.max(0, Math.min(1, left / (float) Math.max(10, cfg("seconds", 45)))));
    }

    void close() {
        if (!open()) {
            return;
        }
        int[] t = tally();
        // Every option tied at the top count is collected and one is drawn at random; t = [2, 2,
        // 1] gives top = [0, 1], and with no votes every option ties.
        int best = Arrays.stream(t).max().orElse(0);
        List<Integer> top = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            if (t[i] == best) {
                top.add(i);
            }
        }
        int won = top.get(ThreadLocalRandom.current().nextInt(top.size()));
        String winner = options.get(won);
        // Clearing options closes the vote at once, so open() is false during the reveal and tick
        // waits on revealing instead.
        options = List.of();
        votes.clear();
        if (bar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
        }
        bar = null;
        last = winner;

        // With a pad reveal, result runs only from the reveal callback, and only if the captured
        // token still matches and cancel has not cleared revealing.
        if (onPads && pads.reveals()) {
            revealing = true;
            int token = ++revealToken;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The title goes only to players outside any lobby who stand on the platform.
                if (plugin.lobbyOf(p) == null && pads.onPlatform(p)) {
                    p.showTitle(Title.title(MM.deserialize("<gold><bold>The votes are in...</bold></gold>"),
                            Component.empty(),
                            Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1600), Duration.ofMillis(400))));
                }
            }
            pads.reveal(won, t.length, () -> {
                if (token == revealToken && revealing) {
                    revealing = false;
                    result(won, winner, best, true);
                }
            });
            // onPads is cleared now, so the callback passes platform as true itself rather than
            // reading it.
            onPads = false;
            return;
        }
        result(won, winner, best, onPads);
    }

    /** Announces the winner and later sends the voters to it. */
    private void result(int won, String winner, int best, boolean platform) {
        // Voters are fixed at announce time, so only players eligible now are moved into the
        // winner.
        List<Player> voters = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (votesHere(p)) {
                voters.add(p);
            }
        }
        // Ticks before moving voters on pads: back-seconds times 20, at least one second, so the
        // default 4 gives 80; without pads the delay is 20.
        long after = 20L * Math.max(1, cfg("platform.back-seconds", 4));
        if (platform) {
            pads.won(won, winner);
        }
        onPads = false;

        Component msg = QuavonexEvents.prefix()
                .append(MM.deserialize("<gold>The vote is in:</gold> "))
                .append(plugin.name(winner))
                .append(MM.deserialize(best == 0 ? " <gray>(nobody voted, so it was picked at random)</gray>"
                        : " <gray>with " + best + " vote" + (best == 1 ? "" : "s") + "</gray>"));
        plugin.mainEngine().announce(msg);

        // voteSet runs before the delayed task, which later checks that the winner is still the
        // current event before joining anyone.
        plugin.voteSet(winner);
        boolean go = plugin.getConfig().getBoolean("vote.join-after-vote", true);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (go && winner.equals(plugin.current())) {
                int n = 0;
                for (Player p : voters) {
                    if (p.isOnline() && votesHere(p)) {
                        plugin.mainEngine().join(p);
                        n++;
                    }
                }
                // In auto mode, once someone has joined, a start countdown is set 10 ticks later
                // unless the event has already started or changed.
                if (n > 0 && auto) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (winner.equals(plugin.current()) && !plugin.started()) {
                            countdown = Math.max(1, cfg("after-vote-start-seconds", 5));
                        }
                    }, 10L);
                }
            }
            // release the pads unless a new vote has started in the meantime
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Pads are released 40 ticks after the join step unless a new vote has opened or a
                // reveal has started since.
                if (!open() && !revealing) {
                    pads.release();
                }
            }, 40L);
        }, platform ? after : 20L);
    }

    /** Drops the player's vote and hides the bar from them. */
    void forget(Player p) {
        // The bar and pads are redrawn only if that player had a vote and the vote is still open.
        if (votes.remove(p.getUniqueId()) != null && open()) {
            updateBar();
            if (onPads) {
                pads.show(options, tally());
            }
        }
        if (bar != null) {
            p.hideBossBar(bar);
        }
    }

    void cancel() {
        // Both flags are read before anything is cleared, since the pads must still be torn down
        // after a reveal that has already cleared onPads.
        boolean wasRevealing = revealing;
        boolean was = open() || revealing;
        if (revealing) {
            revealing = false;
            // Raising the token makes a pending reveal callback ignore its result.
            revealToken++;
        }
        options = List.of();
        votes.clear();
        if (bar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
        }
        bar = null;
        // With nothing open or revealing, only the bar cleanup above runs and displays are left
        // untouched.
        if (!was) {
            return;
        }
        if (onPads || wasRevealing) {
            pads.hide();
            pads.release();
        }
        onPads = false;
        plugin.refreshDisplays();
    }

    /** In the hub and main lobby, and neither joined nor busy in the main engine. */
    private boolean votesHere(Player p) {
        return plugin.inHub(p) && plugin.inMainLobby(p)
                && !plugin.mainEngine().joined.containsKey(p.getUniqueId())
                && !plugin.mainEngine().busy.contains(p.getUniqueId());
    }

    /** Shows an open vote and its bar to the player if they are in the main lobby. */
    void joined(Player p) {
        if (!open() || !plugin.inMainLobby(p)) {
            return;
        }
        // Late joiners are brought to the pads under the same rule start uses.
        if (onPads && votesHere(p)) {
            pads.bring(p);
        }
        showOptions(p);
        if (bar != null) {
            p.showBossBar(bar);
        }
    }

    void tick() {
        if (revealing) {
            return;     // wait for the pad reveal to finish
        }
        if (open()) {
            // left is lowered before redrawing, so the bar shows the new count and the vote closes
            // on the tick it reaches 0.
            left--;
            updateBar();
            if (left <= 0) {
                close();
            }
            return;
        }
        if (!auto) {
            return;
        }
        int online = plugin.mainOnline();
        String id = plugin.current();

        if (id == null) {
            idleFor++;
            // idleFor resets even if start then fails, so the next try comes a full idle-seconds
            // later.
            if (online >= cfg("min-players", 2) && idleFor >= cfg("idle-seconds", 15)) {
                idleFor = 0;
                start(null);
            }
            return;
        }
        // One end per event: its stop lines may outlast the second between two calls.
        if (ending) {
            return;
        }
        if (endIn >= 0) {
            // Post-decrement means a value of N ends the event on the N+1th tick: 2 becomes 1,
            // then 0, then ends.
            if (endIn-- == 0) {
                endIn = -1;
                end();
            }
            return;
        }

        eventFor++;
        int min = plugin.minPlayers(id);
        boolean anyone = !plugin.participants(id).isEmpty() || plugin.waiting(id) > 0;
        emptyFor = anyone ? 0 : emptyFor + 1;
        // One tick with anyone in or waiting resets the count, so only an unbroken empty stretch
        // closes the event.
        if (emptyFor >= cfg("empty-seconds", 120)) {
            announce("<gray>Nobody is playing - closing the event.</gray>");
            end();
            return;
        }

        if (plugin.hasLobby(id) && !plugin.started()) {
            int n = plugin.waiting(id);
            if (n >= min) {
                // With start-countdown 30, the first tick with enough waiting players sets 30 and
                // tells them; each later tick lowers it, messages go out at 20, 10 and 5 down to
                // 1, and autoStart runs 30 ticks after it was set.
                if (countdown < 0) {
                    countdown = cfg("start-countdown", 30);
                    tellWaiting(id, "<green>Enough players! Starting in <white>" + countdown + "s</white>.</green>");
                } else if (--countdown <= 0) {
                    countdown = -1;
                    plugin.autoStart();
                    roundRunning = true;
                    roundFor = 0;
                    return;
                } else if (countdown <= 5 || countdown % 10 == 0) {
                    tellWaiting(id, "<yellow>Starting in <white>" + countdown + "s</white>...</yellow>");
                }
                // The wait timer resets every tick the lobby has enough players.
                waitedFor = 0;
            } else {
                if (countdown >= 0) {
                    // Players are told only when a running countdown is being cancelled.
                    tellWaiting(id, "<gray>Not enough players any more - waiting for "
                            + (min - n) + " more.</gray>");
                }
                countdown = -1;
                waitedFor++;
                if (waitedFor >= cfg("max-wait-seconds", 300)) {
                    announce("<gray>Not enough players joined - picking something else.</gray>");
                    end();
                } else if (waitedFor % 60 == 0) {
                    plugin.mainEngine().announce(QuavonexEvents.prefix().append(plugin.name(id))
                            .append(MM.deserialize(" <gray>needs " + (min - n) + " more player"
                                    + (min - n == 1 ? "" : "s") + " -</gray> <yellow>/event join</yellow>")));
                }
            }
            return;
        }

        // Events without a lobby but with a start count current participants and restart by round
        // once the previous round is marked over.
        if (!plugin.hasLobby(id) && plugin.hasStart(id) && !roundRunning) {
            int n = plugin.participants(id).size();
            if (n >= min) {
                if (countdown < 0) {
                    countdown = cfg("start-countdown", 30);
                } else if (--countdown <= 0) {
                    countdown = -1;
                    plugin.autoStart();
                    roundRunning = true;
                    roundFor = 0;
                } else if (countdown <= 5 || countdown % 10 == 0) {
                    tellIn(id, "<yellow>Next round in <white>" + countdown + "s</white>...</yellow>");
                }
            } else {
                countdown = -1;
            }
        }

        if (roundRunning) {
            // A round is cut off after round-max-minutes times 60 ticks.
            if (++roundFor >= cfg("round-max-minutes", 45) * 60) {
                roundRunning = false;
                announce("<gray>That round ran too long - closing the event.</gray>");
                end();
                return;
            }
        }

        // Looping events and events without a lobby are closed after loop-minutes of total run
        // time.
        if (plugin.loops(id) || !plugin.hasLobby(id)) {
            if (eventFor >= cfg("loop-minutes", 20) * 60) {
                announce("<gray>Time for something new!</gray>");
                end();
            }
        }
    }

    private void end() {
        // ending stays true until resetRun clears it, so tick will not call autoEnd twice for one
        // event.
        ending = true;
        plugin.autoEnd();
    }

    void roundWon(String id) {
        roundRunning = false;
        // A delayed end is set only in auto mode, for the current lobby event, and only if none is
        // already pending.
        if (auto && id.equals(plugin.current()) && plugin.hasLobby(id) && endIn < 0) {
            endIn = cfg("after-win-seconds", 15);
        }
    }

    /**
     * Sends the message to each participant of the given event.
     */
    private void tellWaiting(String id, String mini) {
        for (Player p : plugin.participants(id)) {
            plugin.tell(p, mini);
        }
    }

    private void tellIn(String id, String mini) {
        for (Player p : plugin.participants(id)) {
            plugin.tell(p, mini);
        }
    }

    /**
     * Adds the plugin prefix and broadcasts through the main engine.
     */
    private void announce(String mini) {
        plugin.mainEngine().announce(QuavonexEvents.prefix()
                .append(MM.deserialize(mini)));
    }
}
