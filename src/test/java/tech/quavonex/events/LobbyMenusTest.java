/*
 * Drives the plugin through console commands to check the lobby menus: the hub menu for hosting or
 * joining, the host's settings menu, the player list, and the lobby items that must stay in the
 * inventory. Each test boots the plugin and joins players, then issues clicks, item uses and ticks
 * in order. It asserts on the open menu as the look command prints it, on worlds and on messages,
 * so each step depends on the state the earlier steps leave behind.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** The lobby menus and the hub and lobby items. */
class LobbyMenusTest extends Harness {

    /** The menu the player has open, as the console's look prints it. */
    private String menu(String name) {
        // Clearing the collected output first means the search below sees only this look's lines,
        // so an older menu line cannot be found in its place.
        forget();
        run("look " + name);
        // Only the first line starting with two spaces and "menu " counts. If there is none the
        // helper returns "none", which tests compare against after a click should have closed the
        // menu.
        return out().lines().filter(l -> l.startsWith("  menu ")).findFirst().orElse("none");
    }

    /**
     * Follows one lobby from start to end: Alice hosts from slot 13 and lands in plobby_1, then
     * clicks on 47 and 5 leave it public. Bob joins through the join list, and a right click hands
     * him the host role. Bob then starts and ends Spleef, removes Alice and closes the lobby.
     */
    @Test
    void eachMenuDoesItsActionsOnClick() throws Exception {
        boot();
        run("tick 100", "join Alice", "join Bob", "tick 25");
        assertTrue(menu("Alice").contains("13=NETHER_STAR x1 'Host a lobby', 15=OAK_DOOR x1 'Join a lobby'"));
        run("click Alice 13");
        assertEquals("plobby_1", player("Alice").getWorld().getName());
        assertEquals("none", menu("Alice"));
        run("use Alice 0");
        assertTrue(menu("Alice").contains("45=GRAY_CONCRETE x1 'Pick an event first', 47=LIME_BANNER x1 'Who can join: Friends only'"));
        run("click Alice 47", "click Alice 5");
        assertEquals(Lobby.Privacy.PUBLIC, plugin.lobbyOf(player("Alice")).privacy);
        String host = menu("Alice");
        assertTrue(host.contains("45=LIME_CONCRETE x1 'Start Spleef', 47=YELLOW_BANNER x1 'Who can join: Public'"), host);
        assertFalse(plugin.inMainLobby(player("Bob")));
        // Slot 11 of the hub menu is the main lobby, as the last assertion shows; from there
        // hotbar item 8 and menu slot 15 open the join list.
        run("click Bob 11", "use Bob 8", "click Bob 15");
        assertTrue(plugin.inMainLobby(player("Bob")));
        assertTrue(menu("Bob").contains("Join a lobby: 0=PLAYER_HEAD x1 'Alice's lobby', 31=ARROW x1 'Back'"));
        run("click Bob 0", "use Bob 0");
        assertEquals("plobby_1", player("Bob").getWorld().getName());
        assertTrue(menu("Bob").contains("Alice's lobby: 0=PLAYER_HEAD x1 '★ Alice', 1=PLAYER_HEAD x1 'Bob', 31=RED_BED"));
        // Alice reopens her settings and slot 49 opens the player list; the star marks the host.
        run("use Alice 0", "click Alice 49", "click Alice 0");
        assertTrue(menu("Alice").contains("Players: 0=PLAYER_HEAD x1 '★ Alice', 1=PLAYER_HEAD x1 'Bob', 31=ARROW"));
        run("click Alice 1 right");
        assertTrue(seen("Alice").contains("Bob is the host now."));
        assertEquals("none", menu("Alice"));
        run("use Bob 0", "click Bob 45", "tick 40");
        assertEquals("spleef", player("Alice").getWorld().getName());
        run("use Bob 0");
        assertTrue(menu("Bob").contains("45=RED_CONCRETE x1 'End the game'"));
        // After the game ends, Bob's click in his player list removes Alice, and she lands at the
        // main world's spawn.
        run("click Bob 45", "tick 40", "use Bob 0", "click Bob 49", "click Bob 0", "tick 20");
        assertTrue(seen("Alice").contains("Bob took you out of the lobby."));
        assertEquals("world 0.50 100 0.50", player("Alice").getLocation().toString());
        run("use Bob 0", "click Bob 53");
        assertTrue(seen("Bob").contains("Bob closed the lobby."));
        assertTrue(plugin.lobbies().all().isEmpty());
        // Slot 31 is Back in the join list and returns to the hub menu.
        run("tick 20", "use Bob 8", "click Bob 15", "click Bob 31");
        assertTrue(menu("Bob").contains("Lobbies: 11=BEACON x1 'Main lobby', 13=NETHER_STAR x1 'Host a lobby'"));
    }

    /**
     * Lobby items refuse to be dropped, moved or swapped, and menu clicks hand out nothing. Other
     * items drop freely, and a nether star is not dropped on death but is back in hotbar slot 8 a
     * few ticks later.
     */
    @Test
    void lobbyItemsStayPutAndSurviveDeath() throws Exception {
        boot();
        run("tick 100", "join Alice", "tick 25", "click Alice 13", "drop Alice 0", "click Alice 8", "use Alice 0", "swap Alice");
        assertTrue(out().contains("Alice could not drop NETHER_STAR x1 'Lobby settings (right click)'"));
        assertTrue(out().contains("Alice could not move RED_BED x1 'Leave the lobby (right click)'"));
        assertTrue(out().contains("Alice could not swap hands"));
        run("click Alice 45", "click Alice 47");
        assertFalse(out().contains("picked up"), "nothing comes out of a menu");
        // Alice leaves the private lobby first, so the later craft, drop and death happen in the
        // main lobby.
        run("Alice: /plobby leave", "tick 20");
        run("craft Alice", "drop Alice 0");
        assertTrue(out().contains("Alice dropped TORCH x4"), "other items are free");
        run("kill Alice");
        assertTrue(server.world("world").getEntitiesByClass(Item.class).stream()
                .noneMatch(i -> i.getItemStack().getType() == Material.NETHER_STAR), "not dropped");
        run("tick 5");
        assertEquals(Material.NETHER_STAR, player("Alice").getInventory().getItem(8).getType());
    }
}
