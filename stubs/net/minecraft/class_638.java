package net.minecraft;

/**
 * Stand-in for the game's client world: the chunks the client holds, its time, its random display
 * ticks and its block updates.
 */
public class class_638 extends class_1937 implements class_1920 {
    private long time;

    public class_638(class_5321<class_1937> key, int bottomY, int height) {
        super(key, bottomY, height);
    }

    /** The loaded chunk, or an empty chunk where none is loaded. */
    public class_2818 method_8497(int cx, int cz) {
        class_2791 c = chunkAt(cx, cz);
        return c instanceof class_2818 wc ? wc : new class_2812(new class_1923(cx, cz), method_31607(), method_31605());
    }

    public long method_8510() {
        return time;
    }

    /** Advances the world time by one tick. */
    public void tick() {
        time++;
    }

    /**
     * The random display ticks of one client tick around the player, as the game runs them: 667
     * blocks picked within 16 blocks and 667 within 32, each passed to its fluid state.
     */
    public void method_2941(int x, int y, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int i = 0; i < 667; i++) {
            displayTick(x, y, z, 16, pos);
            displayTick(x, y, z, 32, pos);
        }
    }

    private void displayTick(int x, int y, int z, int radius, class_2338.class_2339 pos) {
        pos.method_10103(x + field_9229.method_43048(radius) - field_9229.method_43048(radius),
                y + field_9229.method_43048(radius) - field_9229.method_43048(radius),
                z + field_9229.method_43048(radius) - field_9229.method_43048(radius));
        class_3610 fluid = method_8316(pos);
        if (!fluid.method_15769()) fluid.method_15768(this, pos, field_9229);
    }

    /** A block update received from the server: the state is set in its chunk. */
    public void method_41928(class_2338 pos, class_2680 state, int flags) {
        class_2791 c = chunkAt(pos.method_10263() >> 4, pos.method_10260() >> 4);
        if (c != null) c.method_12010(pos, state, false);
    }
}
