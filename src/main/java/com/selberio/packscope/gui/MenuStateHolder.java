package com.selberio.packscope.gui;

import org.jetbrains.annotations.Nullable;

/** A screen that carries a Packscope menu state: the vanilla pack screen, through its mixin. */
public interface MenuStateHolder {

    /** Null while the screen gets no state. */
    @Nullable
    MenuState packscope$state();
}
