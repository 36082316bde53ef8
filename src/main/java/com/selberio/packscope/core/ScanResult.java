package com.selberio.packscope.core;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Complete, immutable analysis of one pack order. The pack list is read in menu order
 * (index 0 = highest priority); like the game, the first pack holding a file or
 * translation key wins.
 */
public record ScanResult(
	Instant created,
	PackOrder order,
	/** Packs in the order they were given (top wins). */
	List<PackSummary> packs,
	/** Files held by more than one pack. */
	List<FileConflict> fileConflicts,
	List<LangConflict> langConflicts,
	List<SoundReplacement> soundReplacements,
	List<FilteredFile> filtered,
	/** Mod packs overriding resources of other mods. */
	List<ModOverride> modOverrides,
	/** Conflicts per pair of packs, upper over lower. */
	List<PairConflict> pairs,
	/** One state per saved marking, valid at this order only. */
	List<MarkingState> markings,
	/** Version of the intended-conflict settings this result was analyzed with. */
	long intendedVersion,
	List<String> warnings,
	/** Built index per pack id. */
	Map<String, PackIndex> indexes,
	long scanNanos,
	long resolveNanos
) {
	@Nullable
	public PackSummary summary(String packId) {
		// Linear scan in pack order; null when the id is not part of this order.
		for (PackSummary summary : this.packs) if (summary.id().equals(packId)) return summary;
		return null;
	}

	@Nullable
	public PairConflict pair(String upper, String lower) {
		// Direction matters: pair(a, b) finds only a over b, never the entry for b over a.
		for (PairConflict pair : this.pairs) if (pair.upper().equals(upper) && pair.lower().equals(lower)) return pair;
		return null;
	}

	/** Real conflicts, harmless duplicates do not count. */
	public int conflictCount() {
		// A file conflict counts only if some pack loses to the winner or holds a dead copy;
		// conflicts made only of harmless identical copies are skipped. Every lang and sound entry
		// counts.
		int files = (int) this.fileConflicts.stream()
			.filter(conflict -> !conflict.losers().isEmpty() || !conflict.dead().isEmpty()).count();
		return files + this.langConflicts.size() + this.soundReplacements.size();
	}

	/** Real conflicts marked as intended. */
	public int intendedCount() {
		// Same file filter as conflictCount plus the intended flag, and lang and sound entries are
		// subsets of theirs, so this never exceeds conflictCount.
		int files = (int) this.fileConflicts.stream()
			.filter(conflict -> (!conflict.losers().isEmpty() || !conflict.dead().isEmpty()) && conflict.intended()).count();
		return files
			+ (int) this.langConflicts.stream().filter(LangConflict::intended).count()
			+ (int) this.soundReplacements.stream().filter(SoundReplacement::intended).count();
	}

	/** Packs completely covered by other packs at this order. */
	public List<PackSummary> coveredPacks() {
		// Status is fixed per result, so the list is only valid at this result's order.
		return this.packs.stream().filter(summary -> summary.status() == PackStatus.COMPLETELY_COVERED).toList();
	}

	/**
	 * Only the two timings change; every other field, lists and maps included, is passed on as the
	 * same reference.
	 */
	public ScanResult withTimes(long scan, long resolve) {
		return new ScanResult(
			this.created, this.order, this.packs, this.fileConflicts, this.langConflicts,
			this.soundReplacements, this.filtered, this.modOverrides, this.pairs, this.markings,
			this.intendedVersion, this.warnings, this.indexes, scan, resolve
		);
	}

	public record PackSummary(
		String id,
		String title,
		PackRole role,
		ScanKind kind,
		boolean approximate,
		boolean hidden,
		int fileCount,
		PackStatus status,
		int wins,
		int losses,
		int intendedWins,
		int intendedLosses,
		int dead,
		/** Identical copies of files also held by another pack (harmless duplicates). */
		int copies,
		int hiddenByFilter,
		int hidesOthers,
		int replacedSoundEvents,
		int intendedSoundEvents,
		int lostSoundEvents,
		/** Conflicts this pack loses to mod packs. */
		int lostToMods,
		int modOverrides,
		/** A saved marking of this pack is violated at this order. */
		boolean againstMarking,
		/** Every file of this pack is an identical copy. */
		boolean onlyCopies,
		Map<String, Integer> winsAgainst,
		Map<String, Integer> losesTo,
		Map<String, Integer> copiesOf,
		Map<String, Integer> modOverridesByOwner,
		@Nullable String modId,
		/** Id of the parent pack this pack was listed under, if any. */
		@Nullable String parentId,
		boolean injected,
		/** Name of the mod that injected this pack, if known. */
		@Nullable String injectedBy
	) {
		/** Identical duplicates, which do no harm. */
		public int harmless() {
			// Harmless duplicates are exactly the identical copies; no other count adds to this.
			return this.copies;
		}

		public @Nullable String modId() {
			return this.modId;
		}

		public @Nullable String parentId() {
			return this.parentId;
		}

		public @Nullable String injectedBy() {
			return this.injectedBy;
		}
	}

	/** A file held by more than one pack. */
	public record FileConflict(
		String location,
		FileKind kind,
		String winner,
		/** Packs whose differing copy loses to the winner. */
		List<String> losers,
		/** Identical copies, harmless. */
		List<String> harmless,
		List<String> dead,
		@Nullable String note,
		boolean intended
	) {
		public @Nullable String note() {
			return this.note;
		}
	}

	public record LangConflict(String location, String language, String key, String winner, String winnerText, List<LangLoser> losers, boolean intended) {
	}

	public record LangLoser(String pack, String text) {
	}

	public record SoundReplacement(String event, String pack, List<String> replacedPacks, List<String> lostSounds, boolean intended) {
	}

	public record FilteredFile(String location, String filterPack, List<String> hiddenPacks, boolean intended) {
	}

	public record PairConflict(String upper, String lower, int files, int langKeys, int soundEvents, int filtered,
			boolean intended, int markingIndex, boolean againstMarking) {
		/**
		 * Sum of all four kinds, e.g. 3 files, 2 lang keys, 0 sound events and 1 filtered file
		 * give 6.
		 */
		public int total() {
			return this.files + this.langKeys + this.soundEvents + this.filtered;
		}
	}

	/** How a saved marking fares at this result's order. */
	public enum MarkingStatus {
		WORKS,
		REVERSED,
		PACK_NOT_ACTIVE,
		NO_CONFLICT;

		/**
		 * Lower-case constant name, e.g. PACK_NOT_ACTIVE gives "pack_not_active".
		 */
		public String id() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Resolved state of one {@link IntendedMarking} at this result's order.
	 * @param index the marking's index
	 */
	public record MarkingState(
		int index,
		IntendedMarking marking,
		MarkingStatus status,
		/** The side actually winning. */
		@Nullable String winnerPack,
		@Nullable String loserPack,
		/** Number of items backing this marking. */
		int items
	) {
		public @Nullable String winnerPack() {
			return this.winnerPack;
		}

		public @Nullable String loserPack() {
			return this.loserPack;
		}
	}

	public enum OverrideType { FILE, LANG_KEY, SOUND_EVENT }

	public record ModOverride(String pack, String location, String target, String ownerKey, String ownerName, OverrideType type, boolean reversed, int count) {
	}
}
