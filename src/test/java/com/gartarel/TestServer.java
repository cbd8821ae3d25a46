package com.gartarel;

import com.gartarel.standin.StandInServer;
import com.gartarel.standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The stand-in server with GartaRel as built in target/classes, and the marketplace and mclo.gs
 * stand-in, with config.yml pointed at it as stubs/start.sh does. Automatic update checks are off
 * so that only the test's own lines run.
 */
public final class TestServer implements AutoCloseable {

    private static final long WAIT_MILLIS = 15_000;

    public final Path root;
    public final WebStandIn web;
    private StandInServer server;

    private TestServer(Path root, WebStandIn web) {
        this.root = root;
        this.web = web;
    }

    /** A new server folder; the web stand-in runs unless {@code withWeb} is false. */
    public static TestServer start(Path root, boolean withWeb) throws IOException {
        TestServer test = new TestServer(root, withWeb ? WebStandIn.start(0) : null);
        String base = withWeb ? test.web.base() : "http://127.0.0.1:9";
        Path config = root.resolve("plugins/GartaRel/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, Files.readString(Paths.get("target/classes/config.yml"))
                .replace("allow-private-hosts: false", "allow-private-hosts: true")
                .replace("https://api.mclo.gs/1/log", base + "/mclogs/1/log")
                .replace("https://api.modrinth.com/v2", base + "/modrinth/v2")
                .replace("https://hangar.papermc.io/api/v1", base + "/hangar/api/v1")
                .replace("https://api.curseforge.com/v1", base + "/curseforge/v1")
                .replaceFirst("\n  enabled: true", "\n  enabled: false"));
        test.boot();
        return test;
    }

    /** A server with setup finished: English, everyone, downloads in plugins/. */
    public static TestServer ready(Path root) throws IOException {
        TestServer test = start(root, true);
        test.run("xd setup lang en", "Who may use");
        test.run("xd setup mode default", "Where should downloads go");
        test.run("xd setup folder plugins", "Setup complete.");
        return test;
    }

    private void boot() {
        server = StandInServer.start(root, Paths.get("target/classes"));
    }

    /** Runs a console line and returns what it printed up to the first line holding {@code expect}. */
    public String run(String line, String expect) {
        int mark = server.mark();
        server.command(line);
        server.await(mark, expect, WAIT_MILLIS);
        return String.join("\n", server.linesSince(mark));
    }

    /** Runs a console line and returns what it printed before it returned (no async work). */
    public String run(String line) {
        int mark = server.mark();
        server.command(line);
        return String.join("\n", server.linesSince(mark));
    }

    public List<String> lines() {
        return server.lines();
    }

    public GartaRel plugin() {
        return (GartaRel) server.plugin("GartaRel");
    }

    /** Stops the server and starts it again on the same folder. */
    public void restart() {
        server.stop();
        boot();
    }

    @Override
    public void close() {
        server.stop();
        if (web != null) {
            web.stop();
        }
    }
}
