// Stand-in for the Modrinth (v2), Hangar (v1) and CurseForge (v1) APIs and for mclo.gs, for
// development and tests only. It answers the endpoints that the plugin's providers, LinkResolver and
// McLogsClient call, computed from the catalog data file standin/catalog.yml; it is not part of the plugin.
package com.gartarel.standin.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * One HTTP server on 127.0.0.1: Modrinth under /modrinth/v2, Hangar under /hangar/api/v1,
 * CurseForge under /curseforge/v1 (refused without an x-api-key header), plugin jars under
 * /files/&lt;Name&gt;-&lt;version&gt;.jar, forum threads under /thread/&lt;slug&gt; (and /thread/none
 * without a jar link), and mclo.gs with POST /mclogs/1/log and GET /logs/&lt;id&gt;.
 */
public final class WebStandIn {

    /** A version of a project with the jar built for it. */
    private record Version(String number, String date, List<String> game, String fileName, byte[] jar) {
    }

    /** A catalog project; versions are newest first. modrinthId is null and curseforgeId 0 when not listed there. */
    private record Project(int index, String slug, String name, String author, String summary, long downloads,
                           long follows, List<String> categories, List<String> depend, List<String> softdepend,
                           String modrinthId, boolean hangar, long curseforgeId, List<Version> versions) {
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private interface Route {
        Reply answer(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Project> projects;
    private final Map<String, Version> files = new LinkedHashMap<>();
    private final Map<String, String> logs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private WebStandIn(HttpServer server, List<Project> projects) {
        this.server = server;
        this.projects = projects;
        for (Project project : projects) {
            for (Version version : project.versions()) {
                files.put(version.fileName(), version);
            }
        }
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WebStandIn");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/modrinth/v2/", exchange -> serve(exchange, "/modrinth/v2", this::modrinth));
        server.createContext("/hangar/api/v1/", exchange -> serve(exchange, "/hangar/api/v1", this::hangar));
        server.createContext("/curseforge/v1/", exchange -> serve(exchange, "/curseforge/v1", this::curseForge));
        server.createContext("/files/", exchange -> serve(exchange, "/files", this::file));
        server.createContext("/thread/", exchange -> serve(exchange, "/thread", this::thread));
        server.createContext("/mclogs/1/log", exchange -> serve(exchange, "/mclogs/1/log", this::upload));
        server.createContext("/logs/", exchange -> serve(exchange, "/logs", this::log));
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static WebStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WebStandIn standIn = new WebStandIn(server, load());
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        WebStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("WebStandIn listening on " + standIn.base());
    }

    // ---- Modrinth v2 ----

    private Reply modrinth(HttpExchange exchange, List<String> path, Map<String, String> query) {
        if (path.size() == 1 && path.get(0).equals("search")) {
            // Facets: every inner list must have one entry that the project carries.
            List<List<String>> facets = query.containsKey("facets") ? GSON.fromJson(query.get("facets"),
                    new TypeToken<List<List<String>>>() { }.getType()) : List.of();
            // Modrinth ranks search hits by relevance unless its index parameter asks for another
            // order; this stub ignores index and always sorts by downloads. A project matches only
            // when every query word appears as a plain substring of its name, slug or summary,
            // with no fuzzy matching.
            List<Project> found = search(project -> project.modrinthId() != null && facets.stream()
                    .allMatch(group -> group.stream().anyMatch(facets(project)::contains)), query.get("query"));
            int offset = number(query, "offset", 0, Integer.MAX_VALUE);
            int limit = number(query, "limit", 10, 100);
            List<Object> hits = new ArrayList<>();
            for (Project project : page(found, offset, limit)) {
                hits.add(map("project_id", project.modrinthId(), "project_type", "plugin", "slug", project.slug(),
                        "author", project.author(), "title", project.name(), "description", project.summary(),
                        "categories", project.categories(), "versions", gameVersions(project),
                        "downloads", project.downloads(), "follows", project.follows(),
                        "latest_version", project.versions().get(0).number(),
                        "date_created", project.versions().get(project.versions().size() - 1).date(),
                        "date_modified", project.versions().get(0).date(),
                        "server_side", "required", "client_side", "unsupported"));
            }
            return json(200, map("hits", hits, "offset", offset, "limit", limit, "total_hits", found.size()));
        }
        Project project = path.size() >= 2 && path.get(0).equals("project") ? find(candidate ->
                candidate.modrinthId() != null && (candidate.modrinthId().equals(path.get(1))
                        || candidate.slug().equalsIgnoreCase(path.get(1)))) : null;
        if (project == null || path.size() > 3 || path.size() == 3 && !path.get(2).equals("version")) {
            return json(404, map("error", "not_found", "description", "the requested project was not found"));
        }
        if (path.size() == 2) {
            // Modrinth fills team with the id of the project's team, but here it holds the
            // author's name, so code that looks up the team from this value will not find one.
            return json(200, map("id", project.modrinthId(), "slug", project.slug(), "project_type", "plugin",
                    "team", project.author(), "title", project.name(), "description", project.summary(),
                    "categories", project.categories(), "downloads", project.downloads(),
                    "followers", project.follows(), "game_versions", gameVersions(project),
                    "loaders", List.of("bukkit", "spigot", "paper"),
                    "versions", project.versions().stream()
                            .map(version -> modrinthVersionId(project, version)).toList(),
                    "published", project.versions().get(project.versions().size() - 1).date(),
                    "updated", project.versions().get(0).date()));
        }
        // Modrinth lets the version list be filtered with the loaders and game_versions query
        // parameters; this stub ignores the query and always returns every version, newest first.
        List<Object> versions = new ArrayList<>();
        for (Version version : project.versions()) {
            List<Object> dependencies = new ArrayList<>();
            for (String name : project.depend()) {
                addModrinthDependency(dependencies, name, "required");
            }
            for (String name : project.softdepend()) {
                addModrinthDependency(dependencies, name, "optional");
            }
            versions.add(map("id", modrinthVersionId(project, version), "project_id", project.modrinthId(),
                    "name", project.name() + " " + version.number(), "version_number", version.number(),
                    "version_type", "release", "status", "listed", "date_published", version.date(),
                    "game_versions", version.game(), "loaders", List.of("bukkit", "spigot", "paper"),
                    "dependencies", dependencies,
                    "files", List.of(map("hashes", map("sha1", digest("SHA-1", version.jar()),
                                    "sha512", digest("SHA-512", version.jar())),
                            "url", fileUrl(version), "filename", version.fileName(), "primary", true,
                            "size", version.jar().length))));
        }
        return json(200, versions);
    }

    private static List<String> facets(Project project) {
        List<String> facets = new ArrayList<>(List.of("project_type:plugin"));
        project.categories().forEach(category -> facets.add("categories:" + category));
        gameVersions(project).forEach(game -> facets.add("versions:" + game));
        return facets;
    }

    private void addModrinthDependency(List<Object> dependencies, String name, String type) {
        Project other = find(candidate -> candidate.name().equalsIgnoreCase(name) && candidate.modrinthId() != null);
        if (other != null) {
            dependencies.add(map("project_id", other.modrinthId(), "dependency_type", type));
        }
    }

    private static String modrinthVersionId(Project project, Version version) {
        String hex = digest("SHA-1", (project.modrinthId() + "@" + version.number()).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(ALPHABET.charAt(Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) % ALPHABET.length()));
        }
        return id.toString();
    }

    // ---- Hangar v1 ----

    private Reply hangar(HttpExchange exchange, List<String> path, Map<String, String> query) {
        if (path.isEmpty() || !path.get(0).equals("projects") || path.size() > 3
                || path.size() == 3 && !path.get(2).equals("versions")) {
            return json(404, map("message", "Not found", "isHangarApiException", true));
        }
        int offset = number(query, "offset", 0, Integer.MAX_VALUE);
        int limit = number(query, "limit", 25, 25);
        if (path.size() == 1) {
            List<Project> found = search(Project::hangar, query.get("q"));
            List<Object> result = new ArrayList<>();
            for (Project project : page(found, offset, limit)) {
                result.add(hangarProject(project));
            }
            return json(200, map("pagination", map("limit", limit, "offset", offset, "count", found.size()),
                    "result", result));
        }
        Project project = find(candidate -> candidate.hangar() && candidate.slug().equalsIgnoreCase(path.get(1)));
        if (project == null) {
            return json(404, map("message", "Project not found", "isHangarApiException", true));
        }
        if (path.size() == 2) {
            return json(200, hangarProject(project));
        }
        List<Object> dependencies = new ArrayList<>();
        project.depend().forEach(name ->
                dependencies.add(map("name", name, "required", true, "platform", "PAPER")));
        project.softdepend().forEach(name ->
                dependencies.add(map("name", name, "required", false, "platform", "PAPER")));
        List<Object> result = new ArrayList<>();
        for (Version version : page(project.versions(), offset, limit)) {
            result.add(map("name", version.number(), "createdAt", version.date(), "visibility", "public",
                    "author", project.author(), "channel", map("name", "Release"),
                    "downloads", map("PAPER", map(
                            "fileInfo", map("name", version.fileName(), "sizeBytes", version.jar().length,
                                    "sha256Hash", digest("SHA-256", version.jar())),
                            "downloadUrl", fileUrl(version))),
                    "pluginDependencies", map("PAPER", dependencies),
                    "platformDependencies", map("PAPER", version.game())));
        }
        return json(200, map("pagination", map("limit", limit, "offset", offset, "count", project.versions().size()),
                "result", result));
    }

    private static Map<String, Object> hangarProject(Project project) {
        return map("id", project.index() + 1, "name", project.name(),
                "namespace", map("owner", project.author(), "slug", project.slug()),
                "stats", map("downloads", project.downloads(), "stars", project.follows()),
                "category", project.categories().get(0), "description", project.summary(),
                "createdAt", project.versions().get(project.versions().size() - 1).date(),
                "lastUpdated", project.versions().get(0).date(), "visibility", "public");
    }

    // ---- CurseForge v1 ----

    private Reply curseForge(HttpExchange exchange, List<String> path, Map<String, String> query) {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        // CurseForge refuses a key it does not recognise, while this stub accepts any non-blank
        // x-api-key value and answers 403 only when the header is missing or blank.
        if (key == null || key.isBlank()) {
            return new Reply(403, "text/plain; charset=utf-8", new byte[0]);
        }
        if (path.size() < 2 || !path.get(0).equals("mods") || path.size() > 3
                || path.size() == 3 && !path.get(2).equals("files")) {
            return new Reply(404, "text/plain; charset=utf-8", new byte[0]);
        }
        // CurseForge rejects a request whose index plus pageSize goes beyond 10,000; this stub has
        // no such limit and just returns an empty page once index passes the last project.
        int index = number(query, "index", 0, Integer.MAX_VALUE);
        int pageSize = number(query, "pageSize", 50, 50);
        if (path.size() == 2 && path.get(1).equals("search")) {
            String slug = query.get("slug");
            // CurseForge requires the gameId parameter, but this stub treats a missing gameId or
            // classId as matching. It also ignores sortField and sortOrder and always sorts by
            // downloads, and searchFilter uses the same every-word substring test as the other
            // searches.
            List<Project> found = search(project -> project.curseforgeId() != 0
                    && query.getOrDefault("gameId", "432").equals("432")
                    && query.getOrDefault("classId", "5").equals("5")
                    && (slug == null || project.slug().equalsIgnoreCase(slug)), query.get("searchFilter"));
            List<Object> data = new ArrayList<>();
            for (Project project : page(found, index, pageSize)) {
                data.add(curseForgeMod(project));
            }
            return json(200, map("data", data, "pagination", map("index", index, "pageSize", pageSize,
                    "resultCount", data.size(), "totalCount", found.size())));
        }
        Project project = find(candidate -> candidate.curseforgeId() != 0
                && Long.toString(candidate.curseforgeId()).equals(path.get(1)));
        if (project == null) {
            return new Reply(404, "text/plain; charset=utf-8", new byte[0]);
        }
        if (path.size() == 2) {
            return json(200, map("data", curseForgeMod(project)));
        }
        List<Object> data = new ArrayList<>();
        // CurseForge can filter a mod's files with parameters such as gameVersion and
        // modLoaderType; this stub ignores them and pages through all versions. Each file lists
        // the same dependencies, taken from the project and not from the version.
        for (Version version : page(project.versions(), index, pageSize)) {
            List<Object> dependencies = new ArrayList<>();
            addCurseForgeDependencies(dependencies, project.depend(), 3);
            addCurseForgeDependencies(dependencies, project.softdepend(), 2);
            data.add(map("id", fileId(project, version), "gameId", 432, "modId", project.curseforgeId(),
                    "isAvailable", true, "displayName", version.number(), "fileName", version.fileName(),
                    "releaseType", 1, "fileStatus", 4,
                    "hashes", List.of(map("value", digest("SHA-1", version.jar()), "algo", 1),
                            map("value", digest("MD5", version.jar()), "algo", 2)),
                    "fileDate", version.date(), "fileLength", version.jar().length,
                    "downloadUrl", fileUrl(version), "gameVersions", version.game(), "dependencies", dependencies));
        }
        return json(200, map("data", data, "pagination", map("index", index, "pageSize", pageSize,
                "resultCount", data.size(), "totalCount", project.versions().size())));
    }

    private Map<String, Object> curseForgeMod(Project project) {
        Version latest = project.versions().get(0);
        return map("id", project.curseforgeId(), "gameId", 432, "classId", 5, "name", project.name(),
                "slug", project.slug(),
                "links", map("websiteUrl", "https://www.curseforge.com/minecraft/bukkit-plugins/" + project.slug()),
                "summary", project.summary(), "status", 4, "downloadCount", project.downloads(),
                "authors", List.of(map("name", project.author())), "mainFileId", fileId(project, latest),
                "dateCreated", project.versions().get(project.versions().size() - 1).date(),
                "dateModified", latest.date(), "dateReleased", latest.date(), "isAvailable", true);
    }

    private void addCurseForgeDependencies(List<Object> dependencies, List<String> names, int relationType) {
        for (String name : names) {
            Project other = find(candidate -> candidate.name().equalsIgnoreCase(name) && candidate.curseforgeId() != 0);
            if (other != null) {
                dependencies.add(map("modId", other.curseforgeId(), "relationType", relationType));
            }
        }
    }

    private static long fileId(Project project, Version version) {
        return project.curseforgeId() * 100 + project.versions().size() - project.versions().indexOf(version);
    }

    // ---- jars, thread pages and mclo.gs ----

    private Reply file(HttpExchange exchange, List<String> path, Map<String, String> query) {
        Version version = path.size() == 1 ? files.get(path.get(0)) : null;
        return version == null ? text(404, "Not found") : new Reply(200, "application/java-archive", version.jar());
    }

    /** A forum thread: a link to another page first, then (except for "none") one to the newest jar. */
    private Reply thread(HttpExchange exchange, List<String> path, Map<String, String> query) {
        Project project = path.size() == 1
                ? find(candidate -> candidate.slug().equalsIgnoreCase(path.get(0))) : null;
        if (path.size() != 1 || project == null && !path.get(0).equals("none")) {
            return text(404, "Not found");
        }
        String title = project == null ? "Looking for a warp plugin" : project.name() + " - plugin thread";
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(title)
                .append("</title></head><body>\n<h1>").append(title).append("</h1>\n");
        if (project == null) {
            html.append("<p>Does anyone know one? No files here yet; see <a href=\"").append(base())
                    .append("/thread/warppad\">the WarpPad thread</a>.</p>\n");
        } else {
            Version latest = project.versions().get(0);
            html.append("<p>").append(project.summary()).append(" Questions: <a href=\"").append(base())
                    .append("/thread/none\">help thread</a>.</p>\n<p>Download: <a href=\"")
                    .append(fileUrl(latest)).append("\">").append(latest.fileName()).append("</a></p>\n");
        }
        return new Reply(200, "text/html; charset=utf-8",
                html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply upload(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !path.isEmpty()) {
            return text(405, "Method not allowed");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String content = form(body).get("content");
        if (content == null || content.isBlank()) {
            return json(200, map("success", false, "error", "Required POST argument 'content' is empty."));
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        // mclo.gs removes things such as IP addresses from an upload before storing it; this stub
        // keeps the content exactly as posted, only in memory, and loses it when the process ends.
        logs.put(id.toString(), content);
        // mclo.gs also returns a raw link to the plain log text; this reply gives only success, id
        // and url. The url points at this server's own /logs route.
        return json(200, map("success", true, "id", id.toString(), "url", base() + "/logs/" + id));
    }

    private Reply log(HttpExchange exchange, List<String> path, Map<String, String> query) {
        String content = path.size() == 1 ? logs.get(path.get(0)) : null;
        return content == null ? text(404, "Log not found") : text(200, content);
    }

    // ---- plumbing ----

    private void serve(HttpExchange exchange, String prefix, Route route) throws IOException {
        Reply reply;
        try {
            String rest = exchange.getRequestURI().getRawPath().substring(prefix.length());
            List<String> path = new ArrayList<>();
            for (String segment : rest.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            // Only the log upload takes a POST; it checks its method itself.
            if (!exchange.getRequestMethod().equals("GET") && !prefix.equals("/mclogs/1/log")) {
                reply = text(405, "Method not allowed");
            } else {
                reply = route.answer(exchange, path, form(exchange.getRequestURI().getRawQuery()));
            }
        } catch (NumberFormatException | JsonParseException bad) {
            reply = text(400, "Bad request: " + bad.getMessage());
        } catch (RuntimeException failure) {
            reply = text(500, "Stand-in failure: " + failure);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /**
     * Projects matching the filter whose name, slug or summary holds every word of the query
     * (ignoring case), most downloaded first; an empty query matches all.
     */
    private List<Project> search(Predicate<Project> filter, String query) {
        List<String> words = query == null || query.isBlank() ? List.of()
                : List.of(query.trim().toLowerCase(Locale.ROOT).split("\\s+"));
        return projects.stream().filter(filter)
                .filter(project -> words.stream().allMatch((project.name() + "\n" + project.slug() + "\n"
                        + project.summary()).toLowerCase(Locale.ROOT)::contains))
                .sorted(Comparator.comparingLong(Project::downloads).reversed()).toList();
    }

    private Project find(Predicate<Project> filter) {
        return projects.stream().filter(filter).findFirst().orElse(null);
    }

    private static <T> List<T> page(List<T> items, int offset, int limit) {
        return items.subList(Math.min(offset, items.size()),
                (int) Math.min((long) offset + limit, items.size()));
    }

    private static int number(Map<String, String> query, String key, int fallback, int maximum) {
        String value = query.get(key);
        return value == null || value.isBlank() ? fallback
                : Math.max(0, Math.min(maximum, Integer.parseInt(value.trim())));
    }

    private static List<String> gameVersions(Project project) {
        return project.versions().stream().flatMap(version -> version.game().stream())
                .distinct().sorted().toList();
    }

    private String fileUrl(Version version) {
        return base() + "/files/" + version.fileName();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String value) {
        return new Reply(status, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    // ---- catalog data ----

    @SuppressWarnings("unchecked")
    private static List<Project> load() throws IOException {
        Map<String, Object> root;
        try (InputStream in = WebStandIn.class.getResourceAsStream("/standin/catalog.yml")) {
            if (in == null) {
                throw new IOException("standin/catalog.yml is missing");
            }
            root = new Yaml().load(in);
        }
        List<Project> projects = new ArrayList<>();
        for (Map<String, Object> data : (List<Map<String, Object>>) root.get("projects")) {
            List<Version> versions = new ArrayList<>();
            for (Map<String, Object> version : (List<Map<String, Object>>) data.get("versions")) {
                String number = String.valueOf(version.get("version"));
                String date = String.valueOf(version.get("date"));
                versions.add(new Version(number, date, strings(version.get("game")),
                        data.get("name") + "-" + number + ".jar", jar(data, number, date)));
            }
            versions.sort(Comparator.comparing(Version::date).reversed());
            Object curseforge = data.get("curseforge");
            projects.add(new Project(projects.size(), (String) data.get("slug"), (String) data.get("name"),
                    (String) data.get("author"), (String) data.get("summary"),
                    ((Number) data.get("downloads")).longValue(), ((Number) data.get("follows")).longValue(),
                    strings(data.get("categories")), strings(data.get("depend")), strings(data.get("softdepend")),
                    (String) data.get("modrinth"), Boolean.TRUE.equals(data.get("hangar")),
                    curseforge == null ? 0 : ((Number) curseforge).longValue(), List.copyOf(versions)));
        }
        return List.copyOf(projects);
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value == null ? List.of() : ((List<Object>) value).stream().map(String::valueOf).toList();
    }

    /**
     * A plugin jar: a manifest and a plugin.yml with name, version, main, author, description and
     * depend/softdepend. Entry times are the version date (UTC), so the bytes and hashes never change.
     */
    private static byte[] jar(Map<String, Object> data, String version, String date) {
        Map<String, Object> descriptor = new LinkedHashMap<>();
        descriptor.put("name", data.get("name"));
        descriptor.put("version", version);
        descriptor.put("main", data.get("main"));
        descriptor.put("api-version", "1.20");
        descriptor.put("author", data.get("author"));
        descriptor.put("description", data.get("summary"));
        if (data.get("depend") != null) {
            descriptor.put("depend", strings(data.get("depend")));
        }
        if (data.get("softdepend") != null) {
            descriptor.put("softdepend", strings(data.get("softdepend")));
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String pluginYml = new Yaml(options).dump(descriptor);
        LocalDateTime time = LocalDateTime.ofInstant(Instant.parse(date), ZoneOffset.UTC);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: WebStandIn\r\n\r\n", time);
            entry(zip, "plugin.yml", pluginYml, time);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text, LocalDateTime time) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(time);
        zip.putNextEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
