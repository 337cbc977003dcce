package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Channel geometry laws that river carving and the river maps rely on. */
final class RiverNetworkTest {

    /**
     * Width and depth grow with drainage within their clamps, and the valley always reaches past
     * the widest (estuary-flared) channel and stays within {@code MAX_INFLUENCE}, so the bank blend
     * in {@code sampleColumn} never divides by a non-positive span and queries see the whole valley.
     */
    @Test
    void channelGrowsWithDrainageInsideItsValley() {
        double lastWidth = 0, lastDepth = 0;
        for (double a = 1e3; a < 1e13; a *= 1.5) {
            double w = RiverNetwork.widthOf(a), d = RiverNetwork.depthOf(a);
            assertTrue(w >= lastWidth && w >= 4.5 && w <= 48, "width " + w + " at " + a);
            assertTrue(d >= lastDepth && d >= 1.5 && d <= 9, "depth " + d + " at " + a);
            double valley = RiverNetwork.valleyRadiusOf(w);
            assertTrue(valley > w * 2.8 / 2, "valley " + valley + " for width " + w);
            assertTrue(valley <= RiverNetwork.MAX_INFLUENCE, "valley " + valley);
            lastWidth = w;
            lastDepth = d;
        }
        assertTrue(RiverNetwork.widthOf(1e12) > RiverNetwork.widthOf(1e6));
        assertTrue(RiverNetwork.depthOf(1e12) > RiverNetwork.depthOf(1e6));
    }

    /**
     * A marked lake basin at x 1..3, z 2..4 (filled to 76 over a floor of 70) borders a river at
     * x 4 whose water falls from 72 to 71.3 southward: the lake stands at the lowest river water it
     * touches, not at its pour level.
     */
    @Test
    void lakeStandsNoHigherThanTheChannelWaterItTouches() {
        int n = 8;
        HydroGrid g = new HydroGrid(n, HydroWorld.CELL, 0, 0);
        for (double[] a : new double[][]{g.height, g.smoothHeight, g.filled, g.smoothFilled, g.waterLevel}) Arrays.fill(a, 80);
        Arrays.fill(g.area, 1);
        Arrays.fill(g.downstream, -1);
        for (int z = 0; z < n; z++) {
            int i = z * n + 4;
            g.height[i] = g.smoothHeight[i] = g.filled[i] = g.smoothFilled[i] = 71;
            g.waterLevel[i] = 72 - 0.1 * z;
            g.area[i] = 1000 + z;
            g.downstream[i] = z < n - 1 ? i + n : -1;
        }
        for (int z = 2; z <= 4; z++) {
            for (int x = 1; x <= 3; x++) {
                int i = z * n + x;
                g.height[i] = g.smoothHeight[i] = 70;
                g.filled[i] = g.smoothFilled[i] = g.waterLevel[i] = 76;
                g.lake[i] = true;
            }
        }
        RiverNetwork net = RiverNetwork.extract(g, HydroWorld.MIN_DRAINAGE);
        assertEquals(71.5, net.lakeLevelAt(2 * HydroWorld.CELL, 3 * HydroWorld.CELL), 1e-6);
    }
}
