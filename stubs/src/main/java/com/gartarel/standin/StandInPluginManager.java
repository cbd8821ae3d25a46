/*
 * Stand-in for the server's plugin manager, written for GartaRel's development; not the real
 * server. Loads plugins by their plugin.yml, keeps their commands and permission defaults, and
 * hands events to their listeners.
 */
package com.gartarel.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {

    /** A command from a plugin.yml, with the permission it may demand (null for none). */
    record Registered(PluginCommand command, String permission) {
    }

    /** One {@link EventHandler} method of a registered listener. */
    private record Subscription(Class<?> type, Method method, Listener listener, Plugin plugin,
                                EventHandler spec) {
    }

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    /** By lower-case name and alias; the first plugin to claim a label keeps it. */
    private final Map<String, Registered> commands = new LinkedHashMap<>();
    /** Lower-case node to its default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Subscription> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Loads the plugin in a jar or in a folder holding a plugin.yml; failures are printed. */
    void load(Path location) {
        URLClassLoader loader = null;
        try {
            loader = new URLClassLoader(new URL[] {location.toUri().toURL()},
                    StandInServer.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IOException("no plugin.yml");
            }
            YamlConfiguration yaml = new YamlConfiguration();
            URLConnection connection = descriptor.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String name = yaml.getString("name");
            if (name == null) {
                throw new IOException("plugin.yml has no name");
            }
            if (plugin(name) != null) {
                throw new IOException("a plugin named " + name + " is loaded already");
            }
            PluginDescriptionFile description =
                    new PluginDescriptionFile(name, yaml.getString("version", ""), yaml.getString("main"));
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            ConfigurationSection declared = yaml.getConfigurationSection("commands");
            if (declared != null) {
                for (String label : declared.getKeys(false)) {
                    PluginCommand command = new PluginCommand(label, plugin);
                    Registered registered = new Registered(command, declared.getString(label + ".permission"));
                    List<String> labels = new ArrayList<>(List.of(label));
                    // Aliases come as a list or as one string.
                    String aliases = label + ".aliases";
                    if (declared.isList(aliases)) {
                        labels.addAll(declared.getStringList(aliases));
                    } else if (declared.getString(aliases) != null) {
                        labels.add(declared.getString(aliases));
                    }
                    for (String each : labels) {
                        String key = each.toLowerCase(Locale.ROOT);
                        own.putIfAbsent(key, command);
                        commands.putIfAbsent(key, registered);
                    }
                }
            }
            ConfigurationSection permissions = yaml.getConfigurationSection("permissions");
            if (permissions != null) {
                // Dotted nodes (gartarel.use) are read as nested sections, so their defaults are
                // found among the deep keys; a node without one stays absent and means op.
                for (String key : permissions.getKeys(true)) {
                    if (key.endsWith(".default")) {
                        String node = key.substring(0, key.length() - ".default".length());
                        permissionDefaults.put(node.toLowerCase(Locale.ROOT),
                                permissions.getString(key).toLowerCase(Locale.ROOT));
                    }
                }
            }
            File dataFolder = server.root().resolve("plugins").resolve(name).toFile();
            plugin.init(server, description, dataFolder, loader, logger(name), own);
            plugins.add(plugin);
            loaders.add(loader);
        } catch (Exception | LinkageError failure) {
            server.printLines("", "Could not load plugin " + location.getFileName() + ": " + failure);
            if (loader != null) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // Nothing was loaded from it.
                }
            }
        }
    }

    /** A logger that prints "[HH:mm:ss LEVEL] [name] message" through the server. */
    private Logger logger(String name) {
        // Made directly rather than through Logger.getLogger, so a second server in the same JVM
        // gets a fresh logger instead of one still printing to the first.
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter text = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.log(record.getLevel(), "[" + name + "] " + text.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Enables each loaded plugin in load order; one whose onEnable throws is logged and disabled. */
    void enableAll() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
                disablePlugin(plugin);
            }
        }
    }

    /** Disables the plugins in reverse load order. */
    void disableAll() {
        for (int index = plugins.size() - 1; index >= 0; index--) {
            disablePlugin(plugins.get(index));
        }
    }

    void closeLoaders() {
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // The JVM releases the files at exit.
            }
        }
    }

    JavaPlugin plugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** The command by name or alias, or null. */
    Registered command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Every command name and alias, sorted. */
    List<String> labels() {
        List<String> all = new ArrayList<>(commands.keySet());
        Collections.sort(all);
        return all;
    }

    Map<String, String> permissionDefaults() {
        return permissionDefaults;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Subscription(method.getParameterTypes()[0], method, listener, plugin, spec));
        }
    }

    /** Hands the event to the listeners that take it, LOWEST priority first, MONITOR last. */
    void callEvent(Event event) {
        List<Subscription> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.spec().priority()));
        for (Subscription handler : ordered) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            if (handler.spec().ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException failure) {
                Throwable cause = failure instanceof InvocationTargetException thrown ? thrown.getCause() : failure;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
