// Replacement for the parkour plugin's modes: a mode several players play in one session.
package dev.efnilite.ip.mode;

public interface MultiMode extends Mode {}
