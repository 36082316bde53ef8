package com.selberio.packscope.core;

import java.util.Locale;

/**
 * How two owners of the same location are resolved.
 * Everything is {@link #WHOLE whole-file} unless its path marks it as one of the other kinds.
 */
public enum FileKind {
    WHOLE, BLOCKSTATE, LANG, SOUNDS,
    /** Atlas / font JSON. */
    MERGED,
    /** .mcmeta files. */
    MCMETA;

    /**
     * Checks run in order: anything ending in .mcmeta is MCMETA, even under lang/ or blockstates/.
     */
    public static FileKind of(String location) {
        String path = Locations.path(location);
        if (path.endsWith(".mcmeta")) {
            return MCMETA;
        }
        if (path.equals("sounds.json")) {
            return SOUNDS;
        }
        // Only files directly in lang/ count: "lang/en_us.json" is LANG, but "lang/x/en_us.json"
        // is WHOLE.
        if (path.startsWith("lang/") && path.endsWith(".json") && path.indexOf('/', 5) < 0) {
            return LANG;
        }
        if (path.startsWith("blockstates/") && path.endsWith(".json")) {
            return BLOCKSTATE;
        }
        if ((path.startsWith("atlases/") || path.startsWith("font/")) && path.endsWith(".json")) {
            return MERGED;
        }
        return WHOLE;
    }

    /** "en_us" out of a lang/en_us.json location. */
    public static String language(String location) {
        // Only meaningful where of() gives LANG; a path shorter than "lang/" plus ".json" makes
        // substring throw.
        String path = Locations.path(location);
        return path.substring("lang/".length(), path.length() - ".json".length());
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
