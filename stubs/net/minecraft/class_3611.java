/*
 * Builds the state manager in the constructor from the properties a subclass appends, and takes
 * that manager's default as the default state; all other behaviour is left to subclasses, per
 * state.
 */
package net.minecraft;

/** Stand-in for the game's fluid: its states and the behaviour that a fluid overrides per state. */
public abstract class class_3611 {
    protected final class_2689<class_3611, class_3610> field_17781;
    private class_3610 defaultState;

    protected class_3611() {
        class_2689.class_2690<class_3611, class_3610> builder = new class_2689.class_2690<>(this);
        method_15775(builder);
        field_17781 = builder.method_11668(class_3610::new);
        defaultState = field_17781.method_11664();
    }

    protected void method_15775(class_2689.class_2690<class_3611, class_3610> builder) {
    }

    public class_2689<class_3611, class_3610> method_15783() {
        return field_17781;
    }

    public final class_3610 method_15785() {
        return defaultState;
    }

    public abstract class_1792 method_15774();

    protected abstract boolean method_15777(class_3610 state, class_1922 world, class_2338 pos, class_3611 fluid, class_2350 direction);

    protected abstract class_243 method_15782(class_1922 world, class_2338 pos, class_3610 state);

    public abstract int method_15789(class_4538 world);

    protected abstract float method_15784();

    public abstract float method_15788(class_3610 state, class_1922 world, class_2338 pos);

    public abstract float method_20784(class_3610 state);

    protected abstract class_2680 method_15790(class_3610 state);

    protected void method_15776(class_1937 world, class_2338 pos, class_3610 state, class_5819 random) {
    }

    public abstract boolean method_15793(class_3610 state);

    public abstract int method_15779(class_3610 state);

    public boolean method_15780(class_3611 fluid) {
        return fluid == this;
    }

    public abstract class_265 method_17775(class_3610 state, class_1922 world, class_2338 pos);

    @Override
    public String toString() {
        return "Fluid{" + class_7923.field_41173.method_10221(this) + "}";
    }
}
