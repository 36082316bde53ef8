// Stand-in for NeoForge 21.1's net.neoforged.fml.IExtensionPoint: marker of mod extension points.
package net.neoforged.fml;

public interface IExtensionPoint {
}
