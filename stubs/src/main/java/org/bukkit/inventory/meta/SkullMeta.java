// Stand-in for Paper's API: the meta of a player head, with the player whose skin it shows.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    /** Sets the player whose head this is; null clears it. Always succeeds. */
    public boolean setOwningPlayer(OfflinePlayer player) {
        this.owner = player;
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof SkullMeta m && (owner == null || m.owner == null
                ? owner == m.owner : owner.getUniqueId().equals(m.owner.getUniqueId()));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (owner == null ? 0 : owner.getUniqueId().hashCode());
    }
}
