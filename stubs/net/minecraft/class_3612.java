package net.minecraft;

/** Stand-in for the game's fluids: empty, water (still and flowing) and lava. */
public final class class_3612 {
    public static final class_3611 field_15906 = register("empty", new Plain(false));
    public static final class_3611 field_15910 = register("water", new class_3621(true));
    public static final class_3611 field_15909 = register("flowing_water", new class_3621(false));
    public static final class_3611 field_15908 = register("lava", new Plain(true));

    private class_3612() {}

    private static class_3611 register(String id, class_3611 fluid) {
        return class_2378.method_10230(class_7923.field_41173, class_2960.method_60655("minecraft", id), fluid);
    }

    /**
     * A vanilla fluid without levels: still ones stand at level 8, eight ninths of a block, like a
     * source; the empty fluid has no height. The fluid's block is found by its registry id.
     */
    static class Plain extends class_3611 {
        private final boolean still;

        Plain(boolean still) {
            this.still = still;
        }

        private boolean empty() {
            return this == field_15906;
        }

        @Override
        public class_1792 method_15774() {
            return null;
        }

        @Override
        protected boolean method_15777(class_3610 state, class_1922 world, class_2338 pos, class_3611 fluid, class_2350 direction) {
            return empty();
        }

        @Override
        protected class_243 method_15782(class_1922 world, class_2338 pos, class_3610 state) {
            return class_243.field_1353;
        }

        @Override
        public int method_15789(class_4538 world) {
            return this == field_15908 ? 30 : 5;
        }

        @Override
        protected float method_15784() {
            return 100.0F;
        }

        @Override
        public float method_15788(class_3610 state, class_1922 world, class_2338 pos) {
            if (empty()) return 0.0F;
            // A fluid of the same type above fills this block to the top.
            return method_15780(world.method_8316(pos.method_10084()).method_15772()) ? 1.0F : method_20784(state);
        }

        @Override
        public float method_20784(class_3610 state) {
            return empty() ? 0.0F : method_15779(state) / 9.0F;
        }

        @Override
        protected class_2680 method_15790(class_3610 state) {
            if (empty()) return class_2246.field_10124.method_9564();
            return this == field_15908 ? class_2246.field_10164.method_9564() : class_2246.field_10382.method_9564();
        }

        @Override
        public boolean method_15793(class_3610 state) {
            return still;
        }

        @Override
        public int method_15779(class_3610 state) {
            return empty() ? 0 : 8;
        }

        @Override
        public class_265 method_17775(class_3610 state, class_1922 world, class_2338 pos) {
            return class_259.method_1081(0, 0, 0, 1, method_15788(state, world, pos), 1);
        }
    }
}
