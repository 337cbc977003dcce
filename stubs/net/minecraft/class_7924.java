package net.minecraft;

/** Stand-in for the game's registry keys: the keys of the registries that the code names. */
public final class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 =
            class_5321.method_29180(class_2960.method_60655("minecraft", "worldgen/biome"));
    public static final class_5321<class_2378<class_1761>> field_44688 =
            class_5321.method_29180(class_2960.method_60655("minecraft", "item_group"));

    private class_7924() {}
}
