package net.minecraft;

/** Stand-in for the game's items: the ones that the code names, under their vanilla ids. */
public final class class_1802 {
    public static final class_1792 field_8705 = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("minecraft", "water_bucket"), new class_1792(new class_1792.class_1793()));

    private class_1802() {}
}
