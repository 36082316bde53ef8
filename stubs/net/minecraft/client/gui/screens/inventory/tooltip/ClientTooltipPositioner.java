// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner: places a tooltip on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipPositioner {
    /** The tooltip's top-left corner as {x, y} (the game returns a JOML Vector2ic). */
    int[] positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
