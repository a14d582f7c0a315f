// Stand-in for Paper's API: the game rules the plugin sets.
package org.bukkit;

public final class GameRules {

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", Boolean.class);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", Boolean.class);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", Boolean.class);
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", Boolean.class);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage", Boolean.class);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", Boolean.class);
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new GameRule<>("show_advancement_messages", Boolean.class);
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locator_bar", Boolean.class);

    private GameRules() {}
}
