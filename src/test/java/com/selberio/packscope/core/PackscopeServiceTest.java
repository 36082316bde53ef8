/*
 * Runs PackscopeService end to end on folder packs in a temp directory, waiting up to 10 seconds
 * on each future the service returns. One test checks that report writes markdown and JSON under
 * packscope/reports, counts stored intended markings, and keeps its result as last until
 * clearCache. The other checks that evaluate stores folder checksums under packscope/cache and
 * reuses them while size and time match, unless the settings it is given turn that off.
 */
package com.selberio.packscope.core;

import static com.selberio.packscope.core.Packs.folder;
import static com.selberio.packscope.core.Packs.rp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackscopeServiceTest {
    static final String X = "minecraft:textures/x.png";

    @TempDir
    Path dir;

    @Test
    void reportIsWrittenWithTheStoredMarkingsAndKeptAsLastResult() throws Exception {
        // The first argument is the base folder under which packscope/reports and packscope/cache
        // are created.
        var service = new PackscopeService(dir, dir.resolve("config/packscope-intended.json"), "v");
        service.intended().load();
        // Marks A over B as wanted, so the single conflict at X counts as intended.
        service.intended().mark("A", "B", null);
        var order = new PackOrder(List.of(rp("A", folder(dir, "a", X, "a")), rp("B", folder(dir, "b", X, "b"))));
        var report = service.report(order, PackscopeSettings.DEFAULTS).get(10, TimeUnit.SECONDS);
        assertEquals(dir.resolve("packscope/reports/packscope-report.md"), report.markdown());
        assertTrue(Files.isRegularFile(dir.resolve("packscope/reports/packscope-report.json")));
        assertEquals(1, report.result().intendedCount());
        assertSame(report.result(), service.last());
        // clearCache also drops the last result, so last() is null afterwards.
        service.clearCache().get(10, TimeUnit.SECONDS);
        assertNull(service.last());
    }

    @Test
    void folderChecksumsAreCachedOnlyWhileTheCacheIsOn() throws Exception {
        var service = new PackscopeService(dir, dir.resolve("intended.json"), "v");
        Path root = folder(dir, "a", X, "aaaa");
        var order = new PackOrder(List.of(rp("A", root)));
        // The last assertion shows these settings bypass the stored checksum and read the file
        // again.
        var off = new PackscopeSettings(true, true, true, true, List.of(), 64, false, false, false, false, true);
        long first = crc(service.evaluate(order, PackscopeSettings.DEFAULTS).get(10, TimeUnit.SECONDS));
        try (var s = Files.list(dir.resolve("packscope/cache"))) {
            assertEquals(1, s.filter(p -> p.getFileName().toString().startsWith("folder-a-")).count());
        }

        Path file = root.resolve(Packs.entry(X));
        var time = Files.getLastModifiedTime(file);
        // Same length as "aaaa", with the old modification time restored, so size and time still
        // match the cached entry.
        Files.writeString(file, "bbbb");
        Files.setLastModifiedTime(file, time);
        // The checksum of "aaaa" comes back although the file now holds "bbbb".
        assertEquals(first, crc(service.evaluate(order, PackscopeSettings.DEFAULTS).get(10, TimeUnit.SECONDS)),
                "same size and time: the cached checksum is reused");
        assertEquals(PackScanner.crc("bbbb".getBytes()), crc(service.evaluate(order, off).get(10, TimeUnit.SECONDS)));
    }

    static long crc(ScanResult r) {
        // Fetches the CRC of X in pack A from a result.
        return r.indexes().get("A").files().get(X).crc();
    }
}
