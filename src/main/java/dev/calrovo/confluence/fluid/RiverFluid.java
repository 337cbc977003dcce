/*
 * Defines the river water fluid, whose state carries surface height, a flow direction and a speed
 * step, and turns these into a current vector, a stacked surface height, a level, a collision
 * shape and client-side sounds and particles. Block and fluid states stay in step because
 * method_15790 here and method_9545 in the block copy the same three shared property objects both
 * ways. Water tests throughout go through method_15780, which accepts this fluid and two vanilla
 * fluids, so vanilla water above or beside river water counts for stacking and plunge detection.
 */
package dev.calrovo.confluence.fluid;

import dev.calrovo.confluence.ConfluenceBlocks;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_4538;
import net.minecraft.class_5819;

/**
 * River water fluid. {@code height} is the surface height in sixteenths of a block,
 * {@code flow} is one of 16 horizontal directions in 22.5° steps ({@link #STILL_FLOW}
 * means still), and {@code speed} selects the current strength.
 */
public class RiverFluid extends class_3611 {
    public static final class_2758 HEIGHT = class_2758.method_11867("height", 2, 15);
    /**
     * Seventeen values: 0 to 15 are directions and 16 is still, so every check for still water
     * compares against STILL_FLOW.
     */
    public static final class_2758 FLOW = class_2758.method_11867("flow", 0, 16);
    public static final int STILL_FLOW = 16;
    // speed step (0-7), an index into CURRENT_SPEED
    public static final class_2758 SPEED = class_2758.method_11867("speed", 0, 7);
    /**
     * Indexed by SPEED, so its length must stay equal to SPEED's eight values.
     */
    private static final double[] CURRENT_SPEED = new double[]{
            0.50, 0.90, 1.30, 1.65, 2.10, 2.55, 3.10, 3.60};

    @Override
    protected void method_15775(class_2689.class_2690<class_3611, class_3610> builder) {
        builder.method_11667(HEIGHT, FLOW, SPEED);
    }

    @Override
    public class_1792 method_15774() {
        return class_1802.field_8705;
    }

    @Override
    protected boolean method_15777(class_3610 state, class_1922 world, class_2338 pos, class_3611 otherFluid,
                                   class_2350 face) {
        return false;
    }

    /**
     * Turns the flow index into an angle of flow × 22.5° in the horizontal plane, scaled by the
     * speed step; for example flow 4 at speed 1 gives an angle of π/2 and the vector (0, 0, 0.90),
     * while still water gives the zero vector.
     */
    @Override
    protected class_243 method_15782(class_1922 world, class_2338 pos, class_3610 state) {
        int flow = state.method_11654(FLOW);
        if (flow == STILL_FLOW) return class_243.field_1353;

        double angle = flow * (Math.PI / 8.0D);
        double speed = CURRENT_SPEED[state.method_11654(SPEED)];
        return new class_243(Math.cos(angle) * speed, 0.0D, Math.sin(angle) * speed);
    }

    @Override
    public int method_15789(class_4538 world) {
        return 5;
    }

    @Override
    protected float method_15784() {
        return 100.0F;
    }

    /**
     * The result can exceed one block: with river water of height 10 directly above this cell and
     * nothing above that, one level is counted and the top reads 10/16, giving 1.625. With no
     * water above, the top is this cell and its own height is used. If the column ends in vanilla
     * water, that top counts as a full 1.0. At most three levels are climbed, so the value stays
     * below 4.
     */
    @Override
    public float method_15788(class_3610 state, class_1922 world, class_2338 pos) {
        // count up to three stacked water columns above and read the top one's height,
        // so a stack reports its full surface height
        class_2338.class_2339 probe = new class_2338.class_2339(pos.method_10263(), pos.method_10264(), pos.method_10260());
        int above = 0;
        while (above < 3 && method_15780(world.method_8316(probe.method_10084()).method_15772())) {
            probe.method_10098(class_2350.field_11036);
            above++;
        }
        class_3610 top = world.method_8316(probe);
        float topHeight = top.method_15772() instanceof RiverFluid ? top.method_11654(HEIGHT) / 16.0F
                : (above > 0 ? 1.0F : this.method_20784(state));
        return above + topHeight;
    }

    /**
     * Only this cell's own height, with no stacking; the shape in method_17775 uses this value.
     */
    @Override
    public float method_20784(class_3610 state) {
        return state.method_11654(HEIGHT) / 16.0F;
    }

    /**
     * Works because RiverWaterBlock reuses these same property objects, so every fluid value is
     * valid on the block.
     */
    @Override
    protected class_2680 method_15790(class_3610 state) {
        return ConfluenceBlocks.RIVER_WATER.method_9564()
                .method_11657(RiverWaterBlock.HEIGHT, state.method_11654(HEIGHT))
                .method_11657(RiverWaterBlock.FLOW, state.method_11654(FLOW))
                .method_11657(RiverWaterBlock.SPEED, state.method_11654(SPEED));
    }

    /**
     * Runs only for the topmost water cell; the plunge sound is checked before the still test, so
     * still pools under a pour also get it.
     */
    @Override
    protected void method_15776(class_1937 world, class_2338 pos, class_3610 state, class_5819 random) {
        // no effects below the surface
        if (method_15780(world.method_8316(pos.method_10084()).method_15772())) return;

        int flow = state.method_11654(FLOW);
        // water two blocks up beside this cell means something pours in here
        boolean plunge = false;
        for (class_2350 dir : class_2350.class_2353.field_11062) {
            if (method_15780(world.method_8316(pos.method_10093(dir).method_10086(2)).method_15772())) {
                plunge = true;
                break;
            }
        }
        if (plunge && random.method_43048(10) == 0) {
            world.method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                    class_3417.field_14946, class_3419.field_15245, 0.6F + random.method_43057() * 0.2F,
                    1.0F + random.method_43057() * 0.15F, false);
        }
        if (flow == STILL_FLOW) return;

        int speed = state.method_11654(SPEED);
        float s01 = speed / 7.0F;
        double sx = pos.method_10263() + random.method_43058();
        double sy = pos.method_10264() + state.method_11654(HEIGHT) / 16.0;
        double sz = pos.method_10260() + random.method_43058();
        // faster water burbles more often and louder
        int burbleChance = 220 - (int) (s01 * 170.0F);
        if (random.method_43048(burbleChance) == 0) {
            world.method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                    class_3417.field_15237, class_3419.field_15245, 0.06F + 0.34F * s01 + random.method_43057() * 0.08F,
                    0.85F + random.method_43057() * 0.3F, false);
        }
        if (speed >= 5) {
            // rapids: rushing sound plus surface particles
            float rush = (speed - 4) / 3.0F;
            if (random.method_43048(30 - speed * 3) == 0) {
                world.method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                        class_3417.field_14946, class_3419.field_15245,
                        0.15F + 0.5F * rush + random.method_43057() * 0.1F, 1.0F + random.method_43057() * 0.15F, false);
            }
            if (random.method_43048(2) == 0) {
                world.method_8406(class_2398.field_11202, sx, sy + 0.1, sz, 0.0, 0.12, 0.0);
            }
            if (random.method_43048(5) == 0) {
                world.method_8406(class_2398.field_11241, sx, sy + 0.05, sz, 0.0, 0.05, 0.0);
            }
        } else if (speed >= 3 && random.method_43048(10) == 0) {
            world.method_8406(class_2398.field_11202, sx, sy + 0.05, sz, 0.0, 0.06, 0.0);
        }
    }

    @Override
    public boolean method_15793(class_3610 state) {
        return true;
    }

    /**
     * Maps heights 2 to 15 onto levels 1 to 8; for example height 7 gives (7 + 1) / 2 = 4, and
     * height 15 gives 8.
     */
    @Override
    public int method_15779(class_3610 state) {
        return Math.clamp((state.method_11654(HEIGHT) + 1) / 2, 1, 8);
    }

    @Override
    public boolean method_15780(class_3611 fluid) {
        return fluid == this || fluid == class_3612.field_15910 || fluid == class_3612.field_15909;
    }

    /**
     * A box from the cell floor up to the cell's own height, ignoring any water stacked above.
     */
    @Override
    public class_265 method_17775(class_3610 state, class_1922 world, class_2338 pos) {
        return class_259.method_1081(0.0D, 0.0D, 0.0D, 1.0D, method_20784(state), 1.0D);
    }
}
