/*
 * Builds Distant Horizons LOD chunks for server levels whose chunk generator is a
 * ConfluenceChunkGenerator, returned as API_CHUNKS. tryCreate decides whether a level gets an
 * instance. The constructor resolves every block, biome and canopy wrapper once, and these are
 * only read afterwards. Each generateApiChunks request runs as one task on the supplied pool and
 * builds its chunks one after another: an 18×18 column grid and a 4×4 biome grid are sampled from
 * the lazily created HydroWorld, then each column is emitted bottom-up as data points. Worker
 * threads share the volatile model, atomic statistics counters and concurrent sets used for
 * one-off logging.
 */
package dev.calrovo.confluence.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiChunk;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.class_3218;

/**
 * Supplies {@code API_CHUNKS} terrain to Distant Horizons for server levels
 * driven by a {@link ConfluenceChunkGenerator}, sampling the same hydrology
 * model and biome classifier as the live generator so the LOD terrain and
 * biome colors match the near chunks.
 */
public final class ConfluenceDhWorldGen implements IDhApiWorldGenerator {

    /**
     * Column range handed to DhApiChunk.create: from -64 up to 640 exclusive, so clamps elsewhere
     * use TOP_Y - 1 = 639 as the highest block.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 704;
    private static final int TOP_Y = MIN_Y + HEIGHT; // 640, exclusive

    private final class_3218 serverWorld;

    /**
     * Volatile because hydro() reads it without a lock. It stays null until the first call.
     */
    private volatile HydroWorld hydroModel;

    private final ConfluenceChunkGenerator generator;
    private final long worldSeed;

    /**
     * Resolved once in the constructor and only read afterwards by generation threads.
     */
    private final IDhApiBlockStateWrapper air;
    private final IDhApiBlockStateWrapper stone;
    private final IDhApiBlockStateWrapper sand;
    private final IDhApiBlockStateWrapper gravel;
    private final IDhApiBlockStateWrapper clay;
    private final IDhApiBlockStateWrapper mud;
    private final IDhApiBlockStateWrapper dirt;
    private final IDhApiBlockStateWrapper bedrock;
    private final IDhApiBlockStateWrapper water;
    private final IDhApiBlockStateWrapper lava;
    /**
     * Holds an entry for each Surface constant, because the constructor walks Surface.values().
     */
    private final Map<BiomeClassifier.Surface, IDhApiBlockStateWrapper> surfaces = new EnumMap<>(BiomeClassifier.Surface.class);
    /**
     * Six states indexed by BiomeClassifier.terracottaBand, whose results must fall in 0..5. Index
     * 0 reuses the plain terracotta surface wrapper.
     */
    private final IDhApiBlockStateWrapper[] terracottaBands;
    /**
     * One wrapper per BiomeClassifier constant. It may hold a vanilla look-alike or the plains
     * wrapper when the own id did not resolve.
     */
    private final Map<BiomeClassifier, IDhApiBiomeWrapper> biomes = new EnumMap<>(BiomeClassifier.class);
    private final IDhApiBiomeWrapper fallbackBiome;
    /**
     * Biome names already reported by the water diagnostic in buildColumn.
     */
    private final Set<String> loggedWaterBiomes = ConcurrentHashMap.newKeySet();
    /**
     * Set by the first failed chunk, so only that failure is logged. Later failures are dropped
     * silently.
     */
    private final AtomicBoolean loggedGenError = new AtomicBoolean();
    /**
     * Holds entries only for biomes where canopySpec returns a spec. Other biomes get no trees.
     */
    private final Map<BiomeClassifier, Canopy> canopies = new EnumMap<>(BiomeClassifier.class);

    /**
     * Running totals over all requests, logged every 200th request. reqSlowest keeps the maximum
     * request time in ms.
     */
    private final AtomicLong reqCount = new AtomicLong();
    private final AtomicLong reqChunks = new AtomicLong();
    private final AtomicLong reqMillis = new AtomicLong();
    private final AtomicLong reqSlowest = new AtomicLong();
    /**
     * Distinct detail/width/mode combinations seen in requests, included in the periodic log.
     */
    private final Set<String> shapesSeen = ConcurrentHashMap.newKeySet();

    private ConfluenceDhWorldGen(class_3218 serverWorld, ConfluenceChunkGenerator generator, IDhApiLevelWrapper level) throws IOException {
        this.serverWorld = serverWorld;
        this.generator = generator;
        this.worldSeed = serverWorld.method_8412();

        IDhApiWrapperFactory f = DhApi.Delayed.wrapperFactory;
        air = f.getAirBlockStateWrapper();
        stone = f.getDefaultBlockStateWrapper("minecraft:stone", level);
        sand = f.getDefaultBlockStateWrapper("minecraft:sand", level);
        gravel = f.getDefaultBlockStateWrapper("minecraft:gravel", level);
        clay = f.getDefaultBlockStateWrapper("minecraft:clay", level);
        mud = f.getDefaultBlockStateWrapper("minecraft:mud", level);
        dirt = f.getDefaultBlockStateWrapper("minecraft:dirt", level);
        bedrock = f.getDefaultBlockStateWrapper("minecraft:bedrock", level);
        water = f.getDefaultBlockStateWrapper("minecraft:water", level);
        lava = f.getDefaultBlockStateWrapper("minecraft:lava", level);
        // The switch has no default, so a new Surface constant will not compile until it is mapped
        // here.
        for (BiomeClassifier.Surface s : BiomeClassifier.Surface.values()) {
            String block = switch (s) {
                case GRASS -> "minecraft:grass_block";
                case DIRT -> "minecraft:dirt";
                case SAND -> "minecraft:sand";
                case RED_SAND -> "minecraft:red_sand";
                case TERRACOTTA -> "minecraft:terracotta";
                case GRAVEL -> "minecraft:gravel";
                case STONE -> "minecraft:stone";
                case SNOW -> "minecraft:snow_block";
                case MUD -> "minecraft:mud";
                case MYCELIUM -> "minecraft:mycelium";
                case PODZOL -> "minecraft:podzol";
                case BASALT -> "minecraft:basalt";
                case BLACKSTONE -> "minecraft:blackstone";
                case TUFF -> "minecraft:tuff";
                case NETHERRACK -> "minecraft:netherrack";
                case MAGMA -> "minecraft:magma_block";
                case OBSIDIAN -> "minecraft:obsidian";
            };
            surfaces.put(s, f.getDefaultBlockStateWrapper(block, level));
        }
        terracottaBands = new IDhApiBlockStateWrapper[]{
                surfaces.get(BiomeClassifier.Surface.TERRACOTTA),
                f.getDefaultBlockStateWrapper("minecraft:orange_terracotta", level),
                f.getDefaultBlockStateWrapper("minecraft:red_terracotta", level),
                f.getDefaultBlockStateWrapper("minecraft:brown_terracotta", level),
                f.getDefaultBlockStateWrapper("minecraft:white_terracotta", level),
                f.getDefaultBlockStateWrapper("minecraft:yellow_terracotta", level)
        };
        fallbackBiome = f.getBiomeWrapper("minecraft:plains", level);
        // Confluence biomes use their own ids. Every other constant maps to its lower-cased name
        // in the minecraft namespace, e.g. SNOWY_TAIGA becomes "minecraft:snowy_taiga".
        for (BiomeClassifier b : BiomeClassifier.values()) {
            String name = switch (b) {
                case RIVER -> "confluence:river";
                case LAKE -> "confluence:lake";
                case PLAINS -> "confluence:plains";
                case GRAND_CANYON -> "confluence:grand_canyon";
                case VOLCANO -> "confluence:volcano";
                case LAVA_FIELDS -> "confluence:lava_fields";
                case VOLCANIC_WASTES -> "confluence:volcanic_wastes";
                case DORMANT_VOLCANO -> "confluence:dormant_volcano";
                case SCORED_LANDS -> "confluence:scored_lands";
                case ASHEN_MEADOW -> "confluence:ashen_meadow";
                case VOLCANIC_OCEAN -> "confluence:volcanic_ocean";
                case SCALDING_OCEAN -> "confluence:scalding_ocean";
                default -> "minecraft:" + b.name().toLowerCase(Locale.ROOT);
            };
            IDhApiBiomeWrapper wrapper = null;
            // A throwing lookup leaves wrapper null, so one bad id ends up in the fallback path
            // below instead of aborting construction.
            try {
                wrapper = f.getBiomeWrapper(name, level);
            } catch (Exception e) {
                Confluence.LOGGER.warn("DH biome wrapper threw for {}", name, e);
            }
            if (!resolved(wrapper)) {
                // Unresolved id: tint the LOD with a similar vanilla biome instead.
                String vanilla = lodFallbackBiome(b);
                Confluence.LOGGER.warn("DH could not resolve biome {} (wrapper '{}') — using {} for LOD tint",
                        name, wrapper == null ? "null" : safeName(wrapper), vanilla);
                // The vanilla result is stored without a further resolved() check. If that lookup
                // itself throws, the plains wrapper is used.
                try {
                    wrapper = f.getBiomeWrapper(vanilla, level);
                } catch (Exception e) {
                    wrapper = fallbackBiome;
                }
            }
            biomes.put(b, wrapper);
        }

        // Cache keyed by block id, so an id shared by several biomes is resolved once. For
        // example, oak_log serves PLAINS, FOREST, SWAMP and others.
        Map<String, IDhApiBlockStateWrapper> wood = new HashMap<>();
        for (BiomeClassifier b : BiomeClassifier.values()) {
            String[] spec = canopySpec(b);
            if (spec == null) continue;
            IDhApiBlockStateWrapper logState = wood.get(spec[2]);
            if (logState == null) {
                logState = f.getDefaultBlockStateWrapper(spec[2], level);
                wood.put(spec[2], logState);
            }
            IDhApiBlockStateWrapper leafState = wood.get(spec[3]);
            if (leafState == null) {
                leafState = f.getDefaultBlockStateWrapper(spec[3], level);
                wood.put(spec[3], leafState);
            }
            // spec[0] is parsed as the float density and spec[1] as the int height. A malformed
            // spec string throws here, during construction.
            canopies.put(b, new Canopy(
                    Float.parseFloat(spec[0]),
                    Integer.parseInt(spec[1]),
                    logState,
                    leafState));
        }
    }

    /**
     * @return {@code {density, height, log, leaves}} or {@code null} off-list.
     */
    private static String[] canopySpec(BiomeClassifier b) {
        // Density is compared against a 0..1 cover value in buildColumn, so 0.82 leaves most
        // jungle columns covered and 0.03 very few snowy plains columns. Height is how far the
        // leaf top sits above the column top.
        return switch (b) {
            case PLAINS, SUNFLOWER_PLAINS, MEADOW ->
                    new String[]{"0.05", "6", "minecraft:oak_log", "minecraft:oak_leaves"};
            case FOREST, FLOWER_FOREST ->
                    new String[]{"0.62", "6", "minecraft:oak_log", "minecraft:oak_leaves"};
            case BIRCH_FOREST ->
                    new String[]{"0.62", "7", "minecraft:birch_log", "minecraft:birch_leaves"};
            case OLD_GROWTH_BIRCH_FOREST ->
                    new String[]{"0.72", "9", "minecraft:birch_log", "minecraft:birch_leaves"};
            case DARK_FOREST ->
                    new String[]{"0.80", "7", "minecraft:dark_oak_log", "minecraft:dark_oak_leaves"};
            case WINDSWEPT_FOREST ->
                    new String[]{"0.40", "6", "minecraft:oak_log", "minecraft:oak_leaves"};
            case TAIGA ->
                    new String[]{"0.58", "8", "minecraft:spruce_log", "minecraft:spruce_leaves"};
            case SNOWY_TAIGA ->
                    new String[]{"0.50", "8", "minecraft:spruce_log", "minecraft:spruce_leaves"};
            case OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA ->
                    new String[]{"0.70", "13", "minecraft:spruce_log", "minecraft:spruce_leaves"};
            case GROVE ->
                    new String[]{"0.50", "8", "minecraft:spruce_log", "minecraft:spruce_leaves"};
            case JUNGLE ->
                    new String[]{"0.82", "11", "minecraft:jungle_log", "minecraft:jungle_leaves"};
            case BAMBOO_JUNGLE ->
                    new String[]{"0.66", "10", "minecraft:jungle_log", "minecraft:jungle_leaves"};
            case SPARSE_JUNGLE ->
                    new String[]{"0.28", "10", "minecraft:jungle_log", "minecraft:jungle_leaves"};
            case SWAMP ->
                    new String[]{"0.32", "7", "minecraft:oak_log", "minecraft:oak_leaves"};
            case MANGROVE_SWAMP ->
                    new String[]{"0.55", "8", "minecraft:mangrove_log", "minecraft:mangrove_leaves"};
            case CHERRY_GROVE ->
                    new String[]{"0.36", "7", "minecraft:cherry_log", "minecraft:cherry_leaves"};
            case SAVANNA, SAVANNA_PLATEAU ->
                    new String[]{"0.12", "7", "minecraft:acacia_log", "minecraft:acacia_leaves"};
            case WINDSWEPT_SAVANNA ->
                    new String[]{"0.07", "7", "minecraft:acacia_log", "minecraft:acacia_leaves"};
            case WOODED_BADLANDS ->
                    new String[]{"0.18", "6", "minecraft:oak_log", "minecraft:oak_leaves"};
            case SNOWY_PLAINS ->
                    new String[]{"0.03", "6", "minecraft:spruce_log", "minecraft:spruce_leaves"};
            case WINDSWEPT_HILLS, WINDSWEPT_GRAVELLY_HILLS ->
                    new String[]{"0.09", "6", "minecraft:oak_log", "minecraft:oak_leaves"};
            case MUSHROOM_FIELDS ->
                    new String[]{"0.16", "7", "minecraft:mushroom_stem", "minecraft:red_mushroom_block"};
            default -> null;
        };
    }

    /**
     * @return a generator for levels we own, or {@code null} if {@code level} is
     *         not a server level fed by a {@link ConfluenceChunkGenerator}.
     */
    static ConfluenceDhWorldGen tryCreate(IDhApiLevelWrapper level) throws IOException {
        // Non-server levels get no generator.
        if (level.getLevelType() != EDhApiLevelType.SERVER_LEVEL) {
            return null;
        }
        if(level.getWrappedMcObject() instanceof class_3218 serverWorld) {
            // An instance is made only when the generator reached through
            // method_14178().method_12129() is a ConfluenceChunkGenerator. Any other generator
            // yields null.
            if (serverWorld.method_14178().method_12129() instanceof ConfluenceChunkGenerator generator) {
                return new ConfluenceDhWorldGen(serverWorld, generator, level);
            }
            return null;
        }
        return null;
    }

    /**
     * Hydrology model for this level, lazily taken once from the live
     * {@link ConfluenceChunkGenerator}.
     */
    private HydroWorld hydro() {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while the field is still null. generator.hydrology therefore runs at most
        // once per instance, even with many worker threads.
        HydroWorld h = hydroModel;
        if (h == null) {
            synchronized (this) {
                h = hydroModel;
                if (h == null) {
                    h = generator.hydrology(serverWorld.method_14178().method_41248());
                    hydroModel = h;
                }
            }
        }
        return h;
    }

    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_CHUNKS;
    }

    @Override
    public CompletableFuture<Void> generateApiChunks(int chunkPosMinX, int chunkPosMinZ, int generationRequestChunkWidth, byte targetDataDetail, EDhApiDistantGeneratorMode generatorMode, ExecutorService worldGeneratorThreadPool, Consumer<DhApiChunk> resultConsumer) {
        // Recorded on the calling thread before the async work starts.
        shapesSeen.add(String.format("detail=%d width=%d mode=%s", targetDataDetail, generationRequestChunkWidth, generatorMode));
        // The start time is taken before runAsync, so the measured time includes any wait in the
        // pool queue.
        final long startNanos = System.nanoTime();
        // The whole request is a single task on DH's pool. Chunks are built row by row in z, then
        // x, and handed to resultConsumer as each one finishes.
        return CompletableFuture.runAsync(() -> {
            for (int cz = 0; cz < generationRequestChunkWidth; cz++) {
                for (int cx = 0; cx < generationRequestChunkWidth; cx++) {
                    // A failing chunk is caught and never delivered, while the rest of the request
                    // continues. The future still completes normally.
                    try {
                        resultConsumer.accept(buildChunk(chunkPosMinX + cx, chunkPosMinZ + cz));
                    } catch (Throwable t) {
                        if (loggedGenError.compareAndSet(false, true)) {
                            Confluence.LOGGER.error("Confluence LOD chunk generation failed at {},{}", chunkPosMinX + cx, chunkPosMinZ + cz, t);
                        }
                    }
                }
            }
            // Counts width² chunks whether or not each one succeeded.
            int chunks = generationRequestChunkWidth * generationRequestChunkWidth;
            reqChunks.addAndGet(chunks);
            long ms = (System.nanoTime() - startNanos) / 1_000_000L;
            reqMillis.addAndGet(ms);
            reqSlowest.accumulateAndGet(ms, Math::max);
            // Every 200th request logs the totals. Math.max(1, ...) keeps the per-chunk average
            // from dividing by zero when only zero-width requests have been counted.
            if (reqCount.incrementAndGet() % 200 == 0) {
                Confluence.LOGGER.info("Confluence LOD gen: {} requests, {} chunks, {} ms total ({} ms/chunk avg, slowest request {} ms); shapes seen: {}",
                        reqCount.get(), reqChunks.get(), reqMillis.get(), String.format("%.2f", reqMillis.get() / (double) Math.max(1, reqChunks.get())),
                        reqSlowest.get(), shapesSeen);
            }
        }, worldGeneratorThreadPool);
    }

    private DhApiChunk buildChunk(int chunkX, int chunkZ) {
        // Shifting by 4 turns chunk coordinates into block coordinates, e.g. chunk -2 starts at
        // block -32.
        DhApiChunk out = DhApiChunk.create(chunkX, chunkZ, MIN_Y, TOP_Y);
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;

        // Margin-1 column grid: lets the slope check compare a column's
        // surface against its neighbours across chunk borders.
        HydroWorld.ColumnSample[] cols = new HydroWorld.ColumnSample[18 * 18];
        // 324 samples taken at block centres (+0.5). Local index -1..16 maps to grid index 0..17
        // via (lz + 1) * 18 + (lx + 1), so edge columns have neighbours in the adjacent chunks.
        for (int lz = -1; lz <= 16; lz++) {
            for (int lx = -1; lx <= 16; lx++) {
                cols[(lz + 1) * 18 + (lx + 1)] =
                        hydro().sampleColumn(startX + lx + 0.5, startZ + lz + 0.5);
            }
        }
        // Biomes sampled at the centre of each 4×4 cell.
        BiomeClassifier[] biomeGrid = new BiomeClassifier[16];
        // Each column later reads cell (lz >> 2) * 4 + (lx >> 2). For example, lx = 9 and lz = 14
        // use cell 14, which was classified at startX + 10, startZ + 14.
        for (int qz = 0; qz < 4; qz++) {
            for (int qx = 0; qx < 4; qx++) {
                biomeGrid[qz * 4 + qx] =
                        BiomeClassifier.classify(hydro(), startX + qx * 4 + 2.0, startZ + qz * 4 + 2.0);
            }
        }

        // Scratch list reused for every column. Each column's points are copied, so the list given
        // to setDataPoints is not cleared by the next column.
        List<DhApiTerrainDataPoint> points = new ArrayList<DhApiTerrainDataPoint>(16);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                points.clear();
                BiomeClassifier biome = biomeGrid[(lz >> 2) * 4 + (lx >> 2)];
                buildColumn(points, cols, lx, lz, startX + lx, startZ + lz, biome);
                out.setDataPoints(lx, lz, new ArrayList<DhApiTerrainDataPoint>(points));
            }
        }
        return out;
    }

    /**
     * Emits one column bottom-up: air below the bedrock floor, bedrock, stone
     * (with a basalt shell in volcanic biomes), the under layer, the surface
     * block, then any water or lava, an optional canopy and air to the top.
     */
    private void buildColumn(List<DhApiTerrainDataPoint> points, HydroWorld.ColumnSample[] cols, int lx, int lz, int bx, int bz, BiomeClassifier biome) {
        // The four neighbours are west (lx), east (lx + 2), north (lz) and south (lz + 2) in grid
        // terms. Slope is the largest absolute height difference to any of them, e.g. surface 70.0
        // against a neighbour at 71.5 gives 1.5, which exceeds 1.25 and marks the column rocky.
        HydroWorld.ColumnSample col = cols[(lz + 1) * 18 + (lx + 1)];
        double sC = col.surface();
        double slope = Math.max(
                Math.max(Math.abs(sC - cols[(lz + 1) * 18 + lx].surface()),
                        Math.abs(sC - cols[(lz + 1) * 18 + (lx + 2)].surface())),
                Math.max(Math.abs(sC - cols[lz * 18 + (lx + 1)].surface()),
                        Math.abs(sC - cols[(lz + 2) * 18 + (lx + 1)].surface())));

        IDhApiBiomeWrapper biomeWrapper = biomes.getOrDefault(biome, fallbackBiome);
        // Steep columns show bare rock at the surface.
        boolean rockySurface = slope > 1.25;

        // The surface is clamped only from above, to 639. There is no lower clamp.
        int surfaceY = Math.min((int) Math.floor(sC), TOP_Y - 1);
        // Water that only just reaches into a block does not fill it.
        int waterY = Integer.MIN_VALUE;
        if (col.hasWater()) {
            double level = col.waterLevel();
            // Example: level 63.1 floors to 63, but its 0.1 fraction is under 0.125, so waterY
            // becomes 62. Level 63.2 stays at 63.
            waterY = Math.min((int) Math.floor(level), TOP_Y - 1);
            if (level - waterY < 0.125) {
                waterY--;
            }
        }
        // Also true when waterY equals surfaceY. That turns the top block into sand or gravel even
        // though no water block is emitted, since water is added only when waterY > surfaceY.
        boolean submerged = waterY >= surfaceY;
        // Uses the live generator's rule, so LOD bedrock sits where the near chunks put it.
        int floor = ConfluenceChunkGenerator.bedrockFloorY(surfaceY);

        // Bed codes 1 to 6 force the top block. Any other code leaves bedState null, and the
        // choice falls through to the water, slope and biome rules.
        IDhApiBlockStateWrapper bedState = switch (col.bed()) {
            case 1 -> sand;
            case 2 -> gravel;
            case 3 -> stone;
            case 4 -> clay;
            case 5 -> mud;
            case 6 -> dirt;
            default -> null;
        };
        IDhApiBlockStateWrapper topState;
        boolean vegetated = false;
        // Precedence for the top block: bed material, then submerged, then steep slope, then the
        // biome's own surface.
        if (bedState != null) {
            topState = bedState;
        } else if (submerged) {
            topState = biome.volcanic() ? gravel : sand;
        } else if (rockySurface) {
            // A steep badlands column takes the terracotta band for its surface height. A steep
            // volcanic column shows blackstone, and any other steep column shows stone.
            topState = biome.badlands() ? terracottaBands[BiomeClassifier.terracottaBand(surfaceY)]
                    : biome.volcanic() ? surfaces.get(BiomeClassifier.Surface.BLACKSTONE)
                    : stone;
        } else {
            // vegetated is set only in this branch, so trees never grow on bed, submerged or steep
            // columns. It is computed before the snow swap, so frozen grass still counts as
            // vegetated.
            BiomeClassifier.Surface top = biome.topAt(hydro(), bx + 0.5, bz + 0.5);
            vegetated = top == BiomeClassifier.Surface.GRASS
                    || top == BiomeClassifier.Surface.PODZOL
                    || top == BiomeClassifier.Surface.MYCELIUM
                    || top == BiomeClassifier.Surface.MUD;
            // Grass in frozen lowland biomes shows as snow cover.
            if (top == BiomeClassifier.Surface.GRASS && frozenLowland(biome)) {
                top = BiomeClassifier.Surface.SNOW;
            }
            topState = surfaces.get(top);
        }
        IDhApiBlockStateWrapper subState;
        if (bedState != null) {
            // Bed code 2 reaches the default and becomes gravel, matching the top-block mapping.
            subState = switch (col.bed()) {
                case 1 -> sand;
                case 3 -> stone;
                case 4 -> clay;
                case 5 -> mud;
                case 6 -> dirt;
                default -> gravel;
            };
        } else if (submerged) {
            subState = biome.volcanic() ? gravel : sand;
        } else if (rockySurface && !biome.badlands()) {
            subState = biome.volcanic() ? surfaces.get(BiomeClassifier.Surface.BLACKSTONE) : stone;
        } else {
            subState = surfaces.get(biome.under());
        }

        // Thickness of the under layer below the surface block: 12 for badlands, 22 for volcanic
        // biomes and 3 otherwise.
        int underDepth = biome.badlands() ? 12 : biome.volcanic() ? 22 : 3;
        int volcanicShell = biome.volcanic() ? 48 : 0;
        // The layer goes no deeper than surfaceY - underDepth and never below the bedrock top
        // (floor + 3, itself capped at surfaceY + 1). With surfaceY 70 and floor -64, the bedrock
        // top is -61 and subBottom is 67, giving a 3-block layer from 67 to 69.
        int subBottom = Math.max(Math.min(floor + 3, surfaceY + 1), surfaceY - underDepth);
        // For volcanic biomes the basalt shell reaches 48 below the surface. With surfaceY 70 that
        // puts stone below 22, basalt from 22 to 48, and the under layer from 48 to 69.
        int shellBottom = volcanicShell > 0 ? Math.max(Math.min(floor + 3, surfaceY + 1), surfaceY - volcanicShell) : subBottom;

        // Every later range starts at or above the capped bedrock top. When the surface is very
        // low, add drops the ranges that collapse to empty.
        add(points, air, biomeWrapper, MIN_Y, floor, 0);
        add(points, bedrock, biomeWrapper, floor, Math.min(floor + 3, surfaceY + 1), 0);
        if (biome.volcanic() && shellBottom < subBottom) {
            add(points, stone, biomeWrapper, Math.min(floor + 3, surfaceY + 1), shellBottom, 0);
            add(points, surfaces.get(BiomeClassifier.Surface.BASALT), biomeWrapper, shellBottom, subBottom, 0);
        } else {
            add(points, stone, biomeWrapper, Math.min(floor + 3, surfaceY + 1), subBottom, 0);
        }
        if (biome.badlands() && bedState == null && !submerged) {
            // One point per block, so the band pattern follows absolute height from subBottom up
            // to just under the surface.
            for (int y = subBottom; y < surfaceY; y++) {
                add(points, terracottaBands[BiomeClassifier.terracottaBand(y)], biomeWrapper, y, y + 1, 0);
            }
        } else {
            add(points, subState, biomeWrapper, subBottom, surfaceY, 0);
        }
        // Surface sky light drops one level per block of water above it, e.g. depth 5 gives 10,
        // and depth 15 or more gives 0.
        int waterDepth = Math.max(0, waterY - surfaceY);
        int surfaceSky = submerged ? Math.max(0, 15 - waterDepth) : 15;
        add(points, topState, biomeWrapper, surfaceY, surfaceY + 1, surfaceSky);
        // Water fills surfaceY + 1 through waterY inclusive.
        if (waterY > surfaceY) {
            // The size check and the add are separate steps, so concurrent threads can log
            // slightly more than ten biomes.
            if (loggedWaterBiomes.size() < 10 && loggedWaterBiomes.add(biome.name())) {
                Confluence.LOGGER.info("DH LOD water diag: biome {} -> wrapper '{}' | block '{}' liquid={} solid={} opacity={} material={}",
                        biome.name(), biomeWrapper.getName(), water.getSerialString(),
                        water.isLiquid(), water.isSolid(), water.getOpacity(), water.getMaterialId());
            }
            add(points, water, biomeWrapper, surfaceY + 1, waterY + 1, 15);
        }
        // Lava is emitted only where its level rises above the surface.
        int lavaY = Integer.MIN_VALUE;
        if (col.hasLava()) {
            lavaY = Math.min((int) Math.floor(col.lavaLevel()), TOP_Y - 1);
            if (lavaY > surfaceY) {
                add(points, lava, biomeWrapper, surfaceY + 1, lavaY + 1, 15);
            }
        }

        // Trees: on dry vegetated columns, a leaf slab where the clump noise
        // falls under the biome's canopy density, with a trunk under some.
        int columnTop = Math.max(Math.max(surfaceY, waterY), lavaY) + 1;
        // canopies.get returns null for biomes without a spec, which skips trees.
        Canopy canopy = vegetated && !submerged ? canopies.get(biome) : null;
        if (canopy != null) {
            // Blends 80% patchy noise with 20% per-column hash, staying within 0..1. For example,
            // noise 0.5 and hash 0.25 give 0.45, which is under FOREST's 0.62 and places a tree,
            // but over PLAINS' 0.05.
            float cover = clumpNoise(bx, bz) * 0.8f + hash01(bx, bz, 7) * 0.2f;
            if (cover < canopy.density) {
                // Leaves occupy up to three blocks ending at columnTop + height, capped at 639.
                // With columnTop 71 and height 6, the leaves span 74..76 and the trunk or air span
                // covers 71..73.
                int leafTop = Math.min(columnTop + canopy.height, TOP_Y - 1);
                int leafBottom = Math.max(columnTop, leafTop - 3);
                if (leafBottom > columnTop) {
                    // About 28% of canopy columns get a log trunk. The rest have air under the
                    // leaves.
                    boolean trunk = hash01(bx, bz, 31) < 0.28f;
                    add(points, trunk ? canopy.log : air, biomeWrapper, columnTop, leafBottom, 15);
                }
                add(points, canopy.leaves, biomeWrapper, leafBottom, leafTop, 15);
                // The final air run then starts above the leaves.
                columnTop = leafTop;
            }
        }
        add(points, air, biomeWrapper, columnTop, TOP_Y, 15);
    }

    private static boolean frozenLowland(BiomeClassifier b) {
        return switch (b) {
            case SNOWY_TAIGA, GROVE, SNOWY_PLAINS, ICE_SPIKES, SNOWY_SLOPES, FROZEN_PEAKS -> true;
            default -> false;
        };
    }

    /** Deterministic 0..1 hash at world {@code (x,z)} (clump-noise tap). */
    private float hash01(int x, int z, int salt) {
        // Mixes the worldSeed value with x, z and salt, then applies shift-xor and multiply
        // rounds. Equal inputs always give equal output, so repeated requests place the same
        // trees. Salts 1, 7 and 31 keep the noise lattice, cover jitter and trunk choice
        // independent.
        long h = worldSeed ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * -4417276706812531889L) ^ ((long) salt * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (h >>> 40) / (float) (1 << 24);
    }

    /**
     * 10-block interpolated value noise, 0..1, so canopies read as forest
     * patches with gaps rather than scattered dots.
     */
    private float clumpNoise(int x, int z) {
        // The lattice points are 10 blocks apart. floorDiv keeps negative coordinates correct: x =
        // -3 gives x0 = -1 and fx = 0.7.
        final int CELL = 10;
        int x0 = Math.floorDiv(x, CELL);
        int z0 = Math.floorDiv(z, CELL);
        float fx = (x - x0 * CELL) / (float) CELL;
        float fz = (z - z0 * CELL) / (float) CELL;
        // A smoothstep fade that avoids visible creases at cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        float a = hash01(x0, z0, 1);
        float b = hash01(x0 + 1, z0, 1);
        float c = hash01(x0, z0 + 1, 1);
        float d = hash01(x0 + 1, z0 + 1, 1);
        // Bilinear blend of the four corner values, so the result stays within 0..1.
        float lo = a + (b - a) * fx;
        float hi = c + (d - c) * fx;
        return lo + (hi - lo) * fz;
    }

    /**
     * A wrapper counts as resolved only if it has a name other than "EMPTY",
     * since DH may hand back an EMPTY wrapper for an unknown id.
     */
    private static boolean resolved(IDhApiBiomeWrapper wrapper) {
        if (wrapper == null) {
            return false;
        }
        String name = safeName(wrapper);
        return name != null && !name.isEmpty() && !name.equalsIgnoreCase("EMPTY");
    }

    /**
     * Any exception from getName becomes null, which resolved() treats as unresolved.
     */
    private static String safeName(IDhApiBiomeWrapper wrapper) {
        try {
            return wrapper.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Vanilla biome with a similar tint, used when DH cannot resolve a biome id.
     */
    private static String lodFallbackBiome(BiomeClassifier b) {
        // Keeps the LOD tint close when a Confluence biome id cannot be resolved. Anything
        // unlisted tints as plains.
        return switch (b) {
            case RIVER, LAKE -> "minecraft:river";
            case GRAND_CANYON -> "minecraft:badlands";
            case VOLCANO, LAVA_FIELDS, VOLCANIC_WASTES, DORMANT_VOLCANO, SCORED_LANDS ->
                    "minecraft:stony_peaks";
            case ASHEN_MEADOW -> "minecraft:meadow";
            case VOLCANIC_OCEAN, SCALDING_OCEAN -> "minecraft:warm_ocean";
            default -> "minecraft:plains";
        };
    }

    private static void add(List<DhApiTerrainDataPoint> points, IDhApiBlockStateWrapper state,
                            IDhApiBiomeWrapper biome, int bottomY, int topYExclusive, int skyLight) {
        // Empty or inverted ranges are skipped, so buildColumn can pass clipped ranges without
        // checking them.
        if (topYExclusive <= bottomY) {
            return;
        }

        // Detail level 0, no block light.
        points.add(DhApiTerrainDataPoint.create((byte) 0, 0, skyLight, bottomY, topYExclusive, state, biome));
    }

    @Override
    public void preGeneratorTaskStart() {
        // Creates the hydrology model up front, before worker threads start asking for it.
        hydro(); // force model creation before generation starts
    }

    /**
     * Nothing is held that needs releasing. The cached model and wrappers simply go with the
     * instance.
     */
    @Override
    public void close() {
        // nothing to release
    }

    /**
     * Canopy look per biome: density threshold, height above the column top,
     * log and leaf blocks.
     */
    private record Canopy(float density, int height, IDhApiBlockStateWrapper log, IDhApiBlockStateWrapper leaves) {
    }
}
