// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.KnownPack: the id of a pack known to the game.
package net.minecraft.server.packs.repository;

import net.minecraft.SharedConstants;

public record KnownPack(String namespace, String id, String version) {
    public static final String VANILLA_NAMESPACE = "minecraft";

    public static KnownPack vanilla(String id) {
        return new KnownPack(VANILLA_NAMESPACE, id, SharedConstants.getCurrentVersion().getName());
    }
}
