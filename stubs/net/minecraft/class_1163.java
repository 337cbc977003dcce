package net.minecraft;

/** Stand-in for the game's biome colours: water and grass colours of the biome at a position. */
public final class class_1163 {
    private class_1163() {}

    private static class_1959 biome(class_1920 view, class_2338 pos) {
        class_6880<class_1959> entry = view instanceof class_4538 world ? world.method_23753(pos) : null;
        return entry == null ? null : entry.comp_349();
    }

    public static int method_4961(class_1920 view, class_2338 pos) {
        class_1959 b = biome(view, pos);
        return b == null ? 0x3F76E4 : b.method_8687();
    }

    public static int method_4962(class_1920 view, class_2338 pos) {
        class_1959 b = biome(view, pos);
        return b == null ? 0x91BD59 : b.method_8711(pos.method_10263(), pos.method_10260());
    }
}
