package net.minecraft;

/** Stand-in for the game's world view: a block view that also answers biomes. */
public interface class_4538 extends class_1922 {
    class_6880<class_1959> method_23753(class_2338 pos);
}
