package com.selberio.packscope.core;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/**
 * User-declared intent: {@code winner} is meant to win over {@code loser}.
 * @param extra raw JSON fields beyond winner, loser and note, carried verbatim.
 */
public record IntendedMarking(String winner, String loser, @Nullable String note, JsonObject extra) {

    public IntendedMarking {
        // Copied on the way in, and by extra() on the way out, so callers mutating a JsonObject
        // never change the marking. Null becomes an empty object.
        extra = extra == null ? new JsonObject() : extra.deepCopy();
    }

    public IntendedMarking(String winner, String loser, @Nullable String note) {
        this(winner, loser, note, new JsonObject());
    }

    /** Does this marking declare {@code winner} to win over {@code loser} for the pair (upper, lower)? */
    public boolean covers(String upperId, String lowerId) {
        // Direction matters: covers(a, b) and covers(b, a) are different questions; reverses
        // checks the swapped pair.
        return PackNames.matches(winner, upperId) && PackNames.matches(loser, lowerId);
    }

    /** Does this marking name the pair the other way round, {@code loser} above {@code winner}? */
    public boolean reverses(String upperId, String lowerId) {
        return PackNames.matches(winner, lowerId) && PackNames.matches(loser, upperId);
    }

    public JsonObject extra() {
        // Returns a fresh copy on every call; edit a copy and build a new marking instead.
        return extra.deepCopy();
    }

    public @Nullable String note() {
        return note;
    }
}
