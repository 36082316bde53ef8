/*
 * Builds a game folder with four packs, an options.txt pack order and a client config, then starts
 * PackscopeExample on it and drives its screens. Screens are rendered into a GuiGraphics that
 * records every draw, and controls are found by their drawn text or sprite and clicked at those
 * positions. The call order is fixed: construct, start(), then open a screen; every open and click
 * settles afterwards by finishing scans and rendering. await() instead runs the client's queued
 * tasks until a condition holds.
 */
package com.selberio.packscope.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.example.PackscopeExample;

import io.github.fishstiz.packed_packs.screen.PackedPacksScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.GuiGraphics.Kind;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

/**
 * A game folder with four packs, top-first: "Top pack with a very long name" (folder), mid (folder), low.zip,
 * gone (folder). All four have stone.png: a real PNG at the top, broken bytes in mid, a too-big header in low,
 * a real PNG in gone. mid and low share dirt.png, top and mid a language key; low alone has gravel.png.
 */
final class Game {
    /**
     * On the pack screen this title is drawn shortened, so tests click it as "Top pack with a very
     * ...".
     */
    static final String TOP = "Top pack with a very long name";
    /**
     * A path inside a pack, not a "minecraft:" location as the detail screen shows it.
     */
    static final String STONE = "assets/minecraft/textures/block/stone.png";

    final Path dir;
    /**
     * Set only by start(); mc() and everything that renders need it.
     */
    PackscopeExample example;

    /**
     * Each config line is written as one line of packscope-client.toml; with none, the file holds
     * only a newline.
     */
    Game(Path dir, String... configLines) {
        this.dir = dir;
        try {
            Path packs = dir.resolve("resourcepacks");
            folder(packs.resolve(TOP), STONE, png(16), "assets/minecraft/lang/en_us.json", json("Top stone"));
            folder(packs.resolve("mid"), STONE, "broken".getBytes(), "assets/minecraft/textures/block/dirt.png", png(8),
                    "assets/minecraft/lang/en_us.json", json("Mid stone"));
            folder(packs.resolve("gone"), STONE, png(4));
            byte[] big = png(16);
            big[18] = 0x10; // width 16 + 4096
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(packs.resolve("low.zip")))) {
                zip(zip, "pack.mcmeta", mcmeta());
                zip(zip, STONE, big);
                zip(zip, "assets/minecraft/textures/block/dirt.png", png(2));
                zip(zip, "assets/minecraft/textures/block/gravel.png", png(2));
            }
            // Minecraft lists enabled packs bottom-first, so the top pack comes last and gone sits
            // just above the built-in packs.
            Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"mod_resources\",\"file/gone\","
                    + "\"file/low.zip\",\"file/mid\",\"file/" + TOP + "\"]\n");
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/packscope-client.toml"), String.join("\n", configLines) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Game start() {
        // The startup callback is left empty; finish() then waits for the work begun at start.
        example = PackscopeExample.start(dir, s -> { });
        example.finish();
        return this;
    }

    Minecraft mc() {
        return example.minecraft;
    }

    /** Opens the screen and waits for its scans. */
    <S extends Screen> S open(S screen) {
        mc().setScreen(screen);
        settle();
        return screen;
    }

    PackSelectionScreen packScreen() {
        return open(new PackSelectionScreen(mc().getResourcePackRepository(), r -> { }, dir.resolve("resourcepacks"),
                Component.literal("Select Resource Packs")));
    }

    /** Waits for the scans started so far and shows their results. */
    void settle() {
        for (int i = 0; i < 2; i++) {
            example.finish();
            render(0, 0);
        }
    }

    /** Runs the client's tasks until the condition holds (at most five seconds). */
    void await(BooleanSupplier condition) {
        // Deadline of five seconds in nanoseconds. The condition is checked before any task runs,
        // so a condition already true returns at once.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            // On timeout the failure message lists the texts currently drawn.
            assertTrue(System.nanoTime() < end, () -> "timed out on " + texts());
            mc().runTasks();
        }
    }

    /** One frame of the current screen with the mouse at (x, y). */
    List<Drawn> render(int x, int y) {
        // This GuiGraphics records each draw, and drawn() returns those records in drawing order.
        GuiGraphics g = new GuiGraphics();
        mc().screen.render(g, x, y, 0);
        return g.drawn();
    }

    List<String> texts() {
        return texts(render(0, 0), Kind.TEXT);
    }

    /**
     * Used for messages whose end varies, matching only their start.
     */
    boolean shows(String prefix) {
        return texts().stream().anyMatch(t -> t.startsWith(prefix));
    }

    static List<String> texts(List<Drawn> drawn, Kind kind) {
        return drawn.stream().filter(d -> d.kind() == kind).map(Drawn::text).toList();
    }

    static Drawn text(List<Drawn> drawn, String text) {
        // The first exact match wins; the error lists every drawn text, which shows what the
        // screen held.
        return drawn.stream().filter(d -> d.kind() == Kind.TEXT && d.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no \"" + text + "\" in " + texts(drawn, Kind.TEXT)));
    }

    /** The Packscope sprite drawn beside the row title, or null. */
    static Drawn icon(List<Drawn> drawn, String title) {
        Drawn t = text(drawn, title);
        // A sprite counts as the row's icon when it is in the packscope namespace and its top lies
        // within one pixel of the title's top.
        return drawn.stream().filter(d -> d.kind() == Kind.SPRITE && d.location().getNamespace().equals("packscope")
                && Math.abs(d.y() - t.y()) <= 1).findFirst().orElse(null);
    }

    static String look(List<Drawn> drawn, String title) {
        Drawn icon = icon(drawn, title);
        // Gives the sprite path, such as "status/wins", or null when the row has no icon.
        return icon == null ? null : icon.location().getPath();
    }

    /** Clicks the middle of the first drawn text equal to the given one. */
    void click(String text) {
        Drawn d = text(render(0, 0), text);
        // x is the text's horizontal middle and y four pixels below its top, inside the line of
        // text.
        mc().screen.mouseClicked(d.x() + d.width() / 2.0, d.y() + 4, 0);
        settle();
    }

    void clickIcon(String title) {
        Drawn d = icon(render(0, 0), title);
        // Clicks four pixels into the icon from its top left corner.
        mc().screen.mouseClicked(d.x() + 4, d.y() + 4, 0);
        settle();
    }

    /** Right-clicks a Packed Packs entry and reads the context menu. */
    List<String> contextMenu(String title) {
        Drawn d = text(render(0, 0), title);
        // Button 1 is the right button, clicked at the title's left edge; the current screen must
        // be a PackedPacksScreen for the cast below.
        mc().screen.mouseClicked(d.x(), d.y() + 4, 1);
        return ((PackedPacksScreen) mc().screen).contextMenu().stream().map(i -> i.label().getString()).toList();
    }

    /** Clicks the search box and types; a backspace erases. */
    void type(String chars) {
        // The search box is found by its text-field sprite and clicked to focus it; typing adds to
        // any text already there.
        Drawn box = render(0, 0).stream().filter(d -> d.kind() == Kind.SPRITE
                && d.location().getPath().startsWith("widget/text_field")).findFirst().orElseThrow();
        mc().screen.mouseClicked(box.x() + 4, box.y() + 4, 0);
        for (char c : chars.toCharArray()) {
            if (c == '\b') {
                // Key code 259 is sent for each backspace character.
                mc().screen.keyPressed(259, 0, 0);
            } else {
                mc().screen.charTyped(c, 0);
            }
        }
    }

    String read(String path) {
        try {
            return Files.readString(dir.resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void folder(Path root, Object... pathsAndBytes) throws IOException {
        Files.createDirectories(root);
        // pack.mcmeta is written first, then each path and byte-array pair; missing parent folders
        // are created.
        Files.write(root.resolve("pack.mcmeta"), mcmeta());
        for (int i = 0; i < pathsAndBytes.length; i += 2) {
            Path p = root.resolve((String) pathsAndBytes[i]);
            Files.createDirectories(p.getParent());
            Files.write(p, (byte[]) pathsAndBytes[i + 1]);
        }
    }

    private static void zip(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static byte[] mcmeta() {
        // Every pack in the folder gets this same metadata.
        return "{\"pack\":{\"pack_format\":34,\"description\":\"test\"}}".getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(String stone) {
        // A language file with the single key block.minecraft.stone; the top pack and mid give it
        // different texts.
        return ("{\"block.minecraft.stone\":\"" + stone + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of size by size pixels, encoded as PNG by ImageIO.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
