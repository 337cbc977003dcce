package net.minecraft;

/** Stand-in for the game's slab type. */
public enum class_2771 {
    /**
     * Unlike the game's slab type, only toString gives the name.
     */
    field_12679("top"),
    field_12681("bottom"),
    field_16847("double");

    private final String name;

    class_2771(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
