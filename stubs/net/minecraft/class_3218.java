package net.minecraft;

/** Stand-in for the game's server world: a world with a chunk manager. */
public class class_3218 extends class_1937 {
    private final class_3215 chunkManager;

    public class_3218(class_5321<class_1937> key, int bottomY, int height, class_3215 chunkManager) {
        super(key, bottomY, height);
        this.chunkManager = chunkManager;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }
}
