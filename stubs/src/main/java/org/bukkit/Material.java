// Stand-in for Paper's API: the kinds of blocks and items.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item kinds. A constant without argument is a block that is also an item;
 * {@code 'i'} marks an item that is not a block, {@code 'n'} a block that is not an item.
 */
public enum Material {
    AIR, CAVE_AIR('n'), VOID_AIR('n'),
    ARROW('i'), BARRIER, BEACON, BLACK_CONCRETE, BLUE_BANNER, BOOK('i'), BOW('i'), BRICKS, CHEST,
    CHISELED_POLISHED_BLACKSTONE, CHISELED_QUARTZ_BLOCK, CLOCK('i'), COBBLED_DEEPSLATE, COMPASS('i'),
    DEEPSLATE, DEEPSLATE_TILES, DIAMOND_SHOVEL('i'), ENDER_PEARL('i'), END_ROD, FEATHER('i'), FILLED_MAP('i'),
    GLASS, GOLDEN_APPLE('i'), GRASS_BLOCK, GRAY_CONCRETE, GRAY_DYE('i'), IRON_SWORD('i'), LANTERN, LIME_BANNER,
    LIME_CONCRETE, MACE('i'), NETHER_STAR('i'), OAK_DOOR, OCHRE_FROGLIGHT, PAPER('i'), PLAYER_HEAD,
    POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, POLISHED_BLACKSTONE_BRICK_WALL, POLISHED_DEEPSLATE,
    PURPLE_STAINED_GLASS_PANE, PURPUR_BLOCK, PURPUR_PILLAR, RED_BED, RED_CONCRETE, PURPLE_CONCRETE,
    YELLOW_CONCRETE, WHITE_CONCRETE, RED_GLAZED_TERRACOTTA, PURPLE_GLAZED_TERRACOTTA, YELLOW_GLAZED_TERRACOTTA,
    SEA_LANTERN, SLIME_BALL('i'), SMOOTH_QUARTZ, SNOWBALL('i'), SPYGLASS('i'), TNT, TUFF, WRITABLE_BOOK('i'),
    YELLOW_BANNER,
    STONE, COBBLESTONE, DRAGON_EGG, TORCH, ROTTEN_FLESH('i'), BONE('i');

    private final boolean item;
    private final boolean block;

    Material() {
        this('b');
    }

    Material(char kind) {
        this.item = kind != 'n';
        this.block = kind != 'i';
    }

    public boolean isItem() {
        return item;
    }

    /** True for the three kinds of air. */
    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    /** 1 for tools, weapons and other single items, 16 for pearls, snowballs and banners, else 64. */
    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_SHOVEL") || n.endsWith("_BED") || this == BOW || this == MACE
                || this == SPYGLASS || this == COMPASS || this == CLOCK || this == FILLED_MAP
                || this == WRITABLE_BOOK) {
            return 1;
        }
        if (n.endsWith("_BANNER") || this == ENDER_PEARL || this == SNOWBALL) {
            return 16;
        }
        return 64;
    }

    /**
     * Looks a material up by name, ignoring case, surrounding blanks and a "minecraft:" prefix;
     * spaces and dashes count as underscores. Null when unknown.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        n = n.replace(' ', '_').replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "block.minecraft.&lt;name&gt;" for blocks, "item.minecraft.&lt;name&gt;" for items. */
    public String translationKey() {
        return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }
}
