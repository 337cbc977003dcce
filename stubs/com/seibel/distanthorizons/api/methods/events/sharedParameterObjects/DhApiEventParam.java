package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** Stand-in for Distant Horizons' event parameter holder. */
public final class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
