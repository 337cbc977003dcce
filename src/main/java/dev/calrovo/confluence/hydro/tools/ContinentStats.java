package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.TerrainField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Measures how big continents actually are: samples the terrain against sea level,
 * then reports ocean fraction, continental crossing lengths, and how far open water
 * lies from land. Writes a distance-to-land map per seed.
 */
public final class ContinentStats {

    /**
     * Sample pitch in blocks; every grid cell stands for a STEP x STEP patch, and all cell counts
     * below are scaled back to blocks by this factor.
     */
    private static final int STEP = 128;
    private static final int EXTENT = 40_960;

    public static void main(String[] args) throws Exception {
        long[] seeds = args.length > 0 ? Arrays.stream(args).mapToLong(Long::parseLong).toArray()
                                       : new long[]{42, 1, 7};
        for (long seed : seeds) run(seed);
    }

    private static void run(long seed) throws Exception {
        TerrainField t = new TerrainField(seed);
        // Cells per side of the square window: 2 * 40960 / 128 = 640, so 409,600 samples.
        final int n = (2 * EXTENT) / STEP;
        boolean[] land = new boolean[n * n];
        int landCount = 0;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double x = -EXTENT + i * (double) STEP;
                double z = -EXTENT + j * (double) STEP;
                // Land is strictly above 63; a height of exactly 63 counts as ocean.
                if (t.height(x, z) > TerrainField.SEA_LEVEL) { land[j * n + i] = true; landCount++; }
            }
        }

        // Multi-source BFS from all land: distance-to-land for every cell.
        int[] dist = new int[n * n];
        // MAX_VALUE marks a cell the search has not reached yet. With no land at all, every cell
        // keeps it.
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // Seeding every land cell at 0 at once gives each ocean cell its distance to the nearest
        // land in 4-neighbour grid steps, not straight-line distance.
        for (int k = 0; k < land.length; k++) if (land[k]) { dist[k] = 0; q.add(k); }
        while (!q.isEmpty()) {
            int k = q.poll();
            int i = k % n, j = k / n;
            for (int d = 0; d < 4; d++) {
                int ni = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nj = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (ni < 0 || nj < 0 || ni >= n || nj >= n) continue;
                int nk = nj * n + ni;
                // The first visit is final: the FIFO queue pops cells in order of distance, and
                // every step costs 1.
                if (dist[nk] == Integer.MAX_VALUE) { dist[nk] = dist[k] + 1; q.add(nk); }
            }
        }

        // Ocean depth-from-land distribution (cells). A world where the median is small
        // never gets more than a stone's throw from shore.
        int oceanCount = n * n - landCount;
        // At least length 1 so the array exists even when there is no ocean; c, not od.length, is
        // the number of filled entries.
        int[] od = new int[Math.max(1, oceanCount)];
        int c = 0;
        for (int k = 0; k < dist.length; k++) if (!land[k]) od[c++] = dist[k];
        Arrays.sort(od, 0, c);

        // Continental crossings (runs of land along rows): count and mean length of
        // runs of at least 9 cells (1152 blocks); shorter runs are counted as islands.
        int islandCut = 9;
        long runs = 0, runCells = 0, smallRuns = 0;
        for (int j = 0; j < n; j++) {
            int run = 0;
            for (int i = 0; i < n; i++) {
                if (land[j * n + i]) {
                    run++;
                } else {
                    if (run >= islandCut) { runs++; runCells += run; }
                    else if (run > 0) smallRuns++;
                    run = 0;
                }
            }
            // Flush the run that reaches the east edge. Runs cut off by either window edge are
            // counted at their clipped length.
            if (run >= islandCut) { runs++; runCells += run; }
            else if (run > 0) smallRuns++;
        }

        System.out.printf("%n===== seed %d  (window %d km across, %d m pitch) =====%n",
                seed, (2 * EXTENT) / 1000, STEP);
        System.out.printf("  ocean %.1f%% of area, land %.1f%%%n",
                100.0 * oceanCount / (n * n), 100.0 * landCount / (n * n));
        System.out.printf("  mean continental crossing %.0f blocks (%d crossings)%n",
                runs == 0 ? 0.0 : runCells * (double) STEP / runs, runs);
        System.out.printf("  island crossings (< 1200 blocks): %d%n", smallRuns);
        if (c > 0) {
            System.out.printf("  distance to land from open water (blocks):%n");
            // Percentiles index into the sorted first c entries. With c = 1000, p90 is od[900] and
            // p99 is od[990]; both stay below c.
            System.out.printf("    p50 %5d   p90 %5d   p99 %5d   max %5d%n",
                    od[c / 2] * STEP, od[(int) (c * 0.9)] * STEP, od[(int) (c * 0.99)] * STEP, od[c - 1] * STEP);
        }

        // Distance-to-land map: land green, ocean shading from blue to red the farther out it is.
        int px = Math.min(n, 900);
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        int worst = Math.max(1, od.length > 0 ? od[c - 1] : 1);
        for (int j = 0; j < px; j++) {
            for (int i = 0; i < px; i++) {
                // Nearest-neighbour downsampling applies only when n exceeds 900; at n = 640 each
                // pixel is one cell.
                int si = i * n / px, sj = j * n / px, k = sj * n + si;
                if (land[k]) { img.setRGB(i, j, 0x4E7A3A); continue; }
                // Shading is relative to this seed's farthest ocean cell, so colours are not
                // comparable between seeds.
                double f = Math.min(1.0, (double) dist[k] / worst);
                // At f = 0 the colour is r 30, b 150; at f = 1 it is r 240, b 60. Green stays
                // fixed at 0x28.
                int r = (int) (30 + 210 * f), b = (int) (150 - 90 * f);
                img.setRGB(i, j, (r << 16) | 0x2800 | b);
            }
        }
        // Relative to the working directory.
        new File("vis").mkdirs();
        ImageIO.write(img, "png", new File("vis/continents_dist_" + seed + ".png"));
        System.out.println("  wrote vis/continents_dist_" + seed + ".png (red = far from land)");
    }

    private ContinentStats() {}
}
