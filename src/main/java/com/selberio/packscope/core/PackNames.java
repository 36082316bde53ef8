package com.selberio.packscope.core;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * Name normalization for pack ids: two file packs whose names differ only in
 * version numbers and separators count as the same pack.
 *
 * <p>Example: {@code file/Triple Persons 1.1.3.zip} becomes {@code triple persons}.
 */
public final class PackNames {

    /**
     * A version is a digit run with at least one dot group, optionally led by "v" or ".", not
     * glued to a preceding letter or digit: "1.1.3", "v2.0" and "1.20.x" go, a lone "2" or
     * "mc1.20" stays. Lowercase only, so it relies on the lowercasing below.
     */
    private static final Pattern VERSION = Pattern.compile("(?<![a-z0-9])v?\\.?\\d+(?:\\.(?:\\d+|x))+(?![0-9])");
    private static final Pattern SEPARATORS = Pattern.compile("[^a-z0-9]+");

    /** Prefix marking a pattern entry; without it an entry is matched literally or by base name. */
    public static final String REGEX_PREFIX = "regex:";

    private PackNames() {
    }

    /**
     * The normalized base name of a file pack id, or {@code null} when the id
     * is not a {@code file/} id or nothing remains after normalization.
     */
    @Nullable
    public static String baseName(String id) {
        // Non-file ids have no base name, so for them matches() only succeeds on exact equality or
        // a regex entry.
        if (!id.startsWith("file/")) {
            return null;
        }
        // Only the last path segment counts, lowercased with the root locale so the result does
        // not depend on the default locale.
        String name = id.substring(id.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        name = VERSION.matcher(name).replaceAll(" ");
        // Separators collapsed AFTER the version cut: the dots of version
        // numbers must not turn into spaces first, or the version pattern
        // no longer finds them.
        name = SEPARATORS.matcher(name).replaceAll(" ").trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Does an entry name this pack id? An entry equal to the id matches; an
     * entry {@code regex:PATTERN} is a regular expression matched against the
     * entire id; otherwise both are compared by their {@link #baseName}.
     *
     * <p>An invalid regex matches nothing.
     */
    public static boolean matches(String entry, String packId) {
        if (entry.equals(packId)) {
            return true;
        }
        if (entry.startsWith(REGEX_PREFIX)) {
            try {
                // Compiled on every call; matches() needs the whole id to match, not a substring.
                return Pattern.compile(entry.substring(REGEX_PREFIX.length())).matcher(packId).matches();
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
        String entryBase = baseName(entry);
        // Two entries that both normalize to nothing never match each other.
        return entryBase != null && entryBase.equals(baseName(packId));
    }
}
