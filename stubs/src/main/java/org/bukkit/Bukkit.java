/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Replaces the running server; the runner calls this on every start. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
