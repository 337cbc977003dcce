package net.minecraft;

/** Stand-in for the game's lightmap texture manager: whether the lightmap is switched on. */
public final class class_765 {
    private boolean enabled;

    public void method_3316() {
        enabled = true;
    }

    public void method_3315() {
        enabled = false;
    }

    public boolean enabled() {
        return enabled;
    }
}
