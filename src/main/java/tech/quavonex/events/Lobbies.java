/*
 * Runs player-hosted private lobbies. It gives each new lobby one of a limited number of room
 * slots, tracks which lobby each player is in, and moves players between those rooms, the hub and
 * the main lobby. Players reach it through /plobby, tagged hotbar items and chest menus, and all
 * three lead to the same host actions: pick, start, vote, end, privacy, kick, promote and close.
 * bySlot and memberOf are the shared state and change together. enter and leave update both maps;
 * close frees the slot first and releases members only once any running game has stopped.
 * Listeners keep the tagged items from being moved, dropped or lost on death.
 */
package tech.quavonex.events;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Private lobbies.
 *
 * A player with permission can open one (/plobby, or the nether star item).
 * The host picks the events and starts them; everyone in the room goes
 * into the game when it starts.
 */
final class Lobbies implements Listener, TabExecutor {

    /**
     * Shared MiniMessage instance. It turns the tag strings used throughout into components, and
     * serializes or strips them when plain text is needed.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final QuavonexEvents plugin;
    /**
     * Key under which tagged hotbar items store their string id in the persistent data container;
     * itemId reads it back.
     */
    private final NamespacedKey itemKey;

    /** room slot -> lobby */
    private final Map<Integer, Lobby> bySlot = new TreeMap<>();
    /** who is where (everyone including hosts) */
    private final Map<UUID, Lobby> memberOf = new ConcurrentHashMap<>();

    Lobbies(QuavonexEvents plugin) {
        this.plugin = plugin;
        // The key is namespaced by the plugin, so only items this plugin tagged with "item" are
        // recognised as lobby items.
        this.itemKey = new NamespacedKey(plugin, "item");
    }

    /**
     * Each setting is read from the config on every call, so a config change is seen without
     * rebuilding this object.
     */
    boolean enabled() { return plugin.getConfig().getBoolean("private-lobbies.enabled", true); }
    /**
     * max is clamped to at least 0; at 0 the slot search in create never runs and no lobby can
     * open. maxPlayers is clamped to at least 2, so a configured max-players of 1 becomes 2.
     */
    int max() { return Math.max(0, plugin.getConfig().getInt("private-lobbies.max", 3)); }
    int maxPlayers() { return Math.max(2, plugin.getConfig().getInt("private-lobbies.max-players", 24)); }

    /**
     * Null means the player is in no private lobby; many callers use that null to tell hub players
     * from lobby members.
     */
    Lobby of(Player p) { return memberOf.get(p.getUniqueId()); }
    /**
     * bySlot is a TreeMap, so lobbies come out ordered by room slot.
     */
    Collection<Lobby> all() { return bySlot.values(); }

    private void msg(CommandSender s, String mini) { plugin.tell(s, mini); }

    // --- opening lobbies ---

    void create(Player p) {
        // Checks run in order: feature switch, permission, existing membership, free slot, then
        // the room world.
        if (!enabled()) { msg(p, "<gray>Private lobbies are off right now.</gray>"); return; }
        if (!p.hasPermission("shottyevents.lobby.create")) {
            msg(p, "<red>You can't host a lobby.</red>");
            return;
        }

        // A player already in a lobby never opens a second one; a host is shown their settings
        // menu instead.
        Lobby mine = of(p);
        if (mine != null) {
            if (mine.isHost(p)) hostMenu(p);
            else msg(p, "<gray>You're in " + mine.title() + ". Leave it first (the bed).</gray>");
            return;
        }

        int slot = -1;
        // Takes the lowest unused slot below max(). Example: with max 3 and slots 0 and 2 taken,
        // slot becomes 1; with all three taken it stays -1.
        for (int i = 0; i < max(); i++) if (!bySlot.containsKey(i)) { slot = i; break; }
        if (slot < 0) {
            msg(p, "<red>All " + max() + " private lobbies are in use.</red> <gray>Try again in a bit, or join one.</gray>");
            return;
        }

        // An unparseable default-privacy value parses to null, which falls back to FRIENDS on the
        // next line.
        Lobby.Privacy priv = Lobby.Privacy.parse(plugin.getConfig().getString("private-lobbies.default-privacy", "friends"));
        Lobby l = new Lobby(plugin, slot, p, priv == null ? Lobby.Privacy.FRIENDS : priv);
        // A null room means the room location could not be resolved, so the lobby is dropped
        // before it claims the slot.
        if (l.room() == null) { msg(p, "<red>The lobby rooms' world is missing.</red>"); return; }

        // Registering here, before build and enter, marks the slot as used for later create calls
        // and for the full check in mainMenu.
        bySlot.put(slot, l);
        l.build();
        // Rooms are logged one-based, so slot 0 shows as room 1.
        plugin.getLogger().info(p.getName() + " opened a private lobby (room " + (slot + 1) + ")");
        enter(p, l);
        msg(p, "<green>Your lobby is open.</green> <gray>It's</gray> " + l.privacy.shown()
                + "<gray>. Pick an event with the nether star; everyone here goes in when you start it.</gray>");
    }

    /** put a player in a lobby (and out of anything else they were in) */
    void enter(Player p, Lobby l) {
        Lobby old = of(p);
        // Re-entering the same lobby only teleports, so no join messages or state changes repeat.
        if (old == l) { teleportIn(p, l); return; }
        // leave(p, false) detaches from the old lobby without queuing the hub trip, since the
        // player is teleported into the new room below. It can close the old lobby if this player
        // was its last member.
        if (old != null) leave(p, false);

        // take them out of the main lobby and its engine
        plugin.leftMain(p);
        // The player is removed from the main engine and its busy set, so that engine no longer
        // tracks them while they are in a private room.
        plugin.mainEngine().drop(p);
        plugin.mainEngine().busy.remove(p.getUniqueId());

        // memberOf is written before l.add, so of(p) already reports the new lobby to the
        // messages, refresh and delayed join that follow.
        memberOf.put(p.getUniqueId(), l);
        l.add(p);
        plugin.hideMainBar(p);
        teleportIn(p, l);

        // Only existing members get this notice; create and join send the newcomer their own
        // message.
        for (Player o : l.online()) {
            if (o == p) continue;
            msg(o, "<light_purple>" + p.getName() + "</light_purple> <gray>joined the lobby.</gray>");
        }

        // if a game is already running here, join it
        if (l.engine.current != null && l.engine.started) {
            // Joining a game in progress is delayed (30 is passed to later). The task rechecks
            // that the player is online, still in this lobby, and that the game is still running,
            // because any of these can change before it runs.
            plugin.later(30L, () -> {
                if (p.isOnline() && of(p) == l && l.engine.current != null && l.engine.started) {
                    l.engine.join(p);
                }
            });
        }
        l.refresh();
    }

    /**
     * A missing room skips the teleport silently. Fall distance is reset first so a fall in
     * progress does no damage on arrival.
     */
    private void teleportIn(Player p, Lobby l) {
        Location r = l.room();
        if (r == null) return;
        p.setFallDistance(0);
        p.teleport(r);
    }

    void join(Player p, Lobby l) {
        // Checks run in order: closed, already a member (just teleport), privacy via allows, then
        // capacity.
        if (l.closed) { msg(p, "<gray>That lobby has closed.</gray>"); return; }
        if (of(p) == l) { teleportIn(p, l); return; }
        if (!l.allows(p)) {
            // The privacy label is stripped of tags and lower-cased so it reads inside the red
            // sentence.
            msg(p, "<red>" + l.title() + " is " + MM.stripTags(l.privacy.shown()).toLowerCase(Locale.ROOT) + ".</red>");
            return;
        }
        // Capacity counts online members only. With the default 24, a lobby holding 24 rejects the
        // 25th player.
        if (l.online().size() >= maxPlayers()) {
            msg(p, "<red>" + l.title() + " is full.</red>");
            return;
        }
        enter(p, l);
        msg(p, "<green>You joined</green> <light_purple>" + l.title() + "</light_purple><green>.</green> <gray>"
                + l.hostName() + " picks and starts the events; the bed takes you back to the main lobby.</gray>");
    }

    /**
     * Take a player out of their lobby; with toMain they are sent back to
     * the hub and into the main lobby.
     */
    void leave(Player p, boolean toMain) {
        // Removing from memberOf first makes of(p) null for everything below. The delayed tasks
        // use that null to confirm the player has not joined another lobby in the meantime.
        Lobby l = memberOf.remove(p.getUniqueId());
        if (l == null) return;
        // The player is cleared from the lobby engine's game, its joined set and any vote before
        // leaving the lobby's member list.
        l.engine.drop(p);
        l.engine.quit(p);
        l.engine.joined.remove(p.getUniqueId());
        l.forgetVote(p.getUniqueId());
        l.remove(p.getUniqueId());
        l.hideFrom(p);
        if (toMain) {
            // back to the hub shortly, then into the main lobby once the
            // world change has settled
            Location hub = plugin.hub();
            // Without a hub location the teleport is skipped, but the main-lobby entry below is
            // still queued.
            if (hub != null) {
                p.setFallDistance(0);
                // The hub teleport is queued with 10 and the main-lobby entry with 15, so entry
                // follows the teleport. Each task aborts if the player went offline or joined a
                // lobby in between.
                plugin.later(10L, () -> {
                    if (p.isOnline() && of(p) == null) p.teleport(hub);
                });
            }
            plugin.later(15L, () -> {
                if (p.isOnline() && of(p) == null) {
                    plugin.enterMain(p, true);
                    plugin.showMainBar(p);
                }
            });
        }
        for (Player o : l.online()) msg(o, "<light_purple>" + p.getName() + "</light_purple> <gray>left the lobby.</gray>");
        // An empty lobby closes at once, so host transfer and refresh never run for a lobby with
        // no members.
        if (l.online().isEmpty()) { close(l, null); return; }
        // the host left: pass it on to the first player still in the lobby
        if (l.host().equals(p.getUniqueId())) {
            // online() cannot be empty here because the empty case returned above, so getFirst has
            // an element to return.
            Player next = l.online().getFirst();
            l.setHost(next);
            for (Player o : l.online()) msg(o, "<light_purple>" + next.getName() + "</light_purple> <gray>is the host now.</gray>");
        }
        l.refresh();
    }

    void close(Lobby l, String why) {
        // A lobby whose slot is already freed is closing: its stop is still running.
        if (l.closed || bySlot.get(l.slot) != l) return;
        // The slot is freed immediately, before any running game stops, so create can reuse it
        // while this lobby winds down.
        bySlot.remove(l.slot);
        // Captured now so that done works over the members present at close time, even when it
        // runs after the game stops.
        List<Player> left = l.online();
        Runnable done = () -> {
            for (Player p : left) {
                // Skips anyone who left or moved to another lobby before done ran.
                if (memberOf.get(p.getUniqueId()) != l) continue;
                memberOf.remove(p.getUniqueId());
                l.engine.drop(p);
                if (why != null) msg(p, why);
                Location hub = plugin.hub();
                if (hub != null && p.isOnline()) { p.setFallDistance(0); p.teleport(hub); }
                // put the hub bar and vote back once the world change lands
                plugin.later(5L, () -> {
                    // Again of(p) must still be null, so a player who joined another lobby during
                    // the delay is left where they are.
                    if (p.isOnline() && of(p) == null) {
                        plugin.enterMain(p, true);
                        plugin.showMainBar(p);
                    }
                });
            }
            l.close();
            // unload the room's world a little later if nobody is left in it
            plugin.later(100L, () -> {
                // Unloads (with saving, via the true flag) only if the slot is still free or holds
                // a closed lobby and the world has no players. A new open lobby in the same slot
                // keeps the world loaded.
                World w = Bukkit.getWorld(l.worldName());
                Lobby now = bySlot.get(l.slot);
                if (w != null && (now == null || now.closed) && w.getPlayers().isEmpty()) {
                    Bukkit.unloadWorld(w, true);
                }
            });
        };
        // With a game running, done waits for stopEvent's callback plus a short delay; otherwise
        // it runs right away.
        if (l.engine.current != null && l.engine.started) {
            l.engine.stopEvent(Bukkit.getConsoleSender(), l.engine.current, () -> plugin.later(5L, done));
        } else done.run();
        plugin.getLogger().info("Private lobby " + l.title() + " (room " + (l.slot + 1) + ") closed");
    }

    void closeAll() {
        for (Lobby l : new ArrayList<>(bySlot.values())) {
            // Clearing current sends close down the immediate branch, so no stopEvent callback is
            // awaited. The loop runs over a copy because close removes entries from bySlot.
            l.engine.current = null;
            close(l, null);
        }
    }

    // --- the loops ---

    void tick() {
        // Iterates a copy, so a lobby closed during its tick does not disturb iteration over
        // bySlot.
        for (Lobby l : new ArrayList<>(bySlot.values())) l.tick();
        visibility();
    }

    /**
     * With "hide-others" on, players only see those in the same lobby (or
     * those also outside any lobby). Staff with shottyevents.lobby.bypass
     * always see everyone; with it off, everyone sees everyone.
     */
    void visibility() {
        // Example with hide-others on: A and B in lobby X, C in no lobby. A and B see each other,
        // C sees neither, and a viewer with bypass sees all three. Bypass only widens what its
        // holder sees; it does not reveal the holder to others.
        boolean on = plugin.getConfig().getBoolean("private-lobbies.hide-others", false);
        List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player viewer : all) {
            boolean seesAll = !on || viewer.hasPermission("shottyevents.lobby.bypass");
            // mine is null both for see-all viewers and for viewers outside any lobby. In the
            // second case they match other hub players whose of() is also null.
            Lobby mine = seesAll ? null : of(viewer);
            for (Player other : all) {
                if (other == viewer) continue;
                boolean see = seesAll || of(other) == mine;
                // showPlayer and hidePlayer are only called when canSee differs from the wanted
                // state.
                if (see && !viewer.canSee(other)) viewer.showPlayer(plugin, other);
                else if (!see && viewer.canSee(other)) viewer.hidePlayer(plugin, other);
            }
        }
    }

    void scan() {
        // scanVote is called for every open lobby, whether or not it is voting.
        for (Lobby l : new ArrayList<>(bySlot.values())) l.scanVote();
    }

    /** lobbies a player can see in /plobby's list (public, friends, party) */
    List<Lobby> visibleTo(Player p) {
        List<Lobby> out = new ArrayList<>();
        for (Lobby l : bySlot.values()) {
            if (l.closed) continue;
            // A current member is listed even if the privacy setting would now exclude them;
            // closed lobbies are left out.
            if (l.allows(p) || l.has(p.getUniqueId())) out.add(l);
        }
        return out;
    }

    // --- host actions ---

    void pick(Player p, Lobby l, String id) {
        // Non-hosts are ignored silently; the /plobby path reports that case itself.
        if (!l.isHost(p)) return;
        // Unknown ids and events not allowed in private lobbies get the same refusal.
        if (plugin.event(id) == null || !plugin.privateAllowed(id)) {
            msg(p, "<red>That event can't be played in a private lobby.</red>");
            return;
        }
        // two lobbies can't run the same game at once
        Engine other = plugin.inUse(l.engine, id);
        // A null other.lobby marks the main lobby's engine, which the message names as the main
        // lobby.
        if (other != null) {
            msg(p, MM.serialize(plugin.name(id)) + " <red>is being played in "
                    + (other.lobby == null ? "the main lobby" : other.lobby.title()) + " right now.</red>"
                    + " <gray>Pick another one, or try again when it ends.</gray>");
            return;
        }
        // Changing the event is refused while a game runs. A running vote is ended before the pick
        // goes to the engine.
        if (l.engine.started) { msg(p, "<gray>End the game first.</gray>"); return; }
        if (l.voting()) l.endVote();
        l.engine.set(p, id);
    }

    /** start the game everyone is here for */
    void start(Player p, Lobby l) {
        if (!l.isHost(p)) { msg(p, "<gray>Only the host starts games.</gray>"); return; }
        String id = l.engine.current;
        if (id == null) { msg(p, "<gray>Pick an event first.</gray>"); return; }
        if (l.engine.started) { msg(p, "<gray>It's already on.</gray>"); return; }
        // The in-use check repeats because another engine may have taken the same event since it
        // was picked here.
        Engine other = plugin.inUse(l.engine, id);
        if (other != null) {
            msg(p, "<red>Someone else started that event in the meantime.</red> <gray>Pick another one.</gray>");
            return;
        }
        // Example: need 2 and have 1 gives "needs 2 players - there is 1 here."; have 3 would read
        // "are 3".
        int need = plugin.minPlayers(id);
        int have = l.online().size();
        if (have < need) {
            msg(p, MM.serialize(plugin.name(id)) + " <red>needs " + need + " players - there "
                    + (have == 1 ? "is 1" : "are " + have) + " here.</red>");
            return;
        }
        // Everyone is told and pinged before startAll takes them in.
        for (Player o : l.online()) {
            msg(o, "<green>" + p.getName() + " started</green> " + MM.serialize(plugin.name(id)) + "<green>!</green>");
            o.playSound(o, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.4f);
        }
        l.engine.startAll(p);
        l.refresh();
    }

    /** open the voting room (walk-on choice between three events) */
    void vote(Player p, Lobby l) {
        if (!l.isHost(p)) return;
        // Calling vote while one runs toggles it off instead.
        if (l.voting()) { l.endVote(); for (Player o : l.online()) msg(o, "<gray>" + p.getName() + " called the vote off.</gray>"); return; }
        // if the event's running, the room comes back first, then everyone votes
        if (l.engine.current != null && l.engine.started) {
            for (Player o : l.online()) msg(o, "<light_purple>" + p.getName()
                    + "</light_purple> <gray>ended the game for a vote - back to the room.</gray>");
            // stopEvent's callback waits (40 is passed to later) and starts the vote only if the
            // lobby is open and idle, and p is still here, online and host.
            l.engine.stopEvent(p, l.engine.current, () -> plugin.later(40L, () -> {
                if (!l.closed && !l.engine.started && p.isOnline() && of(p) == l && l.isHost(p)) l.startVote(p);
            }));
            return;
        }
        l.startVote(p);
    }

    void end(Player p, Lobby l) {
        if (!l.isHost(p)) return;
        // Only a started game is stopped; a picked but unstarted event stays picked.
        if (l.engine.current != null && l.engine.started) l.engine.stopEvent(p, l.engine.current, null);
        else msg(p, "<gray>Nothing is on.</gray>");
    }

    void privacy(Player p, Lobby l, Lobby.Privacy to) {
        if (!l.isHost(p)) return;
        // The new privacy does not remove members already inside; it only affects later joins and
        // listings.
        l.privacy = to;
        for (Player o : l.online()) msg(o, "<gray>The lobby is now</gray> " + to.shown() + "<gray>.</gray>");
        l.refresh();
    }

    /** take players out of the lobby (the host only, and they go back to hub) */
    void kick(Player by, Lobby l, Player who) {
        // A host cannot kick themselves, and the target must be in this same lobby.
        if (!l.isHost(by) || who == by) return;
        if (of(who) != l) return;
        msg(who, "<red>" + by.getName() + " took you out of the lobby.</red>");
        // leave with true sends the kicked player to the hub and then the main lobby.
        leave(who, true);
    }

    void makeHost(Player by, Lobby l, Player who) {
        // Same guards as kick: only the host, only a member of this lobby, and not the host
        // themselves.
        if (!l.isHost(by) || of(who) != l || who == by) return;
        l.setHost(who);
        for (Player o : l.online()) msg(o, "<light_purple>" + who.getName() + "</light_purple> <gray>is the host now.</gray>");
        l.refresh();
    }

    // --- items in the room ---

    private ItemStack item(Material m, String name, List<String> lore, String id) {
        // Name and lore are deserialized from MiniMessage with italics turned off, since Minecraft
        // otherwise shows custom names and lore in italics. A non-null id tags the item so the
        // listeners treat it as a lobby item; menu icons pass null and stay untagged.
        ItemStack it = new ItemStack(m);
        it.editMeta(meta -> {
            meta.displayName(MM.deserialize(name).decoration(TextDecoration.ITALIC, false));
            List<Component> l = new ArrayList<>();
            for (String s : lore) l.add(MM.deserialize(s).decoration(TextDecoration.ITALIC, false));
            meta.lore(l);
            if (id != null) meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
        });
        return it;
    }

    /**
     * Returns null for a null item, an item without meta or an untagged item. Each listener here
     * treats a non-null result as a lobby item.
     */
    String itemId(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING);
    }

    /** the lobby items for where the player is now */
    void giveItems(Player p) {
        // Does nothing unless lobbies are enabled and atHome holds for the player.
        if (!enabled() || !plugin.atHome(p)) return;
        PlayerInventory inv = p.getInventory();
        // Every tagged item is cleared first, so calling this again replaces the set instead of
        // adding copies.
        for (int i = 0; i < inv.getSize(); i++) if (itemId(inv.getItem(i)) != null) inv.setItem(i, null);
        Lobby l = of(p);
        if (l == null) {
            // The beacon is added only when choosing holds for the player; the nether star is
            // always added.
            if (plugin.choosing(p)) {
                inv.setItem(0, item(Material.BEACON, "<aqua><bold>Main lobby</bold></aqua> <gray>(right click)</gray>",
                        List.of("<gray>Vote for the next event with everyone,</gray>",
                                "<gray>and go straight into it.</gray>"), "main"));
            }
            // The star's slot comes from item-slot, defaulting to 8.
            inv.setItem(plugin.getConfig().getInt("private-lobbies.item-slot", 8),
                    item(Material.NETHER_STAR, "<light_purple><bold>Private lobbies</bold></light_purple> <gray>(right click)</gray>",
                            List.of("<gray>Host your own lobby: pick the events,</gray>",
                                    "<gray>start them, and choose who comes in.</gray>",
                                    "<gray>Or join a friend's.</gray>"), "lobbies"));
            return;
        }
        // In a lobby, slot 0 holds settings for the host or an info book for others, and slot 8
        // holds the leave bed.
        if (l.isHost(p)) {
            inv.setItem(0, item(Material.NETHER_STAR, "<light_purple><bold>Lobby settings</bold></light_purple> <gray>(right click)</gray>",
                    List.of("<gray>Pick the event, start it,</gray>", "<gray>and choose who can come in.</gray>"), "settings"));
        } else {
            inv.setItem(0, item(Material.BOOK, "<light_purple><bold>" + l.title() + "</bold></light_purple>",
                    List.of("<gray>" + l.hostName() + " picks and starts the events.</gray>"), "info"));
        }
        inv.setItem(8, item(Material.RED_BED, "<red><bold>Leave the lobby</bold></red> <gray>(right click)</gray>",
                List.of("<gray>Back to the main lobby.</gray>"), "leave"));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        // PHYSICAL actions such as stepping on pressure plates are ignored.
        if (e.getAction() == Action.PHYSICAL) return;
        String id = itemId(e.getItem());
        if (id == null) return;
        // The event is cancelled for both hands but acted on only for the main hand. Bukkit fires
        // it once per hand, so acting on both would run the action twice.
        e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        switch (id) {
            case "lobbies" -> mainMenu(p);
            case "main" -> plugin.enterMain(p, true);
            // A settings item held by a non-host is replaced by giveItems with the right set.
            case "settings" -> { Lobby l = of(p); if (l != null && l.isHost(p)) hostMenu(p); else giveItems(p); }
            case "info" -> { Lobby l = of(p); if (l != null) infoMenu(p, l); }
            case "leave" -> leave(p, true);
        }
    }

    /**
     * A private lobby chats to itself: its members, plus staff with the
     * bypass permission.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        if (!enabled() || !plugin.getConfig().getBoolean("private-lobbies.own-chat", true)) return;
        // from is null for players outside any lobby, so they keep chatting with each other.
        Lobby from = memberOf.get(e.getPlayer().getUniqueId());
        // Only Player viewers are filtered; the console and other audiences still receive.
        // AsyncChatEvent can fire off the main thread, and memberOf is a ConcurrentHashMap, which
        // supports these reads during updates.
        e.viewers().removeIf(audience -> audience instanceof Player v
                && memberOf.get(v.getUniqueId()) != from
                && !v.hasPermission("shottyevents.lobby.bypass"));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Tagged items never drop on death; onRespawn gives them back.
        e.getDrops().removeIf(it -> itemId(it) != null);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Items are given after a short delay (5 is passed to later), with an online check, rather
        // than inside the respawn event itself.
        plugin.later(5L, () -> { if (p.isOnline()) giveItems(p); });
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        // Tagged items cannot be thrown out.
        if (itemId(e.getItemDrop().getItemStack()) != null) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        // A hand swap is blocked if either hand holds a tagged item.
        if (itemId(e.getMainHandItem()) != null || itemId(e.getOffHandItem()) != null) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // Every click with a Menu open is cancelled, even in the player's own inventory. Only
        // clicks in the top inventory reach the menu, and a right or shift click sets the right
        // flag.
        if (e.getInventory().getHolder() instanceof Menu menu) {
            e.setCancelled(true);
            if (e.getClickedInventory() == e.getView().getTopInventory() && e.getWhoClicked() instanceof Player p) {
                menu.click(p, e.getSlot(), e.isRightClick() || e.isShiftClick());
            }
            return;
        }
        // Outside menus, a tagged item cannot be picked up, and nothing can be placed while
        // holding one on the cursor.
        if (itemId(e.getCurrentItem()) != null || itemId(e.getCursor()) != null) e.setCancelled(true);
        // A number key swaps the hovered slot with that hotbar slot, so the click is blocked when
        // that hotbar slot holds a tagged item.
        if (e.getClick() == ClickType.NUMBER_KEY && e.getWhoClicked() instanceof Player p
                && itemId(p.getInventory().getItem(e.getHotbarButton())) != null) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        // Any drag in a menu is cancelled.
        if (e.getInventory().getHolder() instanceof Menu) e.setCancelled(true);
    }

    // --- menus ---

    static final class Menu implements InventoryHolder {
        /**
         * The Menu is its own inventory holder, which is how onClick and onDrag recognise menu
         * inventories.
         */
        final Inventory inv;
        /**
         * Maps a slot to its click action; slots without an entry do nothing when clicked.
         */
        final Map<Integer, BiConsumer<Player, Boolean>> actions = new HashMap<>();
        /**
         * rows times 9 gives the slot count: 3 rows is 27 slots, 6 rows is 54.
         */
        Menu(int rows, String title) { inv = Bukkit.createInventory(this, rows * 9, MM.deserialize(title)); }
        @Override public Inventory getInventory() { return inv; }
        /**
         * The Consumer form ignores the right-click flag. Callers with no action pass a cast null
         * so Java can choose between the two overloads.
         */
        void set(int slot, ItemStack it, Consumer<Player> action) {
            inv.setItem(slot, it);
            if (action != null) actions.put(slot, (p, right) -> action.accept(p));
        }
        void set(int slot, ItemStack it, BiConsumer<Player, Boolean> action) {
            inv.setItem(slot, it);
            if (action != null) actions.put(slot, action);
        }
        void click(Player p, int slot, boolean right) {
            // The click sound plays only for slots that have an action.
            BiConsumer<Player, Boolean> act = actions.get(slot);
            if (act == null) return;
            p.playSound(p, Sound.UI_BUTTON_CLICK, 0.6f, 1.2f);
            act.accept(p, right);
        }
    }

    private ItemStack head(UUID owner, String name, List<String> lore) {
        // Passes a null id, so heads are plain icons and never count as lobby items.
        ItemStack it = item(Material.PLAYER_HEAD, name, lore, null);
        // Looking up the player by UUID gives the head that player's skin.
        it.editMeta(SkullMeta.class, m -> m.setOwningPlayer(Bukkit.getOfflinePlayer(owner)));
        return it;
    }

    /** /plobby with no args */
    void mainMenu(Player p) {
        Menu m = new Menu(3, "<dark_purple>Lobbies</dark_purple>");
        Lobby mine = of(p);
        // here is true only outside any private lobby while inside the main lobby; it picks the
        // beacon's lore.
        boolean here = mine == null && plugin.inMainLobby(p);
        m.set(11, item(Material.BEACON, "<aqua><bold>Main lobby</bold></aqua>",
                here ? List.of("<gray>You're here.</gray>", "<gray>Vote on the pads; join events when you like.</gray>")
                     : mine == null ? List.of("<gray>Vote for the next event with everyone,</gray>", "<gray>and go straight into it.</gray>", "", "<yellow>Click to join</yellow>")
                                    : List.of("<gray>Leave " + mine.title() + " and go back.</gray>"), null),
                pl -> { pl.closeInventory(); plugin.enterMain(pl, true); });
        // host your own
        if (mine != null && mine.isHost(p)) {
            // Slot 13 opens the host's settings, shows a barrier once bySlot holds max() lobbies,
            // or offers create, which checks permission on click.
            m.set(13, item(Material.NETHER_STAR, "<light_purple><bold>Your lobby</bold></light_purple>",
                    List.of("<gray>Open its settings.</gray>"), null), this::hostMenu);
        } else if (bySlot.size() >= max()) {
            m.set(13, item(Material.BARRIER, "<red><bold>All lobbies are in use</bold></red>",
                    List.of("<gray>" + bySlot.size() + " of " + max() + " are open. Try again in a bit.</gray>"), null),
                    (Consumer<Player>) null);
        } else {
            m.set(13, item(Material.NETHER_STAR, "<light_purple><bold>Host a lobby</bold></light_purple>",
                    List.of("<gray>Your own room: you pick the events and</gray>",
                            "<gray>start them, and everyone in it plays.</gray>",
                            "<gray>Party only, friends only, or public.</gray>", "",
                            "<yellow>Click to open it</yellow>"), null), pl -> { pl.closeInventory(); create(pl); });
        }
        // The join button's count uses the same visibleTo list that listMenu shows.
        List<Lobby> can = visibleTo(p);
        m.set(15, item(Material.OAK_DOOR, "<green><bold>Join a lobby</bold></green>",
                List.of("<gray>" + (can.isEmpty() ? "None you can join right now." : (can.size() + " you can join.")) + "</gray>",
                        "<gray>Public lobbies, and your friends' and party's.</gray>"), null), this::listMenu);
        p.openInventory(m.inv);
    }

    /** joinable lobbies */
    void listMenu(Player p) {
        // Up to 27 lobbies fill slots 0 to 26; slot 31 is the back arrow.
        Menu m = new Menu(4, "<dark_purple>Join a lobby</dark_purple>");
        int slot = 0;
        for (Lobby l : visibleTo(p)) {
            if (slot >= 27) break;
            // Shows the picked event, marked as playing once started, or a choosing note when none
            // is picked.
            String ev = l.engine.current == null ? "<gray>choosing an event</gray>"
                    : MM.serialize(plugin.name(l.engine.current)) + (l.engine.started ? " <green>(playing)</green>" : "");
            m.set(slot++, head(l.host(), "<light_purple><bold>" + l.title() + "</bold></light_purple>",
                    List.of(l.privacy.shown(), "<gray>Players:</gray> <white>" + l.online().size() + "/" + maxPlayers() + "</white>",
                            "<gray>Event:</gray> " + ev, "",
                            of(p) == l ? "<gray>You're in it.</gray>" : "<yellow>Click to join</yellow>")),
                    pl -> { pl.closeInventory(); join(pl, l); });
        }
        // A placeholder in slot 13 shows only when no lobby was listed.
        if (slot == 0) m.set(13, item(Material.GRAY_DYE, "<gray>No lobbies you can join</gray>",
                List.of("<gray>Host your own, or ask a friend to.</gray>"), null), (Consumer<Player>) null);
        m.set(31, item(Material.ARROW, "<gray>Back</gray>", List.of(), null), this::mainMenu);
        p.openInventory(m.inv);
    }

    /** info menu for players in someone else's lobby */
    void infoMenu(Player p, Lobby l) {
        Menu m = new Menu(4, "<dark_purple>" + l.title() + "</dark_purple>");
        int slot = 0;
        for (Player o : l.online()) {
            if (slot >= 27) break;
            // The host gets a star and a Host lore line; other players get an empty lore line.
            m.set(slot++, head(o.getUniqueId(),
                    (l.isHost(o) ? "<gold>★ </gold>" : "") + "<white>" + o.getName() + "</white>",
                    List.of(l.isHost(o) ? "<gold>Host</gold>" : "")), (Consumer<Player>) null);
        }
        m.set(31, item(Material.RED_BED, "<red>Leave the lobby</red>", List.of("<gray>Back to the main lobby.</gray>"), null),
                pl -> { pl.closeInventory(); leave(pl, true); });
        p.openInventory(m.inv);
    }

    /** the host's settings menu */
    void hostMenu(Player p) {
        // hostMenu is reopened after event and privacy clicks, so it re-reads of(p) and returns
        // quietly if p is no longer host.
        Lobby l = of(p);
        if (l == null || !l.isHost(p)) return;
        Menu m = new Menu(6, "<dark_purple>" + l.title() + "</dark_purple>");

        // events, in their own slots by position in the list
        int slot = 0;
        // Disallowed events are skipped without using a slot, so the first 36 allowed events fill
        // slots 0 to 35.
        for (String id : plugin.eventIds()) {
            if (slot >= 36) break;
            if (!plugin.privateAllowed(id)) continue;
            Engine other = plugin.inUse(l.engine, id);
            boolean picked = id.equals(l.engine.current);
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + plugin.event(id).getString("description", "") + "</gray>");
            lore.add("<gray>Needs " + plugin.minPlayers(id) + "+ players</gray>");
            if (picked) lore.add(l.engine.started ? "<green>Playing now</green>" : "<green>Picked - start it below</green>");
            else if (other != null) lore.add("<red>In use by " + (other.lobby == null ? "the main lobby" : other.lobby.title()) + "</red>");
            else lore.add("<yellow>Click to pick</yellow>");
            // The icon is a barrier when another engine is using the event, unless this lobby
            // picked it.
            Material icon = other == null || picked ? plugin.icon(id) : Material.BARRIER;
            ItemStack it = item(icon, MM.serialize(plugin.name(id)), lore, null);
            if (picked) it.editMeta(meta -> meta.setEnchantmentGlintOverride(true));
            // The menu reopens after every pick, so a refused pick also shows the current state.
            m.set(slot++, it, pl -> { pick(pl, l, id); hostMenu(pl); });
        }

        // start / end
        if (l.engine.started) {
            // Slot 45 is End while a game runs, Start once an event is picked, and an inactive
            // hint otherwise.
            m.set(45, item(Material.RED_CONCRETE, "<red><bold>End the game</bold></red>",
                    List.of("<gray>Everyone comes back to the room.</gray>"), null),
                    pl -> { pl.closeInventory(); end(pl, l); });
        } else if (l.engine.current != null) {
            m.set(45, item(Material.LIME_CONCRETE, "<green><bold>Start</bold></green> " + MM.serialize(plugin.name(l.engine.current)),
                    List.of("<gray>Everyone in the lobby goes in.</gray>"), null),
                    pl -> { pl.closeInventory(); start(pl, l); });
        } else {
            m.set(45, item(Material.GRAY_CONCRETE, "<gray>Pick an event first</gray>", List.of(), null), (Consumer<Player>) null);
        }

        // vote
        m.set(51, item(l.voting() ? Material.CLOCK : Material.WRITABLE_BOOK,
                l.voting() ? "<gold><bold>Vote on</bold></gold>" : "<gold><bold>Let everyone vote</bold></gold>",
                l.voting() ? List.of("<gray>Everyone is voting on the floor.</gray>", "", "<yellow>Click to call it off</yellow>")
                : l.engine.started
                    ? List.of("<gray>Ends " + MM.stripTags(MM.serialize(plugin.name(l.engine.current))) + ": everyone comes back</gray>",
                              "<gray>to the room and votes for the next one.</gray>")
                    : List.of("<gray>Three events appear as colours on</gray>", "<gray>the floor; walk onto one to vote.</gray>",
                              "<gray>The winner starts straight away.</gray>"), null),
                pl -> { pl.closeInventory(); vote(pl, l); });

        // privacy
        m.set(47, item(l.privacy == Lobby.Privacy.PARTY ? Material.BLUE_BANNER
                         : l.privacy == Lobby.Privacy.FRIENDS ? Material.LIME_BANNER : Material.YELLOW_BANNER,
                "<white><bold>Who can join:</bold></white> " + l.privacy.shown(),
                List.of("<gray>Party only: your party.</gray>", "<gray>Friends only: your friends and party.</gray>",
                        "<gray>Public: anyone.</gray>", "", "<yellow>Click to change</yellow>"), null),
                pl -> { privacy(pl, l, l.privacy.next()); hostMenu(pl); });

        // players
        m.set(49, head(p.getUniqueId(), "<white><bold>Players</bold></white> <gray>(" + l.online().size() + ")</gray>",
                List.of("<gray>Take someone out, or make them host.</gray>")), pl -> playersMenu(pl));

        // close the lobby
        m.set(53, item(Material.TNT, "<red><bold>Close the lobby</bold></red>",
                List.of("<gray>Everyone goes back to the main lobby.</gray>"), null),
                pl -> { pl.closeInventory(); close(l, "<gray>" + l.hostName() + " closed the lobby.</gray>"); });

        // The vote button at 51 changes its lore: call off while voting, end-and-vote while
        // playing, and start otherwise.
        p.openInventory(m.inv);
    }

    /**
     * The host's own head has no action. For others, a left click kicks and a right click
     * promotes.
     */
    void playersMenu(Player p) {
        Lobby l = of(p);
        if (l == null || !l.isHost(p)) return;
        Menu m = new Menu(4, "<dark_purple>Players</dark_purple>");
        int slot = 0;
        for (Player o : l.online()) {
            if (slot >= 27) break;
            boolean me = o == p;
            m.set(slot++, head(o.getUniqueId(),
                    (l.isHost(o) ? "<gold>★ </gold>" : "") + "<white>" + o.getName() + "</white>",
                    me ? List.of("<gold>You (host)</gold>")
                       : List.of("<yellow>Click</yellow> <gray>to take them out</gray>", "<yellow>Right click</yellow> <gray>to make them host</gray>")),
                me ? null : (clicker, right) -> {
                    if (right) makeHost(clicker, l, o); else kick(clicker, l, o);
                    // After a promote the clicker is no longer host, so the menu closes; after a
                    // kick it reopens with the updated list.
                    if (of(clicker) == l && l.isHost(clicker)) playersMenu(clicker);
                    else clicker.closeInventory();
                });
        }
        m.set(31, item(Material.ARROW, "<gray>Back</gray>", List.of(), null), this::hostMenu);
        p.openInventory(m.inv);
    }

    // --- /plobby ---

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // The console gets a plain summary of open lobbies instead of menus.
        if (!(s instanceof Player p)) {
            msg(s, "<gray>Private lobbies: " + bySlot.size() + " of " + max() + " open.</gray>");
            for (Lobby l : bySlot.values()) s.sendMessage(" " + l.title() + " - " + l.online().size()
                    + " players, " + l.privacy.label + ", event " + l.engine.current);
            return true;
        }
        // Sub-commands match lower-cased; with no argument a host gets the settings menu and
        // anyone else the main menu.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        Lobby l = of(p);
        switch (sub) {
            case "" -> {
                if (l != null && l.isHost(p)) hostMenu(p);
                else mainMenu(p);
            }
            case "create", "host", "new" -> create(p);
            case "leave", "quit" -> {
                if (l == null) { msg(p, "<gray>You're not in a private lobby.</gray>"); return true; }
                leave(p, true);
            }
            case "list" -> listMenu(p);
            case "join" -> {
                if (args.length < 2) { listMenu(p); return true; }
                // join by name takes the named player's lobby, host or not, and join then still
                // applies privacy and capacity.
                Player h = Bukkit.getPlayerExact(args[1]);
                Lobby target = h == null ? null : of(h);
                if (target == null) { msg(p, "<gray>" + args[1] + " isn't in a private lobby.</gray>"); return true; }
                join(p, target);
            }
            case "privacy" -> {
                if (l == null || !l.isHost(p)) { msg(p, "<gray>Only a host sets that.</gray>"); return true; }
                // A missing or unknown privacy word parses to null and prints the usage line.
                Lobby.Privacy to = Lobby.Privacy.parse(args.length > 1 ? args[1] : null);
                if (to == null) { msg(p, "<gray>Usage: /plobby privacy <party|friends|public></gray>"); return true; }
                privacy(p, l, to);
            }
            case "event", "pick" -> {
                if (l == null || !l.isHost(p)) { msg(p, "<gray>Only a host picks the event.</gray>"); return true; }
                if (args.length < 2) { hostMenu(p); return true; }
                // Event ids are lower-cased before pick looks them up.
                pick(p, l, args[1].toLowerCase(Locale.ROOT));
            }
            case "start" -> {
                if (l == null) { msg(p, "<gray>You're not in a private lobby.</gray>"); return true; }
                // start itself checks that p is the host.
                start(p, l);
            }
            case "end", "stop" -> { if (l == null || !l.isHost(p)) { msg(p, "<gray>Only a host ends the game.</gray>"); return true; } end(p, l); }
            case "vote" -> { if (l == null || !l.isHost(p)) { msg(p, "<gray>Only a host starts a vote.</gray>"); return true; } vote(p, l); }
            case "kick" -> {
                Player who = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (l == null || !l.isHost(p) || who == null) { msg(p, "<gray>Usage (host): /plobby kick <player></gray>"); return true; }
                kick(p, l, who);
            }
            case "promote", "sethost" -> {
                Player who = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (l == null || !l.isHost(p) || who == null) { msg(p, "<gray>Usage (host): /plobby promote <player></gray>"); return true; }
                makeHost(p, l, who);
            }
            case "close" -> {
                // Staff with shottyevents.admin can close any lobby by naming a player in it;
                // otherwise only the player's own lobby can be closed, and only by its host.
                if (p.hasPermission("shottyevents.admin") && args.length > 1 && Bukkit.getPlayerExact(args[1]) != null
                        && of(Bukkit.getPlayerExact(args[1])) != null) {
                    Lobby t = of(Bukkit.getPlayerExact(args[1]));
                    close(t, "<gray>Staff closed the lobby.</gray>"); msg(p, "<green>Closed " + t.title() + ".</green>");
                } else if (l != null && l.isHost(p)) close(l, "<gray>" + l.hostName() + " closed the lobby.</gray>");
                else msg(p, "<gray>Only the host closes the lobby.</gray>");
            }
            default -> msg(p, "<gray>Usage: /plobby [create|join <host>|leave|list|event <id>|start|end|privacy <party|friends|public>|kick <player>|promote <player>|close]</gray>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        List<String> opts = new ArrayList<>();
        // The first argument completes to the sub-command names.
        if (args.length == 1) opts.addAll(List.of("create", "join", "leave", "list", "event", "vote", "start", "end", "privacy", "kick", "promote", "close"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("privacy")) opts.addAll(List.of("party", "friends", "public"));
        else if (args.length == 2 && (args[0].equalsIgnoreCase("event") || args[0].equalsIgnoreCase("pick"))) {
            for (String id : plugin.eventIds()) if (plugin.privateAllowed(id)) opts.add(id);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("join")) {
            // join completes to host names, though any member's name is accepted.
            for (Lobby l : bySlot.values()) opts.add(l.hostName());
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("kick") || args[0].equalsIgnoreCase("promote"))
                && s instanceof Player p && of(p) != null) {
            for (Player o : of(p).online()) if (o != p) opts.add(o.getName());
        }
        // The prefix filter ignores case, and with no text typed every option is returned.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return opts.stream().filter(opt -> opt.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
