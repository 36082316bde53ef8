package com.selberio.packscope.core;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A pack as the scanner sees it. {@link #path()} is absent when no filesystem
 * path is known; such packs are read through their {@link PackContent.Opener}.
 *
 * <p>{@code injected} marks packs injected by another source, named by
 * {@code injectedBy}.
 */
public record PackRef(String id, String title, PackRole role, ScanKind kind, @Nullable Path path,
                      List<String> overlays, @Nullable String modId, @Nullable String modName,
                      @Nullable String parentId, @Nullable PackContent.Opener opener, boolean hidden,
                      boolean injected, @Nullable String injectedBy) {

    /**
     * Only overlays is copied; the other components are kept as passed.
     */
    public PackRef {
        overlays = List.copyOf(overlays);
    }

    /** Not an injected pack. */
    public PackRef(String id, String title, PackRole role, ScanKind kind, @Nullable Path path,
                   List<String> overlays, @Nullable String modId, @Nullable String modName,
                   @Nullable String parentId, @Nullable PackContent.Opener opener, boolean hidden) {
        // A non-injected pack never has an injector name.
        this(id, title, role, kind, path, overlays, modId, modName, parentId, opener, hidden, false, null);
    }

    /** Not hidden either. */
    public PackRef(String id, String title, PackRole role, ScanKind kind, @Nullable Path path,
                   List<String> overlays, @Nullable String modId, @Nullable String modName,
                   @Nullable String parentId, @Nullable PackContent.Opener opener) {
        this(id, title, role, kind, path, overlays, modId, modName, parentId, opener, false);
    }

    public boolean isResourcePack() {
        return role == PackRole.RESOURCE_PACK;
    }

    /** The owner's display name: Minecraft for vanilla, else the mod name, else the pack title. */
    public String ownerName() {
        // Vanilla is checked first, so a vanilla pack's mod name is ignored.
        if (role == PackRole.VANILLA) {
            return "Minecraft";
        }
        if (modName != null) {
            return modName;
        }
        // Falls back to the title while ownerKey falls back to the id, so a pack with a mod name
        // but no mod id gets its name from the mod but its key from the pack.
        return title;
    }

    /** The owner key: {@code minecraft} for vanilla, else the mod id, else the pack id. */
    public String ownerKey() {
        if (role == PackRole.VANILLA) {
            return "minecraft";
        }
        if (modId != null) {
            return modId;
        }
        return id;
    }

    @Override
    @Nullable
    public Path path() {
        return path;
    }

    @Override
    @Nullable
    public String modId() {
        return modId;
    }

    @Override
    @Nullable
    public String modName() {
        return modName;
    }

    @Override
    @Nullable
    public String parentId() {
        return parentId;
    }

    @Override
    @Nullable
    public PackContent.Opener opener() {
        return opener;
    }

    @Override
    @Nullable
    public String injectedBy() {
        return injectedBy;
    }
}
