// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.packs.TransferableSelectionList: one of the pack screen's two lists, with its PackEntry rows (PackEntryMixin woven in).
package net.minecraft.client.gui.screens.packs;

import com.selberio.packscope.mixin.PackEntryMixin;
import com.selberio.packscope.mixin.TransferableSelectionListAccessor;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The game's list also handles keys: Enter or Space selects or unselects the chosen row, and Shift
 * with an arrow key moves it. This stub has no key handling.
 */
public class TransferableSelectionList extends AbstractSelectionList<TransferableSelectionList.PackEntry>
        implements TransferableSelectionListAccessor {
    final PackSelectionScreen screen;
    private final Component title;

    public TransferableSelectionList(Minecraft minecraft, PackSelectionScreen screen, int width, int height, Component title) {
        super(minecraft, width, height, 33, 36);
        this.screen = screen;
        this.title = title;
        setRenderHeader(true, (int) (9.0F * 1.5F));
    }

    @Override
    protected void renderHeader(GuiGraphics guiGraphics, int x, int y) {
        // The game draws this title underlined and bold; this stub draws it plain.
        guiGraphics.drawString(minecraft.font, title, getX() + width / 2 - minecraft.font.width(title) / 2,
                Math.min(getY() + 3, y), 0xFFFFFFFF, false);
    }

    @Override
    public int getRowWidth() {
        return width - 4;
    }

    @Override
    protected int getScrollbarPosition() {
        return getRight() - 6;
    }

    @Override
    public PackSelectionScreen packscope$getScreen() {
        return screen;
    }

    public static class PackEntry extends AbstractSelectionList.Entry<PackEntry> {
        private static final ResourceLocation SELECT = ResourceLocation.withDefaultNamespace("transferable_list/select");
        private static final ResourceLocation UNSELECT = ResourceLocation.withDefaultNamespace("transferable_list/unselect");
        private static final ResourceLocation MOVE_UP = ResourceLocation.withDefaultNamespace("transferable_list/move_up");
        private static final ResourceLocation MOVE_DOWN = ResourceLocation.withDefaultNamespace("transferable_list/move_down");
        private static final int MAX_WIDTH = 157;
        private static final Component INCOMPATIBLE_TITLE = Component.translatable("pack.incompatible");

        protected final Minecraft minecraft;
        private final PackSelectionModel.Entry pack;
        private final TransferableSelectionList parent;
        // Not final: PackEntryMixin replaces them (@Mutable).
        private FormattedCharSequence nameDisplayCache;
        private FormattedCharSequence incompatibleNameDisplayCache;
        /** Mixin's weaving: the project's PackEntryMixin, run against this entry. */
        private final PackEntryMixin mixin = new Woven();

        private static final class Woven extends PackEntryMixin {
        }

        public PackEntry(Minecraft minecraft, TransferableSelectionList parent, PackSelectionModel.Entry pack) {
            this.minecraft = minecraft;
            this.pack = pack;
            this.parent = parent;
            this.nameDisplayCache = cacheName(minecraft, pack.getTitle());
            this.incompatibleNameDisplayCache = cacheName(minecraft, INCOMPATIBLE_TITLE);
            Weaving.inject(this, mixin, "<init>", "TAIL", false, minecraft, parent, pack);
        }

        private static FormattedCharSequence cacheName(Minecraft minecraft, Component name) {
            Font font = minecraft.font;
            if (font.width(name) > MAX_WIDTH) {
                FormattedText cut = FormattedText.composite(
                        font.substrByWidth(name, MAX_WIDTH - font.width("...")), FormattedText.of("..."));
                return Language.getInstance().getVisualOrder(cut);
            }
            return name.getVisualOrderText();
        }

        public String getPackId() {
            return pack.getId();
        }

        private boolean showHoverOverlay() {
            return !pack.isFixedPosition() || !pack.isRequired();
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            guiGraphics.blit(pack.getIconTexture(), left, top, 0.0F, 0.0F, 32, 32, 32, 32);
            // The game also shows this overlay in touchscreen mode and for the chosen row of a
            // focused list; here only hovering shows it.
            if (showHoverOverlay() && hovering) {
                guiGraphics.fill(left, top, left + 32, top + 32, 0xA0909090);
                int x = mouseX - left;
                int y = mouseY - top;
                if (pack.canSelect()) {
                    guiGraphics.blitSprite(SELECT, left, top, 32, 32);
                }
                if (pack.canUnselect()) {
                    guiGraphics.blitSprite(UNSELECT, left, top, 32, 32);
                }
                if (pack.canMoveUp() && x > 16 && y < 16) {
                    guiGraphics.blitSprite(MOVE_UP, left, top, 32, 32);
                }
                if (pack.canMoveDown() && x > 16 && y > 16) {
                    guiGraphics.blitSprite(MOVE_DOWN, left, top, 32, 32);
                }
            }
            // The game also draws the pack's description under the name and marks an incompatible
            // pack in red with the incompatible title; this stub draws only the name.
            guiGraphics.drawString(minecraft.font, nameDisplayCache, left + 32 + 2, top + 1, 0xFFFFFFFF);
            Weaving.inject(this, mixin, "render", "TAIL", false,
                    guiGraphics, index, top, left, width, height, mouseX, mouseY, hovering, partialTick);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            CallbackInfo ci = Weaving.inject(this, mixin, "mouseClicked", "HEAD", true, mouseX, mouseY, button);
            if (ci.isCancelled()) {
                return ((CallbackInfoReturnable<?>) ci).getReturnValueZ();
            }
            double x = mouseX - parent.getRowLeft();
            double y = mouseY - parent.getRowTop(parent.children().indexOf(this));
            if (showHoverOverlay() && x <= 32.0) {
                // The game asks for confirmation before selecting an incompatible pack; this stub
                // selects it at once.
                if (pack.canSelect()) {
                    pack.select();
                    return true;
                }
                if (x < 16.0 && pack.canUnselect()) {
                    pack.unselect();
                    return true;
                }
                if (x > 16.0 && y < 16.0 && pack.canMoveUp()) {
                    pack.moveUp();
                    return true;
                }
                if (x > 16.0 && y > 16.0 && pack.canMoveDown()) {
                    pack.moveDown();
                    return true;
                }
            }
            return false;
        }
    }
}
