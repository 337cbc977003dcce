/*
 * Builds one overworld from a seed and runs the mod's chunk generator over it. The constructor
 * gets the biome registry, the decoded generator and the dimension type from Launcher, then makes
 * noise settings from the seed and a world over that generator. Chunk printing, column sampling
 * and biome location all share that generator, noise settings and world. printChunks adds each
 * chunk it generates to the world, and printColumn reads the chunk holding (x, z) back from there,
 * which Launcher.main generates first through printChunks.
 */
package launcher;

import dev.calrovo.confluence.api.ConfluenceHooks;
import dev.calrovo.confluence.api.SettlementTerrainHook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2893;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_4543;
import net.minecraft.class_4966;
import net.minecraft.class_5138;
import net.minecraft.class_5321;
import net.minecraft.class_6748;
import net.minecraft.class_7138;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Stand-in for the game's server side of one world: the biome registry built from data, the
 * overworld generator decoded from the world preset, the world sized by the dimension type that
 * the preset names, and chunk generation through the steps the
 * game runs (biomes, noise, surface, carvers, entities).
 */
final class WorldRun {
    static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(
            class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")),
            class_2960.method_60655("minecraft", "overworld"));

    final long seed;
    final class_2378<class_1959> biomes;
    final class_2794 generator;
    final Launcher.DimensionType dimension;
    final class_7138 noiseConfig;
    final class_3218 world;

    WorldRun(long seed) throws Exception {
        this.seed = seed;
        this.biomes = Launcher.biomeRegistry();
        System.out.printf("biome registry: %d biomes, %d from data%n", biomes.method_10235().size(),
                biomes.method_10235().stream().filter(id -> !id.method_12836().equals("minecraft")).count());
        this.generator = Launcher.overworldGenerator(biomes);
        this.dimension = Launcher.overworldType();
        this.noiseConfig = new class_7138(seed);
        this.world = new class_3218(OVERWORLD, dimension.minY(), dimension.height(), new class_3215(generator, noiseConfig));
    }

    /** Generates one chunk, sized by the dimension type, as the game does and adds it to the world. */
    class_2818 generate(int cx, int cz) {
        class_2818 chunk = new class_2818(new class_1923(cx, cz), dimension.minY(), dimension.height());
        class_6748 blender = new class_6748();
        class_5138 structures = new class_5138();
        generator.method_38275(noiseConfig, blender, structures, chunk).join();
        generator.method_12088(blender, noiseConfig, structures, chunk).join();
        // The region here is made from this one chunk and the seed, whereas the game's generation
        // region also spans the neighbouring chunks.
        class_3233 region = new class_3233(chunk, seed);
        generator.method_12110(region, structures, noiseConfig, chunk);
        generator.method_12108(region, seed, noiseConfig, new class_4543(), structures, chunk, class_2893.class_2894.field_12860);
        // Generation stops after the entity step, unlike the game, which also places features on a
        // chunk before it is finished.
        generator.method_12107(region);
        world.putChunk(chunk);
        return chunk;
    }

    /**
     * Installs a settlement hook as another mod would: a 23-block square around (x, z), levelled
     * to the natural surface at its centre and paved with cobblestone, except over water.
     */
    void installPavedSquare(int x, int z) {
        int level = (int) Math.floor(
                ((dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator) generator).hydrology(noiseConfig)
                        .sampleColumn(x + 0.5, z + 0.5).surface());
        ConfluenceHooks.setSettlementTerrain(new SettlementTerrainHook() {
            private boolean inside(int bx, int bz) {
                return Math.abs(bx - x) < 12 && Math.abs(bz - z) < 12;
            }

            @Override
            public double adjustSurface(int bx, int bz, double naturalSurface, boolean naturalWet) {
                return inside(bx, bz) && !naturalWet ? level + 0.5 : naturalSurface;
            }

            @Override
            public class_2680 surfaceBlock(int bx, int bz, int surfaceY, class_2680 naturalTop) {
                return inside(bx, bz) ? class_2246.field_10445.method_9564() : null;
            }

            @Override
            public boolean urbanColumn(int bx, int bz) {
                return inside(bx, bz);
            }
        });
        System.out.printf("settlement hook: square %d..%d, %d..%d levelled to y%d and paved with cobblestone%n",
                x - 11, x + 11, z - 11, z + 11, level);
    }

    /** Generates the 3×3 chunks around (x, z) and prints what each holds. */
    void printChunks(int x, int z) {
        for (int cz = (z >> 4) - 1; cz <= (z >> 4) + 1; cz++) {
            for (int cx = (x >> 4) - 1; cx <= (x >> 4) + 1; cx++) {
                class_2791 chunk = generate(cx, cz);
                Map<String, Integer> blocks = new TreeMap<>();
                Map<String, Integer> river = new TreeMap<>();
                Map<String, Integer> biomeCount = new TreeMap<>();
                class_2826[] sections = chunk.method_12006();
                for (class_2826 s : sections) {
                    for (int i = 0; i < 4096; i++) {
                        class_2680 st = s.method_12254(i & 15, i >> 8, (i >> 4) & 15);
                        if (st.method_26215()) continue;
                        blocks.merge(String.valueOf(class_7923.field_41175.method_10221(st.method_26204())), 1, Integer::sum);
                        if (st.method_26204() instanceof dev.calrovo.confluence.fluid.RiverWaterBlock) {
                            river.merge(st.method_11656().values().stream().map(String::valueOf)
                                    .collect(Collectors.joining("/")), 1, Integer::sum);
                        }
                    }
                    for (int i = 0; i < 64; i++) {
                        biomeCount.merge(String.valueOf(s.method_38318(i & 3, i >> 4, (i >> 2) & 3).method_40230()
                                .orElseThrow().method_29177()), 1, Integer::sum);
                    }
                }
                class_2902 surface = chunk.method_12032(class_2902.class_2903.field_13194);
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int i = 0; i < 256; i++) {
                    int h = surface.method_12603(i & 15, i >> 4) - 1;
                    lo = Math.min(lo, h);
                    hi = Math.max(hi, h);
                }
                System.out.printf("chunk [%d, %d] (blocks %d..%d, %d..%d): surface y%d..y%d, lava %d%n", cx, cz,
                        cx << 4, (cx << 4) + 15, cz << 4, (cz << 4) + 15, lo, hi, blocks.getOrDefault("minecraft:lava", 0));
                System.out.println("  blocks: " + blocks);
                System.out.println("  river water (height/flow/speed=count): " + (river.isEmpty() ? "none" : river));
                System.out.println("  biomes (4x4x4 cells): " + biomeCount);
            }
        }
    }

    /** Prints the generator's answers for one column: heights, the column sample and the debug text. */
    void printColumn(int x, int z) {
        int surface = generator.method_16397(x, z, class_2902.class_2903.field_13194, world, noiseConfig);
        int floor = generator.method_16397(x, z, class_2902.class_2903.field_13195, world, noiseConfig);
        System.out.printf("column %d %d: height %d (world surface), %d (ocean floor); generated top %d%n", x, z, surface, floor,
                world.chunkAt(x >> 4, z >> 4).method_12032(class_2902.class_2903.field_13194).method_12603(x & 15, z & 15));
        class_4966 sample = generator.method_26261(x, z, world, noiseConfig);
        List<String> runs = new ArrayList<>();
        String last = null;
        int from = 0;
        for (int y = generator.method_33730(); y <= generator.method_33730() + generator.method_12104(); y++) {
            String id = y < generator.method_33730() + generator.method_12104()
                    ? String.valueOf(class_7923.field_41175.method_10221(sample.method_32892(y).method_26204())) : null;
            if (!java.util.Objects.equals(id, last)) {
                if (last != null) runs.add(last + " y" + from + "..y" + (y - 1));
                last = id;
                from = y;
            }
        }
        System.out.println("  column sample: " + String.join(", ", runs));
        List<String> hud = new ArrayList<>();
        generator.method_40450(hud, noiseConfig, new class_2338(x, surface, z));
        System.out.println("  debug HUD: " + hud);
    }

    /** Locates each biome from (x, z) through the generator's biome source, as the locate command does. */
    void printLocate(int x, int z, String... targets) {
        for (String target : targets) {
            class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(target));
            long t0 = System.nanoTime();
            var hit = generator.method_12098().method_42310(new class_2338(x, 64, z), 6400, 32, 64,
                    b -> b.method_40225(key), noiseConfig.method_42371(), world);
            Launcher.printLocated(target, hit, x, z);
            System.out.printf("  (%.1f s)%n", (System.nanoTime() - t0) / 1e9);
        }
    }
}
