/*
 * Exercises twists and the two manhunt variants: a test forces a twist from the console and starts
 * rounds, then checks effects, log lines, drops, health and messages on the players. The back
 * helper uses reflection to subtract time from a long field on the plugin's twists or variants
 * object, so a test can pass the roll guard or end a timed round without waiting. twist() pairs
 * that with a forced twist and a new manhunt round. aliceRuns() keeps Bob a spectator during the
 * pick so that Alice becomes the runner.
 */
package tech.quavonex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;

/** Choosing and rolling twists, what each twist does, the infection and assassin variants. */
class TwistsTest extends Harness {

    /** Moves a private time field of the plugin's object back, as if that much wall-clock time had passed. */
    private static void back(Object o, String field, long millis) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, and together
        // getLong and setLong need the field to be a primitive long.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(o, f.getLong(o) - millis);
    }

    /** A round of manhunt with that twist forced, past the roll's 20-second guard, and one second of it. */
    private void twist(String id) throws Exception {
        // A minute is well past the 20-second guard, so repeated calls within one test each get
        // their own round.
        back(plugin.twists(), "lastRoll", 60_000);
        run("event twist " + id, "event round manhunt", "tick 20");
    }

    /** Bob waits as a spectator while the runner is picked, so Alice runs. */
    private void aliceRuns(String event) {
        play(event, "Alice", "Bob");
        // Bob is returned to survival right after start so that he plays as a hunter.
        run("gamemode spectator Bob", "event start", "gamemode survival Bob", "tick 40");
    }

    /** The player's effects as the console's look prints them: "speed 2 (40t)", level and ticks left. */
    private String effects(String name) { return player(name).getActivePotionEffects().toString(); }

    /**
     * An unknown id is refused with a pointer to the list. A forced speed twist is announced in
     * chat and as a title, and /event twists marks the active one with ▶ and its ×1.2 prize.
     */
    @Test
    void aForcedTwistIsAnnouncedListedAndAnUnknownOneRefused() throws Exception {
        boot();
        play("manhunt", "Alice", "Bob");
        run("event twist nope");
        assertTrue(consoleSaw().getLast().contains("Unknown twist 'nope'. /event twists lists them."));
        run("event twist speed", "event start", "tick 40", "event twists");
        assertTrue(seen("Bob").contains("[EVENTS] Manhunt - Twist: Speed - Everyone runs and digs faster. (prize ×1.2)"));
        assertTrue(seen("Bob").contains("(title) TWIST: Speed | "));
        assertTrue(consoleSaw().contains(" ▶ Speed (speed) Everyone runs and digs faster. prize ×1.2"), String.join("\n", consoleSaw()));
    }

    @Test
    void aRolledTwistComesFromTheEventsListByWeightAndLinkedHeartsNeedsAParty() throws Exception {
        // With chance 1.0 every round rolls. Low-gravity has weight 0, and linked-hearts needs
        // players in a party, so the first round gets no twist and the round after Alice and Bob
        // party gets linked-hearts. Forcing none then gives a round with no twist.
        boot("twists.chance", 1.0, "events.manhunt.twists", List.of("low-gravity", "linked-hearts"),
                "twists.list.low-gravity.weight", 0);
        play("manhunt", "Alice", "Bob", "Carol");
        run("event round manhunt");
        assertFalse(out().contains("Twist for"), "weight 0 is never rolled, and nobody plays in a party");
        run("party Alice Bob", "event round manhunt");
        assertTrue(out().contains("Twist for manhunt: linked-hearts"));
        forget();
        back(plugin.twists(), "lastRoll", 60_000);
        run("event twist none", "event round manhunt", "Carol: /event");
        assertFalse(out().contains("Twist for") || seen("Carol").contains("Twist:"), "none forces a clean round");
    }

    /**
     * Carol, a spectator, gets no effects. Bob stands at Y 50 with lava starting at 62 and rising
     * each second, so he burns and is hurt, and the boss bar reads 63 after one rise. One-heart
     * sets max health and health to 2, and the next twist restores 20.
     */
    @Test
    void effectTwistsWorkOnPlayersInTheEventsWorlds() throws Exception {
        boot("twists.list.random-items.every-seconds", 2, "twists.list.rising-lava.start-y", 62,
                "twists.list.rising-lava.rise-every-seconds", 1);
        play("manhunt", "Alice", "Bob", "Carol");
        run("gamemode spectator Carol");
        twist("speed");
        assertTrue(effects("Bob").contains("speed 2 ") && effects("Bob").contains("haste 2 "), effects("Bob"));
        assertTrue(player("Carol").getActivePotionEffects().isEmpty(), "spectators are left alone");
        twist("low-gravity");
        assertTrue(effects("Bob").contains("jump_boost 3 ") && effects("Bob").contains("slow_falling 1 "), effects("Bob"));
        run("tp Bob manhunt 0 50 0");
        twist("rising-lava");
        run("tick 20");
        assertTrue(player("Bob").getHealth() < 20 && player("Bob").getFireTicks() > 0);
        assertTrue(seen("Alice").contains("(bossbar shown) Rising lava - now at Y 63"));
        assertTrue(seen("Alice").contains("(action bar) The lava is 0 blocks below you"));
        twist("one-heart");
        assertEquals(2.0, player("Bob").getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(2.0, player("Bob").getHealth());
        // At 5 seconds, no item has come after 80 ticks of the round, but one has by 100.
        twist("random-items"); // every 2 seconds is raised to 5
        run("tick 60");
        assertEquals(20.0, player("Bob").getAttribute(Attribute.MAX_HEALTH).getValue(), "the heart goes with its twist");
        assertFalse(seen("Bob").contains("(action bar) Random item:"));
        run("tick 20");
        assertTrue(seen("Bob").contains("(action bar) Random item:"));
        assertFalse(seen("Carol").contains("(action bar) Random item:"));
    }

    /**
     * Double-drops doubles a zombie's drops and exp only in manhunt, and no-crafting blocks
     * crafting there but not in the main world. With linked-hearts, Carol's 3-damage hit on Bob
     * also takes 3 from his party partner Alice, while Carol is untouched.
     */
    @Test
    void listenerTwistsChangeDropsCraftingHurtsAndBlocks() throws Exception {
        boot();
        play("manhunt", "Alice", "Bob", "Carol");
        twist("double-drops");
        run("die zombie manhunt", "die zombie world");
        assertTrue(out().contains("zombie died in manhunt, dropping ROTTEN_FLESH x1, ROTTEN_FLESH x1 and 10 exp"));
        assertTrue(out().contains("zombie died in world, dropping ROTTEN_FLESH x1 and 5 exp"));
        twist("no-crafting");
        run("craft Bob", "tp Bob world 0 100 0", "craft Bob", "tp Bob manhunt 0.5 64 0.5");
        assertTrue(out().contains("Bob could not craft") && out().contains("Bob crafted TORCH x4"));
        run("party Alice Bob");
        twist("linked-hearts");
        run("hit Carol Bob 3");
        assertEquals(17.0, player("Alice").getHealth());
        assertEquals(20.0, player("Carol").getHealth());
        twist("randomizer");
        run("setblock 3 64 3 stone manhunt", "setblock 4 64 3 stone manhunt", "setblock 5 64 3 glass manhunt",
                "setblock 6 64 3 tnt manhunt", "break Bob 3 64 3", "break Bob 4 64 3", "break Bob 5 64 3", "break Bob 6 64 3",
                "setblock 3 100 3 stone world", "tp Bob world 3 101 3", "break Bob 3 100 3");
        List<String> drops = new ArrayList<>();
        // The regex collects the dropped material of each broken block in output order: two
        // stones, glass, tnt, then the stone in the main world.
        Matcher m = Pattern.compile("Bob broke \\w+, dropping (\\w+) x").matcher(out());
        while (m.find()) drops.add(m.group(1));
        assertEquals(drops.get(0), drops.get(1), "one stable material per source this round");
        assertNotEquals(List.of("COBBLESTONE", "GLASS", "TNT"), drops.subList(1, 4), "the drops are mapped");
        assertEquals("COBBLESTONE", drops.get(4), "outside the event's worlds");
    }

    @Test
    void infectionTracksTheRunnerSwapsOnACatchAndPaysTheRunnerAtTimeUp() throws Exception {
        // With no head start and a one-minute round, Bob's compass holds Alice's spot as its
        // lodestone and a 5-damage hit just hurts her. A 30-damage hit instead makes Bob the
        // runner and heals Alice to 20.
        boot("variants.infection.head-start-seconds", 0, "variants.infection.minutes", 1);
        aliceRuns("manhunt_infection");
        run("tp Alice manhunt 30 64 40", "tick 20");
        ItemStack compass = null;
        for (ItemStack it : player("Bob").getInventory().getContents())
            if (it != null && it.getType() == Material.COMPASS) compass = it;
        assertNotNull(compass);
        CompassMeta at = (CompassMeta) compass.getItemMeta();
        at.setLodestone(player("Alice").getLocation());
        assertEquals(at, compass.getItemMeta(), "it points at where the runner stands");
        run("hit Bob Alice 5");
        assertEquals(15.0, player("Alice").getHealth());
        run("hit Bob Alice 30");
        assertTrue(seen("Alice").contains("(title) Bob is the runner! | they caught Alice"));
        assertEquals(20.0, player("Alice").getHealth());
        assertEquals(List.of(player("Bob").getUniqueId()), List.copyOf(plugin.picked()));
        // Alice's hit on the new runner is ignored, and his compass is gone.
        run("hit Alice Bob 30", "tick 20");
        assertTrue(out().contains("Alice's hit on Bob did nothing"), "the new runner has a grace period");
        assertFalse(player("Bob").getInventory().contains(Material.COMPASS));
        // Moving roundStart back 61 seconds ends the minute-long round and pays Bob as the runner.
        back(plugin.variants(), "roundStart", 61_000);
        run("tick 20");
        assertTrue(seen("Alice").contains("Infection Manhunt - time's up! The runner holds on."));
        assertTrue(out().contains("[INFO] [Rewards] Paid Bob 75 for winning Infection Manhunt (manhunt_infection)"));
        forget();
        run("event stop", "tick 40", "Alice: /event join", "Bob: /event join", "tick 60", "event start", "tick 40");
        assertFalse(seen("Alice").contains("time's up"), "the last round's clock does not run on into the next");
    }

    /**
     * Bob, placed where Alice's view catches him at Z 10.5, cannot walk toward her and his hit
     * does nothing, though a drop in Y still moves him. Behind her at Z -10.5 he moves freely, and
     * his hit deals 1000, killing her.
     */
    @Test
    void assassinHuntersFreezeInTheRunnersViewAndAnUnseenHitKills() throws Exception {
        boot();
        aliceRuns("manhunt_assassin");
        run("tp Bob manhunt 0.5 64 10.5", "tick 2", "walk Bob 0.5 64 9", "hit Bob Alice 2");
        assertTrue(seen("Bob").contains("(action bar) FROZEN - the runner is looking at you"));
        assertEquals(10.5, player("Bob").getLocation().getZ());
        assertEquals(20.0, player("Alice").getHealth());
        run("walk Bob 0.5 60 10.5");
        assertEquals(60.0, player("Bob").getLocation().getY(), "a frozen hunter still falls");
        run("tp Bob manhunt 0.5 64 -10.5", "tick 2", "walk Bob 0.5 64 -9", "hit Bob Alice 2");
        assertEquals(-9.0, player("Bob").getLocation().getZ());
        assertTrue(out().contains("Bob hit Alice for 1000.0") && out().contains("Alice died"));
    }
}
