package com.mojang.serialization;

import java.util.Map;

/** Stand-in for the codec library's map codec: decodes a value from the fields of a map. */
public abstract class MapCodec<A> {
    public abstract <T> A decode(DynamicOps<T> ops, Map<String, T> input);
}
