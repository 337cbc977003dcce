package net.minecraft;

/** Stand-in for the game's structure accessor; this stand-in carries nothing. */
public final class class_5138 {
}
