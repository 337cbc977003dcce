package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_4588;

/**
 * Stand-in for Fabric API's fluid render handler. The game's own fluid renderer is not rebuilt,
 * so the default {@link #renderFluid} emits nothing.
 */
public interface FluidRenderHandler {
    class_1058[] getFluidSprites(class_1920 view, class_2338 pos, class_3610 state);

    default void reloadTextures(class_1059 textureAtlas) {
    }

    default int getFluidColor(class_1920 view, class_2338 pos, class_3610 state) {
        return -1;
    }

    default void renderFluid(class_2338 pos, class_1920 world, class_4588 buffer, class_2680 blockState, class_3610 fluidState) {
    }
}
