package net.minecraft;

/**
 * Stand-in for the game client: its world, player, options, world renderer, texture manager and
 * integrated server, which the launcher sets as the game would.
 */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public class_761 field_1769 = new class_761();
    private final class_1060 textureManager = new class_1060();
    private class_1132 server;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** The game is never paused here. */
    public boolean method_1493() {
        return false;
    }

    public class_1132 method_1576() {
        return server;
    }

    public void setServer(class_1132 server) {
        this.server = server;
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
