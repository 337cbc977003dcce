package net.minecraft;

/** Stand-in for the game's built buffer: the vertices a buffer builder ended with. */
public final class class_9801 implements AutoCloseable {
    private final float[] vertices;
    private final int vertexCount;

    class_9801(float[] vertices, int vertexCount) {
        this.vertices = vertices;
        this.vertexCount = vertexCount;
    }

    /** Each vertex's position (three), colour (four), texture (two), light and normal (three), in order. */
    public float[] vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}
