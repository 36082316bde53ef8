// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.LanguageInfo: a known game language.
package net.minecraft.client.resources.language;

public record LanguageInfo(String region, String name, boolean bidirectional) {
}
