// Stand-in for Paper's API: a player died; the drops start as their inventory.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {

    private final boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int exp, boolean keepInventory) {
        super(player, drops, exp);
        this.keepInventory = keepInventory;
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    public Player getPlayer() { return getEntity(); }

    public boolean getKeepInventory() { return keepInventory; }
}
