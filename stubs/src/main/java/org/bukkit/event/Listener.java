/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events once registered. */
public interface Listener {
}
