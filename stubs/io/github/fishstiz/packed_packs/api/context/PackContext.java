// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.context.PackContext: a pack entry of the screen.
package io.github.fishstiz.packed_packs.api.context;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

public interface PackContext {
    Pack pack();

    ResourceLocation icon();
}
