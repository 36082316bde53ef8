package com.selberio.packscope.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the file of intended markings: marking on demand, snapshots for the scan and write-back.
 *
 * <p>Format (pretty-printed, round-trip — unknown keys on the top level and inside
 * an entry are kept, entries without winner/loser are kept as-is):
 * <pre>{"version":1,"intended":[{"winner":"sodium","loser":"embeddium"}]}</pre>
 */
public final class IntendedStore {
    private static final Logger LOG = LoggerFactory.getLogger("Packscope");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Format version this build writes and understands. */
    public static final int FORMAT_VERSION = 1;

    private final Path file;
    private List<IntendedMarking> markings = new ArrayList<>();
    /** Entries without winner/loser — kept verbatim in the file, not dropped, never applied. */
    private List<JsonElement> invalidEntries = new ArrayList<>();
    private JsonObject topExtra = new JsonObject();
    private List<String> warnings = List.of();

    /**
     * Raised by changed() on every load and save and handed to each new snapshot, so a consumer
     * can tell snapshots apart by number.
     */
    private long version;
    /**
     * Starts at a value stamp() never returns (it gives a size of 0 or more, or -1), so the first
     * reloadIfChanged always loads.
     */
    private long stampSize = Long.MIN_VALUE;
    private long stampModified = Long.MIN_VALUE;
    /** {@code true} while the on-disk file could not be read — the next save keeps a copy of it first. */
    private boolean broken;

    private IntendedSet snapshot = IntendedSet.EMPTY;

    public IntendedStore(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    /**
     * A new set is built by changed() after each load and save, so a returned snapshot is never
     * altered later.
     */
    public synchronized IntendedSet snapshot() {
        return snapshot;
    }

    public synchronized List<IntendedMarking> markings() {
        return List.copyOf(markings);
    }

    /** (Re)loads the file. A missing file counts as empty, anything unreadable as broken. */
    public synchronized void load() {
        markings = new ArrayList<>();
        invalidEntries = new ArrayList<>();
        topExtra = new JsonObject();
        broken = false;
        var messages = new ArrayList<String>();
        // The stamp is taken before the read, so a write that lands during the read leaves a
        // different stamp and the next reloadIfChanged loads again.
        var stamp = stamp();
        stampSize = stamp[0];
        stampModified = stamp[1];

        // A size of -1 means the attributes could not be read (e.g. no file): the store is empty
        // but not broken.
        if (stamp[0] >= 0) {
            try {
                var root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (!root.isJsonObject()) throw new IllegalStateException("not a JSON object");
                var o = root.getAsJsonObject();
                for (var e : o.entrySet()) {
                    if (!e.getKey().equals("version") && !e.getKey().equals("intended")) topExtra.add(e.getKey(), e.getValue());
                }
                // A non-numeric version throws and marks the file broken; a different number only
                // adds a warning.
                if (o.has("version") && o.get("version").getAsInt() != FORMAT_VERSION) {
                    messages.add(file.getFileName() + ": unknown version " + o.get("version") + ", read as version " + FORMAT_VERSION);
                }
                if (o.has("intended")) {
                    // A non-array "intended" throws here and marks the whole file broken.
                    for (var e : o.getAsJsonArray("intended")) readEntry(e, messages);
                }
            } catch (Exception e) {
                // Everything read so far is dropped, so a half-read file contributes nothing, and
                // the next save backs up the file before overwriting it.
                broken = true;
                markings = new ArrayList<>();
                invalidEntries = new ArrayList<>();
                topExtra = new JsonObject();
                messages.add(file.getFileName() + " is broken (" + e.getMessage() + "): intended markings are ignored");
                LOG.warn("Packscope: {} is broken, intended markings are ignored", file, e);
            }
        }

        warnings = List.copyOf(messages);
        // Runs on failure too, so the snapshot carries the warnings.
        changed();
    }

    private void readEntry(JsonElement e, List<String> messages) {
        if (!e.isJsonObject()) {
            messages.add(file.getFileName() + ": ignored entry " + e);
            // Non-object element: not usable, but kept on disk untouched
            invalidEntries.add(e.deepCopy());
            return;
        }
        var entry = e.getAsJsonObject();
        var winner = string(entry, "winner");
        var loser = string(entry, "loser");
        // Blank names count as missing, and so do non-primitive values, which string() turns into
        // null.
        if (winner == null || loser == null || winner.isBlank() || loser.isBlank()) {
            // Without winner/loser the marking would never apply — the entry itself is never lost
            messages.add(file.getFileName() + ": entry without winner/loser ignored: " + entry);
            invalidEntries.add(entry.deepCopy());
            return;
        }
        var extra = new JsonObject();
        for (var f : entry.entrySet()) {
            // The note is kept in its own field, so winner, loser and note are left out of extra
            // and save never writes them twice.
            if (!f.getKey().equals("winner") && !f.getKey().equals("loser") && !f.getKey().equals("note")) {
                extra.add(f.getKey(), f.getValue());
            }
        }
        markings.add(new IntendedMarking(winner, loser, string(entry, "note"), extra));
    }

    private static @Nullable String string(JsonObject o, String key) {
        var v = o.get(key);
        // Numbers and booleans come back as their string form.
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }

    /**
     * Reloads when the file changed on disk (size or modification time). {@code false} when
     * nothing changed (stamp still identical).
     */
    public synchronized boolean reloadIfChanged() {
        var stamp = stamp();
        // Only size and modification time in milliseconds are compared.
        if (stamp[0] == stampSize && stamp[1] == stampModified) return false;
        load();
        return true;
    }

    /**
     * Marks, cleaned in the same step: updates the note of an existing marking of the same pair and
     * drops a marking that is REVERSED ("A before B" kills "B before A").
     *
     * @return whether anything changed
     */
    public synchronized boolean mark(String winnerId, String loserId, @Nullable String note) {
        var changed = addMarking(winnerId, loserId, note);
        if (changed) save();
        return changed;
    }

    private boolean addMarking(String winnerId, String loserId, @Nullable String note) {
        // The reverse is removed first, so marking "A before B" after "B before A" leaves only "A
        // before B" and still reports a change.
        var changed = markings.removeIf(m -> m.reverses(winnerId, loserId));
        for (int i = 0; i < markings.size(); i++) {
            var m = markings.get(i);
            if (m.covers(winnerId, loserId)) {
                // Only the first covering marking is updated, and a null note never clears an
                // existing one.
                if (note != null && !note.equals(m.note())) {
                    markings.set(i, new IntendedMarking(m.winner(), m.loser(), note, m.extra()));
                    changed = true;
                }
                return changed;
            }
        }
        // A fresh marking has no extra keys.
        markings.add(new IntendedMarking(winnerId, loserId, note));
        return true;
    }

    /** Removes exactly this marking (identified by its direction). */
    public synchronized boolean remove(IntendedMarking marking) {
        // Exact string equality on both names, unlike unmark, which uses covers.
        var changed = markings.removeIf(m -> m.winner().equals(marking.winner()) && m.loser().equals(marking.loser()));
        if (changed) save();
        return changed;
    }

    /** Removes the markings covering the pair. */
    public synchronized boolean unmark(String winnerId, String loserId) {
        var changed = markings.removeIf(m -> m.covers(winnerId, loserId));
        if (changed) save();
        return changed;
    }

    /**
     * Marks every conflict pair of {@code packId} that is not intended yet, in its current direction.
     *
     * @return number of newly added markings
     */
    public synchronized int markAllOf(String packId, ScanResult result) {
        int added = 0;
        for (var p : result.pairs()) {
            // Pairs that are already intended are skipped; upper becomes the winner, so the
            // current order is kept.
            if (p.intended()) continue;
            if (!p.upper().equals(packId) && !p.lower().equals(packId)) continue;
            // Counts each pair whose call changed the list.
            if (addMarking(p.upper(), p.lower(), null)) added++;
        }
        if (added > 0) save();
        return added;
    }

    /**
     * Removes every marking that mentions the pack.
     *
     * @return number of removed markings
     */
    public synchronized int unmarkAllOf(String packId) {
        int before = markings.size();
        // Uses PackNames.matches rather than plain equality on either side.
        markings.removeIf(m -> PackNames.matches(m.winner(), packId) || PackNames.matches(m.loser(), packId));
        int removed = before - markings.size();
        if (removed > 0) save();
        return removed;
    }

    // === Write-back ===

    private void save() {
        // Case-insensitive sort for a stable file order; it also reorders the in-memory list that
        // markings() and the snapshot see.
        markings.sort(Comparator.comparing((IntendedMarking m) -> m.winner().toLowerCase(Locale.ROOT))
                .thenComparing(m -> m.loser().toLowerCase(Locale.ROOT)));
        var root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        var list = new JsonArray();
        for (var m : markings) {
            var o = new JsonObject();
            o.addProperty("winner", m.winner());
            o.addProperty("loser", m.loser());
            if (m.note() != null) o.addProperty("note", m.note());
            for (var e : m.extra().entrySet()) o.add(e.getKey(), e.getValue());
            list.add(o);
        }
        // Unrecognizable entries are never lost — they stay on disk exactly as they were
        for (var raw : invalidEntries) list.add(raw);
        root.add("intended", list);
        // topExtra never holds "version" or "intended", so it cannot overwrite them.
        for (var e : topExtra.entrySet()) root.add(e.getKey(), e.getValue());

        try {
            // toAbsolutePath gives a bare file name a parent directory.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // broken is only true for the first successful save after a failed load, so the backup
            // is made once.
            if (broken && Files.isRegularFile(file)) {
                // We only overwrite broken content after saving a copy — nothing is lost forever
                var backup = file.resolveSibling(file.getFileName() + ".broken");
                // Any older .broken copy is overwritten.
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                LOG.warn("Packscope: kept the broken {} as {}", file.getFileName(), backup.getFileName());
            }
            // The temp file sits in the same directory, so the move replaces the file in one step
            // and a reader never sees a half-written file.
            var tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (var w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
                w.write("\n");
            }
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // The file on disk is now valid, so the broken flag and the load warnings no longer
            // apply.
            broken = false;
            warnings = List.of();
            // Re-stamping after our own write keeps reloadIfChanged from reloading it.
            var stamp = stamp();
            stampSize = stamp[0];
            stampModified = stamp[1];
        } catch (IOException e) {
            LOG.warn("Packscope: could not write {}", file, e);
            var messages = new ArrayList<>(warnings);
            messages.add("could not write " + file.getFileName() + ": " + e.getMessage());
            warnings = List.copyOf(messages);
        }
        changed();
    }

    private void changed() {
        version++;
        snapshot = new IntendedSet(markings, version, warnings);
    }

    private long[] stamp() {
        try {
            var a = Files.readAttributes(file, BasicFileAttributes.class);
            return new long[]{a.size(), a.lastModifiedTime().toMillis()};
        } catch (IOException e) {
            // -1 stands for missing or unreadable and never matches the MIN_VALUE start.
            return new long[]{-1, -1};
        }
    }
}
