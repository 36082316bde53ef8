/*
 * Runs the Packscope integration on the Packed Packs screen, loaded through its service file. The
 * tests cover the toolbar button that opens the all view, the status icons with their tooltips,
 * and the context-menu actions that mark and unmark a pack. They also check that a closed screen
 * can be garbage collected and that the config switch leaves the screen without any Packscope
 * additions. Each test uses the Game harness on its own folder.
 */
package com.selberio.packscope.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.gui.DetailScreen;

import io.github.fishstiz.packed_packs.screen.PackedPacksScreen;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.GuiGraphics.Kind;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the integration loaded through its service file, on the Packed Packs screen. */
class PackedPacksTest {
    private static final String STORE = "config/packscope-intended.json";

    @TempDir
    Path dir;

    private static PackedPacksScreen open(Game game) {
        return game.open(new PackedPacksScreen(game.mc().getResourcePackRepository()));
    }

    @Test
    void conflictsButtonStatusIconsAndContextMenu() {
        // A subfolder of the temporary folder serves as the game folder here.
        Game game = new Game(dir.resolve("on")).start();
        PackedPacksScreen screen = open(game);
        // The layout's button is icon-only below 480 pixels: the mixed icon above the entries.
        Drawn button = game.render(0, 0).stream().filter(d -> d.kind() == Kind.SPRITE
                && d.location().getNamespace().equals("packscope") && d.y() < 30).findFirst().orElseThrow();
        // Rendering with the mouse on the button draws its tooltip.
        assertTrue(Game.texts(game.render(button.x(), button.y()), Kind.TOOLTIP).get(0).startsWith("Show the conflicts"));
        screen.mouseClicked(button.x(), button.y(), 0);
        assertTrue(assertInstanceOf(DetailScreen.class, game.mc().screen).allView());
        game.click("Done");
        assertSame(screen, game.mc().screen);

        List<Drawn> drawn = game.render(0, 0);
        assertEquals("status/wins", Game.look(drawn, "Top pack with a very long name"));
        assertEquals("status/covered", Game.look(drawn, "gone"));
        Drawn icon = Game.icon(drawn, "mid");
        // The tooltip starts with the status text and includes the click hint.
        List<String> tip = Game.texts(game.render(icon.x() + 4, icon.y() + 4), Kind.TOOLTIP);
        assertTrue(tip.get(0).equals("Overrides and is overridden") && tip.contains("Click for details"), tip::toString);
        game.clickIcon("mid");
        assertEquals("file/mid", assertInstanceOf(DetailScreen.class, game.mc().screen).packId());
        game.click("Done");

        // Before any marking the menu offers marking all; afterwards it offers unmarking all.
        assertEquals(List.of("Show conflicts", "Mark all as intended"), game.contextMenu("mid"));
        game.click("Mark all as intended");
        // Marking all from the menu writes mid as winner, and the icon changes without waiting for
        // client tasks.
        assertTrue(game.read(STORE).contains("\"winner\": \"file/mid\""), game.read(STORE));
        assertEquals("status/intended", Game.look(game.render(0, 0), "mid"));
        assertEquals(List.of("Show conflicts", "Unmark all"), game.contextMenu("mid"));
        game.click("Unmark all");
        assertFalse(game.read(STORE).contains("file/mid"));
        assertEquals("status/mixed", Game.look(game.render(0, 0), "mid"));
        // The menu is opened first, so the click below finds its "Show conflicts" entry by text.
        game.contextMenu("mid");
        game.click("Show conflicts");
        assertEquals("file/mid", assertInstanceOf(DetailScreen.class, game.mc().screen).packId());
    }

    @Test
    void aClosedScreenIsNotKeptByItsState() {
        Game game = new Game(dir).start();
        // Only a weak reference is kept; opening the vanilla pack screen replaces the Packed Packs
        // screen.
        WeakReference<PackedPacksScreen> closed = new WeakReference<>(open(game));
        game.packScreen();
        // Up to twenty collections, stopping as soon as the reference clears; a screen still
        // reachable from Packscope's state keeps it set and fails the test.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
        }
        assertNull(closed.get());
    }

    @Test
    void nothingIsAddedWhenSwitchedOff() {
        // The config line switches the integration off before start.
        Game game = new Game(dir, "showInPackedPacks = false").start();
        open(game);
        List<Drawn> drawn = game.render(0, 0);
        // No drawn element may come from the packscope namespace, which rules out the button and
        // every status icon.
        assertFalse(drawn.stream().anyMatch(d -> d.location() != null && d.location().getNamespace().equals("packscope")));
        // The context menu for mid is then empty.
        assertEquals(List.of(), game.contextMenu("mid"));
    }
}
