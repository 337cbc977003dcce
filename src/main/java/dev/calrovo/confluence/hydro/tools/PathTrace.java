/*
 * Prints the downstream drainage path from a block position on a seed's hydrology grid. Block
 * coordinates are mapped to a grid cell, and the cell with the largest area within three cells
 * each way becomes the start. Its 3x3 neighbours are printed, then the walk follows downstream
 * indices until the step limit or a negative index.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.HydroGrid;
import dev.calrovo.confluence.hydro.HydroWorld;

/** Trace the drainage path downstream from a ground position. */
public final class PathTrace {
    public static void main(String[] args) {
        long seed = Long.parseLong(args[0]);
        double bx = Double.parseDouble(args[1]);
        double bz = Double.parseDouble(args[2]);
        int steps = args.length > 3 ? Integer.parseInt(args[3]) : 50;
        HydroWorld w = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS);
        HydroGrid g = w.grid;
        // Floor division keeps negative offsets in the right cell; with originX -1000 and cellSize
        // 8, bx 20 gives floor(1020 / 8) = 127.
        int cx = (int) Math.floor((bx - g.originX) / g.cellSize);
        int cz = (int) Math.floor((bz - g.originZ) / g.cellSize);
        // Start from the highest-flow cell near the point
        int best = -1;
        double bestAcc = -1;
        for (int dz = -3; dz <= 3; dz++)
            for (int dx = -3; dx <= 3; dx++) {
                int i = (cz + dz) * g.n + (cx + dx);
                if (cx + dx < 0 || cx + dx >= g.n || cz + dz < 0 || cz + dz >= g.n) continue;
                if (g.area[i] > bestAcc) {
                    bestAcc = g.area[i];
                    best = i;
                }
            }
        // If no candidate was in bounds, best stays -1, and the best < 0 test and the cur >= 0
        // loop guard below skip all output but the outlet line.
        int sx = best % g.n, sz = best / g.n;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                int i = (sz + dz) * g.n + (sx + dx);
                if (best < 0 || sx + dx < 0 || sx + dx >= g.n || sz + dz < 0 || sz + dz >= g.n) continue;
                // fbits shows the value's bits after narrowing to float, which exposes differences
                // that nine decimals can hide.
                System.out.printf("nbr(%+d,%+d) idx=%8d filled=%.9f fbits=%d acc=%9.0f down=%8d%n",
                        dx, dz, i, g.filled[i], Float.floatToIntBits((float) g.filled[i]),
                        g.area[i], g.downstream[i]);
            }
        int cur = best;
        for (int s = 0; s < steps && cur >= 0; s++) {
            int x = cur % g.n, z = cur / g.n;
            System.out.printf("step %2d cell(%4d,%4d) block(%6.0f,%6.0f) acc=%9.0f drainblocks=%12.0f filled=%8.3f smooth=%7.2f ocean=%b lake=%b%n",
                    s, x, z, g.originX + (x + 0.5) * g.cellSize, g.originZ + (z + 0.5) * g.cellSize,
                    g.area[cur], g.drainageBlocks(cur), g.filled[cur], g.smoothHeight[cur],
                    g.ocean[cur], g.lake[cur]);
            cur = g.downstream[cur];
        }
        if (cur < 0) System.out.println("(reached outlet / no downstream)");
    }

}
