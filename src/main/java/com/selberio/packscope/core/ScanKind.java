package com.selberio.packscope.core;

import java.util.Locale;

/** How a pack's location was determined, and so how its files are listed. */
public enum ScanKind {
	ZIP,
	FOLDER,
	JAR,
	LOOKUP,
	FALLBACK;

	/**
	 * Lower-case constant name, e.g. FALLBACK gives "fallback".
	 */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
