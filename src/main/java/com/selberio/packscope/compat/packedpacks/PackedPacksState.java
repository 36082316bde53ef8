package com.selberio.packscope.compat.packedpacks;

import com.selberio.packscope.core.minecraft.PackOrders;
import com.selberio.packscope.gui.LiveResults;
import com.selberio.packscope.gui.PackscopeUi;
import com.selberio.packscope.gui.UiPlatform;
import com.selberio.packscope.gui.model.OrderWatch;

import io.github.fishstiz.packed_packs.api.context.ScreenContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

import org.jetbrains.annotations.Nullable;

/**
 * Per-screen state for the Packed Packs screen, resolved from the {@link ScreenContext} on every hook: it watches the
 * selected packs' order with an {@link OrderWatch} and hands the complete top-first order to {@link LiveResults}.
 */
final class PackedPacksState extends LiveResults {

    /**
     * Weakly keyed by screen, so an entry can go away once nothing else references its screen. The
     * state is held weakly too, because its context references the screen.
     */
    private static final Map<Screen, WeakReference<PackedPacksState>> STATES = new WeakHashMap<>();

    private ScreenContext context;
    private final OrderWatch watch = new OrderWatch();
    private final Set<String> selectedIds = new HashSet<>();
    private final Map<String, ResourceLocation> icons = new HashMap<>();
    /**
     * Top-first order last passed to setOrder; it stays empty until a sync sees a changed order.
     */
    private List<Pack> completeTopFirst = List.of();

    private PackedPacksState(UiPlatform platform, ScreenContext context) {
        super(platform, context.packRepository());
        this.context = context;
    }

    /** State for a pack-selection screen; {@code null} unless it shows client resources and the setting is on. */
    @Nullable
    static PackedPacksState of(ScreenContext context) {
        // Only the client resource-pack screen is handled; other pack screens get no state.
        if (!context.isClientResources()) return null;
        UiPlatform p = PackscopeUi.platform();
        if (p == null || !p.settings().showInPackedPacks()) return null;
        WeakReference<PackedPacksState> ref = STATES.get(context.screen());
        PackedPacksState s = ref == null ? null : ref.get();
        // A fresh state is built when the screen's repository differs, because the base class
        // keeps the repository given at construction.
        if (s == null || s.repository != context.packRepository()) {
            s = new PackedPacksState(p, context);
            STATES.put(context.screen(), new WeakReference<>(s));
        }
        s.context = context; // always keep the latest context
        return s;
    }

    boolean enabled() {
        return platform.settings().showInPackedPacks();
    }

    void sync() {
        List<Pack> selected = context.getSelectedPacks();
        // The id list keeps the screen's order, so the watch sees the order as well as the
        // membership.
        List<String> ids = new ArrayList<>(selected.size());
        for (Pack p : selected) ids.add(p.getId());
        if (!watch.changed(ids)) return; // nothing to do while the order is unchanged
        selectedIds.clear();
        selectedIds.addAll(ids);
        // Built from the screen's selection and the repository's selected packs; Pack::isHidden is
        // passed to tell hidden packs apart.
        completeTopFirst = PackOrders.completeMenuOrder(selected, repository.getSelectedPacks(), Pack::isHidden);
        setOrder(completeTopFirst, hiddenInProfile());
    }

    void poll() {
        // Called from rendering; sync runs only when the watch says a check is due at the current
        // nanoTime.
        if (watch.due(System.nanoTime())) sync();
    }

    boolean isSelected(String packId) {
        return selectedIds.contains(packId);
    }

    @Override
    public boolean orderApplied() {
        // Compares against the complete order from the last sync, not the screen's raw selection.
        return orderApplied(completeTopFirst);
    }

    /** Hidden pack ids as seen by a fresh {@link PackSelectionModel} over the repository. */
    private Set<String> hiddenInProfile() {
        // A throwaway model with no-op callbacks, built only to read which packs the screen would
        // hide.
        PackSelectionModel model = new PackSelectionModel(() -> {}, p -> null, repository, r -> {});
        return hiddenInScreen(model, repository);
    }

    /** Host screen, on which the details and tooltips open. */
    Screen screen() {
        return context.screen();
    }

    void rememberIcon(String packId, ResourceLocation icon) {
        icons.put(packId, icon);
    }

    /** Icon last reported by Packed Packs for the entry. */
    @Nullable
    @Override
    public ResourceLocation icon(String packId) {
        return icons.get(packId);
    }
}
