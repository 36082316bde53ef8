/*
 * Client-side NeoForge entry point: init builds the single instance around a PackscopeService,
 * registers the config spec and config screen, and adds a reload listener on the mod bus plus
 * command and screen-init listeners on the game bus. The static instance is assigned first because
 * the listeners, the UiPlatform adapter and get() all read it later. Both the reload listener and
 * the /packscope commands go through report(). report() reads the settings and builds the current
 * pack order. It then starts the service's asynchronous scan and hands the outcome back to the
 * game thread for chat output.
 */
package com.selberio.packscope.neoforge;

import com.selberio.packscope.Packscope;
import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackOrder;
import com.selberio.packscope.core.PackscopeService;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.core.minecraft.PackOrders;
import com.selberio.packscope.core.minecraft.ReportReloadListener;
import com.selberio.packscope.gui.HeaderButton;
import com.selberio.packscope.gui.MenuStateHolder;
import com.selberio.packscope.gui.PackscopeUi;
import com.selberio.packscope.gui.UiPlatform;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge glue: wires the platform-neutral services and registers the config, the config screen,
 * the commands, the header button and the client reload listener.
 */
public final class PackscopeNeoForge {

    /**
     * Null until init runs; get() and every registered callback depend on it having been set.
     */
    private static PackscopeNeoForge instance;

    private final PackscopeService service;
    private final ModNames modNames = new NeoForgeModNames();

    /** Name of the intended-conflict rules file in the config folder. */
    public static final String INTENDED_FILE = "packscope-intended.json";

    /**
     * Joins the mod's own version, the game version and NeoForge's version with middle dots, using
     * "?" when no container with id neoforge is found.
     */
    private PackscopeNeoForge(ModContainer container) {
        String versionInfo = "Packscope " + container.getModInfo().getVersion()
            + " \u00b7 Minecraft " + SharedConstants.getCurrentVersion().getName()
            + " \u00b7 NeoForge " + ModList.get().getModContainerById("neoforge")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
        this.service = new PackscopeService(
            FMLPaths.GAMEDIR.get(),
            FMLPaths.CONFIGDIR.get().resolve(INTENDED_FILE),
            versionInfo
        );
        // Loaded once here so the first scan after startup already sees the intended rules; only
        // the rescan command loads them again.
        service.intended().load();
    }

    public static void init(IEventBus modBus, ModContainer container) {
        instance = new PackscopeNeoForge(container);

        container.registerConfig(ModConfig.Type.CLIENT, PackscopeConfig.SPEC);
        // NeoForge's generic screen is built from the registered spec, using the translation keys
        // set in PackscopeConfig.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // The listener receives three callbacks: a settings supplier, a silent report with no
        // rescan and no chat, and clearing the service's dynamic cache; the lambdas read instance
        // when they run, not when they are created.
        modBus.addListener(RegisterClientReloadListenersEvent.class, event ->
            event.registerReloadListener(new ReportReloadListener(
                PackscopeConfig::settings,
                () -> instance.report(false, false),
                () -> instance.service.clearDynamicCache())));

        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, instance::registerCommands);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, PackscopeNeoForge::addHeaderButton);

        // Each adapter method reads instance and the config at call time, so the UI always gets
        // current settings.
        PackscopeUi.install(new UiPlatform() {
            @Override public PackscopeService service() { return instance.service; }
            @Override public PackscopeSettings settings() { return PackscopeConfig.settings(); }
            @Override public ModNames modNames() { return instance.modNames; }
        });
    }

    /** Adds the header button to screens that carry a Packscope menu state. */
    private static void addHeaderButton(ScreenEvent.Init.Post event) {
        // Only screens implementing MenuStateHolder whose state is non-null get the button, so
        // other screens stay untouched.
        if (event.getScreen() instanceof MenuStateHolder holder && holder.packscope$state() != null) {
            event.addListener(new HeaderButton(event.getScreen(), holder.packscope$state()));
        }
    }

    public static PackscopeNeoForge get() {
        return instance;
    }

    public PackscopeService service() {
        return service;
    }

    public ModNames modNames() {
        return modNames;
    }

    // ---- commands ----

    private void registerCommands(RegisterClientCommandsEvent event) {
        // /packscope report scans with the existing caches; /packscope rescan first reloads the
        // intended rules and clears both caches. Both return 1 to the command dispatcher as their
        // success count.
        event.getDispatcher().register(Commands.literal("packscope")
            .then(Commands.literal("report").executes(ctx -> {
                report(false, true);
                return 1;
            }))
            .then(Commands.literal("rescan").executes(ctx -> {
                report(true, true);
                return 1;
            })));
    }

    // ---- scanning ----

    /** The current pack order of the resource pack repository. */
    public PackOrder currentOrder(PackscopeSettings settings) {
        // With allLanguages on, an empty list is passed instead of the languages the game has
        // loaded.
        List<String> languages = settings.allLanguages() ? List.of() : PackOrders.loadedLanguages();
        return PackOrders.fromRepository(Minecraft.getInstance().getResourcePackRepository(), modNames, languages);
    }

    /** Scans the current pack order. Shared by the report listener and the command. */
    public CompletableFuture<PackscopeService.Report> report(boolean rescan, boolean chat) {
        Minecraft mc = Minecraft.getInstance();
        PackscopeSettings settings = PackscopeConfig.settings();
        if (rescan) {
            service.intended().load();
        }
        PackOrder order = currentOrder(settings);
        if (chat) {
            message(Component.translatable(rescan ? "packscope.command.rescan" : "packscope.command.scanning",
                order.resourcePackCount()).withStyle(ChatFormatting.GRAY));
        }
        // Caches are cleared after the start message but before service.report, so the new scan
        // cannot reuse old results.
        if (rescan) {
            service.clearCache();
            PackscopeUi.clearCache();
        }
        CompletableFuture<PackscopeService.Report> future = service.report(order, settings);
        // The completion callback may run on a worker thread, so chat handling is moved onto the
        // game thread with mc.execute. Errors are always logged but shown in chat only when chat
        // is true.
        future.whenComplete((report, error) -> mc.execute(() -> {
            if (error != null) {
                Packscope.LOGGER.error("Packscope: report failed", error);
                if (chat) {
                    message(Component.translatable("packscope.command.failed", rootMessage(error))
                        .withStyle(ChatFormatting.RED));
                }
                return;
            }
            if (chat) {
                ScanResult result = report.result();
                // Placeholders in order: pack count, conflicts, intended conflicts, covered packs
                // and a link to the Markdown report.
                message(Component.translatable("packscope.command.done",
                    order.resourcePackCount(),
                    result.conflictCount(),
                    result.intendedCount(),
                    result.coveredPacks().size(),
                    fileLink(report.markdown())));
            }
        }));
        // The original future is returned, not the whenComplete stage, so callers see the scan
        // outcome itself.
        return future;
    }

    /** The written report file as a clickable chat link that opens it. */
    private static Component fileLink(Path file) {
        // The link text shows only the file name, while the click action and the hover text both
        // use the full path.
        String path = file.toString();
        return Component.literal(file.getFileName().toString())
            .withStyle(style -> style.withUnderlined(true).withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE, path))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal(path))));
    }

    private static void message(Component component) {
        Minecraft mc = Minecraft.getInstance();
        // Without a created gui the message is dropped silently instead of failing.
        if (mc.gui != null) {
            mc.gui.getChat().addMessage(component);
        }
    }

    /** The message of the deepest cause, or its class name if it has none. */
    private static String rootMessage(Throwable error) {
        // For example, a wrapper exception whose cause is an IOException with message "x" yields
        // "x". If the deepest cause has no message, its simple class name is used, such as
        // "NullPointerException".
        Throwable root = error;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }
}
