/*
 * Runs community events on a Bukkit server. It keeps a table of configured events in config order,
 * plus one main Engine and one Engine per open private lobby. onEnable builds the helpers in a
 * fixed order: config, saved state, the main engine, lobbies, stats, twists, variants, vote. It
 * then registers listeners and commands and starts repeating tasks for scores, twists, votes,
 * lobbies, variants and void rescue. Player events are forwarded to the engine that engineOf
 * picks, and the inMain set records who chose the main lobby. /event subcommands dispatch through
 * onCommand, and award turns a round's winners into prizes paid by a configured console command.
 */
package tech.quavonex.events;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs community events.
 *
 * The config is an ordered list of events (a key plus a name, icon,
 * description and its own command lines). The main lobby's event is set by
 * staff or by a vote; players see it on a bossbar in the hub world, on a text
 * display sign at the hub, and in the waiting rooms built for lobby events.
 *
 *   /event                info: what is being played
 *   /event list           everything that can be played
 *   /event join/leave     join or leave the current event
 *   /event set <id>       switch the event (/setevent <id> also works)
 *   /event start          play the event's start lines
 *   /event stop           stop the event
 *   /event reset          play the event's reset lines
 *   /event who            who is inside
 *   /event vote           open, close or cancel a vote / show what is open
 *   /event auto on|off    let votes and rounds run themselves
 *   /event twist <id>     force next round's twist (or: none | random)
 *   /event twists         list the twists
 *   /event stats [who]    wins, streak and the monthly race
 *   /event top            this month's leaderboard
 *   /event reload         reload the config
 *   /event platform       vote platform: tp | here | build | reset
 *   /event round, win     console only
 *
 * Private lobbies are a second, independent copy of all of this - see
 * Lobbies and Lobby.
 */
public final class QuavonexEvents extends JavaPlugin implements Listener, TabExecutor {

    /** Shared MiniMessage instance. */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Ordered. lower-cased id -> raw ConfigurationSection. */
    private final Map<String, ConfigurationSection> events = new LinkedHashMap<>();

    /** Tags the waiting rooms' text displays with their event id. */
    private NamespacedKey lobbyKey;

    /**
     * Set the first time reading the parkour plugin's sessions fails, so parkourFollow logs that
     * warning at most once per run and then quietly returns the fallback.
     */
    private boolean ipWarned;

    /**
     * The same once-only warning flag for parkourScore, kept apart so a failure in one reader does
     * not hide the warning of the other.
     */
    private boolean scoreWarned;

    /**
     * The main lobby's bossbar. It stays null until refreshDisplays first creates it and goes back
     * to null when the bossbar option is turned off, so every user checks it for null first.
     */
    private BossBar bar;

    /** Tags the hub sign's text display. */
    private NamespacedKey signKey;

    /** Tags the vote pads' text displays. */
    private NamespacedKey padKey;

    /**
     * Entity id of the hub sign that refreshSign spawned. onEntitiesLoad treats every other
     * display tagged with signKey as stale, and onDisable uses this id to remove the sign.
     */
    private UUID signId;

    /** Current event, auto flag and vote platform, kept across restarts. */
    private File stateFile;

    /** The main lobby's engine. */
    private Engine main;


    /**
     * Null until onEnable assigns it. That is why lobbyOf and engines tolerate a null value here.
     */
    private Lobbies lobbies;

    /**
     * Win records, streaks, the daily bonus and the monthly champion, read by award, statsOf, top
     * and info.
     */
    private Stats stats;

    /**
     * Per-round twists. award applies their prize multiplier in the main lobby only.
     */
    private Twists twists;

    /**
     * Ticked every server tick by a timer from onEnable and asked by info for a description of the
     * current event.
     */
    private Variants variants;

    /**
     * The vote, the auto flag and the vote pads. saveState writes the pads' placed platform into
     * state.yml.
     */
    private Vote vote;

    /**
     * Setup. Restores the saved state, creates missing worlds, registers the
     * listeners and commands, and starts the timers.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, so loadConfigData below
        // always has a file to read and an admin's edits are never overwritten.
        saveDefaultConfig();
        // These keys tag text displays in their persistent data so they can be found again after
        // restarts and chunk loads. They must exist before any display is spawned or scanned,
        // which is why they come first.
        signKey = new NamespacedKey(this, "sign");
        padKey = new NamespacedKey(this, "pad");
        lobbyKey = new NamespacedKey(this, "lobby");
        stateFile = new File(getDataFolder(), "state.yml");
        // Must run before the saved-event check below, which compares the restored id against the
        // freshly loaded table.
        loadConfigData();

        // A missing state file loads as an empty configuration. current is then null and auto
        // falls back to the config's vote.auto.
        final YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        // The second argument is null for the main engine. award and set treat an engine whose
        // lobby is null as the main one.
        main = new Engine(this, null);
        main.current = state.getString("current");

        lobbies = new Lobbies(this);
        stats = new Stats(this);
        twists = new Twists(this);
        twists.load();
        variants = new Variants(this);
        // A saved auto flag wins over vote.auto. A state file without the key uses the config
        // value, which defaults to true when unset.
        vote = new Vote(this, state.getBoolean("auto", getConfig().getBoolean("vote.auto", true)));
        // Restores a platform placed with /event platform here from the same state file.
        vote.pads().load(state);

        // A saved event that has since been removed from the config is dropped. Otherwise name()
        // and the displays would look up a section that no longer exists.
        if (main.current != null && !events.containsKey(main.current)) {
            main.current = null;
        }

        // Worlds created here through the console command still get the locator bar rule, through
        // onWorldLoad when they load.
        createMissingWorlds();

        // This class, the twists, the variants and the lobbies each listen for Bukkit events, so
        // all four are registered with this plugin as owner.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(twists, this);
        getServer().getPluginManager().registerEvents(variants, this);
        getServer().getPluginManager().registerEvents(lobbies, this);
        // requireNonNull makes startup fail at once when a command is missing from plugin.yml,
        // instead of failing later with a null pointer on first use.
        Objects.requireNonNull(getCommand("event")).setExecutor(this);
        Objects.requireNonNull(getCommand("setevent")).setExecutor(this);
        // /plobby is routed to the Lobbies object, not to onCommand below.
        Objects.requireNonNull(getCommand("plobby")).setExecutor(lobbies);

        // Delays are in ticks, 20 per second. The displays come at 40, the waiting rooms at 45 and
        // the lobby sweep at 50, all after this method returns.
        later(40L, this::refreshDisplays);
        // The locator bar rule, now and once more shortly after startup.
        for (final World w : Bukkit.getWorlds()) {
            locatorBar(w);
        }
        later(60L, () -> {
            for (final World w : Bukkit.getWorlds()) {
                locatorBar(w);
            }
        });
        later(45L, this::buildLobbies);
        // Players already online who are in no private lobby count as in the main lobby.
        later(50L, () -> {
            // This covers a plugin reload while players are online, because onJoin never fires for
            // them. Anyone not in a private lobby is counted as main lobby, even when
            // choose-on-join is on.
            for (final Player p : Bukkit.getOnlinePlayers()) {
                if (lobbyOf(p) == null) {
                    inMain.add(p.getUniqueId());
                }
                lobbies.giveItems(p);
            }
        });
        // Every timer starts after 100 ticks. Void rescue and score tracking run every 10 ticks,
        // twists, vote and lobbies every 20, variants every tick, and the pad and lobby scans
        // every 5.
        Bukkit.getScheduler().runTaskTimer(this, this::voidRescue, 100L, 10L);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // engines() is rebuilt on every run, so lobbies opened or closed since the last run
            // are picked up without re-registering anything.
            for (final Engine e : engines()) {
                e.trackScores();
            }
        }, 100L, 10L);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            twists.tick();
            vote.tick();
            lobbies.tick();
        }, 100L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, variants::tick, 100L, 1L);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            vote.scan();
            lobbies.scan();
        }, 100L, 5L);
    }

    /**
     * Each helper is null-checked because a failed onEnable can leave it unassigned, and this
     * still runs on shutdown.
     */
    @Override
    public void onDisable() {
        if (lobbies != null) {
            lobbies.closeAll();
        }
        if (twists != null) {
            twists.clear();
        }
        if (variants != null) {
            variants.roundOver();
        }
        if (vote != null) {
            vote.cancel();
            vote.pads().restore();
        }
        if (bar != null) {
            for (final Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
        }
        // Remove the hub sign and the waiting rooms' text displays.
        final Location loc = parseLoc(getConfig().getString("hub.sign-location"));
        // The sign is looked up in the world of the configured location, the same world
        // refreshSign used. The display is non-persistent, so removing it here takes it out of the
        // running server rather than from saved chunks.
        if (loc != null && signId != null && loc.getWorld().getEntity(signId) != null) {
            loc.getWorld().getEntity(signId).remove();
        }
        // The removal scan does not compare ids. It removes every lobby-tagged display in the
        // waiting rooms' shared world, so the first room found clears them all and later ids find
        // nothing left.
        for (final String id : events.keySet()) {
            final Location room = waitingRoom(id);
            if (room != null) {
                for (final TextDisplay t : room.getWorld().getEntitiesByClass(TextDisplay.class)) {
                    if (t.getPersistentDataContainer().has(lobbyKey, PersistentDataType.STRING)) {
                        t.remove();
                    }
                }
            }
        }
    }

    /**
     * Create any configured world that does not exist yet, through Multiverse,
     * as if someone had typed /mv create.
     */
    private void createMissingWorlds() {
        // create-worlds maps each world name to the generator type text passed to the create
        // command. Without that section nothing happens.
        final ConfigurationSection cw = getConfig().getConfigurationSection("create-worlds");
        if (cw == null) {
            return;
        }
        // Without that world plugin enabled the command would not exist, so the whole step is
        // skipped rather than failing once per world.
        if (!getServer().getPluginManager().isPluginEnabled("Multiverse-Core")) {
            return;
        }
        for (final String w : cw.getKeys(false)) {
            // Worlds already loaded are skipped, so a restart does not ask for them again.
            if (Bukkit.getWorld(w) != null)
                continue;
            getLogger().info("World '" + w + "' does not exist yet - creating it (" + cw.getString(w) + ")");
            try {
                // A missing value falls back to normal. For example, create-worlds with arena:
                // flat dispatches "mv create arena flat" as the console.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv create " + w + " " + cw.getString(w, "normal"));
            } catch (final Exception e) {
                getLogger().warning("Could not create world '" + w + "': " + e);
            }
        }
    }

    /** Re-read the file, the prefix, and every event listed in it. */
    private void loadConfigData() {
        // reloadConfig drops the cached copy, so edits made on disk since startup are seen by
        // everything read below.
        reloadConfig();
        // prefixText is static, so the new prefix applies to every later msg and prefix() call as
        // soon as this assignment runs.
        prefixText = getConfig().getString("prefix",
                "<dark_gray>[<aqua><bold>EVENTS</bold></aqua>]</dark_gray> ");
        // The table is rebuilt in full, so events deleted from the file disappear. onEnable and
        // /event reload then clear them from engines.
        events.clear();
        final ConfigurationSection section = getConfig().getConfigurationSection("events");
        if (section != null) {
            for (final String id : section.getKeys(false)) {
                // Ids are lower-cased so lookups from commands, which lower-case too, match
                // however the config spells them. Two keys that differ only in case collapse into
                // one entry: the first one's position with the later one's section.
                events.put(id.toLowerCase(Locale.ROOT), section.getConfigurationSection(id));
            }
        }
    }

    /** Write the running event, the auto flag and the vote platform to disk. */
    void saveState() {
        // A fresh YAML object is written each time, so any key not set here is dropped from
        // state.yml on the next save.
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("current", main.current);
        // With no vote object yet, auto is saved as false.
        yaml.set("auto", vote != null && vote.auto());
        // platform is written only while one is placed by command. After /event platform reset the
        // key disappears from the file, and the config position applies again after a restart.
        if (vote != null && vote.pads().placed() != null) {
            yaml.set("platform", vote.pads().placed());
        }
        try {
            // A failed write is only logged. The in-memory state is kept, and the next save tries
            // again.
            yaml.save(stateFile);
        } catch (final Exception e) {
            getLogger().warning("Could not save state: " + e.getMessage());
        }
    }

    Engine mainEngine() {
        return main;
    }

    Lobbies lobbies() {
        return lobbies;
    }

    /** Which private lobby holds this player, if any. */
    Lobby lobbyOf(final Player p) {
        // Null-safe, so listeners and commands that run before or after the lobbies exist can ask
        // without checks of their own.
        return lobbies == null ? null : lobbies.of(p);
    }

    /** The engine of this player's private lobby, or the main one. */
    Engine engineOf(final Player p) {
        // Every per-player handler routes through here: death, respawn, leave, world change and
        // win. A player in no private lobby, even one still choosing, falls back to the main
        // engine.
        final Lobby l = lobbyOf(p);
        return l == null ? main : l.engine;
    }

    /** The main engine and the engine of every open private lobby. */
    List<Engine> engines() {
        // The main engine is always first. Closed lobbies are left out, so the timers, win
        // lookups, /event round and inUse never reach them.
        final List<Engine> out = new ArrayList<>();
        out.add(main);
        if (lobbies != null) {
            for (final Lobby l : lobbies.all()) {
                if (!l.closed) {
                    out.add(l.engine);
                }
            }
        }
        return out;
    }

    /** Another engine running this event (unless it is instanced) or using overlapping worlds; null if none. */
    Engine inUse(final Engine me, final String id) {
        // An engine conflicts when it runs the same id and that id is not instanced, or when its
        // own current event's worlds overlap the worlds me reports for id. Example: main runs uhc
        // in world uhc. A lobby asking for uhc gets main back unless uhc has instances: true, and
        // an event listing uhc* clashes by world.
        final Set<String> mine = me.worldsOf(id);
        for (final Engine e : engines()) {
            // Engines with no current event are skipped before any world comparison, and me is
            // never compared with itself.
            if (e != me && e.current != null && ((e.current.equals(id) && !instanced(id))
                    || overlap(mine, e.worldsOf(e.current)))) {
                return e;
            }
        }
        return null;
    }

    /** Can several lobbies run this event at the same time? */
    boolean instanced(final String id) {
        return event(id) != null && event(id).getBoolean("instances", false);
    }

    /** Do two world lists share a world? A trailing * matches any name with that prefix. */
    private static boolean overlap(final Set<String> a, final Set<String> b) {
        // Worked example: a = {arena*} and b = {arena_2} have no exact match, but px is "arena"
        // and arena_2 starts with it, so the result is true. A bare * has an empty prefix and
        // matches any name, a star may sit on either side, and an empty set never overlaps.
        for (final String x : a) {
            for (final String y : b) {
                if (x.equals(y))
                    return true;
                final String px = x.endsWith("*") ? x.substring(0, x.length() - 1) : null, py = y.endsWith("*")
                        ? y.substring(0, y.length() - 1)
                        : null;
                if (px != null && y.startsWith(px))
                    return true;
                if (py != null && x.startsWith(py))
                    return true;
            }
        }
        return false;
    }

    /** May private lobbies run this event? Yes unless the config says otherwise. */
    boolean privateAllowed(final String id) {
        // Unknown ids are never allowed, because the null check comes before the private flag. A
        // configured event without the key is allowed.
        return event(id) != null && event(id).getBoolean("private", true);
    }

    /** The menu icon: the configured one, else a default by id. */
    Material icon(final String id) {
        // An icon that matches no material, or an unknown id, falls through to the defaults by id
        // below.
        final Material m = event(id) == null ? null
                : Material.matchMaterial(event(id).getString("icon", ""));
        if (m != null) {
            return m;
        }
        // The fallback matches only the exact lower-case id, so an event under any other id shows
        // paper.
        return switch (id) {
            case "manhunt", "manhunt_infection", "manhunt_assassin" -> Material.COMPASS;
            case "uhc" -> Material.GOLDEN_APPLE;
            case "bingo" -> Material.FILLED_MAP;
            case "deathswap" -> Material.ENDER_PEARL;
            case "tntrun" -> Material.TNT;
            case "hideandseek" -> Material.SPYGLASS;
            case "parkour" -> Material.FEATHER;
            case "blockshuffle" -> Material.GRASS_BLOCK;
            case "itemrace" -> Material.CHEST;
            case "murdermystery" -> Material.IRON_SWORD;
            case "survivalgames" -> Material.BOW;
            case "buildbattle" -> Material.BRICKS;
            case "spleef" -> Material.DIAMOND_SHOVEL;
            case "sumo" -> Material.SLIME_BALL;
            case "snowball" -> Material.SNOWBALL;
            case "maceroulette" -> Material.MACE;
            default -> Material.PAPER;
        };
    }

    /** The event's display name (for chat and bossbars). */
    Component name(final String id) {
        // Precondition: id must be in the table. The display name defaults to the raw id when the
        // section has no name.
        return MM.deserialize(events.get(id).getString("name", id));
    }

    /** The config section of an event; null for an unknown id. */
    ConfigurationSection event(final String id) {
        return id == null ? null : events.get(id);
    }

    /** Every configured event id, in config order. */
    Set<String> eventIds() {
        // Returns the map's live key view, in config order. It reflects a later reload, and
        // removing from it would remove events too.
        return events.keySet();
    }

    /** Send a MiniMessage line, prefixed. */
    void tell(final CommandSender sender, final String mini) {
        msg(sender, mini);
    }

    /** Send a Component line, prefixed. */
    void tell(final CommandSender sender, final Component c) {
        msg(sender, c);
    }

    /** Does this event get a waiting room? */
    boolean hasLobby(final String id) {
        return event(id) != null && event(id).getBoolean("lobby", false);
    }

    /** Does this event have start lines, or is it an elimination event? */
    boolean hasStart(final String id) {
        // Elimination events count as having a start even without start lines.
        return event(id) != null && (!event(id).getStringList("start").isEmpty()
                || event(id).getBoolean("elimination", false));
    }

    /** Does this event loop? By default only when it has no start. */
    boolean loops(final String id) {
        // Example: an event with no start lines and no elimination flag loops unless loops: false
        // is set. One with start lines does not loop unless loops: true is set.
        return event(id) != null && event(id).getBoolean("loops", !hasStart(id));
    }

    /** Players needed for this event. */
    int minPlayers(final String id) {
        // Lookup order is the event's min-players, then vote.min-players, then 2. An unknown id
        // also gets 2.
        return event(id) == null ? 2 : event(id).getInt("min-players", getConfig().getInt("vote.min-players", 2));
    }

    Vote vote() {
        return vote;
    }

    Twists twists() {
        return twists;
    }

    Variants variants() {
        return variants;
    }

    Stats stats() {
        return stats;
    }

    String current() {
        return main.current;
    }

    // Shortcuts to the main engine's state.

    boolean started() {
        // These shortcuts read straight from the main engine's fields. Private lobbies are reached
        // through engineOf and engines instead.
        return main.started;
    }

    boolean roundWon() {
        return main.roundWon;
    }

    LinkedHashSet<UUID> picked() {
        return main.picked;
    }

    Set<Player> participants(final String id) {
        return main.participants(id);
    }

    boolean inWorlds(final String id, final World w) {
        return main.inWorlds(id, w);
    }

    int waiting(final String id) {
        return main.waiting(id);
    }

    boolean isWaiting(final Player p, final String id) {
        return main.isWaiting(p, id);
    }

    /** Players who are in the main lobby. */
    private final Set<UUID> inMain = new HashSet<>();

    /**
     * @return true when joining players pick between the main lobby and private lobbies.
     */
    private boolean chooseOnJoin() {
        // With choice on, a player counts as main lobby only after being added to inMain. With it
        // off, or with private lobbies disabled, everyone outside a private lobby is in the main
        // lobby.
        return getConfig().getBoolean("private-lobbies.choose-on-join", true) && lobbies.enabled();
    }

    /** Is the player in the main lobby? */
    boolean inMainLobby(final Player p) {
        // Players in a private lobby are never in the main lobby, whatever inMain holds.
        return lobbyOf(p) == null && (!chooseOnJoin() || inMain.contains(p.getUniqueId()));
    }

    /** A player who has not picked a lobby yet. */
    boolean choosing(final Player p) {
        // When choice is on, this is exactly the players outside private lobbies whom inMainLobby
        // rejects.
        return chooseOnJoin() && lobbyOf(p) == null && !inMain.contains(p.getUniqueId());
    }

    /**
     * Into the main lobby. A player in a private lobby leaves it instead.
     */
    void enterMain(final Player p, final boolean tell) {
        // A player in a private lobby is sent out through lobbies.leave and returns here without
        // touching inMain, items or bar.
        if (lobbyOf(p) != null) {
            lobbies.leave(p, true);
            return;
        }
        // add returns false when the id is already there. A repeat call then refreshes the items
        // and bar but skips the message and vote.joined, as does a call with tell false.
        final boolean was = inMain.add(p.getUniqueId());
        lobbies.giveItems(p);
        updateBar(p);
        if (!was || !tell) {
            return;
        }
        // The message is chosen in order: an open vote first, then whether an event is set, then
        // the wait for enough players.
        msg(p,
                vote.open()
                        ? "<aqua>You're in the main lobby.</aqua> <gray>A vote is on - walk onto a pad.</gray>"
                        : main.current != null
                                ? "<aqua>You're in the main lobby.</aqua> <gray>Use /event join for what's on, or wait for the next vote.</gray>"
                                : "<aqua>You're in the main lobby.</aqua> <gray>The next vote starts once enough players are here.</gray>");
        vote.joined(p);
    }

    /** Drop the player from the main lobby and the vote. */
    void leftMain(final Player p) {
        // Removing an id that is not in the set does nothing, so this is harmless for a player who
        // never chose the main lobby.
        inMain.remove(p.getUniqueId());
        vote.forget(p);
    }

    /** How many are in the main lobby. */
    int mainOnline() {
        // Counts only online players and goes through inMainLobby, so it follows the
        // choose-on-join rule.
        int n = 0;
        for (final Player p : Bukkit.getOnlinePlayers())
            if (inMainLobby(p))
                n++;
        return n;
    }

    /** Set the main lobby's event to the vote's winner. */
    void voteSet(final String id) {
        // Unlike /event set, this skips the inUse check in set() and hands the vote's winner
        // straight to the main engine.
        main.set(Bukkit.getConsoleSender(), id);
    }

    /** Start the main lobby's event, if one is set. */
    void autoStart() {
        // The same engine action as staff typing /event start, with the console as sender. It does
        // nothing when no event is set.
        if (main.current != null) {
            main.action(Bukkit.getConsoleSender(), "start");
        }
    }

    /**
     * Stop the main lobby's event, clear it, and run its reset lines
     * afterwards if it was played.
     */
    void autoEnd() {
        if (main.current == null) {
            return;
        }
        // id and played are read before stopping, because the callback runs later and main.current
        // may have changed by then.
        final String id = main.current;
        final boolean played = main.playedSinceSet;
        main.stopEvent(Bukkit.getConsoleSender(), id, () -> {
            // Another event was set in the meantime.
            if (!id.equals(main.current)) {
                return;
            }
            main.switchTo(Bukkit.getConsoleSender(), null);
            // An event removed from the config by a reload meanwhile has no reset lines, so
            // nothing runs.
            final List<String> reset = events.containsKey(id)
                    ? events.get(id).getStringList("reset")
                    : List.of();
            // Unplayed, or reset turned off - leave the world alone.
            if (played && !reset.isEmpty() && getConfig().getBoolean("vote.reset-after", true)) {
                // Reset lines run 40 ticks after the switch, as the console, and are tagged with
                // the old id.
                later(40L, () -> main.runLines(reset, Bukkit.getConsoleSender(), null, id));
            }
        });
    }

    /** The clock ran out on the runners. */
    void timeUpForRunners(final String id) {
        main.timeUpForRunners(id);
    }

    NamespacedKey padKey() {
        return padKey;
    }

    /** Default prefix; the real one comes from the config ({@code prefix:} at the top). */
    static volatile String prefixText = "<dark_gray>[<aqua><bold>EVENTS</bold></aqua>]</dark_gray> ";

    /**
     * Parsed on every call, so a reload changes the prefix immediately. The field is volatile, so
     * a new value is seen by every thread that reads it.
     */
    static Component prefix() {
        return MM.deserialize(prefixText);
    }

    /** Send a system message with the shared prefix. */
    private void msg(final CommandSender sender, final String mini) {
        // Every chat line from this class goes through here or its Component twin, so all of them
        // carry the same prefix.
        sender.sendMessage(prefix().append(MM.deserialize(mini)));
    }

    private void msg(final CommandSender sender, final Component c) {
        sender.sendMessage(prefix().append(c));
    }

    /** Run on the main thread after the given ticks (at least one). */
    void later(final long ticks, final Runnable r) {
        // Math.max raises a delay of 0 or less to one tick.
        Bukkit.getScheduler().runTaskLater(this, r, Math.max(1L, ticks));
    }

    /** Parse a location spec ("world" or "world;x;y;z[;yaw;pitch]"); null if blank or the world is missing. */
    Location parseLoc(final String spec) {
        // Example: "world;10;64;-5" is x 10, y 64, z -5 with yaw and pitch 0, and "world" alone is
        // the world spawn moved to the middle of its block. A fifth part without a sixth is
        // ignored, and a number that does not parse throws NumberFormatException to the caller.
        if (spec == null || spec.isBlank()) {
            return null;
        }
        final String[] p = spec.split(";");
        final World w = Bukkit.getWorld(p[0].trim());
        if (w == null) {
            return null;
        }
        if (p.length < 4) {
            return w.getSpawnLocation().add(0.5, 0, 0.5);
        }
        final Location l = new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
        if (p.length >= 6) {
            l.setYaw(Float.parseFloat(p[4]));
            l.setPitch(Float.parseFloat(p[5]));
        }
        return l;
    }

    /** The {@code hub.location} from config.yml. */
    Location hub() {
        // Null when hub.location is unset or its world is not loaded. void rescue and the join
        // teleport then do nothing.
        return parseLoc(getConfig().getString("hub.location"));
    }

    /** Is the player in the hub world? */
    boolean inHub(final Player p) {
        // Compared by world name, case ignored, against hub.world (default "world"), not against
        // the world of hub.location.
        return p.getWorld().getName().equalsIgnoreCase(getConfig().getString("hub.world", "world"));
    }

    /**
     * Are they where the hub items live? The hub world, or the world of the
     * private lobby they are in.
     */
    boolean atHome(final Player p) {
        // The hub world counts for everyone. A lobby's own world counts only for its members.
        if (inHub(p))
            return true;
        final Lobby l = lobbyOf(p);
        return l != null && l.inWorld(p);
    }

    /**
     * Load or create a private lobby's world: empty, no structures, peaceful,
     * frozen at noon.
     */
    World lobbyWorld(final String name) {
        // The generator turns off every vanilla generation stage, so new chunks come out empty.
        // createWorld loads a world of that name instead when one already exists on disk.
        final World w = new WorldCreator(name)
                .environment(World.Environment.NORMAL).generateStructures(false)
                .generator(new ChunkGenerator() {

                    @Override
                    public boolean shouldGenerateNoise() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateSurface() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateBedrock() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateCaves() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateDecorations() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateMobs() {
                        return false;
                    }

                    @Override
                    public boolean shouldGenerateStructures() {
                        return false;
                    }
                }).createWorld();
        if (w == null) {
            getLogger().warning("Could not make the private lobby world " + name);
            return null;
        }
        // The rules are applied on every load, so a world reopened from disk gets the same frozen,
        // peaceful state again.
        w.setDifficulty(Difficulty.PEACEFUL);
        w.setGameRule(GameRules.ADVANCE_TIME, false);
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        w.setGameRule(GameRules.SPAWN_MOBS, false);
        w.setGameRule(GameRules.SPAWN_MONSTERS, false);
        w.setGameRule(GameRules.FALL_DAMAGE, false);
        w.setGameRule(GameRules.KEEP_INVENTORY, true);
        w.setGameRule(GameRules.SHOW_ADVANCEMENT_MESSAGES, false);
        // 6000 ticks is noon in the day cycle, and with time advance off it stays there.
        w.setTime(6000L);
        // Spawn sits one block above private-lobbies.y (default 150), at x 0 and z 0.
        w.setSpawnLocation(0, getConfig().getInt("private-lobbies.y", 150) + 1, 0);
        getLogger().info("Private lobby world " + name + " ready");
        return w;
    }

    /**
     * The worlds an event uses: its {@code worlds} list and the world of its
     * join teleport, lower-cased. The hub world is never counted.
     */
    Set<String> worldsOf(final String id) {
        // Example: worlds [UHC, uhc_nether] with join.teleport "uhc;0;80;0" gives {uhc,
        // uhc_nether}. A teleport into the hub world adds nothing, because the hub name is removed
        // last.
        final Set<String> out = new HashSet<>();
        final ConfigurationSection e = events.get(id);
        if (e == null)
            return out;
        for (final String w : e.getStringList("worlds"))
            out.add(w.toLowerCase(Locale.ROOT));
        final String tp = e.getString("join.teleport");
        if (tp != null && !tp.isBlank())
            out.add(tp.split(";")[0].trim().toLowerCase(Locale.ROOT));
        out.remove(getConfig().getString("hub.world", "world").toLowerCase(Locale.ROOT));
        return out;
    }

    /** Does this event keep someone inside when they disconnect? */
    boolean keepsPlayersOnQuit(final String id) {
        // An explicit rejoin setting wins. Otherwise an event keeps players only if it teleports
        // them on join and runs no join commands. Unknown ids keep nobody.
        final ConfigurationSection e = events.get(id);
        if (e == null)
            return false;
        if (e.isSet("rejoin"))
            return e.getBoolean("rejoin");
        return e.isSet("join.teleport") && e.getStringList("join.commands").isEmpty();
    }

    /**
     * Both lists are read from player metadata under fixed keys and are empty when nothing is
     * stored there.
     */
    static List<UUID> party(final Player p) {
        return uuids(p, "shottycore-party");
    }

    static List<UUID> friends(final Player p) {
        return uuids(p, "shottycore-friends");
    }

    @SuppressWarnings("unchecked")
    private static List<UUID> uuids(final Player p, final String key) {
        // The first metadata value holding a collection with at least one UUID wins. Other
        // elements are skipped, and a value without any UUID moves on to the next value.
        for (final MetadataValue v : p.getMetadata(key)) {
            if (v.value() instanceof final Collection<?> list && !list.isEmpty()) {
                final List<UUID> out = new ArrayList<>();
                for (final Object o : list)
                    if (o instanceof final UUID id)
                        out.add(id);
                if (!out.isEmpty())
                    return out;
            }
        }
        return List.of();
    }

    /**
     * Run one configured line, logging it first so the console shows exactly
     * what is being run.
     *
     * @param runner whoever should execute it
     * @param who    name for the log
     * @param cmd    the command, no leading slash
     * @param grant  permissions the player holds only while the line runs; null for none
     */
    void dispatch(final CommandSender runner, final String who, final String cmd, final String grant) {
        // Logged before running, so the line shows in the console even when it throws.
        getLogger().info("[" + who + "] " + cmd);
        final List<PermissionAttachment> held = new ArrayList<>();
        try {
            // Nodes the player already has are skipped, so no attachment is added for them and
            // none is removed later. A grant of "a.b, c.d" splits on commas and spaces into two
            // nodes.
            if (grant != null && runner instanceof final Player p) {
                // Temporary attachments, removed again in finally.
                for (final String node : grant.split("[,\\s]+")) {
                    if (!node.isBlank() && !p.hasPermission(node)) {
                        held.add(p.addAttachment(this, node, true));
                    }
                }
            }
            // With a grant, plugin commands are executed directly from the command map.
            final String[] words = cmd.trim().split(" +");
            // Example: "warp arena" with a grant looks up "warp". If a plugin owns it, execute
            // gets ["arena"] while the temporary permissions are in place. Without a grant, or for
            // a command no plugin owns, the whole line goes through dispatchCommand.
            final Command known = grant == null ? null : Bukkit.getCommandMap().getCommand(words[0].toLowerCase(Locale.ROOT));
            if (known instanceof PluginIdentifiableCommand) {
                known.execute(runner, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
            Bukkit.dispatchCommand(runner, cmd);
        } catch (final Exception ex) {
            getLogger().warning("Command failed (" + cmd + "): " + ex);
        } finally {
            // Runs after an early return or an exception too, so a grant never outlasts its line.
            // A failing removal is swallowed so the remaining attachments are still removed.
            for (final PermissionAttachment attachment : held) {
                try {
                    attachment.remove();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * What joining players should follow in the parkour plugin (IP), read by
     * reflection: the lead's name when their session takes other players, else
     * the name of the lead's mode, else the fallback.
     */
    String parkourFollow(final Player lead, final String fallback) {
        // Every class and member is looked up by name through the plugin's own class loader, so
        // this compiles and loads without that plugin as a dependency.
        final Plugin ip = Bukkit.getPluginManager().getPlugin("IP");
        if (ip == null)
            return fallback;
        try {
            final ClassLoader cl = ip.getClass().getClassLoader();
            final Class<?> users = Class.forName("dev.efnilite.ip.player.ParkourUser", true, cl);
            final Object user = users.getMethod("getUser", Player.class).invoke(null, lead);
            if (user == null)
                return fallback;
            // Follows the user's public session field, then the session's generator, then the
            // generator's mode. A missing generator leaves the mode null.
            final Object session = users.getField("session").get(user);
            final Object generator = session.getClass().getField("generator").get(session);
            final Object mode = generator == null ? null
                    : generator.getClass().getMethod("getMode").invoke(generator);
            final boolean open = (Boolean) session.getClass().getMethod("isAcceptingPlayers").invoke(session);
            final boolean shared = mode != null
                    && Class.forName("dev.efnilite.ip.mode.MultiMode", true, cl).isInstance(mode);
            // A session open to others, or a mode of the multi-player class, means joiners follow
            // the lead by player name.
            if (open || shared)
                return lead.getName();
            // Otherwise the mode's name is used, or the fallback when there is no mode or the name
            // comes back empty.
            final String name = mode == null ? ""
                    : String.valueOf(Class.forName("dev.efnilite.ip.mode.Mode", true, cl).getMethod("getName").invoke(mode));
            return name.isEmpty() ? fallback : name;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Warned once; after that every join quietly gets the fallback.
            if (!ipWarned) {
                ipWarned = true;
                getLogger()
                        .warning("Could not read the parkour plugin's sessions, so joining players get the default mode: " + e);
            }
            return fallback;
        }
    }

    /** The player's current parkour score, or null. */
    Integer parkourScore(final Player p) {
        // Returns null instead of throwing when the plugin is absent or disabled, the user is not
        // a ParkourPlayer, or there is no session or generator.
        final Plugin ip = Bukkit.getPluginManager().getPlugin("IP");
        if (ip == null || !ip.isEnabled())
            return null;
        try {
            final ClassLoader cl = ip.getClass().getClassLoader();
            final Class<?> users = Class.forName("dev.efnilite.ip.player.ParkourUser", true, cl);
            final Object user = users.getMethod("getUser", Player.class).invoke(null, p);
            if (user == null || !Class.forName("dev.efnilite.ip.player.ParkourPlayer", true, cl).isInstance(user))
                return null;
            final Object session = users.getField("session").get(user);
            final Object generator = session == null ? null : session.getClass().getField("generator").get(session);
            // score is read through field(), which climbs the superclasses and reaches private
            // fields. A value that is not a Number gives null.
            return generator == null ? null : field(generator, "score") instanceof final Number n ? n.intValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!scoreWarned) {
                scoreWarned = true;
                getLogger().warning("Could not read parkour scores, so parkour has no winner: " + e);
            }
            return null;
        }
    }

    /** Read a field by name, looking through the superclasses too. */
    private static Object field(Object o, final String name) throws ReflectiveOperationException {
        // Walks from the object's own class up to Object. The first class that declares the name
        // wins, so a subclass field hides a parent field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (final NoSuchFieldException next) {
                // keep climbing
            }
        }
        // Reached only when no class in the chain declares the name. The callers' catch turns this
        // into their null or fallback result.
        throw new NoSuchFieldException(name);
    }

    /** How this event decides a winner. */
    String winMode(final String id) {
        // Example: an event with elimination: true and no win key gives last-alive, one with
        // neither gives plugin, and win: Points gives points. Unknown or null ids also give
        // plugin.
        final ConfigurationSection e = id == null ? null : events.get(id);
        if (e == null)
            return "plugin";
        return e.getString("win", e.getBoolean("elimination", false) ? "last-alive" : "plugin")
                .toLowerCase(Locale.ROOT);
    }

    private String money(final int amount) {
        // The symbol goes before the number, so 25 with the default symbol reads $25.
        return getConfig().getString("rewards.currency-symbol", "$") + amount;
    }

    /** What winning pays per opponent; empty when rewards are off. */
    private String prizeLine() {
        // Used by the waiting room displays and by info. Both callers check for the empty string
        // and then show nothing.
        if (!getConfig().getBoolean("rewards.enabled", true)) {
            return "";
        }
        return "<gold>Win: " + money(getConfig().getInt("rewards.per-opponent", 25))
                + " for every player you beat</gold>";
    }

    /**
     * {@code /event win <player...> [--players N] [--event <id>]}: pay out a
     * round for the named winners. --players is how many played; without it
     * the engine decides. Offline players who have been on the server count too.
     */
    private void win(final CommandSender sender, final String[] args) {
        // players stays -1 unless a --players value parses, which leaves the count to the engine.
        // A value that fails to parse is ignored the same way.
        String id = null;
        int players = -1;
        final List<String> names = new ArrayList<>();
        // Flags may appear anywhere among the names. A flag with no value after it is taken as a
        // name, which then fails the player lookup and is logged as ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--players") && i + 1 < args.length) {
                try {
                    players = Integer.parseInt(args[++i].trim());
                } catch (final NumberFormatException ignored) {}
            } else if (args[i].equalsIgnoreCase("--event") && i + 1 < args.length) {
                id = args[++i].toLowerCase(Locale.ROOT);
            } else if (!args[i].isBlank()) {
                names.add(args[i].trim());
            }
        }
        if (names.isEmpty()) {
            msg(sender, "<gray>Usage: /event win <player...> [--players <how many played>] [--event <id>]</gray>");
            return;
        }
        // Keyed by UUID in the order given, so a winner named twice is paid once.
        final Map<UUID, String> who = new LinkedHashMap<>();
        // The engine of the first online winner who is in the event.
        Engine engine = null;
        for (final String n : names) {
            final Player p = Bukkit.getPlayerExact(n);
            if (p != null) {
                who.put(p.getUniqueId(), p.getName());
                final Engine e = engineOf(p);
                final String of = e.eventOf(p);
                // The first online winner picks the engine when they are in an event, when no
                // event was named, or when their engine runs the named one. Without --event, that
                // winner's own event becomes id.
                if (engine == null && (of != null || id == null || id.equals(e.current))) {
                    engine = e;
                    if (id == null) {
                        id = of;
                    }
                }
                continue;
            }
            // Offline names resolve only from the server's cache, never by a remote lookup.
            final OfflinePlayer o = Bukkit.getOfflinePlayerIfCached(n);
            if (o != null && o.getName() != null) {
                who.put(o.getUniqueId(), o.getName());
                continue;
            }
            getLogger().warning("A win for " + n + " was ignored - no such player has been on this server.");
        }
        // No named player found it: use the engine running the event.
        if (engine == null && id != null) {
            for (final Engine e : engines()) {
                if (id.equals(e.current)) {
                    engine = e;
                    break;
                }
            }
        }
        // Falls back to the main engine, and then to its current event when none was named or
        // found.
        if (engine == null) {
            engine = main;
        }
        if (id == null) {
            id = engine.current;
        }
        // Stops when no name resolved, no event is known, or the id is not in the config.
        if (who.isEmpty() || id == null || !events.containsKey(id)) {
            msg(sender, "<red>Nothing to pay: unknown player or event.</red>");
            return;
        }
        engine.win(sender, id, who, players);
    }

    /**
     * Pay out a finished round. {@code total} is how many played; every winner
     * gets the per-opponent prize for the others, times the twist and the
     * champion bounty, plus streak and daily bonuses, capped at rewards.max.
     */
    void award(final Engine engine, final String id, final Map<UUID, String> winners, final int total, final Map<UUID, String> played) {
        // beaten counts the players who did not win. Example: total 8 with 2 winners gives 6. A
        // total no larger than the winner count gives 0, which goes to the no-prize branch below.
        final int beaten = Math.max(0, total - winners.size());
        final String label = MM.stripTags(events.get(id).getString("name", id));
        // where is empty for the main engine and names the private lobby otherwise, so log lines
        // say where the round was played.
        final String where = engine.lobby == null ? "" : " in " + engine.lobby.title();
        if (beaten <= 0) {
            getLogger().info(label + where + " won by " + String.join(", ", winners.values())
                    + " - nobody beaten, no prize");
            for (final UUID u : winners.keySet()) {
                final Player p = Bukkit.getPlayer(u);
                if (p != null) {
                    msg(p, "<gray>You won! No prize this time - it pays for every other player you beat.</gray>");
                }
            }
            return;
        }
        // The bounty applies when the champion played and did not win.
        final Map<UUID, String> all = new LinkedHashMap<>(played);
        // all is everyone who took part: the players who played plus the winners. A winner missing
        // from played still counts for the bounty check and for stats.record.
        all.putAll(winners);
        final UUID champ = stats.champion();
        // Example: the champion played and lost and someone else won, so the bounty is on and the
        // prize doubles with the default multiplier of 2.0. It is off when the champion won or did
        // not play.
        final boolean bounty = champ != null && all.containsKey(champ) && !winners.containsKey(champ)
                && getConfig().getBoolean("bounty.enabled", true);
        // Twists only apply in the main lobby.
        final Twists.Twist twist = engine.main() ? twists.active(id) : null;
        // Multipliers stack. A twist of ×1.5 together with the bounty's ×2 gives ×3.
        final double mult = (twist == null ? 1.0 : twist.multiplier())
                * (bounty ? getConfig().getDouble("bounty.multiplier", 2.0) : 1.0);
        final int base = getConfig().getInt("rewards.per-opponent", 25) * beaten;
        // Example: the default 25 per opponent with 6 beaten gives a base of 150. At ×3 the prize
        // is 450, rounded to the nearest whole amount.
        final int prize = (int) Math.round(base * mult);
        // Streaks are recorded once for the whole round, before anyone is paid. A winner missing
        // from the returned map counts as streak 1.
        final Map<UUID, Integer> streaks = stats.record(winners, all);
        final int max = getConfig().getInt("rewards.max", 500);
        final int perStreak = getConfig().getInt("streaks.bonus-per-win", 25);
        final int streakMax = getConfig().getInt("streaks.max-bonus", 200);
        final int daily = getConfig().getInt("daily.bonus", 50);
        final String template = getConfig().getString("rewards.command", "gamewin {event} {player} {amount} {label}");
        if (bounty) {
            engine.announce(prefix().append(MM.deserialize("<gold>\ud83d\udc51</gold> <white>"
                    + String.join(", ", winners.values()) + "</white> <yellow>beat this month's champion</yellow> <white>"
                    + stats.name(champ) + "</white><yellow> - double prize!</yellow>")));
        }
        for (final Map.Entry<UUID, String> w : winners.entrySet()) {
            final Player p = Bukkit.getPlayer(w.getKey());
            final int streak = streaks.getOrDefault(w.getKey(), 1);
            // The streak bonus starts with the second win in a row.
            final int streakBonus = getConfig().getBoolean("streaks.enabled", true) ? Math.min(streakMax, perStreak
                            * Math.max(0, streak - 1))
                    : 0;
            // takeDaily is called only when daily bonuses are on, because && stops at false. It is
            // asked once for each winner.
            final int dailyBonus = getConfig().getBoolean("daily.enabled", true) && stats.takeDaily(w.getKey())
                    ? daily
                    : 0;
            // Example: a prize of 450 plus a streak bonus of 50 plus a daily bonus of 50 makes
            // 550, cut to the default cap of 500.
            final int amount = Math.min(max, prize + streakBonus + dailyBonus);
            getLogger().info(label + where + " won by " + w.getValue() + ": " + beaten + " beaten, "
                    + money(amount) + " (base " + base + (mult != 1.0 ? " \u00d7" + Twists.trim(mult) : "")
                    + ", streak " + streak + " +" + streakBonus + ", daily +" + dailyBonus + ")");
            // The streak announcement goes out even when rewards are off or the amount is 0.
            if (streak >= getConfig().getInt("streaks.announce-from", 3)) {
                engine.announce(prefix().append(MM.deserialize("<gold>\ud83d\udd25</gold> <white>" + w.getValue()
                        + "</white> <yellow>has won " + streak + " in a row!</yellow>")));
            }
            // With rewards off, or an amount of 0, no command runs and the winner gets no
            // breakdown, although stats were already recorded above.
            if (getConfig().getBoolean("rewards.enabled", true) && amount > 0) {
                // The placeholders are plain text replacements. For example, the default template
                // with event uhc, winner SomePlayer and amount 150 becomes "gamewin uhc SomePlayer
                // 150" followed by the stripped label.
                final String cmd = template.replace("{event}", id).replace("{player}", w.getValue())
                        .replace("{uuid}", w.getKey().toString()).replace("{amount}", String.valueOf(amount)).replace("{beaten}",
                                String.valueOf(beaten)).replace("{label}", label);
                // Runs as the console with no grant, so it always goes through dispatchCommand.
                dispatch(Bukkit.getConsoleSender(), "prize", cmd, null);
                // Offline winners are still paid by the command but get no message.
                if (p == null)
                    continue;
                // Tell the winner how the amount was made up.
                final StringBuilder why = new StringBuilder("<gray>" + money(base) + " for beating " + beaten
                        + " player" + (beaten == 1 ? "" : "s"));
                if (twist != null && twist.multiplier() != 1.0) {
                    why.append(", \u00d7").append(Twists.trim(twist.multiplier())).append(" for ").append(MM.stripTags(twist.name()));
                }
                if (bounty) {
                    why.append(", \u00d7").append(Twists.trim(getConfig().getDouble("bounty.multiplier", 2.0)))
                            .append(" champion bounty");
                }
                if (streakBonus > 0) {
                    why.append(", +").append(money(streakBonus)).append(" for ").append(streak).append(" in a row");
                }
                if (dailyBonus > 0) {
                    why.append(", +").append(money(dailyBonus)).append(" first win today");
                }
                // The cap note appears only when the cap actually cut the sum, not when the sum
                // just equals max.
                if (amount == max && prize + streakBonus + dailyBonus > max) {
                    why.append(" (capped at ").append(money(max)).append(")");
                }
                final String paidTo = getConfig().getString("rewards.paid-to", "").strip();
                // paid-to is escaped, so its text shows literally instead of being read as
                // MiniMessage tags.
                why.append(".").append(paidTo.isEmpty() ? "" : " " + MM.escapeTags(paidTo)).append("</gray>");
                msg(p, "<gold><bold>+" + money(amount) + "</bold></gold> " + why);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDragon(final EntityDeathEvent e) {
        // Only dragon deaths matter. Every engine hears of one, together with the world it died
        // in.
        if (!(e.getEntity() instanceof EnderDragon)) {
            return;
        }
        for (final Engine en : engines()) {
            en.dragonDied(e.getEntity().getWorld());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPickedDeath(final PlayerDeathEvent e) {
        // Runs alongside onDeath, which listens to the same event at the same priority. Both go to
        // the player's own engine.
        engineOf(e.getEntity()).pickedDied(e.getEntity());
    }

    /** Ids of the events with {@code lobby: true}. */
    private List<String> lobbyEvents() {
        // Config order decides each room's index, so adding or reordering lobby events earlier in
        // the file moves later rooms along x.
        final List<String> out = new ArrayList<>();
        for (final Map.Entry<String, ConfigurationSection> e : events.entrySet()) {
            if (e.getValue().getBoolean("lobby", false)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * One waiting room per lobby event, in a row along x. Null for an event
     * without one, or when the world is missing.
     */
    Location waitingRoom(final String id) {
        // Example with the defaults: the third lobby event has index 2, and spacing 32 puts it at
        // x 200 + 64 + 0.5 = 264.5, y 151, z 0.5.
        final int index = id == null ? -1 : lobbyEvents().indexOf(id);
        // lobbies.world falls back to hub.world, and that to "world".
        final World w = Bukkit.getWorld(getConfig().getString("lobbies.world", getConfig().getString("hub.world", "world")));
        if (index < 0 || w == null) {
            return null;
        }
        // Spacing below 16 is raised to 16, which is wider than the 11-block room, so rooms never
        // touch.
        final int spacing = Math.max(16, getConfig().getInt("lobbies.spacing", 32));
        return new Location(w, getConfig().getInt("lobbies.x", 200) + index * spacing + 0.5,
                getConfig().getInt("lobbies.y", 150) + 1, getConfig().getInt("lobbies.z", 0) + 0.5, 0, 0);
    }

    /**
     * Build the waiting rooms that are missing and put up their text displays.
     */
    private void buildLobbies() {
        for (final String id : lobbyEvents()) {
            final Location at = waitingRoom(id);
            if (at == null) {
                continue;
            }
            final World w = at.getWorld();
            // fy is the floor level, one block below the standing point that waitingRoom returns.
            final int cx = at.getBlockX(), fy = at.getBlockY() - 1, cz = at.getBlockZ();
            // Keep the room's chunk loaded.
            w.addPluginChunkTicket(cx >> 4, cz >> 4, this);
            // Only built when the centre lantern is missing.
            if (w.getBlockAt(cx, fy, cz).getType() != Material.SEA_LANTERN) {
                // The floor is 11 by 11 blocks. Lanterns go where both offsets are -3, 0 or 3,
                // which makes nine, including the centre one checked above to tell whether the
                // room is built.
                for (int x = -5; x <= 5; x++) {
                    for (int z = -5; z <= 5; z++) {
                        final boolean edge = Math.abs(x) == 5 || Math.abs(z) == 5;
                        final boolean light = x % 3 == 0 && z % 3 == 0 && !edge;
                        w.getBlockAt(cx + x, fy, cz + z).setType(light ? Material.SEA_LANTERN : Material.SMOOTH_QUARTZ,
                                false);
                        // Glass walls, air inside.
                        for (int y = 1; y <= 4; y++) {
                            // Passing false skips physics updates, so nearby sand or water does
                            // not react while the room is placed block by block.
                            w.getBlockAt(cx + x, fy + y, cz + z).setType(edge ? Material.GLASS : Material.AIR, false);
                        }
                        // Barrier roof.
                        w.getBlockAt(cx + x, fy + 5, cz + z).setType(Material.BARRIER, false);
                    }
                }
                getLogger().info("Built the waiting room for " + id + " at " + cx + " " + (fy + 1) + " " + cz + " in " + w.getName());
            }
            // Replace this room's old text display.
            for (final TextDisplay t : w.getEntitiesByClass(TextDisplay.class)) {
                // Every display in the world is scanned and matched by its stored id, so a reload
                // also clears a room's old display after the room has moved.
                if (id.equals(t.getPersistentDataContainer().get(lobbyKey, PersistentDataType.STRING))) {
                    t.remove();
                }
            }
            // The text is rebuilt on every run from the current name, description and prize
            // settings.
            final Component text = name(id).append(MM.deserialize("\n<gray>" + events.get(id).getString("description", "") + "</gray>\n<yellow>Waiting for staff to start the game</yellow>" + (
                            prizeLine().isEmpty() ? "" : "\n" + prizeLine())));
            // Placed 2.2 blocks above the standing point and 3.5 toward +z, which stays inside the
            // room's walls.
            w.spawn(at.clone().add(0, 2.2, 3.5), TextDisplay.class, d -> {
                d.setBillboard(Display.Billboard.CENTER);
                d.setShadowed(true);
                // Not saved with the chunk, so after a restart this method's delayed run from
                // onEnable puts it back.
                d.setPersistent(false);
                d.setLineWidth(220);
                // An alpha of 0x50 with black gives a translucent dark background behind the text.
                d.setBackgroundColor(Color.fromARGB(0x50, 0, 0, 0));
                d.getPersistentDataContainer().set(lobbyKey, PersistentDataType.STRING, id);
                d.text(text);
            });
        }
    }

    /** Fell 40 blocks below the hub? Then send them home. */
    private void voidRescue() {
        // Only the hub world is checked, every 10 ticks, and only while hub.void-rescue is on (the
        // default).
        if (!getConfig().getBoolean("hub.void-rescue", true)) {
            return;
        }
        final Location hub = hub();
        if (hub == null) {
            return;
        }
        for (final Player p : hub.getWorld().getPlayers()) {
            // Example: with the hub at y 100, players below y 60 are rescued. Spectators and
            // flying players are left alone.
            if (p.getLocation().getY() < hub.getY() - 40 && p.getGameMode() != GameMode.SPECTATOR && !p.isFlying()) {
                // During a vote on the platform, main lobby players go back to it.
                final Location home = inMainLobby(p) && vote.open() && vote.onPlatform() ? vote.pads().arrival()
                        : engineOf(p).home();
                // The fall distance is cleared first, so the landing after the teleport does no
                // fall damage.
                p.setFallDistance(0);
                // Falls back to the hub itself when neither the pads nor the engine give a home.
                p.teleport(home != null ? home : hub);
            }
        }
    }

    /** Bossbar and the hub sign update together. */
    void refreshDisplays() {
        // Called at startup, on reload and from other code whenever the main event changes. It
        // reads main.current once so the bar and the sign agree.
        final String current = main.current;
        final Component title = current == null
                ? MM.deserialize("<gray>No event running - ask a <red><bold>[Staff]</bold></red> member</gray>")
                : MM.deserialize("<white>Now playing:</white> ").append(name(current)).append(MM.deserialize(" <dark_gray>|</dark_gray> <yellow>/event join</yellow>"));
        if (getConfig().getBoolean("bossbar", true)) {
            if (bar == null) {
                // Created once and then renamed in place, so players who already see it keep the
                // same bar.
                bar = BossBar.bossBar(title, 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
            } else {
                bar.name(title);
            }
            // Green while an event is set and white when none is. The blue given at creation is
            // replaced right away.
            bar.color(current == null ? BossBar.Color.WHITE : BossBar.Color.GREEN);
            for (final Player p : Bukkit.getOnlinePlayers()) {
                updateBar(p);
            }
        } else if (bar != null) {
            // Turned off since: take the bar down.
            for (final Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
            bar = null;
        }
        refreshSign();
    }

    /** The hub sign: one text display, tagged with signKey. */
    private void refreshSign() {
        // Nothing is shown when hub.sign-location is unset or its world is not loaded.
        final Location loc = parseLoc(getConfig().getString("hub.sign-location"));
        if (loc == null) {
            return;
        }
        final World w = loc.getWorld();
        // Keep the sign's chunk loaded.
        w.addPluginChunkTicket(loc.getBlockX() >> 4, loc.getBlockZ() >> 4, this);

        final String current = main.current;
        // Three texts: a vote prompt when no event is set and a vote is open, a plain notice when
        // no event is set and no vote is open, otherwise the event with its description and /event
        // join.
        final Component text = current == null
                ? MM.deserialize(vote != null && vote.open()
                        ? "<gold><bold>VOTE FOR THE NEXT EVENT</bold></gold>\n<gray>Walk onto a pad to vote</gray>"
                        : "<gray><bold>NO EVENT RUNNING</bold></gray>")
                : MM.deserialize("<white><bold>NOW PLAYING</bold></white>\n").append(name(current)).append(MM.deserialize("\n<gray>"
                                + events.get(current).getString("description", "") + "</gray>\n<yellow>/event join</yellow>"));

        // Keep exactly one sign: remove every other display carrying our tag.
        TextDisplay sign = (signId != null && w.getEntity(signId) instanceof final TextDisplay t && t.isValid()) ? t
                : null;
        // Sign displays carry a byte tag. Any tagged display other than the tracked one is
        // removed, which also clears copies left from an earlier run.
        for (final TextDisplay t : w.getEntitiesByClass(TextDisplay.class)) {
            if (t.getPersistentDataContainer().has(signKey, PersistentDataType.BYTE)
                    && (sign == null || !t.getUniqueId().equals(sign.getUniqueId()))) {
                t.remove();
            }
        }
        // A new display is spawned only when the tracked one is gone or invalid. Its id is kept
        // for the next refresh and for onEntitiesLoad.
        if (sign == null) {
            sign = w.spawn(loc, TextDisplay.class, d -> {
                d.setBillboard(Display.Billboard.CENTER);
                d.setShadowed(true);
                d.setPersistent(false);
                d.setLineWidth(260);
                d.setBackgroundColor(Color.fromARGB(0x50, 0, 0, 0));
                d.getPersistentDataContainer().set(signKey, PersistentDataType.BYTE, (byte) 1);
            });
            signId = sign.getUniqueId();
        }
        sign.text(text);
    }

    /**
     * Remove stale sign and pad displays that load with their chunks: tagged
     * by us but not owned by the current sign, vote pads or any lobby.
     */
    @EventHandler
    public void onEntitiesLoad(final EntitiesLoadEvent e) {
        // Displays are collected first and removed later, so nothing is taken out of the entity
        // list while it is being walked.
        final List<Entity> stale = new ArrayList<>();
        for (final Entity en : e.getEntities()) {
            if (!(en instanceof TextDisplay)) {
                continue;
            }
            // A sign display is stale unless it is the tracked one. A pad display is stale unless
            // the vote pads or some lobby claims its id.
            if (en.getPersistentDataContainer().has(signKey, PersistentDataType.BYTE)
                    && !en.getUniqueId().equals(signId)) {
                stale.add(en);
            } else if (en.getPersistentDataContainer().has(padKey, PersistentDataType.BYTE)
                    && !vote.pads().owns(en.getUniqueId())
                    && lobbies.all().stream().noneMatch(l -> l.ownsSign(en.getUniqueId()))) {
                stale.add(en);
            }
        }
        if (!stale.isEmpty()) {
            // Removed a tick later.
            later(1L, () -> stale.forEach(Entity::remove));
        }
    }

    /** The main bossbar shows only in the hub world and outside private lobbies. */
    private void updateBar(final Player p) {
        // Called on join, on world change and from enterMain, so visibility follows the player as
        // they move.
        if (bar == null) {
            return;
        }
        if (inHub(p) && lobbyOf(p) == null) {
            p.showBossBar(bar);
        } else {
            p.hideBossBar(bar);
        }
    }

    /**
     * For code outside this class. The show counterpart reapplies the hub rule rather than forcing
     * the bar on.
     */
    void hideMainBar(final Player p) {
        if (bar != null) {
            p.hideBossBar(bar);
        }
    }

    void showMainBar(final Player p) {
        updateBar(p);
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent e) {
        // Two delayed steps. At 5 ticks it decides where the player stands; at 20 ticks it sorts
        // them into a lobby, hands out items and says what is on.
        final Player p = e.getPlayer();
        later(5L, () -> {
            if (!p.isOnline()) {
                return;
            }
            // Back in the running event's worlds: they stay there, in the main lobby.
            // Everyone else goes to the hub.
            final String id = main.joined.get(p.getUniqueId());
            // main.joined maps a player to the event they joined. They count as back only if that
            // event is still current and they logged in inside its worlds.
            final boolean back = id != null && id.equals(main.current) && main.inWorlds(id, p.getWorld());
            if (back) {
                inMain.add(p.getUniqueId());
            } else {
                // Anyone else loses their joined entry, so a later login is not treated as a
                // return.
                main.joined.remove(p.getUniqueId());
                final Location hub = hub();
                // hub.on-join defaults to true. Without a hub location the player stays where they
                // logged in.
                if (hub != null && getConfig().getBoolean("hub.on-join", true)) {
                    p.setFallDistance(0);
                    p.teleport(hub);
                }
            }
        });
        // Then the lobby choice, the items and what is being played.
        later(20L, () -> {
            if (!p.isOnline())
                return;
            // With choice off, everyone enters the main lobby here. With it on, only players
            // already added as back are in it at this point.
            if (!chooseOnJoin())
                inMain.add(p.getUniqueId());
            vote.joined(p);
            updateBar(p);
            lobbies.giveItems(p);
            if (choosing(p)) {
                msg(p, "<white>Welcome to Events!</white> <gray>Pick the</gray> <aqua>main lobby</aqua>"
                        + " <gray>to vote and play with everyone, or host or join a</gray> <light_purple>private lobby</light_purple><gray>.</gray>");
                lobbies.mainMenu(p);
                return;
            }
            // No message when no event is set or the player is already in it.
            if (main.current == null || main.joined.containsKey(p.getUniqueId())) {
                return;
            }
            msg(p, MM.deserialize("<white>Now playing:</white> ").append(name(main.current)).append(joinButton()));
        });
    }

    /** Turn the locator bar off unless {@code hub.locator-bar} is set. */
    private void locatorBar(final World w) {
        if (!getConfig().getBoolean("hub.locator-bar", false)) {
            w.setGameRule(GameRules.LOCATOR_BAR, false);
        }
    }

    /** A world that loads later has not been through {@link #onEnable} yet. */
    @EventHandler
    public void onWorldLoad(final WorldLoadEvent e) {
        locatorBar(e.getWorld());
    }

    @EventHandler
    public void onWorld(final PlayerChangedWorldEvent e) {
        final Player p = e.getPlayer();
        // Runs on every world change, so the bar hides on leaving the hub and shows again on
        // return.
        updateBar(p);
        // Back home: tell the engine and hand out the lobby items again.
        if (atHome(p)) {
            engineOf(p).cameHome(p);
            // Items are given 5 ticks later, and only if the player is still home, so a quick pass
            // through a world does not hand them out.
            later(5L, () -> {
                if (p.isOnline() && atHome(p)) {
                    lobbies.giveItems(p);
                }
            });
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent e) {
        // main.quit runs for every quitter, whether or not they were in a private lobby, after
        // they have been dropped from the main lobby and the vote.
        final Player p = e.getPlayer();
        if (bar != null) {
            p.hideBossBar(bar);
        }
        if (lobbyOf(p) != null) {
            lobbies.leave(p, false);
        }
        leftMain(p);
        main.quit(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(final PlayerDeathEvent e) {
        // Both death handlers run at MONITOR, after other plugins have had their say about the
        // event.
        engineOf(e.getEntity()).died(e.getEntity());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(final PlayerRespawnEvent e) {
        // HIGHEST priority lets the engine set the spot late while still allowed to change it. A
        // null location keeps the server's choice.
        final Location at = engineOf(e.getPlayer()).respawn(e.getPlayer());
        if (at != null) {
            e.setRespawnLocation(at);
        }
    }

    /** A clickable "[CLICK TO JOIN]" that runs /event join. */
    Component joinButton() {
        // runCommand makes the client send /event join when the text is clicked.
        return MM.deserialize(" <green><bold>[CLICK TO JOIN]</bold></green>")
                .clickEvent(ClickEvent.runCommand("/event join"))
                .hoverEvent(HoverEvent.showText(MM.deserialize("<gray>Join the current event</gray>")));
    }
    // /event

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        // /setevent <id> is a shortcut for /event set <id>.
        if (cmd.getName().equalsIgnoreCase("setevent")) {
            return set(sender, args.length > 0 ? args[0] : null);
        }
        // With no arguments the command means info. The subcommand is lower-cased before the
        // switch.
        final String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // One permission gates every staff subcommand. noPerm returns true, so Bukkit does not
        // print the command's usage text.
        final boolean admin = sender.hasPermission("shottyevents.admin");
        switch (sub) {
            case "info" -> info(sender);
            case "list" -> list(sender);
            case "join" -> {
                if (!(sender instanceof final Player p)) {
                    msg(sender, "<red>Only players can join.</red>");
                    break;
                }
                // Players in a private lobby cannot join the main event from here. They are told
                // who runs their lobby instead.
                final Lobby l = lobbyOf(p);
                if (l != null) {
                    msg(p, "<gray>You're in " + l.title() + " - " + l.hostName()
                            + " starts its events. The bed takes you back to the main lobby.</gray>");
                } else {
                    main.join(p);
                }
            }
            case "leave" -> {
                if (!(sender instanceof final Player p)) {
                    msg(sender, "<red>Only players can leave.</red>");
                    break;
                }
                // leave goes to the player's own engine, so it works inside private lobbies too.
                engineOf(p).leave(p);
            }
            case "set" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                set(sender, args.length > 1 ? args[1] : null);
            }
            case "start", "reset" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                // start and reset share one engine action, keyed by the subcommand name.
                main.action(sender, sub);
            }
            case "stop" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                main.stop(sender);
            }
            case "who" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                who(sender);
            }
            case "vote" -> voteCommand(sender, args, admin);
            case "auto" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                // Any value other than on or true turns auto off, and the flag is saved at once.
                // Without a value only the current setting is shown.
                if (args.length > 1) {
                    vote.auto(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("true"));
                    saveState();
                }
                msg(sender, "<gray>Automatic events are</gray> " + (vote.auto()
                        ? "<green>on</green> <gray>- votes open by themselves and games start once enough players wait.</gray>"
                        : "<red>off</red> <gray>- staff set and start events.</gray>"));
            }
            case "twist" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                if (args.length < 2) {
                    msg(sender, "<gray>Usage: /event twist <"
                            + String.join("|", twists.all().stream().map(Twists.Twist::id).toList())
                            + "|none|random></gray>");
                    return true;
                }
                // force gets the raw argument; only the confirmation lower-cases it.
                if (!twists.force(args[1])) {
                    msg(sender,
                            "<red>Unknown twist '" + args[1] + "'.</red> <gray>/event twists lists them.</gray>");
                    return true;
                }
                msg(sender, "<green>Next round's twist:</green> <white>" + args[1].toLowerCase(Locale.ROOT)
                        + "</white> <gray>(rolled when the round starts)</gray>");
            }
            case "twists" -> listTwists(sender);
            case "stats" -> {
                // stats reset <name> is for staff only. Plain stats is open to everyone.
                if (args.length > 2 && args[1].equalsIgnoreCase("reset")) {
                    if (!admin)
                        return noPerm(sender);
                    final Player p = Bukkit.getPlayerExact(args[2]);
                    // An offline name is looked up in the stats' own records.
                    final UUID u = p != null ? p.getUniqueId() : stats.byName(args[2]);
                    if (u == null) {
                        msg(sender, "<gray>Nothing recorded for " + args[2] + ".</gray>");
                        return true;
                    }
                    stats.forget(u);
                    msg(sender,
                            "<green>Forgot " + args[2] + "'s wins, streak and daily bonus.</green>");
                    break;
                }
                statsOf(sender, args.length > 1 ? args[1] : null);
            }
            case "top" -> top(sender);
            // A round of the named event has begun - console only.
            case "round" -> {
                // round and win refuse player senders, so only non-player senders such as the
                // console run them.
                if (sender instanceof Player) {
                    return noPerm(sender);
                }
                if (args.length > 1) {
                    // Every engine running that id is told, so an instanced event in several
                    // lobbies starts its round in all of them.
                    for (final Engine en : engines()) {
                        if (args[1].equalsIgnoreCase(en.current)) {
                            en.roundBegins(en.current);
                        }
                    }
                }
            }
            // Pays out - console only.
            case "win" -> {
                if (sender instanceof Player) {
                    return noPerm(sender);
                }
                win(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            case "pads", "platform" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                padsCommand(sender, args);
            }
            case "reload" -> {
                if (!admin) {
                    return noPerm(sender);
                }
                // Repeats the startup steps except world creation. buildLobbies afterwards builds
                // only rooms whose centre lantern is missing, but always replaces their displays.
                loadConfigData();
                twists.load();
                // This is the same check as at startup: an event removed from the config is no
                // longer current, in the main lobby or a private one.
                for (final Engine en : engines()) {
                    if (en.current != null && !events.containsKey(en.current)) {
                        en.current = null;
                    }
                }
                refreshDisplays();
                buildLobbies();
                msg(sender, "<green>Reloaded.</green>");
            }
            default -> msg(sender, "<gray>Usage: /event "
                    + "[join|leave|list|vote|stats|top|twists"
                    + (admin ? "|set <id>|start|stop|reset|who|twist <id>|auto on|off|platform|reload" : "")
                    + "]</gray> <gray>Private lobbies: /plobby</gray>");
        }
        return true;
    }

    private boolean noPerm(final CommandSender sender) {
        msg(sender, "<red>You don't have permission to do that.</red>");
        return true;
    }

    private void info(final CommandSender sender) {
        // Players in a private lobby see their lobby's state instead of the main one's.
        if (sender instanceof final Player p && lobbyOf(p) != null) {
            final Lobby l = lobbyOf(p);
            msg(sender, "<light_purple>" + l.title() + "</light_purple> <gray>(" + MM.stripTags(l.privacy.shown())
                    + ", " + l.online().size() + " here). Event:</gray> " + (
                            l.engine.current == null ? "<gray>none picked yet</gray>"
                                    : MM.serialize(name(l.engine.current)) + (l.engine.started ? " <green>(playing)</green>" : "")));
            return;
        }
        final String current = main.current;
        if (current == null) {
            if (vote.open()) {
                vote.showOptions(sender);
            } else {
                msg(sender, vote.auto()
                        ? "<gray>No event is running right now - a vote opens as soon as enough players are here.</gray>"
                        : "<gray>No event is running right now. Ask a <red><bold>[Staff]</bold></red> member!</gray>");
            }
            return;
        }
        msg(sender, MM.deserialize("<white>Now playing:</white> ").append(name(current)).append(MM.deserialize(
                        " <dark_gray>-</dark_gray> <gray>" + events.get(current).getString("description", "") + "</gray>")).append(joinButton()));
        if (!prizeLine().isEmpty()) {
            msg(sender, prizeLine());
        }
        final Twists.Twist t = twists.active(current);
        if (t != null) {
            msg(sender, MM.deserialize("<light_purple>Twist:</light_purple> ").append(MM.deserialize(t.name()))
                    .append(MM.deserialize(" <gray>- " + t.description() + "</gray>")));
        }
        final Component v = variants.describe(current);
        // An empty component from variants means there is nothing to add.
        if (!v.equals(Component.empty())) {
            msg(sender, v);
        }
        final UUID champ = stats.champion();
        if (champ != null) {
            msg(sender, "<gold>\ud83d\udc51</gold> <gray>Champion this month:</gray> <white>"
                    + stats.name(champ) + "</white> <gray>(" + stats.monthWins(champ)
                    + " wins) - beat them for a bigger prize. /event top</gray>");
        }
    }

    private void list(final CommandSender sender) {
        msg(sender, "<white>Events:</white>");
        for (final String id : events.keySet()) {
            // The current main event is marked with a triangle. For staff each line can be clicked
            // to put /setevent with that id into the chat box.
            Component line = MM.deserialize((id.equals(main.current) ? " <green>\u25b6</green> " : " <dark_gray>\u2022</dark_gray> "))
                    .append(name(id)).append(MM.deserialize(" <dark_gray>(" + id + ")</dark_gray> <gray>"
                            + events.get(id).getString("description", "") + "</gray>"));
            if (sender.hasPermission("shottyevents.admin")) {
                line = line.clickEvent(ClickEvent.suggestCommand("/setevent " + id))
                        .hoverEvent(HoverEvent.showText(MM.deserialize("<gray>Click to set this event</gray>")));
            }
            sender.sendMessage(line);
        }
    }

    private void who(final CommandSender sender) {
        if (main.current == null) {
            msg(sender, "<gray>No event is set in the main lobby.</gray>");
        } else {
            // Lists the main event's players first, then every lobby, closed ones included.
            final List<String> names = main.who();
            msg(sender, MM.deserialize("<white>In</white> ").append(name(main.current)).append(
                            MM.deserialize("<white>:</white> <gray>" + (names.isEmpty() ? "nobody" : String.join(", ", names)) + "</gray>")));
        }
        for (final Lobby l : lobbies.all()) {
            msg(sender, "<light_purple>" + l.title() + "</light_purple> <gray>(" + l.online().size() + " here, "
                    + MM.stripTags(l.privacy.shown()) + "):</gray> " + (l.engine.current == null ? "<gray>no event</gray>"
                                    : MM.serialize(name(l.engine.current)) + (l.engine.started
                                                    ? " <green>playing</green> <gray>- " + String.join(", ", l.engine.who()) + "</gray>"
                                                    : "")));
        }
    }

    private void voteCommand(final CommandSender sender, final String[] args, final boolean admin) {
        // A bare /event vote shows the options when a vote is open. Otherwise staff open one and
        // everyone else is told none is open.
        if (args.length < 2) {
            if (vote.open()) {
                vote.showOptions(sender);
            } else if (admin) {
                if (vote.start(sender)) {
                    msg(sender, "<green>Vote opened.</green>");
                }
            } else {
                msg(sender, "<gray>No vote is open right now.</gray>");
            }
            return;
        }
        final String arg = args[1].toLowerCase(Locale.ROOT);
        if (arg.equals("open") || arg.equals("start")) {
            if (!admin) {
                noPerm(sender);
                return;
            }
            if (vote.start(sender)) {
                msg(sender, "<green>Vote opened.</green>");
            }
        } else if (arg.equals("close") || arg.equals("end")) {
            if (!admin) {
                noPerm(sender);
                return;
            }
            vote.close();
        } else if (arg.equals("cancel")) {
            if (!admin) {
                noPerm(sender);
                return;
            }
            vote.cancel();
            msg(sender, "<gray>Vote called off.</gray>");
        } else if (sender instanceof final Player p) {
            if (lobbyOf(p) != null) {
                msg(p, "<gray>You're in a private lobby - its host picks the events.</gray>");
                return;
            }
            vote.cast(p, arg);
        } else {
            msg(sender, "<red>Only players vote.</red>");
        }
    }

    private void padsCommand(final CommandSender sender, final String[] args) {
        final Pads pads = vote.pads();
        // here needs a player's position and no open vote. It saves state at once so the platform
        // survives a restart.
        if (args.length >= 2 && args[1].equalsIgnoreCase("here")) {
            if (!(sender instanceof final Player p)) {
                msg(sender, "<red>Stand where the platform should be.</red>");
                return;
            }
            if (vote.open()) {
                msg(sender, "<red>Not while a vote is on it.</red>");
                return;
            }
            pads.place(p.getLocation());
            saveState();
            msg(sender, "<green>The vote platform is now here, and built.</green>"
                    + " <gray>You stand in its spawn; the fan spreads out ahead of you."
                    + " The old one is left standing.</gray>");
            return;
        }
        // reset has no open-vote check, unlike here and build.
        if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
            pads.unplace();
            saveState();
            msg(sender, "<green>The vote platform is back where config.yml puts it.</green>");
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("build")) {
            if (vote.open()) {
                msg(sender, "<red>Not while a vote is on it.</red>");
                return;
            }
            pads.build(true);
            msg(sender, "<green>Built the vote platform again.</green>");
            return;
        }
        // tp sent from the console falls through to the status lines.
        if (args.length >= 2 && args[1].equalsIgnoreCase("tp") && sender instanceof final Player p) {
            pads.bring(p);
            return;
        }
        final Location c = pads.center();
        msg(sender, "<white>Vote platform</white> <gray>"
                + (c == null ? "(its world is missing)"
                        : "at " + c.getBlockX() + " " + c.getBlockY() + " " + c.getBlockZ() + " in " + c.getWorld().getName())
                + (pads.placed() != null ? ", placed with /event platform here" : ", from config.yml") + ".</gray>");
        msg(sender, "<gray>/event platform tp | here | build | reset</gray>");
    }

    private void listTwists(final CommandSender sender) {
        // Example: a twists.chance of 0.7 shows as 70%.
        msg(sender, "<white>Twists</white> <gray>(" + (int) Math.round(getConfig().getDouble("twists.chance", 0.7)
                                        * 100) + "% of rounds get one):</gray>");
        for (final Twists.Twist t : twists.all()) {
            final boolean on = main.current != null && twists.active(main.current) == t;
            sender.sendMessage(MM.deserialize((on ? " <green>\u25b6</green> " : " <dark_gray>\u2022</dark_gray> ")
                            + t.name() + " <dark_gray>(" + t.id()
                                            + ")</dark_gray> <gray>" + t.description()
                                            + (t.multiplier() != 1.0 ? " <gold>prize \u00d7" + Twists.trim(t.multiplier()) + "</gold>" : "") + "</gray>"));
        }
        if (twists.forced() != null) {
            msg(sender, "<gray>Next round:</gray> <white>" + twists.forced() + "</white>");
        }
    }

    private void statsOf(final CommandSender sender, final String who) {
        UUID u;
        String name;
        // Without a name a player sees their own stats. The console must name someone.
        if (who == null) {
            if (!(sender instanceof final Player p)) {
                msg(sender, "<gray>Usage: /event stats <player></gray>");
                return;
            }
            u = p.getUniqueId();
            name = p.getName();
        } else {
            final Player p = Bukkit.getPlayerExact(who);
            u = p != null ? p.getUniqueId() : stats.byName(who);
            name = p != null ? p.getName() : who;
            if (u == null) {
                msg(sender, "<gray>No wins or losses recorded for " + who + ".</gray>");
                return;
            }
        }
        final UUID champ = stats.champion();
        msg(sender, "<white>" + name + "</white><gray>:</gray> <yellow>" + stats.monthWins(u)
                + "</yellow> <gray>wins this month,</gray> <yellow>" + stats.totalWins(u)
                + "</yellow> <gray>in all; streak</gray> <yellow>" + stats.streak(u) + "</yellow>"
                + " <gray>(best " + stats.bestStreak(u) + ")</gray>"
                + (u.equals(champ) ? " <gold>\ud83d\udc51 champion</gold>" : ""));
    }

    private void top(final CommandSender sender) {
        // stats.top-size defaults to 5.
        final List<Map.Entry<UUID, Integer>> top = stats.top(getConfig().getInt("stats.top-size", 5));
        if (top.isEmpty()) {
            msg(sender, "<gray>Nobody has won an event this month yet.</gray>");
            return;
        }
        msg(sender, "<white>Most wins this month</white> <gray>(the leader is the champion"
                + " - beat them for a bigger prize)</gray>");
        int i = 1;
        for (final Map.Entry<UUID, Integer> e : top) {
            sender.sendMessage(MM.deserialize(" <yellow>" + i++ + ".</yellow> <white>" + stats.name(e.getKey())
                            + "</white> <gray>-</gray> <gold>" + e.getValue() + "</gold>"
                            + (stats.streak(e.getKey()) >= 2
                                            ? " <gray>(\ud83d\udd25 " + stats.streak(e.getKey()) + " in a row)</gray>"
                                            : "")));
        }
    }

    /**
     * Set the main lobby's event; "none" or "off" clears it.
     */
    private boolean set(final CommandSender sender, final String id) {
        if (id == null) {
            msg(sender, "<gray>Usage: /setevent <" + String.join("|", events.keySet()) + "|none></gray>");
            return true;
        }
        // none and off clear the event; any other word must be a configured id.
        final String next = id.toLowerCase(Locale.ROOT);
        final boolean none = next.equals("none") || next.equals("off");
        if (!none && !events.containsKey(next)) {
            msg(sender, "<red>Unknown event '" + next + "'.</red> <gray>Use /event list.</gray>");
            return true;
        }
        // Refused while a private lobby plays this event or uses its worlds.
        if (!none) {
            // inUse never returns main itself here, so only a private lobby's engine can block the
            // change.
            final Engine other = inUse(main, next);
            if (other != null && other.lobby != null) {
                msg(sender, MM.serialize(name(next)) + " <red>is being played in " + other.lobby.title()
                        + " right now.</red> <gray>/plobby close " + other.lobby.hostName()
                        + " ends it.</gray>");
                return true;
            }
        }
        main.set(sender, none ? null : next);
        return true;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command cmd, final String label,
            final String[] args) {
        // The same permission check as onCommand decides which staff options are offered.
        final boolean admin = sender.hasPermission("shottyevents.admin");
        final List<String> opts = new ArrayList<>();
        if (cmd.getName().equalsIgnoreCase("setevent")) {
            if (args.length == 1) {
                opts.addAll(events.keySet());
                opts.add("none");
            }
        } else if (args.length == 1) {
            opts.addAll(List.of("join", "leave", "list", "vote", "stats", "top", "twists"));
            if (admin) {
                opts.addAll(List.of("set", "start", "stop", "reset", "who", "twist", "auto", "platform", "reload"));
            }
        } else if (args.length == 2
                && (args[0].equalsIgnoreCase("platform") || args[0].equalsIgnoreCase("pads")) && admin) {
            opts.addAll(List.of("tp", "here", "build", "reset"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("set") && admin) {
            opts.addAll(events.keySet());
            opts.add("none");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("twist") && admin) {
            twists.all().forEach(t -> opts.add(t.id()));
            opts.add("none");
            opts.add("random");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("auto") && admin) {
            opts.addAll(List.of("on", "off"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("vote")) {
            if (admin) {
                opts.addAll(List.of("open", "close", "cancel"));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            // stats suggests only online names, though offline names with records are accepted.
            Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
        }
        // Options are kept when they start with the last word typed, both lower-cased.
        final String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Example: typing "st" as the first word keeps start, stop and stats for staff.
        return opts.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

}
