// Replacements for the other plugins the plugin talks to: loads each as a plugin of that name.
package standin.replacements;

import org.bukkit.command.CommandExecutor;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

import dev.efnilite.ip.IP;
import standin.StandinServer;

public final class Replacements {

    private Replacements() {}

    public static void load(StandinServer s) {
        MultiverseCore mv = s.addPlugin(new MultiverseCore(), "Multiverse-Core");
        command(s, mv, "mv", "multiverse.core.create", PermissionDefault.OP, mv);
        IP ip = s.addPlugin(new IP(), "IP");
        command(s, ip, "ip", "ip.join", PermissionDefault.FALSE, ip);
        s.permission("ip.score", PermissionDefault.OP);
        ShottyCore core = s.addPlugin(new ShottyCore(), "ShottyCore");
        command(s, core, "party", "shottycore.party", PermissionDefault.OP, core);
        command(s, core, "friends", "shottycore.friends", PermissionDefault.OP, core);
        Rewards rewards = s.addPlugin(new Rewards(), "Rewards");
        command(s, rewards, "gamewin", "rewards.gamewin", PermissionDefault.OP, rewards);
    }

    /**
     * Commands and permissions are registered in code here, where a real plugin declares them in
     * its plugin.yml.
     */
    private static void command(StandinServer s, JavaPlugin owner, String name, String permission, PermissionDefault def,
            CommandExecutor executor) {
        s.permission(permission, def);
        s.addCommand(owner, name, permission).setExecutor(executor);
    }
}
