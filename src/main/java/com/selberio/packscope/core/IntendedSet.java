package com.selberio.packscope.core;

import java.util.List;

/**
 * A versioned set of intended markings, together with warnings.
 */
public record IntendedSet(List<IntendedMarking> markings, long version, List<String> warnings) {

    /**
     * EMPTY carries version 0, while of() always produces version 1.
     */
    public static final IntendedSet EMPTY = new IntendedSet(List.of(), 0, List.of());

    public IntendedSet {
        // Copies make the set immutable, and List.copyOf throws on null elements.
        markings = List.copyOf(markings);
        warnings = List.copyOf(warnings);
    }

    public static IntendedSet of(IntendedMarking... markings) {
        return new IntendedSet(List.of(markings), 1, List.of());
    }

    /** Index of a marking declaring {@code winner≻loser} for this pair, or -1. */
    public int covering(String upperId, String lowerId) {
        // When several markings cover the pair, the first in list order is reported.
        for (int i = 0; i < markings.size(); i++) {
            if (markings.get(i).covers(upperId, lowerId)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of a marking declaring the reverse for this pair, or -1. */
    public int reversing(String upperId, String lowerId) {
        for (int i = 0; i < markings.size(); i++) {
            if (markings.get(i).reverses(upperId, lowerId)) {
                return i;
            }
        }
        return -1;
    }
}
