/*
 * Exercises the hydrology disk cache. Grids are built from a TerrainField at a fixed origin,
 * written with storeAsync and read back with load. Loading must rebuild identical arrays, must
 * return null for a file written under another seed, and must let a second HydroWorld.create reuse
 * what the first one wrote. Each test gets its own temporary directory, so no file carries over
 * from one test to another.
 */
package dev.calrovo.confluence.hydro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The on-disk hydrology cache that lets a world skip rebuilding its drainage grid. */
final class HydroCacheTest {

    private static final int RADIUS = 3072;
    private static final int N = 128;

    /** A grid south of the origin of seed 42, with ocean, lakes and rivers. */
    private static HydroGrid grid(TerrainField t) {
        // Uses origin (0, -6144) with 128 cells of HydroWorld.CELL; load below passes the same N,
        // the same cell size and RADIUS, so the stored and loaded grids describe one area.
        return HydroGrid.build(t, 0, -6144, N, HydroWorld.CELL);
    }

    private static HydroGrid load(Path dir, TerrainField t, long seed) {
        return HydroCache.load(dir, t, seed, RADIUS, N, HydroWorld.CELL);
    }

    private static Optional<Path> cacheFile(Path dir) throws IOException {
        // Files.list holds a directory handle open, so try-with-resources closes the stream; only
        // the first .bin file found is returned.
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".bin")).findFirst();
        }
    }

    /** Stores a grid for the seed into an empty directory and returns the file written. */
    private static Path store(Path dir, long seed) throws IOException {
        TerrainField t = new TerrainField(seed);
        // join waits for the background write, so the .bin file exists before cacheFile looks for
        // it.
        HydroCache.storeAsync(dir, grid(t), t, seed, RADIUS).join();
        return cacheFile(dir).orElseThrow();
    }

    @Test
    void storedGridLoadsBackUnchanged(@TempDir Path dir) {
        TerrainField t = new TerrainField(42);
        HydroGrid g = grid(t);
        HydroCache.storeAsync(dir, g, t, 42, RADIUS).join();
        HydroGrid back = load(dir, t, 42);
        assertNotNull(back);
        assertEquals(g.originX, back.originX);
        assertEquals(g.originZ, back.originZ);
        assertArrayEquals(g.smoothHeight, back.smoothHeight);
        assertArrayEquals(g.waterLevel, back.waterLevel);
        assertArrayEquals(g.smoothFilled, back.smoothFilled);
        assertArrayEquals(g.area, back.area);
        assertArrayEquals(g.downstream, back.downstream);
        assertArrayEquals(g.ocean, back.ocean);
        assertArrayEquals(g.lake, back.lake);
    }

    @Test
    void refusesAFileWrittenForAnotherSeed(@TempDir Path dir) throws IOException {
        Path fileA = store(Files.createDirectory(dir.resolve("a")), 42);
        Path dirB = Files.createDirectory(dir.resolve("b"));
        Path fileB = store(dirB, 43);
        TerrainField t43 = new TerrainField(43);
        assertNotNull(load(dirB, t43, 43), "seed 43 should load its own file");
        // Overwriting seed 43's file with seed 42's bytes keeps the name and location that load
        // reads from, so only the contents differ and load must refuse them.
        Files.copy(fileA, fileB, StandardCopyOption.REPLACE_EXISTING);
        assertNull(load(dirB, t43, 43));
    }

    @Test
    void secondCreateLoadsTheSameWorldFromCache(@TempDir Path dir) throws Exception {
        HydroWorld first = HydroWorld.create(42, RADIUS, dir);
        assertFalse(first.loadedFromCache);
        // The write runs on a background thread; its file appears by an atomic move.
        for (int i = 0; cacheFile(dir).isEmpty(); i++) {
            // Allows about 600 polls of 50 ms, roughly thirty seconds, before giving up.
            if (i > 600) fail("no cache file written");
            Thread.sleep(50);
        }
        HydroWorld second = HydroWorld.create(42, RADIUS, dir);
        assertTrue(second.loadedFromCache);
        assertTrue(first.network.segments.size() > 0);
        assertEquals(first.network.segments.size(), second.network.segments.size());
        // Compares 25 columns at z 100, from x -3000 to 3000 in steps of 250, all within the
        // RADIUS of 3072.
        for (int x = -3000; x <= 3000; x += 250) {
            assertEquals(first.sampleColumn(x, 100), second.sampleColumn(x, 100));
        }
    }
}
