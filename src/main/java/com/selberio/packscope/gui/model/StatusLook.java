package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.PackStatus;
import com.selberio.packscope.core.PackscopeSettings;

import org.jetbrains.annotations.Nullable;

/** The icon a pack status shows, drawn as the sprite {@code packscope:status/<sprite>}. */
public enum StatusLook {
    COMPLETELY_COVERED("covered"),
    AGAINST_MARKING("against"),
    REPLACES_SOUNDS("sounds"),
    WINS_AND_LOSES("mixed"),
    WINS("wins"),
    LOSES("loses"),
    INTENDED_ONLY("intended"),
    /** No result for the pack yet: it may still be being checked. */
    CHECKING("checking");

    public final String sprite;

    StatusLook(String sprite) {
        this.sprite = sprite;
    }

    /** The look of a status; null where no icon is shown. */
    @Nullable
    public static StatusLook of(PackStatus status, PackscopeSettings settings) {
        return switch (status) {
            case COMPLETELY_COVERED -> COMPLETELY_COVERED;
            case AGAINST_MARKING -> AGAINST_MARKING;
            case REPLACES_SOUNDS -> REPLACES_SOUNDS;
            case WINS_AND_LOSES -> WINS_AND_LOSES;
            case WINS -> WINS;
            case LOSES -> LOSES;
            // The grey icon of intended-only packs can be switched off.
            case INTENDED_ONLY -> settings.showIntendedSymbol() ? INTENDED_ONLY : null;
            case NO_CONFLICT -> null;
        };
    }

    /** Tone of a status label: red when nothing reaches the game, yellow for what needs a look. */
    public static Line.Tone tone(PackStatus status) {
        return switch (status) {
            case COMPLETELY_COVERED -> Line.Tone.RED;
            case AGAINST_MARKING, REPLACES_SOUNDS -> Line.Tone.YELLOW;
            case WINS_AND_LOSES, WINS, LOSES -> Line.Tone.NEUTRAL;
            case INTENDED_ONLY -> Line.Tone.GREY;
            case NO_CONFLICT -> Line.Tone.GREEN;
        };
    }

    /** Translation key of a status label, e.g. packscope.status.wins_and_loses. */
    public static String key(PackStatus status) {
        return "packscope.status." + status.id();
    }
}
