package net.minecraft;

/** Stand-in for the game's frustum: a horizontal view distance around the camera, in blocks. */
public final class class_4604 {
    private final double x;
    private final double z;
    private final double distance;

    public class_4604(double x, double z, double distance) {
        this.x = x;
        this.z = z;
        this.distance = distance;
    }

    public boolean method_23093(class_238 box) {
        double dx = Math.max(0, Math.max(box.field_1323 - x, x - box.field_1320));
        double dz = Math.max(0, Math.max(box.field_1321 - z, z - box.field_1324));
        return Math.hypot(dx, dz) <= distance;
    }
}
