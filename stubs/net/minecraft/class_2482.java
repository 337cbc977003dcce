package net.minecraft;

/** Stand-in for the game's slab block: a bottom, top or double slab, bottom by default. */
public class class_2482 extends class_2248 {
    /**
     * The slab type is the only property here, while the game's slab also has a waterlogged
     * property, so its states and default state differ from these.
     */
    public static final class_2754<class_2771> field_11501 = class_2754.method_11850("type", class_2771.class);

    public class_2482(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11501, class_2771.field_12681));
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return switch (state.method_11654(field_11501)) {
            case field_12681 -> class_259.method_1081(0, 0, 0, 1, 0.5, 1);
            case field_12679 -> class_259.method_1081(0, 0.5, 0, 1, 1, 1);
            case field_16847 -> class_259.method_1077();
        };
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11501);
    }
}
