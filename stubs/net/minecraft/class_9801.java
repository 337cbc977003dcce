package net.minecraft;

/** Stand-in for the game's built buffer: the vertices a buffer builder ended with. */
public final class class_9801 implements AutoCloseable {
    private final float[] vertices;
    private final int vertexCount;
    private final class_293.class_5596 mode;

    class_9801(float[] vertices, int vertexCount, class_293.class_5596 mode) {
        this.vertices = vertices;
        this.vertexCount = vertexCount;
        this.mode = mode;
    }

    /** Each vertex's position (three), colour (four), texture (two), light and normal (three), in order. */
    public float[] vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public class_293.class_5596 mode() {
        return mode;
    }

    @Override
    public void close() {
    }
}
