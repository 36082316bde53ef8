/*
 * Builds a NeoForge client config spec once, in the static initializer, and keeps a typed handle
 * for each option. settings() reads those handles into a new PackscopeSettings on each call once
 * the spec is loaded. Before that it returns PackscopeSettings.DEFAULTS. Edits made in the config
 * screen therefore show up on the next call, with no cache to clear.
 */
package com.selberio.packscope.neoforge;

import com.selberio.packscope.core.PackscopeSettings;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** NeoForge client config spec, read into a {@link PackscopeSettings} snapshot. */
public final class PackscopeConfig {

    /**
     * Registered as the CLIENT config by PackscopeNeoForge.init; NeoForge loads it and exposes it
     * through ConfigurationScreen.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each handle returns the currently loaded value on get(); they stay private so other code
     * only sees values through the settings() snapshot.
     */
    private static final ModConfigSpec.BooleanValue SHOW_IN_VANILLA_SCREEN;
    private static final ModConfigSpec.BooleanValue SHOW_IN_PACKED_PACKS;
    private static final ModConfigSpec.BooleanValue IGNORE_IDENTICAL;
    private static final ModConfigSpec.BooleanValue SHOW_MOD_OVERRIDES_IN_TOOLTIP;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> IGNORED_PATHS;
    private static final ModConfigSpec.IntValue PREVIEW_SIZE;
    private static final ModConfigSpec.BooleanValue CACHE_ENABLED;
    private static final ModConfigSpec.BooleanValue AUTO_EXPORT_REPORT;
    private static final ModConfigSpec.BooleanValue REPORT_LIST_MOD_OVERRIDES;
    private static final ModConfigSpec.BooleanValue ALL_LANGUAGES;
    private static final ModConfigSpec.BooleanValue SHOW_INTENDED_SYMBOL;

    static {
        // All options are defined on this one builder in the order shown, which is also their
        // order in the file and screen; every define call has to come before build(), since SPEC
        // only contains what the builder held at that point.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        SHOW_IN_VANILLA_SCREEN = b
            .comment("Show conflict icons in the vanilla resource pack screen.")
            .translation("packscope.configuration.showInVanillaScreen")
            .define("showInVanillaScreen", true);

        SHOW_IN_PACKED_PACKS = b
            .comment("Show conflict icons in the Packed Packs screen (only if Packed Packs is installed).")
            .translation("packscope.configuration.showInPackedPacks")
            .define("showInPackedPacks", true);

        IGNORE_IDENTICAL = b
            .comment("Byte-identical files (same size and CRC32) and language entries with the same text are listed as harmless",
                     "duplicates, not as conflicts.")
            .translation("packscope.configuration.ignoreIdentical")
            .define("ignoreIdentical", true);

        SHOW_MOD_OVERRIDES_IN_TOOLTIP = b
            .comment("Show the grey info lines about replaced files of mods and Minecraft in the icon tooltip.")
            .translation("packscope.configuration.showModOverridesInTooltip")
            .define("showModOverridesInTooltip", true);

        // The list may be empty, and is by default. The supplier gives the text a new entry starts
        // with when added in the config screen, and the predicate rejects any element that is not
        // a String.
        IGNORED_PATHS = b
            .comment("Files that never count as a conflict. '*' matches any characters, '?' one character.",
                     "With a ':' the pattern is matched against namespace:path, without it against the path only.",
                     "Example: [\"minecraft:textures/gui/title/*\", \"*.txt\"]")
            .translation("packscope.configuration.ignoredPaths")
            .<String>defineListAllowEmpty("ignoredPaths", List.of(), () -> "minecraft:textures/gui/title/*",
                o -> o instanceof String);

        // Accepted values lie between 16 and 256 inclusive, default 64; a value outside that range
        // fails the spec's check rather than reaching settings().
        PREVIEW_SIZE = b
            .comment("Size of the texture preview in the detail screen, in pixels.")
            .translation("packscope.configuration.previewSize")
            .defineInRange("previewSize", 64, 16, 256);

        CACHE_ENABLED = b
            .comment("Keep scan results in memory and the checksums of folder packs in packscope/cache/ (game folder).")
            .translation("packscope.configuration.cacheEnabled")
            .define("cacheEnabled", true);

        AUTO_EXPORT_REPORT = b
            .comment("Write packscope/reports/packscope-report.md and .json after every resource reload.")
            .translation("packscope.configuration.autoExportReport")
            .define("autoExportReport", false);

        REPORT_LIST_MOD_OVERRIDES = b
            .comment("List every replaced mod/vanilla file in the report (otherwise only the numbers per mod).")
            .translation("packscope.configuration.reportListModOverrides")
            .define("reportListModOverrides", false);

        ALL_LANGUAGES = b
            .comment("Count language keys of all languages. Off: only en_us and the selected game language,",
                     "the ones the game actually loads.")
            .translation("packscope.configuration.allLanguages")
            .define("allLanguages", false);

        SHOW_INTENDED_SYMBOL = b
            .comment("Show a grey icon for packs whose conflicts are all marked as intended. Off: no icon for them.")
            .translation("packscope.configuration.showIntendedSymbol")
            .define("showIntendedSymbol", true);

        SPEC = b.build();
    }

    private PackscopeConfig() {
    }

    /** Snapshot of the current config; defaults before the config was loaded. */
    public static PackscopeSettings settings() {
        // Reading a config value before its file is loaded fails in NeoForge, so callers that run
        // early, such as UI code during startup, get the fixed defaults instead.
        if (!SPEC.isLoaded()) {
            return PackscopeSettings.DEFAULTS;
        }
        // Arguments are positional and must match the PackscopeSettings constructor order exactly;
        // List.copyOf gives the snapshot its own unmodifiable list, so it does not share the
        // config's list.
        return new PackscopeSettings(
            SHOW_IN_VANILLA_SCREEN.get(),
            SHOW_IN_PACKED_PACKS.get(),
            IGNORE_IDENTICAL.get(),
            SHOW_MOD_OVERRIDES_IN_TOOLTIP.get(),
            List.copyOf(IGNORED_PATHS.get()),
            PREVIEW_SIZE.get(),
            CACHE_ENABLED.get(),
            AUTO_EXPORT_REPORT.get(),
            REPORT_LIST_MOD_OVERRIDES.get(),
            ALL_LANGUAGES.get(),
            SHOW_INTENDED_SYMBOL.get()
        );
    }
}
