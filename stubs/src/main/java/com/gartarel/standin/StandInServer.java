/*
 * Stand-in for a Bukkit/Paper server, written for GartaRel's development; not the real server. It
 * loads the plugins of <root>/plugins (and any extra plugin jar or folder), runs their scheduler,
 * and takes console lines from stdin or from tests. Everything printed also goes to
 * <root>/logs/latest.log and to an in-memory transcript that tests read.
 */
package com.gartarel.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The runner. Console lines: a command line (run as the console), {@code join <player> [op]},
 * {@code quit <player>}, {@code as <player> <command line>}, {@code tab [<player>] <line>} and
 * {@code stop}.
 */
public final class StandInServer implements Server {

    private static final String VERSION = "StandIn-1.0 (MC: 1.21.4)";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Path root;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ConsoleSender console = new ConsoleSender(this);
    /** Online players by lower-case name; guarded by itself. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** Every printed line; guarded by itself, and notified on each new line. */
    private final List<String> transcript = new ArrayList<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    /** latest.log; guarded by the transcript, null once closed. */
    private Writer log;

    private StandInServer(Path root) {
        this.root = root;
    }

    /**
     * Starts a server in the root folder: loads every jar in {@code <root>/plugins} and each extra
     * plugin location (a jar, or a folder holding a plugin.yml), then enables them on the main
     * thread.
     */
    public static StandInServer start(Path root, Path... extraPlugins) {
        StandInServer server = new StandInServer(root.toAbsolutePath().normalize());
        Bukkit.setServer(server);
        server.boot(extraPlugins);
        return server;
    }

    private void boot(Path... extraPlugins) {
        try {
            Files.createDirectories(root.resolve("plugins"));
            Files.createDirectories(root.resolve("logs"));
            log = Files.newBufferedWriter(root.resolve("logs").resolve("latest.log"), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot prepare the server folder " + root, failure);
        }
        log(Level.INFO, "Starting " + VERSION, null);
        List<Path> locations = new ArrayList<>();
        try (Stream<Path> jars = Files.list(root.resolve("plugins"))) {
            jars.filter(path -> path.getFileName().toString().endsWith(".jar") && Files.isRegularFile(path))
                    .sorted()
                    .forEach(locations::add);
        } catch (IOException failure) {
            log(Level.SEVERE, "Cannot list the plugins folder", failure);
        }
        locations.addAll(Arrays.asList(extraPlugins));
        for (Path location : locations) {
            pluginManager.load(location);
        }
        scheduler.callOnMain(pluginManager::enableAll);
        long enabled = Arrays.stream(pluginManager.getPlugins()).filter(Plugin::isEnabled).count();
        log(Level.INFO, "Done (" + enabled + " of " + locations.size() + " plugins enabled)", null);
    }

    /** Reads console lines from stdin until {@code stop} or the end of input; args[0] is the server folder. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(Paths.get(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped.get() && (line = in.readLine()) != null) {
            server.command(line);
        }
        server.stop();
        // Threads a plugin left running must not keep the process alive.
        System.exit(0);
    }

    /** Runs one console line on the main thread and returns when it is done (not its async work). */
    public void command(String line) {
        String text = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        if (text.isBlank()) {
            return;
        }
        if (text.strip().equals("stop")) {
            stop();
            return;
        }
        if (stopped.get()) {
            throw new IllegalStateException("The server has stopped");
        }
        scheduler.callOnMain(() -> consoleLine(text.stripLeading()));
    }

    private void consoleLine(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join(rest.strip());
            case "quit" -> quit(rest.strip());
            case "as" -> as(rest.stripLeading());
            case "tab" -> tab(rest.stripLeading());
            default -> dispatch(console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private void join(String args) {
        String[] words = args.split("\\s+");
        if (words[0].isEmpty() || words.length > 2 || (words.length == 2 && !words[1].equals("op"))) {
            printLines("", "Usage: join <player> [op]");
            return;
        }
        StandInPlayer player = new StandInPlayer(this, words[0], words.length == 2);
        synchronized (players) {
            if (players.containsKey(key(words[0]))) {
                printLines("", words[0] + " is online already");
                return;
            }
            players.put(key(words[0]), player);
        }
        printLines("", player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StandInPlayer player;
        synchronized (players) {
            player = players.remove(key(name));
        }
        printLines("", player == null
                ? "No player named " + name + " is online"
                : player.getName() + " left the game");
    }

    private void as(String args) {
        String[] words = args.split(" ", 2);
        StandInPlayer player = online(words[0]);
        if (player == null || words.length < 2 || words[1].isBlank()) {
            printLines("", player == null
                    ? "No player named " + words[0] + " is online"
                    : "Usage: as <player> <command line>");
            return;
        }
        String typed = words[1].stripLeading();
        String line = typed.startsWith("/") ? typed.substring(1) : typed;
        printLines("", player.getName() + " issued server command: /" + line);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatch(player, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        StandInPluginManager.Registered registered = usable(sender, parts[0]);
        if (registered == null) {
            return;
        }
        CommandExecutor executor = registered.command().getExecutor();
        if (executor == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            executor.onCommand(sender, registered.command(), parts[0], args);
        } catch (Throwable failure) {
            registered.command().getPlugin().getLogger().log(Level.SEVERE,
                    "Unhandled exception executing command '" + line + "'", failure);
            sender.sendMessage("An internal error occurred while running this command");
        }
    }

    /** The command if the sender may run it; otherwise tells the sender why not and returns null. */
    private StandInPluginManager.Registered usable(CommandSender sender, String label) {
        StandInPluginManager.Registered registered = pluginManager.command(label);
        if (registered == null || !registered.command().getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command");
            return null;
        }
        if (!allowed(sender, registered)) {
            sender.sendMessage("You do not have permission to use this command");
            return null;
        }
        return registered;
    }

    private void tab(String args) {
        CommandSender sender = console;
        String line = args;
        String[] words = args.split(" ", 2);
        StandInPlayer player = online(words[0]);
        if (player != null && words.length == 2 && !words[1].isEmpty()) {
            sender = player;
            line = words[1];
        }
        printLines("", "Tab: " + complete(sender, line.startsWith("/") ? line.substring(1) : line));
    }

    /** A trailing space gives a last, empty argument: "xd " completes the first argument. */
    private List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String label : pluginManager.labels()) {
                StandInPluginManager.Registered registered = pluginManager.command(label);
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT)) && allowed(sender, registered)) {
                    labels.add(label);
                }
            }
            return labels;
        }
        StandInPluginManager.Registered registered = pluginManager.command(parts[0]);
        TabCompleter completer = registered == null ? null : registered.command().getTabCompleter();
        if (completer == null || !allowed(sender, registered)) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> options = completer.onTabComplete(sender, registered.command(), parts[0], args);
        return options == null ? List.of() : options;
    }

    private static boolean allowed(CommandSender sender, StandInPluginManager.Registered registered) {
        return registered.command().getPlugin().isEnabled()
                && (registered.permission() == null || sender.hasPermission(registered.permission()));
    }

    /** Whether a player (op or not) holds the node, by the defaults that the plugin.yml files declare. */
    boolean permits(String node, boolean op) {
        String value = pluginManager.permissionDefaults().get(node.toLowerCase(Locale.ROOT));
        if (value == null) {
            return op;
        }
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private StandInPlayer online(String name) {
        synchronized (players) {
            return players.get(key(name));
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Prints "[HH:mm:ss LEVEL] message", then the stack trace of the failure if any. */
    void log(Level level, String message, Throwable failure) {
        String name = level == Level.WARNING ? "WARN" : level == Level.SEVERE ? "ERROR" : level.getName();
        printLines("[" + LocalTime.now().format(CLOCK) + " " + name + "] ", message);
        if (failure != null) {
            StringWriter trace = new StringWriter();
            failure.printStackTrace(new PrintWriter(trace));
            printLines("", trace.toString());
        }
    }

    /** Prints each line of the text behind the prefix. */
    void printLines(String prefix, String text) {
        for (String line : String.valueOf(text).split("\\R")) {
            print(prefix + line);
        }
    }

    private void print(String line) {
        synchronized (transcript) {
            transcript.add(line);
            System.out.println(line);
            if (log != null) {
                try {
                    log.write(line + System.lineSeparator());
                    log.flush();
                } catch (IOException ignored) {
                    // The console and the transcript still have the line.
                }
            }
            transcript.notifyAll();
        }
    }

    /** Disables the plugins on the main thread, stops the scheduler and closes the log. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        log(Level.INFO, "Stopping the server", null);
        scheduler.callOnMain(pluginManager::disableAll);
        scheduler.shutdown();
        pluginManager.closeLoaders();
        log(Level.INFO, "Server stopped", null);
        synchronized (transcript) {
            try {
                if (log != null) {
                    log.close();
                }
            } catch (IOException ignored) {
                // Every line was flushed as it was written.
            }
            log = null;
        }
    }

    /** A copy of every line printed so far. */
    public List<String> lines() {
        synchronized (transcript) {
            return new ArrayList<>(transcript);
        }
    }

    /** The number of lines printed so far, to pass to {@link #linesSince} or {@link #await}. */
    public int mark() {
        synchronized (transcript) {
            return transcript.size();
        }
    }

    public List<String> linesSince(int mark) {
        synchronized (transcript) {
            return new ArrayList<>(transcript.subList(Math.min(mark, transcript.size()), transcript.size()));
        }
    }

    /**
     * Waits for a line at or after the mark that contains the fragment and returns it; throws
     * IllegalStateException listing the lines since the mark when none comes in time.
     */
    public String await(int fromMark, String fragment, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (transcript) {
            int index = fromMark;
            while (true) {
                for (; index < transcript.size(); index++) {
                    if (transcript.get(index).contains(fragment)) {
                        return transcript.get(index);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("No line containing \"" + fragment + "\" within "
                            + timeoutMillis + " ms; lines since the mark:\n"
                            + String.join("\n", linesSince(fromMark)));
                }
                try {
                    transcript.wait(left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for \"" + fragment + "\"");
                }
            }
        }
    }

    /** The loaded plugin of that name (any case), or null. */
    public Plugin plugin(String name) {
        return pluginManager.plugin(name);
    }

    public Path root() {
        return root;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
