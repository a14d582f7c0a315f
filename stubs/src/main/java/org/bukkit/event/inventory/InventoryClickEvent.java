// Stand-in for Paper's API: a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {

    private final InventoryView view;
    private final Inventory clicked;
    private final int slot, hotbarButton;
    private final ClickType click;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click, int hotbarButton, ItemStack cursor) {
        this.view = view;
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.hotbarButton = hotbarButton;
        this.cursor = cursor;
    }

    public InventoryView getView() { return view; }

    /** The top inventory of the view. */
    public Inventory getInventory() { return view.getTopInventory(); }

    public Inventory getClickedInventory() { return clicked; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public int getSlot() { return slot; }

    public ClickType getClick() { return click; }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public int getHotbarButton() { return hotbarButton; }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }

    /**
     * Fixed when the event is made, while Paper reads what the player holds on the cursor at the
     * time of the call.
     */
    public ItemStack getCursor() { return cursor; }
}
