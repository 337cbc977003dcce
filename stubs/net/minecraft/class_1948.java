package net.minecraft;

/**
 * Stand-in for the game's spawn helper. Creatures belong to the game itself; the biomes of this
 * world list no spawns, and this stand-in places none.
 */
public final class class_1948 {
    private class_1948() {}

    public static void method_8661(class_3233 region, class_6880<class_1959> biome, class_1923 pos, class_5819 random) {
    }
}
