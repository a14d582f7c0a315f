// Stand-in for Paper's API: a potion effect with its duration in ticks.
package org.bukkit.potion;

public class PotionEffect {

    private final PotionEffectType type;
    private final int duration, amplifier;

    /** How it would be drawn (ambient, particles, icon) is not kept. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }

    public PotionEffect withDuration(int ticks) { return new PotionEffect(type, ticks, amplifier, false, false, false); }

    @Override
    public String toString() { return type + " " + (amplifier + 1) + " (" + duration + "t)"; }
}
