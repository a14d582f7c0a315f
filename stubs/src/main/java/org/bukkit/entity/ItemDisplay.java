// Stand-in for Paper's API: a floating item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * Hands back its stored stack, where Paper returns a copy.
 */
public class ItemDisplay extends Display {

    private ItemStack stack;

    public ItemStack getItemStack() { return stack; }

    public void setItemStack(ItemStack stack) { this.stack = stack == null ? null : stack.clone(); }

    @Override
    public String describe() { return "icon " + (stack == null ? "none" : stack.getType()); }
}
