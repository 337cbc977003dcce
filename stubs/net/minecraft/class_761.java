package net.minecraft;

/**
 * Stand-in for the game's world renderer. Nothing is drawn: reloads and block re-render requests
 * are counted. Light is full sky light where the sky is open above and none below a solid block.
 */
public class class_761 {
    public int reloads;
    public int rerenders;

    public void method_3279() {
        reloads++;
    }

    public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        rerenders++;
    }

    /** Packed light: sky light in bits 20..23, block light in bits 4..7. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        class_2338.class_2339 p = new class_2338.class_2339(pos.method_10263(), pos.method_10264(), pos.method_10260());
        for (int y = pos.method_10264(); y < world.method_31600(); y++) {
            p.method_10103(pos.method_10263(), y, pos.method_10260());
            if (world.method_8320(p).method_26216(world, p)) return 0;
        }
        return 15 << 20;
    }
}
