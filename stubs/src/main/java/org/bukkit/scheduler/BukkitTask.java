// Stand-in for the Bukkit API: a task on the scheduler, run every period ticks until cancelled.
package org.bukkit.scheduler;

/**
 * There is no isCancelled or getTaskId here, unlike Bukkit.
 */
public class BukkitTask {
    final Runnable task;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
