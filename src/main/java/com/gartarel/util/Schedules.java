package com.gartarel.util;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands work to the server scheduler: sync tasks run on the main thread, where Bukkit state and
 * chat may be touched; async tasks run on worker threads for network and file work. Delays and
 * periods are in server ticks (20 a second).
 */
public final class Schedules {
    private Schedules() {}

    public static void async(JavaPlugin plugin, Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static void sync(JavaPlugin plugin, Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    public static void syncLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public static void asyncTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }
}
