// Stand-in for Paper's API: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String node);

    void removeAttachment(PermissionAttachment attachment);
}
