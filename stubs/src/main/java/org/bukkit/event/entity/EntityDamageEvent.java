// Stand-in for Paper's API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {

    private final Entity entity;
    private double damage;

    public EntityDamageEvent(Entity entity, double damage) {
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }

    public void setDamage(double damage) { this.damage = damage; }

    /** No armour is simulated, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
