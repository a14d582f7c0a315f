// Stand-in for a Minecraft server: worlds, players, plugins, commands, permissions and the tick clock, all in memory.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandinServer implements Server {

    /** A player who has been on the server. */
    private record Known(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return Bukkit.getPlayer(getUniqueId) != null; }
    }

    /** Someone never seen here: no name. */
    private record Stranger(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() { return null; }

        @Override
        public boolean isOnline() { return false; }
    }

    private final File root;
    private final PrintStream out;
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commands = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, Known> known = new LinkedHashMap<>();
    /** Each player who has left, by lower-case name, kept as their saved data is. */
    private final Map<String, Player> left = new LinkedHashMap<>();
    private final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    /** Every line printed, for tests. */
    public final List<String> output = new ArrayList<>();

    /** A server in that folder (plugins/ goes under it), printing to out, or nowhere when out is null. */
    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        worlds.put("world", new World("world", World.Environment.NORMAL));
        Vanilla.register(this);
    }

    public void print(String line) {
        output.add(line);
        if (out != null) out.println(line);
    }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    public CommandMap commandMap() { return commands; }

    public ConsoleCommandSender console() { return console; }

    // ---- plugins ----

    /** A logger that prints "[LEVEL] [name] message". */
    public Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel().getName() + "] [" + name + "] " + r.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return l;
    }

    /** Makes and registers a plugin from its plugin.yml: its class, data folder, commands and permissions. */
    public JavaPlugin loadPlugin(ClassLoader loader, InputStream pluginYml) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml = new YamlConfiguration();
        String raw = new String(pluginYml.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        try {
            yml.loadFromString(raw);
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            throw new IOException("plugin.yml: " + e.getMessage(), e);
        }
        JavaPlugin p = (JavaPlugin) Class.forName(yml.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        String name = yml.getString("name");
        p.init(name, new File(root, "plugins/" + name), logger(name));
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            for (String c : cmds.getKeys(false)) addCommand(p, c, cmds.getString(c + ".permission"));
        }
        // Permission nodes hold dots, so they are read from the raw map rather than by path.
        Object perms = ((Map<?, ?>) new org.yaml.snakeyaml.Yaml().load(raw)).get("permissions");
        if (perms instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> settings ? settings.get("default") : null;
                permission(String.valueOf(e.getKey()), PermissionDefault.parse(def == null ? null : String.valueOf(def)));
            }
        }
        plugins.addPlugin(p);
        loaded.add(p);
        return p;
    }

    /** Registers a plugin made in code (the replacements for other plugins). */
    public <T extends JavaPlugin> T addPlugin(T p, String name) {
        p.init(name, new File(root, "plugins/" + name), logger(name));
        plugins.addPlugin(p);
        loaded.add(p);
        return p;
    }

    public PluginCommand addCommand(JavaPlugin owner, String name, String permission) {
        PluginCommand pc = new PluginCommand(name, owner);
        pc.setPermission(permission);
        commands.register(name, pc);
        return pc;
    }

    public void permission(String node, PermissionDefault def) { permissions.put(node.toLowerCase(Locale.ROOT), def); }

    public PermissionDefault permissionDefault(String node) { return permissions.getOrDefault(node.toLowerCase(Locale.ROOT), PermissionDefault.OP); }

    /** Enables every loaded plugin in load order; one that throws is logged and turned off. */
    public void enableAll() {
        for (JavaPlugin p : loaded) {
            try {
                p.getLogger().info("Enabling " + p.getName());
                p.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                p.getLogger().log(Level.SEVERE, "Error while enabling " + p.getName() + ": " + e, e);
                disable(p);
            }
        }
    }

    /** Disables the plugins in reverse order. */
    public void disableAll() {
        for (int i = loaded.size() - 1; i >= 0; i--) disable(loaded.get(i));
    }

    private void disable(JavaPlugin p) {
        try {
            if (p.isEnabled()) p.getLogger().info("Disabling " + p.getName());
            p.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            p.getLogger().log(Level.SEVERE, "Error while disabling " + p.getName() + ": " + e, e);
        }
        scheduler.cancelTasks(p);
        plugins.unregisterAll(p);
    }

    // ---- worlds ----

    public World world(String name) { return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT)); }

    public List<World> worlds() { return new ArrayList<>(worlds.values()); }

    /** The world of that name, or a new empty one, announced with WorldLoadEvent. */
    public World createWorld(WorldCreator c) {
        World w = world(c.name());
        if (w != null) return w;
        w = new World(c.name(), c.environment());
        worlds.put(c.name().toLowerCase(Locale.ROOT), w);
        print("Loaded world " + c.name() + " (" + c.environment() + ")");
        plugins.callEvent(new WorldLoadEvent(w));
        return w;
    }

    /** Only a world nobody is in, and never the main one. */
    public boolean unloadWorld(World w) {
        if (w == null || w == worlds.get("world") || !w.getPlayers().isEmpty()) return false;
        worlds.remove(w.getName().toLowerCase(Locale.ROOT));
        print("Unloaded world " + w.getName());
        return true;
    }

    public World mainWorld() { return worlds.get("world"); }

    // ---- players ----

    public Collection<Player> onlinePlayers() { return List.copyOf(online.values()); }

    public Player player(UUID id) { return online.get(id); }

    public Player playerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer offlinePlayer(UUID id) {
        for (Known k : known.values()) if (k.getUniqueId().equals(id)) return k;
        return new Stranger(id);
    }

    public OfflinePlayer offlinePlayerIfCached(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * A player connects, then PlayerJoinEvent. A returning one comes back as they left (place, game mode,
     * inventory, health, effects); the first time, or when their world is gone, at the main world's spawn.
     */
    public Player connect(String name, boolean op) {
        Player old = playerExact(name);
        if (old != null) return old;
        Player p = left.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) p = new Player(name, op);
        if (p.getWorld() == null || !worlds.containsValue(p.getWorld())) p.place(mainWorld().getSpawnLocation());
        p.setOnline(true);
        online.put(p.getUniqueId(), p);
        known.put(name.toLowerCase(Locale.ROOT), new Known(p.getUniqueId(), name));
        print(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent, then the player is gone but remembered. */
    public void disconnect(Player p) {
        plugins.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        online.remove(p.getUniqueId());
        left.put(p.getName().toLowerCase(Locale.ROOT), p);
        p.setOnline(false);
        print(p.getName() + " left the game");
    }

    /**
     * A death. A player's drops start as their inventory (none with keep_inventory); after PlayerDeathEvent
     * they respawn at once at the main spawn, which PlayerRespawnEvent may move. A mob is removed and its drops
     * land where it died.
     */
    public void die(LivingEntity e, List<ItemStack> drops, int exp) {
        Location at = e.getLocation();
        if (e instanceof Player p) {
            boolean keep = Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY));
            List<ItemStack> items = new ArrayList<>(drops);
            if (!keep) for (ItemStack it : p.getInventory().getContents()) if (it != null && !it.getType().isAir()) items.add(it);
            PlayerDeathEvent ev = new PlayerDeathEvent(p, items, exp, keep);
            print(p.getName() + " died");
            plugins.callEvent(ev);
            if (!ev.getKeepInventory()) p.getInventory().clear();
            for (ItemStack it : ev.getDrops()) at.getWorld().dropItemNaturally(at, it);
            p.clearEffects();
            PlayerRespawnEvent r = new PlayerRespawnEvent(p, mainWorld().getSpawnLocation());
            plugins.callEvent(r);
            p.setHealth(p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
            p.setFallDistance(0);
            p.teleport(r.getRespawnLocation());
            return;
        }
        EntityDeathEvent ev = new EntityDeathEvent(e, new ArrayList<>(drops), exp);
        plugins.callEvent(ev);
        e.remove();
        List<String> what = new ArrayList<>();
        for (ItemStack it : ev.getDrops()) {
            at.getWorld().dropItemNaturally(at, it);
            what.add(String.valueOf(it));
        }
        print(e.describe() + " died in " + at.getWorld().getName() + ", dropping " + (what.isEmpty() ? "nothing" : String.join(", ", what))
                + " and " + ev.getDroppedExp() + " exp");
    }

    // ---- commands and time ----

    /** Runs a command line (a leading slash is dropped); an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        String[] words = l.split(" ");
        Command c = commands.getCommand(words[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return c.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError e) {
            logger("Server").log(Level.SEVERE, "Unhandled exception executing '" + l + "': " + e, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** What the player would be offered for the arguments typed so far after a command. */
    public List<String> tabComplete(CommandSender sender, String typed) {
        String l = typed.startsWith("/") ? typed.substring(1) : typed;
        int space = l.indexOf(' ');
        Command c = space < 0 ? null : commands.getCommand(l.substring(0, space));
        List<String> got = c == null ? null : c.tabComplete(sender, l.substring(0, space), l.substring(space + 1).split(" ", -1));
        return got == null ? List.of() : got;
    }

    /** One tick: effects run down, then the due tasks run. */
    public void tick() {
        for (Player p : onlinePlayers()) p.tickEffects();
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    // ---- the game's own commands ----

    /** tp PLAYER WORLD X Y Z. */
    String tp(CommandSender sender, String[] a) {
        try {
            Player p = playerExact(a[0]);
            World w = world(a[1]);
            if (p == null || w == null) return "No such player or world";
            Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            p.teleport(to);
            return "Teleported " + p.getName() + " to " + to;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "Usage: tp <player> <world> <x> <y> <z>";
        }
    }

    String killCommand(CommandSender sender, String[] a) {
        if (a.length == 0) return "Usage: kill <player>";
        Player p = playerExact(a[0]);
        if (p == null) return "No player was found";
        die(p, new ArrayList<>(), 0);
        return "Killed " + p.getName();
    }

    String gamemodeCommand(CommandSender sender, String[] a) {
        GameMode m;
        try {
            m = GameMode.valueOf(a[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return "Usage: gamemode <survival|creative|adventure|spectator> <player>";
        }
        Player p = a.length > 1 ? playerExact(a[1]) : sender instanceof Player s ? s : null;
        if (p == null) return "No player was found";
        p.setGameMode(m);
        return "Set " + p.getName() + "'s game mode to " + m.name().toLowerCase(Locale.ROOT);
    }

    /** setblock X Y Z BLOCK [WORLD]: in the sender's world, else the main one. */
    String setblockCommand(CommandSender sender, String[] a) {
        try {
            Material m = Material.matchMaterial(a[3]);
            World w = a.length > 4 ? world(a[4]) : sender instanceof Player p ? p.getWorld() : mainWorld();
            if (m == null || w == null) return "Unknown block or world";
            w.getBlockAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])).setType(m);
            return "Changed the block at " + a[0] + " " + a[1] + " " + a[2] + " in " + w.getName() + " to " + m;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "Usage: setblock <x> <y> <z> <block> [world]";
        }
    }
}
