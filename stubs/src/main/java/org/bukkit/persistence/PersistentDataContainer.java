// Stand-in for Paper's API: typed values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

    public void remove(NamespacedKey key) {
        entries.remove(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** A snapshot of the keys. */
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(entries.keySet());
    }

    /** Copies every entry into {@code other}; existing keys there are overwritten only when {@code replace}. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        for (Map.Entry<NamespacedKey, Entry> e : entries.entrySet()) {
            if (replace || !other.entries.containsKey(e.getKey())) {
                other.entries.put(e.getKey(), e.getValue());
            }
        }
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
