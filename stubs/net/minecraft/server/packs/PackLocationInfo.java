// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackLocationInfo: a pack's id, title and known-pack info (no PackSource).
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;

public record PackLocationInfo(String id, Component title, Optional<KnownPack> knownPackInfo) {
}
