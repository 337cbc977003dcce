package net.minecraft;

/** Stand-in for the game's server world: a world with a chunk manager. */
public class class_3218 extends class_1937 {
    private final class_3215 chunkManager;

    public class_3218(class_5321<class_1937> key, class_3215 chunkManager) {
        super(key, chunkManager.method_12129().method_33730(), chunkManager.method_12129().method_12104());
        this.chunkManager = chunkManager;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }
}
