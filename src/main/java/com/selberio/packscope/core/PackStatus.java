/*
 * Lists the eight conflict states a pack can have, each with a lower-case id taken from its
 * constant name and a fixed display label chosen by a switch.
 */
package com.selberio.packscope.core;

import java.util.Locale;

/** The conflict status of a pack, with its id and display label. */
public enum PackStatus {
    COMPLETELY_COVERED,
    AGAINST_MARKING,
    REPLACES_SOUNDS,
    WINS_AND_LOSES,
    WINS,
    LOSES,
    INTENDED_ONLY,
    NO_CONFLICT;

    /**
     * Lower-cased with the root locale so the id stays the same on every system locale, e.g.
     * WINS_AND_LOSES gives wins_and_loses.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String label() {
        return switch (this) {
            case COMPLETELY_COVERED -> "Completely covered";
            case AGAINST_MARKING -> "Against marking";
            case REPLACES_SOUNDS -> "Replaces sounds";
            case WINS_AND_LOSES -> "Overrides and is overridden";
            case WINS -> "Overrides other packs";
            case LOSES -> "Is overridden";
            case INTENDED_ONLY -> "Only intended conflicts";
            case NO_CONFLICT -> "No conflict";
        };
    }
}
