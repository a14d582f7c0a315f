/*
 * Checks the /event subcommands and /setevent through the messages each player or the console
 * receives and through state.yml. Info reads differently for a player in the hub and one in her
 * own private lobby, list marks the current event, and set closes the running event before it
 * switches and saves the choice. Who and set follow permissions, reload rereads a rewritten
 * config, and tab completion offers only what the sender may run.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /event info, list, set, who, reload and tab completion. */
class EventCommandTest extends Harness {

    @Test
    void infoTellsWhatIsPlaying() throws Exception {
        boot();
        // tick 100 lets start-up finish, and the 25 ticks after the join let the connect steps run
        // before /event is asked.
        run("tick 100", "join Alice", "tick 25", "Alice: /event");
        assertTrue(seen("Alice").contains("No event is running right now. Ask a [Staff] member!"));
        // Once manhunt is set, info gives its name, description and join link, plus a reward line.
        run("setevent manhunt", "Alice: /event");
        assertTrue(seen("Alice").contains("Now playing: Manhunt - The runner kills the dragon - the hunters stop them. [CLICK TO JOIN]"));
        assertTrue(seen("Alice").contains("Win: $25 for every player you beat"));
        // Inside her own lobby the same command describes that lobby instead of the main event,
        // including that no event is picked yet.
        run("Alice: /plobby create", "tick 5", "Alice: /event");
        assertTrue(seen("Alice").contains("Alice's lobby (Friends only, 1 here). Event: none picked yet"), seen("Alice"));
    }

    @Test
    void listMarksTheCurrentEvent() throws Exception {
        boot();
        // ▶ marks the current event and • every other one, each followed by its name, id and
        // description.
        run("setevent spleef", "event list");
        assertTrue(consoleSaw().contains(" ▶ Spleef (spleef) Dig the floor out from under the others."));
        assertTrue(consoleSaw().contains(" • Sumo (sumo) Knock everyone off the platform - last one standing wins."));
    }

    @Test
    void setSwitchesTheEventAndKeepsItInTheState() throws Exception {
        // choose-on-join off, so Alice can join the event straight from the hub.
        boot("private-lobbies.choose-on-join", false);
        // Joining spleef moves Alice into the spleef world, and the choice is saved as current:
        // spleef.
        run("tick 100", "join Alice op", "tick 25", "Alice: /setevent spleef", "Alice: /event join", "tick 25");
        assertEquals("spleef", player("Alice").getWorld().getName());
        assertTrue(file("state.yml").contains("current: spleef"));
        // Switching to sumo first closes spleef and returns its players to the hub world, then
        // announces the next event.
        run("Alice: /event set sumo", "tick 40");
        assertTrue(seen("Alice").contains("Closing Spleef and bringing its players back..."));
        assertTrue(seen("Alice").contains("Spleef is over - back to the hub."));
        assertTrue(seen("Alice").contains("Next event: Sumo"));
        assertEquals("world", player("Alice").getWorld().getName());
        assertTrue(file("state.yml").contains("current: sumo"));
        run("Alice: /event set none");
        assertTrue(seen("Alice").contains("No event is running now."));
        assertNull(plugin.current());
        // The cleared key may be saved as null or left with no event id, so either form passes.
        assertTrue(file("state.yml").contains("current: null") || !file("state.yml").contains("current: s"));
    }

    @Test
    void setRefusesUnknownIdsAndEventsHeldByAPrivateLobby() throws Exception {
        boot();
        // Alice's lobby holds spleef, so the main event may not use it.
        run("tick 100", "join Alice", "join Bob op", "tick 25", "Alice: /plobby create", "tick 5", "Alice: /plobby event spleef");
        // Bob, an op, tries an unknown id and then the held event; Alice, not an op, gets the
        // standard permission refusal.
        run("Bob: /setevent nope", "Bob: /setevent spleef", "Alice: /setevent sumo");
        assertTrue(seen("Bob").contains("Unknown event 'nope'. Use /event list."));
        assertTrue(seen("Bob").contains("Spleef is being played in Alice's lobby right now. /plobby close Alice ends it."));
        assertTrue(seen("Alice").contains("I'm sorry, but you do not have permission to perform this command."));
        // Neither attempt set an event.
        assertNull(plugin.current());
    }

    @Test
    void whoListsThePlayersAndWhoIsOut() throws Exception {
        boot("private-lobbies.choose-on-join", false);
        run("tick 100", "join Alice", "join Bob", "join Cid", "tick 25", "setevent sumo");
        // Cid is killed after the start, and two ticks let the death be handled before who is
        // asked, so he is listed as out.
        run("Alice: /event join", "Bob: /event join", "Cid: /event join", "tick 25", "event start", "tick 80", "kill Cid", "tick 2", "event who");
        assertTrue(consoleSaw().contains("[EVENTS] In Sumo: Alice, Bob, Cid (out)"), String.join("\n", consoleSaw()));
        // who needs staff rights, so Alice is refused.
        run("Alice: /event who");
        assertTrue(seen("Alice").contains("You don't have permission to do that."));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        boot();
        run("tick 100");
        // The config on disk is rewritten with a new spleef description before the reload.
        String cfg = file("config.yml").replace("Dig the floor out from under the others.", "Shovels out.");
        Files.writeString(data("config.yml"), cfg);
        run("event reload", "event list");
        assertTrue(consoleSaw().contains("[EVENTS] Reloaded."));
        assertTrue(consoleSaw().contains(" • Spleef (spleef) Shovels out."));
    }

    @Test
    void tabCompletesEachCommandForWhatTheSenderMayDo() throws Exception {
        boot();
        // Alice is an op and Bob is not; each tab line prints one completions line in order, and
        // the checks below match neighbouring lines together.
        run("join Alice op", "join Bob", "tab Alice /event s", "tab Bob /event s", "tab Alice /event twist l",
                "tab Alice /setevent man", "tab Bob /plobby privacy p", "tab Alice /event stats ", "tab Alice /event stats B");
        // Alice gets every subcommand starting with s, Bob only stats.
        assertTrue(out().contains("completions: stats, set, start, stop\ncompletions: stats\n"));
        assertTrue(out().contains("completions: low-gravity, linked-hearts\n"));
        assertTrue(out().contains("completions: manhunt, manhunt_infection, manhunt_assassin\n"));
        assertTrue(out().contains("completions: party, public\n"));
        assertTrue(out().contains("completions: Alice, Bob\ncompletions: Bob"), "names match whatever their case");
        assertFalse(out().contains("completions: twist"));
    }
}
