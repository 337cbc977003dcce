package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.Noise2;
import dev.calrovo.confluence.hydro.Noise2Seeds;
import dev.calrovo.confluence.hydro.TerrainField;

/**
 * How much the terrain reads as directional, streak-like structure rather than
 * as isotropic blob-noise.
 *
 * <h2>The measure</h2>
 * The terrain is split into windows of 22 x 22 samples spaced 26 blocks apart.
 * Over the samples above height 66 in each window, estimate the 2x2 structure
 * tensor {@code J = <g g^T>} of the mean-removed local gradient, then take
 * <pre>
 *   A = (l1 - l2) / (l1 + l2),   l1 >= l2 the eigenvalues of J
 * </pre>
 * {@code A = 0} means the gradient direction is isotropic - a blob. {@code A}
 * near 1 means the terrain has a grain - slopes that align along one direction
 * across the window.
 *
 * <h2>Controls</h2>
 * Before the terrain results, the same measure is run over pure {@code fbm},
 * pure {@code ridged} and a few derived noise fields, so the terrain numbers
 * can be read against known answers.
 */
public final class Lineation {
    private Lineation() {}

    public static void main(String[] args) {
        control();
        // With no arguments, seeds 42 and 1 are measured; any non-numeric argument makes parse
        // throw before any terrain is built.
        long[] seeds = args.length > 0 ? parse(args) : new long[]{42L, 1L};
        for (long s : seeds) measure(new TerrainField(s), s);
    }

    private interface Field {
        double at(double x, double z);
    }

    private static void control() {
        // Controls use fixed seeds derived from 777, so their numbers repeat across runs whatever
        // terrain seeds are given.
        Noise2 a = new Noise2(Noise2Seeds.derive(777L, 1));
        Noise2 b = new Noise2(Noise2Seeds.derive(777L, 2));
        System.out.println("=== controls (same sampling, known answers) ===");
        System.out.printf("  plain fbm   (isotropic by construction): %.3f%n",
                fieldAniso((x, z) -> 90.0 * a.fbm(x / 700.0, z / 700.0, 5, 2.0, 0.5)));
        System.out.printf("  ridged      (lineated by construction) : %.3f%n",
                fieldAniso((x, z) -> 90.0 * b.ridged(x / 700.0, z / 700.0, 5, 2.0, 0.5)));
        System.out.printf("  fbm + softdip (negative lobes x0.45)   : %.3f%n",
                fieldAniso((x, z) -> {
                    double w = a.fbm(x / 700.0, z / 700.0, 5, 2.0, 0.5);
                    // Negative lobes are scaled by 0.45 and positive ones left as they are, e.g. w
                    // = -0.4 gives -0.18.
                    return 90.0 * (w >= 0 ? w : 0.45 * w);
                }));
        System.out.printf("  fbm + angular s-curve (angularity = 1)  : %.3f%n",
                fieldAniso((x, z) -> {
                    // Dividing by 0.62 stretches w so that |w| = 1 is where the cubic ends. For
                    // |w| <= 1 the cubic gives w = 0.5 -> 0.6875 and reaches 1 with zero slope;
                    // beyond that the curve rises at slope 0.25.
                    double w = a.fbm(x / 700.0, z / 700.0, 5, 2.0, 0.5) / 0.62;
                    double s = w >= -1 && w <= 1 ? w * (1.5 - 0.5 * w * w)
                            : Math.copySign(1.0 + (Math.abs(w) - 1.0) * 0.25, w);
                    return 90.0 * s * 0.62;
                }));
        System.out.printf("  fbm, low gain 0.26 (our smooth end)     : %.3f%n",
                fieldAniso((x, z) -> 90.0 * a.fbm(x / 700.0, z / 700.0, 5, 2.0, 0.26)));
        // Total amplitude is 54 + 34 + 17 = 105. The coordinate offsets sample the one noise
        // instance at unrelated places, so the three scales do not share features.
        System.out.printf("  multi-scale sum (700 + 260 + 95)        : %.3f%n",
                fieldAniso((x, z) -> 54.0 * a.fbm(x / 700.0, z / 700.0, 5, 2.0, 0.5)
                        + 34.0 * a.fbm(x / 260.0 + 11, z / 260.0 - 7, 5, 2.05, 0.5)
                        + 17.0 * a.fbm(x / 95.0 + 19.7, z / 95.0 - 8.3, 4, 2.0, 0.5)));
    }

    /** Mean anisotropy of an arbitrary field, using every sample (no height mask). */
    private static double fieldAniso(Field f) {
        final int WINDOWS = 14;
        // Windows are 22 x 26 = 572 blocks across and 2600 apart, so they never overlap; centres
        // run from -18200 to +15600.
        final double WSTEP = 2600.0;
        final int S = 22;
        final double STEP = 26.0;
        double sum = 0.0;
        int nw = 0;
        for (int wi = 0; wi < WINDOWS; wi++)
            for (int wj = 0; wj < WINDOWS; wj++) {
                double cx = (wi - WINDOWS / 2.0) * WSTEP;
                double cz = (wj - WINDOWS / 2.0) * WSTEP;
                double jxx = 0, jzz = 0, jxz = 0, mx = 0, mz = 0;
                final int n = S * S;
                double[] gxs = new double[n], gzs = new double[n];
                int k = 0;
                for (int i = 0; i < S; i++)
                    for (int j = 0; j < S; j++) {
                        double x = cx + (i - S / 2.0) * STEP;
                        double z = cz + (j - S / 2.0) * STEP;
                        // Central difference over +-12 blocks, giving height change per block.
                        gxs[k] = (f.at(x + 12, z) - f.at(x - 12, z)) / 24.0;
                        gzs[k] = (f.at(x, z + 12) - f.at(x, z - 12)) / 24.0;
                        mx += gxs[k];
                        mz += gzs[k];
                        k++;
                    }
                mx /= n;
                mz /= n;
                for (int q = 0; q < n; q++) {
                    double gx = gxs[q] - mx, gz = gzs[q] - mz;
                    jxx += gx * gx;
                    jzz += gz * gz;
                    jxz += gx * gz;
                }
                jxx /= n;
                jzz /= n;
                jxz /= n;
                double tr = jxx + jzz, det = jxx * jzz - jxz * jxz;
                // Mathematically tr^2/4 - det = ((jxx - jzz)/2)^2 + jxz^2 >= 0; the clamp only
                // absorbs rounding.
                double disc = Math.sqrt(Math.max(0, tr * tr / 4.0 - det));
                // (l1 - l2) / (l1 + l2) reduces to 2*disc/tr. A flat field (tr ~ 0) scores 0
                // instead of dividing by zero.
                sum += tr > 1e-12 ? (tr / 2.0 + disc - (tr / 2.0 - disc)) / tr : 0.0;
                nw++;
            }
        // nw is always WINDOWS^2 = 196 here, since no window is skipped.
        return sum / nw;
    }

    private static long[] parse(String[] args) {
        long[] s = new long[args.length];
        for (int i = 0; i < args.length; i++) s[i] = Long.parseLong(args[i]);
        return s;
    }

    private static void measure(TerrainField t, long seed) {
        final int WINDOWS = 26;        // 26 x 26 windows, each 22 samples x 26 blocks = 572 blocks across
        final double WSTEP = 2600.0;
        final int S = 22;
        final double STEP = 26.0;

        double anisoSum = 0.0;
        int windows = 0;
        int[] orientHist = new int[12]; // dominant-gradient direction, 15-degree bins
        double strongLineated = 0.0;

        for (int wi = 0; wi < WINDOWS; wi++)
            for (int wj = 0; wj < WINDOWS; wj++) {
                double cx = (wi - WINDOWS / 2.0) * WSTEP;
                double cz = (wj - WINDOWS / 2.0) * WSTEP;
                double jxx = 0, jzz = 0, jxz = 0, mx = 0, mz = 0;
                // Gradient samples gathered first so the mean can be removed: a
                // tilted plane would otherwise masquerade as a perfectly
                // lineated field.
                double[] gxs = new double[S * S], gzs = new double[S * S];
                int land = 0;
                for (int i = 0; i < S; i++)
                    for (int j = 0; j < S; j++) {
                        double x = cx + (i - S / 2.0) * STEP;
                        double z = cz + (j - S / 2.0) * STEP;
                        double h = t.height(x, z);
                        // Only samples above 66 are stored, packed from index 0, so later loops
                        // read just the first land entries.
                        if (h <= 66.0) continue;
                        gxs[land] = (t.height(x + 12, z) - t.height(x - 12, z)) / 24.0;
                        gzs[land] = (t.height(x, z + 12) - t.height(x, z - 12)) / 24.0;
                        mx += gxs[land];
                        mz += gzs[land];
                        land++;
                    }
                // The threshold is 242 of 484 samples. It also guarantees land > 0 before dividing
                // by it.
                if (land < S * S / 2) continue;       // fewer than half the samples above height 66
                mx /= land;
                mz /= land;
                for (int q = 0; q < land; q++) {
                    double gx = gxs[q] - mx, gz = gzs[q] - mz;
                    jxx += gx * gx;
                    jzz += gz * gz;
                    jxz += gx * gz;
                }
                jxx /= land;
                jzz /= land;
                jxz /= land;
                double tr = jxx + jzz, det = jxx * jzz - jxz * jxz;
                double disc = Math.sqrt(Math.max(0, tr * tr / 4.0 - det));
                double l1 = tr / 2.0 + disc, l2 = tr / 2.0 - disc;
                double aniso = tr > 1e-12 ? (l1 - l2) / (l1 + l2) : 0.0;
                anisoSum += aniso;
                windows++;
                if (aniso > 0.6) strongLineated++;
                // Dominant feature orientation: eigenvector of the major component.
                double ang = 0.5 * Math.atan2(2 * jxz, jxx - jzz);
                // ang lies in [-pi/2, pi/2], which shifts to [0, pi] and gives 12 bins of 15
                // degrees. ang = pi/2 yields 12 and wraps to bin 0, because orientations differ by
                // pi only in sign.
                int bin = (int) Math.floor((ang + Math.PI / 2) / Math.PI * 12) % 12;
                if (bin < 0) bin += 12;
                orientHist[bin]++;
            }

        // If no window passes the land test, windows is 0 and every percentage below prints NaN.
        System.out.printf("%nseed %d, %d windows%n", seed, windows);
        System.out.printf("mean anisotropy %.3f   (0.0-0.3 isotropic, 0.4-0.6 real fabric, 0.7+ combed)%n",
                anisoSum / windows);
        System.out.printf("windows that are strongly lineated (>0.6): %.1f%%%n",
                100.0 * strongLineated / windows);
        System.out.print("grain direction spread (15-deg bins): ");
        int max = 0;
        for (int v : orientHist) max = Math.max(max, v);
        for (int v : orientHist) System.out.printf("%3.0f%% ", 100.0 * v / windows);
        System.out.println();
        // 100 / 12 bins is about 8.3%.
        System.out.printf("  most-used direction holds %.0f%% of windows (8%% would be a perfectly even spread)%n",
                100.0 * max / windows);
    }
}
