// Replacement for the parkour plugin's modes: a named way to play; "team" is the shared one.
package dev.efnilite.ip.mode;

public interface Mode {

    String getName();

    static Mode named(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.equals("team") ? (MultiMode) () -> n : () -> n;
    }
}
