// The stand-in server's console: starts the server, loads the plugin jar named on the command line (or the
// plugin.yml on the classpath), enables it, reads lines from standard input until it ends, then disables it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

import standin.replacements.Replacements;

public class Console {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final Pattern SAYS = Pattern.compile("^(\\w{1,16}): ?(.*)$");

    public final StandinServer server;

    /** A server in that folder with the replacements loaded, printing to out (null: nowhere). */
    public Console(File root, java.io.PrintStream out) {
        server = new StandinServer(root, out);
        Replacements.load(server);
    }

    /** Loads the plugin from a jar, or from the plugin.yml on the classpath when jar is null, then enables all. */
    public JavaPlugin start(File jar) throws Exception {
        JavaPlugin p;
        if (jar == null) {
            ClassLoader cl = Console.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
                p = server.loadPlugin(cl, in);
            }
        } else {
            URLClassLoader cl = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Console.class.getClassLoader());
            try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                p = server.loadPlugin(cl, in);
            }
        }
        server.enableAll();
        return p;
    }

    public static void main(String[] args) throws Exception {
        Console c = new Console(new File("."), System.out);
        c.start(args.length > 0 ? new File(args[0]) : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                c.server.print("> " + line);
                c.run(line.stripLeading());
            }
        }
        c.server.disableAll();
    }

    private Player player(String name) {
        Player p = server.playerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    /** Runs one console line. */
    public void run(String line) {
        try {
            handle(line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print(e instanceof IllegalArgumentException && e.getMessage() != null ? e.getMessage() : "Bad line: " + line);
        }
    }

    private void handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "join" -> server.connect(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.disconnect(player(w[1]));
            case "tab" -> {
                Player p = player(w[1]);
                String typed = line.substring(line.indexOf(w[1]) + w[1].length() + 1);
                server.print("completions: " + String.join(", ", server.tabComplete(p, typed)));
            }
            case "hit" -> hit(player(w[1]), player(w[2]), Double.parseDouble(w[3]));
            case "use" -> use(player(w[1]), Integer.parseInt(w[2]));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("right"));
            case "drop" -> drop(player(w[1]), Integer.parseInt(w[2]));
            case "swap" -> swap(player(w[1]));
            case "walk" -> walk(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "break" -> breakBlock(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "craft" -> craft(player(w[1]));
            case "die" -> die(w[1].toLowerCase(Locale.ROOT), w[2]);
            case "look" -> {
                if (w.length >= 5) look(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                else look(player(w[1]));
            }
            default -> {
                Matcher m = SAYS.matcher(line);
                if (m.matches() && server.playerExact(m.group(1)) != null) {
                    Player p = player(m.group(1));
                    // Typing needs the chat box, so an open menu closes first.
                    p.closeInventory();
                    if (m.group(2).startsWith("/")) server.dispatchCommand(p, m.group(2).substring(1));
                    else chat(p, m.group(2));
                } else {
                    server.dispatchCommand(server.console(), line);
                }
            }
        }
    }

    /** AsyncChatEvent with every player and the console as viewers, then shown to those left. */
    private void chat(Player p, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(server.onlinePlayers());
        viewers.add(server.console());
        // Called on the calling thread, while Paper fires AsyncChatEvent for player chat off the
        // main thread.
        AsyncChatEvent e = new AsyncChatEvent(p, viewers, Component.text(text));
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        Component shown = Component.text("<" + p.getName() + "> ").append(e.message());
        for (Audience a : e.viewers()) a.sendMessage(shown);
    }

    private void hit(Player by, Player victim, double damage) {
        if (victim.getGameMode() == org.bukkit.GameMode.SPECTATOR || victim.getGameMode() == org.bukkit.GameMode.CREATIVE
                || by.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
            server.print(by.getName() + " cannot hit " + victim.getName());
            return;
        }
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(by, victim, damage);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print(by.getName() + "'s hit on " + victim.getName() + " did nothing");
            return;
        }
        server.print(by.getName() + " hit " + victim.getName() + " for " + e.getFinalDamage());
        victim.hurt(e.getFinalDamage());
    }

    private void use(Player p, int slot) {
        p.closeInventory();
        p.getInventory().setHeldItemSlot(slot);
        ItemStack it = p.getInventory().getItem(slot);
        // Always reported as RIGHT_CLICK_AIR with the main hand, even when the player faces a
        // block, where a real server would report RIGHT_CLICK_BLOCK.
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, it, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
    }

    /** A click in the open menu, or in the player's own inventory when none is open. */
    private void click(Player p, int slot, boolean right) {
        InventoryView view = p.getOpenInventory();
        Inventory menu = p.openMenu();
        Inventory clicked = menu != null && slot < menu.getSize() ? menu : p.getInventory();
        int at = menu != null && slot >= menu.getSize() ? slot - menu.getSize() : slot;
        InventoryClickEvent e = new InventoryClickEvent(view, clicked, at, right ? ClickType.RIGHT : ClickType.LEFT, -1, null);
        server.getPluginManager().callEvent(e);
        ItemStack it = clicked.getItem(at);
        if (e.isCancelled()) {
            if (menu == null) server.print(p.getName() + " could not move " + (it == null ? "nothing" : it));
        } else if (it != null) {
            clicked.setItem(at, null);
            server.print(p.getName() + " picked up " + it);
        }
    }

    private void drop(Player p, int slot) {
        ItemStack it = p.getInventory().getItem(slot);
        if (it == null) {
            server.print(p.getName() + " has nothing in slot " + slot);
            return;
        }
        Item thrown = p.getWorld().dropItemNaturally(p.getLocation(), it);
        PlayerDropItemEvent e = new PlayerDropItemEvent(p, thrown);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            thrown.remove();
            server.print(p.getName() + " could not drop " + it);
        } else {
            p.getInventory().setItem(slot, null);
            server.print(p.getName() + " dropped " + it);
        }
    }

    private void swap(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItemInMainHand(), off = inv.getItemInOffHand();
        PlayerSwapHandItemsEvent e = new PlayerSwapHandItemsEvent(p, off, main);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print(p.getName() + " could not swap hands");
            return;
        }
        inv.setItemInMainHand(off);
        inv.setItemInOffHand(main);
        server.print(p.getName() + " swapped hands");
    }

    /** A walk within the player's world: PlayerMoveEvent, which may stop or move the arrival. */
    private void walk(Player p, double x, double y, double z) {
        Location from = p.getLocation();
        Location to = new Location(p.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        // One event covers the whole walk, where a real server fires PlayerMoveEvent for each
        // movement update along the way.
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) p.teleport(e.getTo());
        server.print(p.getName() + " is at " + p.getLocation());
    }

    private void breakBlock(Player p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material m = b.getType();
        if (m.isAir()) {
            server.print("There is no block at " + x + " " + y + " " + z + " in " + p.getWorld().getName());
            return;
        }
        Material drop = m == Material.STONE ? Material.COBBLESTONE : m;
        List<Item> items = new ArrayList<>();
        if (drop.isItem()) items.add(p.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(drop)));
        BlockDropItemEvent e = new BlockDropItemEvent(p, items);
        b.setType(Material.AIR);
        server.getPluginManager().callEvent(e);
        List<String> what = new ArrayList<>();
        for (Item i : e.getItems()) {
            if (e.isCancelled()) i.remove();
            else what.add(String.valueOf(i.getItemStack()));
        }
        server.print(p.getName() + " broke " + m + ", dropping " + (what.isEmpty() ? "nothing" : String.join(", ", what)));
    }

    private void craft(Player p) {
        Inventory table = new Inventory(p, 10, InventoryType.WORKBENCH, Component.text("Crafting"));
        // Every craft yields four torches whatever the grid holds, unlike a real workbench, whose
        // result follows the matched recipe.
        ItemStack result = new ItemStack(Material.TORCH, 4);
        CraftItemEvent e = new CraftItemEvent(new InventoryView(table, p), result);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print(p.getName() + " could not craft");
            return;
        }
        p.getInventory().addItem(result);
        server.print(p.getName() + " crafted " + result);
    }

    /** A mob of that type dies at the world's spawn with one drop. */
    private void die(String type, String worldName) {
        World w = server.world(worldName);
        if (w == null) throw new IllegalArgumentException("No world named " + worldName);
        LivingEntity mob = type.equals("ender_dragon")
                ? w.spawn(w.getSpawnLocation(), EnderDragon.class)
                : w.spawn(w.getSpawnLocation(), LivingEntity.class, e -> e.setTypeName(type));
        // Exactly one fixed item per mob type, unlike vanilla loot tables, whose drops and counts
        // vary.
        Material drop = switch (type) {
            case "ender_dragon" -> Material.DRAGON_EGG;
            case "zombie" -> Material.ROTTEN_FLESH;
            default -> Material.BONE;
        };
        server.die(mob, new ArrayList<>(List.of(new ItemStack(drop))), type.equals("ender_dragon") ? 12000 : 5);
    }

    private void look(Player p) {
        Location l = p.getLocation();
        server.print(p.getName() + ": " + l + " (yaw " + l.getYaw() + ") " + p.getGameMode().name().toLowerCase(Locale.ROOT)
                + ", health " + p.getHealth() + "/" + p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue()
                + (p.getFireTicks() > 0 ? ", on fire" : ""));
        List<String> fx = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) fx.add(e.toString());
        if (!fx.isEmpty()) server.print("  effects: " + String.join(", ", fx));
        List<String> bars = new ArrayList<>();
        for (BossBar b : p.activeBossBars()) bars.add(PLAIN.serialize(b.name()));
        if (!bars.isEmpty()) server.print("  bossbars: " + String.join(" || ", bars));
        server.print("  inventory: " + items(p.getInventory()) + " (holding slot " + p.getInventory().getHeldItemSlot() + ")");
        List<String> unseen = new ArrayList<>();
        for (Player o : server.onlinePlayers()) if (!p.canSee(o)) unseen.add(o.getName());
        if (!unseen.isEmpty()) server.print("  cannot see: " + String.join(", ", unseen));
        Inventory menu = p.openMenu();
        if (menu != null) server.print("  menu " + PLAIN.serialize(menu.title()) + ": " + items(menu));
    }

    private static String items(Inventory inv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) out.add(i + "=" + inv.getItem(i));
        return out.isEmpty() ? "empty" : String.join(", ", out);
    }

    private void look(String worldName, int x, int y, int z) {
        World w = server.world(worldName);
        if (w == null) throw new IllegalArgumentException("No world named " + worldName);
        server.print(worldName + " " + x + " " + y + " " + z + ": " + w.getBlockAt(x, y, z).getType());
        Location at = new Location(w, x, y, z);
        for (Entity e : w.getEntities()) {
            if (e instanceof TextDisplay && e.getLocation().distanceSquared(at) <= 900) {
                server.print("  " + e.describe() + " at " + e.getLocation());
            }
        }
    }
}
