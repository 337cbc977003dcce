/*
 * Holds the river water block, built at class load with settings derived from
 * class_2246.field_10382. register() files it under "river_water", the same path the fluid uses.
 */
package dev.calrovo.confluence;

import dev.calrovo.confluence.fluid.RiverWaterBlock;

import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

/** Mod blocks. */
public final class ConfluenceBlocks {
    public static final RiverWaterBlock RIVER_WATER = new RiverWaterBlock(
        class_4970.class_2251.method_9630(class_2246.field_10382));

    private ConfluenceBlocks() {}

    public static void register() {
        class_2378.method_10230(class_7923.field_41175, Confluence.id("river_water"), RIVER_WATER);
    }
}
