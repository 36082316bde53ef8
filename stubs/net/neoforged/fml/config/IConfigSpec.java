// Stand-in for NeoForge 21.1's net.neoforged.fml.config.IConfigSpec: a config's spec, which corrects and receives the loaded file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /** STUB: a new config with the spec's entries in order and their comments, each value corrected (default where missing). */
    CommentedConfig correct(UnmodifiableConfig config);

    /** STUB: makes the corrected values the ones the spec's values read. */
    void acceptConfig(UnmodifiableConfig config);
}
