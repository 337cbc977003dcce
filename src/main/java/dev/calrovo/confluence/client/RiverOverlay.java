/*
 * Builds and draws smoothed river water surfaces, one mesh per 16x16 patch around the camera.
 * Chunk load and unload events and river block changes mark patches for rebuild. pump, run each
 * client tick and again each frame, uploads finished worker results and drops patches that have
 * fallen out of range. It then queues builds in rings around the camera on a two-thread pool.
 * Workers only read chunk data and post Built results to a queue; all Patch state and every buffer
 * upload stay on the thread that calls pump and render.
 */
package dev.calrovo.confluence.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.compat.IrisSupport;
import dev.calrovo.confluence.fluid.RiverFluid;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2812;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

/**
 * Renders river fluid surfaces as smoothed per-patch meshes. Each 16x16 patch gets one GPU vertex
 * buffer, built on worker threads from the patch's chunk and its neighbors, and drawn with the
 * overlay shader.
 */
public final class RiverOverlay {
    /** The overlay water shader; {@code null} until loaded. */
    static class_5944 shader;

    /**
     * Patch edge equals the chunk edge, so patch coordinates are chunk coordinates and a block
     * coordinate maps to both with >> 4.
     */
    private static final int PATCH = 16;
    /**
     * Must stay under 16 so that the margin columns on each side reach only into the directly
     * neighboring chunks that grabChunks supplies.
     */
    private static final int MARGIN = 8;
    /** Patches older than this are rebuilt; ticks. */
    private static final int MAX_AGE_TICKS = 600;
    /**
     * Cap on builds queued or running, counting results not yet polled; pump stops queuing once
     * inFlight reaches it.
     */
    private static final int MAX_IN_FLIGHT = 32;

    /**
     * Per-patch state, read and written only by pump and render; the map holding it is shared with
     * no worker.
     */
    private static final class Patch {
        class_291 buffer;
        class_238 bounds;
        /**
         * World time of the last upload, or 0 for never built; pump, invalidate and hasSurface all
         * treat 0 as missing.
         */
        long builtAt;
        /**
         * True from submission until the result is polled, so the same patch is never queued twice
         * at once.
         */
        boolean building;
        /** Set when the volume changed: rebuild as soon as workers are free. */
        boolean dirty;
        /** Whether any build of this patch has contained water; the first one re-renders the area. */
        boolean everHadWater;

        /**
         * Safe to call repeatedly; the null check makes a second call do nothing.
         */
        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
        }
    }

    /**
     * A worker's result for one patch. When built is null the patch had no surface, or the build
     * failed if aborted is set.
     */
    private static final class Built {
        final class_638 world;
        final int px, pz;
        final class_9801 built;
        final class_9799 alloc;
        final double minY, maxY;
        /**
         * Set only by runBuild after an exception, so pump re-marks the patch dirty instead of
         * recording it as built.
         */
        final boolean aborted;

        Built(class_638 world, int px, int pz, class_9801 built, class_9799 alloc,
              double minY, double maxY, boolean aborted) {
            this.world = world;
            this.px = px;
            this.pz = pz;
            this.built = built;
            this.alloc = alloc;
            this.minY = minY;
            this.maxY = maxY;
            this.aborted = aborted;
        }

        /** Free the transient buffers of a result nobody will upload (stale world, failed build). */
        void discard() {
            if (built != null) built.close();
            if (alloc != null) alloc.close();
        }
    }

    /**
     * Keyed by key(px, pz). Concurrent because render iterates it in the same frame in which pump
     * may add or remove entries.
     */
    private static final Map<Long, Patch> patches = new ConcurrentHashMap<>();
    /**
     * Workers add and pump or clearAll poll; every poll must be matched by one inFlight decrement.
     */
    private static final Queue<Built> results = new ConcurrentLinkedQueue<>();
    /**
     * Incremented at each submission and decremented as each result leaves the queue, so it counts
     * results still to be consumed.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Never reset, so at most one build failure is logged for the whole run.
     */
    private static final AtomicBoolean loggedBuildError = new AtomicBoolean();
    /**
     * Daemon threads, so the pool never keeps the JVM alive at exit. The minimum priority keeps
     * meshing behind the game's own threads.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "confluence-river-mesh");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * World seen by the previous pump; a different world clears every patch.
     */
    private static class_638 lastWorld;
    /** Chunks currently loaded on the client, keyed by position. */
    private static final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    /**
     * World that loadedChunks belongs to, compared by identity.
     */
    private static class_638 chunkEventWorld;

    private static final class_2960 FLOW_TEXTURE = class_2960.method_60655("minecraft", "textures/block/water_flow.png");
    private static final class_2960 STILL_TEXTURE = class_2960.method_60655("minecraft", "textures/block/water_still.png");

    /** Columns per patch edge: the patch plus MARGIN columns on each side. */
    private static final int W = PATCH + 2 * MARGIN;

    private RiverOverlay() {
    }

    /**
     * Both render and tick return at once when this is false, so nothing is built or drawn without
     * the shader.
     */
    public static boolean active() {
        return shader != null && !IrisSupport.shadersActive();
    }

    /**
     * Results already posted are freed here. Builds still running post later and are consumed by
     * the next pump, which discards them if their patch is gone.
     */
    public static void clearAll() {
        for (Patch p : patches.values()) {
            p.close();
        }
        patches.clear();
        Built r;
        while ((r = results.poll()) != null) {
            inFlight.decrementAndGet();
            r.discard();
        }
    }

    /**
     * A chunk finished loading. A repeated load of an already known chunk position marks the
     * surrounding patches for rebuild; a new world resets the known set.
     */
    public static void onChunkLoad(class_638 world, int cx, int cz) {
        if (world != chunkEventWorld) {
            loadedChunks.clear();
            chunkEventWorld = world;
        }
        // A position already in the set was never reported unloaded. A fresh load after an unload
        // only records the position again.
        if (!loadedChunks.add(key(cx, cz))) {
            invalidate(cx - 1, cz - 1, cx + 1, cz + 1); // known chunk reloaded: rebuild its neighborhood
        }
    }

    /**
     * Patches over this chunk are kept; isReallyLoaded simply stops new builds that need it.
     */
    public static void onChunkUnload(int cx, int cz) {
        loadedChunks.remove(key(cx, cz));
    }

    /**
     * A river block changed at a world position: marks every patch whose column window
     * (patch plus margin) contains it for rebuild.
     */
    public static void onRiverBlockChanged(int bx, int bz) {
        // Converts the block to a range of patch coordinates that is inclusive at both ends. For
        // bx = 40 the bounds are (40 - 23) >> 4 = 1 and (40 + 8) >> 4 = 3, so patch columns 1 to 3
        // are marked.
        invalidate((bx - PATCH - MARGIN + 1) >> 4, (bz - PATCH - MARGIN + 1) >> 4, (bx + MARGIN) >> 4, (bz + MARGIN) >> 4);
    }

    /**
     * Patches never built are skipped, because pump already treats them as missing.
     */
    private static void invalidate(int px0, int pz0, int px1, int pz1) {
        for (int pz = pz0; pz <= pz1; pz++) {
            for (int px = px0; px <= px1; px++) {
                Patch p = patches.get(key(px, pz));
                // Only the flag is set; the rebuild happens in the next pump that reaches this
                // patch and has a free slot.
                if (p != null && p.builtAt > 0) {
                    p.dirty = true;
                }
            }
        }
    }

    /** Whether the patch containing this column has been built at least once. */
    public static boolean hasSurface(int blockX, int blockZ) {
        // Also true when the last build found no water, since builtAt is set even without a
        // buffer.
        Patch p = patches.get(key(blockX >> 4, blockZ >> 4));
        return p != null && p.builtAt > 0;
    }

    /**
     * High 32 bits hold px and low 32 bits hold pz, masked so a negative pz can't spill its sign
     * bits into px. key(1, -1) decodes back through >> 32 and an int cast.
     */
    private static long key(int px, int pz) {
        return ((long) px << 32) ^ (pz & 0xFFFFFFFFL);
    }

    /** Feeds the build queue once per client tick. */
    public static void tick(class_310 client) {
        // Player position drives the build rings here, while render uses the camera position.
        if (!active() || client.field_1687 == null || client.field_1724 == null) return;
        pump(client.field_1687, client.field_1724.method_23317(), client.field_1724.method_23321());
    }

    public static void render(WorldRenderContext context) {
        if (!active()) return;
        class_638 world = context.world();
        class_310 client = class_310.method_1551();
        if (world == null || client.field_1724 == null) return;
        class_243 cam = context.camera().method_19326();
        pump(world, cam.field_1352, cam.field_1350);
        // Vertices are stored in world coordinates, so the view matrix is shifted by the negative
        // camera position.
        Matrix4f mv = new Matrix4f(context.positionMatrix())
                .translate((float) -cam.field_1352, (float) -cam.field_1351, (float) -cam.field_1350);
        Matrix4f proj = context.projectionMatrix();
        boolean any = false;
        // Patches without a buffer, either never uploaded or with no water in their last build,
        // are skipped.
        for (Patch p : patches.values()) {
            if (p.buffer == null) continue;
            if (context.frustum() != null && !context.frustum().method_23093(p.bounds)) continue;
            // Render state is set up only once a patch is visible, so frames without any visible
            // river change no GL state.
            if (!any) {
                any = true;
                context.lightmapTextureManager().method_3316();
                RenderSystem.setShaderTexture(0, FLOW_TEXTURE);
                RenderSystem.setShaderTexture(1, STILL_TEXTURE);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.disableCull(); // flap walls are seen from both sides
            }
            // Each buffer is bound before it is drawn with the shared shader and matrices.
            p.buffer.method_1353();
            p.buffer.method_34427(mv, proj, shader);
        }
        // Undoes the state set above, paired with the calls made when the first patch was drawn.
        if (any) {
            class_291.method_1354();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            context.lightmapTextureManager().method_3315();
        }
    }

    private static void pump(class_638 world, double camX, double camZ) {
        class_310 client = class_310.method_1551();
        // Buffers from the old world are closed here. Its pending results are discarded when
        // polled, because their world no longer matches.
        if (world != lastWorld) {
            for (Patch p : patches.values()) p.close();
            patches.clear();
            lastWorld = world;
        }
        // View distance in blocks, capped at 256. A view distance of 12 gives 192 blocks and pr =
        // 13 patches.
        int radius = Math.min(client.field_1690.method_42503().method_41753() * 16, 256);
        int pr = radius / PATCH + 1;
        // floor before the shift keeps negative positions in the right patch: -0.5 gives block -1
        // and patch -1, not 0.
        int pcx = (int) Math.floor(camX) >> 4, pcz = (int) Math.floor(camZ) >> 4;
        long now = world.method_8510();

        // Upload finished builds.
        Built r;
        // Runs before any new submissions, so freed inFlight slots are usable in the same pump.
        while ((r = results.poll()) != null) {
            inFlight.decrementAndGet();
            Patch p = patches.get(key(r.px, r.pz));
            // Cleared for every result, including aborted or stale ones, so the patch becomes
            // eligible to queue again.
            if (p != null) p.building = false;
            // A failed build marks its patch dirty again, since submission cleared the flag.
            if (p != null && r.aborted && r.world == world) p.dirty = true;
            if (r.world != world || p == null || r.aborted) { r.discard(); continue; }
            // The first build that contains water re-renders the vanilla sections it covers.
            boolean gainedWater = r.built != null && !p.everHadWater;
            if (r.built != null) p.everHadWater = true;
            // The old buffer goes even when the new build is empty, so a patch that lost its water
            // stops drawing.
            p.close();
            // Marking it built even with no mesh keeps an empty patch from counting as missing on
            // every pump; it is rechecked only when stale or dirty.
            p.builtAt = now;
            if (r.built == null) continue;
            // Uploads the worker's mesh on this thread, then frees the worker's allocator; r.built
            // itself is handed to method_1352.
            p.buffer = new class_291(class_291.class_8555.field_44793);
            p.buffer.method_1353();
            p.buffer.method_1352(r.built);
            class_291.method_1354();
            r.alloc.close();
            // Culling box spans the patch in X and Z and the mesh's node heights padded by 1 block
            // vertically.
            p.bounds = new class_238(r.px << 4, r.minY - 1, r.pz << 4,
                    (r.px << 4) + PATCH, r.maxY + 1, (r.pz << 4) + PATCH);
            if (gainedWater) {
                client.field_1769.method_18146(r.px << 4, (int) r.minY - 2, r.pz << 4,
                        (r.px << 4) + PATCH, (int) r.maxY + 2, (r.pz << 4) + PATCH);
            }
        }

        // Drop patches that left the view distance.
        Iterator<Map.Entry<Long, Patch>> it = patches.entrySet().iterator();
        // Chebyshev distance in patches. Patches more than pr + 2 away are closed, which leaves a
        // two-ring band so patches at the edge don't flicker in and out.
        while (it.hasNext()) {
            Map.Entry<Long, Patch> e = it.next();
            // The cast to long unboxes the key and the cast to int keeps its low 32 bits, which
            // recovers pz.
            int px = (int) (e.getKey() >> 32), pz = (int) (long) e.getKey();
            if (Math.max(Math.abs(px - pcx), Math.abs(pz - pcz)) > pr + 2) {
                e.getValue().close();
                it.remove();
            }
        }
        // Stale rebuilds started per pump; missing and dirty patches don't count against it.
        int staleBudget = 2;

        // Build queue: missing, dirty and stale patches in expanding rings around the camera.
        for (int ring = 0; ring <= pr; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Visits only the cells on the square ring's border, so rings 0, 1, 2 … queue
                    // the nearest patches first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int px = pcx + dx, pz = pcz + dz;
                    // The patch's own chunk must be known to be loaded; grabChunks then checks its
                    // eight neighbors.
                    if (!isReallyLoaded(px, pz)) continue;
                    Patch p = patches.get(key(px, pz));
                    boolean missing = p == null || p.builtAt == 0;
                    boolean dirty = p != null && p.dirty;
                    boolean stale = !missing && !dirty && now - p.builtAt > MAX_AGE_TICKS;
                    if (!missing && !dirty && !stale) continue;
                    // A dirty patch that is still building waits; it is picked up after its result
                    // is polled.
                    if (p != null && p.building) continue;
                    if (stale && staleBudget <= 0) continue;
                    // Returns instead of continuing, so rings further out wait for a later pump
                    // once the cap is hit.
                    if (inFlight.get() >= MAX_IN_FLIGHT) return;
                    class_2818[] chunks = grabChunks(world, px, pz);
                    if (chunks == null) continue;
                    if (stale) staleBudget--;
                    // A patch entry is created only after its chunks have been collected, so an
                    // unloadable area leaves no entry behind.
                    Patch patch = p != null ? p : patches.computeIfAbsent(key(px, pz), k -> new Patch());
                    // Cleared before the build starts, so a change arriving during the build sets
                    // it again and forces another build.
                    patch.dirty = false;
                    patch.building = true;
                    inFlight.incrementAndGet();
                    // The lambda captures the chunk array and world; the worker reads only those
                    // objects and never touches the patch map.
                    workers.execute(() -> runBuild(world, chunks, px, pz));
                }
            }
        }
    }

    /** Whether the chunk at this position has been reported loaded and not since unloaded. */
    private static boolean isReallyLoaded(int cx, int cz) {
        return loadedChunks.contains(key(cx, cz));
    }

    /** The patch plus its one-chunk ring, or null if any chunk of it isn't loaded yet. */
    private static class_2818[] grabChunks(class_638 world, int px, int pz) {
        // Chunks are stored row by row in Z then X, which puts the patch's own chunk at index 4.
        // buildPatch depends on this order.
        class_2818[] chunks = new class_2818[9];
        int i = 0;
        for (int cz = pz - 1; cz <= pz + 1; cz++) {
            for (int cx = px - 1; cx <= px + 1; cx++) {
                if (!isReallyLoaded(cx, cz)) return null;
                class_2818 c = world.method_8497(cx, cz);
                if (c instanceof class_2812) return null; // empty placeholder chunk
                chunks[i++] = c;
            }
        }
        return chunks;
    }

    /**
     * Every path posts exactly one result, which keeps inFlight balanced and clears the patch's
     * building flag later.
     */
    private static void runBuild(class_638 world, class_2818[] chunks, int px, int pz) {
        try {
            results.add(buildPatch(world, chunks, px, pz));
        } catch (Throwable t) { // never let a build crash kill the worker
            if (loggedBuildError.compareAndSet(false, true)) {
                Confluence.LOGGER.warn("overlay patch fail, retry", t);
            }
            // No buffers are attached, because buildPatch closes its allocator itself before
            // rethrowing.
            results.add(new Built(world, px, pz, null, null, 0, 0, true));
        }
    }

    /** The Y range spanned by the chunk's sections that hold river fluid, or null if none do. */
    private static int[] riverBand(class_2818 chunk) {
        // Section index i is converted with method_31604 and shifted left by 4. A section at -1
        // therefore spans blocks -16 to -1.
        class_2826[] sections = chunk.method_12006();
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < sections.length; i++) {
            class_2826 s = sections[i];
            if (s == null || s.method_38292()) continue;
            if (s.method_19523(state -> state.method_26227().method_15772() instanceof RiverFluid)) {
                int bottom = chunk.method_31604(i) << 4;
                lo = Math.min(lo, bottom);
                hi = Math.max(hi, bottom + 15);
            }
        }
        // hi < lo means no section matched, since both start at the opposite extremes.
        return hi < lo ? null : new int[]{lo, hi};
    }

    /** Per-node averages of the smoothed surface height and the column attributes around it. */
    private static final class Nodes {
        /**
         * Indexed by grid node gz * 17 + gx. Color channels are 0..1, and ok marks nodes with at
         * least one wet column.
         */
        final float[] h, intensity, r, g, b, depth, shore;
        final int[] light;
        final boolean[] ok;

        Nodes(int n) {
            h = new float[n];
            intensity = new float[n];
            r = new float[n];
            g = new float[n];
            b = new float[n];
            depth = new float[n];
            shore = new float[n];
            light = new int[n];
            ok = new boolean[n];
        }
    }

    /** One vertical wall hanging from a surface edge where the neighboring column lies clearly lower. */
    private static void flap(class_287 bb, float x0, float z0, float x1, float z1, Nodes n,
                             int n0, int n1, int flowAngle, float runAxis) {
        // Walls hang 2 blocks below the node heights, which are themselves lowered 0.02 like the
        // surface.
        float drop = 2f;
        // Two top corners then two bottom corners, with flow and runAxis copied from the owning
        // column.
        vertex(bb, x0, n.h[n0] - 0.02f, z0, n, n0, false, flowAngle, 1f, runAxis);
        vertex(bb, x1, n.h[n1] - 0.02f, z1, n, n1, false, flowAngle, 1f, runAxis);
        vertex(bb, x1, n.h[n1] - drop, z1, n, n1, false, flowAngle, 1f, runAxis);
        vertex(bb, x0, n.h[n0] - drop, z0, n, n0, false, flowAngle, 1f, runAxis);
    }

    private static void node(class_287 bb, float wx, float wz, Nodes n, int gi, int flowAngle, float arc) {
        // Surface vertices are lowered 0.02 below the smoothed height, and the surface flag sets
        // the sign of the third normal component.
        vertex(bb, wx, n.h[gi] - 0.02f, wz, n, gi, true, flowAngle, arc, 0f);
    }

    /**
     * Normal encoding: depth 0..24 maps to -1..1 (depth 6 gives -0.5) and shore 0..5 maps to
     * -1..1. Flow angle index 4 gives 0.05 + 4/16·0.9 = 0.275, negated for flap walls.
     */
    private static void vertex(class_287 bb, float wx, float wy, float wz, Nodes n, int gi, boolean surface,
                               int flowAngle, float arc, float runAxis) {
        // The normal carries depth, shore distance and a signed flow code (0.97 = no flow).
        bb.method_22912(wx, wy, wz)
                .method_22915(n.r[gi], n.g[gi], n.b[gi], n.intensity[gi])
                .method_22913(arc, runAxis)
                .method_60803(n.light[gi])
                .method_22914(n.depth[gi] / 12.0f - 1.0f, n.shore[gi] / 2.5f - 1.0f,
                        (surface ? 1.0f : -1.0f) * (flowAngle < 0 ? 0.97f : 0.05f + flowAngle / 16.0f * 0.9f));
    }

    /** Flow vector -> 16-direction index ({@code round(atan2/(PI/8))}), or -1 for no flow. */
    private static int flowAngleIndex(float fx, float fz) {
        // Only direction matters, so unnormalized sums such as afx and afz are valid input.
        if (fx == 0f && fz == 0f) return -1;
        int idx = (int) Math.round(Math.atan2(fz, fx) / (Math.PI / 8.0));
        // atan2/(PI/8) rounds into -8..8, and the double modulo folds that into 0..15. For example
        // (0, 1) gives 4, and a vector pointing along -X gives 8.
        return ((idx % 16) + 16) % 16;
    }

    /**
     * Depth scan limit, and the value kept when water reaches that far down.
     */
    private static final float MAX_DEPTH = 24f;
    /**
     * Shore distance cap, in columns; it is also the starting value for wet columns in the chamfer
     * passes.
     */
    private static final float SHORE_MAX = 5f;

    /** Walks the patch's columns and builds its water mesh; runs on a worker. */
    private static Built buildPatch(class_638 world, class_2818[] chunks, int px, int pz) {
        // Origin of the 32x32 column window, MARGIN blocks west and north of the patch corner.
        int ox = (px << 4) - MARGIN, oz = (pz << 4) - MARGIN;
        int[][] bands = new int[9][];
        for (int i = 0; i < 9; i++) bands[i] = riverBand(chunks[i]);

        // Bands are computed for all nine chunks, but a patch whose own chunk has no river section
        // builds nothing.
        if (bands[4] == null) {
            // No river fluid in the patch's own chunk.
            return new Built(world, px, pz, null, null, 0, 0, false);
        }

        // Per-column surface data, straight from the voxels.
        double[] surf = new double[W * W];
        float[] fx = new float[W * W], fz = new float[W * W], stage = new float[W * W],
                depth = new float[W * W];
        int[] tint = new int[W * W], light = new int[W * W];
        // NaN marks a column with no surface, and every later pass tests for it.
        Arrays.fill(surf, Double.NaN);
        class_2338.class_2339 pos = new class_2338.class_2339();
        boolean anyWater = false;
        // Biome tint is sampled once per 4x4 column cell.
        int tintCells = 9;
        // Zero means not yet sampled, so a cell whose sampled tint is exactly 0 is sampled again
        // for each column.
        int[] tintCache = new int[tintCells * tintCells];
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int bx = ox + x, bz = oz + z;
                // Picks the chunk holding this column. Window x 0..7 falls in chunk px-1, 8..23 in
                // px and 24..31 in px+1, giving indices 0..8 in grabChunks order.
                int bandIdx = ((bz >> 4) - (pz - 1)) * 3 + ((bx >> 4) - (px - 1));
                int[] band = bands[bandIdx];
                if (band == null) continue;
                class_2818 chunk = chunks[bandIdx];
                // Scans down from the band top to 2 below its bottom, so the first river fluid
                // found is the top one in the column.
                for (int y = band[1]; y >= band[0] - 2; y--) {
                    pos.method_10103(bx, y, bz);
                    class_3610 fs = chunk.method_8316(pos);
                    if (!(fs.method_15772() instanceof RiverFluid)) {
                        if (chunk.method_8320(pos).method_26216(chunk, pos)) break; // solid block: column dry
                        continue; // keep descending
                    }
                    // Water directly above: not a surface column.
                    if (RiverFluidRenderer.isWaterFamily(chunk.method_8316(pos.method_10084()))) break;
                    int i = z * W + x;
                    // Block Y plus the fluid's height within the block, so the surface sits at
                    // fractional heights.
                    surf[i] = y + fs.method_15763(chunk, pos);
                    int flow = fs.method_11654(RiverFluid.FLOW);
                    if (flow != RiverFluid.STILL_FLOW) {
                        // FLOW values are 16 directions in steps of PI/8. Still water leaves fx
                        // and fz at zero.
                        double ang = flow * (Math.PI / 8.0);
                        fx[i] = (float) Math.cos(ang);
                        fz[i] = (float) Math.sin(ang);
                    }
                    // SPEED 7 gives stage 1.
                    stage[i] = fs.method_11654(RiverFluid.SPEED) / 7f;
                    int tc = (z >> 2) * tintCells + (x >> 2);
                    if (tintCache[tc] == 0) tintCache[tc] = class_1163.method_4961(world, pos);
                    tint[i] = tintCache[tc];
                    light[i] = class_761.method_23794(world, pos.method_10084()); // day AND torch light
                    // Stays 24 when the scan below finds water all the way down.
                    depth[i] = MAX_DEPTH;
                    for (int dy = 1; dy <= MAX_DEPTH; dy++) {
                        pos.method_10103(bx, y - dy, bz);
                        if (!RiverFluidRenderer.isWaterFamily(chunk.method_8316(pos))) {
                            // Measured from the surface to the top of the first block below that
                            // isn't water. A surface at 63.9 with non-water at y = 60 gives 63.9 -
                            // 61 = 2.9.
                            depth[i] = (float) (surf[i] - (y - dy + 1));
                            break;
                        }
                    }
                    anyWater = true;
                    // Only the topmost surface per column is recorded.
                    break;
                }
            }
        }
        if (!anyWater) {
            return new Built(world, px, pz, null, null, 0, 0, false);
        }

        // Surface heights smoothed with a weighted 3x3 kernel over wet neighbors.
        double[] smooth = new double[W * W];
        // Weights are 4 for the center, 2 for edge neighbors and 1 for corners. If one edge
        // neighbor is 1 lower than eight columns at 64, the result is 64 - 2/16 = 63.875. Dry or
        // out-of-window neighbors drop out of both sums.
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (Double.isNaN(surf[i])) {
                    smooth[i] = Double.NaN;
                    continue;
                }
                double sum = 0, wsum = 0;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, nz = z + dz;
                        if (nx < 0 || nz < 0 || nx >= W || nz >= W) continue;
                        double s = surf[nz * W + nx];
                        if (Double.isNaN(s)) continue;
                        double wgt = (dx == 0 ? 2 : 1) * (dz == 0 ? 2 : 1);
                        sum += s * wgt;
                        wsum += wgt;
                    }
                }
                // wsum is never zero here, because the wet center always adds weight 4.
                smooth[i] = sum / wsum;
            }
        }

        // Shore proximity: chamfer distance to the nearest dry column, capped at SHORE_MAX.
        float[] shore = new float[W * W];
        // Dry columns are the sources at distance 0. Wet ones start at the cap, so distances
        // beyond 5 stay at 5.
        for (int i = 0; i < W * W; i++) shore[i] = Double.isNaN(surf[i]) ? 0.0f : SHORE_MAX;
        // Forward pass takes the minimum over left, up, up-left and up-right neighbors, with
        // diagonals costing 1.414.
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (shore[i] == 0.0f) continue;
                float m = shore[i];
                if (x > 0) m = Math.min(m, shore[i - 1] + 1f);
                if (z > 0) m = Math.min(m, shore[i - W] + 1f);
                if (x > 0 && z > 0) m = Math.min(m, shore[i - W - 1] + 1.414f);
                if (x < W - 1 && z > 0) m = Math.min(m, shore[i - W + 1] + 1.414f);
                shore[i] = m;
            }
        }
        // Backward pass mirrors the forward one. Together they give each column roughly its
        // distance to the nearest dry column, so a column two steps east of a dry one gets 2.
        for (int z = W - 1; z >= 0; z--) {
            for (int x = W - 1; x >= 0; x--) {
                int i = z * W + x;
                if (shore[i] == 0.0f) continue;
                float m = shore[i];
                if (x < W - 1) m = Math.min(m, shore[i + 1] + 1f);
                if (z < W - 1) m = Math.min(m, shore[i + W] + 1f);
                if (x < W - 1 && z < W - 1) m = Math.min(m, shore[i + W + 1] + 1.414f);
                if (x > 0 && z < W - 1) m = Math.min(m, shore[i + W - 1] + 1.414f);
                shore[i] = m;
            }
        }

        // ── Churn: rough water from local surface slope, shallow fast riffles and flow speed;
        //    then carried downstream so it trails off past its source. ──
        float[] churn = new float[W * W];
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (Double.isNaN(smooth[i])) continue;
                double slope = 0;
                // Largest absolute height step to any wet 4-neighbor.
                for (int d = 0; d < 4; d++) {
                    int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0),
                            nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (nx < 0 || nz < 0 || nx >= W || nz >= W) continue;
                    double s = smooth[nz * W + nx];
                    if (!Double.isNaN(s)) slope = Math.max(slope, Math.abs(smooth[i] - s));
                }
                // Ignores steps up to 0.02 and reaches 1 at 0.92. A step of 0.245 gives
                // sqrt(0.225/0.9) = 0.5.
                float local = (float) Math.min(1, Math.sqrt(Math.max(0, slope - 0.02) / 0.9));
                float riffle = 0;
                // Shallow, moving water adds roughness. Depth 0.8 and stage 0.5 give 0.5 · 0.6 · 1
                // = 0.3.
                if (depth[i] < 1.6f && stage[i] > 0.15f) {
                    riffle = (1.6f - depth[i]) / 1.6f * 0.6f * Math.min(1f, (stage[i] - 0.15f) / 0.35f);
                }
                // Flow speed alone sets a floor; stage 0.5 gives 0.375.
                churn[i] = Math.max(Math.max(local, riffle), stage[i] * 0.75f);
            }
        }
        float[] intensity = new float[W * W];
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (Double.isNaN(smooth[i])) continue;
                float best = churn[i];
                if (fx[i] != 0 || fz[i] != 0) { // march upstream: did rough water reach here?
                    // Steps 2, 4, 6 and 8 columns against the flow and stops at the window edge or
                    // a dry column. Churn found there is scaled by exp(-d/7): about 0.75 at 2 and
                    // 0.32 at 8.
                    for (int d = 2; d <= 8; d += 2) {
                        int ux = x - Math.round(fx[i] * d), uz = z - Math.round(fz[i] * d);
                        if (ux < 0 || uz < 0 || ux >= W || uz >= W) break;
                        int ui = uz * W + ux;
                        if (Double.isNaN(smooth[ui])) break;
                        best = Math.max(best, churn[ui] * (float) Math.exp(-d / 7.0)); // fall-off decay
                    }
                }
                intensity[i] = best;
            }
        }
        // ── Averaged flow: sum of the flow vectors over the surrounding 5x5 wet columns. ──
        float[] afx = new float[W * W], afz = new float[W * W];
        for (int z = 0; z < W; z++) {
            for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (Double.isNaN(surf[i])) continue;
                // The sum is not normalized, because only its direction reaches flowAngleIndex.
                float sx = 0, sz = 0;
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int nx = x + dx, nz = z + dz;
                        if (nx < 0 || nz < 0 || nx >= W || nz >= W) continue;
                        int ni = nz * W + nx;
                        if (Double.isNaN(surf[ni])) continue;
                        sx += fx[ni];
                        sz += fz[ni];
                    }
                }
                afx[i] = sx;
                afz[i] = sz;
            }
        }
        // Vertex grid at the patch's column corners; each node averages its wet adjacent columns.
        final int gs = PATCH + 1;
        // 17x17 nodes at the corners of the patch's 16x16 columns, so adjacent quads share node
        // values and join seamlessly.
        Nodes nodes = new Nodes(gs * gs);
        for (int gz = 0; gz < gs; gz++) {
            for (int gx = 0; gx < gs; gx++) {
                double h = 0;
                float sint = 0, sr = 0, sg = 0, sb = 0, sdep = 0, ssho = 0;
                int n = 0, lmax = 0;
                for (int dz = -1; dz <= 0; dz++) {
                    for (int dx = -1; dx <= 0; dx++) {
                        // Node (gx, gz) averages the four columns meeting at that corner. gx = 0
                        // uses window columns 7 and 8, so the margin feeds the patch edge.
                        int cx = MARGIN + gx + dx, cz = MARGIN + gz + dz; // nodes at column CORNERS
                        int ci = cz * W + cx;
                        if (Double.isNaN(smooth[ci])) continue; // dry column adds nothing
                        h += smooth[ci];
                        sint += intensity[ci];
                        int t = tint[ci];
                        sr += (t >> 16) & 0xff;
                        sg += (t >> 8) & 0xff;
                        sb += t & 0xff;
                        sdep += depth[ci];
                        ssho += shore[ci];
                        // Light takes the brightest adjacent column instead of the average.
                        lmax = Math.max(lmax, light[ci]);
                        n++;
                    }
                }
                int gi = gz * gs + gx;
                nodes.ok[gi] = n > 0;
                if (n == 0) continue;
                nodes.h[gi] = (float) (h / n);
                nodes.intensity[gi] = sint / n;
                // Tint is unpacked as 0xRRGGBB bytes and scaled to 0..1 before averaging.
                nodes.r[gi] = sr / n / 255f;
                nodes.g[gi] = sg / n / 255f;
                nodes.b[gi] = sb / n / 255f;
                nodes.depth[gi] = sdep / n;
                nodes.shore[gi] = ssho / n;
                nodes.light[gi] = lmax;
            }
        }

        // Allocator of 1 << 18 bytes for the mesh. It is closed on every path except a successful
        // return, where pump closes it after upload.
        class_9799 alloc = new class_9799(1 << 18);
        class_287 bb = new class_287(alloc, class_293.class_5596.field_27382, class_290.field_1590);
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int quads = 0;
        // Mesh positions are absolute world X and Z; render subtracts the camera.
        float baseX = px << 4, baseZ = pz << 4;
        class_9801 built;
        try {
            // One quad per wet column of the patch, joined through the shared grid nodes.
            for (int cz = 0; cz < PATCH; cz++) {
                for (int cx = 0; cx < PATCH; cx++) {
                    int ci = (MARGIN + cz) * W + (MARGIN + cx);
                    if (Double.isNaN(surf[ci])) continue;
                    // Node indices of the column's corners: a is (cx, cz), b is (cx+1, cz), c is
                    // (cx+1, cz+1) and d is (cx, cz+1).
                    int a = cz * gs + cx, b = cz * gs + cx + 1, c = (cz + 1) * gs + cx + 1,
                            d = (cz + 1) * gs + cx;
                    if (!nodes.ok[a] || !nodes.ok[b] || !nodes.ok[c] || !nodes.ok[d]) continue;
                    // Flow direction: the neighborhood average, or the column's own flow if that cancels out.
                    int angle;
                    // A still column stays still even when its neighbors flow. A moving column
                    // whose neighborhood sum cancels to zero keeps its own direction.
                    if (fx[ci] == 0f && fz[ci] == 0f) {
                        angle = -1;
                    } else if (afx[ci] == 0f && afz[ci] == 0f) {
                        angle = flowAngleIndex(fx[ci], fz[ci]);
                    } else {
                        angle = flowAngleIndex(afx[ci], afz[ci]);
                    }
                    // Texture stretch along the flow: arc length of the surface slope in that direction.
                    float arc = 1f;
                    if (angle >= 0) {
                        double ga = angle * (Math.PI / 8.0);
                        double g = Math.abs(gradient(smooth, ci, 1) * Math.cos(ga)
                                + gradient(smooth, ci, W) * Math.sin(ga));
                        // Slope along the flow is stretched, and the cap of 1.4 is reached near a
                        // gradient of 0.98. A gradient of 0.5 gives sqrt(1.25), about 1.118.
                        arc = (float) Math.min(1.4, Math.sqrt(1.0 + g * g));
                    }
                    // Vertices go in the order a, d, c, b around the quad.
                    node(bb, baseX + cx, baseZ + cz, nodes, a, angle, arc);
                    node(bb, baseX + cx, baseZ + cz + 1, nodes, d, angle, arc);
                    node(bb, baseX + cx + 1, baseZ + cz + 1, nodes, c, angle, arc);
                    node(bb, baseX + cx + 1, baseZ + cz, nodes, b, angle, arc);
                    // Y range from the node heights, later used for the culling box and the
                    // re-render area.
                    minY = Math.min(minY, Math.min(Math.min(nodes.h[a], nodes.h[b]), Math.min(nodes.h[c], nodes.h[d])));
                    maxY = Math.max(maxY, Math.max(Math.max(nodes.h[a], nodes.h[b]), Math.max(nodes.h[c], nodes.h[d])));
                    quads++;

                    // Flap walls on edges facing a column without a surface, unless a solid bank
                    // already closes the edge or the neighbor's water sits close to this level.
                    for (int e = 0; e < 4; e++) {
                        // cx in 0..15 puts nx and nz in 7..24, so neighbors never leave the
                        // window.
                        int nx = MARGIN + cx + (e == 0 ? 1 : e == 1 ? -1 : 0);
                        int nz = MARGIN + cz + (e == 2 ? 1 : e == 3 ? -1 : 0);
                        if (!Double.isNaN(surf[nz * W + nx])) continue;
                        int wbx = ox + nx, wbz = oz + nz;
                        // Flaps are drawn only toward dry columns that pass the three bank and
                        // neighbor tests here.
                        if (RiverFluidRenderer.solidBankNearSurface(world, wbx, wbz, surf[ci])) continue;
                        // Wall span checked for sealing: a surface at 63.9 gives yLo = 61 and yHi
                        // = 63.
                        int yLo = (int) Math.floor(surf[ci] - 2.0);
                        int yHi = (int) Math.floor(surf[ci] - 0.001);
                        class_2350 faceIn = e == 0 ? class_2350.field_11039
                                : e == 1 ? class_2350.field_11034
                                : e == 2 ? class_2350.field_11043 : class_2350.field_11035;
                        // One class_2350 constant per edge, passed with the span yLo..yHi.
                        if (RiverFluidRenderer.solidBankSeals(world, wbx, wbz, yLo, yHi, faceIn)) continue;
                        double neighSurf = RiverFluidRenderer.columnSurface(world,
                                new class_2338(wbx, (int) Math.floor(surf[ci]), wbz), 0, 0, -6);
                        // No flap when the neighbor's surface is less than 0.35 below. With this
                        // surface at 63.9, a neighbor at 63.6 is skipped and one at 63.0 gets a
                        // wall.
                        if (!Double.isNaN(neighSurf)
                                && (neighSurf >= surf[ci] - 0.08 || surf[ci] - neighSurf < 0.35)) continue;
                        // Edge endpoints: e = 0 runs b→c at x + 1, e = 1 runs d→a at x, e = 2 runs
                        // c→d at z + 1 and e = 3 runs a→b at z.
                        int n0 = a, n1 = b;
                        float x0 = baseX + cx, z0 = baseZ + cz, x1 = baseX + cx + 1, z1 = baseZ + cz + 1;
                        if (e == 0) {
                            n0 = b;
                            n1 = c;
                            x0 = baseX + cx + 1;
                            z1 = baseZ + cz + 1;
                        } else if (e == 1) {
                            n0 = d;
                            n1 = a;
                            x0 = baseX + cx;
                            x1 = baseX + cx;
                            z0 = baseZ + cz + 1;
                            z1 = baseZ + cz;
                        } else if (e == 2) {
                            n0 = c;
                            n1 = d;
                            x0 = baseX + cx + 1;
                            x1 = baseX + cx;
                            z0 = baseZ + cz + 1;
                        } else {
                            n0 = a;
                            n1 = b;
                            z0 = baseZ + cz;
                            z1 = baseZ + cz;
                        }
                        // runAxis is 1 for walls on X faces and 0 for walls on Z faces.
                        flap(bb, x0, z0, x1, z1, nodes, n0, n1, angle, e < 2 ? 1f : 0f);
                    }
                }
            }
            // Called outside the loop, so a partial mesh is never returned after an exception.
            built = bb.method_60794();
        } catch (Throwable t) {
            // A failed build frees the allocator here; runBuild posts an aborted result without it.
            alloc.close();
            throw t;
        }
        // No quads means no upload; both buffers are freed here, and pump still records the patch
        // as built.
        if (built == null || quads == 0) {
            if (built != null) built.close();
            alloc.close();
            return new Built(world, px, pz, null, null, 0, 0, false);
        }
        return new Built(world, px, pz, built, alloc, minY, maxY, false);
    }

    /** Central difference of {@code h} at {@code i} along {@code stride}, one-sided next to dry columns. */
    private static double gradient(double[] h, int i, int stride) {
        // Callers pass window columns 8..23 with stride 1 or W, so both neighbors are inside the
        // array. Heights 63 and 64 on either side give 0.5.
        double lo = h[i - stride];
        double hi = h[i + stride];
        boolean noLo = Double.isNaN(lo);
        boolean noHi = Double.isNaN(hi);
        // A column with no wet neighbor on either side counts as flat, so arc stays 1.
        if (noLo && noHi) return 0.0;
        if (noLo) return hi - h[i];
        if (noHi) return h[i] - lo;
        return (hi - lo) * 0.5;
    }

}
