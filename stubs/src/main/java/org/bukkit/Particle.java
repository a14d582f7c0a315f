// Stand-in for Paper's API: the particles the plugin shows. Nothing is drawn: no renderer is rebuilt.
package org.bukkit;

public enum Particle {
    DUST, LAVA, TOTEM_OF_UNDYING;

    /** The colour and size of a dust particle; nothing is drawn, so neither is kept. */
    public static class DustOptions {

        public DustOptions(Color color, float size) {}
    }
}
