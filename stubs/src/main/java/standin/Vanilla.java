// Stand-in for the game's own commands the plugin's event lines use: tp, kill, gamemode and setblock.
package standin;

import java.util.function.BiFunction;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/**
 * Tp, kill, gamemode and setblock are plain Bukkit commands here, answered by StandinServer
 * methods rather than the game's own command handling.
 */
final class Vanilla extends Command {

    private final BiFunction<CommandSender, String[], String> run;

    private Vanilla(StandinServer server, String name, BiFunction<CommandSender, String[], String> run) {
        super(name);
        this.run = run;
        setPermission("minecraft.command." + name);
        server.permission(getPermission(), PermissionDefault.OP);
    }

    static void register(StandinServer s) {
        for (Vanilla v : new Vanilla[]{
                new Vanilla(s, "tp", s::tp), new Vanilla(s, "kill", s::killCommand),
                new Vanilla(s, "gamemode", s::gamemodeCommand), new Vanilla(s, "setblock", s::setblockCommand)}) {
            s.commandMap().register(v.getName(), v);
        }
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) return true;
        String reply = run.apply(sender, args);
        if (reply != null) sender.sendMessage(reply);
        return true;
    }
}
