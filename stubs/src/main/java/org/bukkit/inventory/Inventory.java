// Stand-in for Paper's API: a fixed number of item slots with a holder, a type and a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final InventoryType type;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, InventoryType type, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.type = type;
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    /** The stored stack itself, or null when the slot is empty. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Stores the given stack itself; null, air or an empty stack empties the slot. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.isEmpty() ? null : item;
    }

    /** A new array holding the stored stacks themselves (null for empty slots). */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * Adds copies of the stacks: first topping up similar stacks to their max stack size, then
     * filling empty slots from the first. Returns what did not fit, keyed by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        int limit = this instanceof PlayerInventory ? 36 : slots.length;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.isEmpty()) {
                continue;
            }
            int max = item.getMaxStackSize();
            int remaining = item.getAmount();
            for (int s = 0; s < limit && remaining > 0; s++) {
                ItemStack stored = slots[s];
                if (stored != null && stored.isSimilar(item) && stored.getAmount() < max) {
                    int moved = Math.min(remaining, max - stored.getAmount());
                    stored.setAmount(stored.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int s = 0; s < limit && remaining > 0; s++) {
                if (slots[s] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[s] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public Component title() {
        return title;
    }

    public boolean contains(Material material) {
        for (ItemStack item : slots) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

}
