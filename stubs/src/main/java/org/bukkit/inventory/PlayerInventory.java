// Stand-in for Paper's API: a player's inventory (hotbar, storage, armour and off hand).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** 41 slots: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. addItem fills only 0-35. */
public class PlayerInventory extends Inventory {

    private int heldSlot;

    public PlayerInventory(InventoryHolder owner) {
        super(owner, 41, InventoryType.PLAYER, Component.translatable("container.inventory"));
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Selects a hotbar slot, 0-8. */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        }
        this.heldSlot = slot;
    }

    /** The stack in the selected hotbar slot; an empty air stack when there is none. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    /** The stack in the off hand (slot 40); an empty air stack when there is none. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }
}
