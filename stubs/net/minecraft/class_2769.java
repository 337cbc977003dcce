package net.minecraft;

import java.util.List;

/** Stand-in for the game's block or fluid state property: a name and its allowed values, in order. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected class_2769(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String method_11899() {
        return name;
    }

    public List<T> method_11898() {
        return values;
    }

    public Class<T> method_11902() {
        return type;
    }

    /** The value as it is written in a state's text form. */
    public String method_11901(T value) {
        return value.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
