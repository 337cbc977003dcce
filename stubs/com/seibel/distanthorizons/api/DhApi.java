package com.seibel.distanthorizons.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Distant Horizons' API entry point: its event bus. */
public final class DhApi {
    public static final Events events = new Events();

    private DhApi() {}

    /** Stand-in for Distant Horizons' event injector: keeps the handlers bound to each event type. */
    public static final class Events {
        private final Map<Class<?>, List<Object>> handlers = new LinkedHashMap<>();

        private Events() {}

        public <T> void bind(Class<T> event, T handler) {
            handlers.computeIfAbsent(event, e -> new ArrayList<>()).add(handler);
        }

        /** The handlers bound to an event type, in binding order. */
        public <T> List<T> handlers(Class<T> event) {
            return handlers.getOrDefault(event, List.of()).stream().map(event::cast).toList();
        }
    }
}
