package com.selberio.packscope.gui;

import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackscopeService;
import com.selberio.packscope.core.PackscopeSettings;

/**
 * What the GUI gets from the loader-specific side: a live service, the
 * persisted settings, and pack-id-to-mod-name resolution.
 */
public interface UiPlatform {

    /**
     * The live service the GUI reads results from.
     */
    PackscopeService service();

    PackscopeSettings settings();

    ModNames modNames();
}
