package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_2680;

/** Stand-in for Iris' world rendering settings: the block state to material id map of the shader pack. */
public final class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<class_2680> blockStateIds;

    private WorldRenderingSettings() {}

    public Object2IntMap<class_2680> getBlockStateIds() {
        return blockStateIds;
    }

    public void setBlockStateIds(Object2IntMap<class_2680> blockStateIds) {
        this.blockStateIds = blockStateIds;
    }
}
