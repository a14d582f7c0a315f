/*
 * Runs private lobbies end to end through commands, menu clicks and walking, checking worlds,
 * blocks, boss bars and messages. Each lobby occupies a numbered slot with its own world plobby_N.
 * The helpers read a player's lobby, location, first boss bar, a block, and the vote tally shown
 * on the bar. The tests cover creating and freeing slots, privacy and the player cap, hosts
 * starting events no other lobby holds, floor and platform votes, host and staff powers, the
 * hand-over of the host role, chat and sight kept inside a lobby, and the upkeep that ends games
 * and fetches strays.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Private lobbies opened, joined, played, voted on, run by their host, kept apart and kept up. */
class LobbiesTest extends Harness {

    /**
     * Turns boss bar components into plain text so their wording can be compared.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * The lobby that the plugin's lobby registry reports for this player.
     */
    private Lobby lobby(String name) { return plugin.lobbies().of(player(name)); }

    /**
     * The location's string form, for example plobby_1 0.50 151 0.50, which the tests compare
     * whole.
     */
    private String where(String name) { return player(name).getLocation().toString(); }

    /**
     * Reads only the first active bar, so a bar must be showing; with none, next() throws.
     */
    private String bar(String name) { return PLAIN.serialize(player(name).activeBossBars().iterator().next().name()); }

    private Material block(String world, int x, int y, int z) { return server.world(world).getBlockAt(x, y, z).getType(); }

    /** The options on the vote bar, in order: "name count". */
    private List<String> tally(String name) {
        List<String> out = new ArrayList<>();
        // Each match is ▲, a lazily matched name, a space, digits and a bar separator, so "▲ Sumo
        // 1 |" adds "Sumo 1".
        Matcher m = Pattern.compile("▲ ([^|]+?) (\\d+) \\|").matcher(bar(name));
        while (m.find()) out.add(m.group(1) + " " + m.group(2));
        return out;
    }

    /** Players joined and past the hub items, Alice hosting a public lobby the others are in. */
    private void publicLobby(String... members) {
        // 100 ticks let start-up finish, then the members connect before Alice, who opens a public
        // lobby that they all join.
        run("tick 100");
        for (String m : members) run("join " + m);
        run("join Alice", "tick 25", "Alice: /plobby create", "Alice: /plobby privacy public");
        for (String m : members) run(m + ": /plobby join Alice");
    }

    @Test
    void createOpensAStillEmptyRoomInTheFirstFreeSlot() throws Exception {
        // Two slots and three players, so the third create is refused.
        boot("private-lobbies.max", 2);
        run("tick 100", "join Alice", "join Bob", "join Carol", "tick 25", "Alice: /plobby create");
        // A new room's world stops advancing time, has a SEA_LANTERN at its centre under the spawn
        // at 0.5 151 0.5, and a PURPUR_PILLAR at 8 150 8.
        World w = server.world("plobby_1");
        assertEquals(Boolean.FALSE, w.getGameRuleValue(GameRules.ADVANCE_TIME));
        assertEquals(Material.SEA_LANTERN, block("plobby_1", 0, 150, 0));
        assertEquals(Material.PURPUR_PILLAR, block("plobby_1", 8, 150, 8));
        assertEquals("plobby_1 0.50 151 0.50", where("Alice"));
        // The bar names the host in capitals, then the privacy and the head count.
        assertTrue(bar("Alice").startsWith("ALICE'S LOBBY | Friends only | 1 player"), bar("Alice"));
        assertTrue(seen("Alice").contains("Your lobby is open. It's Friends only."));
        // The host's items are a nether star in slot 0 and a red bed in slot 8.
        assertEquals(Material.NETHER_STAR, player("Alice").getInventory().getItem(0).getType());
        assertEquals(Material.RED_BED, player("Alice").getInventory().getItem(8).getType());
        assertTrue(w.getEntities().stream().anyMatch(e -> e.describe().contains("Alice's lobby")), "the wall sign");
        // Bob opens the menu with his slot 8 item and clicks slot 13, which puts him in the second
        // room.
        run("use Bob 8", "click Bob 13");
        assertEquals("plobby_2", player("Bob").getWorld().getName());
        run("Carol: /plobby create");
        assertTrue(seen("Carol").contains("All 2 private lobbies are in use. Try again in a bit, or join one."));
        assertEquals("world", player("Carol").getWorld().getName());
    }

    @Test
    void aFreedSlotIsTakenFirstAndKeepsItsWorld() throws Exception {
        // min-players 1 lets Carol start spleef on her own.
        boot("private-lobbies.max", 2, "events.spleef.min-players", 1);
        run("tick 100", "join Alice", "join Bob", "join Carol", "tick 25",
                "Alice: /plobby create", "Bob: /plobby create", "Alice: /plobby leave");
        run("Carol: /plobby create");
        World room = player("Carol").getWorld();
        assertEquals("plobby_1", room.getName(), "the lower slot, though slot 2 came later");
        // Starting sends Carol to spleef, yet room 1's world is the same loaded world as before.
        run("Carol: /plobby event spleef", "Carol: /plobby start", "tick 120");
        assertEquals("spleef", player("Carol").getWorld().getName());
        assertEquals(room, server.world("plobby_1"), "a closed room's world stays loaded while its slot is in use again");
        // Bob leaving empties lobby 2, and after 120 ticks its world is unloaded.
        run("Bob: /plobby leave", "tick 120");
        assertNull(server.world("plobby_2"), "an emptied lobby closes and its world unloads");
    }

    @Test
    void joinListAndLeaveFollowPrivacyAndTheCap() throws Exception {
        // A cap of one player per lobby.
        boot("private-lobbies.max-players", 1);
        run("tick 100", "join Alice", "join Bob", "join Carol", "join Staff op", "tick 25",
                "Alice: /plobby create", "Bob: /plobby join Alice");
        assertTrue(seen("Bob").contains("Alice's lobby is friends only."));
        // look prints the open menu; with no lobby to join, its slot 13 holds a GRAY_DYE notice.
        run("Carol: /plobby list", "look Carol");
        assertTrue(out().contains("menu Join a lobby: 13=GRAY_DYE x1 'No lobbies you can join'"));
        // Once they are friends Bob joins, lands on the room spawn and no longer counts as being
        // in the main lobby.
        run("friends Alice Bob", "Bob: /plobby join Alice");
        assertEquals("plobby_1 0.50 151 0.50", where("Bob"));
        assertTrue(seen("Alice").contains("Bob joined the lobby."));
        assertFalse(plugin.inMainLobby(player("Bob")));
        run("Staff: /plobby join Bob"); // bypass, and any member's name finds the lobby
        assertTrue(seen("Staff").contains("Alice's lobby is full."), "max-players 1 is raised to 2");
        // Leaving returns Bob to the hub spawn at y 100 with the main lobby notice.
        run("Bob: /plobby leave", "tick 20");
        assertEquals("world 0.50 100 0.50", where("Bob"));
        assertTrue(seen("Bob").contains("You're in the main lobby. The next vote starts once enough players are here."));
        assertTrue(seen("Alice").contains("Bob left the lobby."));
        // Bob has left, so his name finds no lobby.
        run("Staff: /plobby join Bob");
        assertTrue(seen("Staff").contains("Bob isn't in a private lobby."));
        // Staff joins by the host's name, then the slot 8 bed takes him back out.
        run("Staff: /plobby join Alice", "use Staff 8", "tick 20");
        assertEquals("world", player("Staff").getWorld().getName(), "the bed leaves too");
        run("Staff: /plobby leave");
        assertTrue(seen("Staff").contains("You're not in a private lobby."));
    }

    @Test
    void privacyAdmitsPartyFriendsEitherWayOrAnyone() throws Exception {
        boot();
        run("tick 100", "join Alice", "join Pal", "join Fan", "join Mate", "join Guest", "join Staff op", "tick 25",
                "Alice: /plobby create", "party Alice Mate", "friends Alice Pal", "friends Fan Alice");
        // Friends privacy admits a party member, friendship in either direction and staff, but not
        // a stranger.
        Lobby l = lobby("Alice");
        assertEquals(List.of(true, true, true, false, true), List.of(l.allows(player("Mate")), l.allows(player("Pal")),
                l.allows(player("Fan")), l.allows(player("Guest")), l.allows(player("Staff"))));
        // Party privacy admits only the party member.
        run("Alice: /plobby privacy party");
        assertEquals(List.of(true, false, false, false), List.of(l.allows(player("Mate")), l.allows(player("Pal")),
                l.allows(player("Fan")), l.allows(player("Guest"))));
        run("Pal: /plobby join Alice");
        assertTrue(seen("Pal").contains("Alice's lobby is party only."));
        // everyone admits the stranger too; once Guest is a member, he stays allowed after privacy
        // returns to friends.
        run("Alice: /plobby privacy everyone");
        assertTrue(l.allows(player("Guest")));
        run("Guest: /plobby join Alice", "Alice: /plobby privacy friends");
        assertTrue(l.allows(player("Guest")), "a member stays welcome");
    }

    @Test
    void theHostPicksAndStartsEventsNobodyElseIsPlaying() throws Exception {
        boot();
        // Two public lobbies, Alice's with Bob and Carol's alone; Dave stays in the hub.
        run("tick 100", "join Alice", "join Bob", "join Carol", "join Dave", "tick 25",
                "Alice: /plobby create", "Alice: /plobby privacy public", "Bob: /plobby join Alice",
                "Carol: /plobby create", "Carol: /plobby privacy public");
        // In order: a start by a non-host, a start with nothing picked, then the pick and a real
        // start; 40 ticks move both members to spleef's spawn.
        run("Bob: /plobby start", "Alice: /plobby start", "Alice: /plobby event spleef", "Alice: /plobby start", "tick 40");
        assertTrue(seen("Bob").contains("Only the host starts games."));
        assertTrue(seen("Alice").contains("Pick an event first."));
        assertTrue(seen("Bob").contains("Alice started Spleef!"));
        assertEquals("spleef 0.50 65 0.50", where("Alice"));
        assertEquals("spleef 0.50 65 0.50", where("Bob"));
        // Alice's lobby holds spleef, so Carol cannot pick it; sumo gets picked, but one player is
        // below its minimum of 2.
        run("Carol: /plobby event spleef", "Carol: /plobby event sumo", "Carol: /plobby start");
        assertTrue(seen("Carol").contains("Spleef is being played in Alice's lobby right now."));
        assertTrue(seen("Carol").contains("Sumo needs 2 players - there is 1 here."));
        // With Dave in, sumo starts in the lobby's own copy of its world.
        run("Dave: /plobby join Carol", "Carol: /plobby start", "tick 100");
        assertTrue(seen("Dave").contains("Sumo has begun! 2 players - last one alive wins."));
        // sumo is instanced: each lobby counts its own copy of the worlds, so another lobby may pick it too
        assertEquals(java.util.Set.of("sumo_p2"), lobby("Carol").engine.worldsOf("sumo"));
        // and plays it there: the join teleport lands in the lobby's copy of its world
        assertEquals("sumo_p2", player("Dave").getWorld().getName());
        // Ending brings the players back to the room spawn.
        run("Alice: /plobby end", "tick 60");
        assertTrue(seen("Bob").contains("Spleef is over - back to the lobby."));
        assertEquals("plobby_1 0.50 151 0.50", where("Bob"));
        // Alice can pick sumo even though Carol's lobby plays it, because each lobby has its own
        // copy; with sumo picked but not started, end reports that nothing is on.
        run("Alice: /plobby event sumo");
        assertEquals("sumo", lobby("Alice").engine.current);
        run("Alice: /plobby end");
        assertTrue(seen("Alice").contains("Nothing is on."));
    }

    @Test
    void aFloorVoteCountsTheStripUnderfootAndStartsTheWinner() throws Exception {
        // A floor vote in place of the platform, five seconds long.
        boot("private-lobbies.vote-on-platform", false, "private-lobbies.vote-seconds", 5);
        publicLobby("Bob", "Carol");
        // Only the host's vote opens; the floor is then painted with colour strips separated by
        // POLISHED_BLACKSTONE gaps.
        run("Bob: /plobby vote", "Alice: /plobby vote");
        assertTrue(seen("Bob").contains("Only a host starts a vote."));
        assertTrue(seen("Bob").contains("Alice started a vote! Walk onto a colour on the floor - 5 seconds."));
        assertEquals(List.of(Material.PURPLE_CONCRETE, Material.POLISHED_BLACKSTONE, Material.RED_CONCRETE,
                Material.POLISHED_BLACKSTONE, Material.YELLOW_CONCRETE), List.of(block("plobby_1", -3, 150, 4),
                block("plobby_1", -2, 150, 4), block("plobby_1", 1, 150, -4), block("plobby_1", 2, 150, 0), block("plobby_1", 7, 150, 7)));
        // Players step onto strips, and five ticks later the bar counts 1, 0, 1.
        run("walk Alice -2.5 151 3", "walk Bob -1.5 151 3", "walk Carol 3.5 151 3", "tick 5");
        List<String> t = tally("Alice");
        // Only the counts are compared, taken after the last space of each entry.
        assertEquals(List.of("1", "0", "1"), t.stream().map(s -> s.substring(s.lastIndexOf(' ') + 1)).toList(), t.toString());
        run("walk Bob 1.5 151 0", "walk Alice 2.5 151 0", "tick 5"); // a gap keeps the vote
        assertEquals(List.of("1", "1", "1"), tally("Alice").stream().map(s -> s.substring(s.lastIndexOf(' ') + 1)).toList());
        // Bob moves to the third option and gives it 2, so the winner is read from the bar.
        run("walk Bob 7.5 151 -6", "tick 5");
        String won = tally("Alice").get(2).replaceAll(" 2$", "");
        // 200 more ticks finish the vote and start the winner.
        run("tick 90", "Alice: /plobby vote", "tick 200"); // asked again while the result is pending
        assertTrue(seen("Carol").contains("The vote is in: " + won + " with 2 votes"), seen("Carol"));
        assertEquals(Material.DEEPSLATE_TILES, block("plobby_1", -5, 150, 0), "no second vote painted over the saved floor");
        // The lobby's engine started the event whose display name equals the winning option, and
        // the room's centre block is back to SEA_LANTERN.
        assertTrue(lobby("Alice").engine.started);
        assertEquals(won, PLAIN.serialize(plugin.name(lobby("Alice").engine.current)));
        assertEquals(Material.SEA_LANTERN, block("plobby_1", 0, 150, 0), "the floor is put back");
    }

    @Test
    void aPlatformVoteBringsEveryoneToTheLobbysOwnPads() throws Exception {
        // Platform votes stay on by default, five seconds long.
        boot("private-lobbies.vote-seconds", 5);
        publicLobby("Bob");
        // Twenty ticks after the vote opens Bob stands on the platform, at a z below -50.
        run("Alice: /plobby vote", "tick 20");
        assertTrue(seen("Bob").contains("Alice started a vote! Walk onto a pad on the voting platform - 5 seconds."));
        assertTrue(player("Bob").getLocation().getZ() < -50, where("Bob")); // stays on the platform past the room's upkeep
        // Both step onto the pad at 0.5 151 -72, the second option on the bar, which then reads 2.
        run("walk Alice 0.5 151 -72", "walk Bob 0.5 151 -72", "tick 5");
        String won = tally("Bob").get(1).replaceAll(" 2$", "");
        // 400 ticks cover the vote and the start of its winner.
        run("tick 400");
        assertTrue(seen("Bob").contains("The vote is in: " + won + " with 2 votes"), seen("Bob"));
        assertTrue(lobby("Alice").engine.started);
        assertEquals(won, PLAIN.serialize(plugin.name(lobby("Alice").engine.current)));
    }

    @Test
    void theHostRunsTheLobbyAndStaffCanCloseIt() throws Exception {
        boot();
        // Staff is an op and connects before the lobby opens, so he stays outside it.
        run("join Staff op");
        publicLobby("Bob", "Carol");
        // A member's kick gets the host usage line; the host's kick sends Carol to the hub.
        run("Bob: /plobby kick Carol", "Alice: /plobby kick Carol", "tick 20");
        assertTrue(seen("Bob").contains("Usage (host): /plobby kick <player>"));
        assertTrue(seen("Carol").contains("Alice took you out of the lobby."));
        assertEquals("world", player("Carol").getWorld().getName());
        // An unknown privacy word gets the usage line; promoting moves the host items, a nether
        // star to Bob and a book to Alice.
        run("Alice: /plobby privacy bogus", "Alice: /plobby promote Bob", "tick 1");
        assertTrue(seen("Alice").contains("Usage: /plobby privacy <party|friends|public>"));
        assertTrue(seen("Alice").contains("Bob is the host now."));
        assertEquals(Material.NETHER_STAR, player("Bob").getInventory().getItem(0).getType());
        assertEquals(Material.BOOK, player("Alice").getInventory().getItem(0).getType());
        // Alice is no longer host and can neither close the lobby nor set its privacy.
        run("Alice: /plobby close", "Alice: /plobby privacy party");
        assertTrue(seen("Alice").contains("Only the host closes the lobby."));
        assertTrue(seen("Alice").contains("Only a host sets that."));
        // Staff, hosting a lobby of his own, closes Alice's by naming her; the message titles it
        // by its host Bob, the members go to the hub spawn, and only Staff's lobby remains.
        run("Staff: /plobby create", "Staff: /plobby close Alice", "tick 10");
        assertTrue(seen("Staff").contains("Closed Bob's lobby."));
        assertTrue(seen("Alice").contains("Staff closed the lobby."));
        assertEquals("world 0.50 100 0.50", where("Bob"));
        assertEquals("Staff's lobby", lobby("Staff").title(), "a staff host names another lobby to close");
        assertEquals(1, plugin.lobbies().all().size());
        // 100 ticks later the closed room's world is unloaded.
        run("tick 100");
        assertNull(server.world("plobby_1"));
    }

    @Test
    void aLobbyClosingMidGameFreesOnlyItsOwnSlot() throws Exception {
        boot();
        run("join Carol");
        publicLobby("Bob");
        // Alice closes her lobby mid-game, Carol opens one at once, and Alice's players both quit;
        // after 200 ticks only Carol's lobby is listed.
        run("Alice: /plobby event spleef", "Alice: /plobby start", "tick 120", "Alice: /plobby close",
                "Carol: /plobby create", "quit Alice", "quit Bob", "tick 200");
        assertEquals(List.of("Carol's lobby"), plugin.lobbies().all().stream().map(Lobby::title).toList());
    }

    @Test
    void theHostRolePassesToTheEarliestMemberLeft() throws Exception {
        boot();
        // Bob, Carol and Dave join in that order, so Bob is the earliest member.
        publicLobby("Bob", "Carol", "Dave");
        // Kicking herself and promoting an unknown name leave Alice host until she leaves, and
        // then Bob takes over.
        run("Alice: /plobby kick Alice", "Alice: /plobby promote Nobody", "Alice: /plobby leave");
        assertEquals("Bob's lobby", lobby("Bob").title());
        assertTrue(seen("Dave").contains("Bob is the host now."));
        // Bob quitting passes the role to Carol, the next earliest member.
        run("quit Bob");
        assertTrue(lobby("Carol").isHost(player("Carol")), "quitting hands it on too");
        run("Dave: /plobby leave");
        assertTrue(lobby("Carol").isHost(player("Carol")), "a member leaving changes nothing");
        // The last member leaving closes the lobby, which is logged with its title and room
        // number.
        run("Carol: /plobby leave");
        assertTrue(plugin.lobbies().all().isEmpty());
        assertTrue(out().contains("Private lobby Carol's lobby (room 1) closed"));
    }

    @Test
    void lobbyChatAndSightStayInTheLobby() throws Exception {
        // hide-others on: players see only those in the same place, lobby or hub, while staff see
        // everyone.
        boot("private-lobbies.hide-others", true);
        run("join Carol", "join Staff op");
        publicLobby("Bob");
        // forget clears earlier messages, so only these two chat lines are checked.
        forget();
        // Lobby chat reaches members, staff and the console; hub chat skips lobby members but
        // still reaches staff.
        run("Alice: hello room", "Carol: hello hub", "tick 20");
        assertTrue(seen("Bob").contains("<Alice> hello room") && seen("Staff").contains("<Alice> hello room"));
        assertFalse(seen("Carol").contains("<Alice> hello room"));
        assertTrue(consoleSaw().stream().anyMatch(s -> s.contains("hello room")));
        assertFalse(seen("Alice").contains("<Carol> hello hub") || seen("Bob").contains("<Carol> hello hub"));
        assertTrue(seen("Staff").contains("<Carol> hello hub"));
        assertEquals(List.of(true, false, false, true, true), List.of(player("Alice").canSee(player("Bob")),
                player("Alice").canSee(player("Carol")), player("Carol").canSee(player("Bob")),
                player("Carol").canSee(player("Staff")), player("Staff").canSee(player("Alice"))));
        // After leaving, Bob sees hub players and no longer sees Alice.
        run("Bob: /plobby leave", "tick 20");
        assertTrue(player("Bob").canSee(player("Carol")) && !player("Bob").canSee(player("Alice")));
    }

    @Test
    void upkeepEndsFinishedOrEmptyGamesAndFetchesStrayMembers() throws Exception {
        // Three after-win seconds for lobby games.
        boot("private-lobbies.after-win-seconds", 3);
        publicLobby("Bob");
        // Bob dies in sumo and Alice wins; 100 more ticks, five seconds, end the game ahead of its
        // own ten.
        run("Alice: /plobby event sumo", "Alice: /plobby start", "tick 100", "kill Bob", "tick 20");
        assertTrue(seen("Alice").contains("Sumo - Alice wins!"));
        run("tick 100"); // well before the game's own ten seconds
        assertTrue(seen("Alice").contains("Sumo is over - back to the lobby."));
        assertFalse(lobby("Alice").engine.started);
        // Both leave spleef and Bob is back in the room, yet the game keeps running through 60
        // ticks.
        run("Alice: /plobby event spleef", "Alice: /plobby start", "tick 40", "Alice: /event leave", "Bob: /event leave", "tick 60");
        assertEquals("plobby_1 0.50 151 0.50", where("Bob"));
        assertTrue(lobby("Alice").engine.started, "not yet: it has to stay empty for 8 seconds");
        // 140 more ticks, ten seconds in all since they left, pass the eight empty seconds.
        run("tick 140");
        assertFalse(lobby("Alice").engine.started);
        // A member far across the room and one in the hub are brought to the room spawn; one in
        // spleef's world is left alone.
        run("tp Bob plobby_1 40 151 40", "tp Alice world 20 100 20", "tick 20");
        assertEquals("plobby_1 0.50 151 0.50", where("Bob"));
        assertEquals("plobby_1 0.50 151 0.50", where("Alice"));
        run("tp Bob spleef 3 65 3", "tick 40");
        assertEquals("spleef 3 65 3", where("Bob"), "only the hub and the lobby's world are its grounds");
    }

    @Test
    void aWinsCountdownEndsWithItsGame() throws Exception {
        boot();
        publicLobby("Bob");
        // The dragon's death wins the manhunt; after an end and a restart before that win's
        // countdown runs out, the new game is still running 220 ticks later.
        run("Alice: /plobby event manhunt", "Alice: /plobby start", "tick 60", "die ender_dragon manhunt_the_end",
                "Alice: /plobby end", "tick 60", "Alice: /plobby start", "tick 220");
        assertTrue(lobby("Alice").engine.started, "the new game was not won");
    }

    @Test
    void theConsoleGetsASummary() throws Exception {
        boot();
        publicLobby("Bob");
        // The console's /plobby gives open lobbies out of the packaged max of 3, and each lobby's
        // players, privacy and picked event.
        run("Alice: /plobby event spleef", "plobby");
        assertTrue(consoleSaw().contains("[EVENTS] Private lobbies: 1 of 3 open."), consoleSaw().toString());
        assertTrue(consoleSaw().contains(" Alice's lobby - 2 players, Public, event spleef"));
    }
}
