package net.minecraft;

/** Stand-in for the game's buffer allocator: a size, and whether it is closed. */
public final class class_9799 implements AutoCloseable {
    private final int size;
    private boolean closed;

    public class_9799(int size) {
        this.size = size;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
