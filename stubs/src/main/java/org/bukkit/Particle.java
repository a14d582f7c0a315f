// Stand-in for Paper's API: the particles the plugin shows. Nothing is drawn: no renderer is rebuilt.
package org.bukkit;

public enum Particle {
    DUST, LAVA, TOTEM_OF_UNDYING;

    /** The colour and size of a dust particle. */
    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }

        public float getSize() { return size; }
    }
}
