// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.MultiPackResourceManager: a resource manager over a pack list.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final List<PackResources> packs;

    /**
     * The type is ignored; Minecraft's manager uses it to index resources per namespace.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Stream<PackResources> listPacks() {
        return this.packs.stream();
    }

    @Override
    public void close() {
        this.packs.forEach(PackResources::close);
    }
}
