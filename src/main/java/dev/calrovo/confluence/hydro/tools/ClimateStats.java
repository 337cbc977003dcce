/*
 * For each seed, samples every 24th column within ±12000. For land columns only, it stores
 * temperature with a height lapse, humidity, moisture and rain shadow, and bins temperature and
 * moisture into seven bands each. It then prints nearest-rank percentiles for each stored field,
 * the share of each band, and a joint temperature×moisture table, all as percentages of the land
 * count.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.TerrainField;

import java.util.Arrays;

/**
 * Percentile distributions over land of temperature (with lapse), humidity,
 * moisture and rain shadow, plus a temperature×moisture band table.
 */
public final class ClimateStats {
    public static void main(String[] args) {
        // Each argument is parsed as a seed; with no arguments the seeds 42, 1 and 7 run in that
        // order.
        long[] seeds = args.length > 0
                ? Arrays.stream(args).mapToLong(Long::parseLong).toArray()
                : new long[] {42, 1, 7};
        for (long seed : seeds) run(seed);
    }

    private static void run(long seed) {
        // The world radius of 12288 exceeds the 12000 sampling bound.
        HydroWorld w = HydroWorld.create(seed, 12_288);
        int stride = 24, r = 12_000;
        // 1001 points per axis, since both ends are included; the arrays hold every point, but
        // only the first n land entries are filled.
        int cap = 2 * r / stride + 1;
        double[] tl = new double[cap * cap], mo = new double[cap * cap];
        double[] rs = new double[cap * cap], hum = new double[cap * cap];
        int n = 0;
        int[] tb = new int[7], mb = new int[7];
        int[][] joint = new int[7][7];
        for (int x = -r; x <= r; x += stride)
            for (int z = -r; z <= r; z += stride) {
                double h = w.terrain.height(x, z);
                if (h <= TerrainField.SEA_LEVEL) continue;
                // Lapse starts above 70: h 170 lowers the temperature by 100 × 0.0016 = 0.16.
                double t = w.temperature(x, z) - Math.max(0.0, h - 70.0) * 0.0016;
                double m = w.moisture(x, z);
                tl[n] = t;
                mo[n] = m;
                rs[n] = w.rainShadow(x, z);
                hum[n] = w.humidity(x, z);
                // Both indices are 0 to 6, matching the 7×7 joint table.
                int ti = band(t, T_EDGES), mi = band(m, M_EDGES);
                tb[ti]++;
                mb[mi]++;
                joint[ti][mi]++;
                n++;
            }
        System.out.printf("%nseed %d, %d land%n", seed, n);
        pct("temp+lapse", tl, n);
        pct("humidity  ", hum, n);
        pct("moisture  ", mo, n);
        pct("rainshadow", rs, n);
        System.out.println("temp bands   (frigid→scorching): " + pctRow(tb, n));
        System.out.println("moist bands  (hyperarid→sat)   : " + pctRow(mb, n));
        System.out.println("joint table % (rows = temp band, cols = moisture band):");
        for (int i = 0; i < 7; i++) {
            StringBuilder sb = new StringBuilder("  " + T_NAMES[i] + " ");
            // Each cell is a share of all land columns, so the whole table sums to about 100.
            for (int j = 0; j < 7; j++) sb.append(String.format("%6.2f", 100.0 * joint[i][j] / n));
            System.out.println(sb);
        }
    }

    /** Upper edges of the seven temperature and moisture bands; values at or above the last edge fall in the top band. */
    private static final double[] T_EDGES = {-0.62, -0.34, -0.08, 0.16, 0.4, 0.62};
    private static final double[] M_EDGES = {-0.55, -0.34, -0.15, 0.1, 0.32, 0.55};
    private static final String[] T_NAMES = {"frigid ", "cold   ", "cool   ", "mild   ", "warm   ", "hot    ", "scorch "};

    /**
     * Returns the first band whose edge exceeds v, so a value equal to an edge moves up: t = 0.16
     * lands in band 4.
     */
    private static int band(double v, double[] edges) {
        for (int i = 0; i < edges.length; i++) if (v < edges[i]) return i;
        return edges.length;
    }

    private static String pctRow(int[] counts, int n) {
        StringBuilder sb = new StringBuilder();
        for (int c : counts) sb.append(String.format("%6.2f", 100.0 * c / n));
        return sb.toString();
    }

    private static void pct(String label, double[] v, int n) {
        // Trimming to n before sorting keeps the unfilled zero tail out of the percentiles.
        double[] a = Arrays.copyOf(v, n);
        Arrays.sort(a);
        // Nearest rank without interpolation: with n = 400000, p05 reads index 20000 and p95 reads
        // index 380000.
        System.out.printf("%s  min %6.2f  p05 %6.2f  p25 %6.2f  p50 %6.2f  p75 %6.2f  p95 %6.2f  max %6.2f%n",
                label, a[0], a[n / 20], a[n / 4], a[n / 2], a[3 * n / 4], a[19 * n / 20], a[n - 1]);
    }

    private ClimateStats() {}
}
