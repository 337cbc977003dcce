package net.minecraft;

/** Stand-in for the game's shader program: its id and vertex format. */
public final class class_5944 {
    private final class_2960 id;
    private final class_293 format;

    public class_5944(class_2960 id, class_293 format) {
        this.id = id;
        this.format = format;
    }

    @Override
    public String toString() {
        return "Shader{" + id + ", " + format + "}";
    }
}
