package net.minecraft;

/** Stand-in for the game's particle types that the code names. */
public final class class_2398 {
    public static final class_2400 field_11202 = new class_2400("field_11202");
    public static final class_2400 field_11238 = new class_2400("field_11238");
    public static final class_2400 field_11241 = new class_2400("field_11241");
    public static final class_2400 field_11247 = new class_2400("field_11247");

    private class_2398() {}
}
