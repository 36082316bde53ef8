// The start: does the host's part (what Minecraft, NeoForge and Packed Packs do) for Packscope on the
// stand-ins in stubs/, then runs the client commands typed on standard input.
package com.selberio.packscope.example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selberio.packscope.Packscope;
import com.selberio.packscope.PackscopeClient;
import com.selberio.packscope.neoforge.PackscopeNeoForge;

import io.github.fishstiz.packed_packs.PackedPacks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PackscopeExample {

    public final Minecraft minecraft;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> out;

    private PackscopeExample(Path gameDir, Consumer<String> out) {
        this.out = out;
        FMLPaths.loadAbsolutePaths(gameDir);
        ModList.fromGameFolder(gameDir);
        minecraft = new Minecraft(gameDir);
        minecraft.gui.getChat().setPrinter(out);
    }

    /** Builds the client over the game folder and starts the mod as NeoForge and Packed Packs do. */
    public static PackscopeExample start(Path gameDir, Consumer<String> out) {
        PackscopeExample example = new PackscopeExample(gameDir.toAbsolutePath().normalize(), out);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = ModList.get().getModContainerById(Packscope.MODID).orElseThrow();
        new Packscope(modBus, container);
        new PackscopeClient(modBus, container);
        container.getConfig(ModConfig.Type.CLIENT).load();
        PackedPacks.loadInitializers();

        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(example.dispatcher));
        for (ResourceManagerReloadListener listener : reload.listeners()) {
            listener.onResourceManagerReload(example.minecraft.getResourceManager());
        }
        example.minecraft.runTasks();
        return example;
    }

    /** Runs one chat line: a command as the chat screen sends it; then the client thread's tasks. */
    public void command(String line) {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), new CommandSourceStack());
            } catch (CommandSyntaxException e) {
                out.accept(e.getMessage());
            }
        }
        minecraft.runTasks();
    }

    /** Waits for the scans started so far (the scan thread runs its work in order) and runs their tasks. */
    public void finish() {
        PackscopeNeoForge.get().service().clearDynamicCache().join();
        minecraft.runTasks();
    }

    public static void main(String[] args) throws Exception {
        PackscopeExample example = start(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            example.command(line.trim());
        }
        example.finish();
        System.exit(0);
    }
}
