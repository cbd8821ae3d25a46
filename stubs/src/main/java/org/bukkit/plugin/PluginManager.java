/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Knows the loaded plugins and hands events to their listeners. */
public interface PluginManager {

    Plugin[] getPlugins();

    void disablePlugin(Plugin plugin);

    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
