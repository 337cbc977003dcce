package net.minecraft;

/** Stand-in for the game's height limit view: the bottom and the height of a world or chunk. */
public interface class_5539 {
    int method_31607();

    int method_31605();

    /** One above the highest block. */
    default int method_31600() {
        return method_31607() + method_31605();
    }
}
