/*
 * Checks the rules for event command lines: the leading word sets who a line runs for and as,
 * placeholders are filled for each player, parties are picked together only where an event says
 * so, and rejoining after a quit follows the rejoin setting and whether join lines exist. logged()
 * matches the log entry that each run line leaves, labelled by its leading word or by the player
 * it ran via.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Event lines, their placeholders, the party pick and rejoining: the rules that playing an event rests on. */
class LinesTest extends Harness {

    /**
     * Each executed line is logged as its label in brackets followed by the filled command, so a
     * test can tell who ran what.
     */
    private boolean logged(String label, String cmd) {
        return out().contains("[INFO] [QuavonexEvents] [" + label + "] " + cmd);
    }

    @Test
    void leadingWordsChooseWhoALineRunsForAndAsWithItsPlaceholdersFilled() throws Exception {
        // Spleef picks parties together and puts party members in adventure mode; each start and
        // leave line uses a different leading word.
        boot("events.spleef.parties", "together", "events.spleef.party-teams", List.of("adventure"),
                "events.spleef.start", List.of(
                        "pick: tell: {random} are the runner{s} - started by {sender}, hosted by {host}",
                        "random: tp {random} spleef {spawn_x} 80 {spawn_z}",
                        "others: gamemode creative {player}",
                        "party-teams: gamemode {team} {player}",
                        "sender: setblock {spawn_x} {spawn_y} {spawn_z} glass spleef{instance}",
                        "if-picked: setblock 1 64 1 stone spleef"),
                "events.spleef.leave", List.of(
                        "if-picked: tell: {player} the runner fled",
                        "if-not-picked: gamemode survival {player}"));
        // Bob and Carol share a party, Dave is alone and switched to spectator, and Alice, an op,
        // starts the event without joining it.
        run("tick 100", "join Alice op", "join Bob", "join Carol", "join Dave", "tick 25", "party Bob Carol",
                "Alice: /setevent spleef", "Bob: /event join", "Carol: /event join", "Dave: /event join", "tick 25",
                "gamemode spectator Dave", "Alice: /event start");
        // The pick took the whole party in either order, {s} made it plural, and {sender} and
        // {host} both name Alice.
        String told = seen("Dave");
        assertTrue(told.contains("Bob Carol are the runners - started by Alice, hosted by Alice")
                || told.contains("Carol Bob are the runners - started by Alice, hosted by Alice"), told);
        // The random line ran once per runner, with the spawn's x and z filled as 0.
        assertTrue(logged("random", "tp Bob spleef 0 80 0") && logged("random", "tp Carol spleef 0 80 0"));
        assertEquals(80, player("Carol").getLocation().getBlockY());
        // The others line reached Dave only, never a runner.
        assertTrue(logged("others", "gamemode creative Dave"));
        assertFalse(logged("others", "gamemode creative Bob"));
        assertEquals(GameMode.CREATIVE, player("Dave").getGameMode());
        assertEquals(GameMode.ADVENTURE, player("Bob").getGameMode(), "the party's team from party-teams");
        // The sender line ran as Alice with spawn 0 65 0, and the block message confirms it
        // executed.
        assertTrue(logged("sender", "setblock 0 65 0 glass spleef"));
        assertTrue(seen("Alice").contains("Changed the block at 0 65 0 in spleef to GLASS"));
        // if-picked needs its sender to be picked, and Alice is not, so the block stays AIR.
        assertEquals(Material.AIR, server.world("spleef").getBlockAt(1, 64, 1).getType(), "Alice, who ran it, is no runner");
        // On leaving, picked Bob runs the if-picked line and unpicked Dave the if-not-picked line,
        // which is logged under console.
        run("Bob: /event leave", "Dave: /event leave");
        assertTrue(seen("Carol").contains("Bob the runner fled"));
        assertFalse(logged("console", "gamemode survival Bob"));
        assertTrue(logged("console", "gamemode survival Dave"));
        assertEquals(GameMode.SURVIVAL, player("Dave").getGameMode());
    }

    @Test
    void joinLinesRunAsThePlayerAndViaPlayerHoldsTheGrantOnlyWhileItRuns() throws Exception {
        // Parkour gets two join lines, one via the player and one as the player.
        boot("events.parkour.join.default-mode", "team",
                "events.parkour.join.commands", List.of("via-player: ip join {follow}", "player: ip leave"));
        // Bob joins thirty ticks before Carol, so his {follow} falls back to team, the default
        // mode.
        run("tick 100", "join Alice op", "join Bob", "join Carol", "tick 25", "setevent parkour",
                "Bob: /event join", "tick 30", "Carol: /event join", "tick 30");
        assertTrue(logged("via-player Bob", "ip join team"));
        assertTrue(seen("Bob").contains("You started parkour (team)."));
        assertTrue(logged("via-player Carol", "ip join Bob"), "{follow} leads into the first joiner's session");
        assertTrue(seen("Carol").contains("You joined Bob's parkour session (team)."));
        assertTrue(logged("player", "ip leave"));
        // The player: line ran with Bob's own permissions and was refused.
        assertTrue(seen("Bob").contains("I'm sorry, but you do not have permission to perform this command."));
        assertFalse(seen("Bob").contains("You left parkour."), "player: lines hold no grant");
        // The grant that via-player gave is gone once its line finished.
        assertFalse(player("Carol").hasPermission("ip.join"));
    }

    @Test
    void aPartyIsPickedTogetherOnlyWhereTheEventSaysSo() throws Exception {
        boot();
        run("tick 100", "join Alice op", "join Bob", "join Carol", "join Dave", "tick 25", "party Bob Carol",
                "setevent manhunt", "Bob: /event join", "Carol: /event join", "Dave: /event join", "tick 30", "event start");
        String told = seen("Dave");
        // Exactly one of the two messages appears: either Dave alone runs, or the whole party
        // does.
        assertTrue(told.contains("Dave is the runner - hunters, go!") != (told.contains("Bob Carol is the runners")
                || told.contains("Carol Bob is the runners")), told);
        run("setevent manhunt_assassin", "tick 60", "Bob: /event join", "Carol: /event join", "tick 30");
        // forget clears earlier messages, so only this start's runner message is read; exactly one
        // of Bob or Carol runs, which shows manhunt_assassin splits the party.
        forget();
        run("event start");
        told = seen("Bob");
        assertTrue(told.contains("Bob is the runner!") != told.contains("Carol is the runner!"), told);
    }

    @Test
    void quittersAreKeptByTheRejoinSettingElseOnlyForAPlainTeleport() throws Exception {
        // Spleef gets a join line and manhunt has rejoin off; sumo keeps its packaged settings.
        boot("events.spleef.join.commands", List.of("tell: Welcome {player}"), "events.manhunt.rejoin", false);
        run("tick 100", "join Alice op", "join Bob", "tick 25");
        // Bob quits in the middle of a sumo round and reconnects.
        run("setevent sumo", "Bob: /event join", "Alice: /event join", "tick 25", "event start", "tick 100",
                "quit Bob", "join Bob", "tick 25");
        assertEquals("sumo", player("Bob").getWorld().getName(), "a teleport without join lines keeps them");
        // Spleef's join line has to run again, so Bob is kept in the hub instead of being sent
        // back.
        run("setevent spleef", "tick 60", "Bob: /event join", "tick 30", "quit Bob", "join Bob", "tick 25");
        assertEquals("world", player("Bob").getWorld().getName(), "join lines have to run again");
        run("setevent manhunt", "tick 60", "Bob: /event join", "tick 30", "quit Bob", "join Bob", "tick 25");
        assertEquals("world", player("Bob").getWorld().getName(), "rejoin: false");
    }
}
