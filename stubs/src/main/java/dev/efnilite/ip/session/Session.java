// Replacement for the parkour plugin's session: one course, open to others in a shared mode.
package dev.efnilite.ip.session;

import dev.efnilite.ip.generator.ParkourGenerator;
import dev.efnilite.ip.mode.Mode;
import dev.efnilite.ip.mode.MultiMode;

public class Session {

    public final ParkourGenerator generator;

    public Session(Mode mode) { generator = new ParkourGenerator(mode); }

    public boolean isAcceptingPlayers() { return generator.getMode() instanceof MultiMode; }
}
