// Stand-in for Paper's API: a world generator. Worlds here start empty, whatever it answers.
package org.bukkit.generator;

public abstract class ChunkGenerator {

    public boolean shouldGenerateNoise() { return true; }
    public boolean shouldGenerateSurface() { return true; }
    public boolean shouldGenerateBedrock() { return true; }
    public boolean shouldGenerateCaves() { return true; }
    public boolean shouldGenerateDecorations() { return true; }
    public boolean shouldGenerateMobs() { return true; }
    public boolean shouldGenerateStructures() { return true; }
}
