package com.selberio.packscope.gui;

import com.selberio.packscope.core.minecraft.PackOrders;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;

/**
 * The vanilla pack screen's live results, updated after every {@code populateLists} so the icons
 * follow the order as it stands in the screen.
 */
public final class MenuState extends LiveResults {

    private final Function<Pack, ResourceLocation> icons;
    /** The complete top-first order of the last update. */
    private List<Pack> order = List.of();

    private MenuState(UiPlatform platform, PackRepository repository, Function<Pack, ResourceLocation> icons) {
        super(platform, repository);
        this.icons = icons;
    }

    /** Null when the screen gets nothing: no platform yet, or {@code showInVanillaScreen} off. */
    @Nullable
    public static MenuState create(PackRepository repository, Function<Pack, ResourceLocation> icons) {
        UiPlatform p = PackscopeUi.platform();
        if (p == null || !p.settings().showInVanillaScreen()) {
            return null;
        }
        return new MenuState(p, repository, icons);
    }

    /** Takes the screen's order: its selected packs top-first, and what it has unselected. */
    public void update(List<Pack> selected, List<Pack> unselected, PackSelectionModel model) {
        // Selected repository packs the screen does not list stay where the repository has them;
        // the ones the player moved to the unselected side are left out.
        this.order = PackOrders.completeMenuOrder(selected, repository.getSelectedPacks(),
                p -> !unselected.contains(p));
        setOrder(order, hiddenInScreen(model, repository));
    }

    @Override
    public boolean orderApplied() {
        return orderApplied(order);
    }

    @Nullable
    @Override
    public ResourceLocation icon(String packId) {
        Pack pack = pack(packId);
        return pack == null ? null : icons.apply(pack);
    }
}
