// Replacement for the parkour plugin's users: who is in which session.
package dev.efnilite.ip.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import dev.efnilite.ip.session.Session;

public abstract class ParkourUser {

    private static final Map<UUID, ParkourUser> USERS = new HashMap<>();

    public final Player player;
    public Session session;

    protected ParkourUser(Player player, Session session) {
        this.player = player;
        this.session = session;
    }

    /** The player's user, or null when they are not playing. */
    public static ParkourUser getUser(Player p) { return USERS.get(p.getUniqueId()); }

    public static void register(ParkourUser u) { USERS.put(u.player.getUniqueId(), u); }

    /** A fresh start: nobody is playing. */
    public static void clear() { USERS.clear(); }

    public static boolean leave(Player p) { return USERS.remove(p.getUniqueId()) != null; }
}
