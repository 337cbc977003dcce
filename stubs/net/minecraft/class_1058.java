package net.minecraft;

/** Stand-in for the game's sprite: a texture's place in its atlas, in atlas texture coordinates. */
public final class class_1058 {
    private final class_2960 id;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    class_1058(class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.id = id;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public class_2960 id() {
        return id;
    }

    /** The atlas u of a fraction of the sprite's width. */
    public float method_4580(float fraction) {
        return minU + (maxU - minU) * fraction;
    }

    public float method_4570(float fraction) {
        return minV + (maxV - minV) * fraction;
    }

    @Override
    public String toString() {
        return "Sprite{" + id + "}";
    }
}
