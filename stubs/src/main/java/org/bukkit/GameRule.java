// Stand-in for Paper's API: a game rule with its value type.
package org.bukkit;

public final class GameRule<T> {

    private final String name;
    private final Class<T> type;

    public GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public Class<T> getType() { return type; }

    @Override
    public String toString() { return name; }
}
