// Stand-in for Paper's API: the potion effects the plugin gives.
package org.bukkit.potion;

/**
 * Only five effects exist here, each just a name; Paper has every vanilla effect, each with a key.
 */
public final class PotionEffectType {

    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
