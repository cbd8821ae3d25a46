/*
 * Stand-in for an online player, written for GartaRel's development; not the real server. What the
 * player is sent is printed as "[<player>] <text>", with each click target beside its label.
 */
package com.gartarel.standin;

import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                flatten(component, text);
            }
            String prefix = "[" + name + "] " + (position == ChatMessageType.ACTION_BAR ? "(action bar) " : "");
            server.printLines(prefix, text.toString());
        }
    };

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /**
     * Plain text of the component tree; a part with a click event shows its whole text as the
     * label followed by the target, e.g. {@code Help<run: /xd help>}.
     */
    private static void flatten(BaseComponent component, StringBuilder out) {
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            out.append(component.toPlainText()).append('<').append(kind(click.getAction()))
                    .append(": ").append(click.getValue()).append('>');
            return;
        }
        if (!(component instanceof TextComponent text)) {
            out.append(component.toPlainText());
            return;
        }
        out.append(text.getText());
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                flatten(extra, out);
            }
        }
    }

    private static String kind(ClickEvent.Action action) {
        return switch (action) {
            case RUN_COMMAND -> "run";
            case SUGGEST_COMMAND -> "suggest";
            case OPEN_URL -> "open";
            default -> action.name().toLowerCase(Locale.ROOT);
        };
    }

    @Override
    public void sendMessage(String message) {
        server.printLines("[" + name + "] ", message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permits(permission, op);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }
}
