// Stand-in for NeoForge 21.1's net.neoforged.neoforgespi.language.IModFileInfo: a mod file, its module and its mods.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    String moduleName();
}
