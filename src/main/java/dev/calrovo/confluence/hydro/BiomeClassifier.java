/*
 * Assigns each world column a biome by reading continuous fields from HydroWorld, then picks the
 * surface and subsurface blocks for that biome. classifyRaw runs a fixed priority cascade: water
 * kinds, oceans, volcano rings, special patches, shores, the mountain belt and badlands, and
 * finally the tempBand/moistBand table lookups refined by variant. classify and mixTrees call
 * classifyRaw again at offset points to soften or mix boundaries, and they use blendHalfWidth and
 * wooded to decide when a neighbour may replace the home biome. topAt, top and under map a biome
 * to Surface blocks, mostly by thresholding the patch value. The enum keeps no mutable state of
 * its own, so any method can be called in any order.
 */
package dev.calrovo.confluence.hydro;

/**
 * Classifies a column into a biome from the world's continuous fields
 * (height, temperature, moisture, continentalness, ruggedness and the
 * special field). River and lake channels always win, then oceans by depth
 * and temperature, volcano rings, special patches, shores, the mountain belt,
 * badlands, and finally the temperature x moisture band tables.
 */
public enum BiomeClassifier {

    DEEP_OCEAN, OCEAN, DEEP_FROZEN_OCEAN, FROZEN_OCEAN, DEEP_COLD_OCEAN, COLD_OCEAN,
    DEEP_LUKEWARM_OCEAN, LUKEWARM_OCEAN, WARM_OCEAN, VOLCANIC_OCEAN,
    SCALDING_OCEAN,
    MUSHROOM_FIELDS, BEACH, SNOWY_BEACH, STONY_SHORE, RIVER, LAKE,
    PLAINS, SUNFLOWER_PLAINS,
    FOREST, FLOWER_FOREST, BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST, DARK_FOREST, SWAMP,
    MANGROVE_SWAMP, JUNGLE, SPARSE_JUNGLE, BAMBOO_JUNGLE, SAVANNA, SAVANNA_PLATEAU,
    WINDSWEPT_SAVANNA,
    DESERT, BADLANDS, WOODED_BADLANDS, ERODED_BADLANDS, REDROCK_DESERT, DUNE_SEA,
    SALT_FLAT,
    SCRUBLAND, STEPPE, MOORLAND, MUSKEG, CLOUD_FOREST,
    ALPINE_TUNDRA, CALDERA_WOODS, VOLCANO, LAVA_FIELDS, VOLCANIC_WASTES,
    DORMANT_VOLCANO, SCORED_LANDS, ASHEN_MEADOW,
    TAIGA, OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA, SNOWY_PLAINS, SNOWY_TAIGA,
    ICE_SPIKES, MEADOW, HIGHLANDS, CHERRY_GROVE, WINDSWEPT_HILLS, WINDSWEPT_FOREST,
    WINDSWEPT_GRAVELLY_HILLS, GROVE, SNOWY_SLOPES,
    STONY_PEAKS, JAGGED_PEAKS, FROZEN_PEAKS,
    DRIPSTONE_CAVES, LUSH_CAVES, DEEP_DARK;

    // Distance of the first, far probe used to find a neighbouring biome when blending.
    private static final int MAX_BLEND = 72;

    /**
     * Half-width in blocks of the boundary blend zone. classify uses it as the re-probe reach, and
     * a value of 0 marks a hard edge that is never blended in either direction.
     */
    public int blendHalfWidth() {
        return switch (this) {
            // Broad biomes get 96, which is more than MAX_BLEND, so a pair of them keeps the far
            // probe result without a re-probe.
            case PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST, JUNGLE,
                 SPARSE_JUNGLE, SAVANNA, SAVANNA_PLATEAU, DESERT, REDROCK_DESERT,
                 DUNE_SEA, SCRUBLAND, STEPPE, MOORLAND, TAIGA, SNOWY_PLAINS,
                 SNOWY_TAIGA, HIGHLANDS -> 96;
            // Shore strips are narrow, so any pair involving a shore re-probes at most 8 blocks
            // out.
            case BEACH, SNOWY_BEACH, STONY_SHORE -> 8;
            case SUNFLOWER_PLAINS, FLOWER_FOREST, OLD_GROWTH_BIRCH_FOREST,
                 BAMBOO_JUNGLE, ERODED_BADLANDS, SALT_FLAT, MUSKEG,
                 SCORED_LANDS, ASHEN_MEADOW, OLD_GROWTH_PINE_TAIGA,
                 OLD_GROWTH_SPRUCE_TAIGA, ICE_SPIKES, CHERRY_GROVE -> 16;
            case DEEP_OCEAN, OCEAN, DEEP_FROZEN_OCEAN, FROZEN_OCEAN, DEEP_COLD_OCEAN,
                 COLD_OCEAN, DEEP_LUKEWARM_OCEAN, LUKEWARM_OCEAN, WARM_OCEAN, VOLCANIC_OCEAN, SCALDING_OCEAN,
                 MUSHROOM_FIELDS, RIVER, LAKE -> 0; // water and exclusives: hard edges, never blended
            // Every biome not listed, such as MEADOW or SWAMP, gets 34.
            default -> 34;
        };
    }

    /**
     * The biome at a column with blended boundaries: a jittered neighbour is
     * probed and its biome taken when both sides allow blending. Biomes with
     * zero blend width pass through unchanged.
     */
    public static BiomeClassifier classify(HydroWorld w, double x, double z) {
        BiomeClassifier raw = classifyRaw(w, x, z);
        int rw = raw.blendHalfWidth();
        // A hard-edged home biome returns before any probe is made, so water columns are never
        // replaced by land.
        if (rw == 0) return raw;
        // Dither scales the probe reach so boundaries become irregular lobes.
        double reach = 1.0 + 0.55 * w.materialDither(snapEven(x), snapEven(z));
        // The jitter vector, scaled by reach, sets both the direction and the length of the probe;
        // the offset is jitter times reach times the probe distance.
        double jx = w.blendJitterX(x, z) * reach;
        double jz = w.blendJitterZ(x, z) * reach;
        // First probe at the full MAX_BLEND distance.
        BiomeClassifier cand = classifyRaw(w, x + jx * MAX_BLEND, z + jz * MAX_BLEND);
        // The same biome at the probe means no boundary lies in that direction.
        if (cand == raw) return raw;
        int cw = cand.blendHalfWidth();
        // A hard-edged neighbour never bleeds onto land, for example forest next to a river stays
        // forest.
        if (cw == 0) return raw;
        // Example: raw FOREST (96) and cand BEACH (8) give half 8, so the beach wins only if a
        // probe 8 jittered blocks away still finds it. Two 96-wide biomes give half 96, which is
        // not below 72, so the far probe result stands.
        int half = Math.min(rw, cw);
        if (half < MAX_BLEND) {                              // narrower pair: re-probe at the
            cand = classifyRaw(w, x + jx * half, z + jz * half);   // smaller reach
            // The closer probe can land back on the home biome or on a hard-edged one; either case
            // keeps raw.
            if (cand == raw || cand.blendHalfWidth() == 0) return raw;
        }
        // Both biomes must be wooded, so this clumping only affects tree cover transitions.
        if (wooded(raw) && wooded(cand)) {
            // Between two wooded biomes, keep the home biome where the dither is negative.
            double clump = w.materialDither(snapEven(x), snapEven(z));
            if (clump < 0.0) return raw;
        }
        return cand;
    }

    /** Swaps a wooded biome for a wooded neighbour sampled at a hashed angle and
     *  48-96 block distance per 8-block cell, on half of those cells. */
    public static BiomeClassifier mixTrees(HydroWorld w, double x, double z,
                                           BiomeClassifier home) {
        // Only wooded home biomes take part; every other biome returns unchanged.
        if (!wooded(home)) return home;
        final int G = 8;
        // floor keeps negative coordinates in the correct cell: x = -1 gives bx = -1, not 0.
        int bx = (int) Math.floor(x / G);
        int bz = (int) Math.floor(z / G);
        // Every column in one 8x8 cell hashes the same h, so the angle, distance and accept bit
        // are constant across the cell.
        long h = bx * 0x9E3779B97F4A7C15L ^ bz * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L;
        // The low 16 bits map to an angle in [0, 2π).
        double ang = (h & 0xFFFFL) * (2.0 * Math.PI / 65536.0);
        // Bits 16-23 map to a distance from 48 (byte 0) to 96 (byte 255).
        double dist = 48 + 48 * ((h >>> 16 & 0xFFL) / 255.0);
        // The neighbour comes from classifyRaw, not classify, so it is the unblended biome.
        BiomeClassifier n = classifyRaw(w, x + Math.cos(ang) * dist, z + Math.sin(ang) * dist);
        // The swap needs a different, wooded, blendable neighbour.
        if (n == home || !wooded(n) || n.blendHalfWidth() == 0) return home;
        // Bit 24 accepts the swap on half of the qualifying cells and keeps home on the rest.
        return (h >>> 24 & 1L) == 0 ? n : home;
    }

    /**
     * Biomes with tree cover; classify and mixTrees only exchange two members of this set.
     */
    private static boolean wooded(BiomeClassifier b) {
        return switch (b) {
            case FOREST, FLOWER_FOREST, BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST,
                 DARK_FOREST, JUNGLE, SPARSE_JUNGLE, BAMBOO_JUNGLE, SAVANNA,
                 WOODED_BADLANDS, CLOUD_FOREST, CALDERA_WOODS,
                 TAIGA,
                 OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA,
                 SNOWY_TAIGA, CHERRY_GROVE, WINDSWEPT_FOREST, GROVE -> true;
            default -> false;
        };
    }

    /** Snap down to an even coordinate so the dither stays constant over 2-block cells. */
    private static double snapEven(double v) {
        // Example: 3.7 snaps to 2 and -0.5 snaps to -2, so cells are [2,4) and [-2,0).
        return Math.floor(v * 0.5) * 2.0;
    }

    /** The raw biome at a column, without boundary blending. */
    public static BiomeClassifier classifyRaw(HydroWorld w, double x, double z) {
        // The hydrology kind is checked before height, so river and lake channels override every
        // terrain rule below.
        HydroWorld.Kind kind = w.kindAt(x, z);
        if (kind == HydroWorld.Kind.RIVER) return RIVER;
        if (kind == HydroWorld.Kind.LAKE) return LAKE;

        double h = w.terrain.height(x, z);
        double t = w.temperature(x, z);

        // The volcano sample is fetched once and reused by the ocean heat test and the land rings.
        // Null means no volcano influence here.
        TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
        if (h <= TerrainField.SEA_LEVEL) { // at or below sea level: ocean family, staged by depth and temperature
            // Heat above 0.16 gives scalding ocean, and heat in (0.12, 0.16] gives volcanic ocean.
            // Cooler water falls through to the ordinary ocean choice.
            if (v != null) {
                double heat = v.oceanHeat();
                if (heat > 0.16) return SCALDING_OCEAN;
                if (heat > 0.12) return VOLCANIC_OCEAN;
            }
            // Deep means the terrain lies below y 48.
            boolean deep = h < 48;
            if (t < -0.55) return deep ? DEEP_FROZEN_OCEAN : FROZEN_OCEAN;
            if (t < -0.20) return deep ? DEEP_COLD_OCEAN : COLD_OCEAN;
            // Warm ocean only occurs in shallow water; for example, t = 0.7 over deep floor falls
            // to the next line and becomes DEEP_LUKEWARM_OCEAN.
            if (t > 0.60 && !deep) return WARM_OCEAN;
            if (t > 0.25) return deep ? DEEP_LUKEWARM_OCEAN : LUKEWARM_OCEAN;
            return deep ? DEEP_OCEAN : OCEAN;
        }

        // Volcano rings by normalised radius r01.
        if (v != null) {
            // The recovering flag picks the dormant ring set. r01 at or above 1.64 falls through
            // to normal classification.
            if (v.recovering()) {
                if (v.r01 < 1.02) return DORMANT_VOLCANO;
                if (v.r01 < 1.30) return SCORED_LANDS;
                if (v.r01 < 1.64) return ASHEN_MEADOW;
            } else {
                if (v.r01 < 1.02) return VOLCANO;
                if (v.r01 < 1.30) return LAVA_FIELDS;
                if (v.r01 < 1.64) return VOLCANIC_WASTES;
            }
        }
        double c = w.terrain.continentalness(x, z);
        double sp = w.special(x, z);
        double rugged = w.terrain.ruggedness(x, z);
        // The lapse applies only above y 70: h = 170 lowers t by 0.16.
        double tl = t - 0.0016 * Math.max(0, h - 70); // cool with altitude
        // Moisture is computed with the continentalness value just sampled.
        double mo = w.terrain.moisture(x, z, c);
        double arid = w.aridProvince(x, z);

        // Checked before shores, so a mushroom patch on the coast is never turned into beach.
        if (c < -0.16 && sp > 0.68) return MUSHROOM_FIELDS;

        // Geothermal woods need height above 78 and a moderate lapse temperature band.
        if (w.geothermal(x, z) > 0.45 && h > 78
            && tl > -0.62 && tl < 0.24 && mo > -0.30) return CALDERA_WOODS;

        // Shorelines: bold headlands and rough coasts are stony; dry or cool strands
        // become beaches; warm wet strands fall through to the inland rules.
        if (w.terrain.onOceanStrand(x, z, h)) {
            // Bold coast and cove values are sampled once and shared by the headland and
            // rough-strand tests.
            double boldC = w.terrain.boldCoast(x, z);
            double coveC = w.terrain.coastCove(x, z);
            if (boldC > 0.48 && coveC < 0.42) { // headlands: rock in either climate
                return STONY_SHORE;
            }
            // Coarse coastal grain on rugged ground also gives rock.
            if (w.terrain.coastGrain(x, z) > 0.72 && rugged > 0.95) {
                return STONY_SHORE;
            }
            // Strands that are dry or below zero lapse temperature become beaches. A warm strand
            // with mo ≥ 0.38 falls through to the inland rules.
            if (mo < 0.38 || tl < 0.0) {
                if (tl < -0.5) return SNOWY_BEACH;
                return (rugged > 1.10 && boldC > 0.28 && coveC < 0.35) ? STONY_SHORE : BEACH;
            }
        }

        // Mountain belt: banded by altitude against a temperature- and
        // moisture-dependent snowline.
        if (h > 225) {
            // The snowline uses raw t, not the lapse temperature. Example: t = 0 and mo = 0 gives
            // 255, t = 1 gives 400, and t = -1 gives 110, which puts the whole belt above the
            // snowline.
            double snowline = 255 + 145 * Math.clamp(t, -1.0, 1.0) - 20 * mo;
            // The mountain style value decides between jagged and frozen peaks at the top.
            boolean sharp = w.terrain.mountainStyle(x, z) > 0.10;
            if (h > 330) {
                if (h <= snowline) return STONY_PEAKS; // below the cap: bare rock
                return sharp ? JAGGED_PEAKS : FROZEN_PEAKS;
            }
            // From here the tests run in priority order, so a column above the snowline is snowy
            // slopes whatever its moisture or special value.
            if (h > snowline) return SNOWY_SLOPES;
            // Moist ground within 45 blocks below the snowline becomes a grove band.
            if (mo > 0 && h > snowline - 45) return GROVE;
            if (sp > 0.75 && t > 0 && t < 0.5 && mo > -0.1) return CHERRY_GROVE;
            // Hot mountains split on moisture before any tundra test.
            if (t > 0.45) return mo < -0.15 ? STONY_PEAKS : SAVANNA_PLATEAU;
            if (mo < -0.42) return (rugged > 1.12 && sp > 0.58) ? WINDSWEPT_GRAVELLY_HILLS : WINDSWEPT_HILLS;
            // Cold lapse temperature or rough ground gives tundra before the meadow tests.
            if (tl < -0.30 || (rugged > 1.02))
                return ALPINE_TUNDRA;
            if (mo > 0.25) return sharp ? WINDSWEPT_FOREST : MEADOW;
            // Moisture in (0, 0.25] gives meadow; zero or dry ground gives tundra.
            return mo > 0.0 ? MEADOW : ALPINE_TUNDRA;
        }

        // Badlands: plateau ground that is hot and dry.
        boolean badlands = w.terrain.plateauness(x, z) > 0.50 && tl > 0.26 && mo < 0.05;
        if (badlands) {
            if (sp > 0.70) return ERODED_BADLANDS;
            if (mo > -0.20 && sp > 0.45) return WOODED_BADLANDS;
            return BADLANDS;
        }

        // Temperature x moisture table.
        int ti = tempBand(tl);
        int mi = moistBand(mo);

        // Hilly ground uses the hill table.
        if ((h > 130 && rugged > 0.80) || h > 150) {
            return variant(HILL[ti][mi], w, x, z, sp, tl, mo, h, rugged, arid);
        }
        // Wet lowland: near sea level or just above a nearby lake level.
        boolean lowWet = h < 72;
        // NaN lake level means no lake is nearby; otherwise a column up to 2 blocks above that
        // level counts as wet lowland.
        if (!lowWet) { double ll = w.network.lakeLevelSmooth(x, z);
            lowWet = !Double.isNaN(ll) && h < ll + 2.0; }
        // Wet lowland is split into swamp types by the lapse temperature, warmest first.
        if (lowWet && mo > 0.30) {
            if (tl > 0.35) return MANGROVE_SWAMP;
            if (tl > -0.20) return SWAMP;
            // Cold wet lowlands.
            return MUSKEG;
        }
        return variant(LOWLAND[ti][mi], w, x, z, sp, tl, mo, h, rugged, arid);
    }

    /** Material patch value: coarse patch field plus fine per-block dither. */
    private static double patch(HydroWorld w, double x, double z) {
        // patch sums the coarse and fine terms, so its range is wider than either term alone.
        return w.materialPatch(x, z) + w.materialDither(x, z);
    }

    /** Rock dress for peaks: cobblestone and gravel pockets from the patch value
     *  (widened by {@code harsh}), otherwise a stone type picked by lithology. */
    private static Surface peakRock(HydroWorld w, double x, double z, double harsh) {
        // harsh lowers the cobble threshold and raises the gravel threshold. Example: harsh 0.22
        // gives cobble above 0.52 and gravel below -0.56.
        double lith = w.lithology(x, z);
        double p = patch(w, x, z);
        // Pocket tests come before the lithology tests, so scree and gravel override the stone
        // type.
        if (p > 0.74 - harsh) return Surface.COBBLESTONE;   // scree
        if (p < -0.78 + harsh) return Surface.GRAVEL;
        if (lith > 0.62) return Surface.GRANITE;
        if (lith > 0.34) return Surface.ANDESITE;
        if (lith < -0.66) return Surface.DIORITE;
        if (lith < -0.40) return Surface.TUFF;
        return Surface.STONE;
    }

    /** Surface block at a specific column, varied by the material patch field;
     *  biomes without a patch rule use {@link #top()}. */
    public Surface topAt(HydroWorld w, double x, double z) {
        // In each case the ternary tests are checked in order, so the first matching threshold
        // picks the block.
        return switch (this) {
            case BEACH -> {
                double p = patch(w, x, z);
                double g = w.terrain.coastGrain(x, z);
                double t = w.temperature(x, z);
                // Coarse coastal grain gives gravel first. Cold widens the gravel range: t = -0.6
                // lowers the threshold to 0.42 - 0.33 = 0.09.
                yield g > 0.62 && p > -0.05 ? Surface.GRAVEL
                    : p > 0.42 - 0.55 * Math.clamp(-t, 0.0, 0.6) ? Surface.GRAVEL
                    : p < -0.48 ? Surface.COARSE_DIRT
                    : p < -0.22 && g > 0.45 ? Surface.STONE : Surface.SAND;
            }
            case SNOWY_BEACH -> {
                double p = patch(w, x, z);
                yield p > 0.40 ? Surface.GRAVEL
                    : p < -0.45 ? Surface.COARSE_DIRT : Surface.SNOW;
            }
            case STONY_SHORE -> {
                double p = patch(w, x, z);
                yield p > 0.52 ? Surface.GRAVEL
                    : p < -0.60 ? Surface.COBBLESTONE
                    : p < -0.30 ? Surface.ANDESITE : Surface.STONE;
            }
            case REDROCK_DESERT -> {
                double p = patch(w, x, z);
                yield p > 0.55 ? Surface.TERRACOTTA : p < -0.72 ? Surface.STONE : Surface.RED_SAND;
            }
            // Only the lowest patch values expose mud through the salt.
            case SALT_FLAT -> patch(w, x, z) < -0.85 ? Surface.MUD : Surface.SALT;
            case SCRUBLAND -> {
                double p = patch(w, x, z);
                yield p > 0.45 ? Surface.SAND : p < -0.55 ? Surface.GRASS : Surface.COARSE_DIRT;
            }
            case STEPPE -> {
                double p = patch(w, x, z);
                yield p > 0.78 ? Surface.COARSE_DIRT
                    : p < -0.80 ? Surface.GRAVEL : Surface.GRASS;
            }
            case MOORLAND -> {
                double p = patch(w, x, z);
                yield p > 0.58 ? Surface.PEAT
                    : p < -0.70 ? Surface.GRAVEL : Surface.GRASS;
            }
            case MUSKEG -> {
                double p = patch(w, x, z);
                yield p > 0.30 ? Surface.PEAT
                    : p < -0.55 ? Surface.MUD : Surface.GRASS;
            }
            case CLOUD_FOREST -> {
                double p = patch(w, x, z);
                yield p > 0.62 ? Surface.MOSS : p < -0.72 ? Surface.PODZOL : Surface.GRASS;
            }
            case ALPINE_TUNDRA -> {
                double p = patch(w, x, z);
                yield p > 0.60 ? Surface.STONE
                    : p > 0.10 ? Surface.GRAVEL : p < -0.62 ? Surface.DIRT : Surface.GRASS;
            }
            case CALDERA_WOODS -> {
                double p = patch(w, x, z);
                yield p > 0.72 ? Surface.DIORITE
                    : p > 0.40 ? Surface.ANDESITE
                    : p > 0.26 ? Surface.STONE
                    : p < -0.66 ? Surface.DIRT
                    : p < -0.50 ? Surface.GRAVEL : Surface.GRASS;
            }
            case VOLCANO -> {
                // Breached flanks turn to basalt, with magma where the breach is strongest.
                TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
                // A breach above 0.45 gives basalt; above 0.80, with patch above -0.3, it gives
                // magma. This check runs before the plain patch bands.
                if (v != null && v.breachT > 0.45) yield v.breachT > 0.80
                        && patch(w, x, z) > -0.3 ? Surface.MAGMA : Surface.BASALT;
                double p = patch(w, x, z);
                yield p > 0.55 ? Surface.GRAVEL
                    : p < -0.35 ? Surface.BASALT : Surface.BLACKSTONE;
            }
            case LAVA_FIELDS -> {
                double p = patch(w, x, z);
                yield p > 0.62 ? Surface.MAGMA
                    : p < -0.55 ? Surface.BLACKSTONE
                    : p > 0.25 ? Surface.GRAVEL
                    : p < -0.20 ? Surface.DIRT : Surface.BASALT;
            }
            case VOLCANIC_WASTES -> {
                double p = patch(w, x, z);
                yield p > 0.50 ? Surface.GRASS
                    : p > 0.15 ? Surface.DIRT
                    : p < -0.55 ? Surface.NETHERRACK
                    : p < -0.25 ? Surface.GRAVEL
                    : p < -0.05 ? Surface.BASALT : Surface.TUFF;
            }
            case DORMANT_VOLCANO -> {
                double p = patch(w, x, z);
                yield p > 0.55 ? Surface.GRASS
                    : p > 0.25 ? Surface.DIRT
                    : p < -0.45 ? Surface.OBSIDIAN
                    : p < -0.10 ? Surface.BASALT : Surface.BLACKSTONE;
            }
            case SCORED_LANDS -> {
                // Grass and dirt spread further with distance from the crater (recovery).
                TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
                // With no sample, a radius of 1.2 is assumed, which lies inside this ring.
                double r = v != null ? v.r01 : 1.2;
                // Recovery runs from 0 at the inner edge (1.02) to 1 at the outer edge (1.30).
                // Example: r = 1.16 gives 0.5, so the grass threshold is 0.35 - 0.225 = 0.125.
                double recovery = Math.clamp((r - 1.02) / 0.28, 0.0, 1.0);
                double p = patch(w, x, z);
                // As recovery rises, the grass and dirt thresholds drop, so more of the patch
                // range reads as vegetation.
                yield p > 0.35 - 0.45 * recovery ? Surface.GRASS
                    : p > 0.05 - 0.25 * recovery ? Surface.DIRT
                    : p < -0.25 ? Surface.BASALT
                    : p > -0.20 ? Surface.BLACKSTONE : Surface.OBSIDIAN;
            }
            case ASHEN_MEADOW -> {
                // Ash residue (tuff, gravel) thins out as recovery grows outward.
                TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
                double r = v != null ? v.r01 : 1.5;
                // Recovery spans the 1.30 to 1.64 ring; r = 1.47 gives 0.5.
                double recovery = Math.clamp((r - 1.30) / 0.34, 0.0, 1.0);
                double p = patch(w, x, z);
                // The tuff threshold moves from -0.20 at the inner edge to -0.55 at the outer
                // edge.
                yield p < -0.55 + 0.35 * (1.0 - recovery) ? Surface.TUFF
                    : p < -0.25 + 0.20 * (1.0 - recovery) ? Surface.GRAVEL
                    : p > 0.70 - 0.15 * recovery ? Surface.DIRT : Surface.GRASS;
            }
            case WINDSWEPT_GRAVELLY_HILLS -> {
                double p = patch(w, x, z);
                yield p > 0.45 ? Surface.STONE
                    : p < -0.62 ? Surface.COBBLESTONE : Surface.GRAVEL;
            }
            case GROVE -> {
                double p = patch(w, x, z);
                yield p > 0.72 ? Surface.STONE
                    : p > 0.55 ? Surface.GRAVEL
                    : p < -0.68 ? Surface.PODZOL : Surface.GRASS;
            }
            case SNOWY_SLOPES -> {
                double p = patch(w, x, z);
                // Only the highest patch values show rock, with slightly widened pockets.
                yield p > 0.80 ? peakRock(w, x, z, 0.10)
                    : p > 0.66 ? Surface.GRAVEL : Surface.SNOW;
            }
            case STONY_PEAKS -> peakRock(w, x, z, 0.0);
            case JAGGED_PEAKS -> peakRock(w, x, z, 0.22);
            case FROZEN_PEAKS -> {
                // Mostly snow; rock shows through only on the highest patch values.
                double p = patch(w, x, z);
                // The rare exposed rock uses the widest pocket setting, 0.25.
                yield p > 0.86 ? peakRock(w, x, z, 0.25) : Surface.SNOW;
            }
            // Biomes without a patch rule take their fixed top block.
            default -> top();
        };
    }

    /**
     * Block kinds returned by top, topAt, under and peakRock.
     */
    public enum Surface {
        GRASS, DIRT, SAND, RED_SAND, TERRACOTTA, GRAVEL, STONE, SNOW, MUD, MYCELIUM,
        PODZOL, BASALT, BLACKSTONE, TUFF, NETHERRACK, MAGMA, OBSIDIAN, SALT, ANDESITE,
        DIORITE, GRANITE, COBBLESTONE, COARSE_DIRT, PEAT, MOSS
    }

    /** Typical surface block of the biome. */
    public Surface top() {
        return switch (this) {
            case MUSHROOM_FIELDS -> Surface.MYCELIUM;
            case BEACH, DESERT, DUNE_SEA -> Surface.SAND;
            case SNOWY_BEACH -> Surface.SNOW;
            case BADLANDS, WOODED_BADLANDS, ERODED_BADLANDS -> Surface.RED_SAND;
            case REDROCK_DESERT -> Surface.RED_SAND;
            case STONY_SHORE, STONY_PEAKS, JAGGED_PEAKS -> Surface.STONE;
            case ALPINE_TUNDRA -> Surface.GRAVEL;
            case MANGROVE_SWAMP -> Surface.MUD;
            case SALT_FLAT -> Surface.SALT;
            case SCRUBLAND -> Surface.COARSE_DIRT;
            case MOORLAND, MUSKEG -> Surface.PEAT;
            case VOLCANO, DORMANT_VOLCANO -> Surface.BLACKSTONE;
            case LAVA_FIELDS -> Surface.BASALT;
            case VOLCANIC_WASTES -> Surface.TUFF;
            case SCORED_LANDS -> Surface.OBSIDIAN;
            case ASHEN_MEADOW -> Surface.GRASS;
            case OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA -> Surface.PODZOL;
            case ICE_SPIKES, SNOWY_SLOPES, FROZEN_PEAKS -> Surface.SNOW;
            case WINDSWEPT_GRAVELLY_HILLS -> Surface.GRAVEL;
            default -> Surface.GRASS;
        };
    }

    /** The block beneath the surface for this biome. */
    public Surface under() {
        // Subsurface block; there is no per-column variation.
        return switch (this) {
            case BEACH, SNOWY_BEACH, DESERT, DUNE_SEA -> Surface.SAND;
            case BADLANDS, WOODED_BADLANDS, ERODED_BADLANDS, REDROCK_DESERT, SALT_FLAT -> Surface.TERRACOTTA;
            case STONY_SHORE, ALPINE_TUNDRA, CALDERA_WOODS,
                 SNOWY_SLOPES, STONY_PEAKS, JAGGED_PEAKS, FROZEN_PEAKS -> Surface.STONE;
            case SCRUBLAND -> Surface.COARSE_DIRT;
            case MOORLAND, MUSKEG -> Surface.PEAT;
            case MANGROVE_SWAMP -> Surface.MUD;
            case VOLCANO, LAVA_FIELDS, DORMANT_VOLCANO -> Surface.BASALT;
            case VOLCANIC_WASTES -> Surface.TUFF;
            case SCORED_LANDS -> Surface.OBSIDIAN;
            case ASHEN_MEADOW -> Surface.DIRT;
            case WINDSWEPT_GRAVELLY_HILLS -> Surface.GRAVEL;
            default -> Surface.DIRT;
        };
    }

    /**
     * This set includes REDROCK_DESERT, although classifyRaw only produces that biome through the
     * desert variant.
     */
    public boolean badlands() { return this == BADLANDS || this == ERODED_BADLANDS
        || this == WOODED_BADLANDS || this == REDROCK_DESERT; }
    /**
     * ASHEN_MEADOW and the heated ocean biomes are not in this set.
     */
    public boolean volcanic() { return this == VOLCANO || this == LAVA_FIELDS
        || this == VOLCANIC_WASTES || this == DORMANT_VOLCANO || this == SCORED_LANDS; }

    /** Terracotta stripe band (0-5) for a block y, constant over 3-block layers. */
    public static int terracottaBand(int y) {
        int blocks = 3;
        // floorDiv groups y = 0..2 into layer 0 and y = -1 into layer -1, so stripes stay 3 blocks
        // thick below zero.
        int layer = Math.floorDiv(y, blocks);
        // A multiply-xorshift mix of the layer index gives each layer an independent roll.
        long r = layer * 0x9E3779B97F4A7C15L;
        r ^= r >>> 29;
        r *= 0xBF58476D1CE4E5B9L;
        r ^= r >>> 27;
        r *= 0x94D049BB133111EBL;
        // The unsigned shift keeps r nonnegative, so the remainder is always in 0..9.
        int roll = (int) ((r >>> 33) % 10);   // weights 4/2/1/1/1/1 out of 10
        return switch (roll) {
            case 0, 1, 2, 3 -> 0;
            case 4, 5 -> 1;
            case 6 -> 2;
            case 7 -> 3;
            case 8 -> 4;
            default -> 5;
        };
    }

    // ---- temperature and moisture band cutoffs and tables --------------------
    private static int tempBand(double tl) {
        // Seven bands from cold (0) to hot (6). Example: tl = 0.2 gives band 4.
        if (tl < -0.62) return 0;
        if (tl < -0.34) return 1;
        if (tl < -0.08) return 2;
        if (tl < 0.16) return 3;
        if (tl < 0.40) return 4;
        if (tl < 0.62) return 5;
        return 6;
    }
    /**
     * Seven bands from dry (0) to wet (6). Example: mo = 0.0 gives band 3.
     */
    private static int moistBand(double mo) {
        if (mo < -0.55) return 0;
        if (mo < -0.34) return 1;
        if (mo < -0.15) return 2;
        if (mo < 0.10) return 3;
        if (mo < 0.32) return 4;
        if (mo < 0.55) return 5;
        return 6;
    }

    // Rows: temperature band (cold to hot); columns: moisture band (dry to wet).
    private static final BiomeClassifier[][] LOWLAND = {
        { SNOWY_PLAINS,   SNOWY_PLAINS,   SNOWY_PLAINS,   SNOWY_PLAINS, SNOWY_TAIGA, SNOWY_TAIGA, MUSKEG },
        { SNOWY_PLAINS,   STEPPE,         TAIGA,          TAIGA,        TAIGA,       TAIGA,        MUSKEG },
        { PLAINS,         STEPPE,         PLAINS,         FOREST,       FOREST,       MOORLAND, MOORLAND },
        { SCRUBLAND,   SCRUBLAND,   PLAINS,         PLAINS,         FOREST,       DARK_FOREST,       SWAMP },
        { DESERT,         SCRUBLAND,   SAVANNA,        PLAINS,         FOREST,       DARK_FOREST,       SWAMP },
        { DESERT,         SCRUBLAND,   SAVANNA,        SAVANNA,        SPARSE_JUNGLE,  JUNGLE,       MANGROVE_SWAMP },
        { DESERT,         DESERT,      SCRUBLAND,   SAVANNA,        SPARSE_JUNGLE,  JUNGLE,       MANGROVE_SWAMP },
    };
    /**
     * The hill table has the same 7x7 indexing as LOWLAND. Its entries are refined by variant just
     * like the lowland ones.
     */
    private static final BiomeClassifier[][] HILL = {
        { SNOWY_TAIGA,     SNOWY_TAIGA,     SNOWY_TAIGA,     SNOWY_TAIGA, SNOWY_TAIGA, OLD_GROWTH_SPRUCE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA },
        { WINDSWEPT_HILLS, WINDSWEPT_HILLS, TAIGA,           TAIGA,       TAIGA,       OLD_GROWTH_PINE_TAIGA,   MUSKEG },
        { WINDSWEPT_HILLS, WINDSWEPT_HILLS, HIGHLANDS,       HIGHLANDS,   WINDSWEPT_FOREST,   MOORLAND,       MOORLAND },
        { WINDSWEPT_HILLS, WINDSWEPT_HILLS, HIGHLANDS,       HIGHLANDS,   BIRCH_FOREST,       DARK_FOREST,        CLOUD_FOREST },
        { WINDSWEPT_HILLS, SCRUBLAND,       SAVANNA_PLATEAU, HIGHLANDS,   FOREST,        CLOUD_FOREST,        CLOUD_FOREST },
        { BADLANDS,        WINDSWEPT_SAVANNA, SAVANNA_PLATEAU, SAVANNA_PLATEAU, SPARSE_JUNGLE, JUNGLE,        CLOUD_FOREST },
        { BADLANDS,        BADLANDS,        WINDSWEPT_SAVANNA, SAVANNA_PLATEAU, SPARSE_JUNGLE, JUNGLE,        CLOUD_FOREST },
    };

    /** Refine a base table biome with the special field and local terrain. */
    private static BiomeClassifier variant(BiomeClassifier base, HydroWorld w, double x, double z,
                                           double sp, double tl, double mo, double h, double rugged, double arid) {
        // Only the table biomes listed here have variants; every other base biome is returned as
        // is.
        return switch (base) {
            case PLAINS -> sp > 0.84 ? SUNFLOWER_PLAINS : PLAINS;
            case FOREST -> sp < 0.14 ? FLOWER_FOREST
                : sp > 0.80 ? OLD_GROWTH_BIRCH_FOREST
                : sp > 0.62 ? BIRCH_FOREST : FOREST;
            case JUNGLE -> sp > 0.75 ? BAMBOO_JUNGLE : JUNGLE;
            case SAVANNA -> h > 120 ? SAVANNA_PLATEAU : SAVANNA;
            // Plateau ground takes priority over salt pans, and salt pans over dunes.
            case DESERT -> w.terrain.plateauness(x, z) > 0.42 ? REDROCK_DESERT
                : (arid > 0.45 && saltPan(w, x, z, h)) ? SALT_FLAT
                : (arid > 0.70 && mo < -0.72) ? DUNE_SEA : DESERT; // the very dry answer is the dunes
            case SCRUBLAND -> rugged > 1.05 ? WINDSWEPT_SAVANNA : SCRUBLAND;
            // Both extremes of the special field turn steppe back into plains, which become snowy
            // plains when the lapse temperature is below -0.20.
            case STEPPE -> (sp < 0.30 || sp > 0.80) ? (tl < -0.20 ? SNOWY_PLAINS : PLAINS) : STEPPE;
            case TAIGA -> sp > 0.82 ? OLD_GROWTH_SPRUCE_TAIGA : sp > 0.68 ? OLD_GROWTH_PINE_TAIGA : TAIGA;
            case SNOWY_PLAINS -> (sp > 0.72 && mo < -0.25) ? ICE_SPIKES : SNOWY_PLAINS; // dry frozen = ice spikes
            case HIGHLANDS -> (sp > 0.72 && tl > -0.05 && tl < 0.45 ? CHERRY_GROVE : HIGHLANDS);
            case WINDSWEPT_HILLS -> rugged > 1.10 && mo < -0.38 && sp > 0.64 ? WINDSWEPT_GRAVELLY_HILLS : WINDSWEPT_HILLS;
            default -> base;
        };
    }

    /** A flat, low basin floor rimmed by higher ground on all four sides reads as a salt pan. */
    private static boolean saltPan(HydroWorld w, double x, double z, double h) {
        // Columns above 140 are never salt pans, which also skips the five height samples below.
        if (h > 140) return false;                   // basins, not summits
        // The rim is sampled 110 blocks out in each cardinal direction.
        double r = 110;
        double n = w.terrain.height(x, z - r), s = w.terrain.height(x, z + r),
                e = w.terrain.height(x + r, z), westH = w.terrain.height(x - r, z);
        // All four rim heights must be more than 3.5 blocks above the floor. Flatness is tested
        // only at 24 blocks east and 24 blocks south.
        return n > h + 3.5 && s > h + 3.5 && e > h + 3.5 && westH > h + 3.5   // rimmed on all sides
                && Math.abs(w.terrain.height(x + 24, z) - h) < 2.0    // and floor is flat
                && Math.abs(w.terrain.height(x, z + 24) - h) < 2.0;
    }
}
