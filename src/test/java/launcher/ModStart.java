package launcher;

/**
 * Starts the mod once per test JVM the way the launcher does: Fabric Loader reports Distant
 * Horizons and Iris as loaded and the game directory lies under {@code target/}, then the {@code main}
 * entrypoint named in fabric.mod.json runs. Registries refuse a second registration, so every
 * test class that needs the mod goes through here.
 */
public final class ModStart {
    /** The game directory, relative to the project; the hydrology cache goes below it. */
    public static final String GAME_DIR = "target/test-game";

    private static boolean started;
    private static ClientRun client;

    private ModStart() {}

    public static synchronized void ensureStarted() throws Exception {
        if (started) return;
        System.setProperty("fabric.mods", "distanthorizons,iris");
        System.setProperty("fabric.gameDir", GAME_DIR);
        Launcher.start("main");
        started = true;
    }

    /** Starts the client side once as well, as the launcher's {@code --client} does. */
    public static synchronized ClientRun ensureClient() throws Exception {
        ensureStarted();
        if (client == null) {
            client = new ClientRun(new WorldRun(42));
            client.start();
        }
        return client;
    }
}
