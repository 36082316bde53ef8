// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.RepositorySource: finds packs for a repository.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
