/*
 * These registries are built from their key alone; the game's come filled with vanilla entries and
 * frozen.
 */
package net.minecraft;

import com.mojang.serialization.MapCodec;

/** Stand-in for the game's registries that the code registers into. */
public final class class_7923 {
    public static final class_2378<MapCodec<? extends class_2794>> field_41157 = create("worldgen/chunk_generator");
    public static final class_2378<MapCodec<? extends class_1966>> field_41156 = create("worldgen/biome_source");
    public static final class_2378<class_2248> field_41175 = create("block");
    public static final class_2378<class_1792> field_41178 = create("item");
    public static final class_2378<class_3611> field_41173 = create("fluid");
    public static final class_2378<class_1761> field_44687 = create("item_group");

    private class_7923() {}

    private static <T> class_2378<T> create(String path) {
        return new class_2378<>(class_5321.method_29180(class_2960.method_60655("minecraft", path)));
    }
}
