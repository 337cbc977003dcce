package net.minecraft;

/** Stand-in for the game's voxel shapes: the empty shape, the full cube and single boxes. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(null, null);
    private static final class_265 FULL = new class_265(new double[]{0, 0, 0}, new double[]{1, 1, 1});

    private class_259() {}

    public static class_265 method_1073() {
        return EMPTY;
    }

    public static class_265 method_1077() {
        return FULL;
    }

    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) return EMPTY;
        return new class_265(new double[]{minX, minY, minZ}, new double[]{maxX, maxY, maxZ});
    }
}
