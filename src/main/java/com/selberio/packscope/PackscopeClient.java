package com.selberio.packscope;

import com.selberio.packscope.neoforge.PackscopeNeoForge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/** Client-only entry point. */
@Mod(value = Packscope.MODID, dist = Dist.CLIENT)
public class PackscopeClient {
    /** Hands the mod event bus and container to {@link PackscopeNeoForge}. */
    public PackscopeClient(IEventBus modEventBus, ModContainer modContainer) {
        // Constructed only on the physical client because of dist = Dist.CLIENT, so client-only
        // classes can be used from here.
        PackscopeNeoForge.init(modEventBus, modContainer);
    }
}
