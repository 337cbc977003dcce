package net.minecraft;

/** Stand-in for the game's sound events that the code names. */
public final class class_3417 {
    public static final class_3414 field_14946 = new class_3414("field_14946");
    public static final class_3414 field_15237 = new class_3414("field_15237");

    private class_3417() {}
}
