/*
 * Drives the detail screen through the Game harness on its four-pack game folder. The tests cover
 * opening mid's details from its status icon, collapsing sections, the type filter and search, the
 * all view with its scroll, and marking, unmarking and removing markings in the intended store.
 * They also cover keeping a broken store aside, previewing each pack's copy of a texture, and
 * exporting a report. Every test gets a fresh temporary folder, so markings saved by one never
 * reach another.
 */
package com.selberio.packscope.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.GuiGraphics.Kind;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 8: the detail screen opened from the pack screen, and the markings it saves. */
class DetailScreenTest {
    /**
     * The intended store is relative to the game folder; read() resolves it there.
     */
    private static final String STORE = "config/packscope-intended.json";
    private static final String STONE = "minecraft:textures/block/stone.png";
    private static final String DIRT = "minecraft:textures/block/dirt.png";
    /**
     * The language row shows the winning text first, then the one it overrides.
     */
    private static final String LANG = "block.minecraft.stone: \"Top stone\" over \"Mid stone\"";

    @TempDir
    Path dir;

    /**
     * Scans start, the vanilla pack screen opens, and clicking mid's status icon opens the detail
     * screen for file/mid.
     */
    private Game openMid() {
        Game game = new Game(dir).start();
        game.packScreen();
        game.clickIcon("mid");
        return game;
    }

    @Test
    void viewsSearchFilterAndSections() {
        Game game = openMid();
        List<String> texts = game.texts();
        // mid overrides low.zip and gone and is overridden by the top pack only; low.zip loses
        // both stone.png and dirt.png to mid.
        assertTrue(texts.containsAll(List.of("mid", "Overrides and is overridden", "Overrides (2 packs)",
                "low.zip: 2 files", DIRT, STONE, "Overridden by (1 pack)", LANG)), texts::toString);

        // Clicking the section header collapses it and a second click expands it again.
        game.click("Overrides (2 packs)");
        assertFalse(game.texts().contains(DIRT));
        game.click("Overrides (2 packs)");
        assertTrue(game.texts().contains(DIRT));

        // One click moves the type filter from All to Textures, which drops the language row.
        game.click("Type: All");
        texts = game.texts();
        assertTrue(texts.contains("Type: Textures") && texts.contains(STONE) && !texts.contains(LANG), texts::toString);
        // A search for "dirt" also hides the overridden-by section, which has no matching row
        // left.
        game.type("dirt");
        texts = game.texts();
        assertTrue(texts.contains(DIRT) && !texts.contains(STONE) && !texts.contains("Overridden by (1 pack)"), texts::toString);
        game.type("zzz");
        assertTrue(game.texts().contains("No results"));
        // The search text builds up across type calls, "dirt" then "zzz", so seven backspaces
        // clear all 4 plus 3 characters.
        game.type("\b\b\b\b\b\b\b");
        assertTrue(game.texts().contains(STONE));

        game.click("All");
        texts = game.texts();
        assertTrue(texts.containsAll(List.of("All conflicts", "3 conflicts, 0 intended, 1 completely covered packs",
                "Packs (4)", "mid over low.zip: 2 files")), texts::toString);
        // Scrolling down in the all view and then switching views must not reset it: back in the
        // all view, the "Packs (4)" header stays scrolled out of sight.
        game.mc().screen.mouseScrolled(100, 100, 0, -20);
        game.click("Pack");
        game.click("All");
        assertFalse(game.texts().contains("Packs (4)"), "each view keeps its own scroll");
        // After scrolling back up, clicking gone opens its pack view; every other pack overrides
        // it.
        game.mc().screen.mouseScrolled(100, 100, 0, 20);
        game.click("gone");
        texts = game.texts();
        assertTrue(texts.containsAll(List.of("gone", "Completely covered", "Overridden by (3 packs)")), texts::toString);
    }

    @Test
    void markUnmarkRemoveAndMarkAllChangeTheStoreAndTheStatus() {
        Game game = openMid();
        // Mark acts on mid's first overrides group, the one against low.zip, and the store is
        // written at once.
        game.click("Mark");
        assertTrue(game.read(STORE).contains("\"loser\": \"file/low.zip\""), game.read(STORE));
        // The status shown on screen only changes once client tasks have run, so the test waits
        // for it.
        game.await(() -> game.texts().containsAll(List.of("Unmark", "intended")));
        game.click("Unmark");
        game.await(() -> !game.texts().contains("Unmark"));
        assertFalse(game.read(STORE).contains("file/low.zip"));

        game.click("Mark");
        game.click("All");
        // In the all view the markings list sits below the summary, so it is scrolled into reach
        // before Remove.
        game.mc().screen.mouseScrolled(100, 100, 0, -20);
        assertTrue(game.texts().contains("mid over low.zip"));
        game.click("Remove");
        game.await(() -> game.texts().contains("No markings yet"));
        assertFalse(game.read(STORE).contains("file/low.zip"));

        game.click("Pack");
        // Marking all covers every pair mid takes part in, above and below, so the top pack, gone
        // and low.zip all appear in the store.
        game.click("Mark all as intended");
        String store = game.read(STORE);
        assertTrue(store.contains("file/" + Game.TOP) && store.contains("file/gone") && store.contains("file/low.zip"), store);
        game.await(() -> game.texts().containsAll(List.of("Only intended conflicts", "Unmark all")));
        game.click("Unmark all");
        assertFalse(game.read(STORE).contains("file/mid"));
        game.await(() -> game.texts().containsAll(List.of("Overrides and is overridden", "Mark all as intended")));
    }

    @Test
    void aBrokenStoreIsKeptAsBrokenWhenTheFirstMarkingSavesOverIt() throws IOException {
        // The store is filled with text that is not JSON before the game starts.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve(STORE), "{ not json");
        Game game = openMid();
        // Opening the game and the screens leaves the unreadable store untouched.
        assertEquals("{ not json", game.read(STORE));
        game.click("Mark");
        // The first save copies the old content to a ".broken" file beside the store and then
        // writes the new marking.
        assertEquals("{ not json", game.read(STORE + ".broken"));
        assertTrue(game.read(STORE).contains("file/low.zip"));
    }

    @Test
    void previewShowsEveryPacksCopyWinnerFirst() throws IOException {
        Game game = new Game(dir).start();
        game.packScreen();
        // The top pack's long name appears in shortened form on the pack screen.
        game.clickIcon("Top pack with a very ...");
        // gone's copy is deleted after the scan, so the preview must report it missing.
        Files.delete(dir.resolve("resourcepacks/gone/" + Game.STONE));
        game.click(STONE);
        game.await(() -> !game.texts().contains("loading..."));
        List<Drawn> drawn = game.render(0, 0);
        assertTrue(Game.texts(drawn, Kind.TEXT).contains("Preview: " + STONE));
        Drawn image = drawn.stream().filter(d -> d.kind() == Kind.BLIT && d.location().getPath().startsWith("preview/"))
                .findFirst().orElseThrow();
        // The winner's copy is marked by an outline of this exact colour.
        Drawn winner = drawn.stream().filter(d -> d.kind() == Kind.OUTLINE && d.color() == 0xFF55FF55).findFirst().orElseThrow();
        int broken = Game.text(drawn, "broken").x();
        int tooBig = drawn.stream().filter(d -> d.kind() == Kind.TEXT && d.text().startsWith("too big")).findFirst().orElseThrow().x();
        int missing = Game.text(drawn, "missing").x();
        // Copies are laid out left to right in pack order: the top pack's outlined image, then
        // mid's broken bytes, low.zip's oversized header, and gone's missing file.
        assertTrue(winner.x() < image.x() && image.x() < broken && broken < tooBig && tooBig < missing);
    }

    @Test
    void exportSaysWhetherTheOrderShownIsAppliedAndDoneReturns() {
        Game game = new Game(dir).start();
        PackSelectionScreen screen = game.packScreen();
        // The export starts from the pack screen's Conflicts button, and the report lands under
        // packscope/reports in the game folder.
        game.click("Conflicts");
        game.click("Export report");
        game.await(() -> game.texts().contains("Report written: packscope-report.md"));
        assertTrue(Files.isRegularFile(dir.resolve("packscope/reports/packscope-report.md")));
        game.click("Done");
        // Done returns to the very same pack screen instance, not a new one.
        assertSame(screen, game.mc().screen);

        Drawn mid = Game.text(game.render(0, 0), "mid");
        // The click 14 pixels left of mid's title hits the entry itself, and the later message
        // shows the order on screen then differs from the applied one.
        screen.mouseClicked(mid.x() - 14, mid.y() + 4, 0);
        game.click("Conflicts");
        game.click("Export report");
        game.await(() -> game.shows("Report written for the order shown, which is not applied yet"));
    }
}
