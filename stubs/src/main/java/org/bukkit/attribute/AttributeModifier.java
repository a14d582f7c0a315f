// Stand-in for Paper's API: a keyed change to an attribute. Only added numbers are used, so every modifier adds.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {

    public enum Operation { ADD_NUMBER }

    private final NamespacedKey key;
    private final double amount;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slots) {
        this.key = key;
        this.amount = amount;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
}
