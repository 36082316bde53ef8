package com.selberio.packscope.neoforge;

import com.selberio.packscope.core.ModNames;

import net.neoforged.fml.ModList;

/** Resolves mod names through NeoForge's mod list. */
public final class NeoForgeModNames implements ModNames {

    @Override
    public String modIdForPack(String packId) {
        // Mod resource pack ids look like "mod/<modid>[,<modid>...]"; the first id counts.
        if (!packId.startsWith("mod/")) {
            return null;
        }
        // "mod/alpha,beta" gives "alpha". A bare "mod/" or "mod/,beta" leaves an empty first id
        // and gives null.
        String ids = packId.substring("mod/".length());
        int comma = ids.indexOf(',');
        String first = comma < 0 ? ids : ids.substring(0, comma);
        return first.isEmpty() ? null : first;
    }

    @Override
    public String modIdForClass(Class<?> type) {
        // NeoForge loads mods as Java modules; the module name identifies the mod file,
        // whose mod id is the first one declared there.
        String module = type.getModule().getName();
        // Classes in the unnamed module have no module name, so they cannot be matched to a mod
        // file.
        if (module == null) {
            return null;
        }
        for (var file : ModList.get().getModFiles()) {
            if (module.equals(file.moduleName()) && !file.getMods().isEmpty()) {
                return file.getMods().get(0).getModId();
            }
        }
        return null;
    }

    @Override
    public String modName(String modId) {
        // Unknown ids fall back to the id itself.
        return ModList.get().getModContainerById(modId)
            .map(c -> c.getModInfo().getDisplayName())
            .orElse(modId);
    }
}
