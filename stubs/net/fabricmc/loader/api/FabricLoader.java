package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * Stand-in for Fabric Loader. The launcher sets what it reports: the game directory from the
 * system property {@code fabric.gameDir} (default: the working directory), and the loaded mods,
 * {@code confluence} and those listed with commas in {@code fabric.mods}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return id.equals("confluence")
                || Arrays.asList(System.getProperty("fabric.mods", "").split(",")).contains(id);
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath();
    }
}
