package dev.calrovo.confluence.hydro;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Facade over the hydrology model for game code: builds the drainage grid and
 * river network once and exposes per-column samples (surface, water, in-stream
 * flow vector, flow speed, bed material, lava) plus climate and material fields.
 *
 * <p>Flow is meandered: every river query coordinate is offset by two scales of
 * noise so channels weave instead of running straight.
 */
public final class HydroWorld {

    /**
     * Size of one drainage grid cell in blocks.
     */
    public static final double CELL = 48.0;
    /**
     * Drainage threshold passed to RiverNetwork.extract when building the river network.
     */
    public static final double MIN_DRAINAGE = 150_000.0;
    public static final int DEFAULT_RADIUS = 49152;

    public final long seed;
    public final TerrainField terrain;
    public final RiverNetwork network;
    public final HydroGrid grid;
    /** true when the drainage grid was restored from the disk cache. */
    public boolean loadedFromCache;
    /** Pending async cache write; compact() waits on it before freeing. */
    private CompletableFuture<Void> storeDone = CompletableFuture.completedFuture(null);
    public final CaveField caves;

    // Meander noise, two scales: a small fine weave plus large-scale bends.
    private final Noise2 meanderSmallX, meanderSmallZ, meanderLargeX, meanderLargeZ;
    // Bank edge irregularity.
    private final Noise2 shoreNoise;
    // Channel bed roughness, delta bars and plunge-pool widening.
    private final Noise2 bedNoise;
    // Special-biome patches and the fine blend jitter.
    private final Noise2 specialNoise, blendXNoise, blendZNoise;
    // Coarse blend jitter, varying over hundreds of blocks.
    private final Noise2 blendCoarseX, blendCoarseZ;
    // Broad material patch field.
    private final Noise2 patchNoise;
    // Signed lithology field.
    private final Noise2 lithoNoise;
    // Low-pass part of the per-block material dither.
    private final Noise2 ditherNoise;
    // Geothermal warmth field.
    private final Noise2 geoNoise;
    // Lake shoreline irregularity.
    private final Noise2 lakeShoreNoise;

    private HydroWorld(long seed, TerrainField terrain, HydroGrid grid, RiverNetwork network) {
        this.seed = seed;
        this.terrain = terrain;
        this.grid = grid;
        this.network = network;
        // Each noise field takes a distinct salt so fields are uncorrelated. Changing a salt
        // changes every world built from the same seed.
        meanderSmallX = new Noise2(Noise2Seeds.derive(seed, 7));
        meanderSmallZ = new Noise2(Noise2Seeds.derive(seed, 8));
        meanderLargeX = new Noise2(Noise2Seeds.derive(seed, 9));
        meanderLargeZ = new Noise2(Noise2Seeds.derive(seed, 10));
        shoreNoise = new Noise2(Noise2Seeds.derive(seed, 18));
        bedNoise = new Noise2(Noise2Seeds.derive(seed, 20));
        specialNoise = new Noise2(Noise2Seeds.derive(seed, 30));
        blendXNoise = new Noise2(Noise2Seeds.derive(seed, 31));
        blendZNoise = new Noise2(Noise2Seeds.derive(seed, 32));
        patchNoise = new Noise2(Noise2Seeds.derive(seed, 52));
        lithoNoise = new Noise2(Noise2Seeds.derive(seed, 143));
        ditherNoise = new Noise2(Noise2Seeds.derive(seed, 144));
        blendCoarseX = new Noise2(Noise2Seeds.derive(seed, 67));
        blendCoarseZ = new Noise2(Noise2Seeds.derive(seed, 68));
        geoNoise = new Noise2(Noise2Seeds.derive(seed, 69));
        lakeShoreNoise = new Noise2(Noise2Seeds.derive(seed, 148));
        caves = new CaveField(seed, terrain);
    }

    /**
     * Positional blend jitter in -1..1: a coarse component that is nearly constant over
     * blobs a few hundred blocks wide, plus a weaker fine component.
     */
    public double blendJitterX(double x, double z) {
        // The weighted sum can pass ±1, hence the clamp. The coarse term dominates with 1.9
        // against 0.55.
        return Math.clamp(1.9 * blendCoarseX.fbm(x / 260, z / 260, 3, 2.0, 0.5)
                + 0.55 * blendXNoise.fbm(x / 30, z / 30, 3, 2.0, 0.5), -1.0, 1.0);
    }

    public double blendJitterZ(double x, double z) {
        return Math.clamp(1.9 * blendCoarseZ.fbm(x / 260, z / 260, 3, 2.0, 0.5)
                + 0.55 * blendZNoise.fbm(x / 30, z / 30, 3, 2.0, 0.5), -1.0, 1.0);
    }

    /** Special-biome patch value in 0..1 (high = special-biome blob). Cheap: one fbm. */
    public double special(double x, double z) {
        // An fbm of 0 maps to 0.5, and the clamp bounds the result to 0..1.
        return Math.clamp(0.5 + 0.8 * specialNoise.fbm(x / 1300, z / 1300, 2, 2.0, 0.5), 0.0, 1.0);
    }

    /** Raw positional climate fields, delegated to the terrain field. */
    public double temperature(double x, double z) {
        return terrain.temperature(x, z);
    }

    public double humidity(double x, double z) {
        return terrain.humidity(x, z);
    }

    public double rainShadow(double x, double z) {
        return terrain.rainShadow(x, z);
    }

    /** Total moisture, as computed by the terrain field. */
    public double moisture(double x, double z) {
        return terrain.moisture(x, z);
    }

    /** Raw positional arid province field, as computed by the terrain field. */
    public double aridProvince(double x, double z) {
        return terrain.aridProvince(x, z);
    }

    /** Geothermal warmth in 0..1: a smoothstep of very broad noise, zero below ~0.3. */
    public double geothermal(double x, double z) {
        double g = geoNoise.fbm(x / 8200.0, z / 8200.0, 3, 2.0, 0.5);
        // g at or below 0.30 gives 0, and 0.52 or above gives 1. Example: g = 0.41 gives t = 0.5,
        // which smooths to 0.5.
        double t = Math.clamp((g - 0.30) / 0.22, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** Smooth extra jitter (blocks) on the bank edge — wiggles the silhouette. */
    public double shoreJitter(double x, double z) {
        return shoreNoise.fbm(x / 130, z / 130, 3, 2.0, 0.5);
    }

    /** Material patch field, roughly ±2.2, so neighbouring patches read differently. */
    public double materialPatch(double x, double z) {
        return 2.2 * patchNoise.fbm(x / 26, z / 26, 2, 2.0, 0.5);
    }

    /**
     * Per-block material dither: hashed per-block white noise mixed with a short-wavelength
     * noise so materials form small streaks and clumps.
     */
    public double materialDither(double x, double z) {
        // Per-block hash mapped to -1..1.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        long h = bx * -7046029254386353131L ^ bz * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The top 53 bits scale exactly into [0, 1), which is then mapped to [-1, 1).
        double grain = ((h >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
        // Low-pass clumping at about 3.6 blocks.
        double clump = ditherNoise.fbm(x / 3.6, z / 3.6, 2, 2.0, 0.5);
        // The grain term is bounded by ±0.22. The clump term adds smooth variation on top.
        return 0.22 * grain + 0.40 * clump;
    }

    /** Signed lithology field, roughly ±1.7; position-only. */
    public double lithology(double x, double z) {
        return 1.7 * lithoNoise.fbm(x / 190, z / 190, 3, 2.0, 0.5);
    }

    /** Classifies a column's water body without building its full surface profile. */
    public Kind kindAt(double x, double z) {
        double wx = warpedX(x, z), wz = warpedZ(x, z);
        double h = terrain.height(x, z);
        LakeQuery lq = queryLake(x, z, h);
        double lakeLevel = lq.level;
        double lakeCover = lq.cover;
        boolean inLakeTable = lq.inside && h < lakeLevel - 0.08;
        RiverNetwork.Sample s = network.query(wx, wz, RiverNetwork.MAX_INFLUENCE);
        if (s != null) {
            double halfW = s.width / 2.0;
            double pool01 = poolStrength(s);
            // Same pool widening as sampleColumn, so both agree on where the channel edge lies.
            if (pool01 > 0.05) halfW *= 1.0 + (poolWiden(s) - 1.0) * pool01;
            if (s.dist <= halfW) {
                // A deep enough lake drowns the channel.
                if (inLakeTable && lakeCover > 0.55 && lakeLevel - h > s.depth + 1.2 && s.level <= lakeLevel + 0.6) {
                    return Kind.LAKE;
                }
                if (s.mouth > 0.3 && h < 59.0) return Kind.OCEAN;
                return Kind.RIVER;
            }
        }
        if (inLakeTable) return Kind.LAKE;
        // 63 is the sea level used throughout. Low ground with no river or lake is ocean.
        return h <= TerrainField.SEA_LEVEL ? Kind.OCEAN : Kind.DRY;
    }

    /** Lake level and coverage at a column; level is NaN when no lake applies. */
    private record LakeQuery(double level, double cover, boolean inside) {
        static final LakeQuery NONE = new LakeQuery(Double.NaN, 0.0, false);
    }

    private LakeQuery queryLake(double x, double z, double height) {
        double cover = network.lakeCoverage(x, z);
        double lvl = network.lakeLevelSmooth(x, z);
        // With no lake level, the result has NaN level and zero cover, so callers must test the
        // level with isNaN.
        if (Double.isNaN(lvl)) return LakeQuery.NONE;
        // Ground at or above the plane is never inside the lake.
        if (height >= lvl - 0.08) return new LakeQuery(lvl, cover, false);
        // Below the plane, coverage must exceed 0.22 for the column to count as inside.
        boolean inside = cover > 0.22;
        return new LakeQuery(lvl, cover, inside);
    }

    public static HydroWorld create(long seed, int radiusBlocks) {
        return create(seed, radiusBlocks, null);
    }

    /** Builds the world, loading the drainage grid from {@code cacheDir} if possible and storing it otherwise. */
    public static HydroWorld create(long seed, int radiusBlocks, Path cacheDir) {
        TerrainField terrain = new TerrainField(seed);
        // Grid cells per side, truncated toward zero. With DEFAULT_RADIUS 49152 and CELL 48 that
        // is 98304 / 48 = 2048 cells; a radius that is not a multiple of 24 loses the partial
        // cell.
        int n = (int) (radiusBlocks * 2 / CELL);
        // A null result means no usable cache entry, and the grid is then built from scratch
        // below.
        HydroGrid grid = cacheDir == null ? null : HydroCache.load(cacheDir, terrain, seed, radiusBlocks, n, CELL);
        boolean fromCache = grid != null;
        CompletableFuture<Void> stored = CompletableFuture.completedFuture(null);
        if (!fromCache) {
            // The origin is at -radiusBlocks on both axes, so the grid is centred on world origin
            // and spans ±radiusBlocks.
            grid = HydroGrid.build(terrain, -radiusBlocks, -radiusBlocks, n, CELL);
            if (cacheDir != null) {
                // The write is tracked in storeDone so compact() cannot free the arrays while they
                // are still being written.
                stored = HydroCache.storeAsync(cacheDir, grid, terrain, seed, radiusBlocks);
            }
        }
        RiverNetwork network = RiverNetwork.extract(grid, MIN_DRAINAGE, terrain);
        HydroWorld w = new HydroWorld(seed, terrain, grid, network);
        w.loadedFromCache = fromCache;
        w.storeDone = stored;
        return w;
    }

    /** Frees the grid's build arrays once any pending cache write has finished. */
    public void compact() {
        // Returns at once and does not wait. The release runs only after the cache write completes
        // normally. If the write completes exceptionally, thenRun skips it and the build arrays
        // stay allocated.
        storeDone.thenRun(grid::releaseBuildArrays);
    }

    /** Surface / water-body kind of a column. */
    public enum Kind { DRY, OCEAN, RIVER, LAKE }

    /**
     * Bed material codes for {@link ColumnSample#bed}: 0 = none, 1 = sand, 2 = gravel,
     * 3 = stone, 4 = clay, 5 = mud, 6 = dirt.
     */
    public static final int BED_NONE = 0, BED_SAND = 1, BED_GRAVEL = 2, BED_STONE = 3, BED_CLAY = 4, BED_MUD = 5, BED_DIRT = 6;

    /**
     * Per-column sample. {@code waterLevel} is NaN for dry land; {@code flowX/Z}
     * is the in-stream flow direction (0 for lakes/ocean); {@code speed} is the
     * current in 0..7; {@code bed} is one of the BED_* codes; {@code lavaLevel}
     * is NaN unless the column holds crater lava.
     */
    public record ColumnSample(double surface, double waterLevel, Kind kind,
                               double flowX, double flowZ, int speed, int bed, double lavaLevel) {
        public boolean hasWater() {
            return !Double.isNaN(waterLevel);
        }

        public boolean hasLava() {
            return !Double.isNaN(lavaLevel);
        }
    }

    /** Meander warp: small weave + large-scale bends. */
    private double warpedX(double x, double z) {
        return x + 6.0 * meanderSmallX.fbm(x / 120.0, z / 120.0, 2, 2.0, 0.5)
                + 18.0 * meanderLargeX.fbm(x / 480.0, z / 480.0, 2, 2.0, 0.5);
    }

    private double warpedZ(double x, double z) {
        return z + 6.0 * meanderSmallZ.fbm(x / 120.0, z / 120.0, 2, 2.0, 0.5)
                + 18.0 * meanderLargeZ.fbm(x / 480.0, z / 480.0, 2, 2.0, 0.5);
    }

    private static double smoothstep(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Channel widening factor on a plunge pool, in 2.2..4.5; grows with drop and width. */
    private double poolWiden(RiverNetwork.Sample s) {
        double n01 = 0.5 + 0.5 * bedNoise.fbm(s.cx / 55, s.cz / 55, 2, 2.0, 0.5);
        // Example: fallDrop 10, width 8 and n01 0.5 give 2 + 1.2 + 0.24 + 0.7 = 4.14.
        return Math.clamp(2.0 + 0.12 * s.fallDrop + 0.03 * s.width + 1.4 * n01, 2.2, 4.5);
    }

    /** How strongly a column sits in a plunge pool below a fall, 0..1. */
    private static double poolStrength(RiverNetwork.Sample s) {
        // tail is 0 up to 1.8 blocks past the fall and 1 from 4.8 on. face is 1 when the level is
        // within 0.4 of plungeLevel and 0 from 2.2 above it.
        double tail = smoothstep((s.fallBehind - 1.8) / 3.0);
        double face = smoothstep((2.2 - (s.level - s.plungeLevel)) / 1.8);
        return tail * face;
    }

    /**
     * Where a river runs within 2.5 blocks of a contained lake's level, lowers the lake floor
     * toward the river's bed profile over about 4 blocks past the bank, so the two bodies join
     * without a step.
     */
    private double lakeFloorNearRiver(double lakeLevel, double base, RiverNetwork.Sample s) {
        if (s == null) return base;
        if (Math.abs(s.level - lakeLevel) >= 2.5) return base;
        double halfW = s.width * 0.5;
        double reach = halfW + 4.0;
        if (s.dist >= reach) return base;
        double near = 1.0 - smoothstep(s.dist / reach);
        // Dividing by at least 1 keeps very narrow channels from dividing by a near-zero
        // half-width.
        double u = Math.clamp(s.lateral / Math.max(halfW, 1.0), -1.0, 1.0);
        // The 0.15 floor keeps some bed depth right at the channel edges.
        double riverBed = s.level - s.depth * Math.max(0.15, 1.0 - u * u);
        // The result is never above base, so this can only lower the lake floor.
        if (riverBed >= base) return base; // channel sits above native bed — no relax
        return base + (riverBed - base) * near * 0.9;
    }

    /** Contained-lake bed material by climate, depth and patch noise. */
    private int lakeBedMaterial(double x, double z, double waterDepth) {
        double t = temperature(x, z), m = humidity(x, z), p = materialPatch(x, z);
        double deep = smoothstep((waterDepth - 3.5) / 4.0);
        TerrainField.VolcanoSample v = terrain.volcano(x, z);
        // Volcano proximity is checked before climate and overrides it.
        if (v != null && v.r01 < 2.2) return p > 0.2 ? BED_STONE : BED_GRAVEL; // near a volcano
        if (t < -0.25) // Cold lake: gravel shores, stony basins.
            return deep > 0.55 || p < -0.35 ? BED_STONE : (p > 0.4 ? BED_SAND : BED_GRAVEL);
        if (t > 0.35 && m < -0.1) // Hot, dry lake: sand, clay in deep patches, some gravel.
            return deep > 0.60 && p < -0.2 ? BED_CLAY : (p < -0.55 ? BED_GRAVEL : BED_SAND);
        if (m > 0.25) // Wet climate: mud, clay when deep, dirt margins.
            return p > 0.35 ? BED_MUD : (deep > 0.45 || p < -0.30 ? BED_CLAY : BED_DIRT);
        // Temperate default: sandy shallows, clay basins with gravel patches, dirt banks.
        if (waterDepth < 2.2 && p > 0.15) return BED_SAND;
        if (deep > 0.5) return (p > 0.25 ? BED_GRAVEL : BED_CLAY);
        if (p < -0.4) return BED_GRAVEL;
        if (p > 0.45) return BED_DIRT;
        return BED_CLAY;
    }

    public ColumnSample sampleColumn(double x, double z) {
        double base = terrain.height(x, z);
        double wx = warpedX(x, z), wz = warpedZ(x, z);

        double surface = base, water = Double.NaN;
        Kind kind = Kind.DRY;
        double flowX = 0, flowZ = 0;
        int speed = 0;
        int bedMat = BED_NONE;

        // The lake level is needed by the river branch below.
        LakeQuery lqEarly = queryLake(x, z, base);
        double lakeLevel = lqEarly.level;

        RiverNetwork.Sample s = network.query(wx, wz, RiverNetwork.MAX_INFLUENCE);
        if (s != null) {
            double halfW = s.width / 2.0;
            double pool01 = poolStrength(s); // ≈1 on a plunge pool, ≈0 elsewhere
            boolean plungePool = pool01 > 0.05;
            double widen = 1.0 + (poolWiden(s) - 1.0) * pool01; // = poolWiden on the pool, 1.0 elsewhere
            if (plungePool) halfW *= widen;
            double bank = s.level + 1.0; // bank shelf height beside the channel
            if (s.dist <= halfW) {
                double u = Math.clamp(s.lateral / halfW, -1.0, 1.0);
                // Asymmetric cross-section on bends.
                double bend = Math.clamp(-s.curvature * s.width * 3.0, -0.8, 0.8);
                double shape = (1.0 - u * u) * (1.0 + bend * u);
                double rough = bedNoise.fbm(x / 9.0, z / 9.0, 2, 2.0, 0.5)
                        * Math.min(0.9, 0.15 + s.depth * 0.18);
                // Plunge pool depth grows with the fall's drop and widening, capped at 8.
                double poolDepth = Math.min(8.0, 1.6 + s.fallDrop * 0.35 + widen);
                // The max keeps a pool at least as deep as the plain channel, even when poolDepth
                // is below s.depth.
                double chDepth = plungePool ? Math.max(s.depth, s.depth + (poolDepth - s.depth) * pool01) : s.depth;
                double bed = s.level - chDepth * shape + rough;
                if (s.mouth > 0.05) {
                    // Near the mouth, noisy bars raise the bed.
                    double barNoise = Math.max(0.0, bedNoise.fbm(x / 30.0, z / 30.0, 2, 2.0, 0.5) + 0.15);
                    bed += s.mouth * barNoise * (0.3 + 0.7 * u * u) * chDepth * 1.5;
                }
                // Point bars on the inside of wider bends, faded out on plunge pools.
                double barZone = (1.0 - pool01)
                        * smoothstep((-u * Math.signum(bend) - 0.45) / 0.45)
                        * smoothstep((Math.abs(bend) - 0.25) / 0.35)
                        * smoothstep((s.width - 6.0) / 4.0);
                bed += barZone * 0.6;
                // Where the river meets a lake at a similar level, pull the bed toward lower native ground.
                if (!Double.isNaN(lakeLevel) && Math.abs(s.level - lakeLevel) < 2.5 && base < lakeLevel + 2.0) {
                    double j = smoothstep((2.5 - Math.abs(s.level - lakeLevel)) / 2.5);
                    // This only lowers the bed toward native ground and never raises it.
                    if (base < bed) bed += (base - bed) * (0.25 + 0.55 * j);
                }
                // The channel never raises the ground.
                surface = Math.min(base, bed);
                // Falls run at full speed; other reaches scale with slope, damped at the mouth and on wide rivers.
                speed = s.isFall() ? 7 : (int) Math.round(7.0 * Math.min(1.0, Math.sqrt(s.slope / 0.12)));
                if (!s.isFall()) {
                    // A full mouth (1.0) scales speed to 0.15 of itself. A width of 42 or more
                    // removes a further 30%.
                    double calm = (1.0 - 0.85 * s.mouth)
                            * (1.0 - 0.3 * smoothstep((s.width - 16.0) / 26.0));
                    speed = (int) Math.round(speed * calm);
                }
                // Bed at or above the water line: a dry sand bar.
                if (surface >= s.level - 0.05) {
                    bedMat = BED_SAND;
                } else {
                    // River water, blended toward a nearby lake level.
                    water = s.level;
                    if (!Double.isNaN(lakeLevel) && Math.abs(s.level - lakeLevel) < 1.8) {
                        double j = smoothstep((1.8 - Math.abs(s.level - lakeLevel)) / 1.8);
                        // Example: equal levels give j = 1 and take the lake level. A gap just
                        // under 1.8 moves the water only 40% of the way.
                        water = s.level + (lakeLevel - s.level) * (0.4 + 0.6 * j);
                    }
                    kind = Kind.RIVER;
                    flowX = s.dirX;
                    flowZ = s.dirZ;
                    // Same mouth rule as kindAt, so both classify this column as OCEAN.
                    if (s.mouth > 0.3 && base < 59.0) {
                        kind = Kind.OCEAN;
                        water = TerrainField.SEA_LEVEL;
                        flowX = 0;
                        flowZ = 0;
                        speed = 0;
                    }
                    // Sand in shallow water, stone under fast flow, gravel otherwise.
                    double waterDepth = water - surface;
                    bedMat = waterDepth < 1.3 ? BED_SAND : (speed >= 6 ? BED_STONE : BED_GRAVEL);
                    if (s.mouth > 0.25) {
                        // Mouths get a mud/clay/sand patchwork.
                        double p = materialPatch(x, z);
                        bedMat = p > 0.35 ? BED_MUD : (p < -0.35 ? BED_CLAY : BED_SAND);
                    }
                    if (s.isFall()) {
                        // Dig the plunge below the fall.
                        double rim = 0.2 + 0.8 * (1.0 - u * u);
                        // The min only ever deepens the bed. Dig depth is at least 1.5 scaled by
                        // rim, which runs from 0.2 at the banks to 1.0 mid-channel.
                        surface = Math.min(surface, s.plungeLevel - Math.max(1.5, s.depth * 0.8) * rim);
                    }
                }
            } else {
                // Outside the channel: blend from the bank shelf into native ground across the valley.
                double t = smoothstep((s.dist - halfW) / (s.valleyRadius - halfW));
                surface = Math.min(base, bank + 0.5 + (base - bank - 0.5) * t);
                // Beside a channel above sea level, raise low ground near the waterline toward the
                // bank shelf, blended out with distance; never on lakebeds.
                boolean lakebed = !Double.isNaN(lakeLevel) && base < lakeLevel - 0.2;
                boolean nearWaterline = base > s.level - 3.0;
                // Requiring a level above 63.5 keeps this bank raise away from sea-level channels.
                if (s.level > 63.5 && !lakebed && nearWaterline) {
                    double bankZone = 2.5 + s.width * 0.25; // blend span past the channel edge
                    double u = smoothstep((s.dist - halfW) / bankZone);
                    double support = bank + 0.2 + (surface - bank - 0.2) * u;
                    // This raise can lift the surface above native height, but only within
                    // bankZone of a channel that sits above sea level.
                    surface = Math.max(surface, support);
                }
            }
        }

        // Contained lake: the body fills columns that sit below the lake plane.
        double lakeCover = lqEarly.cover;
        boolean lakeContained = lqEarly.inside;
        if (lakeContained) {
            // The adjusted floor is never above base, so this can only deepen the column.
            double lakeFloor = lakeFloorNearRiver(lakeLevel, base, s);
            if (lakeFloor < surface) surface = lakeFloor;
            // Columns right beside a river at the lake's level are kept below the lake surface.
            if (s != null && s.dist <= s.width * 0.5 + 2.0
                    && Math.abs(s.level - lakeLevel) < 2.0
                    && surface < lakeLevel + 0.6 && surface >= lakeLevel - 0.15) {
                // Keeps at least 1.15 blocks of lake water over these bank columns.
                surface = Math.min(surface, lakeLevel - 1.15);
            }
            double lakeFloorProbe = Math.min(base, surface);
            if (lakeFloorProbe < lakeLevel - 0.08) {
                // River channel columns stay river unless the lake is deep over them and
                // close to the river's level; everything else takes the lake water.
                boolean inChannel = kind == Kind.RIVER && s != null && s.dist <= s.width * 0.5;
                boolean drownChannel = false;
                if (inChannel) {
                    double lakeDepth = lakeLevel - lakeFloorProbe;
                    drownChannel = lakeCover > 0.55
                            && lakeDepth > s.depth + 1.2
                            && Math.abs(s.level - lakeLevel) < 1.25;
                }
                if (!inChannel || drownChannel) {
                    // Water already set by a non-river path, such as a mouth at 63, keeps the
                    // higher of the two levels. River water is replaced by the lake level.
                    water = kind != Kind.RIVER && !Double.isNaN(water)
                            ? Math.max(water, lakeLevel) : lakeLevel;
                    if (kind == Kind.RIVER && Math.abs(water - lakeLevel) < 1.2)
                        water = lakeLevel;
                    kind = Kind.LAKE;
                    flowX = 0;
                    flowZ = 0;
                    speed = 0;
                    // Lake bed material depends on the final water depth, so it must follow the
                    // floor adjustments above.
                    bedMat = lakeBedMaterial(x, z, water - surface);
                }
            }
        }

        // Anything below sea level is flooded to sea level.
        if (surface < TerrainField.SEA_LEVEL && (Double.isNaN(water) || water < TerrainField.SEA_LEVEL)) {
            water = TerrainField.SEA_LEVEL;
            if (kind == Kind.DRY) kind = Kind.OCEAN;
        }

        // River water just above sea level over a bed below it is eased toward sea level.
        if (kind == Kind.RIVER && surface < 62.95
                && !Double.isNaN(water) && water > TerrainField.SEA_LEVEL
                && water < 63.55) {
            // Example: water at 63.5 becomes 63 + 0.5 × 0.35 = 63.175.
            water = TerrainField.SEA_LEVEL + (water - TerrainField.SEA_LEVEL) * 0.35;
        }

        // Live volcano craters pool lava on dry columns below the lava level.
        double lava = Double.NaN;
        // Lava is considered only on columns with no water that sit above sea level, so a column
        // never holds both.
        if (Double.isNaN(water) && surface > TerrainField.SEA_LEVEL) {
            TerrainField.VolcanoSample v = terrain.volcano(x, z);
            if (v != null && !v.recovering() && v.inCrater() && surface < v.lavaY) {
                lava = v.lavaY;
            }
        }
        return new ColumnSample(surface, water, kind, flowX, flowZ, speed, bedMat, lava);
    }
}
