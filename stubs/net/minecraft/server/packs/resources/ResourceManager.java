// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager: the packs the game's resources come from.
package net.minecraft.server.packs.resources;

import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Stream<PackResources> listPacks();
}
