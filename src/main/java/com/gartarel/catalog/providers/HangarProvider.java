/*
 * Adapts the Hangar projects API. search and versions read the result array of a JSON page and
 * throw IOException on a non-success status; lookup tries a direct project fetch before falling
 * back to search. Entries use the namespace slug as both id and slug, so versions can pass
 * entry.id() straight back into a project URL.
 */
package com.gartarel.catalog.providers;

import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.PluginProvider;
import com.gartarel.catalog.Ratings;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.PluginSettings;
import com.gartarel.http.Http;
import com.gartarel.http.Json;
import com.gartarel.log.OperationLog;
import com.gartarel.util.UrlCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HangarProvider implements PluginProvider {

    private final boolean enabled;
    private final String baseUrl;
    private final PluginSettings settings;
    private final OperationLog log;

    public HangarProvider(boolean enabled, String baseUrl, PluginSettings settings, OperationLog log) {
        // Enabled requires a non-blank base URL as well as the flag; no key is involved.
        this.enabled = enabled && baseUrl != null && !baseUrl.isBlank();
        this.baseUrl = baseUrl;
        this.settings = settings;
        this.log = log;
    }

    @Override
    public String id() {
        return "hangar";
    }

    @Override
    public String displayName() {
        return "Hangar";
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    /**
     * Requests limit projects from offset 0. Projects lacking an owner or slug are dropped, so the
     * list can be shorter than limit.
     */
    @Override
    public List<CatalogEntry> search(String query, int limit) throws IOException {
        String value = query == null ? "" : query.trim();
        String url = baseUrl + "/projects?q=" + UrlCodec.query(value)
                + "&limit=" + Math.max(1, limit) + "&offset=0";
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("Hangar HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        List<CatalogEntry> entries = new ArrayList<>();
        for (Object element : Json.arrayField(root, "result")) {
            CatalogEntry entry = fromProject(Json.object(element));
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Everything up to the last slash is stripped, so "Owner/Project" looks up "Project". A failed
     * or unmappable direct fetch falls back to a five-result search with an exact case-insensitive
     * slug match. If that search request fails, its IOException propagates.
     */
    @Override
    public CatalogEntry lookup(String slugOrId) throws IOException {
        String slug = slugOrId == null ? "" : slugOrId.trim();
        int slash = slug.lastIndexOf('/');
        if (slash >= 0) {
            slug = slug.substring(slash + 1);
        }
        String url = baseUrl + "/projects/" + UrlCodec.segment(slug);
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (response.successful()) {
            CatalogEntry entry = fromProject(Json.object(Json.parse(response.body())));
            if (entry != null) {
                return entry;
            }
        }
        List<CatalogEntry> matches = search(slug, 5);
        for (CatalogEntry entry : matches) {
            if (entry.slug().equalsIgnoreCase(slug)) {
                return entry;
            }
        }
        throw new IOException("Hangar project not found: " + slugOrId);
    }

    /**
     * Returns null unless the namespace has both an owner and a slug. The rating passes stars as
     * the follows count, and the owner serves as author and as part of the page URL.
     */
    private CatalogEntry fromProject(Map<String, Object> project) {
        Map<String, Object> namespace = Json.objectField(project, "namespace");
        String owner = Json.string(namespace, "owner", "");
        String slug = Json.string(namespace, "slug", "");
        if (owner.isEmpty() || slug.isEmpty()) {
            return null;
        }
        String name = Json.string(project, "name", slug);
        Map<String, Object> stats = Json.objectField(project, "stats");
        long downloads = Json.longValue(stats, "downloads", 0);
        long stars = Json.longValue(stats, "stars", 0);
        return new CatalogEntry("hangar", slug, slug, name,
                Json.string(project, "description", ""),
                downloads,
                Ratings.fromPopularity(downloads, stars),
                Json.string(project, "avatarUrl", ""),
                "https://hangar.papermc.io/" + owner + "/" + slug,
                "",
                owner);
    }

    @Override
    public List<VersionRef> versions(CatalogEntry entry) throws IOException {
        // Applies the same slash stripping as lookup, so an id with an owner prefix still
        // resolves.
        String slug = entry.id();
        int slash = slug.lastIndexOf('/');
        if (slash >= 0) {
            slug = slug.substring(slash + 1);
        }
        // Only the first ten versions are requested, and versions without a name are skipped.
        String url = baseUrl + "/projects/" + UrlCodec.segment(slug)
                + "/versions?limit=10&offset=0";
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("Hangar HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        List<VersionRef> versions = new ArrayList<>();
        for (Object element : Json.arrayField(root, "result")) {
            Map<String, Object> version = Json.object(element);
            String name = Json.string(version, "name");
            if (name == null) {
                continue;
            }
            Map<String, Object> downloads = Json.objectField(version, "downloads");
            // Only the PAPER download is read. When it has no downloadUrl, one is built from the
            // project slug and version name under the version's download path.
            Map<String, Object> paper = Json.object(downloads.get("PAPER"));
            Map<String, Object> fileInfo = Json.objectField(paper, "fileInfo");
            String downloadUrl = Json.string(paper, "downloadUrl");
            if (downloadUrl == null) {
                downloadUrl = baseUrl + "/projects/" + UrlCodec.segment(slug)
                        + "/versions/" + UrlCodec.segment(name) + "/PAPER/download";
            }
            Map<String, Object> dependencies = Json.objectField(version, "platformDependencies");
            List<String> paperVersions = Json.stringList(dependencies, "PAPER");
            // The file name falls back to slug-version.jar, so slug Foo and version 1.2 give
            // Foo-1.2.jar. sha256 may be absent and size defaults to 0. Compatible versions are
            // the PAPER platform dependencies joined with commas, and loader is always Paper.
            versions.add(new VersionRef(
                    name,
                    downloadUrl,
                    Json.string(fileInfo, "name", entry.slug() + "-" + name + ".jar"),
                    Json.string(fileInfo, "sha256Hash"),
                    Json.longValue(fileInfo, "sizeBytes", 0),
                    Json.string(version, "createdAt", ""),
                    String.join(", ", paperVersions),
                    "Paper"));
        }
        return versions;
    }
}
