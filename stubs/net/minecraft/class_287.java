package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in for the game's buffer builder: keeps each vertex's position, colour, texture, light
 * and normal, and ends with a built buffer of them, or none when nothing was added.
 */
public class class_287 implements class_4588 {
    /** Floats per vertex: position 3, colour 4, texture 2, light 1, normal 3. */
    public static final int STRIDE = 13;

    private final class_293.class_5596 mode;
    private float[] data = new float[STRIDE * 64];
    private int vertices;

    public class_287(class_9799 allocator, class_293.class_5596 mode, class_293 format) {
        this.mode = mode;
    }

    private int at(int offset) {
        return (vertices - 1) * STRIDE + offset;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        if ((vertices + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        vertices++;
        data[at(0)] = x;
        data[at(1)] = y;
        data[at(2)] = z;
        return this;
    }

    @Override
    public class_4588 method_22915(float red, float green, float blue, float alpha) {
        data[at(3)] = red;
        data[at(4)] = green;
        data[at(5)] = blue;
        data[at(6)] = alpha;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        data[at(7)] = u;
        data[at(8)] = v;
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        data[at(9)] = light;
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        data[at(10)] = x;
        data[at(11)] = y;
        data[at(12)] = z;
        return this;
    }

    /** The built buffer, or null when no vertex was added. */
    public class_9801 method_60794() {
        if (vertices == 0) return null;
        if (vertices % mode.field_27384 != 0) throw new IllegalStateException("Incomplete primitive: " + vertices + " vertices");
        return new class_9801(Arrays.copyOf(data, vertices * STRIDE), vertices);
    }
}
