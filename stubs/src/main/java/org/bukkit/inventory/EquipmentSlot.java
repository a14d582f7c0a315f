// Stand-in for Paper's API: the slots an entity wears or holds items in.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
