// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents (the game holds UI_BUTTON_CLICK as a Holder.Reference).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK =
        SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ui.button.click"));
}
