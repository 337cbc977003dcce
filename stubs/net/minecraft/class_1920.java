package net.minecraft;

/** Stand-in for the game's block render view: a block view that also answers shading. */
public interface class_1920 extends class_1922 {
    /** The shade of a face: full up, darker down and on the sides, as the game shades blocks. */
    default float method_24852(class_2350 direction, boolean shaded) {
        if (!shaded) return 1.0F;
        return switch (direction) {
            case field_11033 -> 0.5F;
            case field_11036 -> 1.0F;
            case field_11043, field_11035 -> 0.8F;
            default -> 0.6F;
        };
    }
}
