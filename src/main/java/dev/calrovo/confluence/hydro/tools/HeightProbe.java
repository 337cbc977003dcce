/*
 * Samples terrain height and plateauness for seed 42 on a 251 by 251 grid spanning -8000..8000 at
 * 64-block spacing, then prints one line of statistics: extremes, overall and land means, the
 * shares of land above 150 and 225, and the share of all samples with plateauness over 0.85.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.TerrainField;

/**
 * Diagnostic: sample the terrain-altitude field and print its distribution.
 */
public final class HeightProbe {

    public static void main(String[] args) {
        TerrainField t = new TerrainField(42L);
        int n = 0, land = 0, above150 = 0, above225 = 0, platHigh = 0;
        double min = 1e9, max = -1e9, sum = 0, landSum = 0;
        // Sample a 16000x16000 window at 64-block spacing — enough to cover
        // several land masses and their interiors.
        for (int z = -8000; z <= 8000; z += 64) {
            for (int x = -8000; x <= 8000; x += 64) {
                double h = t.height(x, z);
                double p = t.plateauness(x, z);
                n++;
                sum += h;
                if (h < min) min = h;
                if (h > max) max = h;
                if (h > TerrainField.SEA_LEVEL) {
                    land++;
                    landSum += h;
                    if (h > 150) above150++;
                    if (h > 225) above225++;
                }
                if (p > 0.85) platHigh++;
            }
        }
        // Land percentages divide by the land count and the plateau share by all samples;
        // Math.max(1, land) makes a world with no land print 0 instead of NaN.
        System.out.printf(
                "n=%d min=%.1f max=%.1f mean=%.1f landmean=%.1f  land>150=%.2f%%  land>225=%.2f%%  plat>0.85=%.2f%%%n",
                n, min, max, sum / n, landSum / Math.max(1, land),
                100.0 * above150 / Math.max(1, land),
                100.0 * above225 / Math.max(1, land),
                100.0 * platHigh / n);
    }

    private HeightProbe() {}
}
