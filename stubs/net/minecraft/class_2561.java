package net.minecraft;

/** Stand-in for the game's text: a translation key, resolved by whoever shows it. */
public final class class_2561 {
    private final String key;

    private class_2561(String key) {
        this.key = key;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key);
    }

    /** The translation key. */
    public String method_10858() {
        return key;
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'}";
    }
}
