// Stand-in for Paper's API: every command by its lower-case name.
package org.bukkit.command;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CommandMap {

    private final Map<String, Command> commands = new LinkedHashMap<>();

    public void register(String name, Command command) { commands.put(name.toLowerCase(Locale.ROOT), command); }

    public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
}
