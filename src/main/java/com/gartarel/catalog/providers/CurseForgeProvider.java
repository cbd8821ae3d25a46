/*
 * Adapts the CurseForge REST API to the provider contract. search, lookup and versions build URLs
 * under the configured base and send GETs with the headers from headers(). Responses are mapped
 * from the data array through fromMod or into VersionRef records, and the required requests throw
 * IOException on a non-success status. The provider counts as enabled only when the flag is on,
 * the trimmed key is non-empty and a base URL is set.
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

/** CurseForge provider; reports unavailable until a usable API key is configured. */
public final class CurseForgeProvider implements PluginProvider {

    private final boolean enabled;
    private final String apiKey;
    private final String baseUrl;
    private final PluginSettings settings;
    private final OperationLog log;

    public CurseForgeProvider(boolean enabled, String apiKey, String baseUrl,
                              PluginSettings settings, OperationLog log) {
        // A null key becomes empty, so headers() never hands Map.of a null value, which it would
        // reject.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.enabled = enabled && !this.apiKey.isEmpty() && baseUrl != null && !baseUrl.isBlank();
        this.baseUrl = baseUrl;
        this.settings = settings;
        this.log = log;
    }

    @Override
    public String id() {
        return "curseforge";
    }

    @Override
    public String displayName() {
        return "CurseForge";
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    /**
     * Results keep the server's order, which becomes this source's bucket order in
     * CatalogService's merge. Mods that fromMod rejects are dropped, so fewer than limit entries
     * can come back.
     */
    @Override
    public List<CatalogEntry> search(String query, int limit) throws IOException {
        String value = query == null ? "" : query.trim();
        String url = baseUrl + "/mods/search?gameId=432&classId=5&searchFilter="
                + UrlCodec.query(value) + "&pageSize=" + Math.max(1, limit)
                + "&sortField=2&sortOrder=desc";
        Http.Response response = Http.get(url, headers(), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("CurseForge HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        List<CatalogEntry> entries = new ArrayList<>();
        for (Object element : Json.arrayField(root, "data")) {
            CatalogEntry entry = fromMod(Json.object(element));
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Tries three strategies in order: a direct fetch by numeric id, a slug-filtered search, and
     * then a general search that needs an exact case-insensitive slug match. The last two throw on
     * HTTP failure, and finding nothing ends in IOException.
     */
    @Override
    public CatalogEntry lookup(String slugOrId) throws IOException {
        String value = slugOrId == null ? "" : slugOrId.trim();
        // Only all-digit input, such as "12345", is tried as a project id. A failed or unmappable
        // direct response falls through to the slug search without an error.
        if (value.matches("\\d+")) {
            Http.Response direct = Http.get(baseUrl + "/mods/" + UrlCodec.segment(value),
                    headers(), settings.httpPolicy());
            if (direct.successful()) {
                CatalogEntry entry = fromMod(Json.objectField(
                        Json.object(Json.parse(direct.body())), "data"));
                if (entry != null) {
                    return entry;
                }
            }
        }
        String url = baseUrl + "/mods/search?gameId=432&classId=5&slug="
                + UrlCodec.query(value) + "&pageSize=5";
        Http.Response response = Http.get(url, headers(), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("CurseForge HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        // The first mappable result of the slug-filtered search is returned without comparing its
        // slug to the input.
        for (Object element : Json.arrayField(root, "data")) {
            CatalogEntry entry = fromMod(Json.object(element));
            if (entry != null) {
                return entry;
            }
        }
        for (CatalogEntry match : search(value, 5)) {
            if (match.slug().equalsIgnoreCase(value)) {
                return match;
            }
        }
        throw new IOException("CurseForge project not found: " + slugOrId);
    }

    /**
     * Returns null when no id can be read, and callers then skip that entry. The id is taken as a
     * string or, when the JSON holds a number, formatted as a long, so 12345.0 becomes "12345".
     */
    private CatalogEntry fromMod(Map<String, Object> mod) {
        String id = Json.string(mod, "id");
        if (id == null) {
            Object raw = mod.get("id");
            if (raw instanceof Number number) {
                id = Long.toString(number.longValue());
            }
        }
        if (id == null) {
            return null;
        }
        Map<String, Object> links = Json.objectField(mod, "links");
        Map<String, Object> logo = Json.objectField(mod, "logo");
        long downloads = Json.longValue(mod, "downloadCount", 0);
        // A missing slug falls back to the id, and a missing name falls back to the slug.
        String slug = Json.string(mod, "slug", id);
        String author = "";
        List<Object> authors = Json.arrayField(mod, "authors");
        if (!authors.isEmpty()) {
            author = Json.string(Json.object(authors.get(0)), "name", "");
        }
        // The rating uses downloads only, because follows is passed as 0. latestVersion is left
        // empty, and the page URL is built from the slug when the links carry no websiteUrl.
        return new CatalogEntry("curseforge", id, slug,
                Json.string(mod, "name", slug),
                Json.string(mod, "summary", ""),
                downloads,
                Ratings.fromPopularity(downloads, 0),
                Json.string(logo, "url", ""),
                Json.string(links, "websiteUrl",
                        "https://www.curseforge.com/minecraft/bukkit-plugins/" + slug),
                "",
                author);
    }

    @Override
    public List<VersionRef> versions(CatalogEntry entry) throws IOException {
        String url = baseUrl + "/mods/" + UrlCodec.segment(entry.id())
                + "/files?pageSize=20&sortField=2&sortOrder=desc";
        Http.Response response = Http.get(url, headers(), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("CurseForge HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        List<VersionRef> versions = new ArrayList<>();
        for (Object element : Json.arrayField(root, "data")) {
            Map<String, Object> file = Json.object(element);
            String downloadUrl = Json.string(file, "downloadUrl");
            String fileName = Json.string(file, "fileName");
            // Skips files that lack a download URL or file name, and any file whose name does not
            // end in .jar, so fewer than the 20 requested may be returned.
            if (downloadUrl == null || fileName == null
                    || !fileName.toLowerCase().endsWith(".jar")) {
                continue;
            }
            // This mapping has no checksum, so sha256 is null. The version label falls back to the
            // file name, and loader holds the release type.
            versions.add(new VersionRef(
                    Json.string(file, "displayName", fileName),
                    downloadUrl, fileName, null,
                    Json.longValue(file, "fileLength", 0),
                    Json.string(file, "fileDate", ""),
                    String.join(", ", Json.stringList(file, "gameVersions")),
                    Json.string(file, "releaseType", "")));
        }
        return versions;
    }

    /**
     * Every request sends the trimmed key in the x-api-key header.
     */
    private Map<String, String> headers() {
        return Map.of("Accept", "application/json", "x-api-key", apiKey);
    }
}
