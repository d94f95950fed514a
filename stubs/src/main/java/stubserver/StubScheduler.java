// Stand-in Paper server (stubs/): tick-driven scheduler.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StubScheduler(StubServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled, done;

        Task(int id, Plugin plugin, Runnable body, long due, long period) { this.id = id; this.plugin = plugin; this.body = body; this.due = due; this.period = period; }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        Task t = new Task(nextId++, plugin, body, server.currentTick() + Math.max(1L, delay), period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, 0); }
    /**
     * A period below 1 becomes 1, so a negative period repeats every tick here, whereas Bukkit
     * treats a period of -1 or lower as run once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1L, period)); }

    @Override public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }

    void tick(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled || t.done);
            for (Task t : tasks) if (t.due <= now) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = now + t.period; else t.done = true;
            try {
                t.body.run();
            } catch (Throwable ex) {
                server.log(Level.WARNING, "Task #" + t.id + " of " + t.plugin.getName() + " threw an exception", ex);
            }
        }
    }
}
