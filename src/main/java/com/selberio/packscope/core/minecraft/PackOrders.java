package com.selberio.packscope.core.minecraft;

import com.selberio.packscope.core.InjectedPacks;
import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackContent;
import com.selberio.packscope.core.PackOrder;
import com.selberio.packscope.core.PackRef;
import com.selberio.packscope.core.PackRole;
import com.selberio.packscope.core.ScanKind;
import com.selberio.packscope.mixin.FileResourcesSupplierAccessor;
import com.selberio.packscope.mixin.PackAccessor;
import com.selberio.packscope.mixin.PathResourcesSupplierAccessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a {@link PackOrder} of {@link PackRef}s, top first, from the pack repository
 * or from a menu order.
 */
public final class PackOrders {
	public static final String MOD_RESOURCES = "mod_resources";

	private PackOrders() {
	}

	/** One selected pack with the id of the pack it was listed under. {@code hidden} is
	 *  always set for the children of mod_resources. */
	public record Entry(Pack pack, @Nullable String parentId, boolean hidden) {
		public @Nullable String parentId() {
			return this.parentId;
		}
	}

	/** Order of the selected packs, with the injected packs inserted. */
	public static PackOrder fromRepository(PackRepository repository, ModNames mods, List<String> languages) {
		List<PackRef> refs = new ArrayList<>();
		for (Entry entry : entries(repository.getSelectedPacks())) {
			refs.add(ref(entry.pack(), entry.parentId(), entry.hidden(), mods));
		}
		// Injected packs come from the live resource stack and are placed among the selected
		// repository packs.
		return new PackOrder(InjectedPacks.insert(refs, InjectedStack.read(repository, mods)), languages);
	}

	/** Flattens the bottom-first selection to top-first order (index 0 = wins). A pack with
	 *  children is replaced by its children, the last child on top. */
	public static List<Entry> entries(Collection<Pack> selectedBottomFirst) {
		// Children may also appear as selected packs themselves; they are skipped there so each
		// shows up once, under its parent.
		Set<Pack> children = new HashSet<>();
		for (Pack pack : selectedBottomFirst) children.addAll(pack.getChildren());
		List<Entry> topFirst = new ArrayList<>();
		for (Pack pack : selectedBottomFirst) { // bottom-first, each top item lands above the earlier ones
			if (children.contains(pack)) continue; // listed through its parent instead
			List<Entry> part = new ArrayList<>();
			if (pack.getChildren().isEmpty()) {
				part.add(new Entry(pack, null, pack.isHidden()));
			} else {
				// Children of mod_resources are always hidden; children of other parents never
				// are, whatever their own isHidden says.
				boolean mods = MOD_RESOURCES.equals(pack.getId());
				for (int i = pack.getChildren().size() - 1; i >= 0; i--) {
					part.add(new Entry(pack.getChildren().get(i), pack.getId(), mods));
				}
			}
			// Prepending puts each later, higher pack on top. E.g. bottom-first [A, B(c1, c2), C]
			// gives top-first [C, c2, c1, A].
			topFirst.addAll(0, part);
		}
		return topFirst;
	}

	public static PackOrder fromTopFirst(List<Pack> topFirst, ModNames mods, List<String> languages) {
		return fromTopFirst(topFirst, Set.of(), mods, languages);
	}

	/** {@code hiddenIds} marks further packs as hidden; no injected packs are inserted. */
	public static PackOrder fromTopFirst(List<Pack> topFirst, Set<String> hiddenIds, ModNames mods, List<String> languages) {
		// No injected packs: the list is empty.
		return fromTopFirst(topFirst, hiddenIds, mods, languages, List.of());
	}

	/** Top-first packs to an order, children expanded, with {@code injected} inserted. */
	public static PackOrder fromTopFirst(List<Pack> topFirst, Set<String> hiddenIds, ModNames mods, List<String> languages,
			List<InjectedPacks.Injected> injected) {
		List<PackRef> refs = new ArrayList<>();
		for (Pack pack : topFirst) {
			List<Pack> ch = pack.getChildren();
			if (ch.isEmpty()) {
				// hiddenIds applies only to packs without children; a child is hidden only when
				// its parent is mod_resources.
				refs.add(ref(pack, null, pack.isHidden() || hiddenIds.contains(pack.getId()), mods));
				continue;
			}
			boolean modPacks = MOD_RESOURCES.equals(pack.getId());
			// The input is top-first, yet children are still walked in reverse so the last child
			// is on top, as in entries.
			for (int i = ch.size() - 1; i >= 0; i--) {
				refs.add(ref(ch.get(i), pack.getId(), modPacks, mods));
			}
		}
		return new PackOrder(InjectedPacks.insert(refs, injected), languages);
	}

	/** Adds the hidden repository packs the menu does not show, next to their repository
	 *  neighbours; the menu's own packs keep their order. */
	public static List<Pack> completeMenuOrder(List<Pack> menuTopFirst, Collection<Pack> repositoryBottomFirst) {
		return completeMenuOrder(menuTopFirst, repositoryBottomFirst, Pack::isHidden);
	}

	/** @param missing which repository packs to add when they are not in the menu */
	public static List<Pack> completeMenuOrder(List<Pack> menuTopFirst, Collection<Pack> repositoryBottomFirst,
			Predicate<Pack> missing) {
		// Children belong to their parent and are never added on their own.
		Set<Pack> children = new HashSet<>();
		for (Pack pack : repositoryBottomFirst) children.addAll(pack.getChildren());
		List<Pack> result = new ArrayList<>(menuTopFirst);
		List<Pack> repo = new ArrayList<>(repositoryBottomFirst);
		// Packs added earlier in this loop count as neighbours for later ones. E.g. repository [V,
		// H, X] bottom-first and menu [X, V] with H missing give [X, H, V].
		for (int i = 0; i < repo.size(); i++) {
			Pack pack = repo.get(i);
			// Presence is checked by Pack equality; packs already in the menu keep their place.
			if (children.contains(pack) || result.contains(pack) || !missing.test(pack)) continue;
			int insertAt = result.size(); // nothing below it: bottom of the stack
			for (int j = i - 1; j >= 0; j--) { // above the nearest lower repository pack already present
				int pos = result.indexOf(repo.get(j));
				if (pos >= 0) {
					// Inserting at the neighbour's index puts the new pack directly above it in
					// top-first order.
					insertAt = pos;
					break;
				}
			}
			result.add(insertAt, pack);
		}
		return result;
	}

	/** Languages the game has loaded: en_us, plus the selected language if it differs. */
	public static List<String> loadedLanguages() {
		Minecraft mc = Minecraft.getInstance();
		String selected = mc.getLanguageManager().getSelected();
		// A null selection, en_us itself, or a code the language manager does not know all leave
		// only en_us.
		if (selected == null || selected.equals("en_us") || mc.getLanguageManager().getLanguage(selected) == null) {
			return List.of("en_us");
		}
		// The selected language is loaded with en_us as fallback.
		return List.of("en_us", selected);
	}

	static PackRef ref(Pack pack, @Nullable String parentId, boolean hidden, ModNames mods) {
		String id = pack.getId();
		String title = pack.getTitle().getString();
		PackAccessor acc = (PackAccessor) pack;
		List<String> overlays = acc.packscope$getMetadata().overlays();
		// Each open creates a fresh PackResources, and the one-argument content owns it, so
		// closing the content closes it.
		PackContent.Opener opener = () -> new PackResourcesContent(pack.open());
		// Checked first: mod_resources children are always MOD and always hidden, whatever hidden
		// was passed.
		if (MOD_RESOURCES.equals(parentId)) {
			String modId = mods.modIdForPack(id);
			return new PackRef(id, title, PackRole.MOD, ScanKind.LOOKUP, null, overlays,
				modId, modId == null ? null : mods.modName(modId), parentId, opener, true);
		}
		if ("vanilla".equals(id)) {
			return new PackRef(id, title, PackRole.VANILLA, ScanKind.LOOKUP, null, overlays,
				null, null, null, opener, hidden);
		}
		Pack.ResourcesSupplier supplier = acc.packscope$getResources();
		if (supplier instanceof FilePackResources.FileResourcesSupplier) {
			// Absolute, normalized paths let the same zip compare equal however it was reached.
			Path path = ((FileResourcesSupplierAccessor) supplier).packscope$getContent()
				.toPath().toAbsolutePath().normalize();
			return new PackRef(id, title, PackRole.RESOURCE_PACK, ScanKind.ZIP, path, overlays,
				null, null, parentId, opener, hidden);
		}
		if (supplier instanceof PathPackResources.PathResourcesSupplier) {
			Path path = ((PathResourcesSupplierAccessor) supplier).packscope$getContent().toAbsolutePath().normalize();
			return new PackRef(id, title, PackRole.RESOURCE_PACK, ScanKind.FOLDER, path, overlays,
				null, null, parentId, opener, hidden);
		}
		// Any other supplier gives no path; its files can only be listed through the opener.
		return new PackRef(id, title, PackRole.RESOURCE_PACK, ScanKind.FALLBACK, null, overlays,
			null, null, parentId, opener, hidden);
	}
}
