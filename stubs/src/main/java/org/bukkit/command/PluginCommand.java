// Stand-in for Paper's API: a command a plugin declared, run through its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command implements PluginIdentifiableCommand {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws CommandException for a disabled plugin, and it uses the plugin itself when
        // no executor is set; this stub returns false in both cases.
        if (!owner.isEnabled() || executor == null) return false;
        return !testPermission(sender) || executor.onCommand(sender, this, label, args);
    }

    /** An executor that completes, else player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = executor instanceof TabCompleter c ? c.onTabComplete(sender, this, alias, args) : null;
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }
}
