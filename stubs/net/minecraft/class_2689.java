package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's state manager: every combination of the owner's property values, built
 * once, with the first combination as the default.
 */
public final class class_2689<O, S extends class_2688<O, S>> {
    private final List<class_2769<?>> properties;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<class_2769<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();

    /** Creates one state of the owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> values);
    }

    private class_2689(O owner, List<class_2769<?>> properties, Factory<O, S> factory) {
        // Properties keep the order they were added in, while the game sorts them by name, so the
        // order of states and of the property list can differ from the game's.
        this.properties = List.copyOf(properties);
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> p : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<class_2769<?>, Comparable<?>> c : combos) {
            S state = factory.create(owner, c);
            state.setManager(this);
            states.add(state);
            byValues.put(c, state);
        }
    }

    S byValues(Map<class_2769<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    public S method_11664() {
        return states.get(0);
    }

    public List<S> method_11662() {
        return Collections.unmodifiableList(states);
    }

    public List<class_2769<?>> method_11659() {
        return properties;
    }

    /** Stand-in for the game's state manager builder: collects the properties of an owner. */
    public static final class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... added) {
            for (class_2769<?> p : added) {
                for (class_2769<?> q : properties) {
                    if (q.method_11899().equals(p.method_11899())) throw new IllegalArgumentException("Duplicate property " + p);
                }
                properties.add(p);
            }
            return this;
        }

        public class_2689<O, S> method_11668(Factory<O, S> factory) {
            return new class_2689<>(owner, properties, factory);
        }
    }
}
