package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the game's chunk: block states stored by position in sections, biomes per 4×4×4
 * cell, and heightmaps that take updates.
 */
public class class_2791 implements class_1922 {
    private final class_1923 pos;
    private final int bottomY;
    private final int height;
    private final class_2826[] sections;
    private final Map<class_2902.class_2903, class_2902> heightmaps = new EnumMap<>(class_2902.class_2903.class);

    public class_2791(class_1923 pos, int bottomY, int height) {
        this.pos = pos;
        this.bottomY = bottomY;
        this.height = height;
        this.sections = new class_2826[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826();
    }

    public class_1923 method_12004() {
        return pos;
    }

    @Override
    public int method_31607() {
        return bottomY;
    }

    @Override
    public int method_31605() {
        return height;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    private class_2826 section(int y) {
        int i = (y - bottomY) >> 4;
        return i < 0 || i >= sections.length ? null : sections[i];
    }

    @Override
    public class_2680 method_8320(class_2338 p) {
        class_2826 s = section(p.method_10264());
        return s == null ? class_2246.field_10124.method_9564()
                : s.method_12254(p.method_10263() & 15, (p.method_10264() - bottomY) & 15, p.method_10260() & 15);
    }

    /** Sets a block state and returns the one it replaced; outside the height range nothing changes. */
    public class_2680 method_12010(class_2338 p, class_2680 state, boolean moved) {
        class_2826 s = section(p.method_10264());
        if (s == null) return null;
        return s.method_16675(p.method_10263() & 15, (p.method_10264() - bottomY) & 15, p.method_10260() & 15, state);
    }

    public class_2902 method_12032(class_2902.class_2903 type) {
        return heightmaps.computeIfAbsent(type, t -> new class_2902(this, t));
    }

    /** Fills every biome cell from the biome source, at biome (quarter-block) coordinates. */
    public void method_38257(class_1966 source, class_6544.class_6552 sampler) {
        int qx = pos.method_8326() >> 2, qz = pos.method_8328() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int qy = (bottomY >> 2) + i * 4;
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++)
                        sections[i].setBiome(x, y, z, source.method_38109(qx + x, qy + y, qz + z, sampler));
        }
    }

    /** The biome at biome coordinates, clamped to the chunk's height range. */
    public class_6880<class_1959> method_16359(int biomeX, int biomeY, int biomeZ) {
        int ly = Math.clamp(biomeY - (bottomY >> 2), 0, (height >> 2) - 1);
        return sections[ly >> 2].method_38318(biomeX & 3, ly & 3, biomeZ & 3);
    }
}
