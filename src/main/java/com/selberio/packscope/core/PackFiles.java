package com.selberio.packscope.core;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

/**
 * Read access to the content of a single pack file, for the source kinds ZIP, folder and
 * opener-based access.
 */
public final class PackFiles {
    private PackFiles() {}

    /**
     * The file bytes; {@code null} when the location is not in the index or the pack has no path
     * or opener. ZIP packs are read from a fresh zip handle, other non-folder packs through the opener.
     */
    public static byte @Nullable [] read(PackRef ref, PackIndex index, String location) throws IOException {
        var entry = index.files().get(location);
        // Locations missing from the index return before any file is opened.
        if (entry == null) return null;
        return switch (ref.kind()) {
            case ZIP -> {
                if (ref.path() == null) yield null;
                // Each call opens and closes its own zip handle, so repeated reads reopen the
                // file.
                try (var zip = new ZipFile(ref.path().toFile())) {
                    yield PackScanner.read(ref, entry, location, zip);
                }
            }
            case FOLDER -> PackScanner.read(ref, entry, location, null);
            default -> {
                if (ref.opener() == null) yield null;
                try (var c = ref.opener().open(); var in = c.open(location)) {
                    // A location in the index that the content no longer has gives null.
                    yield in == null ? null : in.readAllBytes();
                }
            }
        };
    }
}
