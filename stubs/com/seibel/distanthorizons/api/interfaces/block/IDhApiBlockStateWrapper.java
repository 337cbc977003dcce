package com.seibel.distanthorizons.api.interfaces.block;

/** Stand-in for Distant Horizons' wrapper of a block state, known by its serial string. */
public interface IDhApiBlockStateWrapper {
    String getSerialString();
}
