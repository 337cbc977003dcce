package dev.calrovo.confluence.mixin.iris;

import dev.calrovo.confluence.compat.IrisSupport;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After Iris sets its block state id map, lets {@link IrisSupport} alias the river water
 * states to the material ids of vanilla water.
 */
@Mixin(targets = "net/irisshaders/iris/shaderpack/materialmap/WorldRenderingSettings", remap = false)
public class WorldRenderingSettingsMixin {

    /**
     * remap is false because Iris names are not Minecraft mapped names. TAIL means the id map is
     * already set when aliasing runs.
     */
    @Inject(method = "setBlockStateIds", at = @At("TAIL"), remap = false)
    private void confluence$aliasRiverWater(Object2IntMap<class_2680> blockStateIds, CallbackInfo ci) {
        IrisSupport.aliasRiverWaterMaterials(blockStateIds);
    }
}
