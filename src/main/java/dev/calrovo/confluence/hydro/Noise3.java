package dev.calrovo.confluence.hydro;

/**
 * Coherent 3D gradient noise, the counterpart of {@link Noise2}: hashed unit gradients per
 * lattice corner, no table, immutable and thread-safe.
 */
public final class Noise3 {

    /** Gives a single octave the same spread as {@link Noise2}: a deviation of about 0.42. */
    private static final double SCALE = 2.2;

    private final long seed;

    public Noise3(long seed) {
        this.seed = seed;
    }

    /** Fractal sum of octaves normalised by the total amplitude, signed and centred on zero. */
    public double fbm(double x, double y, double z, int octaves, double lacunarity, double gain) {
        double sum = 0.0, amp = 1.0, norm = 0.0, f = 1.0;
        for (int o = 0; o < octaves; o++) {
            sum += amp * noise(x * f, y * f, z * f, o);
            norm += amp;
            amp *= gain;
            f *= lacunarity;
        }
        return sum / norm;
    }

    private double noise(double x, double y, double z, int octave) {
        long os = Noise2Seeds.mix(seed + octave);
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        long ix = (long) fx, iy = (long) fy, iz = (long) fz;
        double dx = x - fx, dy = y - fy, dz = z - fz;
        double u = Noise2.fade(dx), v = Noise2.fade(dy), w = Noise2.fade(dz);
        double[] c = new double[8];
        for (int k = 0; k < 8; k++) {
            int ox = k & 1, oy = (k >> 1) & 1, oz = (k >> 2) & 1;
            c[k] = corner(os, ix + ox, iy + oy, iz + oz, dx - ox, dy - oy, dz - oz);
        }
        double x00 = c[0] + u * (c[1] - c[0]), x10 = c[2] + u * (c[3] - c[2]);
        double x01 = c[4] + u * (c[5] - c[4]), x11 = c[6] + u * (c[7] - c[6]);
        double y0 = x00 + v * (x10 - x00), y1 = x01 + v * (x11 - x01);
        return SCALE * (y0 + w * (y1 - y0));
    }

    private static double corner(long os, long ix, long iy, long iz, double dx, double dy, double dz) {
        long h = Noise2Seeds.mix(os ^ (ix * 0x632BE59BD9B4E019L) ^ (iy * 0x9E3779B97F4A7C15L)
                ^ (iz * 0x85157AF5L));
        // A uniform direction on the sphere: z uniform in -1..1 and an angle around the axis.
        double gz = ((h >>> 40) * (2.0 / (1L << 24))) - 1.0;
        double angle = (h & 0xFFFFFF) * (2.0 * Math.PI / (1 << 24));
        double rr = Math.sqrt(1.0 - gz * gz);
        return rr * Math.cos(angle) * dx + rr * Math.sin(angle) * dy + gz * dz;
    }
}
