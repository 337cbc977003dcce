/*
 * Members load on the first contains and stay cached; the game rebuilds tags on each data pack
 * reload.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game's tag key. Its members are the vanilla ones given here plus the entries
 * that every {@code data/<namespace>/tags/<folder>/<path>.json} on the classpath adds, read on first
 * use as the game loads tags from data packs.
 */
public final class class_6862<T> {
    private final class_2378<T> registry;
    private final String folder;
    private final class_2960 id;
    private final List<class_2960> vanilla;
    private Set<T> members;

    class_6862(class_2378<T> registry, String folder, class_2960 id, List<class_2960> vanilla) {
        this.registry = registry;
        this.folder = folder;
        this.id = id;
        this.vanilla = vanilla;
    }

    public synchronized boolean contains(T value) {
        if (members == null) {
            members = new HashSet<>();
            for (class_2960 v : vanilla) members.add(registry.method_10223(v));
            String file = "data/" + id.method_12836() + "/tags/" + folder + "/" + id.method_12832() + ".json";
            try {
                for (URL url : Collections.list(class_6862.class.getClassLoader().getResources(file))) {
                    try (InputStream in = url.openStream()) {
                        JsonObject tag = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        if (tag.has("replace") && tag.get("replace").getAsBoolean()) members.clear();
                        // Each value is read as a plain id; a # tag reference or an object entry,
                        // which the game accepts, is not handled here.
                        for (JsonElement e : tag.getAsJsonArray("values")) {
                            T member = registry.method_10223(class_2960.method_60654(e.getAsString()));
                            if (member == null) throw new IllegalStateException("Unknown entry " + e + " in tag " + id);
                            members.add(member);
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + folder + " / " + id + "]";
    }
}
