package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.Locations;

import java.util.Locale;

/** The detail screen's type filter; the filter button steps through the constants in order. */
public enum FileCategory {
    ALL, TEXTURES, MODELS, LANG, SOUNDS, OTHER;

    public String key() {
        return "packscope.category." + name().toLowerCase(Locale.ROOT);
    }

    /** The next filter, wrapping from the last to ALL. */
    public FileCategory next() {
        FileCategory[] all = values();
        return all[(ordinal() + 1) % all.length];
    }

    /** ALL accepts every category, any other only its own. */
    public boolean accepts(FileCategory category) {
        return this == ALL || this == category;
    }

    /** The category of a "namespace:path" location, by its path; never ALL. */
    public static FileCategory of(String location) {
        String path = Locations.path(location);
        if (path.startsWith("textures/")) {
            return TEXTURES;
        }
        if (path.startsWith("models/") || path.startsWith("blockstates/")) {
            return MODELS;
        }
        if (path.startsWith("lang/")) {
            return LANG;
        }
        if (path.startsWith("sounds/") || path.equals("sounds.json")) {
            return SOUNDS;
        }
        return OTHER;
    }

    /** What the texture preview can show: PNG images. */
    public static boolean isPreviewable(String location) {
        return Locations.path(location).endsWith(".png");
    }
}
