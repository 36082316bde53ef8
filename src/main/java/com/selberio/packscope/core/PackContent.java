package com.selberio.packscope.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Read access to the content of a pack.
 */
public interface PackContent extends AutoCloseable {

    /** Namespaces that occur on the top level. */
    Set<String> namespaces();

    /** Does the content contain exactly this location? */
    boolean has(String location);

    /** Stream of a single file — must be closed by the caller; {@code null} for a missing location. */
    @Nullable InputStream open(String location) throws IOException;

    /** Content of the top-level pack.mcmeta, {@code null} when missing. */
    @Nullable byte[] packMeta() throws IOException;

    /**
     * Bulk query: file entries under the given prefixes with one of the suffixes, mapped to
     * location → entry.
     */
    Map<String, FileEntry> listAll(String[] directoryPrefixes, String[] suffixes) throws IOException;

    /**
     * Where this content lives — {@code null} when it can not be re-opened by path.
     */
    default @Nullable Location location() {
        // null means this content cannot be re-opened by path.
        return null;
    }

    /**
     * Redeclared without "throws Exception", so try-with-resources needs no catch for close.
     */
    @Override
    void close();

    /**
     * Physical place of a content.
     *
     * @param skip path prefixes ("a/b/") or file names that {@link #skips} reports as skipped
     */
    record Location(Path path, String prefix, boolean zip, boolean inJar, List<String> skip) {
        public Location(Path path, String prefix, boolean zip, boolean inJar) {
            // A location that skips nothing.
            this(path, prefix, zip, inJar, List.of());
        }

        /** Does the path of this location start with one of the skipped entries? */
        public boolean skips(String location) {
            if (skip.isEmpty()) return false;
            // Only the path part is compared, so "a/b/" skips that path in every namespace; a
            // plain prefix like "a/b" would also hit "a/bc".
            var p = Locations.path(location);
            for (var s : skip) if (p.startsWith(s)) return true; // dir prefix ("a/b/") or file name
            return false;
        }
    }

    /** Deferred provider: cheap to construct, does the work only on {@link #open()}. */
    @FunctionalInterface
    interface Opener {
        /**
         * PackFiles.read opens a fresh content per read and closes it afterwards.
         */
        PackContent open() throws IOException;
    }
}
