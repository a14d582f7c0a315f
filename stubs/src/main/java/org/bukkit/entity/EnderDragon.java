// Stand-in for Paper's API: the ender dragon.
package org.bukkit.entity;

public class EnderDragon extends LivingEntity {

    public EnderDragon() { setTypeName("ender_dragon"); }
}
