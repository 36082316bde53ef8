/*
 * Drives MenuState, the live scan state behind the pack screen, through a real PackSelectionModel
 * over two folder packs that share a texture. Each step changes the screen's lists, a marking or
 * the cache. It then waits in await for the scan to finish and checks each pack's status look and
 * tooltip keys. While it polls, await runs the client's queued tasks until the state stops
 * pending.
 */
package com.selberio.packscope.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.Packs;
import com.selberio.packscope.core.PackscopeService;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.gui.model.Line;
import com.selberio.packscope.gui.model.StatusLook;
import com.selberio.packscope.mixin.PackSelectionModelAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveResultsTest {

    @TempDir
    Path dir;

    @Test
    void looksAndTooltipsFollowTheScreensOrderAndMarkings() throws Exception {
        pack("A");
        pack("B");
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/B\",\"file/A\"]\n");
        Minecraft mc = new Minecraft(dir);
        // The service works over the temporary game folder and keeps its markings file under
        // config.
        PackscopeService service = new PackscopeService(dir, dir.resolve("config/packscope-intended.json"), "test");
        // Gives the UI layer the service, default settings and no mod names.
        PackscopeUi.install(new UiPlatform() {
            @Override public PackscopeService service() { return service; }
            @Override public PackscopeSettings settings() { return PackscopeSettings.DEFAULTS; }
            @Override public ModNames modNames() { return ModNames.NONE; }
        });
        PackRepository repo = mc.getResourcePackRepository();
        // The callbacks do nothing; the accessor exposes the model's selected and unselected
        // lists.
        PackSelectionModel model = new PackSelectionModel(() -> { }, p -> null, repo, r -> { });
        PackSelectionModelAccessor lists = (PackSelectionModelAccessor) model;
        MenuState state = MenuState.create(repo, p -> null);
        assertNotNull(state);

        // The applied order: A over B.
        List<Pack> selected = lists.packscope$getSelected();
        state.update(selected, lists.packscope$getUnselected(), model);
        // Straight after update, the look stays CHECKING until the scan result is in.
        assertEquals(StatusLook.CHECKING, state.look("file/A"));
        await(mc, state);
        assertEquals(StatusLook.WINS, state.look("file/A"));
        assertEquals(StatusLook.LOSES, state.look("file/B"));
        // vanilla gets no look at all.
        assertNull(state.look("vanilla"));
        assertTrue(keys(state.tooltip("file/B")).contains("packscope.tooltip.overridden_by"));
        // The screen order still equals the one read from options.txt.
        assertTrue(state.orderApplied());

        // B moved above A in the screen: the looks follow before the order is applied.
        List<Pack> moved = new ArrayList<>(selected);
        // Swaps A and B in a copy, leaving the model's own list as it was.
        int a = ids(moved).indexOf("file/A");
        int b = ids(moved).indexOf("file/B");
        moved.set(a, selected.get(b));
        moved.set(b, selected.get(a));
        state.update(moved, lists.packscope$getUnselected(), model);
        await(mc, state);
        assertEquals(StatusLook.LOSES, state.look("file/A"));
        assertEquals(StatusLook.WINS, state.look("file/B"));
        assertFalse(state.orderApplied());

        // A marking changes them after the refresh.
        state.intended().mark("file/B", "file/A", null);
        state.refresh();
        await(mc, state);
        assertEquals(StatusLook.INTENDED_ONLY, state.look("file/A"));
        assertEquals(StatusLook.INTENDED_ONLY, state.look("file/B"));
        assertTrue(keys(state.tooltip("file/A")).contains("packscope.tooltip.intended_overridden"));

        // The rescan's clearCache drops the result; a new scan brings a fresh one.
        ScanResult before = state.latest();
        PackscopeUi.clearCache();
        // clearCache empties the result at once, and the tooltip falls back to the checking line.
        // A new scan follows with no further call and brings a different result object.
        assertNull(state.latest());
        assertEquals(List.of("packscope.status.checking"), keys(state.tooltip("file/A")));
        await(mc, state);
        assertNotNull(state.latest());
        assertTrue(before != state.latest());
    }

    private void pack(String name) {
        // One shared file with different content, and one of its own so neither is covered.
        Packs.folder(dir, "resourcepacks/" + name,
                "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"" + name + "\"}}",
                "minecraft:textures/block/stone.png", name,
                "minecraft:textures/block/" + name.toLowerCase() + ".png", name);
    }

    private static void await(Minecraft mc, LiveResults state) throws InterruptedException {
        // The deadline is 30 seconds in nanoseconds, and each round sleeps 5 ms and runs queued
        // client tasks. The final assertion fails the test on timeout rather than letting it hang.
        long end = System.nanoTime() + 30_000_000_000L;
        do {
            Thread.sleep(5);
            mc.runTasks();
        } while (state.pending() && System.nanoTime() < end);
        assertFalse(state.pending());
    }

    private static List<String> keys(List<Line> lines) {
        return lines.stream().map(Line::key).toList();
    }

    private static List<String> ids(List<Pack> packs) {
        return packs.stream().map(Pack::getId).toList();
    }
}
