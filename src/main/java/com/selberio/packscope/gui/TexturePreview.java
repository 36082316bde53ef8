package com.selberio.packscope.gui;

import com.selberio.packscope.core.PackFiles;
import com.selberio.packscope.core.PackIndex;
import com.selberio.packscope.core.PackRef;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.gui.model.Names;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preview of one in-pack resource as each pack that contains it provides it,
 * side by side.
 *
 * <p>Each slot owns its own decoded texture, registered under a throwaway
 * {@code packscope:preview/N} id. Decoding happens off-thread; GPU
 * registration on the render thread. Images larger than
 * {@value #MAX_SIZE}&times;{@value #MAX_SIZE} px are not decoded and become a
 * {@link State#TOO_BIG} label instead.</p>
 */
public final class TexturePreview {

    private static final Logger LOG = LoggerFactory.getLogger("Packscope");

    /** Longest side that is still decoded; above that: a label. */
    public static final int MAX_SIZE = 1024;

    /**
     * Horizontal space between slots. The pack name under a slot may run into it.
     */
    static final int GAP = 8;
    /** Caption above the slots: the pointed-at file, once. */
    static final int LABEL_HEIGHT = 11;

    /** Numbers the registered preview textures. */
    private static int counter;

    /** A slot's status. */
    public enum State {LOADING, OK, TOO_BIG, BROKEN, MISSING}

    /** One pack's answer for the shown resource. */
    public static final class Slot {

        final String packId;
        final String title;
        /** Volatile: set from the background decode and the render thread
         *  while the renderer reads it per frame. */
        volatile State state = State.LOADING;
        /**
         * Set only once upload has registered the texture. It stays null for every other state.
         */
        @Nullable ResourceLocation texture;
        int texW;
        int texH;
        /** Frame size: animation strips are drawn as one frame. */
        int frameW;
        int frameH;

        Slot(String packId, String title) {
            this.packId = packId;
            this.title = title;
        }

        public State state() { return state; }
        public String packId() { return packId; }
        /** The frame size the renderer draws (animation strips: one frame). */
        public int frameWidth() { return frameW; }
        public int frameHeight() { return frameH; }
    }

    /** A frame decoded off-thread; {@code image} is owned from there on. */
    private record Decoded(NativeImage image, int frameW, int frameH) {}

    @Nullable private String location;
    private final List<Slot> slots = new ArrayList<>();

    /** Bumped per {@link #show}/{@link #close}; stale decode results are dropped. */
    private int generation;

    @Nullable
    public String location() {
        return location;
    }

    public List<Slot> slots() {
        return slots;
    }

    /**
     * Points the preview at an in-pack resource path (e.g.
     * {@code assets/minecraft/textures/item/diamond.png}) and kicks off the
     * decodes. A no-op when already pointed there; null or no result clears.
     * Mutates screen state: render-thread-only.
     */
    public void show(@Nullable ScanResult scan, @Nullable String loc) {
        if (loc != null && loc.equals(location)) {
            return;
        }
        // close() clears location, so the new location must be set after it.
        close();
        location = loc;
        if (scan == null || loc == null) {
            return;
        }
        // Taken after close() has bumped it, so only decodes started here count as current.
        int gen = generation;
        Minecraft mc = Minecraft.getInstance();
        // Slots follow the pack order, and render highlights slot 0 as the winner.
        for (PackRef ref : scan.order().packs()) {
            PackIndex index = scan.indexes().get(ref.id());
            if (index == null || !index.files().containsKey(loc)) {
                continue; // this pack does not contain the file
            }
            Slot slot = new Slot(ref.id(), ref.title());
            slots.add(slot);
            // The continuation hops back to the render thread, because upload touches the texture
            // manager and generation.
            CompletableFuture.supplyAsync(() -> decode(ref, index, loc, slot), Util.backgroundExecutor())
                    .whenComplete((d, e) -> mc.execute(() -> upload(gen, slot, d, e)));
        }
    }

    /** Background part: bytes out of the pack, PNG header, decode. Never touches the GPU. */
    @Nullable
    private static Decoded decode(PackRef ref, PackIndex index, String loc, Slot slot) {
        NativeImage image = null;
        try {
            byte[] png = PackFiles.read(ref, index, loc);
            // A null read counts as MISSING, not BROKEN.
            if (png == null) {
                slot.state = State.MISSING;
                return null;
            }
            // The size from the header first, so oversized images are never decoded.
            int[] size = pngSize(png);
            if (size == null) {
                slot.state = State.BROKEN;
                return null;
            }
            if (size[0] > MAX_SIZE || size[1] > MAX_SIZE) {
                // The header size is kept so the TOO_BIG label can show it.
                slot.texW = size[0];
                slot.texH = size[1];
                slot.state = State.TOO_BIG;
                return null;
            }
            image = NativeImage.read(png);
            int[] frame = {image.getWidth(), image.getHeight()};
            // The mcmeta is read only when the index lists it. Otherwise the whole image is one
            // frame.
            byte[] meta = index.files().containsKey(loc + ".mcmeta")
                    ? PackFiles.read(ref, index, loc + ".mcmeta") : null;
            if (meta != null) {
                frame = frameSize(meta, image.getWidth(), image.getHeight());
            }
            return new Decoded(image, frame[0], frame[1]);
        } catch (Exception | LinkageError e) {
            // A broken preview marks only its slot; an image decoded before the failure is closed.
            if (image != null) {
                image.close();
            }
            LOG.debug("Packscope: preview of {} in {} failed", loc, ref.id(), e);
            slot.state = State.BROKEN;
            return null;
        }
    }

    /** Width&times;height from the PNG header, null when it does not answer like one. */
    @Nullable
    static int[] pngSize(byte[] b) {
        // At least 24 bytes are needed: the 8-byte signature, the 4-byte chunk length and the
        // 4-byte IHDR tag, then width and height.
        if (b.length < 24 || (b[0] & 0xFF) != 0x89 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') {
            return null;
        }
        // Width and height are big-endian at offsets 16 and 20. For example, bytes 00 00 00 10
        // give 16.
        int w = (b[16] & 0xFF) << 24 | (b[17] & 0xFF) << 16 | (b[18] & 0xFF) << 8 | (b[19] & 0xFF);
        int h = (b[20] & 0xFF) << 24 | (b[21] & 0xFF) << 16 | (b[22] & 0xFF) << 8 | (b[23] & 0xFF);
        // Zero, and values with the top bit set (negative as int), count as not a PNG.
        return w > 0 && h > 0 ? new int[]{w, h} : null;
    }

    /** Animation strips only: the frame size from the mcmeta; everything else is one frame. */
    static int[] frameSize(byte[] mcmeta, int w, int h) {
        try {
            JsonObject root = JsonParser.parseString(new String(mcmeta, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!root.has("animation") || !root.get("animation").isJsonObject()) {
                return new int[]{w, h};
            }
            JsonObject anim = root.getAsJsonObject("animation");
            // -1 marks an absent key. Only positive values count as set.
            int fw = anim.has("width") ? anim.get("width").getAsInt() : -1;
            int fh = anim.has("height") ? anim.get("height").getAsInt() : -1;
            int[] f;
            if (fw > 0) {
                // If only width is set, the height is the full image. For example, width 8 on a
                // 16x64 image gives 8x64.
                f = new int[]{fw, fh > 0 ? fh : h};
            } else if (fh > 0) {
                f = new int[]{w, fh};
            } else {
                // Neither set: square frames of the shorter side.
                f = new int[]{Math.min(w, h), Math.min(w, h)};
            }
            // Clamped to the image, so the blit never samples outside the texture.
            return new int[]{Math.min(f[0], w), Math.min(f[1], h)};
        } catch (RuntimeException e) {
            return new int[]{w, h};
        }
    }

    /** Render-thread part: GPU upload, or drop if the preview moved on in between. */
    private void upload(int gen, Slot slot, @Nullable Decoded d, @Nullable Throwable e) {
        // A null result with no exception means decode has already set the slot's state.
        if (d == null) {
            if (e != null) {
                slot.state = State.BROKEN;
            }
            return;
        }
        // The preview moved on while decoding. Nothing else owns the image, so it is closed here.
        if (gen != generation) {
            d.image().close(); // owned from the background part on
            return;
        }
        try {
            // counter++ makes every registration unique, even when the same file is shown again.
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("packscope", "preview/" + counter++);
            DynamicTexture tex = new DynamicTexture(d.image());
            Minecraft.getInstance().getTextureManager().register(loc, tex);
            slot.texture = loc;
            slot.texW = d.image().getWidth();
            slot.texH = d.image().getHeight();
            slot.frameW = d.frameW();
            slot.frameH = d.frameH();
            // State is written last, so a frame that sees OK also sees the texture and sizes.
            slot.state = State.OK;
        } catch (RuntimeException ex) {
            d.image().close();
            slot.state = State.BROKEN;
        }
    }

    /** Drops all slots and their registered textures. */
    public void close() {
        // Bumped first, so results still in flight are dropped by upload.
        generation++;
        for (Slot s : slots) {
            if (s.texture != null) {
                Minecraft.getInstance().getTextureManager().release(s.texture);
            }
            s.texture = null; // the guard in upload() covers results still in flight
        }
        slots.clear();
        location = null;
    }

    /** Total height for a cell size: caption, cells and the pack names below them. */
    public static int height(int size) {
        // Caption row, cell, name row and 4 px padding. For example, size 64 gives 64 + 22 + 4 =
        // 90.
        return size + 2 * LABEL_HEIGHT + 4;
    }

    /**
     * Draws the slots from {@code (x, y)} (top edge); the caption line counts
     * toward the height.
     *
     * @param size the target cell size in px
     */
    public void render(GuiGraphics g, Font font, int x, int y, int width, int size) {
        if (location == null) {
            return;
        }
        g.drawString(font, Component.translatable("packscope.preview.title", location),
                x, y, 0xFFC0C0C0, false);
        int top = y + LABEL_HEIGHT;
        // Slots are at least 56 px wide; what does not fit in one row is counted.
        int slotW = Math.max(size, 56);
        // The last slot needs no trailing gap, hence width + GAP. For example, width 200 and slotW
        // 56 give 208 / 64 = 3. It is at least 1 on narrow widths.
        int perRow = Math.max(1, (width + GAP) / (slotW + GAP));
        int cx = x;
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            // The rest is counted once, in place of the first slot that does not fit. For example,
            // 5 slots at 3 per row show 2 more.
            if (i >= perRow) {
                g.drawString(font, Component.translatable(KEY_MORE, slots.size() - perRow),
                        cx, top + size / 2, 0xFFA0A0A0, false);
                break;
            }
            boolean winner = i == 0; // the first pack in the order is highlighted
            if (winner) {
                g.renderOutline(cx - 1, top - 1, slotW + 2, size + 2, 0xFF55FF55);
            }
            g.fill(cx, top, cx + slotW, top + size, 0xFF1A1A1A);
            switch (s.state) {
                case LOADING -> centered(g, font, Component.translatable(KEY_LOADING), cx, top, slotW, size);
                case OK -> {
                    // One frame, scaled to fit the cell and centered.
                    float scale = (float) size / Math.max(s.frameW, s.frameH);
                    int dw = Math.max(1, Math.round(s.frameW * scale));
                    int dh = Math.max(1, Math.round(s.frameH * scale));
                    int dx = cx + (slotW - dw) / 2;
                    int dy = top + (size - dh) / 2;
                    // UVs start at 0,0 and cover one frame out of the full texture size, so only
                    // the first frame shows.
                    g.blit(s.texture, dx, dy, dw, dh, 0.0F, 0.0F, s.frameW, s.frameH, s.texW, s.texH);
                }
                case TOO_BIG -> centered(g, font,
                        Component.translatable(KEY_TOO_BIG, s.texW, s.texH), cx, top, slotW, size);
                case BROKEN -> centered(g, font, Component.translatable(KEY_BROKEN), cx, top, slotW, size);
                case MISSING -> centered(g, font, Component.translatable(KEY_MISSING), cx, top, slotW, size);
            }
            Component name = Component.literal(Names.shorten(s.title, 30))
                    .withColor(winner ? 0x55FF55 : 0xA0A0A0);
            // The name may use the gap to the next slot, minus 2 px.
            g.drawString(font, Texts.cut(font, name, slotW + GAP - 2), cx, top + size + 2, 0xFFFFFFFF, false);
            cx += slotW + GAP;
        }
    }

    private static final String KEY_LOADING = "packscope.preview.loading";
    private static final String KEY_MISSING = "packscope.preview.missing";
    private static final String KEY_TOO_BIG = "packscope.preview.too_big";
    private static final String KEY_BROKEN = "packscope.preview.broken";
    private static final String KEY_MORE = "packscope.preview.more";

    private static void centered(GuiGraphics g, Font font, Component c, int x, int y, int w, int h) {
        // A 1 px inset each side. (h - 8) / 2 centers 8 px text vertically.
        g.drawString(font, Texts.cut(font, c, w - 2), x + 1, y + (h - 8) / 2, 0xFFA0A0A0, false);
    }

}
