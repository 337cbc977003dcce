/*
 * Builds a hydrology world for each seed (42 and 1 by default) and reports on its lakes. An
 * explicit-stack flood fill groups the grid's lake cells into 8-connected components. Each
 * component is kept as its cell count plus a province read from the terrain lake scale at its
 * centroid. The sorted list then feeds the size-class table, the top-five share and the
 * per-province means.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.HydroGrid;
import dev.calrovo.confluence.hydro.HydroWorld;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts, classifies, and rates the lakes of a generated {@code HydroWorld}.
 * For each connected component of lake cells in the water grid it reports
 * size classes, plus the lake-scale province distribution and how much of
 * the land is water.
 */
public final class LakeStats {

    private static final int RADIUS = 12_288;

    public static void main(String[] args) {
        long[] seeds = args.length > 0 ? parse(args) : new long[] {42L, 1L};
        for (long seed : seeds) {
            HydroWorld w = HydroWorld.create(seed, RADIUS);
            report(w, seed);
        }
    }

    private static long[] parse(String[] a) {
        long[] s = new long[a.length];
        for (int i = 0; i < a.length; i++) s[i] = Long.parseLong(a[i]);
        return s;
    }

    private static void report(HydroWorld w, long seed) {
        HydroGrid g = w.grid;
        int n = g.n;
        double cell = g.cellSize;
        double cellArea = cell * cell;
        boolean[] seen = new boolean[n * n];
        // Each cell is marked seen before it is pushed, so it enters the stack at most once and
        // n*n slots always suffice.
        int[] stack = new int[n * n];
        List<int[]> lakes = new ArrayList<>(); // {cells, province}

        long landCells = 0, lakeCells = 0;
        for (int i = 0; i < n * n; i++) if (!g.ocean[i]) landCells++;

        for (int i = 0; i < n * n; i++) {
            if (!g.lake[i] || seen[i]) continue;
            int top = 0, count = 0;
            stack[top++] = i; seen[i] = true;
            long sx = 0, sz = 0;
            while (top > 0) {
                int c = stack[--top]; count++;
                sx += c % n; sz += c / n;
                int cx = c % n, cz = c / n;
                for (int d = 0; d < 8; d++) {
                    // Offsets for d=0..7 are (+1,0), (0,+1), (-1,0), (0,-1), then the diagonals
                    // (+1,+1), (+1,-1), (-1,-1), (-1,+1).
                    int nx = cx + (d == 0 || d == 4 || d == 5 ? 1 : d == 2 || d == 6 || d == 7 ? -1 : 0);
                    int nz = cz + (d == 1 || d == 4 || d == 7 ? 1 : d == 3 || d == 5 || d == 6 ? -1 : 0);
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    if (g.lake[ni] && !seen[ni]) { seen[ni] = true; stack[top++] = ni; }
                }
            }
            lakeCells += count;
            // province of the component centroid
            double cx = g.originX + (double) sx / count * cell;
            double cz = g.originZ + (double) sz / count * cell;
            double sc = w.terrain.lakeScale(cx, cz);
            // A scale below 0.40 is province 0, below 0.70 is province 1, and anything else is
            // province 2; for example, 0.55 gives 1.
            int prov = sc < 0.40 ? 0 : (sc < 0.70 ? 1 : 2);
            lakes.add(new int[] {count, prov});
        }
        // Sorts by cell count in descending order, so index 0 is the largest lake and the first
        // five entries are the top five.
        lakes.sort((a, b) -> Integer.compare(b[0], a[0]));

        System.out.printf("%n=== seed %d (grid %d x %d, cell %.0f) ===%n", seed, n, n, cell);
        // The percentage divides lake cells by non-ocean cells; Math.max guards a grid that is all
        // ocean.
        System.out.printf("lakes: %d   water on %.2f%% of land cells%n",
                lakes.size(), 100.0 * lakeCells / Math.max(1, landCells));

        // size classes, in cell AND rough width terms
        String[] names = {"pond   (<1 cell-row, <~100 bl)", "small  (~100-250 bl)",
                          "medium (~250-600 bl)", "large  (~600-1500 bl)", "mega   (>1500 bl)"};
        int[] bounds = {2, 12, 80, 500, Integer.MAX_VALUE}; // upper bound of each class, in cells
        int[] cls = new int[5]; long[] clsCells = new long[5];
        for (int[] l : lakes) {
            // The class is the first bound not below the size: 12 cells lands in class 1 and 13 in
            // class 2; the Integer.MAX_VALUE bound ends the scan for any size.
            int k = 0; while (l[0] > bounds[k]) k++; cls[k]++; clsCells[k] += l[0];
        }
        System.out.println("size distribution:");
        for (int k = 0; k < 5; k++) {
            if (cls[k] == 0 && clsCells[k] == 0)
                System.out.printf("  %-32s   0%n", names[k]);
            else
                System.out.printf("  %-32s %4d lakes  (%.0f%% of count, %.0f%% of water area)%n",
                        names[k], cls[k],
                        100.0 * cls[k] / lakes.size(),
                        100.0 * clsCells[k] / Math.max(1, lakeCells));
        }

        long topFive = 0;
        for (int k = 0; k < Math.min(5, lakes.size()); k++) topFive += lakes.get(k)[0];
        System.out.printf("  biggest 5 lakes hold %.0f%% of all lake area%n",
                100.0 * topFive / Math.max(1, lakeCells));
        // Width is the side of a square of equal area: 100 cells of 32 blocks give sqrt(100*1024)
        // = 320 blocks.
        if (!lakes.isEmpty())
            System.out.printf("  largest lake ~%.0f blocks across%n", Math.sqrt(lakes.get(0)[0] * cellArea));

        System.out.println("by lake-scale province (mean size in cells / count):");
        String[] provinceNames = {"pond country ", "mixed        ", "great-lake   "};
        for (int k = 0; k < 3; k++) {
            int c = 0; long tot = 0;
            for (int[] l : lakes) if (l[1] == k) { c++; tot += l[0]; }
            System.out.printf("  %s  %4d lakes, mean %.1f cells (~%.0f blocks across)%n",
                    provinceNames[k], c, c == 0 ? 0.0 : (double) tot / c,
                    c == 0 ? 0.0 : Math.sqrt(((double) tot / c) * cellArea));
        }
    }

    private LakeStats() {}
}
