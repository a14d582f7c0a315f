// Stand-in for Paper's API: a section of a configuration addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths such as {@code "a.b.c"}. */
public interface ConfigurationSection {

    /** Direct keys in order; only {@code deep = false} is used, so deep paths are not listed. */
    Set<String> getKeys(boolean deep);

    /** Whether a value (including a section) is stored at the path. */
    boolean isSet(String path);

    /** The value at the path, or null. */
    Object get(String path);

    /** Stores a value; null removes it, a Map or section becomes a child section. */
    void set(String path, Object value);

    /** The value as a string, or null when missing. */
    String getString(String path);

    /** The value as a string, or {@code def} when missing. */
    String getString(String path, String def);

    /** The value as an int, or 0. */
    int getInt(String path);

    /** The value as an int, or {@code def} when missing or not a number. */
    int getInt(String path, int def);

    /** The value as a long, or {@code def} when missing or not a number. */
    long getLong(String path, long def);

    /** The value as a double, or {@code def} when missing or not a number. */
    double getDouble(String path, double def);

    /** The value as a boolean, or false. */
    boolean getBoolean(String path);

    /** The value as a boolean, or {@code def} when missing or not a Boolean. */
    boolean getBoolean(String path, boolean def);

    /** The list at the path as strings; empty when missing or not a list. */
    List<String> getStringList(String path);

    /** The Map elements of the list at the path; empty when missing. */
    List<Map<?, ?>> getMapList(String path);

    /** The child section at the path, or null when missing or not a section. */
    ConfigurationSection getConfigurationSection(String path);
}
