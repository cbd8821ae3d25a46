/*
 * Builds a dependency view of the server's plugin jars. It lists jars in the plugins folder and
 * the configured target folder, reads each jar's descriptor through ManifestReader, and checks
 * declared dependencies against both the scanned names and the plugins the server has loaded. scan
 * gives per-jar counts, while inspect picks one jar by query and asks the catalog for one
 * candidate project for each absent dependency. Both rescan the disk on every call and refresh
 * knownNames, the only state kept between calls.
 */
package com.gartarel.deps;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.config.PluginSettings;
import com.gartarel.log.OperationLog;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.state.StateStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

/** Inspects installed plugin manifests and resolves missing dependencies against catalogs. */
public final class DependencyService {
    /**
     * Caps how many jar paths are collected across both folders in one scan.
     */
    private static final int MAX_JARS = 250;
    /**
     * Caps catalog searches per inspect call; absent dependencies beyond the eighth get no
     * candidate and trigger no search.
     */
    private static final int MAX_RESOLVES = 8;

    /**
     * name comes from the descriptor, or from the file name without .jar when manifest is null;
     * version is "-" when unknown.
     */
    public record Installed(String name, String version, Path jar, PluginManifest manifest) {
        public String fileName() { return jar.getFileName().toString(); }
    }

    /**
     * The three candidate fields are all null when the dependency is present, when no catalog
     * entry was chosen, or when the lookup limit was reached.
     */
    public record Dependency(String name, boolean required, boolean present,
                             String candidateProvider, String candidateId, String candidateName) {}

    /**
     * missing counts absent required and optional dependencies together, so it can exceed
     * required.
     */
    public record Summary(Installed installed, int required, int optional, int missing) {}

    public record Report(Installed target, List<Dependency> dependencies, int missing) {}

    private final GartaRel plugin;
    private final PluginSettings settings;
    private final StateStore state;
    private final CatalogService catalog;
    private final OperationLog log;
    /**
     * Replaced as a whole with an immutable list after each scan; volatile lets other threads read
     * the latest list without locking.
     */
    private volatile List<String> knownNames = List.of();

    public DependencyService(GartaRel plugin, PluginSettings settings, StateStore state,
                             CatalogService catalog, OperationLog log) {
        this.plugin = plugin;
        this.settings = settings;
        this.state = state;
        this.catalog = catalog;
        this.log = log;
    }

    /** Bounded local inventory; metadata never executes or loads downloaded code. */
    public List<Summary> scan() {
        List<Installed> installed = scanJars();
        Set<String> present = presentNames(installed);
        List<Summary> out = new ArrayList<>();
        for (Installed scanned : installed) {
            // A jar without a readable descriptor reports zero for every count.
            int required = scanned.manifest() == null ? 0 : scanned.manifest().required().size();
            int optional = scanned.manifest() == null ? 0 : scanned.manifest().optional().size();
            int missing = 0;
            if (scanned.manifest() != null) {
                for (String name : scanned.manifest().required()) {
                    // Names are compared after normalize, so "World-Edit" counts as present when a
                    // jar is named "worldedit".
                    if (!present.contains(normalize(name))) {
                        missing++;
                    }
                }
                for (String name : scanned.manifest().optional()) {
                    if (!present.contains(normalize(name))) {
                        missing++;
                    }
                }
            }
            out.add(new Summary(scanned, required, optional, missing));
        }
        // Sorted by name without regard to case; the knownNames list set next keeps scan order
        // instead.
        out.sort(Comparator.comparing(summary -> summary.installed().name().toLowerCase(Locale.ROOT)));
        rememberNames(installed);
        return out;
    }

    public Report inspect(String query) {
        List<Installed> installed = scanJars();
        rememberNames(installed);
        Set<String> present = presentNames(installed);
        Installed target = find(installed, query);
        if (target == null) {
            // Returns null when no scanned jar matches the query, either directly or through a
            // stored install record.
            return null;
        }
        if (target.manifest() == null) {
            // A jar without a readable descriptor yields a report with no dependencies rather than
            // null.
            return new Report(target, List.of(), 0);
        }
        List<Dependency> dependencies = new ArrayList<>();
        int resolves = 0;
        for (String name : target.manifest().required()) {
            boolean isPresent = present.contains(normalize(name));
            // resolves grows only for absent names, so the catalog budget is spent on required
            // dependencies first and then on optional ones.
            CatalogEntry candidate = isPresent ? null : candidate(name, resolves++);
            dependencies.add(dependency(name, true, isPresent, candidate));
        }
        for (String name : target.manifest().optional()) {
            boolean isPresent = present.contains(normalize(name));
            CatalogEntry candidate = isPresent ? null : candidate(name, resolves++);
            dependencies.add(dependency(name, false, isPresent, candidate));
        }
        int missing = 0;
        for (Dependency dependency : dependencies) {
            if (!dependency.present()) {
                missing++;
            }
        }
        return new Report(target, List.copyOf(dependencies), missing);
    }

    public List<String> knownNames() {
        return knownNames;
    }

    /**
     * Keeps each exact name once, in scan order; names that differ only in case are both kept.
     */
    private void rememberNames(List<Installed> installed) {
        List<String> names = new ArrayList<>();
        for (Installed item : installed) {
            if (!names.contains(item.name())) {
                names.add(item.name());
            }
        }
        knownNames = List.copyOf(names);
    }

    private Dependency dependency(String name, boolean required, boolean present, CatalogEntry candidate) {
        if (candidate == null) {
            return new Dependency(name, required, present, null, null, null);
        }
        return new Dependency(name, required, present, candidate.provider(), candidate.id(), candidate.displayName());
    }

    /**
     * Returns the first search result whose slug or display name normalizes to the dependency
     * name, and otherwise the result only when the search gave exactly one entry. For "Vault" with
     * results slugged "vault-api" and "vault", it returns the second. With only "vault-api" it
     * returns that one, and with two non-matching results it returns null. Lookup failures are
     * logged and yield null, so one failed search does not abort the report.
     */
    private CatalogEntry candidate(String name, int used) {
        if (used >= MAX_RESOLVES) {
            return null;
        }
        try {
            CatalogService.SearchReport report = catalog.search(name, 6);
            CatalogEntry single = null;
            for (CatalogEntry entry : report.entries()) {
                if (normalize(entry.slug()).equals(normalize(name)) ||
                        normalize(entry.displayName()).equals(normalize(name))) {
                    return entry;
                }
                single = entry;
            }
            // Without an exact name match, accept the result only if it is the sole one.
            return report.entries().size() == 1 ? single : null;
        } catch (RuntimeException failure) {
            log.warn("Dependency lookup failed for " + name + ": " + failure.getMessage());
            return null;
        }
    }

    /**
     * First matches the query against each jar's name, its file name, and its file name without
     * .jar. Failing that, it looks for a stored install record whose name, slug or file name
     * matches, then maps it back to a scanned jar by file name (ignoring case) or by normalized
     * name. A record whose jar is no longer on disk leads to null.
     */
    private Installed find(List<Installed> installed, String query) {
        String wanted = normalize(query);
        for (Installed scanned : installed) {
            if (normalize(scanned.name()).equals(wanted) ||
                    normalize(scanned.fileName()).equals(wanted) ||
                    normalize(stripJar(scanned.fileName())).equals(wanted)) {
                return scanned;
            }
        }
        for (InstalledPlugin record : state.installed()) {
            if (normalize(record.name()).equals(wanted) ||
                    normalize(record.slug()).equals(wanted) ||
                    normalize(record.fileName()).equals(wanted)) {
                for (Installed scanned : installed) {
                    if (scanned.fileName().equalsIgnoreCase(record.fileName()) ||
                            normalize(scanned.name()).equals(normalize(record.name()))) {
                        return scanned;
                    }
                }
            }
        }
        return null;
    }

    private List<Installed> scanJars() {
        // Paths are stored absolute and normalized in a LinkedHashSet, so a jar seen in both
        // folders is listed once and scan order is kept.
        Set<Path> paths = new LinkedHashSet<>();
        // The parent of this plugin's data folder is the server's plugins folder.
        Path plugins = plugin.getDataFolder().getParentFile().toPath().toAbsolutePath().normalize();
        addJars(plugins, paths);
        // A target folder that cannot be resolved is logged, and the scan continues with the
        // plugins folder alone.
        try {
            addJars(settings.targetFolder(state).toAbsolutePath().normalize(), paths);
        } catch (RuntimeException failure) {
            log.warn("Dependency scan could not resolve the target folder: " + failure.getMessage());
        }
        List<Installed> out = new ArrayList<>();
        for (Path path : paths) {
            PluginManifest manifest = ManifestReader.read(path);
            String file = path.getFileName().toString();
            String name = manifest == null ? stripJar(file) : manifest.name();
            String version = manifest == null ? "-" : manifest.version();
            out.add(new Installed(name, version == null ? "-" : version, path, manifest));
        }
        return out;
    }

    private void addJars(Path folder, Set<Path> paths) {
        // Skips missing folders and stops once the jar cap is reached.
        if (!Files.isDirectory(folder) || paths.size() >= MAX_JARS) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // The limit is computed when the stream is built, so each folder contributes at most
            // the capacity still remaining.
            files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .limit(MAX_JARS - paths.size())
                    .forEach(file -> paths.add(file.toAbsolutePath().normalize()));
        } catch (IOException | RuntimeException failure) {
            log.warn("Dependency scan could not list " + folder + ": " + failure.getMessage());
        }
    }

    /**
     * Collects normalized names from each jar's name, its file name without .jar and its
     * descriptor name, plus every plugin the server currently has loaded. A dependency counts as
     * present if any of these match.
     */
    private Set<String> presentNames(List<Installed> installed) {
        Set<String> names = new LinkedHashSet<>();
        for (Installed scanned : installed) {
            names.add(normalize(scanned.name()));
            names.add(normalize(stripJar(scanned.fileName())));
            if (scanned.manifest() != null) {
                names.add(normalize(scanned.manifest().name()));
            }
        }
        for (Plugin loaded : plugin.getServer().getPluginManager().getPlugins()) {
            names.add(normalize(loaded.getName()));
        }
        return names;
    }

    private static String stripJar(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        int index = lower.lastIndexOf(".jar");
        // index > 0 leaves a bare ".jar" unchanged, while "Foo.JAR" becomes "Foo".
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    private static String normalize(String value) {
        // Lowercases and drops everything but ASCII letters and digits, so "Essentials-X" and
        // "essentials_x" both become "essentialsx"; null becomes an empty string.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
