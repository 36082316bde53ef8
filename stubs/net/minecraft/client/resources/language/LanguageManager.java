// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.LanguageManager: the selected language code; any xx_yy code counts as known.
package net.minecraft.client.resources.language;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class LanguageManager {
    private String selected;

    /** STUB: the game reads the code from its options and the languages from the loaded packs. */
    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }

    @Nullable
    public LanguageInfo getLanguage(String code) {
        if (!code.matches("[a-z]{2,3}_[a-z0-9]{2,3}")) {
            return null;
        }
        String[] parts = code.split("_");
        return new LanguageInfo(parts[1].toUpperCase(Locale.ROOT), parts[0], false);
    }
}
