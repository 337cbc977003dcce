/*
 * Samples every 24th column of the square of half-width RADIUS, classifies each one and keeps only
 * the three shore biomes. Each shore column is tallied by kind and has its distance to ocean
 * measured by distToOcean. The counts are printed, and the process exits with status 1 when the
 * share lying more than 40 blocks from ocean exceeds 8%.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.TerrainField;

/**
 * Checks that BEACH, STONY_SHORE and SNOWY_BEACH columns lie close to ocean:
 * fails when more than 8% of them are farther than 40 blocks from it.
 */
public final class BeachCheck {
    private static final int RADIUS = 4096;

    public static void main(String[] args) {
        // With no argument the seed is 42; a non-numeric argument throws NumberFormatException.
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        HydroWorld w = HydroWorld.create(seed, RADIUS);

        int beach = 0, stony = 0, snowy = 0;
        int nearOcean = 0, farOcean = 0;
        double maxInland = 0;
        int lowYInland = 0; // low-lying shore columns more than 48 blocks from ocean
        // Coordinates run from -4096 to 4088 in steps of 24, which gives 342 samples per axis.
        int step = 24;
        for (int z = -RADIUS; z < RADIUS; z += step) {
            for (int x = -RADIUS; x < RADIUS; x += step) {
                var b = BiomeClassifier.classifyRaw(w, x, z);
                if (b != BiomeClassifier.BEACH && b != BiomeClassifier.STONY_SHORE
                        && b != BiomeClassifier.SNOWY_BEACH) continue;
                if (b == BiomeClassifier.BEACH) beach++;
                else if (b == BiomeClassifier.STONY_SHORE) stony++;
                else snowy++;
                // With cap 80, a column with no ocean in reach returns 81, so maxInland is only a
                // lower bound; the printout marks it with ≥.
                double dist = distToOcean(w.terrain, x, z, 80);
                if (dist <= 40) nearOcean++;
                else {
                    farOcean++;
                    maxInland = Math.max(maxInland, dist);
                }
                double h = w.terrain.height(x, z);
                if (h < 78 && dist > 48) lowYInland++;
            }
        }

        int total = beach + stony + snowy;
        System.out.printf("seed %d  beach %d  stony %d  snowy %d%n", seed, beach, stony, snowy);
        System.out.printf("within 40 of ocean %d  farther %d  max inland ≥%.0f  low-y inland %d%n",
                nearOcean, farOcean, maxInland, lowYInland);
        // Example: with 500 shore columns the limit is 40, so 41 far columns fail. When there are
        // no shore columns the check is skipped.
        if (total > 0 && farOcean > total * 0.08) {
            System.out.println("fail: too much beach far from ocean");
            System.exit(1);
        }
        System.out.println("ok");
    }

    /** Distance to the nearest ocean column (height ≤ 63) along 8 directions within cap, else cap+1. */
    private static double distToOcean(TerrainField t, int x, int z, double cap) {
        // Rings grow 4 blocks at a time, so the distance is rounded up to a multiple of 4. The
        // first ring where any of the 8 rays reaches sea level wins, and ocean lying between the
        // rays can be missed.
        for (double d = 4; d <= cap; d += 4) {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                if (t.height(x + Math.cos(a) * d, z + Math.sin(a) * d) <= TerrainField.SEA_LEVEL) return d;
            }
        }
        return cap + 1;
    }

    private BeachCheck() {}
}
