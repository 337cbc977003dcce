package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's registry: holds each entry under its id, in registration order, and
 * serves as the lookup of its own entries.
 */
public class class_2378<T> implements class_7871<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880<T>> entries = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Registers the entry under the id and returns it; an id may be used once. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.method_29177());
        }
        registry.entries.put(id, new class_6880<>(class_5321.method_29179(registry.key, id), entry));
        registry.ids.put(entry, id);
        return entry;
    }

    /** The entry under the id, or null. */
    public T method_10223(class_2960 id) {
        class_6880<T> entry = entries.get(id);
        return entry == null ? null : entry.comp_349();
    }

    /** The id of the entry, or null when it is not registered. */
    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    public Set<class_2960> method_10235() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    @Override
    public class_6880<T> method_46747(class_5321<T> key) {
        class_6880<T> entry = entries.get(key.method_29177());
        if (entry == null) throw new IllegalStateException("Missing key in " + this.key.method_29177() + ": " + key);
        return entry;
    }
}
