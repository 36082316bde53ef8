/*
 * Finds packs that are live in the game's resource manager but have no id in the pack repository,
 * and turns them into pack references. It gathers the repository ids, children included, and the
 * ids of mod_resources and its children. It then describes the whole live stack to
 * InjectedPacks.place, which decides where each pack goes. Each placement for an unknown id
 * becomes an Injected entry whose reference opens the live resources as borrowed content, so
 * scanning never closes them.
 */
package com.selberio.packscope.core.minecraft;

import com.selberio.packscope.core.InjectedPacks;
import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackRef;
import com.selberio.packscope.core.PackRole;
import com.selberio.packscope.core.ScanKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;

/**
 * Reads packs that are live in the resource manager but missing from the pack repository
 * (e.g. KubeJS's virtual pack) and places them with {@link InjectedPacks}.
 */
public final class InjectedStack {
	/** Package prefix of KubeJS classes. */
	static final String KUBEJS_PACKAGE = "dev.latvian.mods.kubejs.";

	private InjectedStack() {
	}

	public static List<InjectedPacks.Injected> read(PackRepository repository, ModNames mods) {
		final List<PackResources> stack;
		// Any runtime failure while reading the live stack gives an empty result, so the order is
		// built without injected packs.
		try {
			stack = Minecraft.getInstance().getResourceManager().listPacks().toList();
		} catch (RuntimeException e) {
			return List.of();
		}

		// Children are counted as known too, so a child pack listed only under its parent is not
		// mistaken for an injected one.
		Set<String> repositoryIds = new HashSet<>();
		for (Pack pack : repository.getAvailablePacks()) {
			repositoryIds.add(pack.getId());
			for (Pack child : pack.getChildren()) repositoryIds.add(child.getId());
		}
		Set<String> modIds = new HashSet<>();
		Pack modResources = repository.getPack(PackOrders.MOD_RESOURCES);
		if (modResources != null) {
			modIds.add(modResources.getId());
			for (Pack child : modResources.getChildren()) modIds.add(child.getId());
		}

		// Every stack entry is recorded, known or not and in stack order, so place sees each
		// unknown pack's known neighbours.
		List<InjectedPacks.StackPack> packs = new ArrayList<>(stack.size());
		Map<String, PackResources> byId = new HashMap<>();
		boolean any = false;
		for (PackResources resources : stack) {
			String id = resources.packId();
			if (!repositoryIds.contains(id)) {
				any = true;
				// If two stack entries share an unknown id, the later one replaces the earlier in
				// this map.
				byId.put(id, resources);
			}
			packs.add(new InjectedPacks.StackPack(id, resources instanceof FilePackResources, isKubeJs(resources)));
		}
		// When every live pack is known, place is skipped entirely.
		if (!any) return List.of();

		List<InjectedPacks.Injected> out = new ArrayList<>();
		for (InjectedPacks.Placement placement : InjectedPacks.place(packs, repositoryIds, modIds)) {
			PackResources resources = byId.get(placement.id());
			// Placements for known packs have no entry here and are dropped.
			if (resources == null) continue;
			out.add(new InjectedPacks.Injected(ref(resources, placement.aboveMods(), mods), placement));
		}
		return out;
	}

	/** Whether the pack comes from KubeJS, by its class or its known-pack namespace. */
	static boolean isKubeJs(PackResources resources) {
		if (resources.getClass().getName().startsWith(KUBEJS_PACKAGE)) return true;
		// A missing known-pack info counts as not KubeJS.
		return resources.knownPackInfo().map(info -> "kubejs".equals(info.namespace())).orElse(false);
	}

	private static PackRef ref(PackResources resources, boolean aboveMods, ModNames mods) {
		String id = resources.packId();
		String title = resources.location().title().getString();
		// A blank display title falls back to the pack id.
		if (title.isBlank()) title = id;
		String modId = injector(resources, mods);
		String modName = modId == null ? null : mods.modName(modId);
		if (aboveMods) {
			// Placed above the mod packs, so it is listed as a resource pack.
			return new PackRef(id, title, PackRole.RESOURCE_PACK, ScanKind.FALLBACK, null, List.of(), null, null, null,
				() -> new PackResourcesContent(resources, false), false, true, modName);
		}
		// Below the mod packs it is listed as a mod: the mod id falls back to the pack id and the
		// mod name to the title. For example, an unattributed pack "extra" gets mod id "extra".
		return new PackRef(id, title, PackRole.MOD, ScanKind.LOOKUP, null, List.of(), modId == null ? id : modId,
			modName == null ? title : modName, null, () -> new PackResourcesContent(resources, false), false, true, modName);
	}

	/** The injecting mod: by the pack's class, else by its known-pack namespace (other than minecraft and neoforge). */
	private static @Nullable String injector(PackResources resources, ModNames mods) {
		// The game's own classes are not attributed by class, so a net.minecraft pack class falls
		// through to the known-pack namespace. For example, namespace "kubejs" yields "kubejs",
		// while "minecraft" or "neoforge" yields null.
		String byClass = resources.getClass().getName().startsWith("net.minecraft.") ? null
			: mods.modIdForClass(resources.getClass());
		if (byClass != null) return byClass;
		return resources.knownPackInfo().map(KnownPack::namespace)
			.filter(ns -> !"minecraft".equals(ns) && !"neoforge".equals(ns))
			.orElse(null);
	}
}
