// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener: told of each resource reload.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
