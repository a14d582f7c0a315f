// Stand-in for Paper's API: an entity in a world, with its tags and metadata.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class Entity implements PersistentDataHolder {

    private UUID id = UUID.randomUUID();
    protected Location location;
    private boolean removed;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();

    /** Used by the stand-in server for players, whose id comes from their name. */
    protected void setUniqueId(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }

    /** Puts the entity somewhere without any event: for spawning. */
    public void place(Location at) { location = at.clone(); }

    public Location getLocation() { return location == null ? null : location.clone(); }

    public World getWorld() { return location == null ? null : location.getWorld(); }

    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld() && !(this instanceof Player)) {
            if (from != null) from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null && !(this instanceof Player)) getWorld().removeEntity(this);
    }

    public boolean isValid() { return !removed; }

    /** Nothing is saved to disk here, so whether it would be is not kept. */
    public void setPersistent(boolean persistent) {}

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    /** Replaces the value that plugin set under this key. */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    /** A short name for the console: the type. */
    public String describe() { return getClass().getSimpleName(); }
}
