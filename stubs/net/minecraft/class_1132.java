package net.minecraft;

import java.util.Map;

/** Stand-in for the game's integrated server: its worlds by key. */
public class class_1132 {
    private final Map<class_5321<class_1937>, class_3218> worlds;

    public class_1132(Map<class_5321<class_1937>, class_3218> worlds) {
        this.worlds = Map.copyOf(worlds);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }
}
