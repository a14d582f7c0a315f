/*
 * Checks what enabling sets up, what a connecting player gets, how the hub sign and boss bar
 * follow the event, and the rescue of a player who falls below the hub. signs() lists every
 * TextDisplay in the hub world, which the tests use to count signs and to spot stale ones. Apart
 * from the first test, each one starts through boot with automatic votes off.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Enabling, players connecting, the hub displays and the void rescue. */
class HostTest extends Harness {

    /**
     * List.copyOf keeps the list as it was, even after entities are removed later.
     */
    private List<TextDisplay> signs() { return List.copyOf(server.world("world").getEntitiesByClass(TextDisplay.class)); }

    @Test
    void enableBuildsTheHostAndDisableTakesItDown() throws Exception {
        // Started directly rather than through boot, so no config.yml exists yet and the packaged
        // one is written on this first start.
        console = new standin.Console(dir.toFile(), null);
        server = console.server;
        plugin = (QuavonexEvents) console.start(null);
        assertTrue(file("config.yml").contains("manhunt_the_end: end"), "the packaged config is saved on the first start");
        // Worlds named in the config that are missing are created with their environment, nether
        // or end.
        assertTrue(out().contains("World 'manhunt_nether' does not exist yet - creating it (nether)"));
        assertEquals(World.Environment.THE_END, server.world("manhunt_the_end").getEnvironment());
        // After 100 ticks the hub is built, with a SEA_LANTERN at 200 150 0 under the sumo waiting
        // room at 200 151 0.
        run("tick 100");
        World hub = server.world("world");
        assertEquals(Material.SEA_LANTERN, hub.getBlockAt(200, 150, 0).getType());
        // The locator bar game rule is off in the hub and in event worlds alike.
        assertEquals(Boolean.FALSE, hub.getGameRuleValue(GameRules.LOCATOR_BAR));
        assertEquals(Boolean.FALSE, server.world("sumo").getGameRuleValue(GameRules.LOCATOR_BAR));
        assertEquals(2, signs().size()); // the hub sign and the sumo waiting room's
        assertTrue(out().contains("Built the waiting room for sumo at 200 151 0 in world"));
        // Disabling removes both signs.
        server.disableAll();
        assertTrue(signs().isEmpty());
    }

    @Test
    void aConnectingPlayerIsSentToTheHubAndOffered() throws Exception {
        boot();
        run("tick 100", "join Alice", "tick 25");
        // A new player lands at y 100, the hub spawn height, and gets the event bar, the welcome,
        // the lobby menu, a beacon in slot 0 and a nether star in slot 8.
        assertEquals(100, player("Alice").getLocation().getBlockY());
        assertTrue(seen("Alice").contains("(bossbar shown) No event running"));
        assertTrue(seen("Alice").contains("Welcome to Events!"));
        assertTrue(seen("Alice").contains("(menu) Lobbies"));
        assertEquals(Material.BEACON, player("Alice").getInventory().getItem(0).getType());
        assertEquals(Material.NETHER_STAR, player("Alice").getInventory().getItem(8).getType());
    }

    @Test
    void withoutTheChoiceAJoinerIsPromptedForWhatIsPlaying() throws Exception {
        boot("private-lobbies.choose-on-join", false);
        // The event is set before Alice connects, so she is prompted for it at once instead of
        // being welcomed.
        run("setevent spleef", "join Alice", "tick 25");
        assertTrue(seen("Alice").contains("Now playing: Spleef [CLICK TO JOIN]"));
        assertFalse(seen("Alice").contains("Welcome"));
        run("tp Alice spleef 0 65 0", "tick 1");
        assertTrue(player("Alice").activeBossBars().isEmpty(), "the bar shows only in the hub world");
    }

    @Test
    void theSignAndBarFollowTheEventAndStaleSignsGo() throws Exception {
        boot();
        run("join Alice", "tick 100");
        run("setevent sumo");
        // The sign is found by its PLAYING text; with none the string is empty and the check
        // fails.
        String sign = signs().stream().map(Entity::describe).filter(s -> s.contains("PLAYING")).findFirst().orElse("");
        assertTrue(sign.contains("NOW PLAYING / Sumo"), sign);
        // The bar text is accepted either in printed output or in the name of one of Alice's
        // active bars.
        assertTrue(out().contains("Now playing: Sumo | /event join") || player("Alice").activeBossBars().stream()
                .anyMatch(b -> net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                        .serialize(b.name()).startsWith("Now playing: Sumo")));
        // A leftover display that carries the plugin's sign tag and is reported as loaded is
        // removed within a tick, while the live sign stays.
        TextDisplay stale = server.world("world").spawn(server.world("world").getSpawnLocation(), TextDisplay.class,
                d -> d.getPersistentDataContainer().set(new NamespacedKey(plugin, "sign"), PersistentDataType.BYTE, (byte) 1));
        server.getPluginManager().callEvent(new EntitiesLoadEvent(List.of(stale)));
        run("tick 1");
        assertFalse(stale.isValid());
        assertNotNull(signs().stream().filter(s -> s.describe().contains("NOW PLAYING")).findFirst().orElse(null));
    }

    @Test
    void aPlayerFallingBelowTheHubIsBroughtBack() throws Exception {
        boot();
        // y 59 is below the hub, so within ten ticks she is back at 100; a spectator sent to y 20
        // is left there.
        run("join Alice", "tick 100", "tp Alice world 5 59 5", "tick 10");
        assertEquals(100, player("Alice").getLocation().getBlockY());
        run("gamemode spectator Alice", "tp Alice world 5 20 5", "tick 10");
        assertEquals(20, player("Alice").getLocation().getBlockY());
    }
}
