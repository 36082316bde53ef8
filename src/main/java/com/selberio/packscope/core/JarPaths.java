package com.selberio.packscope.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Recovers the real jar file behind a path that lives in a foreign (jar) file system.
 */
public final class JarPaths {
    private JarPaths() {}

    /**
     * Recovers the {@link PackContent.Location} of an entry, {@code null} when {@code folder} is
     * in the default file system or no {@code .jar}/{@code .zip} file can be found behind it.
     */
    @Nullable
    public static PackContent.Location locate(Path folder) {
        var fs = folder.getFileSystem();
        // Paths in the default file system are already real files.
        if (fs == FileSystems.getDefault()) return null;

        // 1. Path of the containing file system, via its getPrimaryPath method when present.
        var jar = primaryPath(fs);
        if (jar == null) {
            // 2. Fallback: jar path taken from the entry's union: URI.
            jar = fromUri(folder);
        }
        // The jar must be a regular file in the default file system.
        if (jar == null || !Files.isRegularFile(jar)) return null;
        var name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".jar") && !name.endsWith(".zip")) return null;
        // folder.toString() inside the jar, e.g. "/assets/", becomes the prefix "assets/".
        return new PackContent.Location(jar, inner(folder.toString()), true, true);
    }

    /**
     * Strips leading slashes and uses forward slashes everywhere; a non-empty result ends with '/'.
     */
    static String inner(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        // "\\a\\b" gives "a/b/", "/" gives "", "a/" stays "a/".
        return p.isEmpty() ? "" : p.endsWith("/") ? p : p + "/";
    }

    private static @Nullable Path primaryPath(FileSystem fs) {
        try {
            var m = fs.getClass().getMethod("getPrimaryPath");
            var p = m.invoke(fs);
            // Only a path in the default file system counts, so a jar nested in another jar is
            // rejected.
            return p instanceof Path path && path.getFileSystem() == FileSystems.getDefault() ? path : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** {@code union:/E:/…#1!/} → path of the jar file; {@code null} for any other URI. */
    static @Nullable Path fromUri(Path folder) {
        try {
            // Decoded before matching, so escapes like %20 in the jar path become real characters.
            var uri = percentDecode(folder.toUri().toString());
            var m = UNION_URI.matcher(uri);
            if (!m.matches()) return null;
            var jar = m.group(1);
            // "/E:/…" carries a drive letter, "/C/…" (one letter, no colon) is NOT one
            if (jar.matches("^/[A-Za-z]:/.*")) jar = jar.substring(1);
            return Path.of(jar);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The lazy group 1 stops at the first "#<digits>!"; group 2 is the inner path and is not used.
     */
    private static final Pattern UNION_URI = Pattern.compile("^union:(.*?)#\\d+!(/.*)?$");

    /**
     * Percent-decode for the URI string. Decodes byte by byte, not with {@link java.net.URLDecoder}:
     * that one would turn a bare '+' into a space. Invalid sequences stay literal.
     */
    static String percentDecode(String s) {
        var out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            // A '%' needs two more bytes; a trailing "%4" stays literal.
            if (b[i] == '%' && i + 2 < b.length) {
                int hi = Character.digit(b[i + 1], 16);
                int lo = Character.digit(b[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    // Bytes are collected first and decoded once, so a multi-byte escape like
                    // %C3%A4 becomes one character.
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            out.write(b[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
