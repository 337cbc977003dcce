package net.minecraft;

import java.util.List;

/** Stand-in for the game's fluid tags: the water tag, with vanilla's still and flowing water. */
public final class class_3486 {
    public static final class_6862<class_3611> field_15517 = new class_6862<>(class_7923.field_41173, "fluid",
            class_2960.method_60655("minecraft", "water"),
            List.of(class_2960.method_60655("minecraft", "water"), class_2960.method_60655("minecraft", "flowing_water")));

    private class_3486() {}
}
