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

/**
 * Modrinth API v2 source. Id and display name are given by the caller, so the same code can serve
 * another instance of the API under its own name. Lookups accept a project id or a slug.
 */
public final class ModrinthProvider implements PluginProvider {

    /** Restricts search to plugins; sent URL-encoded. */
    private static final String PLUGIN_FACETS = "[[\"project_type:plugin\"]]";

    private final String id;
    private final String displayName;
    private final boolean enabled;
    private final String baseUrl;
    private final PluginSettings settings;
    private final OperationLog log;

    public ModrinthProvider(String id, String displayName, boolean enabled, String baseUrl,
                            PluginSettings settings, OperationLog log) {
        this.id = id;
        this.displayName = displayName;
        // Enabled only when the flag is set and the base URL is non-blank.
        this.enabled = enabled && baseUrl != null && !baseUrl.isBlank();
        this.baseUrl = baseUrl;
        this.settings = settings;
        this.log = log;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public List<CatalogEntry> search(String query, int limit) throws IOException {
        String value = query == null ? "" : query.trim();
        String url = baseUrl + "/search?query=" + UrlCodec.query(value)
                + "&limit=" + Math.max(1, limit) + "&facets=" + UrlCodec.query(PLUGIN_FACETS);
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException(displayName + " HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        List<CatalogEntry> entries = new ArrayList<>();
        for (Object element : Json.arrayField(root, "hits")) {
            CatalogEntry entry = fromProject(Json.object(element));
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public CatalogEntry lookup(String slugOrId) throws IOException {
        String value = slugOrId == null ? "" : slugOrId.trim();
        // The project endpoint answers to both the id and the slug, so no search fallback is needed.
        String url = baseUrl + "/project/" + UrlCodec.segment(value);
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (response.status() == 404) {
            throw new IOException(displayName + " project not found: " + slugOrId);
        }
        if (!response.successful()) {
            throw new IOException(displayName + " HTTP " + response.status());
        }
        CatalogEntry entry = fromProject(Json.object(Json.parse(response.body())));
        if (entry == null) {
            throw new IOException(displayName + " project not found: " + slugOrId);
        }
        return entry;
    }

    /**
     * Maps both a search hit (project_id, follows, author) and a project (id, followers, no
     * author) to an entry.
     */
    private CatalogEntry fromProject(Map<String, Object> project) {
        String projectId = Json.string(project, "project_id", Json.string(project, "id"));
        // Projects with no id are dropped; the slug falls back to the id and the title to the slug.
        if (projectId == null || projectId.isEmpty()) {
            return null;
        }
        String slug = Json.string(project, "slug", projectId);
        long downloads = Json.longValue(project, "downloads", 0);
        long follows = Json.longValue(project, "follows", Json.longValue(project, "followers", 0));
        // Latest version is left empty: the hit's latest_version names a Minecraft version, not a
        // release of the project.
        return new CatalogEntry(id, projectId, slug,
                Json.string(project, "title", slug),
                Json.string(project, "description", ""),
                downloads,
                Ratings.fromPopularity(downloads, follows),
                Json.string(project, "icon_url", ""),
                "https://modrinth.com/plugin/" + slug,
                "",
                Json.string(project, "author", ""));
    }

    @Override
    public List<VersionRef> versions(CatalogEntry entry) throws IOException {
        String url = baseUrl + "/project/" + UrlCodec.segment(entry.id()) + "/version";
        Http.Response response = Http.get(url, Map.of("Accept", "application/json"), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException(displayName + " HTTP " + response.status());
        }
        // The answer is a bare JSON array; anything else counts as no versions.
        Object root = Json.parse(response.body());
        List<VersionRef> versions = new ArrayList<>();
        if (!(root instanceof List<?> list)) {
            return versions;
        }
        for (Object element : list) {
            Map<String, Object> version = Json.object(element);
            String number = Json.string(version, "version_number");
            List<Object> files = Json.arrayField(version, "files");
            if (number == null || files.isEmpty()) {
                continue;
            }
            // The primary file is taken, or the first one when none is marked primary.
            Map<String, Object> file = Json.object(files.get(0));
            for (Object candidate : files) {
                if (Json.bool(Json.object(candidate), "primary", false)) {
                    file = Json.object(candidate);
                    break;
                }
            }
            String downloadUrl = Json.string(file, "url");
            if (downloadUrl == null) {
                continue;
            }
            // Modrinth publishes sha1 and sha512 only, so no SHA-256 is passed on.
            versions.add(new VersionRef(
                    number,
                    downloadUrl,
                    Json.string(file, "filename", entry.slug() + "-" + number + ".jar"),
                    null,
                    Json.longValue(file, "size", 0),
                    Json.string(version, "date_published", ""),
                    String.join(", ", Json.stringList(version, "game_versions")),
                    String.join(", ", Json.stringList(version, "loaders"))));
        }
        return versions;
    }
}
