package net.minecraft;

/**
 * Stand-in for the game's noise config: made from the world seed, it derives a random splitter per
 * id, so the random depends on both the world seed and the id.
 */
public final class class_7138 {
    private final long seed;
    private final class_6544.class_6552 sampler = new class_6544.class_6552();

    public class_7138(long seed) {
        this.seed = seed;
    }

    public class_6574 method_41560(class_2960 id) {
        long h = new class_5820(seed ^ (long) id.toString().hashCode() * 0x9E3779B97F4A7C15L).method_43055();
        return new class_6574(h);
    }

    public class_6544.class_6552 method_42371() {
        return sampler;
    }
}
