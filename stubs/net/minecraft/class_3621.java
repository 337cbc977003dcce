package net.minecraft;

/** Stand-in for the game's water fluid: still and flowing water count as one type. */
public class class_3621 extends class_3612.Plain {
    public class_3621(boolean still) {
        super(still);
    }

    @Override
    public class_1792 method_15774() {
        return class_1802.field_8705;
    }

    @Override
    public boolean method_15780(class_3611 fluid) {
        return fluid == class_3612.field_15910 || fluid == class_3612.field_15909;
    }
}
