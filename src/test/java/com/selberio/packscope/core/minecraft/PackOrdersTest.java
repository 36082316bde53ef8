/*
 * Checks PackOrders on real game Pack objects in three ways. It flattens a selection whose packs
 * have children, turns a top-first list into PackRefs with role, scan kind, parent, mod data and
 * languages, and completes the menu order with hidden repository packs. Packs built on OTHER
 * cannot be opened, so only the zip and folder packs backed by files in the temporary directory
 * are ever read. The first test then feeds its order to PackEvaluator to show the refs can be
 * scanned.
 */
package com.selberio.packscope.core.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selberio.packscope.core.IndexCache;
import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackEvaluator;
import com.selberio.packscope.core.PackRef;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackOrdersTest {
    /**
     * Ids under "mod/" map to the rest of the id as the mod id, with the name "Mod " plus that id.
     * All other ids have no mod. This is what gives mod/a and mod/b their mod id and name below.
     */
    static final ModNames MODS = new ModNames() {
        @Override
        public String modIdForPack(String id) {
            return id.startsWith("mod/") ? id.substring(4) : null;
        }

        @Override
        public String modName(String modId) {
            return "Mod " + modId;
        }
    };
    /**
     * Every open call throws, so a pack built on this supplier must never be read. Such packs come
     * out with the FALLBACK kind unless their id decides otherwise.
     */
    static final Pack.ResourcesSupplier OTHER = new Pack.ResourcesSupplier() {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            throw new UnsupportedOperationException();
        }
    };

    @TempDir
    Path dir;

    static Pack pack(String id, Pack.ResourcesSupplier supplier, boolean hidden, List<Pack> children, String... overlays) {
        return new Pack(new PackLocationInfo(id, Component.literal("T " + id), Optional.empty()), supplier,
                new Pack.Metadata(List.of(overlays), hidden),
                new PackSelectionConfig(false, Pack.Position.TOP, false)).withChildren(children);
    }

    static Pack pack(String id, boolean hidden, Pack... children) {
        return pack(id, OTHER, hidden, List.of(children));
    }

    /**
     * Writes one file, holding the pack name, under assets/minecraft, and returns the pack's root
     * folder.
     */
    Path folder(String name, String asset) throws IOException {
        Path file = dir.resolve(name).resolve("assets/minecraft/" + asset);
        Files.createDirectories(file.getParent());
        Files.writeString(file, name);
        return dir.resolve(name);
    }

    static String describe(PackRef r) {
        return String.join("|", r.id(), r.role().name(), r.kind().name(), String.valueOf(r.parentId()),
                String.valueOf(r.hidden()), String.valueOf(r.modId()), String.valueOf(r.modName()), r.overlays().toString());
    }

    @Test
    void selectionIsFlattenedTopFirstWithChildrenUnderTheirParents() throws Exception {
        var modA = pack("mod/a", false);
        var modB = pack("mod/b", false);
        var modResources = pack("mod_resources", true, modA, modB);
        var c1 = pack("c1", true);
        var c2 = pack("c2", false);
        var group = pack("group", false, c1, c2);
        // A path to the same archive that is not normalised; the ref's path is expected to come
        // out normalised.
        Path zip = dir.resolve("sub/../z.zip");
        try (var out = new ZipOutputStream(Files.newOutputStream(dir.resolve("z.zip")))) {
            // The only texture sits in the overlay "ov", so it is seen only if overlays are
            // honoured.
            out.putNextEntry(new ZipEntry("ov/assets/minecraft/textures/a.png"));
            out.write(new byte[]{1, 2});
        }
        var zipPack = pack("file/z.zip", new FilePackResources.FileResourcesSupplier(zip), false, List.of(), "ov");
        var vanilla = pack("vanilla", new PathPackResources.PathResourcesSupplier(folder("vanilla", "textures/a.png")),
                false, List.of());
        var other = pack("file/o", false);
        var hidden = pack("file/h", new PathPackResources.PathResourcesSupplier(folder("h", "textures/b.png")), true, List.of());

        // The input runs bottom first and the output top first. A pack with children is replaced
        // by them, with the last child on top. Each child takes its parent's id and its parent's
        // hidden flag, so c1 is hidden itself yet shows false. c2 is given both alone and inside
        // group, but appears only once, under group.
        var entries = PackOrders.entries(List.of(vanilla, modResources, zipPack, group, c2, hidden, other));
        assertEquals(List.of("file/o null false", "file/h null true", "c2 group false", "c1 group false",
                        "file/z.zip null false", "mod/b mod_resources true", "mod/a mod_resources true", "vanilla null false"),
                entries.stream().map(e -> e.pack().getId() + " " + e.parentId() + " " + e.hidden()).toList());

        List<Pack> topFirst = List.of(other, hidden, group, zipPack, modResources, vanilla);
        // vanilla and the mod packs get the LOOKUP kind whatever their supplier. Zip and path
        // suppliers give ZIP and FOLDER, and OTHER gives FALLBACK. file/o is named in the id set
        // and comes out hidden.
        var order = PackOrders.fromTopFirst(topFirst, Set.of("file/o", "c1"), MODS, List.of("en_us"));
        assertEquals(List.of(
                "file/o|RESOURCE_PACK|FALLBACK|null|true|null|null|[]",
                "file/h|RESOURCE_PACK|FOLDER|null|true|null|null|[]",
                "c2|RESOURCE_PACK|FALLBACK|group|false|null|null|[]",
                "c1|RESOURCE_PACK|FALLBACK|group|false|null|null|[]",
                "file/z.zip|RESOURCE_PACK|ZIP|null|false|null|null|[ov]",
                "mod/b|MOD|LOOKUP|mod_resources|true|b|Mod b|[]",
                "mod/a|MOD|LOOKUP|mod_resources|true|a|Mod a|[]",
                "vanilla|VANILLA|LOOKUP|null|false|null|null|[]"), order.packs().stream().map(PackOrdersTest::describe).toList());
        assertEquals(dir.resolve("z.zip"), order.packs().get(4).path());
        assertEquals(List.of("en_us"), order.languages());

        // the refs are scannable: the zip's overlay file overrides vanilla's, read through the pack's own resources
        ScanResult r = PackEvaluator.evaluate(order.withLanguages(List.of()), new IndexCache(null), PackscopeSettings.DEFAULTS);
        assertEquals(List.of("file/z.zip minecraft:textures/a.png vanilla minecraft"), r.modOverrides().stream()
                .map(o -> o.pack() + " " + o.location() + " " + o.target() + " " + o.ownerKey()).toList());
    }

    @Test
    void menuOrderGetsTheHiddenRepositoryPacksNextToTheirNeighbours() {
        // The repository list runs bottom first; the selection runs top first.
        var low = pack("low", true);
        var vanilla = pack("vanilla", false);
        var h = pack("h", true);
        var child = pack("mod/a", true);
        var modResources = pack("mod_resources", true, child);
        var x = pack("x", false);
        var y = pack("y", false);
        var result = PackOrders.completeMenuOrder(List.of(x, vanilla), List.of(low, vanilla, h, modResources, child, x, y));
        // Hidden repository packs join the selection next to the neighbours they had in the
        // repository. h and mod_resources go between vanilla and x, and low goes under vanilla.
        // The child mod/a comes in only through its parent, and y, which isn't hidden, stays out.
        assertEquals(List.of("x", "mod_resources", "h", "vanilla", "low"), result.stream().map(Pack::getId).toList());
        // The predicate also admits packs that are not hidden; y, above x in the repository, goes
        // on top.
        assertEquals(List.of("y", "x", "vanilla"), PackOrders.completeMenuOrder(List.of(x, vanilla), List.of(vanilla, x, y),
                p -> p == y).stream().map(Pack::getId).toList());
    }
}
