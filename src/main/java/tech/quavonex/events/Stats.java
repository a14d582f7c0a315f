/*
 * Keeps per-player round results in a YAML file in the plugin's data folder, with each player's
 * data under players.<uuid>. record writes names, streaks, per-month wins and lifetime totals, and
 * top and champion read only the current month's wins back out. takeDaily stores the date of the
 * last claim. Month and day keys come from the time zone set in config. record, takeDaily and
 * forget each rewrite the whole file at once, and a failed write is only logged.
 */
package tech.quavonex.events;

import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player win stats in stats.yml. Every month resets by construction: wins
 * live under wins.<YYYY-MM> and the leaderboard only reads the current month,
 * so last month's tallies simply stop counting.
 */
final class Stats {

    private final QuavonexEvents plugin;
    private final File file;
    private final YamlConfiguration yaml;

    Stats(QuavonexEvents plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A zone id that ZoneId.of cannot parse makes it throw, and the server's default zone is used
     * instead. A missing setting falls back to UTC.
     */
    ZoneId zone() {
        try {
            return ZoneId.of(plugin.getConfig().getString("stats.time-zone", "UTC"));
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * YearMonth.toString gives the ISO year-month text, which is the segment stored under wins.
     */
    String month() {
        return YearMonth.now(zone()).toString();
    }

    String today() {
        return LocalDate.now(zone()).toString();
    }

    private static String key(UUID u) {
        return "players." + u;
    }

    int monthWins(UUID u) {
        return yaml.getInt(key(u) + ".wins." + month());
    }

    int totalWins(UUID u) {
        return yaml.getInt(key(u) + ".total");
    }

    int streak(UUID u) {
        return yaml.getInt(key(u) + ".streak");
    }

    int bestStreak(UUID u) {
        return yaml.getInt(key(u) + ".best-streak");
    }

    String name(UUID u) {
        // With no stored name, the first 8 characters of the UUID text are shown instead.
        return yaml.getString(key(u) + ".name", u.toString().substring(0, 8));
    }

    /** The UUID we last saw with this name. */
    UUID byName(String name) {
        ConfigurationSection s = yaml.getConfigurationSection("players");
        if (s == null) return null;
        for (String k : s.getKeys(false)) {
            if (name.equalsIgnoreCase(s.getString(k + ".name"))) {
                try { return UUID.fromString(k); } catch (IllegalArgumentException ignored) {}
            }
        }
        return null;
    }

    /**
     * Records one finished round: winners +1, everyone else who played resets
     * their streak. Returns winner -> streak after the win.
     */
    Map<UUID, Integer> record(Map<UUID, String> winners, Map<UUID, String> played) {
        Map<UUID, Integer> out = new LinkedHashMap<>();
        String m = month();
        for (Map.Entry<UUID, String> e : played.entrySet()) {
            if (winners.containsKey(e.getKey())) continue;
            yaml.set(key(e.getKey()) + ".name", e.getValue());
            yaml.set(key(e.getKey()) + ".streak", 0);
        }
        for (Map.Entry<UUID, String> e : winners.entrySet()) {
            String k = key(e.getKey());
            // getInt yields 0 for a missing value, so a first win gives streak 1.
            int streak = yaml.getInt(k + ".streak") + 1;
            yaml.set(k + ".name", e.getValue());
            yaml.set(k + ".streak", streak);
            yaml.set(k + ".best-streak", Math.max(streak, yaml.getInt(k + ".best-streak")));
            yaml.set(k + ".wins." + m, yaml.getInt(k + ".wins." + m) + 1);
            yaml.set(k + ".total", yaml.getInt(k + ".total") + 1);
            out.put(e.getKey(), streak);
        }
        save();
        return out;
    }

    /** Daily claim: true once per calendar day. */
    boolean takeDaily(UUID u) {
        String t = today();
        // Today's date in the configured zone is compared as text with the stored one, so a repeat
        // claim on the same day returns false and writes nothing.
        if (t.equals(yaml.getString(key(u) + ".daily"))) return false;
        yaml.set(key(u) + ".daily", t);
        save();
        return true;
    }

    /** This month's leaderboard, best first: wins desc, then best streak desc. */
    List<Map.Entry<UUID, Integer>> top(int n) {
        List<Map.Entry<UUID, Integer>> all = new ArrayList<>();
        ConfigurationSection s = yaml.getConfigurationSection("players");
        if (s == null) return all;
        String m = month();
        for (String k : s.getKeys(false)) {
            int w = s.getInt(k + ".wins." + m);
            if (w <= 0) continue;
            try { all.add(Map.entry(UUID.fromString(k), w)); } catch (IllegalArgumentException ignored) {}
        }
        all.sort((a, b) -> a.getValue().equals(b.getValue())
                ? Integer.compare(bestStreak(b.getKey()), bestStreak(a.getKey()))
                : Integer.compare(b.getValue(), a.getValue()));
        return all.size() > n ? all.subList(0, n) : all;
    }

    /** Leader of this month, if they clear the bounty threshold. */
    UUID champion() {
        List<Map.Entry<UUID, Integer>> t = top(1);
        // bounty.min-wins defaults to 2, so a leader with a single win yields null.
        if (t.isEmpty() || t.getFirst().getValue()
                < plugin.getConfig().getInt("bounty.min-wins", 2)) return null;
        return t.getFirst().getKey();
    }

    /** Drops all stored data for a player. */
    void forget(UUID u) {
        // Setting the path to null removes the whole players.<uuid> subtree, including name,
        // streaks, wins and the daily date.
        yaml.set(key(u), null);
        save();
    }

    void save() {
        // On failure the data stays in memory, so the next save writes it all again.
        try {
            yaml.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save stats.yml: " + e.getMessage());
        }
    }
}
