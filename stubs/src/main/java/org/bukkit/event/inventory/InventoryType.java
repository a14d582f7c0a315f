// Stand-in for Paper's API: the kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, WORKBENCH, CRAFTING
}
