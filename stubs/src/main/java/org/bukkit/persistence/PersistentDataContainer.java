// Stand-in for Paper's API: typed values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

/** Values stored under keys, each remembered with the type it was stored as. */
public class PersistentDataContainer {

    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> entries = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        entries.put(key, new Entry(type, type.getComplexType().cast(value)));
    }

    /** The value, or null when missing or stored as another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = entries.get(key);
        return e != null && e.type().equals(type) ? type.getComplexType().cast(e.value()) : null;
    }

    /** True only when a value is stored under the key with this type. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = entries.get(key);
        return e != null && e.type().equals(type);
    }

    public boolean has(NamespacedKey key) {
        return entries.containsKey(key);
    }

    /** A container holding the same entries. */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.entries.putAll(entries);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
