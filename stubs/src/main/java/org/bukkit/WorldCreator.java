// Stand-in for Paper's API: describes a world to load or make.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private boolean structures = true;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public WorldCreator environment(World.Environment env) {
        environment = env;
        return this;
    }

    public World.Environment environment() { return environment; }

    public WorldCreator generateStructures(boolean on) {
        structures = on;
        return this;
    }

    public boolean generateStructures() { return structures; }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() { return generator; }

    /** The existing world of that name, or a new one. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
