// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.Pack (with NeoForge's hidden flag and children).
package net.minecraft.server.packs.repository;

import com.selberio.packscope.mixin.PackAccessor;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;

public class Pack implements PackAccessor {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;
    private final List<Pack> children;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this(location, resources, metadata, selectionConfig, List.of());
    }

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig,
            List<Pack> children) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
        this.children = List.copyOf(children);
    }

    public PackLocationInfo location() {
        return this.location;
    }

    public String getId() {
        return this.location.id();
    }

    public Component getTitle() {
        return this.location.title();
    }

    /** A fresh PackResources on every call. */
    public PackResources open() {
        return this.resources.openFull(this.location, this.metadata);
    }

    public boolean isRequired() {
        return this.selectionConfig.required();
    }

    public boolean isFixedPosition() {
        return this.selectionConfig.fixedPosition();
    }

    public Position getDefaultPosition() {
        return this.selectionConfig.defaultPosition();
    }

    public boolean isHidden() {
        return this.metadata.isHidden();
    }

    public List<Pack> getChildren() {
        return this.children;
    }

    public Pack withChildren(List<Pack> children) {
        return new Pack(this.location, this.resources, this.metadata, this.selectionConfig, children);
    }

    public Pack hidden() {
        Metadata hidden = new Metadata(this.metadata.overlays(), true);
        return new Pack(this.location, this.resources, hidden, this.selectionConfig, this.children);
    }

    @Override
    public ResourcesSupplier packscope$getResources() {
        return this.resources;
    }

    @Override
    public Metadata packscope$getMetadata() {
        return this.metadata;
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    /** pack.mcmeta's overlay directories (no description, compatibility or feature flags here). */
    public record Metadata(List<String> overlays, boolean isHidden) {
    }

    /**
     * Only the two values; Minecraft's enum also inserts packs into a list, which PackRepository
     * does by hand here.
     */
    public enum Position {
        TOP,
        BOTTOM
    }
}
