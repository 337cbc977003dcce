package net.minecraft;

/** Stand-in for the game's item. */
public class class_1792 implements class_1935 {
    public class_1792(class_1793 settings) {
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }

    /** Stand-in for the game's item settings; this stand-in carries none. */
    public static class class_1793 {
    }
}
