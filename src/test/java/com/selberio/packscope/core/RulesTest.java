/*
 * Checks the core rule helpers by direct calls on small inline inputs. The areas covered are
 * pack-name normalising and matching, asset locations and ignore globs, the filter section of pack
 * metadata, language and sound JSON, jar paths taken from union URIs, and placing injected packs
 * into a pack list. Only the jar test writes to disk, under the temporary directory. The expected
 * values act as the rules, so changing a helper's behaviour shows up as a failed assertion in the
 * matching test.
 */
package com.selberio.packscope.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.core.InjectedPacks.Anchor;
import com.selberio.packscope.core.InjectedPacks.StackPack;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path dir;

    @Test
    void packNamesIgnoreVersionsAndSeparators() {
        // baseName lower-cases the id and drops the "file/" prefix, the extension and any trailing
        // version parts, whether v-prefixed, dotted or dash-joined. It turns separators into
        // spaces, so a lone "2" survives and "mc1.20" becomes "mc1 20". It gives null when nothing
        // is left, or when the id has no "file/" prefix.
        assertEquals("triple persons", PackNames.baseName("file/Triple Persons 1.1.3.zip"));
        assertEquals("pack", PackNames.baseName("file/Pack_v2.0-1.20.x"));
        assertEquals("pack 2", PackNames.baseName("file/Pack 2.zip"));
        assertEquals("pack mc1 20", PackNames.baseName("file/Pack mc1.20.zip"));
        assertNull(PackNames.baseName("file/1.2.3.zip"));
        assertNull(PackNames.baseName("vanilla"));

        // For file ids, matches compares base names, so versions and separators don't count. Other
        // ids must be equal. A "regex:" pattern must match the whole id, and a broken pattern
        // matches nothing. Two ids whose base names are both null don't match.
        assertTrue(PackNames.matches("file/Faithful 1.2.zip", "file/faithful-1.3"));
        assertFalse(PackNames.matches("file/Faithful 1.2.zip", "file/Faithful 2.zip"));
        assertTrue(PackNames.matches("sodium", "sodium"));
        assertFalse(PackNames.matches("sodium", "file/sodium"));
        assertTrue(PackNames.matches("regex:file/Fresh.*", "file/Fresh Animations.zip"));
        assertFalse(PackNames.matches("regex:Fresh", "file/Fresh Animations.zip"), "the whole id must match");
        assertFalse(PackNames.matches("regex:(", "("), "an invalid pattern matches nothing");
        assertFalse(PackNames.matches("file/1.0.zip", "file/2.0.zip"), "nothing left on both sides");
    }

    @Test
    void locationsAndIgnoreGlobs() {
        // fromAssetPath turns "namespace/path" into "namespace:path". It gives null for a bare
        // namespace, an empty path, a leading slash, upper case or a space. assetPath goes the
        // other way and adds the "assets/" prefix.
        assertEquals("minecraft:textures/a.png", Locations.fromAssetPath("minecraft/textures/a.png"));
        for (String bad : List.of("minecraft", "minecraft/", "/x", "Mine/x.png", "minecraft/A.png", "a b/x")) {
            assertNull(Locations.fromAssetPath(bad), bad);
        }
        assertEquals("assets/ns/a/b.json", Locations.assetPath("ns:a/b.json"));

        // Entries are trimmed and blank ones dropped. A glob with a namespace is tested against
        // the whole id, and one without a namespace against the path only. "*" crosses slashes,
        // "?" stands for one character and "." is literal.
        var ignored = new Locations.Ignored(List.of("*.png", " minecraft:textures/gui/* ", " ", "?.txt"));
        assertFalse(ignored.isEmpty());
        assertTrue(ignored.matches("x:foo/a.png"));
        assertFalse(ignored.matches("x:foo/apng"), "'.' is literal");
        assertTrue(ignored.matches("minecraft:textures/gui/b.json"));
        assertFalse(ignored.matches("other:textures/gui/b.json"));
        assertTrue(ignored.matches("x:a.txt"));
        assertFalse(ignored.matches("x:ab.txt"));
        assertFalse(ignored.matches("x:d/a.txt"), "a path glob matches the whole path");
        assertTrue(new Locations.Ignored(List.of("", " ")).isEmpty());
    }

    /**
     * The parsers take raw bytes, so JSON text is passed in as UTF-8.
     */
    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void packFilterRulesAndJsonValues() {
        // parse gives null for no input, a missing filter section, a non-object root or an empty
        // block list. It throws only when the filter has no block list.
        assertNull(PackFilter.parse(null));
        assertNull(PackFilter.parse(b("{\"pack\":{}}")));
        assertNull(PackFilter.parse(b("[]")));
        assertNull(PackFilter.parse(b("{\"filter\":{\"block\":[]}}")));
        assertThrows(IllegalArgumentException.class, () -> PackFilter.parse(b("{\"filter\":{}}")));

        // Namespace and path are each searched anywhere in their part, so "mine" hits "minecraft"
        // and "tex" hits "textures". Both must hit for the id to be hidden.
        var f = PackFilter.parse(b("{\"filter\":{\"block\":[{\"namespace\":\"mine\",\"path\":\"tex\"}]}}"));
        assertTrue(f.hides("minecraft:textures/x.png"), "patterns are not anchored");
        assertFalse(f.hides("other:textures/x.png"));
        assertFalse(f.hides("minecraft:models/x.json"));
        // The description shows a missing side as "*". One rule leaves the path open and the other
        // the namespace, and together they hide any id, such as "z:q".
        var pooled = PackFilter.parse(b("{\"filter\":{\"block\":[{\"namespace\":\"a\"},{\"path\":\"b\"}]}}"));
        assertEquals(List.of("a:*", "*:b"), pooled.description());
        assertTrue(pooled.hides("z:q"), "a rule without path and one without namespace together hide everything");

        // lang skips a leading byte-order mark and keeps non-string values as their JSON text,
        // JSON null included.
        assertEquals(Map.of("a", "x", "b", "1", "c", "{\"d\":1}", "e", "null"),
                JsonMergers.lang(b("\uFEFF{\"a\":\"x\",\"b\":1,\"c\":{\"d\":1},\"e\":null}")));
        // sounds takes names from plain strings or from objects with a "name" field, and skips
        // objects without one. "replace" reads as false when it is absent.
        assertEquals(Map.of("e", new JsonMergers.SoundEvent(false, List.of("a", "b")), "f", new JsonMergers.SoundEvent(true, List.of())),
                JsonMergers.sounds(b("{\"e\":{\"sounds\":[\"a\",{\"name\":\"b\"},{\"x\":1}]},\"f\":{\"replace\":true}}")));
    }

    /**
     * The returned Path answers only toUri, getFileSystem and toString, and every other call
     * throws. JarPaths.locate must therefore use no other methods.
     */
    static Path foreign(String uri, String path, FileSystem fs) {
        return (Path) Proxy.newProxyInstance(Path.class.getClassLoader(), new Class<?>[]{Path.class}, (p, m, args) ->
                switch (m.getName()) {
                    case "toUri" -> URI.create(uri);
                    case "getFileSystem" -> fs;
                    case "toString" -> path;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    @Test
    void jarPathsFromUnionUris() throws Exception {
        // The folder name holds a space and the jar name a plus sign, so the URI below carries
        // "%20" and "+", and both must lead back to the real file. a.txt is written the same way
        // but has a name that is neither jar nor zip.
        Path jar = Packs.zip(Files.createDirectories(dir.resolve("my mods")), "a+b.jar", "x", "y");
        Packs.zip(dir.resolve("my mods"), "a.txt", "x", "y");
        String base = "union:" + dir.toUri().getRawPath() + "my%20mods/";
        try (FileSystem fs = FileSystems.newFileSystem(jar)) {
            // "%23" decodes to the "#" that ends the jar path. The in-jar path "\pack\assets"
            // comes back with forward slashes, no leading slash and a trailing one.
            var loc = JarPaths.locate(foreign(base + "a+b.jar%2312!/", "\\pack\\assets", fs));
            assertEquals(new PackContent.Location(jar, "pack/assets/", true, true), loc);
            // A literal "#" works as well, and the root path gives an empty prefix.
            assertEquals("", JarPaths.locate(foreign(base + "a+b.jar#12!/", "/", fs)).prefix());
            assertNull(JarPaths.locate(foreign(base + "a.txt#12!/", "/", fs)), "not a jar or zip");
            assertNull(JarPaths.locate(foreign(base + "none.jar#12!/", "/", fs)), "no such file");
            // A scheme other than union gives null.
            assertNull(JarPaths.locate(foreign("jar:file:/x.jar!/", "/", fs)));
        }
        // A path on the default file system has no union URI, so locate gives null.
        assertNull(JarPaths.locate(jar), "default file system");
        // A drive letter followed by a colon loses the URI's leading slash, while "/C/" without a
        // colon stays an absolute path.
        assertEquals(Path.of("E:/mods/a.jar"), JarPaths.fromUri(foreign("union:/E:/mods/a.jar#1!/", "/", null)));
        assertEquals(Path.of("/C/mods/a.jar"), JarPaths.fromUri(foreign("union:/C/mods/a.jar#1!/", "/", null)));
        // percentDecode keeps "+" and decodes valid UTF-8 escapes. It passes a malformed escape
        // ("%zz") or a cut-off one ("%4") through unchanged.
        assertEquals("a+ä%zz%4", JarPaths.percentDecode("a+%C3%A4%zz%4"));
    }

    /**
     * Builds a resource-pack ref with only the id, kind and injected flag set; every other slot is
     * null, empty or false.
     */
    static PackRef ref(String id, ScanKind kind, boolean injected) {
        return new PackRef(id, id, PackRole.RESOURCE_PACK, kind, null, List.of(), null, null, null, null, false, injected, null);
    }

    @Test
    void injectedPacksAreAnchoredAndInsertedInStackOrder() {
        // The stack runs bottom first, from vanilla up to i5, and each injected id sits right
        // above a known pack.
        var stack = List.of(new StackPack("vanilla", false, false), new StackPack("i1", false, false),
                new StackPack("i1b", false, false), new StackPack("mod", false, false), new StackPack("i2", false, false),
                new StackPack("zip", true, false), new StackPack("i3", false, true), new StackPack("folder", false, false),
                new StackPack("i4", false, false), new StackPack("i5", false, false));
        // The known ids are vanilla, mod, zip and folder, and mod is also in the second set. Each
        // injected pack is anchored by what lies under it: i1 and i1b above vanilla, i2 beside
        // mod, i3 above the top zip, and i4 and i5 at the top. Each placement lists the known
        // packs below it, nearest first.
        var placements = InjectedPacks.place(stack, Set.of("vanilla", "mod", "zip", "folder"), Set.of("mod"));
        assertEquals(List.of(
                new InjectedPacks.Placement("i1", Anchor.ABOVE_VANILLA, List.of("vanilla"), false),
                new InjectedPacks.Placement("i1b", Anchor.ABOVE_VANILLA, List.of("vanilla"), false),
                new InjectedPacks.Placement("i2", Anchor.NEIGHBOUR, List.of("mod", "vanilla"), true),
                new InjectedPacks.Placement("i3", Anchor.ABOVE_TOP_ZIP, List.of("zip", "mod", "vanilla"), true),
                new InjectedPacks.Placement("i4", Anchor.TOP, List.of("folder", "zip", "mod", "vanilla"), true),
                new InjectedPacks.Placement("i5", Anchor.TOP, List.of("folder", "zip", "mod", "vanilla"), true)), placements);

        // The repository list runs top first, the opposite way to the stack.
        var repo = List.of(ref("folder", ScanKind.FOLDER, false), ref("zip", ScanKind.ZIP, false),
                ref("mod", ScanKind.LOOKUP, false), ref("vanilla", ScanKind.LOOKUP, false));
        List<InjectedPacks.Injected> injected = new ArrayList<>();
        for (var p : placements) injected.add(new InjectedPacks.Injected(ref(p.id(), ScanKind.FALLBACK, true), p));
        // insert returns its result top first. Packs that share an anchor keep their stack order,
        // so i5 lands over i4 and i1b over i1.
        assertEquals(List.of("i5", "i4", "folder", "i3", "zip", "i2", "mod", "i1b", "i1", "vanilla"),
                InjectedPacks.insert(repo, injected).stream().map(PackRef::id).toList());

        // the nearest pack below is gone: the next one further down; no zip: the top; no vanilla: the bottom
        var moved = List.of(new InjectedPacks.Injected(ref("n", ScanKind.FALLBACK, true),
                        new InjectedPacks.Placement("n", Anchor.NEIGHBOUR, List.of("gone", "mod"), true)),
                new InjectedPacks.Injected(ref("z", ScanKind.FALLBACK, true), placements.get(3)),
                new InjectedPacks.Injected(ref("v", ScanKind.FALLBACK, true), placements.get(0)));
        // With only folder over mod left, z goes to the top, n directly above mod and v to the
        // bottom.
        assertEquals(List.of("z", "folder", "n", "mod", "v"),
                InjectedPacks.insert(List.of(repo.get(0), repo.get(2)), moved).stream().map(PackRef::id).toList());
    }
}
