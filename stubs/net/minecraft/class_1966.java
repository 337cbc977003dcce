package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stand-in for the game's biome source, with its own three-dimensional biome search. */
public abstract class class_1966 {
    protected abstract MapCodec<? extends class_1966> method_28442();

    protected abstract Stream<class_6880<class_1959>> method_49494();

    public abstract class_6880<class_1959> method_38109(int biomeX, int biomeY, int biomeZ, class_6544.class_6552 noise);

    /**
     * The nearest position, ring by ring outward in steps of the horizontal interval, whose biome
     * passes the predicate at one of the world's heights taken every vertical interval, those
     * closest to the origin's height first; null when none lies within the radius.
     */
    public Pair<class_2338, class_6880<class_1959>> method_42310(class_2338 origin, int radius, int horizontalBlockCheckInterval,
            int verticalBlockCheckInterval, Predicate<class_6880<class_1959>> predicate, class_6544.class_6552 noiseSampler,
            class_4538 world) {
        int oy = origin.method_10264();
        List<Integer> ys = IntStream.iterate(world.method_31607(), y -> y < world.method_31600(), y -> y + verticalBlockCheckInterval)
                .boxed().sorted(Comparator.comparingInt(y -> Math.abs(y - oy))).toList();
        int ox = origin.method_10263(), oz = origin.method_10260();
        for (int r = 0; r <= radius; r += horizontalBlockCheckInterval) {
            for (int dz = -r; dz <= r; dz += horizontalBlockCheckInterval) {
                boolean edgeRow = Math.abs(dz) == r;
                for (int dx = -r; dx <= r; dx += edgeRow ? horizontalBlockCheckInterval : 2 * r) {
                    for (int y : ys) {
                        class_6880<class_1959> biome = method_38109((ox + dx) >> 2, y >> 2, (oz + dz) >> 2, noiseSampler);
                        if (predicate.test(biome)) return Pair.of(new class_2338(ox + dx, y, oz + dz), biome);
                    }
                }
            }
        }
        return null;
    }
}
