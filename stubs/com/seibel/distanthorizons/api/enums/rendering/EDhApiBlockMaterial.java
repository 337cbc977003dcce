package com.seibel.distanthorizons.api.enums.rendering;

/** Stand-in for Distant Horizons' block material of a level-of-detail block. */
public enum EDhApiBlockMaterial {
    UNKNOWN,
    WATER
}
