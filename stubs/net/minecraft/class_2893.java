package net.minecraft;

/** Stand-in for the game's generation steps. */
public final class class_2893 {
    private class_2893() {}

    /** Stand-in for the game's carver step. */
    public enum class_2894 {
        field_12860
    }
}
