// Stand-in for Paper's API: a configuration section kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A {@link ConfigurationSection} backed by an ordered map; nested sections are child instances. */
public class MemorySection implements ConfigurationSection {

    /** Values of this section in insertion order. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;
    private final String currentPath;

    /** Creates an empty root section. */
    public MemorySection() {
        this("", "");
    }

    /** Creates an empty section with the given key and full path. */
    protected MemorySection(String name, String currentPath) {
        this.name = name;
        this.currentPath = currentPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            return def;
        }
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        if (child instanceof ConfigurationSection section) {
            return section.get(path.substring(dot + 1), def);
        }
        return def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = newChild(head);
                map.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection section) {
            MemorySection copy = newChild(path);
            for (String key : section.getKeys(false)) {
                copy.set(key, section.get(key));
            }
            map.put(path, copy);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = newChild(path);
            for (Map.Entry<?, ?> e : values.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            map.put(path, child);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        if (value == null || value instanceof ConfigurationSection) {
            return def;
        }
        return value instanceof String s ? s : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Number n = number(path);
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Number n = number(path);
        return n == null ? def : n.longValue();
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(path);
        return n == null ? def : n.doubleValue();
    }

    /** The number stored there, or parsed from a numeric string; null otherwise. */
    private Number number(String path) {
        Object value = get(path);
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number
                        || element instanceof Boolean || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> m) {
                    result.add(m);
                } else if (element instanceof ConfigurationSection section) {
                    result.add(toMap(section));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                child = newChild(head);
                map.put(head, child);
            }
            return ((ConfigurationSection) child).createSection(path.substring(dot + 1));
        }
        MemorySection section = newChild(path);
        map.put(path, section);
        return section;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + currentPath + "', values=" + map + "]";
    }

    /** Converts a section and everything below it to plain nested maps and lists. */
    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            result.put(key, toPlain(section.get(key)));
        }
        return result;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toMap(section);
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                result.put(e.getKey(), toPlain(e.getValue()));
            }
            return result;
        }
        if (value instanceof Collection<?> c) {
            List<Object> result = new ArrayList<>();
            for (Object element : c) {
                result.add(toPlain(element));
            }
            return result;
        }
        return value;
    }

    private MemorySection newChild(String key) {
        return new MemorySection(key, currentPath.isEmpty() ? key : currentPath + "." + key);
    }
}
