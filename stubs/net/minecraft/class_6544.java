package net.minecraft;

/** Stand-in for the game's multi-noise utilities. */
public final class class_6544 {
    private class_6544() {}

    /** Stand-in for the game's multi-noise sampler; biome sources here do not read it. */
    public static final class class_6552 {
    }
}
