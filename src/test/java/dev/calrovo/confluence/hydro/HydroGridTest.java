package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The drainage grid that rivers, lakes and the path tracer are read from. */
final class HydroGridTest {

    /**
     * Every cell flows to a strictly lower neighbour on the filled surface, only ocean and border
     * cells are outlets, and all cells' area arrives at the outlets exactly once.
     */
    @Test
    void everyLandCellDrainsDownhillToAnOutlet() {
        int n = 128;
        HydroGrid g = HydroGrid.build(new TerrainField(42), 0, -6144, n, HydroWorld.CELL);
        double outletArea = 0;
        int ocean = 0;
        for (int i = 0; i < n * n; i++) {
            int x = i % n, z = i / n, d = g.downstream[i];
            if (g.ocean[i]) ocean++;
            if (d < 0) {
                boolean border = x == 0 || z == 0 || x == n - 1 || z == n - 1;
                assertTrue(g.ocean[i] || border, "land sink at cell " + x + "," + z);
                outletArea += g.area[i];
            } else {
                assertTrue(g.filled[d] < g.filled[i], "flow uphill at cell " + x + "," + z);
            }
        }
        assertTrue(ocean > 0 && ocean < n * n / 2, "ocean cells " + ocean);
        assertEquals(n * n, outletArea, 1e-6);
    }
}
