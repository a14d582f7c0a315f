// Stand-in for Paper's API: a player swaps the items of their two hands.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent {

    private final ItemStack main, off;

    /** main and off are what each hand would hold after the swap. */
    public PlayerSwapHandItemsEvent(Player player, ItemStack main, ItemStack off) {
        super(player);
        this.main = main;
        this.off = off;
    }

    public ItemStack getMainHandItem() { return main; }

    public ItemStack getOffHandItem() { return off; }
}
