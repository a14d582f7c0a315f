// Stand-in for Paper's API: permissions a plugin gave one holder until it is removed.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PermissionAttachment {

    private final Permissible holder;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Permissible holder) {
        this.holder = holder;
    }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }

    public Map<String, Boolean> getPermissions() { return permissions; }

    public boolean remove() {
        holder.removeAttachment(this);
        return true;
    }
}
