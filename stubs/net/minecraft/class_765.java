package net.minecraft;

/** Stand-in for the game's lightmap texture manager; switching the lightmap on and off draws nothing. */
public final class class_765 {
    public void method_3316() {
    }

    public void method_3315() {
    }
}
