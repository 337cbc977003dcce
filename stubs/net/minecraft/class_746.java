package net.minecraft;

/** Stand-in for the game's client player: a position in a world. */
public class class_746 {
    private static final double EYE_HEIGHT = 1.62;

    private final class_1937 world;
    private double x;
    private double y;
    private double z;

    public class_746(class_1937 world, double x, double y, double z) {
        this.world = world;
        method_5814(x, y, z);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    /** Whether the eyes are in water (a fluid in the water tag). */
    public boolean method_5869() {
        return world.method_8316(class_2338.method_49637(x, y + EYE_HEIGHT, z)).method_15767(class_3486.field_15517);
    }
}
