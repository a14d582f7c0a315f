// Stand-in for Paper's API: an attribute's base value and its modifiers.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {

    private final Attribute attribute;
    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() { return attribute; }
    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    public void addTransientModifier(AttributeModifier m) { modifiers.put(m.getKey(), m); }
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }

    /** Base plus the added numbers, then the scalars. */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scaled = v;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scaled += v * m.getAmount();
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scaled *= 1 + m.getAmount();
        return Math.max(0, scaled);
    }
}
