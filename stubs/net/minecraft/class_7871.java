package net.minecraft;

/** Stand-in for the game's registry entry lookup: finds an entry by its key. */
public interface class_7871<T> {
    /** The entry under this key; a key without one fails, as the game's lookup does. */
    class_6880<T> method_46747(class_5321<T> key);
}
