// Stand-in for Packed Packs' mod class: holds the API and loads the PackedPacksInitializer services as the mod does.
package io.github.fishstiz.packed_packs;

import io.github.fishstiz.packed_packs.api.EventBus;
import io.github.fishstiz.packed_packs.api.PackedPacksApi;
import io.github.fishstiz.packed_packs.api.PackedPacksInitializer;

import java.util.ServiceLoader;

public final class PackedPacks {
    private static final EventBus BUS = new EventBus();
    /** STUB: the API handed to every initializer; the stand-in screen posts on its bus. */
    public static final PackedPacksApi API = () -> BUS;

    private PackedPacks() {
    }

    /** STUB: runs onInitialize of every PackedPacksInitializer service with {@link #API}. */
    public static void loadInitializers() {
        for (PackedPacksInitializer initializer : ServiceLoader.load(PackedPacksInitializer.class)) {
            initializer.onInitialize(API);
        }
    }
}
