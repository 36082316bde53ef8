// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.AbstractPackResources: holds the pack's location info.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return this.location;
    }
}
