/*
 * Checks the registered river water fluid and its block through their states. A helper builds
 * fluid states with a chosen height, flow and speed, and the tests read back the push vector,
 * level, shape and stacked height. A last pass walks every block state to confirm that both sides
 * carry the same three values and map back to each other.
 */
package dev.calrovo.confluence.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.ConfluenceFluids;

import launcher.ModStart;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The river water fluid and block as registered by the mod's start: what their states answer. */
final class RiverFluidTest {
    private static final RiverFluid FLUID = ConfluenceFluids.RIVER_WATER;
    private static final class_2338 POS = new class_2338(3, 4, 5);

    @BeforeAll
    static void start() throws Exception {
        ModStart.ensureStarted();
    }

    private static class_3610 fluid(int height, int flow, int speed) {
        // Starts from the fluid's default state and sets HEIGHT, FLOW and SPEED in turn, so every
        // test names all three values.
        return FLUID.method_15785().method_11657(RiverFluid.HEIGHT, height).method_11657(RiverFluid.FLOW, flow)
                .method_11657(RiverFluid.SPEED, speed);
    }

    /** A one-section chunk to stand in for the world around {@link #POS}. */
    private static class_2791 world() {
        return new class_2791(new class_1923(0, 0), 0, 16);
    }

    @Test
    void velocityFollowsFlowDirectionAndSpeedAndStillWaterPushesNothing() {
        // Flow value 4 puts the whole push into field_1350, and speed 3 makes it 1.65; the other
        // two components must stay at zero.
        class_243 v = fluid(15, 4, 3).method_15758(world(), POS);
        assertEquals(0.0, v.field_1352, 1e-9);
        assertEquals(0.0, v.field_1351, 1e-9);
        assertEquals(1.65, v.field_1350, 1e-9);
        // STILL_FLOW must give a zero vector even at speed 7, checked as the sum of the absolute
        // components.
        class_243 still = fluid(15, RiverFluid.STILL_FLOW, 7).method_15758(world(), POS);
        assertEquals(0.0, Math.abs(still.field_1352) + Math.abs(still.field_1351) + Math.abs(still.field_1350));
    }

    @Test
    void heightLevelAndShapeComeFromTheHeightProperty() {
        for (int h = 2; h <= 15; h++) {
            class_3610 state = fluid(h, 0, 0);
            assertEquals(h / 16.0F, state.method_20785(), "height " + h);
            // Integer division halves the height, rounding up, and the result is clamped to 1..8:
            // height 2 gives 3/2 = 1, height 5 gives 3, height 15 gives 8.
            assertEquals(Math.clamp((h + 1) / 2, 1, 8), state.method_15761(), "level " + h);
            class_265 shape = state.method_17776(world(), POS);
            assertEquals(0.0, shape.method_1091(class_2350.class_2351.field_11052), "bottom " + h);
            assertEquals(h / 16.0, shape.method_1105(class_2350.class_2351.field_11052), "top " + h);
        }
    }

    @Test
    void heightCountsStackedWaterAboveUpToTheTopBlock() {
        class_2791 world = world();
        // Alone in the chunk, a height-15 state reports its own fraction, 15/16.
        assertEquals(15 / 16.0F, fluid(15, 0, 0).method_15763(world, POS));
        class_2680 river = ConfluenceBlocks.RIVER_WATER.method_9564();
        world.method_12010(POS.method_10084(), river, false);
        // The expected 2.5 fits one unit each for POS and the next river block, both covered, plus
        // 8/16 = 0.5 for the height-8 block at the top.
        world.method_12010(POS.method_10086(2), river.method_11657(RiverWaterBlock.HEIGHT, 8), false);
        assertEquals(2.5F, fluid(15, 0, 0).method_15763(world, POS));

        // Putting the field_10382 block state at the top raises the sum to 3.0, so that block
        // counts as a whole unit rather than a fraction.
        world.method_12010(POS.method_10086(2), class_2246.field_10382.method_9564(), false);
        assertEquals(3.0F, fluid(15, 0, 0).method_15763(world, POS));
    }

    @Test
    void blockAndFluidStatesRoundTripAllThreeProperties() {
        // Covers every combination of HEIGHT, FLOW and SPEED that the block's state manager lists.
        for (class_2680 block : ConfluenceBlocks.RIVER_WATER.method_9595().method_11662()) {
            class_3610 f = block.method_26227();
            assertSame(FLUID, f.method_15772());
            assertEquals(block.method_11654(RiverWaterBlock.HEIGHT), f.method_11654(RiverFluid.HEIGHT));
            assertEquals(block.method_11654(RiverWaterBlock.FLOW), f.method_11654(RiverFluid.FLOW));
            assertEquals(block.method_11654(RiverWaterBlock.SPEED), f.method_11654(RiverFluid.SPEED));
            // The check is identity, not equality: converting the fluid state back must return the
            // very same block state instance.
            assertSame(block, f.method_15759(), block.toString());
        }
    }

    @Test
    void matchesItselfAndVanillaWaterButNotLava() {
        // The river fluid must match itself and the two field constants expected true, and neither
        // of the other two.
        assertTrue(FLUID.method_15780(FLUID));
        assertTrue(FLUID.method_15780(class_3612.field_15910));
        assertTrue(FLUID.method_15780(class_3612.field_15909));
        assertFalse(FLUID.method_15780(class_3612.field_15908));
        assertFalse(FLUID.method_15780(class_3612.field_15906));
    }
}
