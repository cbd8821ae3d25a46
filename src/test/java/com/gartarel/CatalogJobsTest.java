/*
 * Drives the catalog commands of a TestServer that runs in a fresh JUnit temp directory, sends
 * them as console or player text and checks the printed screens, the jars under plugins/ and the
 * records in state.yml. Most tests start from TestServer.ready(dir). The update tests use
 * outdated(), which installs two plugins, closes that server, rewrites state.yml to older versions
 * and starts a second server on the same directory. results() turns a search screen into "name
 * source" strings whose order is compared, so the expected lists also fix how sources are
 * interleaved. edit() and config() change config.yml before an xd reload, and version() builds
 * VersionRef values for the static version checks.
 */
package com.gartarel;

import com.gartarel.catalog.CatalogService;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.ConfigFile;
import com.gartarel.state.PendingOperation;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Digests;
import com.gartarel.util.Semver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The catalog jobs against the marketplace stand-in: download and search, detail and install,
 * deps, configure, updates and repair, then the rules they rest on.
 */
class CatalogJobsTest {

    /**
     * A new directory for each test; every server, jar and config path resolves inside it, so no
     * test sees another's files.
     */
    @TempDir
    Path dir;

    @Test
    void downloadInstallsAnExactNameAtOnce() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // An exact plugin name installs at once, so the search screen and its "▸ Search"
            // header never appear.
            String out = server.run("xd download EconoCore", "Saved EconoCore-1.3.1.jar");
            assertFalse(out.contains("▸ Search"));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/EconoCore-1.3.1.jar")));
            // Installed records are keyed by provider and project id joined by a colon, as in
            // "modrinth:EcNcR4x1" here and "hangar:hololib" below.
            assertEquals("1.3.1", server.plugin().state().findByKey("modrinth:EcNcR4x1").version());
        }
    }

    @Test
    void downloadShowsResultsOfEverySourceInterleavedWithoutDuplicatesAndThePopularList() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // Modrinth has EconoCore and ShopSigns, Hangar EconoCore, LandClaims and ShopSigns.
            assertEquals(List.of("EconoCore Modrinth", "ShopSigns Modrinth", "LandClaims Hangar"),
                    results(server.run("xd download eco", "Click Install")));
            // With no query the screen lists popular plugins instead; because dropped duplicates
            // leave gaps, two Modrinth rows can stand next to each other.
            String popular = server.run("xd download", "Click Install");
            assertTrue(popular.contains("Searching for popular plugins..."));
            assertEquals(List.of("EconoCore Modrinth", "ChatGuard Modrinth", "HoloLib Hangar",
                    "ShopSigns Modrinth", "LandClaims Hangar", "WarpPad Modrinth"), results(popular));
        }
    }

    @Test
    void aFailingSourceIsListedUnderTheResults() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // Points the configured Hangar address at port 9 on the loopback host, where nothing
            // listens, and the reload makes the server read it; edit() fails the test if the old
            // address is not in the file.
            edit(server.web.base() + "/hangar", "http://127.0.0.1:9/hangar");
            server.run("xd reload");
            String out = server.run("xd download eco", "Click Install");
            // The Modrinth rows still appear, and the Hangar failure is reported under them rather
            // than ending the search.
            assertEquals(List.of("EconoCore Modrinth", "ShopSigns Modrinth"), results(out));
            assertTrue(out.contains("A source failed: Hangar: Connection refused"));
        }
    }

    @Test
    void detailAndInstallByProviderAndId() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            String detail = server.run("xd detail hangar hololib", "Search again");
            assertTrue(detail.contains("▸ HoloLib  ") && detail.contains("◆ Hangar"));
            // An install by provider and id prints the name and version and its progress up to
            // 100%.
            String install = server.run("xd install hangar hololib", "Saved HoloLib-2.1.0.jar");
            assertTrue(install.contains("HoloLib 2.1.0") && install.contains("100%"));
            Path jar = dir.resolve("plugins/HoloLib-2.1.0.jar");
            String state = Files.readString(dir.resolve("plugins/GartaRel/state.yml"));
            // state.yml records the jar's file name and its SHA-256; the repair tests below
            // compare jars against this recorded digest.
            assertTrue(state.contains("file: HoloLib-2.1.0.jar") && state.contains("sha256: " + Digests.sha256(jar)));

            // An unknown project id ends in a lookup error that names the provider and the id.
            assertTrue(server.run("xd install modrinth nosuch", "Lookup failed")
                    .contains("Lookup failed: Modrinth project not found: nosuch"));
            // The provider "mctr" cannot be installed by id, and the error points the user to /xd
            // link instead.
            assertTrue(server.run("xd install mctr 123", "Lookup failed").contains("use /xd link"));
        }
    }

    @Test
    void depsCountsDependenciesAndOffersToInstallAMissingOne() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            server.run("xd install modrinth shopsigns", "Saved ShopSigns-1.0.0.jar");
            // ShopSigns declares one required and one optional dependency, and both count as
            // missing because nothing else is installed.
            assertTrue(server.run("xd deps", "Click a plugin")
                    .contains("[ ShopSigns ]  1 required, 1 optional, 2 missing"));
            // The per-plugin screen is run by a player so that its Install buttons appear; they
            // show in the output as "<run: command>".
            server.run("join Admin op");
            String one = server.run("as Admin xd deps ShopSigns", "Install what is missing");
            // Each missing dependency gets a button that installs it from its own provider:
            // EconoCore from Modrinth by id, HoloLib from Hangar by slug.
            assertTrue(one.contains("[missing] EconoCore  required  [ Install ]<run: /xd install modrinth EcNcR4x1>"));
            assertTrue(one.contains("[missing] HoloLib  optional  [ Install ]<run: /xd install hangar hololib>"));
        }
    }

    @Test
    void configureSavesTheCurseForgeKeyMaskedAndEnablesCurseForge() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // Before a key is configured the CurseForge source is unavailable and a lookup fails.
            assertTrue(server.run("xd detail curseforge 610004", "Lookup failed")
                    .contains("Source unavailable: curseforge"));
            // A key as short as "short" is refused and nothing is saved.
            assertTrue(server.run("xd configure curseforge_api short").contains("Invalid key"));
            String set = server.run("xd configure curseforge_api abcd-1234-wxyz");
            // The confirmation shows only the last four characters: "abcd-1234-wxyz" becomes
            // "****wxyz", and the rest never reaches the chat.
            assertTrue(set.contains("CurseForge API key saved (****wxyz)."));
            assertFalse(set.contains("abcd-1234"));
            assertTrue(Files.readString(config()).contains("abcd-1234-wxyz"));
            // The key is read as nested YAML, not found in comment text.
            assertTrue(ConfigFile.contains(config(), "providers.curseforge.api-key"));
            assertFalse(ConfigFile.contains(config(), "mclo.gs"));
            // Once the key is saved the same lookup succeeds with no restart or reload.
            assertTrue(server.run("xd detail curseforge 610004", "Search again")
                    .contains("▸ ChatGuard  ★★★★☆ 4.2  ◆ CurseForge"));
            // Saving the key that is already set is reported rather than written again.
            assertTrue(server.run("xd configure curseforge_api abcd-1234-wxyz").contains("That key is already set."));

            // The command's own split would give an empty argument for the double space;
            // ConfigureInputListener splits on any whitespace.
            server.run("join Admin op");
            assertTrue(server.run("as Admin xd configure curseforge_api  efgh-5678-stuv")
                    .contains("[Admin] CurseForge API key saved (****stuv)."));
        }
    }

    @Test
    void updateListsNewerVersionsAndTellsAdminsNowAndWhenTheyJoin() throws Exception {
        try (TestServer server = outdated()) {
            server.run("join Admin op");
            // A bare xd update checks every installed plugin, lists the newer versions and tells
            // admins who are online at that moment.
            String check = server.run("xd update", "Updates take effect after a restart.");
            assertTrue(check.contains("[Admin] Plugin updates are available: /xd updatelist"));
            assertTrue(check.contains("HoloLib  2.0.0 → 2.1.0") && check.contains("EconoCore  1.2.0 → 1.3.1"));
            // Quitting and joining again shows the notice again, so pending updates are remembered
            // between checks and not only announced once.
            server.run("quit Admin");
            assertTrue(server.run("join Admin op").contains("[Admin] Plugin updates are available"));
            assertTrue(server.run("xd updatelist").contains("HoloLib  2.0.0 → 2.1.0"));
            // A repair installs the newest version, so its update is no longer offered.
            Files.delete(dir.resolve("plugins/EconoCore-1.3.1.jar"));
            server.run("xd repair", "repaired, ");
            // updatelist still offers HoloLib but no longer EconoCore, since the repaired jar is
            // the newest version.
            assertFalse(server.run("xd updatelist").contains("EconoCore"));
        }
    }

    @Test
    void updateStagesNewerJarsThatReplaceTheOldOnesWhenTheServerStops() throws Exception {
        Path plugins = dir.resolve("plugins");
        // Updates go first to the staging folder in the plugin's data folder; the jars under
        // plugins/ are replaced only when the server stops.
        Path staging = plugins.resolve("GartaRel/staging");
        try (TestServer server = outdated()) {
            // The refresh argument runs a new check, and its screen lists the update that
            // outdated() left for EconoCore.
            assertTrue(server.run("xd updatelist refresh", "Updates take effect")
                    .contains("EconoCore  1.2.0 → 1.3.1"));
            // Updating one plugin by name stages its new jar, while the old jar stays in use until
            // a restart.
            server.run("xd update HoloLib", "HoloLib takes effect after a restart.");
            assertTrue(Files.isRegularFile(staging.resolve("HoloLib-2.1.0.jar")));
            assertTrue(Files.isRegularFile(plugins.resolve("HoloLib-2.0.0.jar")));
            // "update all" stages whatever is still outdated, which leaves only EconoCore here.
            server.run("xd update all", "EconoCore takes effect after a restart.");
            // Staged updates count as done, so a second "update all" and a refreshed check both
            // find nothing left.
            assertTrue(server.run("xd update all").contains("Everything is up to date."));
            assertTrue(server.run("xd updatelist refresh", "Updates take effect")
                    .contains("Everything is up to date."));
        }
        // After the try block closes the server, the staged HoloLib jar has replaced 2.0.0 and the
        // staging folder holds neither jar.
        assertTrue(Files.isRegularFile(plugins.resolve("HoloLib-2.1.0.jar")));
        assertFalse(Files.exists(plugins.resolve("HoloLib-2.0.0.jar")));
        assertFalse(Files.exists(staging.resolve("HoloLib-2.1.0.jar")));
        assertFalse(Files.exists(staging.resolve("EconoCore-1.3.1.jar")));
    }

    @Test
    void repairRestoresDeletedAndDamagedJarsAndFailsWhereTheSourceIsOff() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // Three plugins come from Modrinth and one from Hangar, so turning Hangar off affects
            // only HoloLib.
            server.run("xd download EconoCore", "Saved EconoCore-1.3.1.jar");
            server.run("xd download ChatGuard", "Saved ChatGuard-1.1.0.jar");
            server.run("xd download WarpPad", "Saved WarpPad-3.2.0.jar");
            server.run("xd install hangar hololib", "Saved HoloLib-2.1.0.jar");
            Path plugins = dir.resolve("plugins");
            // One jar is deleted and two are overwritten with text, so their digests no longer
            // match state.yml.
            Files.delete(plugins.resolve("EconoCore-1.3.1.jar"));
            Files.writeString(plugins.resolve("ChatGuard-1.1.0.jar"), "damaged");
            Files.writeString(plugins.resolve("HoloLib-2.1.0.jar"), "damaged");
            // Disabling Hangar in config.yml, then reloading, leaves HoloLib without a source to
            // download it again.
            edit("hangar:\n    enabled: true", "hangar:\n    enabled: false");
            server.run("xd reload");

            String out = server.run("xd repair", "repaired, ");
            assertTrue(out.contains("✔ repaired EconoCore") && out.contains("✔ repaired ChatGuard"));
            assertTrue(out.contains("✔ ok WarpPad"));
            assertTrue(out.contains("✖ failed HoloLib  source-unavailable"));
            // The tally adds up to the four records: WarpPad ok; EconoCore and ChatGuard repaired;
            // HoloLib failed.
            assertTrue(out.contains("1 ok, 2 repaired, 1 failed"));
            assertTrue(Files.isRegularFile(plugins.resolve("EconoCore-1.3.1.jar")));
            // The repaired jar's digest equals the one recorded at install, so the correct file
            // was fetched again.
            assertEquals(server.plugin().state().findByKey("modrinth:ChTgRd04").sha256(),
                    Digests.sha256(plugins.resolve("ChatGuard-1.1.0.jar")));
        }
    }

    @Test
    void versionsOrderByNumberWithReleasesAbovePreReleases() {
        // Components compare as numbers, so 10 beats 9 where a text comparison would put "1.10.0"
        // below "1.9.2".
        assertTrue(Semver.isNewer("1.10.0", "1.9.2"));
        // A release ranks above a prerelease of the same number.
        assertTrue(Semver.isNewer("2.1.4", "2.1.4-beta"));
        // A prerelease's own number is no version component against a release.
        assertTrue(Semver.isNewer("2.1.4", "2.1.4-beta2"));
        // "1.0.1" beats "1.0-beta2" because its third component is compared as a number against
        // the prerelease, not against 2.
        assertTrue(Semver.isNewer("1.0.1", "1.0-beta2"));
        // A leading "v" does not make the same number newer.
        assertFalse(Semver.isNewer("v1.2.0", "1.2.0"));
        // Any version counts as newer than an empty one, and a null version is never newer.
        assertTrue(Semver.isNewer("1.0", ""));
        assertFalse(Semver.isNewer(null, "1.0"));

        VersionRef older = version("2.9.0", "http://127.0.0.1/a.jar");
        VersionRef newer = version("2.10.0", "http://127.0.0.1/b.jar");
        VersionRef noFile = version("3.0.0", "");
        // latest() skips the 3.0.0 version because it has no download URL and then picks 2.10.0
        // over 2.9.0 by number.
        assertEquals(newer, UpdateService.latest(List.of(older, noFile, newer)));
        // If no version has a download URL there is no latest, so the result is null.
        assertNull(UpdateService.latest(List.of(noFile)));
    }

    @Test
    void downloadInstallsALooselyMatchedNameOrALoneResult() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // "Econo Core" also finds ShopSigns and LandClaims, whose summaries name EconoCore.
            server.run("xd download Econo Core", "Saved EconoCore-1.3.1.jar");
            // "chat" is no plugin's name, but ChatGuard is its only result.
            server.run("xd download chat", "Saved ChatGuard-1.1.0.jar");
        }
    }

    @Test
    void mergeSkipsDuplicatesWithoutCountingThemAgainstTheLimit() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // An empty query with a limit of 3 returns the first three popular rows; the
            // duplicates that merging drops do not use up any of the three places.
            CatalogService.SearchReport report = server.plugin().catalog().search("", 3);
            assertEquals(List.of("modrinth EconoCore", "modrinth ChatGuard", "hangar HoloLib"),
                    report.entries().stream().map(entry -> entry.provider() + " " + entry.displayName()).toList());
        }
    }

    @Test
    void installOfARecordedPluginIsStagedUnlessItsJarIsCurrent() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            Path jar = dir.resolve("plugins/HoloLib-2.1.0.jar");
            // A first install writes the jar straight to plugins/ and leaves nothing pending.
            server.run("xd install hangar hololib", "Saved HoloLib-2.1.0.jar");
            assertTrue(server.plugin().state().pending().isEmpty());
            // Installing again while the jar still matches its record changes nothing.
            assertTrue(server.run("xd install hangar hololib", "up to date").contains("HoloLib 2.1.0 is up to date."));

            Files.delete(jar);
            // Once the recorded plugin's jar is gone, installing again stages the jar for the next
            // restart instead of writing it to plugins/.
            server.run("xd install hangar hololib", "HoloLib takes effect after a restart.");
            assertFalse(Files.exists(jar));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/GartaRel/staging/HoloLib-2.1.0.jar")));
            // The pending operation's target is the original jar path, where the staged file will
            // go at restart.
            assertEquals(jar.toString(), server.plugin().state().pending().get(0).targetFile());
        }
    }

    @Test
    void repairLeavesAPendingTargetAloneAndReplacesAValidJarWithOtherContent() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            server.run("xd install hangar hololib", "Saved HoloLib-2.1.0.jar");
            server.run("xd download EconoCore", "Saved EconoCore-1.3.1.jar");
            Path holo = dir.resolve("plugins/HoloLib-2.1.0.jar");
            Path econo = dir.resolve("plugins/EconoCore-1.3.1.jar");
            // HoloLib's jar becomes a valid jar whose content belongs to EconoCore, so only a
            // digest comparison can show it is wrong.
            Files.copy(econo, holo, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(econo, "damaged");
            // A pending operation aimed at EconoCore's jar is added by hand; the staged file it
            // names is never created.
            server.plugin().state().addPending(new PendingOperation(
                    dir.resolve("plugins/GartaRel/staging/EconoCore-1.3.1.jar").toString(), econo.toString(),
                    null, null, 0, 0));

            String out = server.run("xd repair", "repaired, ");
            assertTrue(out.contains("✔ repaired HoloLib"));
            // A jar that a pending operation will replace is reported as pending and left as it
            // is, even though it is damaged.
            assertTrue(out.contains("↻ pending restart EconoCore"));
            assertEquals("damaged", Files.readString(econo));
            // HoloLib was refetched, since its digest differed from the record even though the
            // file was a valid jar.
            assertEquals(server.plugin().state().findByKey("hangar:hololib").sha256(), Digests.sha256(holo));
        }
    }

    /**
     * HoloLib 2.1.0 and EconoCore 1.3.1 installed, then the server started again with state.yml
     * saying 2.0.0 (its jar renamed to match) and 1.2.0.
     */
    private TestServer outdated() throws IOException {
        // The first server is closed before state.yml is edited, because stopping a server writes
        // state.yml (see CoreJobsTest) and would overwrite the edit.
        try (TestServer server = TestServer.ready(dir)) {
            server.run("xd install hangar hololib", "Saved HoloLib-2.1.0.jar");
            server.run("xd download EconoCore", "Saved EconoCore-1.3.1.jar");
        }
        Path state = dir.resolve("plugins/GartaRel/state.yml");
        // Each replace changes every match; "version: 2.1.0" and "version: 1.3.1" each belong to
        // one record, so this lowers HoloLib to 2.0.0 and EconoCore to 1.2.0.
        Files.writeString(state, Files.readString(state).replace("version: 2.1.0", "version: 2.0.0")
                .replace("file: HoloLib-2.1.0.jar", "file: HoloLib-2.0.0.jar")
                .replace("version: 1.3.1", "version: 1.2.0"));
        // Renaming the jar to the recorded file name keeps HoloLib present at its old version,
        // while EconoCore keeps its 1.3.1 jar under a 1.2.0 record.
        Files.move(dir.resolve("plugins/HoloLib-2.1.0.jar"), dir.resolve("plugins/HoloLib-2.0.0.jar"));
        return TestServer.start(dir, true);
    }

    /** The results of a search screen as "name source", in order. */
    private static List<String> results(String out) {
        // Result rows start with the four characters "┃ ▸ "; the name runs up to the first double
        // space and the source follows "◆ ", so "┃ ▸ EconoCore  … ◆ Modrinth" becomes "EconoCore
        // Modrinth".
        return out.lines().filter(line -> line.startsWith("┃ ▸ "))
                .map(line -> line.substring(4, line.indexOf("  ")) + " " + line.substring(line.indexOf("◆ ") + 2))
                .toList();
    }

    private Path config() {
        return dir.resolve("plugins/GartaRel/config.yml");
    }

    private void edit(String from, String to) throws IOException {
        String text = Files.readString(config());
        // Asserts the text is there, with the text as the message, so a changed default config
        // fails the test instead of leaving the file unchanged.
        assertTrue(text.contains(from), from);
        Files.writeString(config(), text.replace(from, to));
    }

    private static VersionRef version(String number, String url) {
        // Only the version number and the download URL differ between the values built here.
        return new VersionRef(number, url, "x.jar", null, 0, "", "", "");
    }
}
