// Stand-in for Paper's API: a configuration stored as YAML via SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A {@link FileConfiguration} whose text form is block-style YAML with 2-space indent. */
public class YamlConfiguration extends FileConfiguration {

    /** Loads a configuration from a file; a missing or unreadable file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            // A bad file gives a new empty configuration with nothing logged, unlike Bukkit, which
            // logs IO and YAML errors at severe level and returns the configuration it tried to
            // load.
            return new YamlConfiguration();
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // YAML comments and the header are dropped here, whereas Paper parses them and writes
            // them back on save.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level of the YAML is not a map");
        }
        map.clear();
        if (root != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        Yaml yaml = new Yaml(new Representer(options), options);
        return yaml.dump(plain(this));
    }

    /** Converts a value to maps, lists and scalars SnakeYAML writes without tags. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                result.put(key, plain(section.get(key)));
            }
            return result;
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                result.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return result;
        }
        if (value instanceof Collection<?> c) {
            List<Object> result = new ArrayList<>();
            for (Object element : c) {
                result.add(plain(element));
            }
            return result;
        }
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof Float || value instanceof Short || value instanceof Byte
                || value instanceof java.math.BigInteger || value instanceof java.util.Date) {
            return value;
        }
        // Any other object is written as its string form; Bukkit writes ConfigurationSerializable
        // values as maps with a "==" type key.
        return String.valueOf(value);
    }
}
