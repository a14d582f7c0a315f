// Stand-in for Paper's API: what kind of click an interaction is.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_AIR, PHYSICAL }
