/*
 * Drives the mod's client side through one shared client, started once for the class, using small
 * client worlds of nine hand-filled chunks. Each test builds a world, hands it to the client
 * through enter, which fires the Fabric chunk load events the river overlay listens to, and then
 * settles the client or steps frames. It then reads the class_291 live set and the overlay's
 * vertex and flap-quad totals. addRiver and unload events exercise when the overlay rebuilds, and
 * the other tests call the fluid renderer, bubble spawning and display-tick effects directly. The
 * client is static state shared by every test, so shadersOff switches any shader pack off and runs
 * a frame after each test.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.MapCodec;

import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.client.RiverOverlay;
import dev.calrovo.confluence.fluid.RiverFluid;
import dev.calrovo.confluence.fluid.RiverWaterBlock;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_3610;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7924;
import net.minecraft.class_9799;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client side as the launcher runs it: the client entrypoint started once, then client worlds
 * of hand-built chunks driven through chunk load events, ticks and frames.
 */
final class ClientSideTest {
    /**
     * ModStart.ensureClient returns the same instance on every call, so the world and player one
     * test assigns stay in place until the next test replaces them.
     */
    private static ClientRun client;

    /** A river from x 0 to 7 across chunk (0, 0) at y 64, flowing to +x over a drop at x 8. */
    private static final int RIVER_Y = 64;

    @BeforeAll
    static void start() throws Exception {
        // ensureClient runs ensureStarted first, so the mod's main entrypoint has run before the
        // client starts, and both return at once when called again by another class.
        client = ModStart.ensureClient();
        // Heat then comes from the biome alone; the server's terrain would need the whole hydrology.
        client.client.setServer(null);
    }

    @AfterEach
    void shadersOff() {
        // The Iris flag is global and the overlay is cleared while it is on, so a test that leaves
        // it on would start the next test without an overlay; the frame lets the switch take
        // effect, as the Iris test does after its own switch.
        IrisApi.getInstance().setShaderPackInUse(false);
        client.frame();
    }

    private static class_6880<class_1959> biome(String id) {
        // Builds a registry key from the id and asks the server-side biome lookup held by the
        // client run for its holder.
        return client.server.biomes.method_46747(class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(id)));
    }

    private static class_2680 river(int height) {
        // HEIGHT is the caller's, FLOW is 0 and SPEED is 2; world and addRiver use height 15, and
        // the still-water test overrides FLOW on top of this state.
        return ConfluenceBlocks.RIVER_WATER.method_9564().method_11657(RiverWaterBlock.HEIGHT, height)
                .method_11657(RiverWaterBlock.FLOW, 0).method_11657(RiverWaterBlock.SPEED, 2);
    }

    /** Stone up to y 63 over chunks -1..1, all of one biome, with the river and its drop if asked. */
    private static class_638 world(boolean withRiver, String biomeId) {
        // The -64 and 384 match the values given to each chunk below, so the chunks fit the world.
        class_638 w = new class_638(WorldRun.OVERWORLD, -64, 384);
        class_6880<class_1959> b = biome(biomeId);
        // A biome source that returns b for every position and lists b as its only biome, so every
        // chunk gets the one requested biome.
        class_1966 source = new class_1966() {
            @Override
            protected MapCodec<? extends class_1966> method_28442() {
                return null;
            }

            @Override
            protected Stream<class_6880<class_1959>> method_49494() {
                return Stream.of(b);
            }

            @Override
            public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 noise) {
                return b;
            }
        };
        // Nine chunks, -1..1 on both axes, give chunk (0, 0) its full ring of neighbours; the
        // load/unload test shows a patch waits for that whole ring.
        for (int cz = -1; cz <= 1; cz++) {
            for (int cx = -1; cx <= 1; cx++) {
                class_2818 c = new class_2818(new class_1923(cx, cz), -64, 384);
                c.method_38257(source, null);
                for (int i = 0; i < 256; i++) {
                    // i walks the chunk's 256 columns: the low four bits are local x and the rest
                    // local z, offset by cx·16 and cz·16; e.g. chunk (-1, 0) with i 17 gives x -16
                    // + 1 = -15 and z 0 + 1 = 1.
                    int x = (cx << 4) + (i & 15), z = (cz << 4) + (i >> 4);
                    // Local x 8..15 of chunk (0, 0) is the drop: the fill there stops at y 60
                    // instead of 63, so the river at x 0..7 ends at an edge three blocks high.
                    boolean drop = withRiver && cx == 0 && cz == 0 && (i & 15) >= 8;
                    for (int y = 56; y <= (drop ? 60 : 63); y++) {
                        c.method_12010(new class_2338(x, y, z), class_2246.field_10340.method_9564(), false);
                    }
                    // Height-15 river water one block above the fill's top, only on local x 0..7
                    // of chunk (0, 0): an 8 × 16 strip of 128 columns.
                    if (withRiver && cx == 0 && cz == 0 && (i & 15) < 8) c.method_12010(new class_2338(x, RIVER_Y, z), river(15), false);
                }
                // The chunks are inserted with no load event; enter fires those separately, so a
                // test can hold one back.
                w.putChunk(c);
            }
        }
        return w;
    }

    /** Makes the world the client's, fires the load of each chunk but the skipped one, and places the player. */
    private static void enter(class_638 w, double playerY, class_1923 skip) {
        client.client.field_1687 = w;
        // The player is passed 4.5, the caller's height and 8.5, which puts it over the river
        // strip in chunk (0, 0).
        client.client.field_1724 = new class_746(w, 4.5, playerY, 8.5);
        for (int cz = -1; cz <= 1; cz++) {
            for (int cx = -1; cx <= 1; cx++) {
                // With skip null, all nine chunks load; a skipped chunk leaves chunk (0, 0)
                // without its full ring.
                if (skip != null && skip.equals(new class_1923(cx, cz))) continue;
                // Calls the event's invoker directly, so every registered listener, the overlay
                // included, receives the load.
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(w, w.method_8497(cx, cz));
            }
        }
    }

    /** A block update that adds river water, reported to the overlay as the client world mixin does. */
    private static void addRiver(class_638 w, int x, int z) {
        class_2680 state = river(15);
        w.method_41928(new class_2338(x, RIVER_Y, z), state, 3);
        // The overlay is told of the column (x, z) only when the new state's fluid is a
        // RiverFluid; the load/unload test shows it then rebuilds on the next settle unless a
        // neighbour chunk is missing.
        if (state.method_26227().method_15772() instanceof dev.calrovo.confluence.fluid.RiverFluid) {
            RiverOverlay.onRiverBlockChanged(x, z);
        }
    }

    @Test
    void overlayBuildsQuadsAndFlapWallsFromRiverWaterAndNoneWithout() throws Exception {
        enter(world(true, "confluence:river"), 66, null);
        // settle lets the client handle the loads before the counts are read.
        client.settle();
        assertEquals(1, class_291.LIVE.size(), "one patch holds river water");
        // The 8 × 16 river columns, less the outer ring whose corner nodes lack wet neighbours.
        assertTrue(ClientRun.overlayVertices() / 4 - ClientRun.overlayFlapQuads() >= 7 * 14);
        // 16 is the strip's z extent, one flap for each z along the x 7/8 edge.
        assertEquals(16, ClientRun.overlayFlapQuads(), "one flap wall per column over the drop, none on the banks");

        // The riverless world replaces the first, and the live count falling to 0 shows the
        // earlier patch was released as well.
        enter(world(false, "confluence:river"), 66, null);
        client.settle();
        assertEquals(0, class_291.LIVE.size());
    }

    @Test
    void overlayFollowsChunkLoadUnloadAndBlockChanges() throws Exception {
        class_638 w = world(true, "confluence:river");
        // Chunk (1, 1), a diagonal neighbour of (0, 0), is held back.
        enter(w, 66, new class_1923(1, 1));
        client.settle();
        assertEquals(0, class_291.LIVE.size(), "a patch waits for its whole ring of chunks");

        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(w, w.method_8497(1, 1));
        client.settle();
        // Baseline surface quad count once the ring is complete.
        long quads = ClientRun.overlayVertices() / 4;
        assertTrue(quads > 0);

        // Adds river water along x 8 for all 16 z, the first column over the drop, widening the
        // strip to nine columns.
        for (int z = 0; z < 16; z++) addRiver(w, 8, z);
        client.settle();
        long widened = ClientRun.overlayVertices() / 4;
        assertTrue(widened > quads, "river water added by block updates is drawn");

        // With (1, 1) unloaded before column x 9 is added, the patch cannot rebuild; the count
        // stays at widened, and the reload below shows the change was kept, not dropped.
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(w, w.method_8497(1, 1));
        for (int z = 0; z < 16; z++) addRiver(w, 9, z);
        client.settle();
        assertEquals(widened, ClientRun.overlayVertices() / 4, "no rebuild while a neighbour chunk is unloaded");

        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(w, w.method_8497(1, 1));
        client.settle();
        assertTrue(ClientRun.overlayVertices() / 4 > widened, "the waiting change is built once the chunk is back");
    }

    @Test
    void aFailedOverlayBuildFreesItsAllocator() throws Exception {
        // Serves only as a source of chunks, all nine of which are moved into w below.
        class_638 river = world(true, "confluence:river");
        // Fluid lookups fail on the mesh workers, as they can when a chunk goes away mid-build.
        class_638 w = new class_638(WorldRun.OVERWORLD, -64, 384) {
            @Override
            public class_3610 method_8316(class_2338 pos) {
                if (Thread.currentThread().getName().equals("confluence-river-mesh")) throw new IllegalStateException("chunk gone");
                return super.method_8316(pos);
            }
        };
        for (int cz = -1; cz <= 1; cz++) for (int cx = -1; cx <= 1; cx++) w.putChunk(river.method_8497(cx, cz));
        // Taken before the build, so the check afterwards counts only class_9799 instances the
        // failing build left open.
        int live = class_9799.LIVE.size();
        enter(w, 66, null);
        client.settle();
        assertEquals(0, class_291.LIVE.size());
        assertTrue(class_9799.LIVE.size() <= live, "allocators left open: " + (class_9799.LIVE.size() - live));
    }

    @Test
    void fluidRendererEmitsTheRiverSurface() {
        class_638 w = new class_638(WorldRun.OVERWORLD, -64, 384);
        // Chunk (50, 50) covers x and z 800..815, so the block at 808 lies inside it.
        class_2818 c = new class_2818(new class_1923(50, 50), -64, 384);
        class_2338 pos = new class_2338(808, RIVER_Y, 808);
        // HEIGHT 12 puts the surface at 12/16 of the block; FLOW 4 and SPEED 6 differ from
        // river()'s defaults.
        class_2680 state = ConfluenceBlocks.RIVER_WATER.method_9564().method_11657(RiverWaterBlock.HEIGHT, 12)
                .method_11657(RiverWaterBlock.FLOW, 4).method_11657(RiverWaterBlock.SPEED, 6);
        c.method_12010(pos, state, false);
        c.method_12010(pos.method_10074(), class_2246.field_10340.method_9564(), false);
        w.putChunk(c);
        // The buffer is backed by a class_9799 of 1 << 12 = 4096, with the draw mode and vertex
        // format given by the two constants.
        class_287 buffer = new class_287(new class_9799(1 << 12), class_293.class_5596.field_27382, class_290.field_1590);
        FluidRenderHandlerRegistry.INSTANCE.get(ClientRun.riverFluid())
                .renderFluid(pos, w, buffer, state, state.method_26227());
        float[] v = buffer.method_60794().vertices();
        List<Float> topY = new ArrayList<>();
        // Steps through the vertices STRIDE floats at a time; offset 11 equal to 1f marks an
        // upward-facing vertex, and offset 1 is its y.
        for (int i = 0; i < v.length; i += class_287.STRIDE) if (v[i + 11] == 1f) topY.add(v[i + 1]);
        assertEquals(4, topY.size(), "one upward quad on top");
        // Local y of the block (64 & 15 = 0) plus the 12/16 surface, lowered by a millimetre.
        for (float y : topY) assertEquals(0.749f, y, 1e-4f);
    }

    @Test
    void volcanoEffectSpawnsBubblesByHeat() {
        // Two riverless worlds that differ only in biome: the mod's scalding ocean and vanilla
        // deep ocean.
        class_638 hot = world(false, "confluence:scalding_ocean");
        class_638 cold = world(false, "minecraft:deep_ocean");
        for (class_638 w : List.of(hot, cold)) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Fills chunk (0, 0) from y 64 to 70 with the water block, so y 65 lies inside
                    // it and y 71 lies just above.
                    for (int y = 64; y <= 70; y++) w.method_41928(new class_2338(x, y, z), class_2246.field_10382.method_9564(), 3);
                }
            }
        }
        // Only the client's world is switched; bubbles is given its position explicitly.
        client.client.field_1687 = hot;
        // With the server cleared in start, heat depends on the biome, so only the hot world may
        // bubble, and only below the water's top.
        assertTrue(client.bubbles(8.5, 65, 8.5, 40) > 0, "submerged in scalding water");
        assertEquals(0, client.bubbles(8.5, 71, 8.5, 40), "out of the water");
        client.client.field_1687 = cold;
        assertEquals(0, client.bubbles(8.5, 65, 8.5, 40), "submerged in cold water");
    }

    @Test
    void displayTicksOverRiverWaterGiveItsEffectsAndNoneOverStillWater() {
        class_638 w = world(true, "confluence:river");
        // The player stands at the river's own height, y 64.
        enter(w, RIVER_Y, null);
        // effects(200) returns counts by effect name; flowing river water must give the burble
        // sound at least once.
        assertTrue(client.effects(200).getOrDefault("sound field_15237", 0) > 0, "flowing river water burbles");

        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 16; z++) {
                // Sets FLOW to RiverFluid.STILL_FLOW on every river column, keeping river()'s
                // height and speed.
                class_2680 still = river(15).method_11657(RiverWaterBlock.FLOW, RiverFluid.STILL_FLOW);
                w.method_41928(new class_2338(x, RIVER_Y, z), still, 3);
            }
        }
        // Compared with an empty map, so no sound or particle of any kind may appear.
        assertEquals(Map.of(), client.effects(200), "still water gives no sound or particle");
    }

    @Test
    void irisPackSwitchesOverlayOffAndAliasesRiverWaterToWatersId() throws Exception {
        enter(world(true, "confluence:river"), 66, null);
        client.settle();
        Object2IntOpenHashMap<class_2680> ids = new Object2IntOpenHashMap<>();
        // -1 marks an absent state, so the alias check can tell a copied id from a missing one.
        ids.defaultReturnValue(-1);
        // Water's default state gets id 7, the value river water must be aliased to.
        ids.put(class_2246.field_10382.method_9564(), 7);
        WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
        // Recorded before the switch: turning a pack on must trigger exactly one renderer reload
        // and no overlay draws.
        int reloads = client.client.field_1769.reloads;
        long draws = class_291.DRAWS.get();

        IrisApi.getInstance().setShaderPackInUse(true);
        client.settle();
        assertEquals(0, class_291.LIVE.size(), "the overlay is cleared");
        assertEquals(draws, class_291.DRAWS.get(), "and not drawn while shaders are on");
        assertEquals(reloads + 1, client.client.field_1769.reloads);
        // Each state the river water block's state container lists must map to water's 7, not only
        // the default state.
        for (class_2680 s : ConfluenceBlocks.RIVER_WATER.method_9595().method_11662()) assertEquals(7, ids.getInt(s));

        IrisApi.getInstance().setShaderPackInUse(false);
        client.settle();
        // The patch returns after shaders go off, built from chunks that stayed loaded.
        assertEquals(1, class_291.LIVE.size(), "the overlay comes back when shaders are off");

        Object2IntOpenHashMap<class_2680> noWater = new Object2IntOpenHashMap<>();
        noWater.defaultReturnValue(-1);
        // The map holds a river state with its own id 5 and no water entry.
        noWater.put(river(15), 5);
        WorldRenderingSettings.INSTANCE.setBlockStateIds(noWater);
        IrisApi.getInstance().setShaderPackInUse(true);
        // The frame gives the aliasing step its chance to run; with no water id it must add
        // nothing and leave 5 in place.
        client.frame();
        assertEquals(1, noWater.size(), "without a water id the map is left alone");
        assertEquals(5, noWater.getInt(river(15)));
    }
}
