package net.minecraft;

/** Stand-in for the game's vertex consumer: a vertex, then its colour, texture, light and normal. */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_22915(float red, float green, float blue, float alpha);

    class_4588 method_22913(float u, float v);

    class_4588 method_60803(int light);

    class_4588 method_22914(float x, float y, float z);
}
