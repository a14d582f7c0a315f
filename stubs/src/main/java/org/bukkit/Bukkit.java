// Stand-in for Paper's API: the static door to the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandinServer;

public final class Bukkit {

    private static StandinServer server;

    private Bukkit() {}

    public static void setServer(StandinServer s) { server = s; }

    public static StandinServer getServer() { return server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.onlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.player(id); }

    public static Player getPlayerExact(String name) { return server.playerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.offlinePlayer(id); }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.offlinePlayerIfCached(name); }

    public static World getWorld(String name) { return server.world(name); }

    public static List<World> getWorlds() { return server.worlds(); }

    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }

    /**
     * The save flag is ignored in this stub; in Paper, true saves the world's chunks as it
     * unloads.
     */
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static ConsoleCommandSender getConsoleSender() { return server.console(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static CommandMap getCommandMap() { return server.commandMap(); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // No size check here, unlike Bukkit, which throws IllegalArgumentException when a chest
        // size is not a multiple of 9.
        return new Inventory(holder, size, InventoryType.CHEST, title);
    }

    /** Stand-in server's own: prints a line to its output. */
    public static void print(String line) { server.print(line); }

    /** Stand-in server's own: who holds a permission nobody set. */
    public static PermissionDefault permissionDefault(String node) { return server.permissionDefault(node); }

    /** Stand-in server's own: a living entity's health ran out. */
    public static void killEntity(LivingEntity e) { server.die(e, new java.util.ArrayList<>(), 0); }
}
