package com.selberio.packscope.core;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsers for JSON resources whose copies are merged rather than decided by one winner:
 * language files and sounds.json.
 */
public final class JsonMergers {
    private JsonMergers() {}

    // === Language ===

    /** Reads a language file as key → text; non-primitive values keep their JSON form. */
    public static Map<String, String> lang(byte[] data) {
        // Malformed JSON or a non-object root throws; the caller must handle it.
        var root = JsonParser.parseString(text(data)).getAsJsonObject();
        var out = new LinkedHashMap<String, String>();
        for (var e : root.entrySet()) {
            var v = e.getValue();
            // JSON null is not primitive and becomes the text "null"; objects and arrays become
            // compact JSON.
            out.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return out;
    }

    // === Sounds ===

    public record SoundEvent(boolean replace, List<String> sounds) {}

    /**
     * Reads a sounds.json: per event its "replace" flag and its sound names (plain strings or the
     * "name" of an object entry).
     */
    public static Map<String, SoundEvent> sounds(byte[] data) {
        var root = JsonParser.parseString(text(data)).getAsJsonObject();
        var out = new LinkedHashMap<String, SoundEvent>();
        for (var e : root.entrySet()) {
            // Every event value must be an object, or this throws.
            var ev = e.getValue().getAsJsonObject();
            // A missing "replace" counts as false.
            var replace = ev.has("replace") && ev.get("replace").getAsBoolean();
            var sounds = new ArrayList<String>();
            if (ev.has("sounds")) {
                for (var s : ev.getAsJsonArray("sounds")) {
                    // Object entries without "name" are dropped silently.
                    if (s.isJsonPrimitive()) sounds.add(s.getAsString());
                    else if (s.isJsonObject() && s.getAsJsonObject().has("name")) {
                        sounds.add(s.getAsJsonObject().get("name").getAsString());
                    }
                }
            }
            out.put(e.getKey(), new SoundEvent(replace, sounds));
        }
        return out;
    }

    // === Helper ===

    private static String text(byte[] data) {
        // A UTF-8 BOM survives decoding as U+FEFF and would otherwise become part of the first
        // key.
        var s = new String(data, StandardCharsets.UTF_8);
        // Strip a leading BOM
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

}
