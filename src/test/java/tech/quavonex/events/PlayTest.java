/*
 * Tests the main lobby's event flow by scripting console and player commands against the booted
 * plugin. It covers choosing an event with setevent, joining and leaving, staff start, stop and
 * reset, deaths, quits and rejoins, and the reward at the end. The players helper joins Alice with
 * the op flag plus the named others, and where gives block coordinates so that positions compare
 * as plain text. Some tests pass settings to boot that replace an event's start or stop lines,
 * then look for those lines in the log.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Joining, leaving, starting, stopping and playing the main lobby's event. */
class PlayTest extends Harness {

    /** "world x y z" in blocks. */
    private String where(String name) {
        Location l = player(name).getLocation();
        // Block coordinates floor the position, so a player standing at 0.5 100 0.5 reads as
        // "world 0 100 0".
        return l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    private void players(String... names) {
        // Tests rely on Alice's op flag when she runs staff commands such as /event start; the
        // last wait lets the joins settle.
        run("tick 100", "join Alice op");
        for (String n : names) run("join " + n);
        run("tick 25");
    }

    /**
     * With no event running, join is refused; with sumo set, join puts Bob in the waiting room at
     * 200 151 0 in the main world. Manhunt has no waiting room, so join goes straight into the
     * manhunt world. When Carol, whose party holds Dave, joins, Dave is brought along.
     */
    @Test
    void joinTakesPlayersToTheWaitingRoomOrTheEventAndALeaderBringsTheParty() throws Exception {
        boot();
        players("Bob", "Carol", "Dave");
        run("Bob: /event join");
        assertTrue(seen("Bob").contains("No event is running right now."));
        run("setevent sumo", "Bob: /event join", "tick 25");
        assertEquals("world 200 151 0", where("Bob"));
        assertTrue(seen("Bob").contains("You're in the waiting room for Sumo. The game starts when staff start it."));
        run("setevent manhunt", "tick 40", "party Carol Dave", "Carol: /event join", "tick 30");
        // Switching to manhunt closed sumo, and its waiting room went back to the hub spawn.
        assertEquals("world 0 100 0", where("Bob"), "closing sumo sent its waiting room home");
        assertEquals("manhunt 0 64 0", where("Carol"));
        assertEquals("manhunt 0 64 0", where("Dave"));
        assertTrue(seen("Dave").contains("PARTY • Carol joined Manhunt; you come along."));
        assertTrue(seen("Dave").contains("Joining Manhunt! /event leave to go back to the hub."));
    }

    /**
     * Carol dies in sumo and becomes a spectator. Her /event leave runs a console gamemode
     * survival line for her and sends her home. Bob's leave then counts as him being out, so Alice
     * is the one left and wins.
     */
    @Test
    void leaveRunsTheLeaveLinesRestoresTheModeAndCountsAsOut() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent sumo", "Bob: /event join", "Carol: /event join", "Alice: /event join", "tick 25",
                "event start", "tick 100", "kill Carol", "tick 5");
        assertEquals(GameMode.SPECTATOR, player("Carol").getGameMode());
        run("Carol: /event leave", "tick 45");
        assertTrue(out().contains("[INFO] [QuavonexEvents] [console] gamemode survival Carol"));
        assertEquals(GameMode.SURVIVAL, player("Carol").getGameMode());
        assertEquals("world 0 100 0", where("Carol"));
        run("Bob: /event leave", "tick 25");
        assertEquals("world 0 100 0", where("Bob"));
        assertTrue(seen("Alice").contains("(title) Alice wins! | Sumo"), "Bob leaving left Alice standing");
    }

    /**
     * With sumo's rejoin setting off, Carol's quit counts as her being out, so Bob's death leaves
     * only Alice.
     */
    @Test
    void quittingAGameThatKeepsNobodyMayLeaveOneStanding() throws Exception {
        boot("events.sumo.rejoin", false);
        players("Bob", "Carol");
        run("setevent sumo", "Alice: /event join", "Bob: /event join", "Carol: /event join", "tick 25",
                "event start", "tick 100", "quit Carol", "tick 30", "kill Bob", "tick 30");
        assertTrue(seen("Alice").contains("(title) Alice wins! | Sumo"));
    }

    /**
     * Sumo's start lines are replaced with one per-player gamemode line. Start moves Bob into the
     * sumo world at once, the each line has run 60 ticks later, and the begin message follows
     * within another 20.
     */
    @Test
    void startReleasesTheWaitingRoomRunsTheStartLinesAndBeginsTheRound() throws Exception {
        boot("events.sumo.start", List.of("each: gamemode adventure {player}"));
        players("Bob");
        run("setevent sumo", "tick 60", "Alice: /event join", "Bob: /event join", "tick 25", "Alice: /event start");
        assertTrue(seen("Alice").contains("Running start for Sumo"));
        assertEquals("sumo 0 65 0", where("Bob"), "released into the game at once");
        run("tick 60");
        assertTrue(out().contains("[INFO] [QuavonexEvents] [each] gamemode adventure Bob"));
        assertEquals(GameMode.ADVENTURE, player("Bob").getGameMode());
        run("tick 20");
        assertTrue(seen("Bob").contains("Sumo has begun! 2 players - last one alive wins."));
    }

    /**
     * Reset is refused while players remain, and the block at sumo 0 64 0 stays air. After stop,
     * the stop lines run for Bob and he is sent home; reset then runs its setblock line and puts
     * smooth quartz back.
     */
    @Test
    void stopSendsEveryoneHomeAndResetWaitsUntilTheyAreOut() throws Exception {
        boot("events.sumo.stop", List.of("each: gamemode adventure {player}"));
        players("Bob");
        run("setevent sumo", "Alice: /event join", "Bob: /event join", "tick 25", "event start", "tick 100");
        run("event reset");
        assertTrue(out().contains("Players are still in this event. Use /event stop first, then reset."));
        assertEquals(Material.AIR, server.world("sumo").getBlockAt(0, 64, 0).getType());
        run("event stop", "tick 40");
        assertTrue(out().contains("[INFO] [QuavonexEvents] [each] gamemode adventure Bob"));
        assertTrue(seen("Bob").contains("Sumo is over - back to the hub."));
        assertEquals("world 0 100 0", where("Bob"));
        run("event reset");
        assertTrue(out().contains("[INFO] [QuavonexEvents] [console] setblock 0 64 0 smooth_quartz sumo"));
        assertEquals(Material.SMOOTH_QUARTZ, server.world("sumo").getBlockAt(0, 64, 0).getType());
    }

    /**
     * A second /event join from Bob in the middle of a round takes him out of the game, leaving
     * Alice to win.
     */
    @Test
    void joiningAgainMidGameIsOutAndMayLeaveOneStanding() throws Exception {
        boot();
        players("Bob");
        run("setevent sumo", "Alice: /event join", "Bob: /event join", "tick 25", "event start", "tick 120",
                "Bob: /event join", "tick 60");
        assertTrue(seen("Alice").contains("(title) Alice wins! | Sumo"), "Bob's new join left Alice standing");
    }

    /**
     * Carol is a spectator while the runner is picked, so Bob runs and Carol, as a hunter, hears
     * of his leaving.
     */
    @Test
    void theHuntersHearWhenTheRunnerLeaves() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent manhunt", "Bob: /event join", "Carol: /event join", "tick 25", "gamemode spectator Carol",
                "event start", "tick 40", "Bob: /event leave");
        assertTrue(seen("Carol").contains("[EVENTS] Bob, the runner, left the hunt."), seen("Carol"));
    }

    /**
     * Bob is killed where he was teleported and stays there as a spectator. Carol joins after the
     * start and only watches, and Bob's quit and rejoin keep him out. Alice is paid 75, and the
     * stop arrives between 180 and 210 ticks later, sending Alice home and giving Bob survival
     * back.
     */
    @Test
    void theLastOneAliveWinsIsPaidAndTheEventStopsTenSecondsLater() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent sumo", "Alice: /event join", "Bob: /event join", "tick 25", "event start", "tick 100",
                "tp Bob sumo 3 65 4", "kill Bob", "tick 5");
        assertEquals("sumo 3 65 4", where("Bob"));
        assertEquals(GameMode.SPECTATOR, player("Bob").getGameMode());
        assertTrue(seen("Alice").contains("☠ Bob is out. 1 left."));
        run("Carol: /event join", "quit Bob", "join Bob", "tick 25");
        assertTrue(seen("Carol").contains("Sumo has already started - you're watching this round."));
        assertEquals(GameMode.SPECTATOR, player("Carol").getGameMode());
        assertEquals("sumo 3 65 4 SPECTATOR", where("Bob") + " " + player("Bob").getGameMode(), "still out after a rejoin");
        assertTrue(seen("Alice").contains("(title) Alice wins! | Sumo"));
        assertTrue(out().contains("[INFO] [Rewards] Paid Alice 75 for winning Sumo (sumo)"));
        run("tick 180");
        assertFalse(seen("Alice").contains("Sumo is over"));
        run("tick 30");
        assertTrue(seen("Alice").contains("Sumo is over - back to the hub."));
        assertEquals("world 0 100 0", where("Alice"));
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
    }

    /**
     * A dragon dying in the main world pays nothing; one dying in manhunt_the_end pays the runner,
     * Bob. In the next round Carol is a hunter, and although she dies before Bob, she still wins
     * when the runner dies.
     */
    @Test
    void theDragonPaysTheRunnerAndTheRunnersDeathPaysTheRest() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent manhunt", "Bob: /event join", "tick 25", "event start", "Carol: /event join", "tick 25");
        assertTrue(seen("Bob").contains("Bob is the runner - hunters, go!"));
        run("die ender_dragon world", "tick 80");
        assertFalse(out().contains("Paid"), "a dragon outside the event's worlds");
        run("die ender_dragon manhunt_the_end", "tick 80");
        assertTrue(out().contains("[INFO] [Rewards] Paid Bob 75 for winning Manhunt (manhunt)"));
        assertFalse(out().contains("Paid Carol"));
        run("gamemode spectator Carol", "event start", "tick 40", "kill Carol", "kill Bob", "tick 25");
        assertEquals(GameMode.SURVIVAL, player("Carol").getGameMode(), "others: lines run for the hunters");
        assertTrue(out().contains("[INFO] [Rewards] Paid Carol 75 for winning Manhunt (manhunt)"), "a dead hunter stays in");
    }

    /**
     * Bob's parkour join runs "ip join default" as Bob. The best score, 12, beats the later lower
     * ones and is paid on stop. The next round's best, Carol's 9, is paid when the event is
     * switched to spleef.
     */
    @Test
    void theBestParkourRunIsPaidWhenTheEventStopsOrSwitches() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent parkour", "Bob: /event join", "Carol: /event join", "tick 40");
        assertTrue(out().contains("[INFO] [QuavonexEvents] [via-player Bob] ip join default"));
        assertTrue(seen("Carol").contains("You started parkour (default)."));
        run("ip score Bob 12", "ip score Carol 7", "tick 20", "ip score Bob 3", "tick 20", "event stop");
        assertTrue(seen("Carol").contains("Parkour - Bob had the best run: 12"));
        assertTrue(out().contains("[INFO] [Rewards] Paid Bob 75 for winning Parkour (parkour)"));
        run("tick 40", "Bob: /event join", "Carol: /event join", "tick 40", "ip score Carol 9", "tick 20",
                "setevent spleef", "tick 60");
        assertTrue(out().contains("[INFO] [Rewards] Paid Carol 75 for winning Parkour (parkour)"));
    }

    /**
     * Bob quits mid-manhunt, is put back in the manhunt world on rejoin, and is still listed.
     * Carol quits from sumo's waiting room, comes back at the hub, and loses her place.
     */
    @Test
    void aQuitterIsKeptWhereTheEventAllowsAndLosesAWaitingRoomPlace() throws Exception {
        boot();
        players("Bob", "Carol");
        run("setevent manhunt", "Bob: /event join", "tick 25", "event start", "quit Bob", "join Bob", "tick 25");
        assertEquals("manhunt 0 64 0", where("Bob"));
        run("event who");
        assertTrue(consoleSaw().contains("[EVENTS] In Manhunt: Bob"));
        run("setevent sumo", "tick 60", "Carol: /event join", "tick 25", "quit Carol", "join Carol", "tick 25");
        assertEquals("world 0 100 0", where("Carol"));
        run("event who");
        assertTrue(consoleSaw().contains("[EVENTS] In Sumo: nobody"));
    }
}
