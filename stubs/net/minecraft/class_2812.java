package net.minecraft;

/** Stand-in for the game's empty chunk: what a client world answers where no chunk is loaded. */
public class class_2812 extends class_2818 {
    public class_2812(class_1923 pos, int bottomY, int height) {
        super(pos, bottomY, 0);
    }
}
