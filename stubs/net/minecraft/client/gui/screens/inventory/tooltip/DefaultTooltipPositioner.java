// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner: up and right of the pointer, kept on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

/**
 * Puts a tooltip 12 right and 12 above the pointer, moved to stay on screen.
 */
public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public int[] positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + tooltipWidth > screenWidth) {
            x = Math.max(x - 24 - tooltipWidth, 4);
        }
        if (y + tooltipHeight + 3 > screenHeight) {
            y = screenHeight - tooltipHeight - 3;
        }
        return new int[]{x, y};
    }
}
