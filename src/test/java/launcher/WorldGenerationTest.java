/*
 * Builds one seed-42 world through WorldRun in the class setup, after deleting the hydrology cache
 * directory, then generates three chunks around logged landmarks and keeps the generator's
 * hydrology world. The tests check generated blocks, heightmaps, column samples, biome answers,
 * biome location, a settlement terrain hook and the cache against them. The static fields hold
 * this shared state, so a test that changes it must put it back; the hook test clears the hook and
 * restores the dry chunk in the world for this reason. Emptying the cache before the first build
 * is what lets the cache test expect a freshly built hydrology and then a written file.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.api.ConfluenceHooks;
import dev.calrovo.confluence.api.SettlementTerrainHook;
import dev.calrovo.confluence.fluid.RiverWaterBlock;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_4966;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * World generation of seed 42 through the generator decoded from the world preset, as the launcher
 * runs it. The hydrology world is built once for the class, with the cache emptied first so that
 * the build writes it.
 */
final class WorldGenerationTest {
    /** Landmarks that the generator logs for seed 42: a river, dry forest land and deep ocean. */
    private static final int[] RIVER = {-2672, 81}, DRY = {-2648, 104}, OCEAN = {0, 0};
    /**
     * SURFACE and FLOOR are the two heightmap types; the column check shows water fills from FLOOR
     * up to just below SURFACE.
     */
    private static final class_2902.class_2903 SURFACE = class_2902.class_2903.field_13194;
    private static final class_2902.class_2903 FLOOR = class_2902.class_2903.field_13195;

    /**
     * Resolved from Fabric's game directory, which ModStart places under target/.
     */
    private static Path cacheDir;
    private static WorldRun run;
    private static ConfluenceChunkGenerator generator;
    private static HydroWorld hydro;
    private static class_2791 riverChunk, dryChunk, oceanChunk;

    @BeforeAll
    static void buildWorld() throws Exception {
        // Started first, so the game directory FabricLoader reports is the one ModStart set.
        ModStart.ensureStarted();
        cacheDir = FabricLoader.getInstance().getGameDir().resolve("confluence").resolve("hydro-cache");
        if (Files.exists(cacheDir)) {
            try (Stream<Path> files = Files.walk(cacheDir)) {
                // Reverse order puts files before the directories that hold them, since
                // Files.delete fails on a directory that is not empty.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        run = new WorldRun(42);
        generator = (ConfluenceChunkGenerator) run.generator;
        // >> 4 gives the chunk coordinate with floor rounding for negatives: -2672 >> 4 = -167, 81
        // >> 4 = 5.
        riverChunk = run.generate(RIVER[0] >> 4, RIVER[1] >> 4);
        dryChunk = run.generate(DRY[0] >> 4, DRY[1] >> 4);
        oceanChunk = run.generate(OCEAN[0] >> 4, OCEAN[1] >> 4);
        // The cache test expects this hydrology to have been built, not loaded, since the cache
        // was emptied above.
        hydro = generator.hydrology(run.noiseConfig);
    }

    private static class_2248 block(class_2791 chunk, int x, int y, int z) {
        return chunk.method_8320(new class_2338(x, y, z)).method_26204();
    }

    private static String biome(class_6880<class_1959> holder) {
        return holder.method_40230().orElseThrow().method_29177().toString();
    }

    private static String biomeAt(int x, int y, int z) {
        // The biome source takes quarter coordinates, so block coordinates are shifted right by 2:
        // -2672 >> 2 = -668.
        return biome(generator.method_12098().method_38109(x >> 2, y >> 2, z >> 2, run.noiseConfig.method_42371()));
    }

    private static int height(int x, int z, class_2902.class_2903 type) {
        return generator.method_16397(x, z, type, run.world, run.noiseConfig);
    }

    @Test
    void presetsOverworldDimensionTypeCoversTheGeneratorsRange() throws IOException {
        Launcher.DimensionType type = Launcher.overworldType();
        // The dimension type read from the preset must span at least the generator's range, from
        // method_33730 up method_12104 blocks.
        assertTrue(type.minY() <= generator.method_33730(), "the world starts at or below the generator's floor");
        assertTrue(type.minY() + type.height() >= generator.method_33730() + generator.method_12104(),
                "and ends at or above its top");
    }

    @Test
    void bedrockFloorRisesWithTheSurfaceAboveY128() {
        assertEquals(-64, ConfluenceChunkGenerator.bedrockFloorY(128));
        assertEquals(-63, ConfluenceChunkGenerator.bedrockFloorY(130));
        assertEquals(-4, ConfluenceChunkGenerator.bedrockFloorY(228));
    }

    @Test
    void generationPlacesBedrockStoneSurfaceBlocksWaterAndRiverWater() {
        // The river column is checked layer by layer from the bottom, through the bed, to the
        // first free block above the water.
        int x = RIVER[0], z = RIVER[1];
        assertSame(class_2246.field_9987, block(riverChunk, x, -64, z));
        assertSame(class_2246.field_10340, block(riverChunk, x, 40, z));
        assertSame(class_2246.field_10255, block(riverChunk, x, 62, z), "gravel river bed at the surface");
        assertSame(class_2246.field_10382, block(riverChunk, x, 63, z));
        assertSame(ConfluenceBlocks.RIVER_WATER, block(riverChunk, x, 64, z));
        assertSame(ConfluenceBlocks.RIVER_WATER, block(riverChunk, x, 65, z));
        assertSame(class_2246.field_10124, block(riverChunk, x, 66, z));

        x = DRY[0];
        z = DRY[1];
        // The dry column has its top block at y 66, two other layers down to y 62, and the same
        // block as the river column's y 66 at y 67.
        assertSame(class_2246.field_10219, block(dryChunk, x, 66, z));
        assertSame(class_2246.field_10566, block(dryChunk, x, 63, z));
        assertSame(class_2246.field_10340, block(dryChunk, x, 62, z));
        assertSame(class_2246.field_9987, block(dryChunk, x, -64, z));
        assertSame(class_2246.field_10124, block(dryChunk, x, 67, z));

        // A mountain column: the bedrock floor follows the surface up.
        class_2791 peak = run.generate(-8736 >> 4, 21216 >> 4);
        // The column is sampled at the block centre, +0.5 on each axis, and its surface floored
        // before the floor rule applies.
        int floor = ConfluenceChunkGenerator.bedrockFloorY((int) Math.floor(hydro.sampleColumn(-8735.5, 21216.5).surface()));
        assertTrue(floor > 100);
        assertSame(class_2246.field_9987, block(peak, -8736, floor, 21216));
        // One below the floor must be the block found above the water in the river column, so the
        // bedrock floor is raised, not the bottom filled.
        assertSame(class_2246.field_10124, block(peak, -8736, floor - 1, 21216));
    }

    @Test
    void riverWaterSurfaceFlowAndSpeedFollowTheHydrology() {
        int wet = 0;
        // & ~15 rounds down to the chunk's origin: -2672 & ~15 = -2672, 81 & ~15 = 80.
        int x0 = RIVER[0] & ~15, z0 = RIVER[1] & ~15;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                HydroWorld.ColumnSample s = hydro.sampleColumn(x + 0.5, z + 0.5);
                // Only river columns whose water stands at least one block above the bed are
                // checked.
                if (s.kind() != HydroWorld.Kind.RIVER || s.waterLevel() - s.surface() < 1) continue;
                wet++;
                // One below the SURFACE height is the top water block.
                int y = riverChunk.method_12032(SURFACE).method_12603(x, z) - 1;
                class_2680 top = riverChunk.method_8320(new class_2338(x, y, z));
                String at = x + " " + z + " " + s;
                assertSame(ConfluenceBlocks.RIVER_WATER, top.method_26204(), at);
                // HEIGHT counts sixteenths, so y + HEIGHT/16 is the surface level, e.g. y 64 with
                // HEIGHT 12 gives 64.75, and it must lie within 3/16 of waterLevel.
                assertEquals(s.waterLevel(), y + top.method_11654(RiverWaterBlock.HEIGHT) / 16.0, 3 / 16.0, at);
                assertEquals(s.speed(), top.method_11654(RiverWaterBlock.SPEED), at);
                // The current pushes downstream, within half a 22.5° flow step.
                class_243 v = top.method_26227().method_15758(riverChunk, new class_2338(x, y, z));
                // Cosine of the angle between the fluid's velocity and the hydrology's flow in the
                // x–z plane; cos(π/16) ≈ 0.981 allows up to 11.25°, half of a 22.5° step.
                double cos = (v.field_1352 * s.flowX() + v.field_1350 * s.flowZ())
                        / Math.hypot(v.field_1352, v.field_1350) / Math.hypot(s.flowX(), s.flowZ());
                assertTrue(cos >= Math.cos(Math.PI / 16) - 1e-9, at);
            }
        }
        // More than 100 of the chunk's 256 columns must qualify, so the loop cannot pass by
        // checking nothing.
        assertTrue(wet > 100, "wet river columns: " + wet);
    }

    @Test
    void biomeSourceAnswersConfluenceVanillaAndCaveBiomes() {
        assertEquals("confluence:river", biomeAt(RIVER[0], 64, RIVER[1]));
        assertEquals("confluence:river", biome(riverChunk.method_16359(RIVER[0] >> 2, 64 >> 2, RIVER[1] >> 2)));
        assertEquals("minecraft:forest", biomeAt(DRY[0], 66, DRY[1]));
        assertEquals("minecraft:deep_ocean", biomeAt(OCEAN[0], 40, OCEAN[1]));
        // A karst column with its surface near y117: cave biomes only well below it.
        assertFalse(biomeAt(-4000, 116, 416).contains("caves"));
        // The dripstone, lush and deep dark answers cover three depths in the karst column and one
        // more column.
        assertEquals("minecraft:dripstone_caves", biomeAt(-4000, 52, 416));
        assertEquals("minecraft:lush_caves", biomeAt(-4000, 28, 416));
        assertEquals("minecraft:deep_dark", biomeAt(-4000, -60, -1120));
    }

    private static Pair<class_2338, class_6880<class_1959>> locate(String target) {
        class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(target));
        class_1966 source = generator.method_12098();
        // Searches from the river landmark at y 64 with 6400, 32 and 64 as its limits, matching
        // only holders with the target key; a miss gives null and fails the next assert.
        Pair<class_2338, class_6880<class_1959>> hit = source.method_42310(new class_2338(RIVER[0], 64, RIVER[1]), 6400, 32,
                64, b -> b.method_40225(key), run.noiseConfig.method_42371(), run.world);
        assertNotNull(hit, target);
        class_2338 p = hit.getFirst();
        assertEquals(target, biome(hit.getSecond()));
        // The found position must also get the target back from the biome source directly.
        assertEquals(target, biomeAt(p.method_10263(), p.method_10264(), p.method_10260()));
        return hit;
    }

    @Test
    void locateFindsSurfaceTargetsAndHandsCaveOnlyTargetsToTheBaseSearch() {
        // The mod's own answers sit on the terrain top, taken before rivers cut it, so within a block of the height.
        // The crater centre that the generator logs as "dbg volc -3424 -2208".
        class_2338 volcano = locate("confluence:volcano").getFirst();
        // The offsets from the logged crater centre must be under 16 blocks.
        assertTrue(Math.hypot(volcano.method_10263() + 3424, volcano.method_10260() + 2208) < 16);
        // The y must lie within one block of the FLOOR height at that column.
        assertEquals(height(volcano.method_10263(), volcano.method_10260(), FLOOR), volcano.method_10264(), 1);

        class_2338 forest = locate("minecraft:forest").getFirst();
        // The forest landmark lies near the river, so the hit must fall within 64 blocks of the
        // search's start.
        assertTrue(Math.hypot(forest.method_10263() - RIVER[0], forest.method_10260() - RIVER[1]) < 64);
        assertEquals(height(forest.method_10263(), forest.method_10260(), FLOOR), forest.method_10264(), 1);

        // The base search probes heights every 64 blocks from the bottom and finds the cave well below the surface.
        class_2338 lush = locate("minecraft:lush_caves").getFirst();
        assertTrue(lush.method_10264() < height(lush.method_10263(), lush.method_10260(), FLOOR) - 14);
        // floorMod(y + 64, 64) == 0 puts y on the 64-block grid counted from -64: e.g. y 0 gives
        // 64 mod 64 = 0.
        assertEquals(0, Math.floorMod(lush.method_10264() + 64, 64));
    }

    /** The heights for both types and the column sample at one column against the generated chunk. */
    private static void assertColumnAgrees(int[] column, class_2791 chunk) {
        int x = column[0], z = column[1];
        // Both heights come from the generator, not the chunk, so they are compared with the
        // chunk's own heightmaps.
        int surface = height(x, z, SURFACE), floor = height(x, z, FLOOR);
        String at = x + " " + z;
        assertEquals(chunk.method_12032(SURFACE).method_12603(x, z), surface, at);
        assertEquals(chunk.method_12032(FLOOR).method_12603(x, z), floor, at);
        class_4966 sample = generator.method_26261(x, z, run.world, run.noiseConfig);
        // At SURFACE the sample must pass method_26215; the water block then fills FLOOR up to
        // SURFACE − 1, and the stone of y 40 lies just under FLOOR.
        assertTrue(sample.method_32892(surface).method_26215(), at);
        for (int y = floor; y < surface; y++) assertSame(class_2246.field_10382, sample.method_32892(y).method_26204(), at);
        assertSame(class_2246.field_10340, sample.method_32892(floor - 1).method_26204(), at);
    }

    @Test
    void heightsAndColumnSampleAgreeWithTheGeneratedChunk() {
        assertColumnAgrees(RIVER, riverChunk);
        assertColumnAgrees(DRY, dryChunk);
        assertColumnAgrees(OCEAN, oceanChunk);
        assertEquals(63, height(OCEAN[0], OCEAN[1], SURFACE), "ocean at sea level: top water block y62");
    }

    @Test
    void settlementHookLevelsAndPavesItsSquareOnly() {
        int cx = DRY[0], cz = DRY[1];
        ConfluenceHooks.setSettlementTerrain(new SettlementTerrainHook() {
            // A 9 × 9 square centred on the dry landmark: |dx| and |dz| at most 4.
            private boolean inside(int x, int z) {
                return Math.abs(x - cx) <= 4 && Math.abs(z - cz) <= 4;
            }

            @Override
            public double adjustSurface(int x, int z, double naturalSurface, boolean naturalWet) {
                // Dry columns in the square are levelled to a surface of 70.5; wet columns and
                // those outside keep the natural one.
                return inside(x, z) && !naturalWet ? 70.5 : naturalSurface;
            }

            @Override
            public class_2680 surfaceBlock(int x, int z, int surfaceY, class_2680 naturalTop) {
                // null outside the square; the test below expects those columns unchanged.
                return inside(x, z) ? class_2246.field_10445.method_9564() : null;
            }
        });
        class_2791 hooked;
        try {
            // A surface of 70.5 gives a SURFACE height of 71, the first y above the paved top at
            // 70.
            assertEquals(71, height(cx, cz, SURFACE));
            hooked = run.generate(cx >> 4, cz >> 4);
        } finally {
            // The hook is global and the hooked chunk has replaced the dry one in run.world, so
            // both are put back even if an assert above fails.
            ConfluenceHooks.setSettlementTerrain(null);
            run.world.putChunk(dryChunk);
        }
        // Back to 67 once the hook is gone, one above the top block at y 66 checked in the block
        // test.
        assertEquals(67, height(cx, cz, SURFACE));
        // Only the inner 7 × 7, one block in from the square's edge, is checked for paving and
        // free space above.
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                assertSame(class_2246.field_10445, block(hooked, x, 70, z), x + " " + z);
                assertSame(class_2246.field_10124, block(hooked, x, 71, z), x + " " + z);
            }
        }
        // 8 blocks out on both axes lies outside the square, which reaches 4; every y from -64 to
        // 639 must match the unhooked chunk.
        int ox = cx - 8, oz = cz - 8;
        for (int y = -64; y < 640; y++) {
            assertSame(block(dryChunk, ox, y, oz), block(hooked, ox, y, oz), "outside the square, y" + y);
        }
    }

    @Test
    void hydrologyCacheIsWrittenAndReadBack() throws Exception {
        // hydro was built after the cache directory was emptied, so it cannot have been loaded
        // from it.
        assertFalse(hydro.loadedFromCache);
        // Up to 120 seconds (120e9 nanoseconds) for the file to appear, polling every 200 ms.
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (!cacheWritten() && System.nanoTime() < deadline) Thread.sleep(200);
        assertTrue(cacheWritten(), "no cache file in " + cacheDir);

        // A second generator, decoded again from the preset, builds its own hydrology, which must
        // find the file and load it.
        ConfluenceChunkGenerator second = (ConfluenceChunkGenerator) Launcher.overworldGenerator(run.biomes);
        HydroWorld loaded = second.hydrology(run.noiseConfig);
        assertTrue(loaded.loadedFromCache);
        assertEquals(hydro.seed, loaded.seed);
        // The cached world must give samples equal to the built one at the centres of the three
        // landmarks.
        for (int[] p : new int[][]{RIVER, DRY, OCEAN}) {
            assertEquals(hydro.sampleColumn(p[0] + 0.5, p[1] + 0.5), loaded.sampleColumn(p[0] + 0.5, p[1] + 0.5));
        }
    }

    private static boolean cacheWritten() throws IOException {
        if (!Files.isDirectory(cacheDir)) return false;
        try (Stream<Path> files = Files.list(cacheDir)) {
            // Only a file named hydro_, sixteen lowercase hex digits and _r49152.bin counts as
            // written.
            return files.anyMatch(p -> p.getFileName().toString().matches("hydro_[0-9a-f]{16}_r49152\\.bin"));
        }
    }
}
