// Stand-in for Minecraft 1.21.1's net.minecraft.WorldVersion: the game version's name.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
