package com.selberio.packscope;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Packscope's NeoForge mod entry. Intentionally empty; the client side is wired in {@link PackscopeClient}.
 */
@Mod(Packscope.MODID)
public class Packscope {
    /** Packscope's mod id. */
    public static final String MODID = "packscope";
    /** Slf4j logger for mod diagnostics. */
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Runs on both physical sides. Use for common (client-and-server) setup only. */
    public Packscope(IEventBus modEventBus, ModContainer modContainer) {}
}
