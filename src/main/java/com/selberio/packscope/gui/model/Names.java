package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.ScanResult;

import java.util.HashMap;
import java.util.Map;

/** Pack titles of one result, for showing packs by name. */
public final class Names {
    /** Longest pack title shown inline. */
    static final int MAX_TITLE = 40;

    private final Map<String, String> titles = new HashMap<>();

    public Names(ScanResult result) {
        // As in the report, a later pack with the same id wins.
        for (ScanResult.PackSummary p : result.packs()) {
            titles.put(p.id(), p.title());
        }
    }

    /** The full title; an id not in the result stands for itself. */
    public String title(String packId) {
        return titles.getOrDefault(packId, packId);
    }

    /** The title as a line argument, shortened like the other names in a line. */
    public String display(String packId) {
        return shorten(title(packId), MAX_TITLE);
    }

    /** At most max characters, the last one an ellipsis when the text was cut. */
    public static String shorten(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        int end = Math.max(0, max - 1);
        // Never cut between the two halves of a surrogate pair.
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end) + "\u2026";
    }
}
