package net.minecraft;

/** Stand-in for the game's item convertible: anything that has an item form. */
public interface class_1935 {
    class_1792 method_8389();
}
