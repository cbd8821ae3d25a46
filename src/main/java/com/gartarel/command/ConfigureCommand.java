/*
 * Sets the CurseForge API key from chat. The command checks the argument shape and key format and
 * skips a key identical to the current one. It then writes the new value at KEY_PATH in
 * config.yml, records an undo entry with the previous and new values, reloads the plugin and logs
 * a history row. Any IOException or runtime failure in that sequence is reported with its message,
 * or with its exception class name when it has none.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.config.ConfigFile;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd configure curseforge_api <key>}.
 *
 * <p>Validates the key, writes it to {@code config.yml} with {@link ConfigFile#setString},
 * records the change for undo and reloads the plugin. The key is never echoed in full.</p>
 */
public final class ConfigureCommand implements SubCommand {

    /**
     * Dotted YAML path passed both to ConfigFile.setString and to the undo record, so the two
     * refer to the same setting.
     */
    private static final String KEY_PATH = "providers.curseforge.api-key";

    private final GartaRel plugin;

    public ConfigureCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "configure"; }
    @Override public List<String> aliases() { return List.of("config", "ayarla"); }
    @Override public boolean adminOnly() { return true; }
    @Override public boolean requiresSetup() { return false; }
    @Override public String usageKey() { return "usage.configure"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length != 2 || !args[0].equalsIgnoreCase("curseforge_api")) {
            Chat.send(sender, Chat.text(plugin.messages().get("configure.usage"), Theme.WARN));
            return;
        }
        String key = args[1] == null ? "" : args[1].trim();
        if (!validKey(key)) {
            Chat.send(sender, Chat.text(plugin.messages().get("configure.invalid"), Theme.ERROR));
            return;
        }
        // Comparing against the loaded setting avoids a rewrite, an undo entry and a reload when
        // nothing would change.
        if (key.equals(plugin.settings().curseForgeKey())) {
            Chat.send(sender, Chat.text(plugin.messages().get("configure.unchanged"), Theme.WARN));
            return;
        }

        String previous = plugin.settings().curseForgeKey();
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        // Order matters here: undo is recorded only after the write succeeds, and the reload
        // follows so the new key takes effect. If reloadPlugin throws, the file is already written
        // and the undo entry already recorded.
        try {
            ConfigFile.setString(config, KEY_PATH, key);
            plugin.undo().recordConfig(KEY_PATH, previous, key);
            plugin.reloadPlugin();
            // The history row carries the word "masked" in place of the key.
            plugin.history().record("configure", "CurseForge API key", "-",
                    "config.yml", "masked", "ok");
            Chat.send(sender, Chat.text(
                    plugin.messages().get("configure.set", "masked", mask(key)), Theme.OK));
        } catch (IOException | RuntimeException failure) {
            String reason = failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage();
            Chat.send(sender, Chat.text(
                    plugin.messages().get("configure.failed", "reason", reason), Theme.ERROR));
        }
    }

    /**
     * Accepts 8 to 256 printable ASCII characters without spaces.
     */
    private static boolean validKey(String key) {
        if (key.length() < 8 || key.length() > 256) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Characters 0x21 through 0x7E are printable ASCII without the space, so tabs, spaces
            // and non-ASCII letters all fail.
            if (c < 0x21 || c > 0x7E) return false;
        }
        return true;
    }

    private static String mask(String key) {
        // validKey requires at least 8 characters, so an exactly 8-character key shows only
        // "****", while a 12-character key shows "****" plus its last 4 characters.
        if (key.length() <= 8) return "****";
        return "****" + key.substring(key.length() - 4);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("curseforge_api");
        return List.of();
    }
}
