/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends CommandSender {

    /** The part of the player that takes rich chat components. */
    Spigot spigot();

    abstract class Spigot {

        public abstract void sendMessage(BaseComponent... components);

        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
