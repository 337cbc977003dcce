package net.fabricmc.fabric.api.blockrenderlayer.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_3611;

/** Stand-in for Fabric API's block render layer map: the render layer of each fluid. */
public final class BlockRenderLayerMap {
    public static final BlockRenderLayerMap INSTANCE = new BlockRenderLayerMap();

    private final Map<class_3611, class_1921> fluids = new HashMap<>();

    private BlockRenderLayerMap() {}

    public void putFluid(class_3611 fluid, class_1921 layer) {
        fluids.put(fluid, layer);
    }

    public class_1921 fluidLayer(class_3611 fluid) {
        return fluids.get(fluid);
    }
}
