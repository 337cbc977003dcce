/*
 * Creates the river fluid once at class load and registers it under "river_water", matching the
 * block's path.
 */
package dev.calrovo.confluence;

import dev.calrovo.confluence.fluid.RiverFluid;

import net.minecraft.class_2378;
import net.minecraft.class_7923;

/** Mod fluids. */
public final class ConfluenceFluids {
    public static final RiverFluid RIVER_WATER = new RiverFluid();

    private ConfluenceFluids() {}

    public static void register() {
        class_2378.method_10230(class_7923.field_41173, Confluence.id("river_water"), RIVER_WATER);
    }
}
