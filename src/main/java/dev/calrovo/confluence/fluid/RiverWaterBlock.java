/*
 * Provides the placeable block for river water, whose state carries the fluid's height, flow and
 * speed and is converted to the matching fluid state. Because the block and fluid share the same
 * property objects, values copied in either direction are always in range.
 */
package dev.calrovo.confluence.fluid;

import dev.calrovo.confluence.ConfluenceFluids;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3610;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

/**
 * Block form of river water. Carries the same height/flow/speed properties as
 * {@link RiverFluid} and maps to the matching fluid state; the block itself is not
 * rendered and has empty outline and collision shapes.
 */
public class RiverWaterBlock extends class_2248 {
    public static final class_2758 HEIGHT = RiverFluid.HEIGHT;
    public static final class_2758 FLOW = RiverFluid.FLOW;
    public static final class_2758 SPEED = RiverFluid.SPEED;

    /**
     * The default state is height 15 flowing in direction 0 at speed step 1, which RiverFluid
     * turns into a current of 0.90 along +x.
     */
    public RiverWaterBlock(class_4970.class_2251 settings) {
        super(settings);
        this.method_9590(this.method_9595().method_11664()
                .method_11657(HEIGHT, 15)
                .method_11657(FLOW, 0)
                .method_11657(SPEED, 1));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(HEIGHT, FLOW, SPEED);
    }

    /**
     * Mirror of RiverFluid.method_15790; the two must copy the same three properties or a round
     * trip would reset the missing one to its default.
     */
    @Override
    protected class_3610 method_9545(class_2680 state) {
        return ConfluenceFluids.RIVER_WATER.method_15785()
                .method_11657(RiverFluid.HEIGHT, state.method_11654(HEIGHT))
                .method_11657(RiverFluid.FLOW, state.method_11654(FLOW))
                .method_11657(RiverFluid.SPEED, state.method_11654(SPEED));
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1073();
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1073();
    }
}
