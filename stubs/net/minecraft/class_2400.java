package net.minecraft;

/** Stand-in for the game's simple particle type, named after the field that holds it. */
public final class class_2400 implements class_2394 {
    private final String name;

    class_2400(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
