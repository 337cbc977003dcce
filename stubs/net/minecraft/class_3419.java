package net.minecraft;

/** Stand-in for the game's sound category. */
public enum class_3419 {
    field_15245
}
