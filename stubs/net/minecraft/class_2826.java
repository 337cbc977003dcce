package net.minecraft;

/** Stand-in for the game's chunk section: 16×16×16 block states and 4×4×4 biomes. */
public final class class_2826 {
    private final class_2680[] states = new class_2680[4096];
    private final Object[] biomes = new Object[64];
    private int nonAir;

    public class_2680 method_12254(int x, int y, int z) {
        class_2680 s = states[(y << 8) | (z << 4) | x];
        return s == null ? class_2246.field_10124.method_9564() : s;
    }

    /** Sets a state at local coordinates and returns the one it replaced. */
    public class_2680 method_16675(int x, int y, int z, class_2680 state) {
        int i = (y << 8) | (z << 4) | x;
        class_2680 old = method_12254(x, y, z);
        if (!old.method_26215()) nonAir--;
        if (!state.method_26215()) nonAir++;
        states[i] = state;
        return old;
    }

    /** True when the section holds nothing but air. */
    public boolean method_38292() {
        return nonAir == 0;
    }

    /** Whether any block state in the section passes the predicate. */
    public boolean method_19523(java.util.function.Predicate<class_2680> predicate) {
        for (int i = 0; i < states.length; i++) {
            if (predicate.test(method_12254(i & 15, i >> 8, (i >> 4) & 15))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public class_6880<class_1959> method_38318(int x, int y, int z) {
        return (class_6880<class_1959>) biomes[(y << 4) | (z << 2) | x];
    }

    void setBiome(int x, int y, int z, class_6880<class_1959> biome) {
        biomes[(y << 4) | (z << 2) | x] = biome;
    }
}
