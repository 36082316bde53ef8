// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting: the legacy colours a Style can take.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA),
    AQUA(0x55FFFF),
    RED(0xFF5555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
