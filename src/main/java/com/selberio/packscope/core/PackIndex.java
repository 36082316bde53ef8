package com.selberio.packscope.core;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Index of one pack: its files keyed by "namespace:path".
 */
public record PackIndex(
        String packId,
        ScanKind kind,
        /** namespace:path → metadata entry (location = key). */
        Map<String, FileEntry> files,
        /** The pack's root filter; {@code null} = no pack.mcmeta, no filter section or no block rule. */
        @Nullable PackFilter filter,
        boolean approximate,
        List<String> warnings,
        long scanNanos
) {
    public PackIndex {
        // Copies so later changes to the inputs do not leak in; the copy methods reject null keys,
        // values and elements.
        files = Map.copyOf(files);
        warnings = List.copyOf(warnings);
    }

    @Nullable
    public PackFilter filter() {
        return filter;
    }
}
