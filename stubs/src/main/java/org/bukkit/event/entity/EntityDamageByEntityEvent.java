// Stand-in for Paper's API: one entity hits another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity victim, double damage) {
        super(victim, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
