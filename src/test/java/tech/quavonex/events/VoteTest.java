/*
 * Exercises the plugin's event vote end to end through the harness. Each test boots the plugin
 * with config overrides and scripts joins, ticks, teleports and chat or console commands. It then
 * checks the text players and console received, blocks and tagged displays in the world,
 * state.yml, and the plugin's current event and participants. The private helpers turn that output
 * back into data: option and onPad pull event names out of sent lines, tally reads the counts off
 * boss bars, and at turns an angle and radius on the platform into a tp command. Only players who
 * joined, waited and used slot 0 count as main-lobby voters, so the tests take those steps before
 * opening a vote.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Votes by command and on the platform, and the rules they rest on. */
class VoteTest extends Harness {

    /** Voters who have chosen the main lobby, with Alice an operator. */
    private void mainLobby(String... names) {
        // Only Alice joins with op, and the tests have her open votes and place the platform by
        // chat.
        for (String n : names) run("join " + n + (n.equals("Alice") ? " op" : ""));
        // The 25 ticks pass before anyone uses slot 0; the tests keep this gap each time a player
        // joins.
        run("tick 25");
        for (String n : names) run("use " + n + " 0");
    }

    /** The event name shown as option [n] in the clickable lines a player was sent. */
    private String option(String who, int n) {
        // The lazy group stops at the first " - ", so a line "[1] Sumo - ..." gives "Sumo"; the
        // closing bracket needs no escape outside a character class.
        Matcher m = Pattern.compile("\\[" + n + "] (.+?) - ").matcher(seen(who));
        // The failure message is everything the player saw, so a missing line can be read straight
        // off the report.
        assertTrue(m.find(), seen(who));
        return m.group(1);
    }

    /** The event name on a wedge ("Purple", "Red") as the pad line told a player. */
    private String onPad(String who, String label) {
        // \w+ takes one word after the wedge label, so "▲ Purple Sumo" gives "Sumo", and a name
        // with a space would be cut short.
        Matcher m = Pattern.compile("▲ " + label + " (\\w+)").matcher(seen(who));
        assertTrue(m.find(), seen(who));
        return m.group(1);
    }

    /**
     * A tp onto the default platform (centre -200 160 0): the fan opens towards -z, angle 0 points
     * along -z and turns towards +x, and the 150 degrees split into wedges of 50 from -75.
     */
    private String at(String who, double angle, double r, double y) {
        // Angle 0 and radius 12.5 give x = -199.5 and z = 0.5 - 12.5 = -12, straight out along -z;
        // angle 90 gives x = -187 at z = 0.5. The 0.5 offsets put the point on the centre of block
        // -200 0.
        double a = Math.toRadians(angle);
        return String.format(Locale.ROOT, "tp %s world %.3f %.2f %.3f", who, -199.5 + Math.sin(a) * r, y, 0.5 - Math.cos(a) * r);
    }

    /**
     * Wedge i is aimed at its middle angle: 0 gives -50 within -75 to -25, 1 gives 0, and 2 gives
     * 50. Radius 12.5 at y 161 stands one block above the floor at 160.
     */
    private String onWedge(String who, int i) { return at(who, -50 + 50 * i, 12.5, 161); }

    /** The votes on the vote bar a player sees, in option order. */
    private List<Integer> tally(String who) {
        List<Integer> out = new ArrayList<>();
        // Counts are read from every active bar in turn, one per "▲ name n" match, so two options
        // give a two-element list such as [2, 0].
        for (BossBar b : player(who).activeBossBars()) {
            Matcher m = Pattern.compile("▲ \\w+ (\\d+)").matcher(PlainTextComponentSerializer.plainText().serialize(b.name()));
            while (m.find()) out.add(Integer.parseInt(m.group(1)));
        }
        return out;
    }

    /** The platform's signs and icons, described. */
    private List<String> padDisplays() {
        List<String> out = new ArrayList<>();
        for (Display d : server.world("world").getEntitiesByClass(Display.class)) {
            // Only displays carrying the plugin's pad key as a byte are described, so any other
            // display in the world is left out.
            if (d.getPersistentDataContainer().has(plugin.padKey(), PersistentDataType.BYTE)) out.add(d.describe());
        }
        return out;
    }

    private String lower(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * The platform is off, so every vote goes by chat. Bob votes before any vote is open, and
     * Alice votes after the console called one off; both get the same refusal.
     */
    @Test
    void aVoteByCommandSetsTheWinnerAndJoinsItsVoters() throws Exception {
        boot("vote.platform.enabled", false, "vote.pool", List.of("sumo", "spleef"));
        mainLobby("Alice", "Bob");
        run("Bob: /event vote 1", "Alice: /event vote open", "event vote cancel", "Alice: /event vote 1");
        assertTrue(seen("Bob").contains("[EVENTS] No vote is open right now."));
        assertTrue(consoleSaw().contains("[EVENTS] Vote called off."));
        assertTrue(seen("Alice").contains("[EVENTS] No vote is open right now."), "voting after the cancel");
        forget();
        run("Alice: /event vote open");
        assertTrue(seen("Bob").contains("Vote for the next event! Click one:"));
        String first = option("Bob", 1);
        // Bob's 3 is out of range for two options. His vote by the lower-case name then counts, so
        // option 1 wins with Alice's and Bob's votes.
        run("Alice: /event vote 1", "Bob: /event vote 3", "Bob: /event vote " + lower(first));
        assertTrue(seen("Bob").contains("[EVENTS] Pick 1 to 2."));
        assertTrue(seen("Bob").contains("[EVENTS] You voted for " + first + "."));
        run("event vote close");
        assertTrue(seen("Alice").contains("[EVENTS] The vote is in: " + first + " with 2 votes"));
        // current() holds the lower-case id, not the shown name.
        assertEquals(lower(first), plugin.current());
        // Voters are checked only after 40 ticks, since joining the winner follows the close.
        run("tick 40");
        assertEquals(2, plugin.participants(lower(first)).size(), "both voters joined it");
    }

    /**
     * Carol joins but never uses slot 0, so she is neither moved to the platform nor counted, even
     * while standing on a wedge.
     */
    @Test
    void standingOnAWedgeVotesAndTheRevealLandsOnTheWinner() throws Exception {
        boot("vote.pool", List.of("sumo", "spleef"));
        run("tick 100");
        mainLobby("Alice", "Bob");
        run("join Carol", "tick 25", "event vote open");
        World w = server.world("world");
        assertTrue(out().contains("Built the vote platform at -200 160 0 in world"));
        assertEquals(Material.CHISELED_QUARTZ_BLOCK, w.getBlockAt(-200, 160, 0).getType());
        Location mid = new Location(w, -199.5, 161, 0.5);
        // distanceSquared under 9 means within 3 blocks of the spawn centre.
        assertTrue(player("Alice").getLocation().distanceSquared(mid) < 9 && player("Bob").getLocation().distanceSquared(mid) < 9);
        assertEquals(100, player("Carol").getLocation().getBlockY(), "a player still choosing stays put");
        String purple = onPad("Alice", "Purple");
        // With two options there are four tagged displays, one of them the icon of the event on
        // the Purple wedge.
        assertEquals(4, padDisplays().size(), padDisplays().toString());
        assertTrue(padDisplays().contains("icon " + plugin.icon(lower(purple))));

        // Alice and Bob stand on wedge 0 and Carol on wedge 1; the 5 ticks let their places be
        // read.
        run(onWedge("Alice", 0), onWedge("Bob", 0), onWedge("Carol", 1), "tick 5");
        assertTrue(seen("Bob").contains("(action bar) You voted for " + purple + " - walk onto another pad to change it"));
        assertEquals(List.of(2, 0), tally("Alice"), "Carol is not in the main lobby");
        assertTrue(padDisplays().stream().anyMatch(s -> s.startsWith("text \"▲ Purple / " + purple) && s.endsWith("2 votes\"")));

        run("event vote close");
        assertTrue(seen("Alice").contains("(title) The votes are in... | "));
        run("tick 120");
        assertTrue(seen("Alice").contains("[EVENTS] The vote is in: " + purple + " with 2 votes"));
        assertEquals(lower(purple), plugin.current());
        // Block -209 -8 lies at about -48 degrees and radius 12 from the centre, inside wedge 0,
        // so purple concrete there shows the walk ended on the winner. Block -200 -12 sits on
        // wedge 1, black during the reveal and red again once the floor is restored.
        assertEquals(Material.PURPLE_CONCRETE, w.getBlockAt(-209, 160, -8).getType(), "the walk ends on the winner");
        assertEquals(Material.BLACK_CONCRETE, w.getBlockAt(-200, 160, -12).getType());
        assertTrue(padDisplays().contains("text \"WINNER! / " + purple + "\""), padDisplays().toString());
        run("tick 80");
        assertEquals(2, plugin.participants(lower(purple)).size(), "the voters joined the winner");
        run("tick 60");
        assertEquals(Material.RED_CONCRETE, w.getBlockAt(-200, 160, -12).getType(), "the floor is restored");
        assertTrue(padDisplays().isEmpty());
        assertEquals(100, player("Carol").getLocation().getBlockY(), "released to the hub");
    }

    @Test
    void thePlatformCommandsAndTheSpotKeptAcrossARestart() throws Exception {
        // min-players 1 lets Alice hold a vote alone.
        boot("vote.min-players", 1);
        run("tick 100", "join Alice op", "tick 25", "use Alice 0", "event platform");
        assertTrue(consoleSaw().contains("[EVENTS] Vote platform at -200 160 0 in world, from config.yml."));
        run("Alice: /event platform tp");
        World w = server.world("world");
        assertEquals(Material.CHISELED_QUARTZ_BLOCK, w.getBlockAt(-200, 160, 0).getType());
        assertTrue(player("Alice").getLocation().distanceSquared(new Location(w, -199.5, 161, 0.5)) < 9);
        // Standing at 50.5 121 50.5 places the centre block at 50 120 50, one below the feet, and
        // that spot is saved as world;50;120;50.
        run("tp Alice world 50.5 121 50.5", "Alice: /event platform here");
        assertTrue(seen("Alice").contains("[EVENTS] The vote platform is now here, and built. You stand in its spawn;"
                + " the fan spreads out ahead of you. The old one is left standing."));
        assertEquals(Material.CHISELED_QUARTZ_BLOCK, w.getBlockAt(50, 120, 50).getType());
        assertTrue(file("state.yml").contains("platform: world;50;120;50"));
        // Build puts the platform up again at the saved spot, restoring the removed centre block.
        run("setblock 50 120 50 air world", "event platform build");
        assertEquals(Material.CHISELED_QUARTZ_BLOCK, w.getBlockAt(50, 120, 50).getType());

        // A move while a vote is open is refused, and the saved spot stays.
        run("Alice: /event vote open", "tp Alice world 0 121 0", "Alice: /event platform here");
        assertTrue(seen("Alice").contains("[EVENTS] Not while a vote is on it."));
        assertTrue(file("state.yml").contains("platform: world;50;120;50"));

        // Booting again with no overrides reads the placed spot back from state.yml; reset then
        // returns to the config spot and drops the key.
        server.disableAll();
        boot();
        run("event platform");
        assertTrue(consoleSaw().contains("[EVENTS] Vote platform at 50 120 50 in world, placed with /event platform here."));
        run("event platform reset", "event platform");
        assertTrue(consoleSaw().contains("[EVENTS] Vote platform at -200 160 0 in world, from config.yml."));
        assertFalse(file("state.yml").contains("platform"));
    }

    /**
     * Each place in nowhere must leave the tally at [0, 0]: the spawn disc, the -25 degree border,
     * the unused third wedge, behind the fan, past the rim, inside the floor and above it.
     */
    @Test
    void onlyAPlayerWellInsideAWedgeInPlayVotesForIt() throws Exception {
        boot("vote.pool", List.of("sumo", "spleef"));
        run("tick 100");
        mainLobby("Alice", "Bob");
        run("event vote open");
        String[] nowhere = {
            at("Alice", 0, 3, 161),           // the spawn disc
            at("Alice", -25, 12.5, 161),      // the line between the first two wedges
            at("Alice", 50, 12.5, 161),       // the third wedge, with only two options
            at("Alice", 180, 12.5, 161),      // behind the spawn disc: the fan opens towards -z
            at("Alice", 0, 21.5, 161),        // past the outer rim
            at("Alice", 0, 12.5, 160.4),      // inside the floor
            at("Alice", 0, 12.5, 167),        // high above it
        };
        for (String tp : nowhere) {
            run(tp, "tick 5");
            assertEquals(List.of(0, 0), tally("Alice"), tp);
        }
        // In spectator mode even the middle of wedge 1 gives no vote.
        run(at("Alice", 0, 12.5, 161), "gamemode spectator Alice", "tick 5");
        assertEquals(List.of(0, 0), tally("Alice"), "a spectator votes for nothing");
        // -27.5 degrees is 2.5 degrees past the border; at radius 12.5 that is about 12.5 × 0.044
        // ≈ 0.55 blocks inside wedge 0.
        run("gamemode survival Alice", at("Alice", -27.5, 12.5, 161), "tick 5");
        assertEquals(List.of(1, 0), tally("Alice"), "half a block inside the first wedge");
        run(at("Alice", 0, 12.5, 161), "tick 5");
        assertEquals(List.of(0, 1), tally("Alice"), "walking onto another wedge moves the vote");
    }

    /**
     * manhunt needs 3 players, so it fits only once Carol is in the main lobby too.
     */
    @Test
    void thePoolHoldsOnlyEventsThatFitThePlayersInTheMainLobby() throws Exception {
        boot("vote.platform.enabled", false, "vote.pool", List.of("sumo", "spleef", "manhunt"),
                "events.manhunt.min-players", 3);
        // Bob has not used slot 0, so only Alice counts, as one player.
        run("tick 100", "join Alice op", "join Bob", "tick 25", "use Alice 0", "Alice: /event vote open");
        assertTrue(seen("Alice").contains("[EVENTS] Not enough events fit 1 player for a vote."), "Bob is still choosing");
        run("use Bob 0", "Alice: /event vote open");
        // Pool order is not fixed, so both orders are accepted.
        assertTrue(out().contains("Vote opened: [sumo, spleef]") || out().contains("Vote opened: [spleef, sumo]"), out());
        // spleef wins and is then playing, which leaves only sumo for two players.
        run("Alice: /event vote spleef", "Bob: /event vote spleef", "event vote close", "tick 40", "event vote open");
        assertTrue(consoleSaw().contains("[EVENTS] Not enough events fit 2 players for a vote."), "spleef is playing");
        // After spleef ends, a second refusal (two such lines in all) shows the last winner stays
        // out of the pool.
        run("event set none", "tick 40", "event vote open");
        assertEquals(2, consoleSaw().stream().filter(s -> s.contains("Not enough events fit 2 players")).count(),
                "spleef just won");
        run("join Carol", "tick 25", "use Carol 0", "event vote open");
        // Three players let manhunt in while spleef is still left out.
        assertTrue(out().contains("Vote opened: [sumo, manhunt]") || out().contains("Vote opened: [manhunt, sumo]"), out());
    }

    /**
     * Four options take the chat list instead of the wedges, with a [4] entry.
     */
    @Test
    void theLatestVoteOfPlayersStillHereCountsAndATieGoesToATopOption() throws Exception {
        boot("vote.pool", List.of("sumo", "spleef", "manhunt", "parkour"), "vote.options", 4);
        run("tick 100");
        mainLobby("Alice", "Bob", "Carol");
        run("event vote open");
        assertTrue(seen("Bob").contains("Vote for the next event! Click one:"), "four options do not fit the three wedges");
        assertTrue(seen("Bob").contains("[4] "));
        // Alice's switch to manhunt replaces her sumo vote, and Carol's manhunt vote goes when she
        // quits. That leaves sumo 1 (Bob) and manhunt 1 (Alice), a tie either may win.
        run("Alice: /event vote sumo", "Bob: /event vote sumo", "Carol: /event vote manhunt", "Alice: /event vote manhunt",
                "quit Carol", "event vote close");
        String won = plugin.current();
        assertTrue(won.equals("sumo") || won.equals("manhunt"), won);
        assertTrue(out().contains("The vote is in: " + (won.equals("sumo") ? "Sumo" : "Manhunt") + " with 1 vote"), out());
        run("tick 40", "event set none", "tick 40");
        forget();
        // Closing with no votes picks at random; the 150 ticks let the reveal finish, and the pick
        // must differ from the last winner.
        run("event vote open", "event vote close", "tick 150");
        assertTrue(consoleSaw().stream().anyMatch(s -> s.endsWith("(nobody voted, so it was picked at random)")), consoleSaw().toString());
        assertFalse(won.equals(plugin.current()), "the last winner is not offered straight after");
    }
}
