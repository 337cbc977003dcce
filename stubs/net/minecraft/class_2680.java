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

    public class_2464 method_26217() {
        return field_24739.method_9604(this);
    }
}
