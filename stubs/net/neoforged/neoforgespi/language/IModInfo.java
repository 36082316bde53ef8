// Stand-in for NeoForge 21.1's net.neoforged.neoforgespi.language.IModInfo: a mod's id, name and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The game gives a Maven ArtifactVersion; STUB: a plain version whose toString is the version. */
    Version getVersion();

    /** STUB: stands in for org.apache.maven.artifact.versioning.ArtifactVersion. */
    record Version(String version) {
        @Override
        public String toString() {
            return version;
        }
    }
}
