package dev.calrovo.confluence.mixin;

import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Moves the height at which biome temperature starts dropping with elevation.
 *
 * <p>The gate and the offset of the lapse are both raised from 80 to 400, so the
 * cooling (and with it the snow line) starts 320 blocks higher.</p>
 */
@Mixin(class_1959.class)
public abstract class BiomeTemperatureMixin {

    /**
     * Matches every int literal 80 in method_8707. Keep this equal to the float offset below,
     * since both move together by 320 blocks.
     */
    @ModifyConstant(method = "method_8707",
            constant = @Constant(intValue = 80))
    private int confluence$raiseLapseGate(int original) {
        return 400;
    }

    @ModifyConstant(method = "method_8707",
            constant = @Constant(floatValue = 80.0f))
    private float confluence$raiseLapseOffset(float original) {
        // Any change here must match the int gate above, or the cooling would start at one height
        // but be measured from another.
        return 400.0f;
    }
}
