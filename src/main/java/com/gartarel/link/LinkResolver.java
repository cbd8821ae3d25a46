package com.gartarel.link;

import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.PluginSettings;
import com.gartarel.http.Http;
import com.gartarel.update.UpdateService;
import com.gartarel.util.FileNames;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a pasted link into the file to download. Marketplace project pages go through the catalog
 * to their newest version, a link to a .jar is taken as it is, and any other web page is searched
 * for its first link to a .jar.
 */
public final class LinkResolver {

    private static final Pattern MODRINTH = Pattern.compile(
            "https?://(?:www\\.)?modrinth\\.com/(?:plugin|mod|project)/([^/?#]+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern HANGAR = Pattern.compile(
            "https?://hangar\\.papermc\\.io/([^/?#]+)/([^/?#]+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURSEFORGE = Pattern.compile(
            "https?://(?:www\\.)?curseforge\\.com/minecraft/bukkit-plugins/([^/?#]+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern HREF = Pattern.compile(
            "href\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final PluginSettings settings;
    private final CatalogService catalog;

    public LinkResolver(PluginSettings settings, CatalogService catalog) {
        this.settings = settings;
        this.catalog = catalog;
    }

    /**
     * source names where the file comes from (a marketplace or the link's host), fileName is the
     * suggested jar name and downloadUrl the address of the file itself.
     */
    public record Resolved(String source, String fileName, String downloadUrl) {
    }

    public Resolved resolve(String url) throws IOException {
        // Spaces left by the chat argument split are encoded rather than rejected.
        String link = url == null ? "" : url.trim().replace(" ", "%20");
        URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException failure) {
            throw new IOException("Not a valid link: " + url);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
            throw new IOException("Not an http(s) link: " + url);
        }
        if (isJar(uri)) {
            return new Resolved(uri.getHost(), jarName(uri), uri.toString());
        }
        Matcher modrinth = MODRINTH.matcher(link);
        if (modrinth.matches()) {
            return fromCatalog("modrinth", modrinth.group(1));
        }
        Matcher hangar = HANGAR.matcher(link);
        if (hangar.matches()) {
            // Hangar lookups take the owner/slug path.
            return fromCatalog("hangar", hangar.group(1) + "/" + hangar.group(2));
        }
        Matcher curseforge = CURSEFORGE.matcher(link);
        if (curseforge.matches()) {
            return fromCatalog("curseforge", curseforge.group(1));
        }
        return fromPage(uri);
    }

    /** The newest version with a file, chosen as every other install chooses it. */
    private Resolved fromCatalog(String provider, String id) throws IOException {
        CatalogEntry entry = catalog.lookup(provider, id);
        VersionRef latest = UpdateService.latest(catalog.versions(provider, entry));
        if (latest == null) {
            throw new IOException("No downloadable version of " + entry.displayName());
        }
        return new Resolved(catalog.provider(provider).displayName(),
                FileNames.jarName(latest.fileName(), entry.slug(), latest.version()), latest.downloadUrl());
    }

    /** Fetches the page and takes its first link to a .jar, resolved against the page address. */
    private Resolved fromPage(URI page) throws IOException {
        Http.Response response = Http.get(page.toString(), Map.of("Accept", "text/html"), settings.httpPolicy());
        if (!response.successful()) {
            throw new IOException("The page answered HTTP " + response.status());
        }
        // A page address with no path at all would glue relative links onto the host name.
        URI base = page.getRawPath() == null || page.getRawPath().isEmpty() ? page.resolve("/") : page;
        Matcher href = HREF.matcher(response.body() == null ? "" : response.body());
        while (href.find()) {
            URI candidate;
            try {
                candidate = base.resolve(href.group(1).trim().replace("&amp;", "&").replace(" ", "%20"));
            } catch (IllegalArgumentException malformed) {
                continue;
            }
            if (isJar(candidate)) {
                return new Resolved(page.getHost(), jarName(candidate), candidate.toString());
            }
        }
        throw new IOException("No .jar link found on " + page.getHost());
    }

    /** An http(s) address whose path ends in .jar. */
    private static boolean isJar(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String path = uri.getPath();
        return (scheme.equals("http") || scheme.equals("https"))
                && path != null && path.toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /** The last path segment, already percent-decoded by URI, made safe as a file name. */
    private static String jarName(URI uri) {
        String path = uri.getPath();
        return FileNames.sanitize(path.substring(path.lastIndexOf('/') + 1), "download.jar");
    }
}
