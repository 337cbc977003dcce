package net.minecraft;

/** Stand-in for the game's random splitter: a random for each block position, from one seed. */
public final class class_6574 {
    private final long seed;

    class_6574(long seed) {
        this.seed = seed;
    }

    public class_5819 method_38418(int x, int y, int z) {
        long h = seed ^ (x * 0x2545F4914F6CDD1DL) ^ (y * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        return new class_5820(h);
    }
}
