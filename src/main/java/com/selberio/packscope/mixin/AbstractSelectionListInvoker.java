package com.selberio.packscope.mixin;

import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes whether the list's scrollbar is visible; the row icon position depends on it.
 */
@Mixin(AbstractSelectionList.class)
public interface AbstractSelectionListInvoker {
    /**
     * Calls the private vanilla method by this name, which must match the target class.
     */
    @Invoker("scrollbarVisible")
    boolean packscope$scrollbarVisible();
}
