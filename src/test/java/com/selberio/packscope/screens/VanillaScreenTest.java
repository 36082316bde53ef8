/*
 * Tests the vanilla pack screen's additions by starting a Game in a temporary folder, opening
 * PackSelectionScreen and reading back what render draws. One test checks that a Conflicts button
 * opens DetailScreen's all-conflicts view, and that with showInVanillaScreen = false neither the
 * button nor the row icons appear. The other checks each row's status icon, its tooltip and hover
 * bounds, clicking through to one pack's details and back, and that statuses follow a reorder made
 * on the screen before it is applied.
 */
package com.selberio.packscope.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.gui.DetailScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.GuiGraphics.Kind;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 and 6: the vanilla pack screen's Conflicts button and the rows' status icons. */
class VanillaScreenTest {
    /**
     * The top pack's title as cut when the status icon takes room in its row; vanilla's own cut,
     * drawn when there is no icon, keeps two more letters.
     */
    private static final String TOP_CUT = "Top pack with a very ...";

    /**
     * A fresh folder for each test; the first test splits it into "on" and "off" so its two games
     * never share a game folder.
     */
    @TempDir
    Path dir;

    @Test
    void conflictsButtonOpensAllConflictsUnlessSwitchedOff() {
        Game game = new Game(dir.resolve("on")).start();
        game.packScreen();
        game.click("Conflicts");
        assertTrue(assertInstanceOf(DetailScreen.class, game.mc().screen).allView());
        List<String> texts = game.texts();
        // Six pairs is every unordered pair of the four packs (4 × 3 / 2).
        assertTrue(texts.containsAll(List.of("All conflicts", "Packs (4)", "Conflicts by pair (6)")), texts::toString);
        // Checked after the switch to DetailScreen, so the button is drawn only on the pack
        // screen.
        assertFalse(texts.contains("Conflicts"), "no button on other screens");

        // A second game in its own folder, started with a config line that turns the
        // vanilla-screen additions off.
        Game off = new Game(dir.resolve("off"), "showInVanillaScreen = false").start();
        off.packScreen();
        List<Drawn> drawn = off.render(0, 0);
        assertFalse(Game.texts(drawn, Kind.TEXT).contains("Conflicts"));
        // Vanilla's own cut, and no icon.
        assertNull(Game.icon(drawn, "Top pack with a very lo..."));
        assertNull(Game.icon(drawn, "mid"));
    }

    @Test
    void rowsShowStatusIconsWithTooltipsOpenDetailsAndFollowTheScreensOrder() {
        Game game = new Game(dir).start();
        PackSelectionScreen screen = game.packScreen();
        List<Drawn> drawn = game.render(0, 0);
        assertEquals("status/wins", Game.look(drawn, TOP_CUT));
        assertEquals("status/mixed", Game.look(drawn, "mid"));
        assertEquals("status/covered", Game.look(drawn, "gone"));
        assertNull(Game.look(drawn, "Default"));

        Drawn icon = Game.icon(drawn, "mid");
        // A point 4 pixels inside the icon gives its tooltip, while a point 2 pixels left of the
        // icon gives none.
        List<String> tip = Game.texts(game.render(icon.x() + 4, icon.y() + 4), Kind.TOOLTIP);
        assertEquals("Overrides and is overridden", tip.get(0));
        // File counts follow their number: 2 files, 1 file.
        assertTrue(tip.containsAll(List.of("Overrides:", "  low.zip: 2 files", "  gone: 1 file", "Overridden by:")), tip::toString);
        assertEquals("Click for details", tip.get(tip.size() - 1));
        assertTrue(Game.texts(game.render(icon.x() - 2, icon.y() + 4), Kind.TOOLTIP).isEmpty());

        // Kept to prove that opening and closing the details leaves the row where it was.
        int midY = Game.text(drawn, "mid").y();
        game.clickIcon("mid");
        assertEquals("file/mid", assertInstanceOf(DetailScreen.class, game.mc().screen).packId());
        assertTrue(game.texts().contains("Overrides (2 packs)"));
        game.click("Done");
        // Done returns to the same screen object, so its unapplied order survives the visit.
        assertSame(screen, game.mc().screen);
        assertEquals(midY, Game.text(game.render(0, 0), "mid").y(), "the row was not moved");

        // The arrow at the top right of mid's icon moves it above the top pack; not applied yet.
        Drawn mid = Game.text(game.render(0, 0), "mid");
        screen.mouseClicked(mid.x() - 14, mid.y() + 4, 0);
        game.settle();
        drawn = game.render(0, 0);
        assertTrue(Game.text(drawn, "mid").y() < Game.text(drawn, TOP_CUT).y());
        // Statuses follow the screen's new order: mid now wins and the top pack is covered.
        assertEquals("status/wins", Game.look(drawn, "mid"));
        assertEquals("status/covered", Game.look(drawn, TOP_CUT));
        // The repository's selection is unchanged: its sixth id is still the top pack, because the
        // move was only made on the screen.
        assertEquals("file/" + Game.TOP, List.copyOf(game.mc().getResourcePackRepository().getSelectedIds()).get(5));
    }
}
