package net.minecraft;

/** Stand-in for the game's sound event, named after the field that holds it. */
public final class class_3414 {
    private final String name;

    class_3414(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
