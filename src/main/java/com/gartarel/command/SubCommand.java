package com.gartarel.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A single subcommand. Dispatch and tab completion are derived from
 * this contract.
 */
public interface SubCommand {

    /** Primary name of the subcommand. */
    String name();

    /** Optional aliases (e.g. {@code undo} / {@code geri-al}). */
    default List<String> aliases() {
        // No aliases by default, so only name() dispatches.
        return List.of();
    }

    /** Whether the command is restricted to admins. */
    default boolean adminOnly() {
        // Open to all senders unless overridden.
        return false;
    }

    /**
     * Whether the setup gate must be open before running.
     *
     * @return {@code false} for commands usable before setup completes
     *         (such as setup itself and reload).
     */
    default boolean requiresSetup() {
        // Defaults to true, so a command stays blocked until setup completes unless it overrides
        // this.
        return true;
    }

    /** Message key of the usage line shown for this command. */
    String usageKey();

    /** Executes the command once all gates have passed. */
    void execute(CommandSender sender, String[] args);

    /** Suggestions for tab completion after this command's name. */
    default List<String> complete(CommandSender sender, String[] args) {
        // No tab suggestions unless overridden.
        return List.of();
    }
}
