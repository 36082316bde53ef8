// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.context.ScreenContext: the pack screen an event comes from.
package io.github.fishstiz.packed_packs.api.context;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public interface ScreenContext {
    boolean isClientResources();

    Screen screen();

    PackRepository packRepository();

    /** The packs selected in the screen, top-first. */
    List<Pack> getSelectedPacks();
}
