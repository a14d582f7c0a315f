// Stand-in for Paper's API: the meta of a compass, which may point at a lodestone.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {

    private Location lodestone;
    private boolean tracked = true;

    /** Points the compass at a copy of the location; null clears it. */
    public void setLodestone(Location location) {
        this.lodestone = location == null ? null : location.clone();
    }

    /** Whether the compass needs a real lodestone block at the location (default true). */
    public void setLodestoneTracked(boolean tracked) {
        this.tracked = tracked;
    }

    @Override
    public CompassMeta clone() {
        CompassMeta copy = (CompassMeta) super.clone();
        copy.lodestone = lodestone == null ? null : lodestone.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof CompassMeta m && tracked == m.tracked
                && Objects.equals(lodestone, m.lodestone);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(lodestone, tracked);
    }
}
