package net.minecraft;

/** Stand-in for the game's buffer allocator; the buffer builder stand-in keeps its own vertices. */
public final class class_9799 implements AutoCloseable {
    public class_9799(int size) {
    }

    @Override
    public void close() {
    }
}
