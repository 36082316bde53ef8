// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: en_us translations from every assets/<ns>/lang/en_us.json on the classpath plus the vanilla keys the project uses.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final Map<String, String> VANILLA = Map.of(
            "gui.done", "Done",
            "pack.incompatible", "Incompatible",
            "pack.dropInfo", "Drag and drop files into this window to add packs",
            "pack.available.title", "Available",
            "pack.selected.title", "Selected",
            "resourcePack.title", "Select Resource Packs");

    private static volatile Language instance;

    /**
     * The game builds this instance once when the class initialises, while this stub builds it on
     * the first call, using double-checked locking on the volatile field.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(VANILLA);
        // A missing, unreadable or malformed file ends the whole load with an exception here,
        // while the game logs the error and keeps the strings it has.
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path ns : namespaces.sorted().toList()) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) root.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        List<JarEntry> files = new ArrayList<>();
                        jar.stream().filter(e -> LANG_FILE.matcher(e.getName()).matches()).forEach(files::add);
                        for (JarEntry e : files) {
                            try (InputStream in = jar.getInputStream(e)) {
                                read(in, table);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return table.getOrDefault(key, defaultValue);
            }

            @Override
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                List<FormattedCharSequence> parts = new ArrayList<>();
                text.visit((style, s) -> {
                    parts.add(FormattedCharSequence.forward(s, style));
                    return Optional.empty();
                }, Style.EMPTY);
                return FormattedCharSequence.composite(parts);
            }
        };
    }

    private static void read(InputStream in, Map<String, String> table) throws IOException {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            // Values are stored as written, while the game's loader first turns %d and %f style
            // specifiers into %s. Such strings therefore translate in the game but show
            // unformatted through MutableComponent here.
            table.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
