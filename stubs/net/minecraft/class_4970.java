package net.minecraft;

/** Stand-in for the game's abstract block: the behaviour that a block overrides per state. */
public abstract class class_4970 {
    protected class_4970(class_2251 settings) {
    }

    /** The fluid held by a block in this state: none, unless the block overrides it. */
    protected class_3610 method_9545(class_2680 state) {
        return class_3612.field_15906.method_15785();
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    /** Stand-in for the game's block settings; this stand-in carries none. */
    public static class class_2251 {
        /** Settings copied from another block. */
        public static class_2251 method_9630(class_4970 block) {
            return new class_2251();
        }
    }
}
