// Stand-in for the Bukkit API: sync tasks run on the server's main thread when it ticks (20 ticks
// a second), after their delay and again each period; async tasks run on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private static final class Task {
        final Runnable run;
        final long     period;
        long due;

        Task(Runnable run, long due, long period) {
            this.run    = run;
            this.due    = due;
            this.period = period;
        }
    }

    private final List<Task>      tasks   = new ArrayList<>();
    private final List<Future<?>> pending = new ArrayList<>();
    private final ExecutorService async   = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final BiConsumer<String, Throwable> errors;
    private long currentTick;

    public BukkitScheduler(BiConsumer<String, Throwable> errors) {
        this.errors = errors;
    }

    public void runTask(Plugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs after the delay, then every period ticks (a period below 1 runs once). */
    public synchronized void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
        pending.add(async.submit(() -> guarded(task)));
    }

    /** One server tick: runs, on the calling thread, every sync task that is due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
            for (Task t : due) {
                if (t.period > 0) t.due += t.period;
                else tasks.remove(t);
            }
        }
        due.forEach(t -> guarded(t.run));
    }

    /** Waits until every async task started so far, and those they start, has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> now;
            synchronized (this) {
                if (pending.isEmpty()) return;
                now = new ArrayList<>(pending);
                pending.removeAll(now);
            }
            for (Future<?> f : now) {
                try {
                    f.get();
                } catch (Exception e) {
                    errors.accept("Async task failed", e);
                }
            }
        }
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            errors.accept("Task threw an exception", t);
        }
    }
}
