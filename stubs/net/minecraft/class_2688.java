package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's state: an owner (a block or a fluid) and one value per property. The
 * state manager builds every combination once, so {@link #method_11657} returns the one shared
 * instance that holds the new value.
 */
public abstract class class_2688<O, S> {
    protected final O field_24739;
    private final Map<class_2769<?>, Comparable<?>> values;
    private class_2689<O, ?> manager;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> values) {
        this.field_24739 = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    void setManager(class_2689<O, ?> manager) {
        this.manager = manager;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        }
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739);
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return (S) manager.byValues(changed);
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return values;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        // Properties are listed in the order they were added, while the game lists them sorted by
        // name.
        StringBuilder sb = new StringBuilder(String.valueOf(field_24739));
        if (!values.isEmpty()) {
            sb.append('[');
            String sep = "";
            for (Map.Entry<class_2769<?>, Comparable<?>> e : values.entrySet()) {
                class_2769 p = e.getKey();
                sb.append(sep).append(p.method_11899()).append('=').append(p.method_11901(e.getValue()));
                sep = ",";
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
