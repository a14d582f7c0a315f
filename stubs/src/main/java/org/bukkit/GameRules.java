// Stand-in for Paper's API: the game rules the plugin sets.
package org.bukkit;

public final class GameRules {

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>();
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>();
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>();
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>();
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new GameRule<>();
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>();

    private GameRules() {}
}
