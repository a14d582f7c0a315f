// Stand-in for Paper's API: a human, the kind of entity that clicks inventories.
package org.bukkit.entity;

public abstract class HumanEntity extends LivingEntity {

    public abstract String getName();
}
