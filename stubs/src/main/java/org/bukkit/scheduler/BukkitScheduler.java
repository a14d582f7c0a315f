// Stand-in for Paper's API: runs tasks by server tick. Nothing runs between ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    /** One task: when it runs next and how often after that (0 for once). */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.id = ++lastId;
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, delay, 0)); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    /**
     * Tasks are taken even from disabled plugins, which Paper rejects with an exception.
     */
    private BukkitTask add(Task t) {
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.cancelled);
    }

    /** Advances one tick and runs what is due, oldest first. */
    public void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.due <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (RuntimeException | LinkageError e) {
                // Paper catches any throwable from a task and logs a warning; this catches only
                // these two kinds.
                t.plugin.getLogger().log(Level.SEVERE, "Task #" + t.id + " for " + t.plugin.getName() + " threw " + e, e);
            }
            if (t.period > 0) t.due = tick + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
