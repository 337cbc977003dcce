package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's world: the chunks it holds, a random, and the particles and sounds
 * that it is asked to play, which it keeps so that they can be counted.
 */
public abstract class class_1937 implements class_4538 {
    private final class_5321<class_1937> key;
    private final int bottomY;
    private final int height;
    private final Map<Long, class_2791> chunks = new HashMap<>();
    public final class_5819 field_9229 = new class_5820(class_6673.method_39001());
    /** Particles added, as {type, x, y, z, vx, vy, vz}. */
    public final List<Object[]> particles = new ArrayList<>();
    /** Sounds played, as {sound, category, x, y, z, volume, pitch}. */
    public final List<Object[]> sounds = new ArrayList<>();

    protected class_1937(class_5321<class_1937> key, int bottomY, int height) {
        this.key = key;
        this.bottomY = bottomY;
        this.height = height;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    @Override
    public int method_31607() {
        return bottomY;
    }

    @Override
    public int method_31605() {
        return height;
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Adds or replaces a chunk. */
    public void putChunk(class_2791 chunk) {
        chunks.put(chunkKey(chunk.method_12004().field_9181, chunk.method_12004().field_9180), chunk);
    }

    /** The chunk at chunk coordinates, or null when it is not loaded. */
    public class_2791 chunkAt(int cx, int cz) {
        return chunks.get(chunkKey(cx, cz));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2791 c = chunkAt(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return c == null ? class_2246.field_10124.method_9564() : c.method_8320(pos);
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        class_2791 c = chunkAt(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return c == null ? null : c.method_16359(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2);
    }

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Object[]{particle, x, y, z, vx, vy, vz});
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume,
                            float pitch, boolean useDistance) {
        sounds.add(new Object[]{sound, category, x, y, z, volume, pitch});
    }
}
