/*
 * Checks statistical rules of Noise2 and Noise3 over one fixed set of 20,000 random points. The
 * same derived seed must repeat exactly, neighbouring salts and seeds must be uncorrelated, fbm
 * must be centred with a bounded spread, and ridged must stay in 0..1. The calls use lacunarity 2
 * and gain 0.5, with 3 octaves except where ridged also tries 1 and 5.
 */
package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

/** Rules of the coherent noise that every terrain, river and cave field is built from. */
final class NoiseTest {

    private static final int SAMPLES = 20_000;

    /** Random sample points spread over many lattice cells, the same for every test. */
    private static double[][] points() {
        // The fixed seed 1 makes every call return the same points; x and z fall in -500..500 and
        // y in 0..100.
        Random rng = new Random(1);
        double[][] p = new double[SAMPLES][3];
        for (double[] q : p) {
            q[0] = rng.nextDouble() * 1000 - 500;
            q[1] = rng.nextDouble() * 100;
            q[2] = rng.nextDouble() * 1000 - 500;
        }
        return p;
    }

    @Test
    void sameSeedAndSaltGiveTheSameField() {
        Noise2 a = new Noise2(Noise2Seeds.derive(42, 7)), b = new Noise2(Noise2Seeds.derive(42, 7));
        Noise3 c = new Noise3(Noise2Seeds.derive(42, 40)), d = new Noise3(Noise2Seeds.derive(42, 40));
        for (double[] q : points()) {
            assertEquals(a.fbm(q[0], q[2], 3, 2.0, 0.5), b.fbm(q[0], q[2], 3, 2.0, 0.5));
            assertEquals(a.ridged(q[0], q[2], 3, 2.0, 0.5), b.ridged(q[0], q[2], 3, 2.0, 0.5));
            assertEquals(c.fbm(q[0], q[1], q[2], 3, 2.0, 0.5), d.fbm(q[0], q[1], q[2], 3, 2.0, 0.5));
        }
        // Changing the seed by one under the same salt must change the derived seed.
        assertNotEquals(Noise2Seeds.derive(42, 7), Noise2Seeds.derive(43, 7));
    }

    /** Neighbouring salts and neighbouring seeds must not give related fields. */
    @Test
    void neighbouringSaltsAndSeedsGiveUncorrelatedFields() {
        Noise2 base = new Noise2(Noise2Seeds.derive(42, 7));
        Noise2[] others = {new Noise2(Noise2Seeds.derive(42, 8)), new Noise2(Noise2Seeds.derive(43, 7))};
        for (Noise2 other : others) {
            double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
            for (double[] q : points()) {
                double a = base.fbm(q[0], q[2], 3, 2.0, 0.5), b = other.fbm(q[0], q[2], 3, 2.0, 0.5);
                sa += a;
                sb += b;
                saa += a * a;
                sbb += b * b;
                sab += a * b;
            }
            double n = SAMPLES;
            // Pearson correlation from running sums: the covariance E[ab] - E[a]E[b] divided by
            // the square root of the product of both variances, E[a²] - E[a]².
            double corr = (sab / n - sa / n * sb / n)
                    / Math.sqrt((saa / n - sa * sa / (n * n)) * (sbb / n - sb * sb / (n * n)));
            assertTrue(Math.abs(corr) < 0.08, "correlation " + corr);
        }
    }

    /** fbm is signed, centred on zero, spread out, and mostly within ±0.6, in 2D and 3D. */
    @Test
    void fbmIsCentredOnZeroAndMostlyWithinSixTenths() {
        Noise2 n2 = new Noise2(Noise2Seeds.derive(42, 7));
        Noise3 n3 = new Noise3(Noise2Seeds.derive(42, 40));
        double[] sum = new double[2], sq = new double[2], inside = new double[2];
        for (double[] q : points()) {
            double[] v = {n2.fbm(q[0], q[2], 3, 2.0, 0.5), n3.fbm(q[0], q[1], q[2], 3, 2.0, 0.5)};
            for (int k = 0; k < 2; k++) {
                sum[k] += v[k];
                sq[k] += v[k] * v[k];
                if (Math.abs(v[k]) <= 0.6) inside[k]++;
            }
        }
        for (int k = 0; k < 2; k++) {
            // With independent octaves of deviation about 0.42 and weights 1, 0.5 and 0.25, fbm's
            // deviation is about 0.42·√1.3125/1.75 ≈ 0.28, inside the 0.18..0.36 band.
            double mean = sum[k] / SAMPLES, sd = Math.sqrt(sq[k] / SAMPLES - mean * mean);
            String what = (k + 2) + "D mean " + mean + " sd " + sd + " inside " + inside[k] / SAMPLES;
            assertTrue(Math.abs(mean) < 0.03, what);
            assertTrue(sd > 0.18 && sd < 0.36, what);
            assertTrue(inside[k] / SAMPLES > 0.93, what);
        }
    }

    @Test
    void ridgedStaysWithinZeroAndOne() {
        Noise2 n = new Noise2(Noise2Seeds.derive(42, 7));
        // Starting min at 1 and max at 0 lets the first sample set both.
        double min = 1, max = 0;
        for (double[] q : points()) {
            for (int octaves = 1; octaves <= 5; octaves += 2) {
                // Each octave's fold and the running weight lie in 0..1, so sum never exceeds norm
                // and the result cannot leave 0..1.
                double r = n.ridged(q[0], q[2], octaves, 2.0, 0.5);
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
        }
        assertTrue(min >= 0 && max <= 1, "range " + min + ".." + max);
        // A spread over 0.8 shows that the output covers most of its range rather than clustering
        // near one value.
        assertTrue(max - min > 0.8, "range " + min + ".." + max);
    }
}
