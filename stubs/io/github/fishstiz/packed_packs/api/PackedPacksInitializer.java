// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.PackedPacksInitializer: the service an integration provides.
package io.github.fishstiz.packed_packs.api;

public interface PackedPacksInitializer {
    void onInitialize(PackedPacksApi api);
}
