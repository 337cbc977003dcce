package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's block atlas: each texture found at {@code assets/<ns>/textures/<path>.png}
 * on the classpath gets the next cell of a 64×64 grid; any other id gets the missing sprite. The
 * game's own textures are not here, so the launcher adds their ids by name.
 */
public final class class_1059 {
    public static final class_2960 MISSING = class_2960.method_60655("minecraft", "missingno");
    private static final int GRID = 64;

    private final Map<class_2960, class_1058> sprites = new LinkedHashMap<>();

    public class_1059() {
        add(MISSING);
    }

    /** Adds a sprite for the id, whether or not a texture file backs it. */
    public class_1058 add(class_2960 id) {
        return sprites.computeIfAbsent(id, k -> {
            int i = sprites.size();
            float u = (i % GRID) / (float) GRID, v = (i / GRID) / (float) GRID;
            return new class_1058(k, u, u + 1f / GRID, v, v + 1f / GRID);
        });
    }

    public class_1058 method_4608(class_2960 id) {
        class_1058 s = sprites.get(id);
        if (s != null) return s;
        String file = "assets/" + id.method_12836() + "/textures/" + id.method_12832() + ".png";
        return class_1059.class.getClassLoader().getResource(file) != null ? add(id) : sprites.get(MISSING);
    }
}
