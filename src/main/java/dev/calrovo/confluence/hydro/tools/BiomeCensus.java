/*
 * Builds a world for each seed and classifies a 1000×1000 grid of columns, with grid rows
 * processed in parallel. Each biome is counted in up to three tallies chosen by column height: all
 * columns, land, and either the hill band or alpine. The counters persist across seeds, so the
 * final tables pool every seed. Percentages are then printed per tally, most frequent biome first.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.TerrainField;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.IntStream;

/**
 * Biome occurrence percentages from classifyRaw over 1000×1000 columns per
 * seed, reported for all columns, land only (h > 63), the hill band
 * (h in (130, 225]) and alpine columns (h > 225).
 */
public final class BiomeCensus {
    private static final int STRIDE = 24;
    /**
     * Together with STRIDE this gives 2·12000/24 = 1000 samples per axis, so each seed contributes
     * 1,000,000 columns.
     */
    private static final int HALF = 12_000;

    public static void main(String[] args) {
        long[] seeds = args.length > 0
                ? Arrays.stream(args).mapToLong(Long::parseLong).toArray()
                : new long[] {1, 42, 7};

        // Every biome key is filled before sampling starts, so the parallel rows only increment
        // existing adders and never change the maps themselves.
        var total = counts();
        var land = counts();
        var hillBand = counts(); // land with h in (130, 225]
        var alpine = counts();   // h > 225
        // LongAdder counters accept increments from the parallel rows without extra locking.
        LongAdder landN = new LongAdder(), hillBandN = new LongAdder(), alpineN = new LongAdder();

        for (long seed : seeds) {
            long t0 = System.nanoTime();
            HydroWorld w = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS);
            int n = 2 * HALF / STRIDE;
            IntStream.range(0, n).parallel().forEach(iz -> {
                // Samples run from -12000 to 11976; row iz is handled by one task, which walks
                // every x in that row.
                double z = -HALF + iz * (double) STRIDE;
                for (int ix = 0; ix < n; ix++) {
                    double x = -HALF + ix * (double) STRIDE;
                    var b = BiomeClassifier.classifyRaw(w, x, z);
                    total.get(b).increment();
                    double h = w.terrain.height(x, z);
                    // Land between sea level and 130 is counted only in the land tally; the hill
                    // band excludes 130 and includes 225, and alpine starts above 225.
                    if (h > TerrainField.SEA_LEVEL) {
                        land.get(b).increment();
                        landN.increment();
                        if (h > 130 && h <= 225) {
                            hillBand.get(b).increment();
                            hillBandN.increment();
                        } else if (h > 225) {
                            alpine.get(b).increment();
                            alpineN.increment();
                        }
                    }
                }
            });
            System.out.printf("seed %d sampled (%.1fs)%n", seed, (System.nanoTime() - t0) / 1e9);
        }

        // Equals the number of seeds times 1,000,000, since every sampled column is counted
        // exactly once in the all-columns tally.
        long grand = total.values().stream().mapToLong(LongAdder::sum).sum();
        System.out.printf("%n== all columns (n=%d) ==%n", grand);
        print(total, grand);
        System.out.printf("%n== land only (n=%d) ==%n", landN.sum());
        print(land, landN.sum());
        System.out.printf("%n== hill band h 130-225 (n=%d) ==%n", hillBandN.sum());
        print(hillBand, hillBandN.sum());
        System.out.printf("%n== alpine h>225 (n=%d) ==%n", alpineN.sum());
        print(alpine, alpineN.sum());
    }

    /**
     * One adder per enum constant, so get never returns null for any biome.
     */
    private static Map<BiomeClassifier, LongAdder> counts() {
        Map<BiomeClassifier, LongAdder> m = new EnumMap<>(BiomeClassifier.class);
        for (var b : BiomeClassifier.values()) m.put(b, new LongAdder());
        return m;
    }

    private static void print(Map<BiomeClassifier, LongAdder> m, long n) {
        // An empty tally, for example when no column rises above 225, prints nothing and avoids
        // dividing by zero.
        if (n == 0) return;
        m.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .forEach(e -> {
                    long c = e.getValue().sum();
                    if (c == 0) return;
                    System.out.printf("%-28s %9d  %6.3f%%%n", e.getKey(), c, 100.0 * c / n);
                });
        String zeroes = m.entrySet().stream().filter(e -> e.getValue().sum() == 0)
                .map(e -> e.getKey().name()).reduce((a, b) -> a + ", " + b).orElse("");
        if (!zeroes.isEmpty()) System.out.println("never: " + zeroes);
    }
}
