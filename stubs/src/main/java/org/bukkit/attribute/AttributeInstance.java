// Stand-in for Paper's API: an attribute's base value and its modifiers.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {

    private final double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double base) { this.base = base; }

    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    /**
     * A second modifier with the same key replaces the first here, whereas Paper throws
     * IllegalArgumentException.
     */
    public void addTransientModifier(AttributeModifier m) { modifiers.put(m.getKey(), m); }
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }

    /** Base plus the modifiers' numbers. */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) v += m.getAmount();
        return Math.max(0, v);
    }
}
