package net.minecraft;

/** Stand-in for the game's biome: the colours that it gives water and grass. */
public final class class_1959 {
    /** The grass colour of a biome that names none. */
    private static final int DEFAULT_GRASS = 0x91BD59;

    private final int waterColor;
    private final Integer grassColor;

    public class_1959(int waterColor, Integer grassColor) {
        this.waterColor = waterColor;
        this.grassColor = grassColor;
    }

    public int method_8687() {
        return waterColor;
    }

    public int method_8711(double x, double z) {
        return grassColor != null ? grassColor : DEFAULT_GRASS;
    }
}
