// Stand-in for Paper's API: one block position of a world; its state lives in the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() { return world.blockData(x, y, z).getMaterial(); }

    public void setType(Material type) { setType(type, true); }

    /** Physics is not simulated, so the flag changes nothing. */
    public void setType(Material type, boolean applyPhysics) { world.setBlockData(x, y, z, new BlockData(type)); }

    public BlockData getBlockData() { return world.blockData(x, y, z).clone(); }

    /**
     * The applyPhysics flag is ignored here too, whereas Paper updates neighbouring blocks when it
     * is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data.clone()); }

    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
