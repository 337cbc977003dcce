package dev.calrovo.confluence.hydro;

/**
 * Coherent 2D gradient noise. Each lattice corner hashes its coordinates with the seed into a
 * unit gradient, so the field has no period and needs no table; the instance is immutable and
 * safe to share between threads. Features are about one unit across, so callers divide by a
 * wavelength first.
 */
public final class Noise2 {

    /**
     * Gives a single octave a standard deviation of about 0.42, so that a sum of a few octaves,
     * normalised by its amplitude, lies mostly within ±0.6.
     */
    private static final double SCALE = 1.95;

    private final long seed;

    public Noise2(long seed) {
        this.seed = seed;
    }

    /**
     * Fractal sum of octaves, normalised by the total amplitude: signed, centred on zero, with
     * most values within about ±0.6.
     */
    public double fbm(double x, double z, int octaves, double lacunarity, double gain) {
        double sum = 0.0, amp = 1.0, norm = 0.0, f = 1.0;
        for (int o = 0; o < octaves; o++) {
            sum += amp * noise(x * f, z * f, o);
            norm += amp;
            amp *= gain;
            f *= lacunarity;
        }
        return sum / norm;
    }

    /**
     * Ridged fractal sum in 0..1: each octave folds the noise as {@code (1 - |n|)²}, which puts
     * sharp crests along the zero lines of the noise, and is weighted by the fold of the octave
     * before it, so finer octaves add detail on the crests and leave the crest lines unbroken.
     */
    public double ridged(double x, double z, int octaves, double lacunarity, double gain) {
        double sum = 0.0, amp = 1.0, norm = 0.0, f = 1.0, weight = 1.0;
        for (int o = 0; o < octaves; o++) {
            double r = 1.0 - Math.min(1.0, Math.abs(noise(x * f, z * f, o)));
            weight *= r * r;
            sum += amp * weight;
            norm += amp;
            amp *= gain;
            f *= lacunarity;
        }
        return sum / norm;
    }

    /** One octave; each octave hashes with its own index, so octaves do not share lattice zeros. */
    private double noise(double x, double z, int octave) {
        long os = Noise2Seeds.mix(seed + octave);
        double fx = Math.floor(x), fz = Math.floor(z);
        long ix = (long) fx, iz = (long) fz;
        double dx = x - fx, dz = z - fz;
        double u = fade(dx), v = fade(dz);
        double n00 = corner(os, ix, iz, dx, dz);
        double n10 = corner(os, ix + 1, iz, dx - 1.0, dz);
        double n01 = corner(os, ix, iz + 1, dx, dz - 1.0);
        double n11 = corner(os, ix + 1, iz + 1, dx - 1.0, dz - 1.0);
        double a = n00 + u * (n10 - n00);
        double b = n01 + u * (n11 - n01);
        return SCALE * (a + v * (b - a));
    }

    private static double corner(long os, long ix, long iz, double dx, double dz) {
        long h = Noise2Seeds.mix(os ^ (ix * 0x632BE59BD9B4E019L) ^ (iz * 0x85157AF5L));
        double angle = (h >>> 11) * (2.0 * Math.PI / (1L << 53));
        return Math.cos(angle) * dx + Math.sin(angle) * dz;
    }

    static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }
}
