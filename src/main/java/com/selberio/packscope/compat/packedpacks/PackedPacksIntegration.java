/*
 * Registers three Packed Packs event handlers under one id. Each handler resolves the per-screen
 * PackedPacksState from the event's screen context and returns early when there is none, which
 * happens off client-resource screens or with the setting off. Each then calls sync before reading
 * selection or scan results, so those reflect the screen's current pack order. The layout hook
 * adds the Conflicts button after the title. The entry hook records every pack's icon and adds a
 * status widget to selected icon entries. The context menu offers show, mark-all and unmark-all
 * for those same entries.
 */
package com.selberio.packscope.compat.packedpacks;

import com.selberio.packscope.core.PackNames;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.gui.VanillaMenu;
import com.selberio.packscope.gui.model.ConflictView;

import io.github.fishstiz.packed_packs.api.EventBus;
import io.github.fishstiz.packed_packs.api.PackedPacksApi;
import io.github.fishstiz.packed_packs.api.PackedPacksInitializer;
import io.github.fishstiz.packed_packs.api.context.PackContext;
import io.github.fishstiz.packed_packs.api.events.ContextMenuEvent;
import io.github.fishstiz.packed_packs.api.events.InitializeLayoutEvent;
import io.github.fishstiz.packed_packs.api.events.InitializePackEntryEvent;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Packed Packs integration: {@link InitializeLayoutEvent} for the button, {@link InitializePackEntryEvent} for an entry
 * status icon and {@link ContextMenuEvent.PackEntry} for show/mark items.
 */
public final class PackedPacksIntegration implements PackedPacksInitializer {
    /**
     * One shared key under which all three handlers are registered with the event bus.
     */
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("packscope", "conflicts");
    /**
     * Margin handed to addTopRight when placing the status widget in an entry's corner.
     */
    static final int ICON_MARGIN = 2;

    @Override
    public void onInitialize(PackedPacksApi api) {
        EventBus bus = api.eventBus();
        bus.register(InitializeLayoutEvent.class, ID, PackedPacksIntegration::onLayout);
        bus.register(InitializePackEntryEvent.class, ID, PackedPacksIntegration::onEntry);
        bus.register(ContextMenuEvent.PackEntry.class, ID, PackedPacksIntegration::onContextMenu);
    }

    private static void onLayout(InitializeLayoutEvent event) {
        PackedPacksState state = PackedPacksState.of(event.screenContext());
        if (state == null) return;
        state.sync();
        event.addWidget(InitializeLayoutEvent.Pos.AFTER_TITLE, ConflictsButton.create(state));
    }

    private static void onEntry(InitializePackEntryEvent event) {
        PackedPacksState state = PackedPacksState.of(event.screenContext());
        if (state == null) return;
        state.sync();
        PackContext pack = event.packContext();
        String id = pack.pack().getId();
        // The icon is recorded before the selection filter, so state.icon can answer for every
        // entry this screen has initialized, selected or not.
        state.rememberIcon(id, pack.icon());
        // Entries that are unselected or fail isIconEntry get neither a status widget nor, below,
        // any menu items.
        if (!state.isSelected(id) || !state.isIconEntry(id)) return;
        event.addTopRight(ICON_MARGIN, new StatusWidget(state, id, pack.pack().getTitle()));
    }

    private static void onContextMenu(ContextMenuEvent.PackEntry event) {
        PackedPacksState state = PackedPacksState.of(event.screenContext());
        if (state == null) return;
        state.sync();
        String id = event.packContext().pack().getId();
        if (!state.isSelected(id) || !state.isIconEntry(id)) return;

        event.addItem(item -> item.label(Component.translatable("packscope.menu.show"))
                .tooltip(Tooltip.create(Component.translatable("packscope.menu.show.tooltip")))
                .action(() -> VanillaMenu.openDetails(state.screen(), state, id)));

        ScanResult r = state.latest();
        // With no scan result yet, or no summary for this pack, only the Show item is offered.
        if (r == null || r.summary(id) == null) return;
        // Mark all is offered only while the pack still has open conflict pairs in the current
        // result.
        if (ConflictView.of(r, id).hasOpenPairs()) {
            event.addItem(item -> item.label(Component.translatable("packscope.menu.mark_all"))
                    .tooltip(Tooltip.create(Component.translatable("packscope.detail.mark_all.tooltip")))
                    .action(() -> {
                        // The action re-reads latest when clicked instead of reusing r from menu
                        // building. refresh runs even when no result is available.
                        ScanResult now = state.latest();
                        if (now != null) state.intended().markAllOf(id, now);
                        state.refresh();
                    }));
        }
        // Markings naming this pack as winner or loser count, compared through PackNames.matches
        // rather than plain equality.
        boolean anyMarked = state.intended().markings().stream()
                .anyMatch(m -> PackNames.matches(m.winner(), id) || PackNames.matches(m.loser(), id));
        if (anyMarked) {
            event.addItem(item -> item.label(Component.translatable("packscope.menu.unmark_all"))
                    .tooltip(Tooltip.create(Component.translatable("packscope.detail.unmark_all.tooltip")))
                    .action(() -> {
                        // Unmarking and refreshing mirror the mark-all action, so the displayed
                        // state updates right after the click.
                        state.intended().unmarkAllOf(id);
                        state.refresh();
                    }));
        }
    }
}
