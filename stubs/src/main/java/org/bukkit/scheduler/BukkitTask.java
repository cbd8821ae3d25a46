/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task from running again; a run already under way finishes. */
    void cancel();
}
