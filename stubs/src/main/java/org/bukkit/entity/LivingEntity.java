// Stand-in for Paper's API: an entity with health; a mob of any type when it is not a player.
package org.bukkit.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {

    private String type = "zombie";
    private double health = 20;
    private int fireTicks;
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public void setTypeName(String type) { this.type = type; }

    @Override
    public String describe() { return type; }

    /**
     * Only MAX_HEALTH has an instance here and every other attribute gives null, whereas Paper
     * returns one for each attribute the entity type has.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue());
        this.health = health;
    }

    public boolean isDead() { return health <= 0; }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { fireTicks = ticks; }

    /** Hurts it: an EntityDamageEvent first, which may change or cancel the damage. */
    public void damage(double amount) {
        EntityDamageEvent e = new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) hurt(e.getFinalDamage());
    }

    /** Takes the damage off; at zero the entity dies. */
    public void hurt(double amount) {
        if (isDead()) return;
        health = Math.max(0, health - amount);
        if (health <= 0) Bukkit.killEntity(this);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    /**
     * This is the live view of the effect map, so later changes show through; Paper returns a
     * separate collection.
     */
    public Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }

    /** One server tick: effects and fire run down. */
    public void tickEffects() {
        effects.replaceAll((t, e) -> e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() <= 0);
        if (fireTicks > 0) fireTicks--;
    }

    public void clearEffects() {
        effects.clear();
        fireTicks = 0;
    }

    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** No solid block on the straight line between the two pairs of eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        Vector d = to.toVector().subtract(from.toVector());
        double len = d.length();
        // Samples every quarter block and lets only air and glass through, while Paper ray-traces
        // block collision shapes instead.
        for (double s = 0; s < len; s += 0.25) {
            Location at = from.clone().add(d.getX() * s / len, d.getY() * s / len, d.getZ() * s / len);
            Material m = at.getBlock().getType();
            if (!m.isAir() && m != Material.GLASS) return false;
        }
        return true;
    }
}
