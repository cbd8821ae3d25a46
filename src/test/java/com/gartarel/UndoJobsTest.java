/*
 * Tests /xd undo by making changes through console commands, undoing them, and then checking files
 * on disk, the plugin's state and its settings. Records come from allow, configure, download and
 * update, and undo takes the newest first. Two helpers fake an older install. oldInstall writes a
 * jar with its own plugin.yml and records it through putInstalled. stageWarpPadUpdate also gives
 * that install a data folder and stages an update, which only takes effect at the next start.
 * restart() boots again on the same folder, so the tests also check what the next start applies
 * and what its cleanup queue removes.
 */
package com.gartarel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.state.InstalledPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /xd undo} for each kind of record, its rules, and the cleanup queue at the next start. */
class UndoJobsTest {

    @Test
    void undoesAllowChangesNewestFirst(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // These commands reply before they return, so run without an expected line is enough.
            server.run("xd allow add Alex");
            server.run("xd allow add Bob");
            server.run("xd allow remove Alex");

            // Undo goes newest first: the removal of Alex is undone before the addition of Bob,
            // and the first addition of Alex is left in place.
            assertTrue(server.run("xd undo", "Undone").contains("Undone: player removed (Alex)"));
            assertTrue(server.plugin().state().isAllowed("Alex"));
            assertTrue(server.run("xd undo", "Undone").contains("Undone: player added (Bob)"));
            assertFalse(server.plugin().state().isAllowed("Bob"));
        }
    }

    @Test
    void undoesAConfigureChange(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // Two changes make the undo restore the earlier value rather than whatever the file
            // held before.
            server.run("xd configure curseforge_api firstKey-1111");
            server.run("xd configure curseforge_api secondKey-2222");

            assertTrue(server.run("xd undo", "Undone")
                    .contains("Undone: setting change (providers.curseforge.api-key)"));
            // Both the file on disk and the settings in memory must show the earlier key.
            String config = Files.readString(dir.resolve("plugins/GartaRel/config.yml"));
            assertTrue(config.contains("firstKey-1111") && !config.contains("secondKey-2222"), config);
            assertEquals("firstKey-1111", server.plugin().settings().curseForgeKey());
        }
    }

    @Test
    void undoesAnInstall(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // The slug warppad saves as WarpPad-3.2.0.jar, which is the file checked below.
            server.run("xd download warppad", "Saved");
            Path jar = dir.resolve("plugins/WarpPad-3.2.0.jar");
            assertTrue(Files.isRegularFile(jar));

            assertTrue(server.run("xd undo", "Undone").contains("Undone: install (WarpPad)"));
            assertFalse(Files.exists(jar));
            assertNull(server.plugin().state().findInstalled("WarpPad"));
        }
    }

    @Test
    void undoesAStagedUpdateSoNothingIsAppliedAtTheNextStart(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            stageWarpPadUpdate(server);

            assertTrue(server.run("xd undo", "Undone").contains("Undone: staged update (WarpPad)"));
            // The restart shows the undo really dropped the staged work: the old jar and its data
            // folder stay, the version stays 3.0.0, and nothing is left pending.
            server.restart();
            assertFalse(Files.exists(dir.resolve("plugins/WarpPad-3.2.0.jar")));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/OldWarp.jar")));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/OldWarp/data.yml")));
            assertEquals("3.0.0", server.plugin().state().findInstalled("WarpPad").version());
            assertTrue(server.plugin().state().pending().isEmpty());
        }
    }

    @Test
    void undoRulesNoneUsageRestoreAndStale(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // With no records the reply comes at once; an extra argument gets the usage line
            // instead.
            assertTrue(server.run("xd undo").contains("Nothing to undo."));
            assertTrue(server.run("xd undo extra").contains("Usage: /xd undo"));

            // An install over a file that was already there puts that file back.
            Path jar = dir.resolve("plugins/WarpPad-3.2.0.jar");
            byte[] before = "hand-placed".getBytes(StandardCharsets.UTF_8);
            // A file already sits at the install target, so the undo must restore these exact
            // bytes rather than just delete the jar.
            Files.write(jar, before);
            server.run("xd download warppad", "Saved");
            assertTrue(server.run("xd undo", "Undone").contains("Undone: install (WarpPad)"));
            assertArrayEquals(before, Files.readAllBytes(jar));

            // A jar changed after its install makes the undo record stale: reported, nothing
            // changed, and the undo record dropped.
            server.run("xd download chatguard", "Saved");
            Path guard = dir.resolve("plugins/ChatGuard-1.1.0.jar");
            // Appending one byte changes the jar after its install, so it no longer matches what
            // the undo record holds.
            Files.write(guard, new byte[] {1}, StandardOpenOption.APPEND);
            long size = Files.size(guard);
            // The undo reports the mismatch and skips the record: the jar keeps its changed size
            // and ChatGuard stays recorded as installed.
            assertTrue(server.run("xd undo", "no longer matches").contains("it was skipped"));
            assertEquals(size, Files.size(guard));
            assertNotNull(server.plugin().state().findInstalled("ChatGuard"));
            // The skipped record is gone, and the WarpPad install was undone above, so nothing is
            // left to undo.
            assertTrue(server.run("xd undo").contains("Nothing to undo."));
        }
    }

    @Test
    void replacedJarAndRenamedDataFolderGoAtTheNextStartUnlessTakenOver(@TempDir Path dir)
            throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // The old WarpPad jar called itself OldWarp; the old ChatGuard jar called itself
            // EconoCore, whose data folder the EconoCore install below takes over.
            stageWarpPadUpdate(server);
            // The old ChatGuard jar names itself EconoCore, so its data folder is the one the
            // EconoCore install below takes over.
            oldInstall(server, "modrinth", "ChTgRd04", "chatguard", "ChatGuard", "1.0.0", "OldGuard.jar",
                    "EconoCore");
            Files.createDirectories(dir.resolve("plugins/EconoCore"));
            Files.writeString(dir.resolve("plugins/EconoCore/accounts.yml"), "alex: 10\n");
            // The update is staged and applied only at restart, so the console line to wait for is
            // "after a restart".
            server.run("xd update ChatGuard", "after a restart");
            server.run("xd download econocore", "Saved");

            // At the next start the staged WarpPad update is applied, and both replaced jars and
            // the OldWarp folder are removed. The EconoCore folder and its accounts file stay
            // because the new install took them over.
            server.restart();
            assertTrue(Files.isRegularFile(dir.resolve("plugins/WarpPad-3.2.0.jar")));
            assertFalse(Files.exists(dir.resolve("plugins/OldWarp.jar")));
            assertFalse(Files.exists(dir.resolve("plugins/OldWarp")));
            assertFalse(Files.exists(dir.resolve("plugins/OldGuard.jar")));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/EconoCore/accounts.yml")));
        }
    }

    /**
     * Makes WarpPad look installed at 3.0.0 as OldWarp.jar, whose plugin.yml names OldWarp, with an
     * OldWarp data folder, then stages the update to 3.2.0.
     */
    private static void stageWarpPadUpdate(TestServer server) throws IOException {
        oldInstall(server, "modrinth", "WrPpAd03", "warppad", "WarpPad", "3.0.0", "OldWarp.jar", "OldWarp");
        Path folder = server.root.resolve("plugins/OldWarp");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("data.yml"), "pads: 2\n");
        server.run("xd update WarpPad", "after a restart");
    }

    /** A jar whose plugin.yml names {@code pluginName}, recorded as an older install. */
    private static void oldInstall(TestServer server, String provider, String id, String slug, String name,
                                   String version, String fileName, String pluginName) throws IOException {
        Path jar = server.root.resolve("plugins").resolve(fileName);
        // Closing the zip before Files.size writes the zip fully, so the recorded size matches the
        // file on disk.
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: " + pluginName + "\nversion: " + version + "\nmain: old.Main\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Recording the real size makes the jar look unchanged since its install, so the update
        // can replace it.
        server.plugin().state().putInstalled(new InstalledPlugin(provider, id, slug, name, version, fileName,
                "", Files.size(jar), 1L));
    }
}
