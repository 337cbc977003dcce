package net.minecraft;

import java.util.Map;

/** Stand-in for the game's block state. */
public final class class_2680 extends class_2688<class_2248, class_2680> {
    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        super(block, values);
    }

    public class_2248 method_26204() {
        return field_24739;
    }

    public boolean method_27852(class_2248 block) {
        return field_24739 == block;
    }

    public boolean method_26215() {
        return field_24739 == class_2246.field_10124;
    }

    public class_3610 method_26227() {
        return field_24739.method_9545(this);
    }

    /** Whether the block fills its whole cube with its outline shape and holds no fluid; air never does. */
    public boolean method_26216(class_1922 world, class_2338 pos) {
        return !method_26215() && method_26227().method_15769()
                && field_24739.method_9530(this, world, pos, null) == class_259.method_1077();
    }

    /** Whether the face toward this direction is a full solid square. */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
        if (method_26215() || !method_26227().method_15769()) return false;
        class_265 shape = field_24739.method_9530(this, world, pos, null);
        if (shape.method_1110()) return false;
        for (class_2350.class_2351 axis : class_2350.class_2351.values()) {
            boolean onFace = axis == direction.method_10166();
            double min = shape.method_1091(axis), max = shape.method_1105(axis);
            if (!onFace && (min > 0 || max < 1)) return false;
            if (onFace && (direction.method_10148() + direction.method_10164() + direction.method_10165() > 0 ? max < 1 : min > 0)) {
                return false;
            }
        }
        return true;
    }
}
