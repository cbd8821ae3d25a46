/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.command;

/** A command as the server knows it. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
