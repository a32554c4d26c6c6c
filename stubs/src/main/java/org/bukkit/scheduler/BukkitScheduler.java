// Stand-in for the Bukkit API: time passes in server ticks, 20 a second; each tick runs the due tasks in the order they were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Consumer<String> log;
    private long currentTick;

    public BukkitScheduler(Consumer<String> log) {
        this.log = log;
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) continue;
            task.nextTick += task.period;
            try {
                task.task.run();
            } catch (RuntimeException exception) {
                log.accept("A scheduled task threw " + exception);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
