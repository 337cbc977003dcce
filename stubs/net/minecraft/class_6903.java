package net.minecraft;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

/** Stand-in for the game's registry ops: decoding that is given the lookups of the registries. */
public final class class_6903<T> implements DynamicOps<T> {
    private final Map<class_5321<?>, class_7871<?>> lookups;

    public class_6903(Map<class_5321<?>, class_7871<?>> lookups) {
        this.lookups = Map.copyOf(lookups);
    }

    /** A record field that is not read from the data but is the lookup of the registry that decoding was given. */
    public static <E, O> RecordCodecBuilder<O, class_7871<E>> method_46636(class_5321<? extends class_2378<? extends E>> registry) {
        return RecordCodecBuilder.of(o -> {
            throw new UnsupportedOperationException("A registry lookup is not encoded");
        }, new MapCodec<class_7871<E>>() {
            @Override
            @SuppressWarnings("unchecked")
            public <D> class_7871<E> decode(DynamicOps<D> ops, Map<String, D> input) {
                if (!(ops instanceof class_6903<?> registryOps)) throw new IllegalArgumentException("Not a registry ops");
                class_7871<?> lookup = registryOps.lookups.get(registry);
                if (lookup == null) throw new IllegalArgumentException("Unknown registry: " + registry);
                return (class_7871<E>) lookup;
            }
        });
    }
}
