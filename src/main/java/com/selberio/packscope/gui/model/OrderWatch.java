package com.selberio.packscope.gui.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Notices when a screen's pack order changes; polled from rendering, so it also paces the checks. */
public final class OrderWatch {
    /** Time between two looks at the order. */
    static final long INTERVAL_NANOS = 250_000_000L;

    @Nullable
    private List<String> last;
    private boolean checked;
    private long lastCheck;

    /** Whether the order differs from the one last seen; remembers it either way. */
    public boolean changed(List<String> ids) {
        if (ids.equals(last)) {
            return false;
        }
        last = List.copyOf(ids);
        return true;
    }

    /** Whether it is time to look again; the first call always is. */
    public boolean due(long nanoTime) {
        // Compared by difference, as nanoTime values may be negative or wrap.
        if (checked && nanoTime - lastCheck < INTERVAL_NANOS) {
            return false;
        }
        checked = true;
        lastCheck = nanoTime;
        return true;
    }
}
