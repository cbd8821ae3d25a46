/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugin tasks: sync ones on the main thread, counted in ticks (20 a second), async ones on
 * worker threads.
 */
public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after the given number of ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task on a worker thread after delay ticks, then every period ticks until cancelled. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
