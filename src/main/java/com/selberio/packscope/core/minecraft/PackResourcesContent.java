/*
 * Adapts a game PackResources to PackContent, always on the client-resource side. location()
 * reports where the files sit on disk: a plain folder, a jar path resolved by JarPaths, a zip with
 * its inner prefix, or the game's kubejs folder. It returns null when none applies. has and open
 * look up one namespaced location. listAll reads every file under the given folders and root files
 * of each namespace to record its size and CRC32. close releases the resources only when this
 * content owns them.
 */
package com.selberio.packscope.core.minecraft;

import com.selberio.packscope.core.FileEntry;
import com.selberio.packscope.core.JarPaths;
import com.selberio.packscope.core.Locations;
import com.selberio.packscope.core.PackContent;
import com.selberio.packscope.mixin.FilePackResourcesAccessor;
import com.selberio.packscope.mixin.PathPackResourcesAccessor;
import com.selberio.packscope.mixin.SharedZipFileAccessAccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** {@link PackContent} over a built-in {@link PackResources} (folder, zip, vanilla, mod). */
final class PackResourcesContent implements PackContent {
	/**
	 * Data-pack resources are never seen, because every lookup uses this type.
	 */
	private static final PackType TYPE = PackType.CLIENT_RESOURCES;
	/** Class of KubeJS's virtual pack, whose assets live in the game's kubejs folder. */
	static final String KUBEJS_FILE_PACK = "dev.latvian.mods.kubejs.script.data.KubeFileResourcePack";

	private final PackResources resources;
	/** Borrowed resources must not be closed by this content. */
	private final boolean owned;

	PackResourcesContent(PackResources resources) {
		// Used by PackOrders, whose opener calls pack.open() for a fresh instance that this
		// content must close.
		this(resources, true);
	}

	PackResourcesContent(PackResources resources, boolean owned) {
		this.resources = resources;
		this.owned = owned;
	}

	@Override
	public @Nullable Location location() {
		if (this.resources instanceof PathPackResources) {
			Path root = ((PathPackResourcesAccessor) this.resources).packscope$getRoot();
			// Roots on the default file system are plain folders; others lie inside a jar.
			if (root.getFileSystem() == FileSystems.getDefault()) {
				return new Location(root.toAbsolutePath().normalize(), "", false, false);
			}
			Location jar = JarPaths.locate(root);
			return jar != null ? jar : new Location(root, "", false, false);
		}
		if (this.resources instanceof FilePackResources) {
			FilePackResourcesAccessor acc = (FilePackResourcesAccessor) this.resources;
			File file = ((SharedZipFileAccessAccessor) acc.packscope$getZipFileAccess()).packscope$getFile();
			String prefix = acc.packscope$getPrefix();
			// The prefix is normalised to end in a slash: null or "" gives "", "sub" gives "sub/",
			// and "sub/" is kept.
			String inner = prefix == null || prefix.isEmpty() ? "" : (prefix.endsWith("/") ? prefix : prefix + "/");
			return new Location(file.toPath().toAbsolutePath().normalize(), inner, true, false);
		}
		if (KUBEJS_FILE_PACK.equals(this.resources.getClass().getName())) {
			Path kubejs = Minecraft.getInstance().gameDirectory.toPath().resolve("kubejs").toAbsolutePath().normalize();
			// The kubejs folder is only reported when it holds an assets subfolder; otherwise the
			// method falls through to null.
			if (Files.isDirectory(kubejs.resolve("assets"))) {
				return new Location(kubejs, "", false, false, List.of("lang/"));
			}
		}
		// Null means no on-disk location is known for this pack.
		return null;
	}

	@Override
	public Set<String> namespaces() {
		return this.resources.getNamespaces(TYPE);
	}

	@Override
	public boolean has(String location) {
		// tryBuild returns null for characters a resource location rejects, so an invalid location
		// reads as absent instead of throwing.
		ResourceLocation rl = ResourceLocation.tryBuild(Locations.namespace(location), Locations.path(location));
		return rl != null && this.resources.getResource(TYPE, rl) != null;
	}

	@Override
	public @Nullable InputStream open(String location) throws IOException {
		ResourceLocation rl = ResourceLocation.tryBuild(Locations.namespace(location), Locations.path(location));
		IoSupplier<InputStream> io = rl == null ? null : this.resources.getResource(TYPE, rl);
		return io == null ? null : io.get();
	}

	@Override
	public @Nullable byte[] packMeta() throws IOException {
		// pack.mcmeta is read from the pack root, outside any namespace; a pack without one gives
		// null.
		IoSupplier<InputStream> io = this.resources.getRootResource("pack.mcmeta");
		if (io == null) return null;
		try (InputStream in = io.get()) {
			return in.readAllBytes();
		}
	}

	@Override
	public Map<String, FileEntry> listAll(String[] knownFolders, String[] rootFiles) {
		Map<String, FileEntry> out = new HashMap<>();
		for (String ns : this.namespaces()) {
			for (String folder : knownFolders) {
				// Keys take the resource location's string form, "namespace:path". Each listed
				// file is read in full here to hash it, so listing costs a read of every file.
				this.resources.listResources(TYPE, ns, folder, (rl, io) -> out.put(rl.toString(), entry(io)));
			}
			for (String file : rootFiles) {
				// Root files are namespace-relative: namespace "minecraft" with "sounds.json" is
				// looked up as "minecraft:sounds.json". Invalid names are skipped.
				ResourceLocation rl = ResourceLocation.tryBuild(ns, file);
				IoSupplier<InputStream> io = rl == null ? null : this.resources.getResource(TYPE, rl);
				if (io != null) out.put(rl.toString(), entry(io));
			}
		}
		return out;
	}

	private static FileEntry entry(IoSupplier<InputStream> io) {
		// Size is the byte count actually read, and the checksum is the CRC32 of those bytes.
		try (InputStream in = io.get()) {
			byte[] b = in.readAllBytes();
			CRC32 c = new CRC32();
			c.update(b);
			return new FileEntry(b.length, c.getValue(), "");
		} catch (IOException e) {
			// An unreadable file is still listed, as FileEntry.PRESENT.
			return FileEntry.PRESENT;
		}
	}

	@Override
	public void close() {
		// Borrowed resources, such as the live ones InjectedStack passes with owned false, stay
		// open because the resource manager still uses them.
		if (this.owned) this.resources.close();
	}
}
