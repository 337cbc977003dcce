/*
 * Answers block and biome queries from the center chunk alone, with biomes found by a plain
 * quarter-block shift rather than the game's seeded biome access.
 */
package net.minecraft;

/** Stand-in for the game's chunk region: the view of one chunk being populated, with the world seed. */
public class class_3233 implements class_4538 {
    private final class_2791 center;
    private final long seed;

    public class_3233(class_2791 center, long seed) {
        this.center = center;
        this.seed = seed;
    }

    public class_1923 method_33561() {
        return center.method_12004();
    }

    public long method_8412() {
        return seed;
    }

    @Override
    public int method_31607() {
        return center.method_31607();
    }

    @Override
    public int method_31605() {
        return center.method_31605();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return center.method_8320(pos);
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return center.method_16359(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2);
    }
}
