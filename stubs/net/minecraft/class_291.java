package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's vertex buffer. The renderer is not rebuilt: the buffer keeps what was
 * uploaded to it and counts its draws, and every buffer counts in {@link #LIVE} until closed.
 */
public class class_291 implements AutoCloseable {
    /** Open buffers. */
    public static final java.util.Set<class_291> LIVE = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Draws of all buffers. */
    public static final java.util.concurrent.atomic.AtomicLong DRAWS = new java.util.concurrent.atomic.AtomicLong();

    private static class_291 bound;
    private float[] vertices = new float[0];

    public class_291(class_8555 usage) {
        LIVE.add(this);
    }

    public void method_1353() {
        bound = this;
    }

    public static void method_1354() {
        bound = null;
    }

    public void method_1352(class_9801 built) {
        if (bound != this) throw new IllegalStateException("Upload to a buffer that is not bound");
        vertices = built.vertices();
        built.close();
    }

    public void method_34427(Matrix4f modelView, Matrix4f projection, class_5944 shader) {
        if (bound != this) throw new IllegalStateException("Draw of a buffer that is not bound");
        if (shader == null) throw new IllegalStateException("Draw without a shader");
        DRAWS.incrementAndGet();
    }

    /** The uploaded vertices, laid out as {@link class_287} keeps them. */
    public float[] vertices() {
        return vertices;
    }

    @Override
    public void close() {
        LIVE.remove(this);
    }

    /** Stand-in for the game's buffer usage. */
    public enum class_8555 {
        field_44793
    }
}
