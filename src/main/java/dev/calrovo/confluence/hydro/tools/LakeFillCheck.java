package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroGrid;
import dev.calrovo.confluence.hydro.HydroWorld;

/**
 * Verification of the lake fill: around every marked lake cell, counts wet
 * lake columns, dry columns lying under the lake table, and dry columns
 * below the table right next to lake water (water walls). Also counts
 * shore-fringe columns sharing a lake's pour level, and reports the
 * steppe/hill/forest/taiga coverage of the land. Exits with status 1 when
 * the dry-under-table or water-wall counts are too high.
 */
public final class LakeFillCheck {

    private static final int RADIUS = 6_144;

    public static void main(String[] args) {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        HydroWorld w = HydroWorld.create(seed, RADIUS);
        HydroGrid g = w.grid;
        int n = g.n;
        double cell = g.cellSize;

        int wet = 0, dryUnder = 0, walls = 0, lakes = 0;
        int fringeWet = 0, fringeDry = 0;
        // Counts are per probe, not per lake: each lake cell adds up to 5 table probes and 8 ring
        // probes.
        for (int i = 0; i < n * n; i++) {
            if (!g.lake[i]) continue;
            lakes++;
            double x = g.originX + (i % n) * cell, z = g.originZ + (i / n) * cell;
            // The cell's grid point plus four diagonal offsets of 12 blocks, so a single cell is
            // sampled across its area.
            double[][] pts = {{0,0},{12,12},{-12,12},{12,-12},{-12,-12}};
            for (double[] p : pts) {
                double px = x + p[0], pz = z + p[1];
                HydroWorld.ColumnSample c = w.sampleColumn(px, pz);
                double lvl = w.network.lakeLevelSmooth(px, pz);
                // lakeLevelSmooth returns NaN where no lake table applies; such probes count
                // toward nothing.
                if (Double.isNaN(lvl)) continue; // fringe column, outside the table
                if (c.hasWater() && c.kind() == HydroWorld.Kind.LAKE) {
                    wet++;
                    // Water must never end in a water-to-dry-land wall: a dry,
                    // non-lake column 4 blocks east that lies below the lake
                    // table counts as a wall.
                    HydroWorld.ColumnSample e = w.sampleColumn(px + 4, pz);
                    // The half-block tolerance keeps surfaces that sit level with the table from
                    // counting. Columns the classifier still calls LAKE are not walls.
                    if (e.surface() < lvl - 0.5 && !e.hasWater()
                            && BiomeClassifier.classifyRaw(w, px + 4, pz) != BiomeClassifier.LAKE) walls++;
                }
                else if (c.surface() < lvl - 0.5) dryUnder++; // dry ground under a filled table
            }
            // Shore-fringe check: ring columns around this cell that share its
            // pour level and fill and lie below it are counted as wet or dry.
            double[][] ring = {{36,0},{-36,0},{0,36},{0,-36},{60,0},{-60,0},{0,60},{0,-60}};
            // pour level taken from the first probe point that has a lake table
            Float pour = null;
            // pour stays null when none of the five probes has a table, and then the ring check is
            // skipped for this cell.
            for (double[] p : pts) {
                double lv = w.network.lakeLevelSmooth(x + p[0], z + p[1]);
                if (!Double.isNaN(lv)) { pour = (float) lv; break; }
            }
            if (pour != null) {
                for (double[] p : ring) {
                    double px = x + p[0], pz = z + p[1];
                    // only columns near a lake table at this same pour level
                    double near = w.network.lakeLevelNear(px, pz, 3.0);
                    // Both this filter and the next allow 1.25 blocks of difference from the pour
                    // level.
                    if (Double.isNaN(near) || Math.abs(near - pour) > 1.25) continue;
                    double contained = g.smoothFilledAt(px, pz);
                    if (Math.abs(contained - pour) > 1.25) continue; // belongs to another fill's reach
                    HydroWorld.ColumnSample c = w.sampleColumn(px, pz);
                    if (c.surface() >= pour - 0.5) continue; // genuinely high ground
                    if (c.hasWater()) fringeWet++; else fringeDry++;
                }
            }
        }
        System.out.printf("seed %d  marked-lake cells %d  wet probes %d  dry-under-table %d  water-walls %d%n",
                seed, lakes, wet, dryUnder, walls);
        System.out.printf("same-pour fringe  wet %d  dry %d%n", fringeWet, fringeDry);
        // Biome coverage of the land (everything that is not ocean, river or lake).
        int land = 0, steppe = 0, gravellyHills = 0, forest = 0, taiga = 0;
        // At 48-block spacing over the 2 * 6144 window, this gives 256 samples per axis, 65,536 in
        // all.
        int step = 48;
        for (int z = -RADIUS; z < RADIUS; z += step) {
            for (int x = -RADIUS; x < RADIUS; x += step) {
                BiomeClassifier b = BiomeClassifier.classifyRaw(w, x, z);
                if (b == BiomeClassifier.DEEP_OCEAN || b == BiomeClassifier.OCEAN
                        || b == BiomeClassifier.DEEP_FROZEN_OCEAN || b == BiomeClassifier.FROZEN_OCEAN
                        || b == BiomeClassifier.DEEP_COLD_OCEAN || b == BiomeClassifier.COLD_OCEAN
                        || b == BiomeClassifier.DEEP_LUKEWARM_OCEAN || b == BiomeClassifier.LUKEWARM_OCEAN
                        || b == BiomeClassifier.WARM_OCEAN || b == BiomeClassifier.VOLCANIC_OCEAN
                        || b == BiomeClassifier.SCALDING_OCEAN || b == BiomeClassifier.RIVER
                        || b == BiomeClassifier.LAKE) continue;
                land++;
                if (b == BiomeClassifier.STEPPE) steppe++;
                if (b == BiomeClassifier.WINDSWEPT_GRAVELLY_HILLS) gravellyHills++;
                if (b == BiomeClassifier.FOREST) forest++;
                if (b == BiomeClassifier.TAIGA) taiga++;
            }
        }
        System.out.printf("land samples %d  steppe %.2f%%  gravelly-hills %.2f%%  forest %.2f%%  taiga %.2f%%%n",
                land, 100.0 * steppe / Math.max(1, land), 100.0 * gravellyHills / Math.max(1, land),
                100.0 * forest / Math.max(1, land), 100.0 * taiga / Math.max(1, land));
        // The dry limit scales with wet probes, for example 1000 wet allows up to 80 dry. With no
        // wet probes, any dry probe fails.
        if (dryUnder > wet * 0.08) { System.out.println("fail: too many dry columns under the lake table"); System.exit(1); }
        // Unlike the dry check, this limit is absolute and does not scale with the number of
        // lakes.
        if (walls > 40) { System.out.println("fail: too many water-wall contacts"); System.exit(1); }
        System.out.println("ok");
    }

    private LakeFillCheck() {}
}
