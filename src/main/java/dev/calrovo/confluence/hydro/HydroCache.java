package dev.calrovo.confluence.hydro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Hydrology precompute sidecar cache. Saves the computed hydrology grid to disk so later starts
 * can skip the computation. Keyed by {@code (worldSeed, contextRadiusBlocks)} — the
 * {@link #DATA_VERSION} guard is bumped whenever the cached state changes. All reads/writes use
 * {@link DataOutputStream}/{@link DataInputStream} in fixed order, zlib-compressed.
 *
 * <p>Cache invalidation: a fingerprint hash of sampled terrain heights and routing jitter is
 * stored with the grid, so any change to the terrain field forces a recompute on next startup.
 */
public final class HydroCache {

    private static final int MAGIC = 0x48594447; // "HYDG"
    /**
     * Bump this whenever the record layout changes. Older files then fail this check in load and
     * are recomputed.
     */
    private static final int DATA_VERSION = 22;

    private HydroCache() {}

    private static Path fileFor(Path dir, long seed, int radiusBlocks) {
        // The seed is written as 16 hex digits. n and cellSize are not in the name, so a file with
        // another grid size shares the path, is rejected by load and is replaced by the next
        // store.
        return dir.resolve(String.format("hydro_%016x_r%d.bin", seed, radiusBlocks));
    }

    /** Read the cached grid if present and valid; return {@code null} on any miss / mismatch. */
    public static HydroGrid load(Path dir, TerrainField terrain, long seed, int radiusBlocks, int n, double cellSize) {
        Path f = fileFor(dir, seed, radiusBlocks);
        if (!Files.isRegularFile(f)) return null;
        // Fields must be read in exactly the order store writes them. Any mismatch shifts every
        // later value.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(f)), 1 << 16))) {
            if (in.readInt() != MAGIC) return null;
            if (in.readInt() != DATA_VERSION) return null;
            if (in.readLong() != seed) return null;
            if (in.readInt() != radiusBlocks) return null;
            if (in.readInt() != n) return null;
            // cellSize is compared bitwise, matching how store writes it.
            if (in.readLong() != Double.doubleToLongBits(cellSize)) return null;
            double originX = in.readDouble();
            double originZ = in.readDouble();
            long fingerprint = in.readLong();
            // Checking the fingerprint costs 96 terrain samples on every load.
            if (fingerprint != fingerprint(terrain, radiusBlocks)) return null;

            HydroGrid g = new HydroGrid(n, cellSize, originX, originZ);
            // Intentionally NOT persisted: the raw `height` and `filled` grids — consumers run
            // off the smooth grids.
            g.height = null;
            g.filled = null;
            readDoubles(in, g.smoothHeight);
            readDoubles(in, g.waterLevel);
            readDoubles(in, g.smoothFilled);
            readDoubles(in, g.area);
            // downstream sits between the double grids and the boolean grids, as in store.
            for (int i = 0; i < g.downstream.length; i++) g.downstream[i] = in.readInt();
            readBooleans(in, g.ocean);
            readBooleans(in, g.lake);
            return g;
        } catch (IOException | RuntimeException ignored) {
            // Truncated or corrupt file → recompute. Never crash on load.
            return null;
        }
    }

    /**
     * Background write — runs on a daemon thread at minimum priority so the caller returns
     * immediately. Atomic via tmp-file + {@link StandardCopyOption#ATOMIC_MOVE} where supported,
     * so readers won't see a partial file.
     */
    public static CompletableFuture<Void> storeAsync(Path dir, HydroGrid g, TerrainField terrain, long seed, int radiusBlocks) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // store catches its own failures, and finally completes the future even if one escapes. So
        // the future never completes exceptionally, and failures are only printed.
        Thread t = new Thread(() -> {
            try {
                store(dir, g, terrain, seed, radiusBlocks);
            } finally {
                done.complete(null);
            }
        }, "confluence-hydro-cache");
        // A daemon thread does not hold up JVM exit. An interrupted write leaves at most the tmp
        // file, never a partial final file.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return done;
    }

    private static void store(Path dir, HydroGrid g, TerrainField terrain, long seed, int radiusBlocks) {
        Path file = fileFor(dir, seed, radiusBlocks);
        // The nanoTime suffix keeps concurrent stores for the same key apart. The tmp file lives
        // in the same directory so the move is a rename.
        Path tmp = dir.resolve(file.getFileName() + ".tmp-" + Long.toHexString(System.nanoTime()));
        // Closing the stream leaves a deflater that the caller supplied open; it is ended below.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            Files.createDirectories(dir);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(tmp), deflater, 1 << 16), 1 << 16))) {
                out.writeInt(MAGIC);
                out.writeInt(DATA_VERSION);
                out.writeLong(seed);
                out.writeInt(radiusBlocks);
                out.writeInt(g.n);
                out.writeLong(Double.doubleToLongBits(g.cellSize));
                out.writeDouble(g.originX);
                out.writeDouble(g.originZ);
                out.writeLong(fingerprint(terrain, radiusBlocks));
                writeDoubles(out, g.smoothHeight);
                writeDoubles(out, g.waterLevel);
                writeDoubles(out, g.smoothFilled);
                writeDoubles(out, g.area);
                for (int v : g.downstream) out.writeInt(v);
                writeBooleans(out, g.ocean);
                writeBooleans(out, g.lake);
            }
            try {
                // Any IOException here, not only a lack of atomic-move support, falls through to
                // the plain move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); // same-dir fallback
            }
            // Pruning runs after the move, so the new file counts among those kept.
            prune(dir);
        } catch (IOException | RuntimeException e) {
            System.err.println("[Confluence] hydrology cache write failed: " + e);
            // Failing before the move leaves any existing cache file untouched.
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
        } finally {
            deflater.end();
        }
    }

    private static final int KEEP_FILES = 4;

    /** Keep only the newest few {@code hydro_*.bin} files so the cache doesn't grow without
     *  bound — mtime-LRU. */
    private static void prune(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // The .bin suffix filter keeps in-progress tmp files out of pruning.
            files.filter(p -> { String n = p.getFileName().toString(); return n.startsWith("hydro_") && n.endsWith(".bin"); })
                .sorted(Comparator.comparingLong(p -> {
                    try { return -Files.getLastModifiedTime(p).toMillis(); }
                    catch (IOException e) { return 0L; }   // unreadable → sorts as oldest, never thrown
                }))
                .skip(KEEP_FILES)
                .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
        }
    }

    /** 48-sample hash of the terrain field — a one-number invalidator. */
    private static long fingerprint(TerrainField t, int radiusBlocks) {
        // Changing this start value, the sampling seed or the sample count changes every
        // fingerprint and invalidates all existing files.
        long h = mix(0x436F6E666C63L);
        long s = 2611923443488327891L;
        for (int i = 0; i < 48; i++) {
            s = mix(s + i);
            // 20 bits are mapped to [-1, 1) and then scaled by the radius. For example, 0x80000
            // maps to 0, the centre.
            double x = (((s >>> 20) & 0xFFFFFL) / (double) 0x100000 * 2 - 1) * radiusBlocks;
            s = mix(s);
            double z = (((s >>> 20) & 0xFFFFFL) / (double) 0x100000 * 2 - 1) * radiusBlocks;
            // Hashing the bit pattern means any change in a sampled height, even in the last bit,
            // changes the fingerprint.
            h = mix(h ^ Double.doubleToLongBits(t.height(x, z)));
            h = mix(h ^ Double.doubleToLongBits(t.routingJitter(x, z)));
        }
        return h;
    }

    private static long mix(long z) {
        // SplitMix64 finalizer. Altering any constant changes every fingerprint.
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static void writeDoubles(DataOutputStream out, double[] a) throws IOException {
        // Raw bits round-trip every double exactly, including NaN payloads.
        for (double v : a) out.writeLong(Double.doubleToRawLongBits(v));
    }
    private static void readDoubles(DataInputStream in, double[] a) throws IOException {
        for (int i = 0; i < a.length; i++) a[i] = Double.longBitsToDouble(in.readLong());
    }
    private static void writeBooleans(DataOutputStream out, boolean[] a) throws IOException {
        for (boolean v : a) out.writeBoolean(v);
    }
    private static void readBooleans(DataInputStream in, boolean[] a) throws IOException {
        for (int i = 0; i < a.length; i++) a[i] = in.readBoolean();
    }
}
