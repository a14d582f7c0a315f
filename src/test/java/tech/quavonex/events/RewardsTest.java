/*
 * Checks the prize rules by declaring wins from the console in a spleef game and reading the
 * Rewards log, the winner's breakdown and the stats commands. The win helper waits 60 ticks after
 * each win, because payment comes only once that time has passed, as the first test shows at tick
 * 59 against 60. Later tests chain wins so that streaks, the daily bonus, the monthly champion
 * bounty and the cap build on one another. One test restarts the plugin to show that stats and the
 * board are read back from stats.yml.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Paying wins, a round begun from the console, stats, the leaderboard and its champion. */
class RewardsTest extends Harness {

    /** A console win, paid once the wins have collected. */
    private void win(String line) {
        run("event win " + line, "tick 60");
    }

    @Test
    void aConsoleWinIsPaidOnceTheWinsHaveCollected() throws Exception {
        boot();
        play("spleef", "Alice", "Bob", "Carol");
        // Nothing is paid at 59 ticks; payment appears on the 60th. The 100 is 25 for each of the
        // 2 players beaten, plus the 50 first-win-of-the-day bonus.
        run("event win Alice", "tick 59");
        assertFalse(out().contains("Paid"));
        run("tick 1");
        assertTrue(out().contains("[INFO] [Rewards] Paid Alice 100 for winning Spleef (spleef)"));
        assertTrue(seen("Alice").contains("+$100 $50 for beating 2 players, +$50 first win today."));
    }

    /**
     * Two wins make Alice the champion, so the round begun for spleef announces both the forced
     * twist and her bounty. The sumo round that follows gets no twist line.
     */
    @Test
    void theConsoleBeginsARoundOfTheNamedEvent() throws Exception {
        boot();
        play("spleef", "Alice", "Bob", "Carol");
        win("Alice");
        win("Alice");
        // Clearing the output here keeps the earlier wins' lines out of the checks below.
        forget();
        run("event twist speed", "event round spleef");
        assertTrue(out().contains("Twist for spleef: speed"));
        assertTrue(seen("Bob").contains("Alice is this month's champion - beat them for a ×2 prize!"));
        run("event round sumo");
        assertFalse(out().contains("Twist for sumo"));
    }

    @Test
    void statsAndTheBoardSurviveARestart() throws Exception {
        boot();
        play("spleef", "Alice", "Bob", "Carol");
        win("Alice");
        win("Alice");
        win("Bob");
        // Disabling every plugin and booting again shows that wins and best streak persist.
        // Alice's streak reads 0 because Bob's win broke it.
        server.disableAll();
        boot();
        run("event stats Alice", "event top");
        String said = String.join("\n", consoleSaw());
        assertTrue(said.contains("Alice: 2 wins this month, 2 in all; streak 0 (best 2) 👑 champion"), said);
        assertTrue(said.contains(" 1. Alice - 2\n 2. Bob - 1"), said);
        // Resetting Alice removes her from stats.yml and from the board, leaving Bob alone at the
        // top.
        run("event stats reset Alice", "event stats Alice", "event top");
        said = String.join("\n", consoleSaw());
        assertTrue(said.contains("Forgot Alice's wins, streak and daily bonus."));
        assertTrue(said.contains("No wins or losses recorded for Alice."));
        assertTrue(said.endsWith(" 1. Bob - 1"), said);
        assertTrue(file("stats.yml").contains("name: Bob") && !file("stats.yml").contains("name: Alice"));
    }

    @Test
    void thePrizeMultipliesTwistAndBountyAddsBonusesAndIsCapped() throws Exception {
        // Speed's multiplier is set to 1.5 so that each step of the prize can be traced through
        // the wins below.
        boot("twists.list.speed.multiplier", 1.5);
        play("spleef", "Alice", "Bob", "Carol");
        run("event twist speed", "event round spleef");
        win("Alice"); // 50 x1.5 + 50 daily
        assertTrue(out().contains("Paid Alice 125 for"));
        win("Alice"); // 75 + 25 for two in a row, no second daily
        assertTrue(out().contains("Paid Alice 100 for"));
        win("Bob"); // Alice is the champion now: 50 x1.5 x2 + 50 daily
        assertTrue(out().contains("Paid Bob 200 for"));
        assertTrue(seen("Bob").contains("+$200 $50 for beating 2 players, ×1.5 for Speed, ×2 champion bounty,"
                + " +$50 first win today."), seen("Bob"));
        assertTrue(seen("Carol").contains("[EVENTS] 👑 Bob beat this month's champion Alice - double prize!"));
        win("Carol --players 30"); // 29 x25 x3 + 50 is over the cap
        assertTrue(out().contains("Paid Carol 500 for"));
        assertTrue(seen("Carol").contains("(capped at $500)."));
        forget();
        // A round of one player beats nobody, pays nothing and records no win, so Bob's count
        // stays at 1.
        win("Bob --players 1");
        assertTrue(out().contains("Spleef won by Bob - nobody beaten, no prize"));
        assertFalse(out().contains("Paid"));
        run("event stats Bob");
        assertTrue(consoleSaw().getLast().contains("Bob: 1 wins this month"), "an unpaid round is not recorded");
    }

    @Test
    void streaksGrowUntilLostAndTheDailyBonusComesOncePerDay() throws Exception {
        // max-bonus 40 caps the streak bonus that grows by 25 for each win in a row. The
        // announcement only appears at three in a row.
        boot("streaks.max-bonus", 40);
        play("spleef", "Alice", "Bob", "Carol");
        win("Alice");
        win("Alice");
        assertFalse(out().contains("in a row!"));
        win("Alice"); // 50 + 2x25 cut to 40
        assertTrue(out().contains("Paid Alice 90 for"));
        assertTrue(seen("Bob").contains("[EVENTS] 🔥 Alice has won 3 in a row!"));
        win("Bob");
        win("Alice"); // streak broken, the day's bonus taken
        assertTrue(out().contains("Paid Alice 50 for"));
        // Four wins in all, streak 1 after Bob's break, and a best of 3.
        run("event stats Alice");
        assertTrue(consoleSaw().getLast().contains("Alice: 4 wins this month, 4 in all; streak 1 (best 3)"));
    }

    @Test
    void theBoardRanksByWinsThenBestStreakAndTheChampionNeedsEnoughWins() throws Exception {
        // With bounty.min-wins 3, two wins are too few to make anyone champion. Ties on wins are
        // broken by best streak, so Bob's 2 beats Alice's 1. Bob's third win then makes him
        // champion.
        boot("bounty.min-wins", 3);
        play("spleef", "Alice", "Bob", "Carol");
        win("Alice");
        win("Bob");
        win("Bob");
        win("Alice"); // both on 2: Bob's best streak is 2, Alice's 1
        forget();
        run("event top", "event stats Bob", "Carol: /event");
        String said = String.join("\n", consoleSaw());
        assertTrue(said.contains(" 1. Bob - 2\n 2. Alice - 2"), said);
        assertFalse(said.contains("👑") || seen("Carol").contains("Champion"), said);
        win("Bob");
        run("event stats Bob");
        assertTrue(consoleSaw().getLast().endsWith("(best 2) 👑 champion"), consoleSaw().getLast());
    }

    /**
     * An unknown player is refused with both a log line and a console reply, and an unknown event
     * gets the same reply. A win for an event that is not current pays nothing, and a player
     * without permission is denied both round and win.
     */
    @Test
    void winsAndRoundsAreRefusedWhereTheyCannotApply() throws Exception {
        boot();
        play("spleef", "Alice", "Bob");
        run("event win Nobody");
        assertTrue(out().contains("A win for Nobody was ignored - no such player has been on this server."));
        assertTrue(consoleSaw().getLast().contains("Nothing to pay: unknown player or event."));
        run("event win Alice --event nope");
        assertTrue(consoleSaw().getLast().contains("Nothing to pay: unknown player or event."));
        run("event win Alice --event sumo", "tick 60");
        assertTrue(out().contains("A win in sumo for Alice pays nothing - it is not the current event."));
        run("Alice: /event round spleef", "Alice: /event win Alice", "tick 60");
        assertTrue(seen("Alice").contains("You don't have permission to do that."));
        assertFalse(out().contains("Paid"));
    }
}
