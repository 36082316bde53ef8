// Stand-in for NeoForge 21.1's net.neoforged.fml.ModList: the loaded mods, here read from a game folder.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModList instance;

    private final List<IModFileInfo> files = new ArrayList<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    /**
     * This stays null until fromGameFolder has run, unlike the game, where the loader builds the
     * list before any mod code runs.
     */
    public static ModList get() {
        return instance;
    }

    /**
     * STUB: the mods of a game folder, made the current list: minecraft, neoforge, packscope (version and name from
     * the classpath's neoforge.mods.toml) and one mod per folder in mods/, the folder's name as its id (name and
     * version from its META-INF/neoforge.mods.toml when it has one).
     */
    public static ModList fromGameFolder(Path gameDir) {
        ModList list = new ModList();
        // The versions of these built-in entries are fixed here, whatever game or loader is
        // present, and they get a null module name, unlike the game's real mod files.
        list.add(null, new Info("minecraft", "Minecraft", "1.21.1"));
        list.add(null, new Info("neoforge", "NeoForge", "21.1.77"));
        list.add(null, declared("packscope", classpathToml("packscope")));
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> s = Files.list(mods)) {
                for (Path dir : s.filter(Files::isDirectory).sorted().toList()) {
                    String id = dir.getFileName().toString();
                    Path toml = dir.resolve(MODS_TOML);
                    Config declared = null;
                    if (Files.isRegularFile(toml)) {
                        try (Reader r = Files.newBufferedReader(toml)) {
                            declared = modEntry(r, id);
                        }
                    }
                    list.add(id, declared(id, declared));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        instance = list;
        return list;
    }

    private void add(String moduleName, IModInfo info) {
        files.add(new FileInfo(moduleName, List.of(info)));
        // A repeated id replaces the earlier container while both file entries stay listed, unlike
        // the game, whose loader refuses duplicate mod ids.
        containers.put(info.getModId(), new ModContainer(info));
    }

    public List<IModFileInfo> getModFiles() {
        return Collections.unmodifiableList(files);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    private static IModInfo declared(String id, Config entry) {
        String name = entry == null ? null : entry.get("displayName");
        String version = entry == null ? null : entry.get("version");
        // A version left as a build placeholder (${...}) reads as 1.0.0.
        if (version == null || version.contains("${")) version = "1.0.0";
        return new Info(id, name == null ? id : name, version);
    }

    private static Config classpathToml(String id) {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources(MODS_TOML))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    Config entry = modEntry(r, id);
                    if (entry != null) return entry;
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The [[mods]] entry of the given id in a neoforge.mods.toml, or null. */
    private static Config modEntry(Reader toml, String id) {
        List<Config> mods = TomlFormat.instance().createParser().parse(toml).get("mods");
        if (mods == null) return null;
        return mods.stream().filter(m -> id.equals(m.get("modId"))).findFirst().orElse(null);
    }

    private record Info(String modId, String displayName, IModInfo.Version version) implements IModInfo {
        Info(String modId, String displayName, String version) {
            this(modId, displayName, new IModInfo.Version(version));
        }

        @Override public String getModId() { return modId; }
        @Override public String getDisplayName() { return displayName; }
        @Override public IModInfo.Version getVersion() { return version; }
    }

    private record FileInfo(String moduleName, List<IModInfo> mods) implements IModFileInfo {
        @Override public List<IModInfo> getMods() { return mods; }
    }
}
