package net.minecraft;

/** Stand-in for the game's voxel shape: one box, or nothing. */
public final class class_265 {
    /**
     * Holds at most one box, while the game's shapes can join many boxes.
     */
    private final double[] min;
    private final double[] max;

    class_265(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public boolean method_1110() {
        return min == null;
    }

    public double method_1091(class_2350.class_2351 axis) {
        return min == null ? Double.POSITIVE_INFINITY : min[axis.ordinal()];
    }

    public double method_1105(class_2350.class_2351 axis) {
        return max == null ? Double.NEGATIVE_INFINITY : max[axis.ordinal()];
    }
}
