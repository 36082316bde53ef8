/*
 * Checks RowList's mouse handling. It covers what each row type does on a left click, the action
 * button at the right edge, and wheel scrolling held within the rows' height. The listener logs
 * each call as a string, so one list assertion checks both which calls happened and in what order.
 */
package com.selberio.packscope.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.gui.model.DetailModel;
import com.selberio.packscope.gui.model.DetailModel.Action;
import com.selberio.packscope.gui.model.DetailModel.Row;
import com.selberio.packscope.gui.model.DetailModel.RowType;
import com.selberio.packscope.gui.model.Line;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RowListTest {

    @TempDir
    Path dir;

    private final List<String> calls = new ArrayList<>();
    private RowList list;

    @BeforeEach
    void setUp() {
        new Minecraft(dir);
        // The list sits at the origin, 300 wide and 60 high, so five 12-high rows fit.
        list = new RowList(new Screen(Component.literal("t")) { }, 0, 0, 300, 60, new RowList.Listener() {
            @Override public void toggle(Row row) { calls.add("toggle " + row.id()); }
            @Override public void action(Row row) { calls.add("action " + row.action().kind()); }
            @Override public void open(String packId) { calls.add("open " + packId); }
            @Override public void select(Row row) { calls.add("select " + row.id()); }
        });
    }

    @Test
    void clicksToggleRunTheButtonOpenOrSelect() {
        list.setRows(List.of(
                row(RowType.GROUP, "g", true, Action.mark("file/A", "file/B"), "file/B", null),
                row(RowType.PACK, "p", false, null, "file/C", null),
                row(RowType.ITEM, "i", false, null, null, "assets/minecraft/textures/block/stone.png"),
                row(RowType.INFO, "n", false, null, null, null)));
        // Rows are 12 high; the button sits at the row's right edge.
        assertTrue(list.mouseClicked(20, 6, 0));
        assertTrue(list.mouseClicked(296, 6, 0));
        assertTrue(list.mouseClicked(20, 18, 0));
        assertTrue(list.mouseClicked(20, 30, 0));
        assertFalse(list.mouseClicked(20, 42, 0));
        assertFalse(list.mouseClicked(20, 54, 0));
        assertFalse(list.mouseClicked(20, 30, 1));
        assertEquals(List.of("toggle g", "action MARK", "open file/C", "select i"), calls);
    }

    @Test
    void wheelScrollsWithinTheRowsAndClicksHitTheScrolledRow() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            rows.add(row(RowType.ITEM, "i" + i, false, null, null, "assets/x/textures/" + i + ".png"));
        }
        list.setRows(rows);
        // One notch down scrolls 24, which is two rows. The click at y 6 then hits row (6 + 24) /
        // 12 = 2, which is i2.
        assertTrue(list.mouseScrolled(20, 30, 0, -1));
        assertEquals(24, list.scroll());
        list.mouseClicked(20, 6, 0);
        list.mouseScrolled(20, 30, 0, -100);
        // 20 rows of 12 in a 60 high list scroll at most 180.
        assertEquals(180, list.scroll());
        // At scroll 180 the click at y 6 hits row 186 / 12 = 15, which is i15. Scrolling up by 100
        // notches stops at 0.
        list.mouseClicked(20, 6, 0);
        list.mouseScrolled(20, 30, 0, 100);
        assertEquals(0, list.scroll());
        assertEquals(List.of("select i2", "select i15"), calls);
    }

    /**
     * Builds a row labelled by the plain detail line with its id; the type, expandable flag,
     * action, target and preview come from each test.
     */
    private static Row row(RowType type, String id, boolean expandable, Action action, String target, String preview) {
        return new DetailModel.Row(type, id, 1, Line.of("packscope.detail.plain", id), List.of(), List.of(),
                expandable, false, action, target, preview, null);
    }
}
