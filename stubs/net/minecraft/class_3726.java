package net.minecraft;

/** Stand-in for the game's shape context (who asks for a shape); this stand-in carries nothing. */
public interface class_3726 {
}
