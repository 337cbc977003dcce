/*
 * Cuts short water's fluid-type comparison at its start so that the river water fluid counts as a
 * match, and leaves every other comparison to the original method.
 */
package dev.calrovo.confluence.mixin;

import dev.calrovo.confluence.ConfluenceFluids;

import net.minecraft.class_3611;
import net.minecraft.class_3621;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes water report {@link ConfluenceFluids#RIVER_WATER} as the same fluid type.
 */
@Mixin(class_3621.class)
public abstract class WaterFluidMixin {

    @Inject(method = "method_15780", at = @At("HEAD"), cancellable = true)
    private void confluence$matchRiverWater(class_3611 fluid, CallbackInfoReturnable<Boolean> cir) {
        // An identity check, so any other fluid falls through to the original comparison.
        if (fluid == ConfluenceFluids.RIVER_WATER) {
            cir.setReturnValue(true);
        }
    }
}
