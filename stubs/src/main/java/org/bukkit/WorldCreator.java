// Stand-in for Paper's API: describes a world to load or make.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public WorldCreator environment(World.Environment env) {
        environment = env;
        return this;
    }

    public World.Environment environment() { return environment; }

    /** Worlds here start empty, so structures and the generator are not kept. */
    public WorldCreator generateStructures(boolean on) { return this; }

    public WorldCreator generator(ChunkGenerator generator) { return this; }

    /** The existing world of that name, or a new one. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
