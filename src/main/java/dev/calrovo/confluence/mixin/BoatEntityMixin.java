package dev.calrovo.confluence.mixin;

import dev.calrovo.confluence.fluid.RiverFluid;

import net.minecraft.class_1690;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a boat ride up river steps instead of counting as under water.
 *
 * <p>Only water whose surface rises above the boat top is looked at
 * ({@code surface > top}). If any such water is not river water, the original result
 * stays. Otherwise, when the river water rises less than {@link #LIP_TOLERANCE} above
 * the top, the under-water location is cleared.</p>
 */
@Mixin(class_1690.class)
public abstract class BoatEntityMixin {

    @Inject(method = "method_7532", at = @At("RETURN"), cancellable = true)
    private void confluence$rideRiverSteps(CallbackInfoReturnable<class_1690.class_1691> cir) {
        // A null result means the boat is not under water, so there is nothing to clear.
        if (cir.getReturnValue() == null) return;

        class_1690 self = (class_1690) (Object) this;
        class_238 box = self.method_5829();
        // The 0.001 keeps the scan from being empty on a block boundary. For a top at 63.0, y1
        // is ceil(63.001) = 64, so row 63 is scanned; without it, y1 would be 63 and nothing would
        // be scanned.
        double top = box.field_1325 + 0.001;
        int x0 = class_3532.method_15357(box.field_1323), x1 = class_3532.method_15384(box.field_1320);
        int y0 = class_3532.method_15357(box.field_1325), y1 = class_3532.method_15384(top);
        int z0 = class_3532.method_15357(box.field_1321), z1 = class_3532.method_15384(box.field_1324);

        // One mutable position is reused for every cell to avoid an allocation per block.
        class_2338.class_2339 pos = new class_2338.class_2339();
        double maxOver = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                for (int z = z0; z < z1; z++) {
                    pos.method_10103(x, y, z);
                    class_3610 fs = self.method_37908().method_8316(pos);
                    if (!fs.method_15767(class_3486.field_15517)) continue;
                    double surface = y + fs.method_15763(self.method_37908(), pos);
                    if (surface <= top) continue;       // not above the boat top
                    // A single non-river water cell above the top keeps the original
                    // under-water result.
                    if (!(fs.method_15772() instanceof RiverFluid)) return; // other water → keep result
                    maxOver = Math.max(maxOver, surface - top);
                }
        // If no water rises above the top, maxOver stays 0 and the result is cleared. A rise of
        // 0.5 clears it, while 0.6 or more keeps it.
        if (maxOver < LIP_TOLERANCE) cir.setReturnValue(null);
    }

    // Largest rise of river water above the boat top that still counts as a step.
    private static final double LIP_TOLERANCE = 0.6;
}
