// Stand-in for Minecraft 1.21.1's net.minecraft.SharedConstants: the running game version.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = () -> "1.21.1";

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
