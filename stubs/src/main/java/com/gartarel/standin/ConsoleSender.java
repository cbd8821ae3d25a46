/*
 * Stand-in for the server console as a command sender, written for GartaRel's development; not
 * the real server.
 */
package com.gartarel.standin;

import org.bukkit.command.CommandSender;

/** The console: named CONSOLE, an operator with every permission; its messages print as they are. */
final class ConsoleSender implements CommandSender {

    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.printLines("", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
