// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackType: client assets.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return this.directory;
    }
}
