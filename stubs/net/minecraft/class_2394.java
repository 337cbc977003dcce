package net.minecraft;

/** Stand-in for the game's particle effect. */
public interface class_2394 {
}
