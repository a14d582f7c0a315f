// Stand-in for Paper's API: a player who has been on the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for a player who has never been on this server. */
    String getName();

    boolean isOnline();
}
