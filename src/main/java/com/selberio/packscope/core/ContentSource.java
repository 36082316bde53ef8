/*
 * Reads the bytes of one indexed file from a chosen layer during a scan. Layers are positions
 * shared by the pack list and the index list. Zip archives and opened pack contents are opened on
 * first use and then reused for later reads of the same layer, until close releases them all.
 */
package com.selberio.packscope.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves indexed entries to bytes while a scan runs. Zip files and opened pack contents
 * are kept open per layer until {@link #close()}.
 */
final class ContentSource implements AutoCloseable {
    /**
     * Parallel to indexes: the same layer number selects the pack and its index.
     */
    private final List<PackRef> packs;
    private final List<PackIndex> indexes;
    /**
     * Handles opened lazily by read, keyed by layer; owned here and released in close.
     */
    private final Map<Integer, ZipFile> zips = new HashMap<>();
    private final Map<Integer, PackContent> contents = new HashMap<>();

    ContentSource(List<PackRef> packs, List<PackIndex> indexes) {
        this.packs = packs;
        this.indexes = indexes;
    }

    @Nullable
    byte[] read(int layer, String location) throws IOException {
        // A location missing from this layer's index yields null before any file is opened.
        PackRef ref = packs.get(layer);
        FileEntry entry = indexes.get(layer).files().get(location);
        if (entry == null) {
            return null;
        }
        switch (ref.kind()) {
            case ZIP -> {
                ZipFile zip = zips.get(layer);
                if (zip == null) {
                    // Opened only for the first read of a zip layer; later reads reuse it.
                    zip = new ZipFile(ref.path().toFile());
                    zips.put(layer, zip);
                }
                return PackScanner.read(ref, entry, location, zip);
            }
            case FOLDER -> {
                return PackScanner.read(ref, entry, location, null);
            }
            default -> {
                // Packs of another kind that have no opener cannot be read and count as absent.
                if (ref.opener() == null) {
                    return null;
                }
                PackContent c = contents.get(layer);
                if (c == null) {
                    c = ref.opener().open();
                    contents.put(layer, c);
                }
                // The stream is closed after each read, while the pack content itself stays open
                // for later locations.
                try (InputStream in = c.open(location)) {
                    return in == null ? null : in.readAllBytes();
                }
            }
        }
    }

    @Override
    public void close() {
        // Close errors are swallowed so that one failing handle does not keep the rest open.
        for (ZipFile z : zips.values()) {
            try {
                z.close();
            } catch (IOException ignored) {
            }
        }
        for (PackContent c : contents.values()) {
            try {
                c.close();
            } catch (RuntimeException ignored) {
            }
        }
        // Emptying the maps means a read after close opens fresh handles.
        zips.clear();
        contents.clear();
    }
}
