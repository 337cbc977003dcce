package net.minecraft;

/** Stand-in for the game's blender (blends new chunks into old terrain); this stand-in carries nothing. */
public final class class_6748 {
}
