/*
 * Holds the user's display, report, cache and filter options as one value. Each with-method
 * rebuilds the record with one component replaced and all others copied unchanged. Every
 * construction, including those made by the with-methods, passes through the compact constructor,
 * which replaces the ignored paths with an unmodifiable copy.
 */
package com.selberio.packscope.core;

import java.util.List;

/**
 * User settings. Immutable; changes produce a new instance.
 */
public record PackscopeSettings(
	boolean showInVanillaScreen,
	boolean showInPackedPacks,
	boolean ignoreIdentical,
	boolean showModOverridesInTooltip,
	List<String> ignoredPaths,
	int previewSize,
	boolean cacheEnabled,
	boolean autoExportReport,
	boolean reportListModOverrides,
	boolean allLanguages,
	boolean showIntendedSymbol
) {
	/**
	 * In component order: every display flag, identical-ignoring, caching and the intended symbol
	 * are on, no ignored paths, preview size 64, and auto-export, mod-override listing and
	 * all-languages are off.
	 */
	public static final PackscopeSettings DEFAULTS = new PackscopeSettings(
		true, true, true, true, List.of(), 64, true, false, false, false, true
	);

	public PackscopeSettings {
		// List.copyOf detaches the record from the caller's list and throws NullPointerException
		// for a null list or a null element.
		ignoredPaths = List.copyOf(ignoredPaths);
	}

	public PackscopeSettings withIgnoreIdentical(boolean value) {
		return new PackscopeSettings(
			showInVanillaScreen, showInPackedPacks, value, showModOverridesInTooltip, ignoredPaths,
			previewSize, cacheEnabled, autoExportReport, reportListModOverrides, allLanguages, showIntendedSymbol
		);
	}

	/**
	 * The new list goes through the compact constructor, so later changes to the caller's list do
	 * not reach this instance.
	 */
	public PackscopeSettings withIgnoredPaths(List<String> value) {
		return new PackscopeSettings(
			showInVanillaScreen, showInPackedPacks, ignoreIdentical, showModOverridesInTooltip, value,
			previewSize, cacheEnabled, autoExportReport, reportListModOverrides, allLanguages, showIntendedSymbol
		);
	}

	public PackscopeSettings withAllLanguages(boolean value) {
		return new PackscopeSettings(
			showInVanillaScreen, showInPackedPacks, ignoreIdentical, showModOverridesInTooltip, ignoredPaths,
			previewSize, cacheEnabled, autoExportReport, reportListModOverrides, value, showIntendedSymbol
		);
	}
}
