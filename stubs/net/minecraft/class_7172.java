package net.minecraft;

/** Stand-in for the game's simple option: a value that can be read. */
public final class class_7172<T> {
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }
}
