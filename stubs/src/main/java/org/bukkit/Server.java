/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    /** Server name and the Minecraft version it speaks, e.g. "StandIn-1.0 (MC: 1.21.4)". */
    String getVersion();
}
