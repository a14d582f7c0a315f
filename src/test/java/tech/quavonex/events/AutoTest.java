/*
 * Drives automatic mode through scripted console lines and checks its timers against printed
 * output, the saved state.yml and one sumo block. Each tick line advances server ticks, twenty to
 * a second, so the timings below are tick counts that add up to configured seconds. The tests
 * cover a full cycle from vote to win, when idle time may open a vote, the waiting-room countdown
 * with the empty, round and loop limits, and a single close for an event whose stop lines take
 * time.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Automatic mode, and the timers it rests on. The vote ticks once a second from tick 100. */
class AutoTest extends Harness {

    /**
     * Counts printed output lines that contain the text; a message sent to several recipients adds
     * one line per recipient.
     */
    private long count(String text) { return server.output.stream().filter(s -> s.contains(text)).count(); }

    /**
     * The block under sumo's 0 64 0 shows whether reset lines ran: a played event leaves
     * SMOOTH_QUARTZ there, an unplayed one leaves AIR.
     */
    private Material sumoFloor() { return server.world("sumo").getBlockAt(0, 64, 0).getType(); }

    @Test
    void autoOpensAVotePlaysTheWinnerAndEndsItAfterTheWin() throws Exception {
        // No voting platform, a two-event pool, three idle seconds, a ten-second vote, two seconds
        // before the waiting room and two after a win before the event ends.
        boot("private-lobbies.choose-on-join", false, "vote.platform.enabled", false, "vote.pool", List.of("sumo", "spleef"),
                "vote.idle-seconds", 3, "vote.seconds", 10, "vote.after-vote-start-seconds", 2, "vote.after-win-seconds", 2);
        // Turning auto on is written to state.yml; 140 ticks, seven seconds, are enough here for
        // the idle time to open a vote.
        run("join Alice op", "join Bob", "event auto on", "tick 140");
        assertTrue(file("state.yml").contains("auto: true"));
        assertTrue(out().contains("Vote opened: ["), out());
        // Both votes go to sumo, and 200 ticks cover the ten-second vote, so the result names Sumo
        // with 2 votes.
        run("Alice: /event vote sumo", "Bob: /event vote sumo", "tick 200");
        assertTrue(seen("Bob").contains("[EVENTS] The vote is in: Sumo with 2 votes"));
        // 40 ticks are the two after-vote-start seconds, after which the voters are in sumo's
        // waiting room.
        run("tick 40");
        assertTrue(seen("Bob").contains("[EVENTS] You're in the waiting room for Sumo. The game starts once enough players are in."
                + " /event leave goes back to the hub."));
        // Six more seconds let the room fill and the round begin with both players.
        run("tick 120");
        assertTrue(seen("Bob").contains("[EVENTS] Sumo has begun! 2 players - last one alive wins."), seen("Bob"));
        // Killing Bob leaves Alice last alive; within 140 ticks the win title shows and the two
        // after-win seconds have closed the event.
        run("kill Bob", "tick 140");
        assertTrue(seen("Bob").contains("(title) Alice wins! | Sumo"));
        assertNull(plugin.current(), "ended after-win-seconds after the win");
        assertEquals(Material.SMOOTH_QUARTZ, sumoFloor(), "its reset lines ran");

        // Auto off is saved; after a full disable and a fresh boot with vote.auto true in the
        // config, the console still hears that automatic events are off, so the saved state
        // outweighs the config.
        run("event auto off");
        assertTrue(file("state.yml").contains("auto: false"));
        server.disableAll();
        boot("vote.auto", true);
        run("event auto");
        assertTrue(consoleSaw().contains("[EVENTS] Automatic events are off - staff set and start events."));
    }

    @Test
    void aVoteOpensAfterIdleSecondsOnlyWhileEnoughPlayersAreInTheMainLobby() throws Exception {
        // choose-on-join keeps its packaged value here, so a joiner counts toward the main lobby
        // only after using the item in slot 0.
        boot("vote.auto", true, "vote.platform.enabled", false, "vote.idle-seconds", 5, "vote.pool", List.of("sumo", "spleef"));
        // Alice chooses the main lobby but Bob does not, and twenty seconds pass without any vote.
        run("tick 100", "join Alice op", "join Bob", "tick 20", "use Alice 0", "tick 400");
        assertEquals(0, count("Vote opened"), "Bob has not chosen the main lobby");
        // Bob's choice brings two players into the main lobby, and one second is then enough.
        run("use Bob 0", "tick 20");
        assertEquals(1, count("Vote opened"), "idle time built up meanwhile");
        // Cancelling restarts the idle count: 99 ticks are one short of the five idle seconds, and
        // the next single tick makes 100.
        run("event vote cancel", "tick 99");
        assertEquals(1, count("Vote opened"));
        run("tick 1");
        assertEquals(2, count("Vote opened"), "five seconds after the last opened");
        // With Bob gone only Alice is left in the main lobby, so twenty more seconds open nothing.
        run("event vote cancel", "quit Bob", "tick 400");
        assertEquals(2, count("Vote opened"));
    }

    @Test
    void lobbyCountdownsAndTheLimitsThatEndAnEvent() throws Exception {
        // idle-seconds 10000 keeps votes out of the way so only staff-set events run; the
        // countdown, the empty limit and both minute limits are short.
        boot("vote.auto", true, "private-lobbies.choose-on-join", false, "vote.idle-seconds", 10000,
                "vote.start-countdown", 3, "vote.empty-seconds", 3, "vote.loop-minutes", 1, "vote.round-max-minutes", 1);
        // Nobody joins sumo: after 59 ticks it is still set, and the sixtieth tick, three seconds,
        // reaches empty-seconds.
        run("join Alice op", "join Bob", "tick 100", "setevent sumo", "tick 59");
        assertEquals("sumo", plugin.current());
        run("tick 1");
        assertTrue(out().contains("[EVENTS] Nobody is playing - closing the event."));
        // 100 more ticks let the close finish before current is cleared.
        run("tick 100");
        assertNull(plugin.current());
        assertEquals(Material.AIR, sumoFloor(), "no reset lines for an event never played");

        // Two joiners meet the minimum and arm the three-second start countdown.
        run("setevent sumo", "Alice: /event join", "Bob: /event join", "tick 20");
        assertTrue(seen("Bob").contains("[EVENTS] Enough players! Starting in 3s."), seen("Bob"));
        // Bob leaving drops below the minimum, which disarms the countdown and tells Alice how
        // many more are needed.
        run("Bob: /event leave", "tick 20");
        assertTrue(seen("Alice").contains("[EVENTS] Not enough players any more - waiting for 1 more."));
        // Four matching lines over two armings halve to 2, two lines per arming.
        run("Bob: /event join", "tick 20");
        assertEquals(2, count("Enough players! Starting in 3s.") / 2, "armed again");
        // 20 plus 40 ticks, three seconds since the rearm, and the game has still not begun; the
        // next 20 ticks start it.
        run("tick 40");
        assertFalse(plugin.started());
        run("tick 20");
        assertTrue(plugin.started(), "three seconds after enough were waiting");
        // round-max-minutes 1: nothing fires 1180 ticks after the start, and 20 more reach 1200
        // ticks, sixty seconds, with three lines, one per recipient.
        run("tick 1180");
        assertEquals(0, count("That round ran too long"));
        run("tick 20");
        assertEquals(3, count("That round ran too long - closing the event."));
        run("tick 100");
        assertNull(plugin.current());
        assertEquals(Material.SMOOTH_QUARTZ, sumoFloor(), "the reset lines ran after the played event");

        // Alice alone joins spleef, so it is not empty, and the one-minute loop limit fires at the
        // same 1180 plus 20 ticks.
        run("setevent spleef", "Alice: /event join", "tick 1180");
        assertEquals(0, count("Time for something new!"));
        run("tick 20");
        assertEquals(3, count("Time for something new!"), "spleef loops, so it ends after loop-minutes");
    }

    @Test
    void anEventWhoseStopLinesTakeASecondEndsOnce() throws Exception {
        // Manhunt gets no joiners, so the three empty seconds close it; although its stop lines
        // take time, the closing message is counted just twice.
        boot("vote.auto", true, "private-lobbies.choose-on-join", false, "vote.idle-seconds", 10000, "vote.empty-seconds", 3);
        run("join Alice op", "tick 100", "setevent manhunt", "tick 200");
        assertEquals(2, count("Nobody is playing - closing the event."), "told to Alice and the console once");
        assertNull(plugin.current());
    }
}
