package net.minecraft;

/** Stand-in for the game's biome access; this stand-in carries nothing. */
public final class class_4543 {
}
