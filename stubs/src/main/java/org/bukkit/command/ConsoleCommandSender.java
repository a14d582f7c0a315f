// Stand-in for Paper's API: the server console. It holds every permission; what it is sent is printed plainly.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.permissions.PermissionAttachment;

public class ConsoleCommandSender implements CommandSender {

    /** Every line the console was sent, for tests. */
    public final List<String> received = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        received.add(message);
        Bukkit.print(message);
    }

    @Override
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {}
}
