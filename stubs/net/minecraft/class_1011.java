package net.minecraft;

/** Stand-in for the game's native image: a width × height array of ABGR pixels. */
public final class class_1011 {
    private final int width;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }
}
