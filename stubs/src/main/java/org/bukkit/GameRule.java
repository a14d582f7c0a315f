// Stand-in for Paper's API: a game rule with its value type; each rule is its own key.
package org.bukkit;

public final class GameRule<T> {

    GameRule() {}
}
