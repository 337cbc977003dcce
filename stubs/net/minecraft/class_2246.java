package net.minecraft;

/**
 * Stand-in for the game's blocks: each block that the code names, registered under its vanilla
 * id. Slabs are slab blocks, snow is the layer block, water and lava are fluid blocks.
 */
public final class class_2246 {
    /**
     * Every block here is built from default settings, while the game gives each block its own
     * settings, such as hardness and sound, so any such value read from these blocks is only the
     * default.
     */
    public static final class_2248 field_10124 = register("air", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10340 = register("stone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10474 = register("granite", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10508 = register("diorite", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10115 = register("andesite", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_28888 = register("deepslate", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_29031 = register("cobbled_deepslate", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_27165 = register("tuff", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_47030 = register("polished_tuff", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_27114 = register("calcite", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10566 = register("dirt", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10253 = register("coarse_dirt", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10520 = register("podzol", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_28685 = register("rooted_dirt", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_37576 = register("mud", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10382 = register("water", new class_2404(class_3612.field_15910, new class_4970.class_2251()));
    public static final class_2248 field_10164 = register("lava", new class_2404(class_3612.field_15908, new class_4970.class_2251()));
    public static final class_2248 field_10102 = register("sand", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10534 = register("red_sand", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10255 = register("gravel", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10460 = register("clay", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10402 = register("mycelium", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_28681 = register("moss_block", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10491 = register("snow_block", new class_2248(new class_4970.class_2251()));
    public static final class_2488 field_10477 = register("snow", new class_2488(new class_4970.class_2251()));
    public static final class_2248 field_9979 = register("sandstone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10467 = register("smooth_sandstone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10344 = register("red_sandstone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10483 = register("smooth_red_sandstone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10360 = register("smooth_stone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10415 = register("terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10611 = register("white_terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10184 = register("orange_terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10143 = register("yellow_terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10123 = register("brown_terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10328 = register("red_terracotta", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10515 = register("netherrack", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10092 = register("magma_block", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_10540 = register("obsidian", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_23151 = register("crying_obsidian", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_22091 = register("basalt", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_29032 = register("smooth_basalt", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_23869 = register("blackstone", new class_2248(new class_4970.class_2251()));
    public static final class_2248 field_23873 = register("polished_blackstone", new class_2248(new class_4970.class_2251()));
    public static final class_2482 field_10454 = register("stone_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_10351 = register("cobblestone_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_28890 = register("cobbled_deepslate_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_10007 = register("sandstone_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_10624 = register("red_sandstone_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_23872 = register("blackstone_slab", new class_2482(new class_4970.class_2251()));
    public static final class_2482 field_47027 = register("tuff_slab", new class_2482(new class_4970.class_2251()));

    private class_2246() {}

    private static <T extends class_2248> T register(String id, T block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), block);
    }
}
