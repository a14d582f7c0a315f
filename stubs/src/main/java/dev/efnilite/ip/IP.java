// Replacement for the parkour plugin "IP": "ip join [mode|player]" (players only) starts the player's own
// session in that mode, or puts them into that player's open session; "ip leave"; "ip score <player> <n>"
// sets the score of a player's run (what climbing the generated course would do).
package dev.efnilite.ip;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import dev.efnilite.ip.mode.Mode;
import dev.efnilite.ip.player.ParkourPlayer;
import dev.efnilite.ip.player.ParkourUser;
import dev.efnilite.ip.session.Session;

public class IP extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() { ParkourUser.clear(); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(java.util.Locale.ROOT);
        if (sub.equals("score")) {
            if (!sender.hasPermission("ip.score") || args.length < 3) {
                sender.sendMessage("Usage: ip score <player> <n>");
                return true;
            }
            Player p = Bukkit.getPlayerExact(args[1]);
            ParkourUser u = p == null ? null : ParkourUser.getUser(p);
            if (!(u instanceof ParkourPlayer)) {
                sender.sendMessage(args[1] + " is not playing parkour.");
                return true;
            }
            u.session.generator.score = Integer.parseInt(args[2]);
            sender.sendMessage(p.getName() + "'s score is now " + args[2] + ".");
            return true;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players play parkour.");
            return true;
        }
        if (sub.equals("leave")) {
            if (ParkourUser.leave(p)) p.sendMessage("You left parkour.");
            else p.sendMessage("You are not playing parkour.");
            return true;
        }
        if (!sub.equals("join")) {
            p.sendMessage("Usage: ip join [mode|player] | ip leave");
            return true;
        }
        String what = args.length > 1 ? args[1] : "default";
        Player host = Bukkit.getPlayerExact(what);
        ParkourUser hostUser = host == null || host == p ? null : ParkourUser.getUser(host);
        ParkourUser.leave(p);
        if (hostUser != null && hostUser.session.isAcceptingPlayers()) {
            ParkourUser.register(new ParkourPlayer(p, hostUser.session));
            p.sendMessage("You joined " + host.getName() + "'s parkour session (" + hostUser.session.generator.getMode().getName() + ").");
            return true;
        }
        if (host != null) {
            p.sendMessage(host.getName() + " has no open parkour session.");
            return true;
        }
        ParkourUser.register(new ParkourPlayer(p, new Session(Mode.named(what))));
        p.sendMessage("You started parkour (" + what + ").");
        return true;
    }
}
