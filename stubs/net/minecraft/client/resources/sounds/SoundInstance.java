// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SoundInstance: a sound handed to the sound manager.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
