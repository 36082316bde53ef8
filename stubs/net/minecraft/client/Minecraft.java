// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client over a game folder (packs, language, chat, screens, task queue).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /** STUB: the GUI size screens are opened at. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    @Nullable public Screen screen;
    private final PackRepository resourcePackRepository;
    private final LanguageManager languageManager;
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * STUB: the game starts from its launcher. Reads the pack repository and the {@code lang} line of options.txt
     * (en_us by default) from the game folder, opens the selected packs and becomes the instance.
     */
    public Minecraft(Path gameDir) {
        this.gameDirectory = gameDir.toFile();
        this.resourcePackRepository = PackRepository.fromGameFolder(gameDir);
        this.languageManager = new LanguageManager(readLanguage(gameDir.resolve("options.txt")));
        this.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, resourcePackRepository.openAllSelected());
        this.textureManager = new TextureManager(resourceManager);
        this.gui = new Gui(this);
        instance = this;
    }

    private static String readLanguage(Path options) {
        if (!Files.isRegularFile(options)) {
            return "en_us";
        }
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (line.startsWith("lang:") && !line.substring(5).isBlank()) {
                    return line.substring(5).trim();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "en_us";
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task from any thread; it runs on the thread that calls {@link #runTasks()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** STUB: runs the queued tasks (and those they queue) on the calling thread; returns how many ran. */
    public int runTasks() {
        int n = 0;
        for (Runnable task; (task = tasks.poll()) != null; n++) {
            task.run();
        }
        return n;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }
}
