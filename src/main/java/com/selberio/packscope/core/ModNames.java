package com.selberio.packscope.core;

import org.jetbrains.annotations.Nullable;

/** Resolves pack IDs to readable names — {@link ModNames#NONE} answers with the raw IDs. */
public interface ModNames {

    /** The mod ID behind a pack; {@code null} when no mod is known for it. */
    @Nullable
    String modIdForPack(String id);

    String modName(String modIdOrPackId);

    /**
     * The mod ID of the mod owning the class. The default answers {@code null} (unknown).
     */
    default @Nullable String modIdForClass(Class<?> type) {
        // Overriding is optional; callers must accept null.
        return null;
    }

    /** Fallback without mod information: raw IDs instead of names. */
    ModNames NONE = new ModNames() {
        // NONE never knows a mod, so callers fall back to raw IDs.
        @Override public @Nullable String modIdForPack(String id) {
            return null;
        }

        @Override public String modName(String modIdOrPackId) {
            // Returns the input unchanged.
            return modIdOrPackId;
        }
    };
}
