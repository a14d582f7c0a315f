// Replacement for the parkour plugin's playing user.
package dev.efnilite.ip.player;

import org.bukkit.entity.Player;

import dev.efnilite.ip.session.Session;

public class ParkourPlayer extends ParkourUser {

    public ParkourPlayer(Player player, Session session) { super(player, session); }
}
