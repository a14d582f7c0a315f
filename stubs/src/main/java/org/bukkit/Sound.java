// Stand-in for Paper's API: the sounds the plugin plays. Nothing is heard: no client is rebuilt.
package org.bukkit;

public enum Sound {
    BLOCK_BEACON_POWER_SELECT, BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ITEM_PICKUP, ENTITY_ZOMBIE_INFECT, UI_BUTTON_CLICK, UI_TOAST_CHALLENGE_COMPLETE
}
