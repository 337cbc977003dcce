/*
 * Reads five positional arguments (seed, fixed z, x0, x1, step), builds a HydroWorld at the
 * default radius and walks x from x0 to x1 inclusive. For each column it prints the raw terrain
 * height beside the sampled surface, the water level (a dash when the column has no water) and the
 * column kind.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.HydroWorld;

/** Prints the column chain across a line: base elevation, surface, water level and kind. */
public final class Transect {

    public static void main(String[] args) {
        // Fewer than five arguments throws ArrayIndexOutOfBoundsException, and a non-numeric one
        // throws NumberFormatException.
        long seed = Long.parseLong(args[0]);
        double z = Double.parseDouble(args[1]);
        double x0 = Double.parseDouble(args[2]), x1 = Double.parseDouble(args[3]);
        double step = Double.parseDouble(args[4]);
        HydroWorld w = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS);
        for (double x = x0; x <= x1; x += step) {
            HydroWorld.ColumnSample c = w.sampleColumn(x, z);
            double base = w.terrain.height(x, z);
            System.out.printf("x=%7.0f base=%7.2f surface=%7.2f water=%s kind=%s%n",
                    x, base, c.surface(),
                    c.hasWater() ? String.format("%.2f", c.waterLevel()) : "  -  ", c.kind());
        }
    }
}
