package net.minecraft;

/** Stand-in for the game's boat entity, which a mixin targets: its box and its world. */
public class class_1690 {
    private final class_1937 world;
    private final class_238 box;

    public class_1690(class_1937 world, class_238 box) {
        this.world = world;
        this.box = box;
    }

    public class_238 method_5829() {
        return box;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Stand-in for the game's boat location. */
    public enum class_1691 {
    }
}
