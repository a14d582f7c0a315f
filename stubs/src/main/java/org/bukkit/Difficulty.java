// Stand-in for Paper's API: world difficulty.
package org.bukkit;

public enum Difficulty { PEACEFUL }
