package tech.quavonex.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The vote platform: a round spawn disc with a fan of up to three coloured wedges on one side.
 * Players vote by standing on a wedge; each wedge gets a floating sign and a spinning icon.
 */
final class Pads {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** The block at the very centre of the platform; its presence means the platform is built. */
    private static final Material MARKER = Material.CHISELED_QUARTZ_BLOCK;

    private final QuavonexEvents plugin;
    /** A fixed position that overrides the saved and configured ones, or null. */
    private final Location fixed;

    Pads(QuavonexEvents plugin) { this(plugin, null); }

    /** Anchors the platform at a fixed location instead of the saved or configured one. */
    Pads(QuavonexEvents plugin, Location fixed) {
        this.plugin = plugin;
        this.fixed = fixed;
    }

    private FileConfiguration cfg() { return plugin.getConfig(); }

    /** Where the platform was placed, as "world;x;y;z". Null falls back to the config coordinates. */
    private String placed;

    /** Reads the saved platform position from the state file. */
    void load(YamlConfiguration state) {
        if (state != null) placed = state.getString("platform");
    }

    /** @return the saved platform position, or null if the config coordinates are used. */
    String placed() { return placed; }

    /** Set where the platform lives from a physical location, one block below it, and build it there. */
    void place(Location at) {
        // The old place's tickets go first, while center() still names its world.
        dropTickets();
        // Stored one block lower, so a player standing at y 161 puts the floor at y 160.
        placed = at.getWorld().getName() + ";" + at.getBlockX() + ";" + (at.getBlockY() - 1)
                + ";" + at.getBlockZ();
        build(true);
    }

    /** Forget a saved position so the config block is used again. */
    void unplace() { placed = null; }

    /** The floor block at the centre of the platform, or null if its world is not loaded. */
    Location center() {
        // A copy, so callers can move the returned location freely.
        if (fixed != null) return fixed.clone();
        String spec = placed;
        final String world;
        final int x, y, z;
        if (spec != null) {
            // Expects "world;x;y;z". A world name containing ';' or a part that is not a number
            // makes this throw.
            String[] p = spec.split(";");
            world = p[0];
            x = Integer.parseInt(p[1]); y = Integer.parseInt(p[2]); z = Integer.parseInt(p[3]);
        } else {
            // The world falls back from vote.platform.world to hub.world, then to "world".
            world = cfg().getString("vote.platform.world", cfg().getString("hub.world", "world"));
            x = cfg().getInt("vote.platform.x", -200);
            y = cfg().getInt("vote.platform.y", 160);
            z = cfg().getInt("vote.platform.z", 0);
        }
        World w = Bukkit.getWorld(world);
        return w == null ? null : new Location(w, x, y, z);
    }

    /** Radius of the bare spawn disc. */
    private int spawnRadius() { return Math.max(2, cfg().getInt("vote.platform.spawn-radius", 4)); }

    /** Radius of the whole platform, measured from the marker. */
    private int radius() { return Math.max(spawnRadius() + 6, cfg().getInt("vote.platform.radius", 20)); }

    /** The arc of the fan, in degrees, clamped to 60..240. */
    private double spread() {
        return Math.max(60.0, Math.min(240.0, cfg().getDouble("vote.platform.spread", 150.0)));
    }

    /**
     * The three wedges, in turn. Together they split {@link #spread()} degrees into equal parts,
     * reaching from the edge of the spawn disc to the outer radius. Looks come from the config,
     * with purple, red and yellow as defaults.
     */
    List<Pad> pads() {
        Location c = center();
        // Without a loaded centre the wedges are placed around 0, 0, so labels and colours still
        // work.
        double ox = c == null ? 0 : c.getBlockX() + 0.5;
        double oz = c == null ? 0 : c.getBlockZ() + 0.5;
        double half = spread() / 2.0;
        // With the default 150 degrees, half is 75 and each is 50, so the wedges span -75..-25,
        // -25..25 and 25..75.
        double each = spread() / 3.0;
        List<Map<?, ?>> looks = cfg().getMapList("vote.platform.pads");
        String[][] def = {{"Purple", "#b05cff", "PURPLE_CONCRETE"},
                {"Red", "#ff5555", "RED_CONCRETE"},
                {"Yellow", "#ffd84d", "YELLOW_CONCRETE"}};
        List<Pad> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Missing entries fall back to the defaults, and an unknown block name gives white
            // concrete.
            Map<?, ?> m = i < looks.size() ? looks.get(i) : Map.of();
            String label = m.get("label") != null ? m.get("label").toString() : def[i][0];
            String color = m.get("color") != null ? m.get("color").toString() : def[i][1];
            Material block = Material.matchMaterial(
                    m.get("block") != null ? m.get("block").toString() : def[i][2]);
            out.add(new Pad(ox, oz,
                    -half + i * each, -half + (i + 1) * each,
                    spawnRadius() + 0.5, radius() + 0.5,
                    label, color, block == null ? Material.WHITE_CONCRETE : block));
        }
        return out;
    }

    /** One wedge by index, or null if there is no such wedge. */
    Pad pad(int i) {
        List<Pad> l = pads();
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    /** Where players land: the centre of the platform, one block up, facing the fan. */
    Location arrival() {
        Location c = center();
        if (c == null) return null;
        // Yaw 180 faces negative z, where the fan opens, and pitch 10 tips the view slightly down.
        return new Location(c.getWorld(), c.getBlockX() + 0.5, c.getBlockY() + 1, c.getBlockZ() + 0.5, 180f, 10f);
    }

    /** One wedge. */
    record Pad(double ox, double oz, double from, double to,
               double inner, double outer, String label, String color, Material block) {

        /**
         * Signed distance to the nearest edge of the wedge: positive inside it, negative
         * outside it.
         */
        double inside(double x, double z) {
            double dx = x - ox, dz = z - oz;
            double r = Math.hypot(dx, dz);
            // Angles are in degrees, in (-180, 180]. 0 points along negative z and positive angles
            // turn towards positive x. The wedges, cx(), cz(), the pillars and the particle
            // outlines all use this convention.
            double a = Math.toDegrees(Math.atan2(dx, -dz));
            double side = Math.min(a - from, to - a);
            /** The angular margin converted to blocks, so it is comparable with the radial ones. */
            double sideBlocks = r * Math.sin(Math.toRadians(Math.max(-89, Math.min(89, side))));
            return Math.min(Math.min(r - inner, outer - r), sideBlocks);
        }

        private double mid() { return Math.toRadians((from + to) / 2.0); }

        /** The middle of the wedge, halfway between its inner and outer radius. */
        double cx() { return ox + Math.sin(mid()) * (inner + outer) / 2.0; }
        double cz() { return oz - Math.cos(mid()) * (inner + outer) / 2.0; }
        String tag() { return "<" + color + ">▲ " + label + "</" + color + ">"; }
    }

    // ==============================================================================
    // Geometry tests, shared by the builder and the vote logic.
    // ==============================================================================

    /** Whether a column offset (blocks, relative to the centre) is part of the platform. */
    private boolean part(int x, int z) {
        double r = Math.hypot(x, z);
        if (r <= spawnRadius() + 0.5) return true;
        if (r > radius() + 0.5) return false;
        // The 2 extra degrees must match edgeDistance(), which measures to the same widened edge.
        return Math.abs(Math.toDegrees(Math.atan2(x, -z))) <= spread() / 2.0 + 2;
    }

    /** Whether this player is standing on or near the platform. */
    boolean onPlatform(Player p) {
        Location c = center();
        if (c == null || p.getWorld() != c.getWorld()) return false;
        Location l = p.getLocation();
        double dx = l.getX() - (c.getBlockX() + 0.5), dz = l.getZ() - (c.getBlockZ() + 0.5);
        // Looser than padOf(), so players near the rim or somewhat above it still count.
        return Math.hypot(dx, dz) <= radius() + 2 && l.getY() > c.getY() - 4 && l.getY() < c.getY() + 10;
    }

    /** @return whether the vote can be staged on the platform. */
    boolean usable(int options) {
        // More than three options cannot be staged, as there are only three wedges.
        return cfg().getBoolean("vote.platform.enabled", true)
                && center() != null && options <= 3;
    }

    /**
     * The wedge a player is standing in, or -1. Spectators, the spawn disc and anywhere below
     * the floor or far above it count for nobody.
     */
    int padOf(Player p, int options) {
        Location c = center();
        if (c == null || p.getWorld() != c.getWorld()) return -1;
        if (p.getGameMode() == GameMode.SPECTATOR) return -1;
        Location l = p.getLocation();
        // Anyone below the top half of the floor block, or more than 6 blocks up, counts for
        // nobody.
        if (l.getY() < c.getY() + 0.5) return -1;
        if (l.getY() > c.getY() + 6) return -1;
        List<Pad> list = pads();
        for (int i = 0; i < Math.min(options, list.size()); i++) {
            // A player must be 0.3 blocks inside a wedge to count, so someone on the line between
            // two wedges votes for neither. Wedges are tried in order and the first match wins.
            if (list.get(i).inside(l.getX(), l.getZ()) >= 0.3) return i;
        }
        return -1;
    }

    /**
     * Distance in blocks from a column to the platform's edge, the larger of the spawn disc's
     * and the fan's. Drives how deep the rock underneath hangs.
     */
    private double edgeDistance(int x, int z) {
        double r = Math.hypot(x, z);
        double spawn = spawnRadius() + 0.5 - r;
        double a = Math.abs(Math.toDegrees(Math.atan2(x, -z)));
        // Inside the spawn disc but outside the fan's angle, the fan term is -1, so the disc's
        // distance decides.
        double fan = (r <= spawnRadius() + 0.5 && a > spread() / 2.0)
                ? -1
                : Math.min(radius() + 0.5 - r,
                           r * Math.sin(Math.toRadians(Math.max(0, Math.min(89, spread() / 2.0 + 2 - a)))));
        return Math.max(spawn, fan);
    }

    /** Repeatable hash noise in [0, 1], so the rock underneath is never rerolled. */
    private static double noise(int x, int z) {
        long h = x * 73856093L ^ z * 19349663L;
        h = (h ^ (h >>> 13)) * 1540483477L;
        // Masking to 16 bits and dividing by 65535 gives [0, 1] with both ends reachable.
        return ((h ^ (h >>> 15)) & 0xFFFF) / 65535.0;
    }

    /** The glazed terracotta of a wedge's colour, or the block itself if there is none. */
    private static Material glazed(Material block) {
        // _CONCRETE_POWDER is stripped before _CONCRETE, or RED_CONCRETE_POWDER would become
        // RED_POWDER. RED_CONCRETE gives RED_GLAZED_TERRACOTTA. A name with no glazed form gives
        // null, and then the block itself.
        Material g = Material.matchMaterial(block.name()
                .replace("_CONCRETE_POWDER", "").replace("_CONCRETE", "").replace("_WOOL", "")
                + "_GLAZED_TERRACOTTA");
        return g == null ? block : g;
    }

    /**
     * Build the platform at its centre. Chunk tickets are always taken; the blocks are only
     * placed when forced or when the marker block is missing.
     *
     * @param force rebuild even if the marker is already there
     */
    void build(boolean force) {
        Location c = center();
        if (c == null) return;
        World w = c.getWorld();
        final int cx = c.getBlockX(), fy = c.getBlockY(), cz = c.getBlockZ();
        final int R = radius() + 1;
        /** Keep the chunks under the platform loaded with plugin tickets. */
        for (int x = (cx - R) >> 4; x <= (cx + R) >> 4; x++) {
            // The >> 4 turns block coordinates into chunk coordinates and floors negatives, so
            // block -1 is in chunk -1. Like the build loop, the z range stops spawnRadius() + 1
            // blocks towards positive z.
            for (int z = (cz - R) >> 4; z <= (cz + spawnRadius() + 1) >> 4; z++) {
                // addPluginChunkTicket returns true only for a new ticket, so repeated builds do
                // not list the same chunk twice.
                if (w.addPluginChunkTicket(x, z, plugin)) tickets.add(new long[]{x, z});
            }
        }
        // Tickets are taken before this check, so they are held even when nothing is rebuilt.
        if (!force && w.getBlockAt(cx, fy, cz).getType() == MARKER) return;
        List<Pad> list = pads();
        /** The rock palette under the platform; deepslate appears twice to weight it. */
        Material[] rock = {Material.DEEPSLATE, Material.COBBLED_DEEPSLATE, Material.TUFF,
                Material.DEEPSLATE, Material.POLISHED_DEEPSLATE};
        for (int x = -R; x <= R; x++) {
            for (int z = -R; z <= spawnRadius() + 1; z++) {
                for (int y = 1; y <= 12; y++) w.getBlockAt(cx + x, fy - y, cz + z).setType(Material.AIR, false);
                if (!part(x, z)) continue;
                boolean edge = !part(x + 1, z) || !part(x - 1, z) || !part(x, z + 1) || !part(x, z - 1);
                double px = cx + x + 0.5, pz = cz + z + 0.5;
                double r = Math.hypot(x, z);
                Material floor;
                if (edge) {
                    floor = Material.POLISHED_DEEPSLATE;
                } else if (r <= spawnRadius() + 0.5) {
                    /** Spawn disc: the marker in the middle, quartz around it, a blackstone rim. */
                    floor = r < 1 ? MARKER : (r > spawnRadius() - 0.5
                            ? Material.POLISHED_BLACKSTONE : Material.SMOOTH_QUARTZ);
                } else {
                    floor = Material.POLISHED_BLACKSTONE;
                    for (Pad pad : list) {
                        double in = pad.inside(px, pz);
                        // reveal() uses the same 0.8 margin to collect wedge blocks. The two must
                        // stay equal, or the blackout would miss coloured blocks or darken the rim
                        // between wedges.
                        if (in < 0.8) continue;
                        /** A band of glazed terracotta near the outer rim of each wedge. */
                        floor = pad.outer() - r >= 2.2 && pad.outer() - r < 3.4
                                ? glazed(pad.block()) : pad.block();
                        break;
                    }
                }
                w.getBlockAt(cx + x, fy, cz + z).setType(floor, false);
                /**
                 * Clear the air above the floor. Along the edge, a wall topped by an occasional
                 * lantern and barriers up to the roof.
                 */
                for (int y = 1; y <= 6; y++) {
                    Material m = Material.AIR;
                    if (edge) m = y == 1 ? Material.POLISHED_BLACKSTONE_BRICK_WALL
                            : (y == 2 && noise(x, z) < 0.22 ? Material.LANTERN : Material.BARRIER);
                    // Physics is applied only to the wall on the rim, so the walls get neighbour
                    // updates; every other block is placed without them.
                    w.getBlockAt(cx + x, fy + y, cz + z).setType(m, y == 1 && edge);
                }
                w.getBlockAt(cx + x, fy + 7, cz + z).setType(Material.BARRIER, false);

                /** Rock below grows deeper away from the edge, with some noise on top. */
                int depth = (int) Math.round(1 + Math.min(10, edgeDistance(x, z) * 0.75)
                        + noise(x, z) * 2.5);
                for (int y = 1; y <= depth; y++) {
                    w.getBlockAt(cx + x, fy - y, cz + z).setType(
                            rock[(int) (noise(x * 3 + y, z * 7 - y) * rock.length) % rock.length], false);
                }
                /** An occasional froglight at the bottom of a deep column. */
                if (depth >= 4 && noise(z, x) < 0.05) {
                    w.getBlockAt(cx + x, fy - depth, cz + z).setType(Material.OCHRE_FROGLIGHT, false);
                }
            }
        }
        /** A pillar at the outer end of every wedge boundary. */
        double half = spread() / 2.0;
        double each = spread() / 3.0;
        for (int k = 0; k <= 3; k++) pillar(w, cx, fy, cz, -half + k * each, radius(), 5);
        /** Two short pillars where the fan meets the spawn disc. */
        for (double ang : new double[]{-half, half}) {
            pillar(w, cx, fy, cz, ang, spawnRadius() + 1.5, 3);
        }

        /** Eight sea lanterns in a ring on the spawn disc. */
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45 + 22.5);
            w.getBlockAt(cx + (int) Math.round(Math.sin(a) * (spawnRadius() - 2)), fy,
                    cz + (int) Math.round(Math.cos(a) * (spawnRadius() - 2))).setType(Material.SEA_LANTERN, false);
        }
        // Set last, so the marker only stands once the rest of the build has run. When
        // spawnRadius() is 2, this also overwrites the sea lanterns that land on the centre.
        w.getBlockAt(cx, fy, cz).setType(MARKER, false);
        plugin.getLogger().info("Built the vote platform at " + cx + " " + fy + " " + cz + " in " + w.getName());
    }

    private void pillar(World w, int cx, int fy, int cz, double angle, double dist, int height) {
        double a = Math.toRadians(angle);
        int x = (int) Math.round(Math.sin(a) * dist), z = (int) Math.round(-Math.cos(a) * dist);
        /** If the spot falls off the platform, pull it inwards by a block. */
        if (!part(x, z)) {
            x = (int) Math.round(Math.sin(a) * (dist - 1));
            z = (int) Math.round(-Math.cos(a) * (dist - 1));
        }
        for (int y = 1; y <= height; y++) {
            w.getBlockAt(cx + x, fy + y, cz + z).setType(
                    y == height - 1 ? Material.CHISELED_POLISHED_BLACKSTONE : Material.POLISHED_BLACKSTONE_BRICKS, false);
        }
        w.getBlockAt(cx + x, fy + height + 1, cz + z).setType(Material.END_ROD, false);
    }

    /** Put someone on the platform, at a random point on the spawn disc and looking out over it. */
    void bring(Player p) {
        Location a = arrival();
        if (a == null) return;
        // This rebuilds the platform if the marker is missing, and takes the chunk tickets.
        build(false);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // k is at least 1, and each axis offset is drawn from -k to k inclusive. The default
        // radius 4 gives a 5 by 5 square.
        int k = Math.max(1, spawnRadius() - 2);
        Location to = a.clone().add(r.nextInt(-k, k + 1), 0, r.nextInt(-k, k + 1));
        p.setFallDistance(0);
        p.teleport(to);
    }

    /** Restore the floor and send everyone on the platform who is not in a lobby to the hub. */
    void release() {
        restore();
        Location hub = plugin.hub();
        if (hub == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (onPlatform(p) && plugin.lobbyOf(p) == null) {
                p.setFallDistance(0);
                p.teleport(hub);
            }
        }
    }

    private final List<UUID> signs = new ArrayList<>();
    private final List<UUID> icons = new ArrayList<>();
    /** Bumped on every show or hide, so a delayed hide can tell it is out of date. */
    private int hideToken;

    /**
     * Place an icon above the middle of each wedge and a sign above that. Reuses live entities,
     * so a changed tally only updates the text.
     *
     * @param options platform event ids, in pad order
     * @param tally   votes for each, same order
     */
    void show(List<String> options, int[] tally) {
        Location c = center();
        if (c == null) return;
        World w = c.getWorld();
        // This invalidates a pending delayed hide from won(), so it cannot remove the signs being
        // shown now.
        hideToken++;
        List<Pad> list = pads();
        while (signs.size() > options.size()) removeSign(signs.size() - 1);
        while (icons.size() > options.size()) removeIcon(icons.size() - 1);
        for (int i = 0; i < options.size() && i < list.size(); i++) {
            Pad pad = list.get(i);
            String id = options.get(i);
            String desc = plugin.event(id).getString("description", "");
            Component text = MM.deserialize("<bold>" + pad.tag() + "</bold>\n")
                    .append(plugin.name(id))
                    .append(MM.deserialize("\n<gray>" + desc + "</gray>\n"
                            + "<white><bold>" + tally[i] + "</bold></white> <gray>vote"
                            + (tally[i] == 1 ? "" : "s") + "</gray>"));
            // A slot is reused only while its entity still exists and is valid. Otherwise a new
            // one is spawned into the same slot, so a list index always matches its pad index.
            TextDisplay sign = i < signs.size()
                    && w.getEntity(signs.get(i)) instanceof TextDisplay t && t.isValid() ? t : null;
            if (sign == null) {
                Location at = new Location(w, pad.cx(),
                        c.getBlockY() + 1 + cfg().getDouble("vote.platform.sign-height", 3.0), pad.cz());
                sign = w.spawn(at, TextDisplay.class, d -> {
                    d.setBillboard(Display.Billboard.CENTER);
                    d.setShadowed(true);
                    // Not persistent, so these entities are not saved with the chunk. The padKey
                    // tag marks them as platform entities.
                    d.setPersistent(false);
                    d.setLineWidth(170);
                    d.setBackgroundColor(Color.fromARGB(96, 0, 0, 0));
                    d.getPersistentDataContainer().set(plugin.padKey(), PersistentDataType.BYTE, (byte) 1);
                });
                if (i < signs.size()) signs.set(i, sign.getUniqueId());
                else signs.add(sign.getUniqueId());
            }
            sign.text(text);

            ItemDisplay icon = i < icons.size()
                    && w.getEntity(icons.get(i)) instanceof ItemDisplay d && d.isValid() ? d : null;
            if (icon == null) {
                Location at = new Location(w, pad.cx(),
                        c.getBlockY() + 1 + cfg().getDouble("vote.platform.icon-height", 1.4), pad.cz());
                icon = w.spawn(at, ItemDisplay.class, d -> {
                    d.setPersistent(false);
                    d.setBillboard(Display.Billboard.FIXED);
                    d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                            new Vector3f(1.6f, 1.6f, 1.6f), new AxisAngle4f()));
                    d.getPersistentDataContainer().set(plugin.padKey(), PersistentDataType.BYTE, (byte) 1);
                });
                if (i < icons.size()) icons.set(i, icon.getUniqueId());
                else icons.add(icon.getUniqueId());
            }
            icon.setItemStack(new ItemStack(plugin.icon(id)));
        }
    }

    /** Celebrate on the winning wedge, remove the losers' signs and icons, and hide the rest later. */
    void won(int i, String id) {
        Location c = center();
        Pad pad = pad(i);
        if (c == null || pad == null) {
            hide();
            return;
        }
        World w = c.getWorld();
        Location at = new Location(w, pad.cx(), c.getBlockY() + 1.5, pad.cz());
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, at, 150, radius() * 0.15, 1, radius() * 0.15, 0.3);
        w.playSound(at, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        for (int k = 0; k < signs.size(); k++) {
            if (!(w.getEntity(signs.get(k)) instanceof TextDisplay t)) continue;
            // Removed losers keep their ids in the lists until hide() or a shorter show().
            // removeSign and removeIcon cope with an entity that is already gone.
            if (k == i) t.text(MM.deserialize("<gold><bold>WINNER!</bold></gold>\n").append(plugin.name(id)));
            else t.remove();
        }
        for (int k = 0; k < icons.size(); k++) {
            if (k != i && w.getEntity(icons.get(k)) instanceof ItemDisplay d) d.remove();
        }
        // A fresh token means any show() or hide() in the next 100 ticks turns this delayed hide
        // into a no-op.
        int token = ++hideToken;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (token == hideToken) hide();
        }, 100L);
    }

    void hide() {
        hideToken++;
        while (!signs.isEmpty()) removeSign(signs.size() - 1);
        while (!icons.isEmpty()) removeIcon(icons.size() - 1);
        restore();
    }

    /** What the darkness hid, keyed by where it was, so it goes back exactly as it was. */
    private final Map<Location, BlockData> saved = new LinkedHashMap<>();

    /** Whether the winner is revealed by darkening and lighting the wedges. */
    boolean reveals() {
        return cfg().getBoolean("vote.platform.reveal", true) && center() != null;
    }

    private int revealToken;

    /**
     * Black all wedges out, walk a light across them that slows down and lands on the winner,
     * flash the winner and give it its floor back, then run {@code done}.
     *
     * @param options how many wedges are in play
     */
    void reveal(int winner, int options, Runnable done) {
        Location c = center();
        if (c == null) {
            done.run();
            return;
        }
        // Restoring first puts back any earlier blackout, so what gets saved below is the real
        // floor and not black concrete.
        restore();
        World w = c.getWorld();
        final int cx = c.getBlockX(), fy = c.getBlockY(), cz = c.getBlockZ();
        final int R = radius() + 1;
        List<Pad> list = pads();
        // At least 1, so the modulo in the step plan never divides by zero.
        final int used = Math.max(1, Math.min(options, list.size()));

        /** Collect and remember every floor block that belongs to each wedge. */
        List<List<Block>> wedge = new ArrayList<>();
        Map<Block, Double> ring = new HashMap<>();
        for (int i = 0; i < list.size(); i++) wedge.add(new ArrayList<>());
        for (int x = -R; x <= R; x++) {
            for (int z = -R; z <= spawnRadius() + 1; z++) {
                double px = cx + x + 0.5, pz = cz + z + 0.5;
                for (int i = 0; i < list.size(); i++) {
                    // This must match the 0.8 margin in build(), so exactly the coloured wedge
                    // floor is saved and darkened. The break keeps each block in at most one
                    // wedge.
                    if (list.get(i).inside(px, pz) < 0.8) continue;
                    Block b = w.getBlockAt(cx + x, fy, cz + z);
                    saved.put(b.getLocation(), b.getBlockData().clone());
                    wedge.get(i).add(b);
                    ring.put(b, Math.hypot(x, z));
                    break;
                }
            }
        }

        /** The number of steps is chosen so the last one lands on the winner. */
        int steps = 12 + Math.floorMod(winner - 11, used);
        /** Each step: the tick it happens on and the wedge it lights, with growing gaps so it slows down. */
        List<int[]> plan = new ArrayList<>();
        int t = 18;
        for (int k = 0; k < steps; k++) {
            plan.add(new int[]{t, k % used});
            // Gaps grow with the square of the step, in integer maths. With 12 steps the first gap
            // is 2 ticks and the last is 2 + 9 * 121 / 144 = 9. Every gap is at least 2, so no two
            // steps share a tick. The first step, at tick 18, comes after the darkening ends at
            // tick 16.
            t += 2 + k * k * 9 / (steps * steps);
        }
        /** The winner flashes on and off, and that is the whole ending. */
        int flashFrom = t + 4, end = flashFrom + 24 + 6;
        final int token = ++revealToken;

        final double inner = spawnRadius() + 0.5, outer = radius() + 0.5;
        final Location mid = new Location(w, cx + 0.5, fy + 1.5, cz + 0.5);
        // Runs once per server tick, starting one tick later; tick counts those runs.
        new BukkitRunnable() {
            int tick, step, lit = -1;

            @Override
            public void run() {
                /** A restore while the walk was running cancels it mid-way. */
                if (token != revealToken) {
                    cancel();
                    return;
                }
                /** The darkness spreads outwards from the spawn disc. */
                if (tick <= 16) {
                    // At tick 16 the reach equals the outer radius, so every wedge block is dark
                    // by then.
                    double reach = inner + (outer - inner) * tick / 16.0;
                    for (int i = 0; i < wedge.size(); i++) {
                        for (Block b : wedge.get(i)) if (ring.get(b) <= reach) {
                            if (b.getType() != DARK) b.setType(DARK, false);
                        }
                    }
                    if (tick % 4 == 0) w.playSound(mid, Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 0.6f + tick * 0.05f);
                }
                /** The walk, decelerating into the winner. */
                while (step < plan.size() && plan.get(step)[0] == tick) {
                    int now = plan.get(step)[1];
                    // The previous wedge goes dark before the next one lights, so only one is lit
                    // at a time.
                    if (lit >= 0) light(wedge.get(lit), null);
                    light(wedge.get(now), list.get(now).block());
                    lit = now;
                    Pad pad = list.get(now);
                    w.playSound(mid, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + 1.1f * step / plan.size());
                    w.spawnParticle(Particle.DUST, pad.cx(), fy + 1.4, pad.cz(), 25, 2.5, 0.3, 2.5, 0,
                            new Particle.DustOptions(color(pad.color()), 1.6f));
                    step++;
                }
                /** The winner flashes, toggling every four ticks. */
                if (tick >= flashFrom && tick < flashFrom + 24 && (tick - flashFrom) % 4 == 0) {
                    boolean on = ((tick - flashFrom) / 4) % 2 == 1;
                    // winner indexes the wedge list directly, so it must be below the number of
                    // pads.
                    light(wedge.get(winner), on ? list.get(winner).block() : null);
                    if (on) w.playSound(mid, Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 1.5f);
                }
                if (tick >= end) {
                    /** Give the winner its original floor back; the others stay dark until restore. */
                    for (Block b : wedge.get(winner)) {
                        BlockData d = saved.get(b.getLocation());
                        if (d != null) b.setBlockData(d, false);
                    }
                    cancel();
                    done.run();
                    return;
                }
                tick++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** The darkness. */
    private static final Material DARK = Material.BLACK_CONCRETE;

    private static void light(List<Block> blocks, Material as) {
        for (Block b : blocks) b.setType(as == null ? DARK : as, false);
    }

    /** Put everything the blackout hid back, and stop any walk in progress from finishing. */
    void restore() {
        // Bumped even when nothing is saved, so a running walk always stops on its next tick. A
        // walk stopped this way never runs its done callback.
        revealToken++;
        if (saved.isEmpty()) return;
        for (Map.Entry<Location, BlockData> e : saved.entrySet()) {
            e.getKey().getBlock().setBlockData(e.getValue(), false);
        }
        saved.clear();
    }

    private void removeIcon(int i) {
        Location c = center();
        // The id leaves the list even when the world is not loaded.
        UUID u = icons.remove(i);
        Entity e = c == null ? null : c.getWorld().getEntity(u);
        if (e != null) e.remove();
    }

    /** Whether an entity is one of this platform's signs or icons. */
    boolean owns(UUID id) { return signs.contains(id) || icons.contains(id); }

    /** Release the chunk tickets. */
    void dropTickets() {
        Location c = center();
        if (c != null) {
            for (long[] t : tickets) c.getWorld().removePluginChunkTicket((int) t[0], (int) t[1], plugin);
        }
        // Cleared even without a centre, so the list never holds a ticket twice.
        tickets.clear();
    }

    /** Chunk tickets this instance added, as {chunkX, chunkZ}. */
    private final List<long[]> tickets = new ArrayList<>();

    private void removeSign(int i) {
        Location c = center();
        UUID u = signs.remove(i);
        Entity e = c == null ? null : c.getWorld().getEntity(u);
        if (e != null) e.remove();
    }

    private float spin;
    private int frame;

    /**
     * The animated part of the platform, run every other call: the icons spin and coloured
     * particles outline each wedge in play.
     *
     * @param options how many wedges are in play
     */
    void glow(int options) {
        Location c = center();
        // frame counts every call, so the animation runs on every second one.
        if (c == null || (++frame) % 2 != 0) return;
        World w = c.getWorld();
        spin += 40f;
        for (UUID u : icons) {
            if (w.getEntity(u) instanceof ItemDisplay d) {
                // Each run turns the icons another 40 degrees, and the client smooths the turn
                // over 10 ticks.
                d.setInterpolationDelay(0);
                d.setInterpolationDuration(10);
                d.setTransformation(new Transformation(new Vector3f(),
                        new AxisAngle4f((float) Math.toRadians(spin), 0, 1, 0),
                        new Vector3f(1.6f, 1.6f, 1.6f), new AxisAngle4f()));
            }
        }
        double y = c.getBlockY() + 1.15;
        List<Pad> list = pads();
        for (int i = 0; i < Math.min(options, list.size()); i++) {
            Pad pad = list.get(i);
            Particle.DustOptions dust = new Particle.DustOptions(color(pad.color()), 1.4f);
            /** Straight spokes along both sides of the wedge, one particle per block. */
            for (double ang : new double[]{pad.from() + 2, pad.to() - 2}) {
                double a = Math.toRadians(ang);
                for (double r = pad.inner() + 0.5; r <= pad.outer() - 0.5; r += 1.0) {
                    w.spawnParticle(Particle.DUST, pad.ox() + Math.sin(a) * r, y,
                            pad.oz() - Math.cos(a) * r, 1, 0, 0, 0, 0, dust);
                }
            }
            /** The outer arc, one particle per block of arc length. */
            double r = pad.outer() - 0.7;
            // The step in degrees is one block of arc length: at r = 19.8 it is about 2.9 degrees.
            for (double ang = pad.from() + 2; ang <= pad.to() - 2; ang += Math.toDegrees(1.0 / r)) {
                double a = Math.toRadians(ang);
                w.spawnParticle(Particle.DUST, pad.ox() + Math.sin(a) * r, y,
                        pad.oz() - Math.cos(a) * r, 1, 0, 0, 0, 0, dust);
            }
        }
    }

    /**
     * A "#rrggbb" hex or a named text colour, to a Bukkit {@link Color}. Anything else,
     * including malformed hex, gives white.
     */
    static Color color(String c) {
        String s = c.trim().toLowerCase(Locale.ROOT);
        // Only exactly seven characters count as hex, so "#ff5555" gives 0xff5555 and "#fff" goes
        // to the named lookup.
        if (s.startsWith("#") && s.length() == 7) {
            try {
                return Color.fromRGB(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException ignored) {
                /** Fall through to the named colours. */
            }
        }
        // Names are looked up in lower case, such as "red"; unknown names give white.
        NamedTextColor named = NamedTextColor.NAMES.value(s);
        return named == null ? Color.WHITE : Color.fromRGB(named.value());
    }
}
