package com.selberio.packscope.gui.model;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Whole numbers written the way the game's language groups digits. */
public final class Numbers {
    private static final Map<String, NumberFormat> FORMATS = new ConcurrentHashMap<>();

    private Numbers() {
    }

    /** For example 12345 gives "12,345" in en_us and "12.345" in de_de. */
    public static String format(int n, String languageCode) {
        NumberFormat f = FORMATS.computeIfAbsent(languageCode, Numbers::create);
        // NumberFormat is not thread-safe, and tooltips may be built off the client thread.
        synchronized (f) {
            return f.format(n);
        }
    }

    private static NumberFormat create(String languageCode) {
        // Game codes look like "en_us"; the language tag "en-us" reads as Locale en_US.
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(languageCode.replace('_', '-')));
    }
}
