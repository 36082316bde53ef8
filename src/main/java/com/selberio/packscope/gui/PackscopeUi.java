package com.selberio.packscope.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * The GUI's entry point: the platform installed by the loader, and the live results of the open
 * screens.
 */
public final class PackscopeUi {

    @Nullable
    private static volatile UiPlatform platform;
    /** Weak, so a closed screen's results go away with it. */
    private static final Set<LiveResults> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

    private PackscopeUi() {
    }

    public static void install(UiPlatform p) {
        platform = p;
    }

    /** Null until {@link #install} ran. */
    @Nullable
    public static UiPlatform platform() {
        return platform;
    }

    static void track(LiveResults live) {
        synchronized (LIVE) {
            LIVE.add(live);
        }
    }

    /** Makes every live result set forget its results, so nothing reuses an earlier scan. */
    public static void clearCache() {
        // Copied first: clearing scans again, and a new scan must not run inside the lock.
        ArrayList<LiveResults> live;
        synchronized (LIVE) {
            live = new ArrayList<>(LIVE);
        }
        for (LiveResults l : live) {
            l.clearCache();
        }
    }

    /** The game's selected language code, en_us when there is none. */
    public static String language() {
        Minecraft mc = Minecraft.getInstance();
        String code = mc == null ? null : mc.getLanguageManager().getSelected();
        return code == null ? "en_us" : code;
    }
}
