// Stand-in for Paper's API: an item lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private ItemStack stack;

    public ItemStack getItemStack() { return stack; }

    public void setItemStack(ItemStack stack) { this.stack = stack == null ? null : stack.clone(); }

    @Override
    public String describe() { return "item " + stack; }
}
