package net.minecraft;

/** Stand-in for the game's texture backed by a native image; uploads draw nothing. */
public class class_1043 {
    private final class_1011 image;

    public class_1043(int width, int height, boolean useMipmaps) {
        this.image = new class_1011(width, height);
    }

    public void method_4527(boolean blur, boolean clamp) {
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
    }
}
