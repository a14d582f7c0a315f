// Stand-in for Paper's API: taking the result out of a crafting grid.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends InventoryClickEvent {

    public CraftItemEvent(InventoryView view, ItemStack result) {
        super(view, view.getTopInventory(), 0, ClickType.LEFT, -1, result);
    }
}
