package net.minecraft;

/** Stand-in for the game's item groups: the keys of the vanilla creative tabs that the code names. */
public final class class_7706 {
    public static final class_5321<class_1761> field_40195 = class_5321.method_29179(
            class_7924.field_44688, class_2960.method_60655("minecraft", "building_blocks"));

    private class_7706() {}
}
