// Replacement for ShottyCore's party and friends lists, kept as player metadata "shottycore-party" and
// "shottycore-friends" (a List<UUID>, the party leader first). "party <player...>" makes a party of those
// players; "friends <player> <player...>" sets that player's friends.
package standin.replacements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class ShottyCore extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Parties and friends are held only in these in-memory maps, so they are lost whenever the
     * server stops.
     */
    private final Map<UUID, List<UUID>> party = new HashMap<>();
    private final Map<UUID, List<UUID>> friends = new HashMap<>();

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        List<UUID> ids = new ArrayList<>();
        for (String n : args) {
            OfflinePlayer o = Bukkit.getOfflinePlayerIfCached(n);
            if (o == null) {
                sender.sendMessage("No player named " + n + " has been on the server.");
                return true;
            }
            ids.add(o.getUniqueId());
        }
        if (ids.isEmpty()) {
            sender.sendMessage(command.getName().equals("party") ? "Usage: party <player...>" : "Usage: friends <player> <player...>");
            return true;
        }
        if (command.getName().equals("party")) {
            for (UUID u : ids) party.put(u, ids);
            sender.sendMessage("Party: " + String.join(", ", args) + " (led by " + args[0] + ")");
        } else {
            friends.put(ids.getFirst(), new ArrayList<>(ids.subList(1, ids.size())));
            sender.sendMessage(args[0] + "'s friends: " + String.join(", ", java.util.Arrays.copyOfRange(args, 1, args.length)));
        }
        // Only online players get fresh metadata here; anyone offline picks it up through onJoin
        // when they next join.
        for (Player p : Bukkit.getOnlinePlayers()) apply(p);
        return true;
    }

    private void apply(Player p) {
        p.setMetadata("shottycore-party", new FixedMetadataValue(this, party.getOrDefault(p.getUniqueId(), List.of())));
        p.setMetadata("shottycore-friends", new FixedMetadataValue(this, friends.getOrDefault(p.getUniqueId(), List.of())));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) { apply(e.getPlayer()); }
}
