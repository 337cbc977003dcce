package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
