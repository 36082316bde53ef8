// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: textures registered by id (no GPU).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public TextureManager(ResourceManager resourceManager) {
    }

    /** A texture already registered under the id, if another, is closed. */
    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = this.byPath.remove(path);
        if (texture != null) texture.close();
    }
}
