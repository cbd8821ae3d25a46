/*
 * Defines the shared chat colors, which Screens picks by role for each piece of text: brand, text
 * emphasis, status, and buttons. It also holds a width value.
 */
package com.gartarel.ui;

import net.md_5.bungee.api.ChatColor;

public final class Theme {

    /**
     * Constants only. The private constructor means it is never instantiated.
     */
    private Theme() {
    }

    public static final ChatColor BRAND = ChatColor.AQUA;
    public static final ChatColor SECONDARY = ChatColor.DARK_AQUA;
    public static final ChatColor ACCENT = ChatColor.GOLD;
    public static final ChatColor TEXT = ChatColor.GRAY;
    public static final ChatColor STRONG = ChatColor.WHITE;
    public static final ChatColor MUTED = ChatColor.DARK_GRAY;

    /**
     * Status colors: success, warning and error.
     */
    public static final ChatColor OK = ChatColor.GREEN;
    public static final ChatColor WARN = ChatColor.YELLOW;
    public static final ChatColor ERROR = ChatColor.RED;

    public static final ChatColor BUTTON = ChatColor.AQUA;
    public static final ChatColor BUTTON_HOVER = ChatColor.WHITE;

    public static final int WIDTH = 46;
}
