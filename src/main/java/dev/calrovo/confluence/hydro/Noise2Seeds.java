package dev.calrovo.confluence.hydro;

/**
 * Derives the seed of one noise field from the world seed and a fixed salt. Both inputs pass
 * through a 64-bit finaliser, so fields with neighbouring salts share no structure, and the same
 * seed and salt always give the same field.
 */
public final class Noise2Seeds {

    private Noise2Seeds() {}

    public static long derive(long seed, int salt) {
        return mix(seed ^ mix(0x9E3779B97F4A7C15L * (salt + 1L)));
    }

    /** SplitMix64 finaliser: every input bit reaches every output bit. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
