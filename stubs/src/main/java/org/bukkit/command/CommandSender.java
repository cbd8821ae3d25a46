/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.command;

/** Anyone who can run a command: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
