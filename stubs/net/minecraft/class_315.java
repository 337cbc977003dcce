package net.minecraft;

/** Stand-in for the game's options: the view distance in chunks. */
public final class class_315 {
    private final class_7172<Integer> viewDistance = new class_7172<>(12);

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }
}
