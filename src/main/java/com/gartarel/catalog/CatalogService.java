/*
 * Fronts the catalog sources, kept in insertion order and keyed by lowercase id. lookup and
 * versions route to one enabled source and turn an unknown or disabled id into an IOException.
 * search queries every enabled, searchable source, records each failure in the report, merges
 * results round-robin and caches the report by query and limit.
 */
package com.gartarel.catalog;

import com.gartarel.catalog.providers.CurseForgeProvider;
import com.gartarel.catalog.providers.HangarProvider;
import com.gartarel.catalog.providers.McTrProvider;
import com.gartarel.catalog.providers.ModrinthProvider;
import com.gartarel.config.PluginSettings;
import com.gartarel.log.OperationLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CatalogService {

    /**
     * Cached reports older than two minutes are recomputed. Once the cache holds 64 keys it is
     * wiped whole rather than evicting single entries.
     */
    private static final long CACHE_TTL_MILLIS = 120_000L;
    private static final int MAX_CACHE_ENTRIES = 64;

    private final Map<String, PluginProvider> providers = new LinkedHashMap<>();
    private final Map<String, CachedSearch> cache = new ConcurrentHashMap<>();
    private final PluginSettings settings;
    private final OperationLog log;

    public CatalogService(PluginSettings settings, OperationLog log) {
        this.settings = settings;
        this.log = log;
        providers.put("modrinth", new ModrinthProvider("modrinth", "Modrinth",
                settings.modrinthEnabled(), settings.modrinthBase(), settings, log));
        providers.put("hangar", new HangarProvider(settings.hangarEnabled(),
                settings.hangarBase(), settings, log));
        providers.put("curseforge", new CurseForgeProvider(settings.curseForgeEnabled(),
                settings.curseForgeKey(), settings.curseForgeBase(), settings, log));
        // MC-TR is always constructed enabled, regardless of settings; it stays out of searches
        // only because it reports itself as not searchable.
        providers.put("mctr", new McTrProvider(true));
    }

    public record SearchReport(String query, List<CatalogEntry> entries, List<String> failures) {
        public boolean empty() {
            return entries.isEmpty();
        }
    }

    private record CachedSearch(long createdAt, SearchReport report) {
    }

    public PluginProvider provider(String id) {
        if (id == null) {
            return null;
        }
        return providers.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<PluginProvider> providers() {
        return providers.values();
    }

    public CatalogEntry lookup(String providerId, String id) throws IOException {
        PluginProvider provider = provider(providerId);
        if (provider == null || !provider.enabled()) {
            throw new IOException("Source unavailable: " + providerId);
        }
        return provider.lookup(id);
    }

    public List<VersionRef> versions(String providerId, CatalogEntry entry) throws IOException {
        PluginProvider provider = provider(providerId);
        if (provider == null || !provider.enabled()) {
            throw new IOException("Source unavailable: " + providerId);
        }
        return provider.versions(entry);
    }

    /** Cached, failure-isolated search. Providers that cannot search are skipped. */
    public SearchReport search(String query, int limit) {
        // The limit is clamped to 1..40 before it joins the key, so 40 and 100 share one entry.
        // For example, "  World Edit " with 50 becomes the key "world edit|40".
        String normalized = query == null ? "" : query.trim();
        int safeLimit = Math.max(1, Math.min(40, limit));
        String key = normalized.toLowerCase(Locale.ROOT) + "|" + safeLimit;
        CachedSearch cached = cache.get(key);
        // Reports that contain provider failures are cached too, so a failing source is not
        // retried for that key until the two minutes pass or searchFresh runs.
        if (cached != null && System.currentTimeMillis() - cached.createdAt() < CACHE_TTL_MILLIS) {
            return cached.report();
        }
        SearchReport report = runSearch(normalized, safeLimit);
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            cache.clear();
        }
        cache.put(key, new CachedSearch(System.currentTimeMillis(), report));
        return report;
    }

    /**
     * Clears cached reports for every query, not just this one, and then caches the new result
     * again through search.
     */
    public SearchReport searchFresh(String query, int limit) {
        cache.clear();
        return search(query, limit);
    }

    private SearchReport runSearch(String query, int limit) {
        List<List<CatalogEntry>> buckets = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // Insertion order decides bucket order and therefore which source wins when the merge
        // finds a duplicate.
        for (PluginProvider provider : providers.values()) {
            if (!provider.enabled() || !provider.searchable()) {
                continue;
            }
            try {
                List<CatalogEntry> results = provider.search(query, limit);
                if (!results.isEmpty()) {
                    buckets.add(results);
                }
            } catch (IOException | RuntimeException failure) {
                String reason = failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage();
                failures.add(provider.displayName() + ": " + reason);
                log.warn("Search failed on " + provider.displayName() + ": " + reason);
            }
        }
        // Interleave provider results round-robin, dropping duplicates by slug or name.
        List<CatalogEntry> merged = new ArrayList<>();
        // Example with buckets A=[a1,a2], B=[b1] and limit 3. Index 0 takes a1 and then b1, and
        // index 1 takes a2. Index 2 finds nothing, so added stays false and the result is [a1, b1,
        // a2].
        Set<String> seen = new HashSet<>();
        int index = 0;
        boolean added = true;
        while (added && merged.size() < limit) {
            added = false;
            for (List<CatalogEntry> bucket : buckets) {
                if (index < bucket.size() && merged.size() < limit) {
                    CatalogEntry candidate = bucket.get(index);
                    // Identity is the lowercased slug, or the lowercased display name when the
                    // slug is blank.
                    String identity = candidate.slug() == null || candidate.slug().isBlank()
                            ? candidate.displayName().toLowerCase(Locale.ROOT)
                            : candidate.slug().toLowerCase(Locale.ROOT);
                    if (seen.add(identity)) {
                        merged.add(candidate);
                    }
                    // added is set even when a duplicate was skipped, so duplicates alone do not
                    // end the merge while later indexes still hold entries.
                    added = true;
                }
            }
            index++;
        }
        // The report lists are immutable copies, so no caller can alter a report the cache hands
        // to later callers.
        return new SearchReport(query, List.copyOf(merged), List.copyOf(failures));
    }
}
