package net.minecraft;

/** Stand-in for the game's seeded random: a 64-bit counter passed through a mixing function. */
public class class_5820 implements class_5819 {
    private long state;

    public class_5820(long seed) {
        method_43052(seed);
    }

    @Override
    public void method_43052(long seed) {
        state = seed;
    }

    @Override
    public long method_43055() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
