package net.minecraft;

import java.security.SecureRandom;

/** Stand-in for the game's random seed source. */
public final class class_6673 {
    private static final SecureRandom SOURCE = new SecureRandom();

    private class_6673() {}

    public static long method_39001() {
        return SOURCE.nextLong();
    }
}
