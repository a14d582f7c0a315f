package tech.quavonex.events;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandinServer;

/** Starts the stand-in server with the plugin loaded from its plugin.yml, and runs console lines. */
abstract class Harness {

    @TempDir
    Path dir;
    Console console;
    StandinServer server;
    QuavonexEvents plugin;

    /** The packaged config.yml with these path/value pairs changed, votes on their own off unless set. */
    void boot(Object... settings) throws Exception {
        YamlConfiguration cfg = new YamlConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            cfg.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        cfg.set("vote.auto", false);
        cfg.set("twists.chance", 0.0);
        for (int i = 0; i < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
        cfg.save(new File(dir.toFile(), "plugins/QuavonexEvents/config.yml"));
        console = new Console(dir.toFile(), System.getenv("SHOW_CONSOLE") != null ? System.out : null);
        server = console.server;
        plugin = (QuavonexEvents) console.start(null);
    }

    void run(String... lines) {
        for (String l : lines) console.run(l);
    }

    /** The players connect, the event is set and they join it. */
    void play(String event, String... names) {
        run("tick 100");
        for (String n : names) run("join " + n);
        run("tick 25", "setevent " + event);
        for (String n : names) run(n + ": /event join");
        run("tick 60");
    }

    Player player(String name) { return server.playerExact(name); }

    /** Everything printed, one line each. */
    String out() { return String.join("\n", server.output); }

    String seen(String name) { return String.join("\n", player(name).received); }

    Path data(String file) { return dir.resolve("plugins/QuavonexEvents/" + file); }

    String file(String file) throws Exception { return Files.readString(data(file)); }

    void forget() {
        server.output.clear();
        server.console().received.clear();
        for (Player p : server.onlinePlayers()) p.received.clear();
    }

    List<String> consoleSaw() { return server.console().received; }
}
