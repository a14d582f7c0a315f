// Stand-in for Paper's API: a configuration that can be saved to and loaded from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration section with a text form that can be written to and read from files. */
public abstract class FileConfiguration extends MemorySection {

    /** Writes {@link #saveToString()} to the file as UTF-8, creating parent directories. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The text form of this configuration. */
    public abstract String saveToString();

    /** Replaces the contents of this configuration with the parsed text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Replaces the contents of this configuration with the UTF-8 file's parsed contents. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
