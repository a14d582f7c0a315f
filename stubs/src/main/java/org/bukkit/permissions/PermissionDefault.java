// Stand-in for Paper's API: who holds a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** plugin.yml's spellings: true, false, op, not op. */
    public static PermissionDefault parse(String s) {
        return switch (s == null ? "op" : s.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "not op" -> NOT_OP;
            default -> OP;
        };
    }
}
