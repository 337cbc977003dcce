package com.mojang.serialization;

/**
 * Stand-in for the codec library's data format operations. The codecs of this mod read only what
 * the ops themselves carry (the registry lookups), so this stand-in declares no operations.
 */
public interface DynamicOps<T> {
}
