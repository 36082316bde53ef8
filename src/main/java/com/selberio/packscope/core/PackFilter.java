package com.selberio.packscope.core;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The root filter of a resource pack (pack.mcmeta, "filter.block").
 *
 * <p>Matching: a location is hidden when its namespace matches one of the namespace patterns
 * (or some rule has no namespace) and its path matches one of the path patterns (or some rule
 * has no path). Patterns use Java {@code Matcher.find} semantics, no anchoring.
 */
public final class PackFilter {
    private final List<Pattern> namespaces = new ArrayList<>();
    private final List<Pattern> paths = new ArrayList<>();
    private boolean anyNamespace;
    private boolean anyPath;
    private final List<String> description = new ArrayList<>();

    private PackFilter() {}

    /**
     * The filter of a pack.mcmeta. {@code null} when there is no mcmeta, no filter section or no
     * block rule at all.
     *
     * @throws IllegalArgumentException when the filter section has no block list
     */
    public static @Nullable PackFilter parse(byte @Nullable [] packMeta) {
        if (packMeta == null) return null;
        var root = JsonParser.parseString(new String(packMeta, StandardCharsets.UTF_8));
        // Malformed JSON throws; a non-object root or no "filter" gives null.
        if (!root.isJsonObject() || !root.getAsJsonObject().has("filter")) return null;
        // A non-object "filter" throws ClassCastException.
        var filter = root.getAsJsonObject().getAsJsonObject("filter");
        // Gson returns null for a missing key; a non-array value throws.
        var block = filter.getAsJsonArray("block");
        if (block == null) throw new IllegalArgumentException("filter without block list");
        var f = new PackFilter();
        for (var e : block) {
            var o = e.getAsJsonObject();
            var ns = o.has("namespace") ? o.get("namespace").getAsString() : null;
            var path = o.has("path") ? o.get("path").getAsString() : null;
            // Namespace and path are pooled across rules: rules {namespace:"a"} and {path:"b"} set
            // both any flags and together hide every location.
            if (ns == null) f.anyNamespace = true; else f.namespaces.add(Pattern.compile(ns));
            if (path == null) f.anyPath = true; else f.paths.add(Pattern.compile(path));
            f.description.add((ns == null ? "*" : ns) + ":" + (path == null ? "*" : path));
        }
        // An empty block list gives null, the same as having no filter.
        return f.description.isEmpty() ? null : f;
    }

    /** Does the filter hide the location? Namespace and path are checked separately. */
    public boolean hides(String location) {
        return matchesAny(anyNamespace, namespaces, Locations.namespace(location))
                && matchesAny(anyPath, paths, Locations.path(location));
    }

    private static boolean matchesAny(boolean any, List<Pattern> patterns, String value) {
        if (any) return true;
        // find() is unanchored, so "tex" matches "textures/x".
        for (var p : patterns) if (p.matcher(value).find()) return true;
        return false;
    }

    /** The rules as read from the mcmeta, "namespace:path" ("*" where missing). */
    public List<String> description() {
        return List.copyOf(description);
    }
}
