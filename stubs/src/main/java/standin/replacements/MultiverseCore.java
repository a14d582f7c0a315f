// Replacement for Multiverse-Core: "mv create <world> [normal|nether|end]" makes an empty world, and a player
// who dies respawns at the spawn of the world they died in.
package standin.replacements;

import java.util.Locale;

import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MultiverseCore extends JavaPlugin implements CommandExecutor, Listener {

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    /** No beds here, so the world the player died in: they are still there while the event runs. */
    @EventHandler(priority = EventPriority.LOW)
    public void onRespawn(PlayerRespawnEvent e) { e.setRespawnLocation(e.getPlayer().getWorld().getSpawnLocation()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2 || !args[0].equalsIgnoreCase("create")) {
            sender.sendMessage("Usage: mv create <world> [normal|nether|end]");
            return true;
        }
        World.Environment env = switch (args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "normal") {
            case "nether" -> World.Environment.NETHER;
            case "end", "the_end" -> World.Environment.THE_END;
            default -> World.Environment.NORMAL;
        };
        World w = new WorldCreator(args[1]).environment(env).createWorld();
        sender.sendMessage("World " + w.getName() + " is ready (" + w.getEnvironment() + ").");
        return true;
    }
}
