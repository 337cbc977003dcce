package net.minecraft;

/** Stand-in for the game's random source. */
public interface class_5819 {
    void method_43052(long seed);

    long method_43055();

    /** A whole number in 0..bound-1. */
    default int method_43048(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        return (int) Math.floorMod(method_43055() >>> 1, (long) bound);
    }

    default float method_43057() {
        return (method_43055() >>> 40) * 0x1.0p-24f;
    }

    default double method_43058() {
        return (method_43055() >>> 11) * 0x1.0p-53;
    }
}
