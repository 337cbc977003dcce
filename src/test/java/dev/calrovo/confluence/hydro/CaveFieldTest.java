package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The carve rule that decides which underground cells become air. */
final class CaveFieldTest {

    /** Carved when the density is positive; tube fields far from a tube centre (1.0) add nothing. */
    private static boolean carved(double cheese, double tubes, double giant, double depth,
                                  double room, double gate) {
        return CaveField.carveDensity(cheese, tubes, 1.0, giant, depth, room, gate) > 0;
    }

    @Test
    void roomsOpenMoreAtDepthAndGiantsOnlyInsideTheGate() {
        // Near the surface the cheese threshold is 0.44.
        assertFalse(carved(0.43, 1.0, 0.0, 5, 1.0, 0.0));
        assertTrue(carved(0.45, 1.0, 0.0, 5, 1.0, 0.0));
        // Deep down it falls to 0.41 without roominess and to 0.31 with full roominess.
        assertFalse(carved(0.35, 1.0, 0.0, 200, 0.0, 0.0));
        assertTrue(carved(0.35, 1.0, 0.0, 200, 1.0, 0.0));
        // A tube centre carves at any depth, but not a point beside it.
        assertTrue(carved(0.0, 0.0, 0.0, 5, 0.0, 0.0));
        assertFalse(carved(0.0, 0.2, 0.0, 200, 0.0, 0.0));
        assertTrue(CaveField.carveDensity(0.0, 1.0, 0.0, 0.0, 5, 0.0, 0.0) > 0, "fine tube centre");
        // Giant chambers: never outside the supercavern gate, wide open deep inside it.
        assertFalse(carved(0.0, 1.0, 0.9, 200, 1.0, 0.0));
        assertTrue(carved(0.0, 1.0, 0.2, 200, 1.0, 1.0));
        assertFalse(carved(0.0, 1.0, 0.2, 20, 1.0, 1.0));
    }
}
