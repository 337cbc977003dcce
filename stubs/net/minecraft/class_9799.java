package net.minecraft;

/**
 * Stand-in for the game's buffer allocator; the buffer builder stand-in keeps its own vertices.
 * Every allocator counts in {@link #LIVE} until closed, as the game's holds native memory until then.
 */
public final class class_9799 implements AutoCloseable {
    /** Open allocators. */
    public static final java.util.Set<class_9799> LIVE = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public class_9799(int size) {
        LIVE.add(this);
    }

    @Override
    public void close() {
        LIVE.remove(this);
    }
}
