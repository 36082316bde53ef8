/*
 * Runs the example program in its own JVM over a temporary game folder. It types chat commands
 * into the program's standard input and checks the printed lines and the files left under
 * packscope/ and config/. Each test first lays out two overlapping packs, options.txt and an
 * optional client config through packs, then starts the program with start or launch. The program
 * is reached only through its pipes and the disk, so every expectation is about text a user would
 * see or files a user would find.
 */
package com.selberio.packscope.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.core.Packs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report, rescan, reload, config and marking jobs, each through the start as a user runs it. */
class StartJobsTest {

    @TempDir
    Path game;

    /** a.zip over folder b: one texture, one language key; x.c is the same text in both; de_de differs. */
    private void packs(String config) throws Exception {
        Packs.folder(game, "resourcepacks/b", "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"B\"}}",
                "minecraft:textures/block/stone.png", "b",
                "minecraft:lang/en_us.json", "{\"a.b\":\"B\",\"x.c\":\"same\"}",
                "minecraft:lang/de_de.json", "{\"a.b\":\"B\"}");
        Packs.zip(game.resolve("resourcepacks"), "a.zip", "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"A\"}}",
                "minecraft:textures/block/stone.png", "a",
                "minecraft:lang/en_us.json", "{\"a.b\":\"A\",\"x.c\":\"same\"}",
                "minecraft:lang/de_de.json", "{\"a.b\":\"A\"}");
        // a.zip is listed last, which makes it the top pack in the expected results.
        write("options.txt", "resourcePacks:[\"vanilla\",\"mod_resources\",\"file/b\",\"file/a.zip\"]\n");
        // Deleted first, so a second call within the same test does not keep the previous call's
        // settings.
        Files.deleteIfExists(game.resolve("config/packscope-client.toml"));
        if (config != null) {
            write("config/packscope-client.toml", config);
        }
    }

    private void write(String file, String text) {
        // Given ".", the folder helper writes a single file at this path under the game folder.
        Packs.folder(game, ".", file, text);
    }

    private String report() throws Exception {
        return Files.readString(game.resolve("packscope/reports/packscope-report.md"));
    }

    /** The example over the game folder, in a process of its own, as a user starts it. */
    private Process launch() throws Exception {
        // Uses the same Java binary and class path as the test. Standard error is discarded, so an
        // unread error stream cannot fill up and stall the child.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PackscopeExample.class.getName(), game.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** Starts the example, types the lines and returns what it printed. */
    private String start(String... lines) throws Exception {
        Process p = launch();
        // Closing standard input after the last line ends the session. readAllBytes then blocks
        // until the program closes its output.
        try (OutputStream in = p.getOutputStream()) {
            for (String line : lines) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void reportCommandWritesTheReportAndPostsItsCounts() throws Exception {
        packs(null);
        String out = start("/packscope report", "/packscope nothing");
        // The two conflicts are the stone texture and the en_us key a.b. By default x.c, which has
        // the same text in both, and the de_de file are not counted; configReachesTheScan turns
        // both on. The link in the message carries the real path of the game folder.
        assertTrue(out.contains("Packscope: scanning 2 packs..."), out);
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertTrue(out.contains("Packscope: 2 packs, 2 conflicts (0 intended), 1 completely covered. Report: "
                + "packscope-report.md <" + game.toRealPath().resolve("packscope/reports/packscope-report.md") + ">"), out);
        assertTrue(report().contains("- **a.zip** over **b**: 1 file, 1 language key"), report());
        assertTrue(Files.readString(game.resolve("packscope/reports/packscope-report.json")).contains("\"file/a.zip\""));

        Files.delete(game.resolve("packscope/reports/packscope-report.md"));
        Files.delete(game.resolve("packscope/reports/packscope-report.json"));
        Files.delete(game.resolve("packscope/reports"));
        // A plain file where the reports folder belongs makes the write fail, and the failure must
        // be reported in chat.
        Files.writeString(game.resolve("packscope/reports"), "a file where the folder belongs");
        out = start("/packscope report");
        assertTrue(out.contains("Packscope: the report failed: "), out);
    }

    @Test
    void rescanReadsTheMarkingsAgain() throws Exception {
        packs(null);
        Process p = launch();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        OutputStream in = p.getOutputStream();
        in.write("/packscope report\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Waiting for the scan line before the markings are written fixes the order of events.
        assertTrue(out.readLine().contains("scanning 2 packs"));
        // Marked after start-up: only the rescan reads it.
        write("config/packscope-intended.json",
                "{\"version\":1,\"intended\":[{\"winner\":\"file/a.zip\",\"loser\":\"file/b\"}]}");
        in.write("/packscope rescan\n".getBytes(StandardCharsets.UTF_8));
        // Closing input lets the program finish, which ends the read loop at end of stream.
        in.close();
        StringBuilder all = new StringBuilder();
        for (String line; (line = out.readLine()) != null; ) {
            all.append(line).append('\n');
        }
        p.waitFor();
        assertTrue(all.toString().contains("rescanning 2 packs"), all.toString());
        // The one marking of a.zip over b covers both conflicts.
        assertTrue(all.toString().contains("2 conflicts (2 intended)"), all.toString());
        assertTrue(report().contains("Conflicts: 2 (intended: 2)"), report());
    }

    @Test
    void reloadWritesTheReportOnlyWithAutoExport() throws Exception {
        packs("autoExportReport = true\n");
        // No command is typed, so no chat line appears; the report comes from the start-up reload
        // alone.
        assertFalse(start().contains("Packscope:"));
        assertTrue(report().contains("**a.zip** over **b**"));

        packs("autoExportReport = false\n");
        // The old report is removed first, so its absence proves this run wrote none.
        Files.delete(game.resolve("packscope/reports/packscope-report.md"));
        start();
        assertFalse(Files.exists(game.resolve("packscope/reports/packscope-report.md")));
    }

    @Test
    void configReachesTheScan() throws Exception {
        packs("ignoreIdentical = false\nignoredPaths = [\"*.png\"]\nallLanguages = true\ncacheEnabled = false\n");
        String out = start("/packscope report");
        // Texture ignored; x.c (identical) and the de_de key count: 3 language keys.
        assertTrue(out.contains("2 packs, 3 conflicts"), out);
        assertFalse(report().contains("textures/block/stone.png` –"), report());
        assertTrue(report().contains("`minecraft:lang/de_de.json`"), report());
        // With the cache off, the cache folder is absent or empty; the run with default settings
        // below fills it.
        assertFalse(Files.exists(game.resolve("packscope/cache")) && Files.list(game.resolve("packscope/cache")).findAny().isPresent());

        packs(null);
        start("/packscope report");
        assertTrue(Files.list(game.resolve("packscope/cache")).findAny().isPresent());
    }

    @Test
    void configScreenIsRegistered() throws Exception {
        packs(null);
        // Starts the example in the test's own JVM and drops its output, so the mod list can be
        // inspected afterwards. The screen factory must build a ConfigurationScreen even with a
        // null parent.
        PackscopeExample.start(game, line -> { });
        ModContainer mod = ModList.get().getModContainerById("packscope").orElseThrow();
        assertInstanceOf(ConfigurationScreen.class,
                mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
    }

    @Test
    void brokenMarkingsFileIsReported() throws Exception {
        packs(null);
        // Malformed JSON must not stop the report; the report names the file as broken instead.
        write("config/packscope-intended.json", "{ not json");
        start("/packscope report");
        assertTrue(report().contains("packscope-intended.json is broken"), report());
    }
}
