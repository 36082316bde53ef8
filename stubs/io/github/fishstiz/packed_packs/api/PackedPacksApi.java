// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.PackedPacksApi: what an initializer is handed.
package io.github.fishstiz.packed_packs.api;

public interface PackedPacksApi {
    EventBus eventBus();
}
