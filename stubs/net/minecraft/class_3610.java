/*
 * Passes each question to its fluid along with this state; the tag check asks the tag directly,
 * where the game asks the fluid's registry entry.
 */
package net.minecraft;

import java.util.Map;

/** Stand-in for the game's fluid state: answers each question through its fluid. */
public final class class_3610 extends class_2688<class_3611, class_3610> {
    public class_3610(class_3611 fluid, Map<class_2769<?>, Comparable<?>> values) {
        super(fluid, values);
    }

    public class_3611 method_15772() {
        return field_24739;
    }

    public boolean method_15769() {
        return field_24739 == class_3612.field_15906;
    }

    public boolean method_15771() {
        return field_24739.method_15793(this);
    }

    public int method_15761() {
        return field_24739.method_15779(this);
    }

    public float method_20785() {
        return field_24739.method_20784(this);
    }

    public float method_15763(class_1922 world, class_2338 pos) {
        return field_24739.method_15788(this, world, pos);
    }

    public class_243 method_15758(class_1922 world, class_2338 pos) {
        return field_24739.method_15782(world, pos, this);
    }

    public class_265 method_17776(class_1922 world, class_2338 pos) {
        return field_24739.method_17775(this, world, pos);
    }

    public class_2680 method_15759() {
        return field_24739.method_15790(this);
    }

    /** A random display tick on the client, passed to the fluid. */
    public void method_15768(class_1937 world, class_2338 pos, class_5819 random) {
        field_24739.method_15776(world, pos, this, random);
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        return tag.contains(field_24739);
    }
}
