package net.minecraft;

/** Stand-in for the game's world chunk: a chunk loaded in a world. */
public class class_2818 extends class_2791 implements class_1920 {
    public class_2818(class_1923 pos, int bottomY, int height) {
        super(pos, bottomY, height);
    }

    /** The section y (in sections, not blocks) of the section at this index. */
    public int method_31604(int index) {
        return (method_31607() >> 4) + index;
    }
}
