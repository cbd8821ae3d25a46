/*
 * Tests the core commands: first start and stop, the bare /xd command, the setup wizard, help, the
 * allow list, reload, tab completion, the first-join notice and where the download folder may
 * point. Most tests use TestServer, where start(dir, false) leaves setup pending and ready(dir)
 * gives a server that is already set up. The first test starts a StandInServer directly so that no
 * config.yml exists before the plugin loads. Commands are sent as console text or as "as <player>
 * …" and checked on the printed lines, and server.restart() shows which choices survive in
 * state.yml.
 */
package com.gartarel;

import com.gartarel.config.AccessMode;
import com.gartarel.config.Language;
import com.gartarel.standin.StandInServer;
import com.gartarel.state.StateStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the core: start and stop, the setup wizard, access, help, allow, reload, tab and join. */
class CoreJobsTest {

    @TempDir
    Path dir;

    @Test
    void startWritesDefaultConfigAndStopSavesState() throws Exception {
        // Without the fixture, so that no config.yml exists before the first start.
        StandInServer server = StandInServer.start(dir, Paths.get("target/classes"));
        Path data = dir.resolve("plugins/GartaRel");
        // On first start the default config is copied unchanged from the build output.
        assertEquals(Files.readString(Paths.get("target/classes/config.yml")),
                Files.readString(data.resolve("config.yml")));
        assertTrue(server.lines().stream().anyMatch(line -> line.contains("GartaRel enabled; setup pending.")));
        // Deleting state.yml first proves that stop writes it again, with setup still marked
        // incomplete.
        Files.deleteIfExists(data.resolve("state.yml"));
        server.stop();
        assertTrue(Files.readString(data.resolve("state.yml")).contains("setup-completed: false"));
    }

    @Test
    void bareXdShowsSetupToAdminsNoticeToOthersAndHelpAfterSetup() throws Exception {
        try (TestServer server = TestServer.start(dir, false)) {
            assertTrue(server.run("xd").contains("Choose a language:"));
            server.run("join Alex op");
            server.run("join Steve");
            // An operator gets the language question, while a non-admin gets only a notice that
            // setup is needed.
            assertTrue(server.run("as Alex xd").contains("[Alex] Choose a language:"));
            String other = server.run("as Steve xd");
            assertTrue(other.contains("[Steve] GartaRel needs setup"));
            assertFalse(other.contains("Choose a language"));

            // Language, access mode and folder are the three steps; the folder step completes
            // setup.
            server.run("xd setup lang en");
            server.run("xd setup mode default");
            server.run("xd setup folder plugins");
            // Once setup is complete, a bare /xd shows help even to a non-admin.
            assertTrue(server.run("as Steve xd").contains("Search and install plugins"));
        }
    }

    @Test
    void helpShowsAdminLinesToAdminsOnly() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            server.run("join Alex op");
            server.run("join Steve");
            // Admin-only lines such as allow, undo and configure are left out of a player's help.
            assertTrue(server.run("as Alex xd help").contains("/xd allow add|remove|list"));
            String player = server.run("as Steve xd help");
            assertTrue(player.contains("/xd history [page]"));
            assertFalse(player.contains("/xd allow"));
            assertFalse(player.contains("/xd undo"));
            assertFalse(player.contains("/xd configure"));
        }
    }

    @Test
    void setupWizardWalksEveryStepAndKeepsItsChoices() throws Exception {
        try (TestServer server = TestServer.start(dir, false)) {
            assertTrue(server.run("xd setup lang xx").contains("Unknown language code."));
            assertTrue(server.run("xd setup lang en").contains("Who may use /xd?"));
            // In selected mode with an empty list, the screen shows "(nobody yet)" and finishing
            // is refused.
            assertTrue(server.run("xd setup mode selected").contains("(nobody yet)"));
            assertTrue(server.run("xd setup finish").contains("Add at least one player first."));
            server.run("xd setup allow Steve");
            server.run("xd setup allow Alex");
            String players = server.run("xd setup remove Alex");
            // Names are stored in lower case, and removing Alex leaves only steve.
            assertTrue(players.contains("  steve"));
            assertFalse(players.contains("alex"));

            // A folder outside the server root is refused, and setup stays incomplete.
            assertTrue(server.run("xd setup folder ../outside")
                    .contains("Folder refused: Target folder escapes the server root"));
            assertFalse(server.plugin().state().completed());
            // The folder is taken from all the remaining words, so "my downloads" keeps its space.
            String done = server.run("xd setup folder my downloads");
            assertTrue(done.contains("Setup complete."));
            assertTrue(done.contains("Folder: my downloads"));

            // resetup clears the completed flag and starts again at the language question.
            String again = server.run("xd resetup");
            assertTrue(again.contains("Choose a language:"));
            assertFalse(server.plugin().state().completed());
            assertTrue(server.run("xd setup lang tr").contains("/xd komutunu kimler kullanabilsin?"));
            // After resetup only the folder step is repeated; the mode and allow list from the
            // first run are kept.
            server.run("xd setup folder my downloads");

            // The restart reads everything back from state.yml, including the Turkish language,
            // which the help then uses.
            server.restart();
            StateStore state = server.plugin().state();
            assertTrue(state.completed());
            assertEquals(Language.TR, state.language());
            assertEquals(AccessMode.SELECTED, state.mode());
            assertEquals(List.of("steve"), state.allowedPlayers());
            assertEquals("my downloads", state.targetFolder());
            assertTrue(server.run("xd help").contains("Yardım"));
        }
    }

    @Test
    void allowListDecidesWhoMayUseXdInSelectedMode() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // A hyphen makes a player name invalid.
            assertTrue(server.run("xd allow add bad-name").contains("Invalid player name"));
            // The list can be edited before selected mode is turned on.
            assertTrue(server.run("xd allow add Steve").contains("Steve was added to the list."));
            server.run("xd setup mode selected");
            assertTrue(server.run("xd allow list").contains("  steve  [ Remove ]"));
            server.run("join Steve");
            server.run("join Alex");
            // In selected mode only listed players may use /xd; Alex is refused.
            assertTrue(server.run("as Steve xd history").contains("No history yet."));
            assertTrue(server.run("as Alex xd history").contains("[Alex] You do not have permission"));

            // Removing Steve takes effect for his very next command.
            assertTrue(server.run("xd allow remove Steve").contains("Steve was removed from the list."));
            assertTrue(server.run("as Steve xd history").contains("[Steve] You do not have permission"));
        }
    }

    @Test
    void reloadRereadsTheConfigEvenBeforeSetup() throws Exception {
        try (TestServer server = TestServer.start(dir, false)) {
            Path config = dir.resolve("plugins/GartaRel/config.yml");
            // page-size 8 becomes 5, and the reload applies it even though setup is still pending.
            Files.writeString(config, Files.readString(config).replace("page-size: 8", "page-size: 5"));
            assertTrue(server.run("xd reload").contains("GartaRel reloaded."));
            assertEquals(5, server.plugin().settings().pageSize());
            server.run("join Steve");
            // Reload is an admin command.
            assertTrue(server.run("as Steve xd reload").contains("[Steve] You do not have permission"));
        }
    }

    @Test
    void tabCompletesNamesAndAllowArguments() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            server.run("join Steve");
            server.run("join Alex");
            // Console completion of "re" gives the three matching subcommands in this order.
            assertEquals("Tab: [resetup, repair, reload]", server.run("tab xd re"));
            // "tab Steve" completes for a non-admin player, whose list leaves out the admin
            // subcommands.
            String player = server.run("tab Steve xd ");
            assertTrue(player.contains("download"));
            assertFalse(player.contains("allow"));
            assertFalse(player.contains("setup"));
            assertEquals("Tab: [add, remove, list]", server.run("tab xd allow "));
            // Online player names complete from a lower-case prefix: "st" gives Steve.
            assertEquals("Tab: [Steve]", server.run("tab xd allow add st"));
            // A non-admin gets no allow arguments at all.
            assertEquals("Tab: []", server.run("tab Steve xd allow "));
        }
    }

    @Test
    void firstJoinBeforeSetupGetsTheNoticeOnce() throws Exception {
        try (TestServer server = TestServer.start(dir, false)) {
            assertTrue(server.run("join Steve").contains("[Steve] GartaRel awaits setup"));
            // After one player has had the notice, later joiners do not get it, even after a
            // restart, so the notice's delivery is stored across restarts.
            assertFalse(server.run("join Alex").contains("awaits setup"));
            server.restart();
            assertFalse(server.run("join Bob").contains("awaits setup"));
        }
    }

    @Test
    void folderChoicesStayInsideTheServerRoot() throws Exception {
        try (TestServer server = TestServer.start(dir, false)) {
            Path root = server.plugin().settings().serverRoot();
            server.run("xd setup mode default");
            assertTrue(server.run("xd setup folder plugins/../../x").contains("Folder refused"));
            // root + "2" begins with the root's text but is a sibling folder, so a plain prefix
            // test would accept it; it is refused.
            assertTrue(server.run("xd setup folder " + root + "2/plugins").contains("Folder refused"));
            // An absolute path inside the root is stored relative to it, as "plugins/update".
            server.run("xd setup folder " + root.resolve("plugins/update"));
            assertEquals("plugins/update", server.plugin().state().targetFolder());
            // The root itself, written as ".", is allowed.
            server.run("xd setup folder .");
            assertEquals(".", server.plugin().state().targetFolder());
        }
    }
}
