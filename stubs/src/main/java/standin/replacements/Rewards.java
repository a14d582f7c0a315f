// Replacement for the server's reward command: "gamewin <event> <player> <amount> <label...>" logs the payout.
package standin.replacements;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Rewards extends JavaPlugin implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: gamewin <event> <player> <amount> <label...>");
            return true;
        }
        String what = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : args[0];
        // Only logs the payout; nothing is actually given to the player.
        getLogger().info("Paid " + args[1] + " " + args[2] + " for winning " + what + " (" + args[0] + ")");
        return true;
    }
}
