package com.selberio.packscope.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Conversions between "namespace:path" locations and asset paths.
 */
public final class Locations {
    private Locations() {}

    /**
     * "minecraft/models/…" → "minecraft:models/…".
     * Returns {@code null} when namespace or path are not valid per the vanilla rules.
     */
    public static @Nullable String fromAssetPath(String relative) {
        int slash = relative.indexOf('/');
        // Rejects a string with no slash, a leading slash or nothing after the slash, e.g.
        // "minecraft/" and "/x".
        if (slash <= 0 || slash == relative.length() - 1) return null;
        var ns = relative.substring(0, slash);
        var path = relative.substring(slash + 1);
        if (!ResourceLocation.isValidNamespace(ns) || !ResourceLocation.isValidPath(path)) return null;
        return ns + ":" + path;
    }

    public static String namespace(String location) {
        // The location must contain ':'; otherwise indexOf gives -1 and substring throws.
        return location.substring(0, location.indexOf(':'));
    }

    public static String path(String location) {
        // Without ':' this returns the whole string.
        return location.substring(location.indexOf(':') + 1);
    }

    /** The "assets/<ns>/<path>" path of an asset location. */
    public static String assetPath(String location) {
        // "minecraft:models/a.json" becomes "assets/minecraft/models/a.json".
        return "assets/" + namespace(location) + "/" + path(location);
    }

    /**
     * Parsed ignore list: a glob with ':' hits the full ref, without ':' only the path of it.
     * '*' matches any number of characters, '?' exactly one, everything else literally.
     */
    public static final class Ignored {
        private final List<Pattern> full = new ArrayList<>();
        private final List<Pattern> pathOnly = new ArrayList<>();

        public Ignored(List<String> globs) {
            for (var g : globs) {
                if (g == null || g.isBlank()) continue;
                var glob = g.trim();
                // The ':' test runs on the trimmed glob.
                var p = Pattern.compile(globToRegex(glob));
                (glob.contains(":") ? full : pathOnly).add(p);
            }
        }

        public boolean isEmpty() {
            return full.isEmpty() && pathOnly.isEmpty();
        }

        public boolean matches(String location) {
            // Full globs must match the whole "ns:path", not a part of it.
            for (var p : full) if (p.matcher(location).matches()) return true;
            // Skips splitting off the path when there are no path-only globs.
            if (pathOnly.isEmpty()) return false;
            var path = path(location);
            for (var p : pathOnly) if (p.matcher(path).matches()) return true;
            return false;
        }

        static String globToRegex(String glob) {
            var sb = new StringBuilder();
            for (char c : glob.toCharArray()) {
                switch (c) {
                    case '*' -> sb.append(".*");
                    case '?' -> sb.append('.');
                    // Each character is quoted, so '.' and other regex characters match literally;
                    // "*.png" matches "a.png" but not "apng".
                    default -> sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            return sb.toString();
        }
    }
}
