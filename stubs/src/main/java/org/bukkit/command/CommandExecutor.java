/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.command;

/** Runs a command; returns false when the usage was wrong. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
