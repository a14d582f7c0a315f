// Replacement for the parkour plugin's course generator: its mode and the run's score.
package dev.efnilite.ip.generator;

import dev.efnilite.ip.mode.Mode;

public class ParkourGenerator {

    private final Mode mode;
    public int score;

    public ParkourGenerator(Mode mode) { this.mode = mode; }

    public Mode getMode() { return mode; }
}
