/*
 * Hooks the end of a client world block-update method and passes the horizontal column of any
 * update whose new state carries river fluid to RiverOverlay, with the height dropped.
 */
package dev.calrovo.confluence.mixin;

import dev.calrovo.confluence.client.RiverOverlay;
import dev.calrovo.confluence.fluid.RiverFluid;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link RiverOverlay} about client block updates whose new state holds river fluid.
 */
@Mixin(class_638.class)
public abstract class ClientWorldMixin {

    @Inject(method = "method_41928", at = @At("TAIL"))
    private void confluence$onBlockUpdate(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
        // Only the new state is checked, so replacing river water with a block without river fluid
        // sends no notice.
        if (state.method_26227().method_15772() instanceof RiverFluid) {
            RiverOverlay.onRiverBlockChanged(pos.method_10263(), pos.method_10260());
        }
    }
}
