// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.PackRepository, with a STUB builder over a game folder.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class PackRepository {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Resource pack format of 1.21.1, for the overlay ranges in pack.mcmeta. */
    private static final int PACK_FORMAT = 34;
    private static final String MOD_RESOURCES = "mod_resources";
    private static final PackSelectionConfig BUILT_IN = new PackSelectionConfig(true, Pack.Position.BOTTOM, false);

    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /**
     * STUB: the client's repository over a game folder: vanilla (from {@code vanilla/}, else empty), the hidden
     * mod_resources with mod/neoforge and one {@code mod/<folder>} child per folder in {@code mods/}, and one {@code file/<name>} pack per
     * zip or folder in {@code resourcepacks/}; vanilla and mod_resources at the bottom, then options.txt's
     * {@code resourcePacks} list (bottom-first).
     */
    public static PackRepository fromGameFolder(Path gameDir) {
        PackRepository repository = new PackRepository(
            onLoad -> onLoad.accept(vanilla(gameDir.resolve("vanilla"))),
            onLoad -> onLoad.accept(modResources(gameDir.resolve("mods"))),
            onLoad -> filePacks(gameDir.resolve("resourcepacks"), onLoad));
        repository.reload();
        List<String> ids = new ArrayList<>(List.of("vanilla", MOD_RESOURCES));
        ids.addAll(optionsPacks(gameDir.resolve("options.txt")));
        repository.setSelected(ids);
        return repository;
    }

    public void reload() {
        List<String> ids = this.selected.stream().map(Pack::getId).toList();
        Map<String, Pack> found = new TreeMap<>();
        for (RepositorySource source : this.sources) source.loadPacks(pack -> found.put(pack.getId(), pack));
        this.available = Collections.unmodifiableMap(found);
        this.selected = this.rebuildSelected(ids);
    }

    public void setSelected(Collection<String> ids) {
        this.selected = this.rebuildSelected(ids);
    }

    /** The known packs among {@code ids}, in order and once each, with missing required packs added at their side. */
    private List<Pack> rebuildSelected(Collection<String> ids) {
        List<Pack> list = new ArrayList<>();
        for (String id : ids) {
            Pack pack = this.available.get(id);
            if (pack != null && !list.contains(pack)) list.add(pack);
        }
        for (Pack pack : this.available.values()) {
            if (!pack.isRequired() || list.contains(pack)) continue;
            // Required packs go to the very bottom or top; Minecraft's Position.insert also steps
            // past packs with a fixed position.
            if (pack.getDefaultPosition() == Pack.Position.BOTTOM) list.add(0, pack);
            else list.add(pack);
        }
        return List.copyOf(list);
    }

    public Collection<Pack> getAvailablePacks() {
        return this.available.values();
    }

    /** Bottom-first. */
    public Collection<Pack> getSelectedPacks() {
        return this.selected;
    }

    public Collection<String> getSelectedIds() {
        Set<String> ids = this.selected.stream().map(Pack::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        return Collections.unmodifiableSet(ids);
    }

    @Nullable
    public Pack getPack(String id) {
        return this.available.get(id);
    }

    /** Bottom-first resources of the selected packs, each followed by its children (NeoForge). */
    public List<PackResources> openAllSelected() {
        List<PackResources> out = new ArrayList<>();
        for (Pack pack : this.selected) {
            out.add(pack.open());
            for (Pack child : pack.getChildren()) out.add(child.open());
        }
        return out;
    }

    private static Pack vanilla(Path folder) {
        Pack.ResourcesSupplier supplier = Files.isDirectory(folder) ? new PathPackResources.PathResourcesSupplier(folder) : EMPTY;
        return create("vanilla", Component.literal("Default"), supplier, Optional.of(KnownPack.vanilla("core")), BUILT_IN);
    }

    private static Pack modResources(Path modsDir) {
        // NeoForge's own mod file is always among the mod packs.
        List<Pack> children = new ArrayList<>(List.of(
            create("mod/neoforge", Component.literal("NeoForge"), EMPTY, Optional.empty(), BUILT_IN)));
        for (Path folder : list(modsDir)) {
            if (!Files.isDirectory(folder)) continue;
            String name = folder.getFileName().toString();
            // Child ids come from folder names here, whereas NeoForge names each mod pack by its
            // mod id.
            children.add(create("mod/" + name, Component.literal(name), new PathPackResources.PathResourcesSupplier(folder),
                Optional.empty(), BUILT_IN));
        }
        return create(MOD_RESOURCES, Component.literal("Mod Resources"), EMPTY, Optional.empty(), BUILT_IN)
            .hidden().withChildren(children);
    }

    private static void filePacks(Path packsDir, Consumer<Pack> onLoad) {
        PackSelectionConfig config = new PackSelectionConfig(false, Pack.Position.TOP, false);
        for (Path path : list(packsDir)) {
            String name = path.getFileName().toString();
            Pack.ResourcesSupplier supplier;
            if (Files.isDirectory(path)) supplier = new PathPackResources.PathResourcesSupplier(path);
            else if (Files.isRegularFile(path) && name.endsWith(".zip")) supplier = new FilePackResources.FileResourcesSupplier(path);
            else continue;
            onLoad.accept(create("file/" + name, Component.literal(name), supplier, Optional.empty(), config));
        }
    }

    private static List<Path> list(Path dir) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir)) {
            paths.forEach(out::add);
        } catch (IOException e) {
            LOGGER.warn("Couldn't list {}", dir, e);
        }
        Collections.sort(out);
        return out;
    }

    /** A pack with the overlays for this version from its pack.mcmeta. */
    private static Pack create(String id, Component title, Pack.ResourcesSupplier supplier, Optional<KnownPack> known,
            PackSelectionConfig config) {
        PackLocationInfo location = new PackLocationInfo(id, title, known);
        List<String> overlays = new ArrayList<>();
        try (PackResources resources = supplier.openPrimary(location)) {
            IoSupplier<InputStream> meta = resources.getRootResource(PackResources.PACK_META);
            if (meta != null) {
                JsonObject root;
                try (Reader in = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(in).getAsJsonObject();
                }
                if (root.get("overlays") instanceof JsonObject section && section.get("entries") instanceof JsonArray entries) {
                    for (JsonElement element : entries) {
                        if (element instanceof JsonObject entry && entry.get("directory") instanceof JsonPrimitive dir
                                && coversPackFormat(entry.get("formats"))) {
                            overlays.add(dir.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Couldn't read pack metadata of {}: {}", id, e.toString());
        }
        return new Pack(location, supplier, new Pack.Metadata(overlays, false), config);
    }

    /** Whether an overlay's "formats" (a number, [min, max] or {min_inclusive, max_inclusive}) include this version. */
    private static boolean coversPackFormat(@Nullable JsonElement formats) {
        if (formats == null) return true;
        int min;
        int max;
        if (formats instanceof JsonArray range && range.size() == 2) {
            min = range.get(0).getAsInt();
            max = range.get(1).getAsInt();
        } else if (formats instanceof JsonObject range) {
            min = range.get("min_inclusive").getAsInt();
            max = range.get("max_inclusive").getAsInt();
        } else {
            min = max = formats.getAsInt();
        }
        return min <= PACK_FORMAT && PACK_FORMAT <= max;
    }

    /** options.txt's resourcePacks list, bottom-first. */
    private static List<String> optionsPacks(Path options) {
        List<String> ids = new ArrayList<>();
        if (!Files.isRegularFile(options)) return ids;
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;
                for (JsonElement id : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    ids.add(id.getAsString());
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Couldn't read the resource packs of {}: {}", options, e.toString());
        }
        return ids;
    }

    /** No files: the vanilla pack without a vanilla/ folder, and mod_resources itself. */
    private static final Pack.ResourcesSupplier EMPTY = new Pack.ResourcesSupplier() {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new AbstractPackResources(location) {
                @Override
                public IoSupplier<InputStream> getRootResource(String... elements) {
                    return null;
                }

                @Override
                public IoSupplier<InputStream> getResource(PackType packType, ResourceLocation location) {
                    return null;
                }

                @Override
                public void listResources(PackType packType, String namespace, String path, ResourceOutput resourceOutput) {
                }

                @Override
                public Set<String> getNamespaces(PackType type) {
                    return Set.of();
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return this.openPrimary(location);
        }
    };
}
