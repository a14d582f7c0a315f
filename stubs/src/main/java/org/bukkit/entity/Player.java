// Stand-in for Paper's API: a connected player. What the player is sent is printed as "[NAME] text" and kept in received.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, InventoryHolder, ProjectileSource {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final String name;
    private final boolean op;
    private boolean online;
    private GameMode mode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView view;
    private final Set<BossBar> bars = new LinkedHashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    /** Everything this player was sent, as printed, for tests. */
    public final List<String> received = new ArrayList<>();

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
        setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        setTypeName("player");
    }

    @Override
    public String getName() { return name; }

    @Override
    public String describe() { return name; }

    @Override
    public boolean isOnline() { return online; }

    /** Going offline ends the connection: its boss bars, hidden players and permission attachments go. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            bars.clear();
            hidden.clear();
            attachments.clear();
        }
    }

    /** What the player sees, printed and kept. */
    public void show(String text) {
        received.add(text);
        Bukkit.print("[" + name + "] " + text);
    }

    @Override
    public void sendMessage(String message) { show(message); }

    @Override
    public void sendMessage(Component message) { show(PLAIN.serialize(message)); }

    @Override
    public void sendActionBar(Component message) { show("(action bar) " + PLAIN.serialize(message)); }

    @Override
    public void showTitle(Title title) {
        show("(title) " + PLAIN.serialize(title.title()) + " | " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) show("(bossbar shown) " + PLAIN.serialize(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) show("(bossbar hidden) " + PLAIN.serialize(bar.name()));
    }

    public Set<BossBar> activeBossBars() { return bars; }

    /**
     * Sounds and particles do nothing here, while Paper sends them to the client.
     */
    public void playSound(Entity at, Sound sound, float volume, float pitch) {}

    public void playSound(Location at, Sound sound, float volume, float pitch) {}

    public void spawnParticle(Particle particle, double x, double y, double z, int count) {}

    // ---- permissions ----

    /** Attachments first (the latest wins), then the registered default, else operators only. */
    @Override
    public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean v = attachments.get(i).getPermissions().get(n);
            if (v != null) return v;
        }
        return Bukkit.permissionDefault(n).getValue(op);
    }

    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) {
        PermissionAttachment a = new PermissionAttachment(this);
        a.setPermission(node, value);
        attachments.add(a);
        return a;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }

    // ---- place and state ----

    /** Moves the player; a change of world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        // No PlayerTeleportEvent is fired first, while in Paper that event comes before the move
        // and can cancel or redirect it.
        super.teleport(to);
        if (from != null && from != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    public GameMode getGameMode() { return mode; }

    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, unlike Paper, where a listener can cancel
        // the change.
        this.mode = mode;
    }

    /** Nothing here makes a player fly. */
    public boolean isFlying() { return false; }

    /** Falls do no damage here, so the distance is not kept. */
    public void setFallDistance(float distance) {}

    /** Creative and spectator players take no damage. */
    @Override
    public void hurt(double amount) {
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return;
        super.hurt(amount);
    }

    @Override
    public void damage(double amount) {
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return;
        super.damage(amount);
    }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /** The menu the player has open, or null. */
    public Inventory openMenu() { return view == null ? null : view.getTopInventory(); }

    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(new Inventory(this, 5, org.bukkit.event.inventory.InventoryType.CRAFTING, Component.text("Crafting")), this);
    }

    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired, so nothing can cancel the opening, unlike Paper.
        view = new InventoryView(inv, this);
        show("(menu) " + PLAIN.serialize(inv.title()));
        return view;
    }

    /**
     * Only forgets the view, while Paper also fires InventoryCloseEvent.
     */
    public void closeInventory() { view = null; }

    // ---- who sees whom ----

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }

    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }

    @Override
    public String toString() { return name; }
}
