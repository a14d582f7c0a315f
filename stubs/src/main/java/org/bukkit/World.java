// Stand-in for Paper's API: a world held in memory - blocks, entities, rules, spawn and chunk tickets.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private static final BlockData AIR = new BlockData(Material.AIR);

    private final String name;
    private final Environment environment;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final Set<String> tickets = new HashSet<>();
    private Location spawn;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }

    public Environment getEnvironment() { return environment; }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    /** The stored state at a position, AIR until something is set there. */
    public BlockData blockData(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), AIR); }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), data);
        }
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Adds an entity made elsewhere (players, dropped items) to this world's list. */
    public void addEntity(Entity e) { entities.put(e.getUniqueId(), e); }

    public void removeEntity(Entity e) { entities.remove(e.getUniqueId()); }

    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e != null && e.isValid() ? e : null;
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e.isValid()) out.add(e);
        out.addAll(getPlayers()); // players are kept by the server, not in the world's list
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Makes an entity of that class, lets the consumer set it up, then puts it in the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T e;
        try {
            e = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
        Location l = at.clone();
        l.setWorld(this);
        e.place(l);
        if (setup != null) setup.accept(e);
        addEntity(e);
        return e;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        return spawn(at, Item.class, i -> i.setItemStack(stack));
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule); }

    /** Nothing here reads a world's difficulty or time back, and time does not run, so neither is kept. */
    public void setDifficulty(Difficulty difficulty) {}

    public void setTime(long time) {}

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    /** True only when this plugin had no ticket on that chunk yet. */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return tickets.add(plugin.getName() + ":" + x + ":" + z); }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) { return tickets.remove(plugin.getName() + ":" + x + ":" + z); }

    public void playSound(Location at, Sound sound, float volume, float pitch) {}

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {}

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double extra, T data) {}

    @Override
    public String toString() { return name; }
}
