package net.minecraft;

/** Stand-in for the game's camera: its position. */
public final class class_4184 {
    private final class_243 pos;

    public class_4184(class_243 pos) {
        this.pos = pos;
    }

    public class_243 method_19326() {
        return pos;
    }
}
