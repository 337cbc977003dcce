package dev.calrovo.confluence.mixin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the per-block cache map of a structure template's block info list with a
 * {@link ConcurrentHashMap}, so the same template can be used from several threads at once.
 */
@Mixin(class_3499.class_5162.class)
public abstract class PalettedBlockInfoListMixin {

    @Shadow
    @Final
    @Mutable
    private Map<class_2248, List<class_3499.class_3501>> field_23914;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void confluence$threadSafeCache(List<class_3499.class_3501> infos, CallbackInfo ci) {
        // This runs at TAIL, so it replaces whatever map the constructor built. ConcurrentHashMap
        // rejects null keys and values.
        this.field_23914 = new ConcurrentHashMap<>();
    }
}
