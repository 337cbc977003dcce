package net.minecraft;

import java.util.List;

/** Stand-in for the game's vertex formats that the code names. */
public final class class_290 {
    /** Position, colour, texture, light and normal. */
    public static final class_293 field_1590 = new class_293(List.of("Position", "Color", "UV0", "UV2", "Normal"));

    private class_290() {}
}
