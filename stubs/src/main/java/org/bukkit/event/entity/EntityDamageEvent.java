// Stand-in for Paper's API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {

    public enum DamageCause { CUSTOM, ENTITY_ATTACK, FIRE, LAVA, VOID }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }

    public DamageCause getCause() { return cause; }

    public void setDamage(double damage) { this.damage = damage; }

    /** No armour is simulated, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
