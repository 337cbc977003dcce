package net.minecraft;

/** Stand-in for the game's chunk random: seeded per chunk from the world seed and the chunk's corner. */
public class class_2919 implements class_5819 {
    private final class_5819 base;

    public class_2919(class_5819 base) {
        this.base = base;
    }

    /** Seeds from the world seed and a block position; returns the seed it set. */
    public long method_12661(long worldSeed, int blockX, int blockZ) {
        base.method_43052(worldSeed);
        long a = base.method_43055() | 1L;
        long b = base.method_43055() | 1L;
        long seed = (long) blockX * a + (long) blockZ * b ^ worldSeed;
        base.method_43052(seed);
        return seed;
    }

    @Override
    public void method_43052(long seed) {
        base.method_43052(seed);
    }

    @Override
    public long method_43055() {
        return base.method_43055();
    }
}
