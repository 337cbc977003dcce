package net.minecraft;

import java.util.Arrays;
import java.util.function.Predicate;

/** Stand-in for the game's heightmap: per column, one above the highest block that its type counts. */
public final class class_2902 {
    private final class_2903 type;
    private final int[] heights = new int[256];

    class_2902(class_2791 chunk, class_2903 type) {
        this.type = type;
        Arrays.fill(heights, chunk.method_31607());
    }

    /** Raises the column to y + 1 when the state counts and lies at or above the current top. */
    public boolean method_12597(int x, int y, int z, class_2680 state) {
        int i = (z & 15) * 16 + (x & 15);
        if (y + 1 <= heights[i] || !type.counts.test(state)) return false;
        heights[i] = y + 1;
        return true;
    }

    public int method_12603(int x, int z) {
        return heights[(z & 15) * 16 + (x & 15)];
    }

    /** Stand-in for the game's heightmap type: what a column's top counts. */
    public enum class_2903 {
        field_13194(s -> !s.method_26215()),
        field_13202(s -> !s.method_26215()),
        field_13195(s -> !s.method_26215() && s.method_26227().method_15769()),
        field_13200(s -> !s.method_26215() && s.method_26227().method_15769());

        private final Predicate<class_2680> counts;

        class_2903(Predicate<class_2680> counts) {
            this.counts = counts;
        }
    }
}
