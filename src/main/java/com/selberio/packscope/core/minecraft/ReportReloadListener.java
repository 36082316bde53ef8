package com.selberio.packscope.core.minecraft;

import com.selberio.packscope.core.PackscopeSettings;

import java.util.function.Supplier;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reacts to a resource reload: reports the change and, with
 * {@linkplain PackscopeSettings#autoExportReport() auto-export} on, exports the report again.
 *
 * <p>{@link PackscopeSettings#autoExportReport} is read on every reload, so the toggle takes
 * effect immediately.</p>
 */
public final class ReportReloadListener implements ResourceManagerReloadListener {

    /**
     * A supplier rather than a settings value, so each reload reads the settings as they are at
     * that moment, not as they were when the listener was built.
     */
    private final Supplier<PackscopeSettings> settings;
    private final Runnable exportReport;
    private final Runnable resourcesChanged;

    /**
     * Wires the reload handler.
     *
     * @param settings         reads the current settings on every reload
     * @param exportReport     starts the report export
     * @param resourcesChanged notified that the resources have changed
     */
    public ReportReloadListener(Supplier<PackscopeSettings> settings, Runnable exportReport,
                                Runnable resourcesChanged) {
        this.settings = settings;
        this.exportReport = exportReport;
        this.resourcesChanged = resourcesChanged;
    }

    /**
     * Every reload notifies resourcesChanged. The export follows only with auto-export on, so with
     * it off a reload exports nothing.
     */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        /* Runs before the export, so the export sees the reloaded resources. */
        resourcesChanged.run();
        if (settings.get().autoExportReport()) {
            exportReport.run();
        }
    }
}
