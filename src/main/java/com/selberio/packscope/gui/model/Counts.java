package com.selberio.packscope.gui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Counted nouns as lines: key {@code packscope.count.<kind>.one} for exactly one, {@code .many}
 * otherwise, with the formatted number as the argument.
 */
public final class Counts {
    private Counts() {
    }

    /** Kinds: items, packs, files, lang_keys, sound_events, filtered. */
    public static Line count(String kind, int n, String lang) {
        return Line.of("packscope.count." + kind + (n == 1 ? ".one" : ".many"), Numbers.format(n, lang));
    }

    /** A group's non-zero counts. */
    public static Line.Parts parts(ConflictView.Group g, String lang) {
        return parts(g.files(), g.langKeys(), g.soundEvents(), g.filtered(), lang);
    }

    /** The non-zero counts in this order; all zero gives empty parts. */
    public static Line.Parts parts(int files, int langKeys, int soundEvents, int filtered, String lang) {
        List<Object> parts = new ArrayList<>();
        add(parts, "files", files, lang);
        add(parts, "lang_keys", langKeys, lang);
        add(parts, "sound_events", soundEvents, lang);
        add(parts, "filtered", filtered, lang);
        return new Line.Parts(parts);
    }

    private static void add(List<Object> parts, String kind, int n, String lang) {
        if (n > 0) {
            parts.add(count(kind, n, lang));
        }
    }
}
