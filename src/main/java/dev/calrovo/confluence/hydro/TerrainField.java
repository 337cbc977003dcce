/*
 * Builds a seeded terrain and climate field: surface height, continentalness, temperature,
 * moisture and several 0–1 region masks, plus volcano samples for any block column. Every query
 * takes only (x, z). The seed fixes all the Noise2 layers and the per-cell hashes, and the only
 * mutable state is a lava-level cache that fills the first time each volcano is sampled. height is
 * the main path. Continentalness sets the ocean floor, the shelf and the land base; mountains,
 * relief, hills, scarps, gullies, terraces, volcano cones, dunes, islands and rock domes are then
 * layered on in a fixed order before extreme heights are compressed. Coast queries such as
 * onOceanStrand call height again at nearby probe points, and volcano() searches a 3×3 block of
 * large cells for the nearest cone.
 */
package dev.calrovo.confluence.hydro;

import java.util.concurrent.ConcurrentHashMap;

public final class TerrainField {

    /**
     * Reference water surface in blocks. The coast tests treat any height at or below it as water,
     * and terraces, lowland floors, ergs and rock domes are all placed relative to it.
     */
    public static final double SEA_LEVEL = 63.0;

    /**
     * Each wavelength divides block coordinates before sampling, so a larger value gives broader
     * features.
     */
    private static final double CONTINENT_WAVELENGTH = 16000.0;
    private static final double MACRO_WAVELENGTH = 34000.0;
    /**
     * Weight of the macro continent layer relative to the warped continent fbm inside
     * continentalness.
     */
    private static final double MACRO_AMPLITUDE = 1.55;
    private static final double WARP_WAVELENGTH = 4200.0;
    /**
     * Maximum domain-warp offset, in blocks, per unit of warp noise.
     */
    private static final double WARP_AMPLITUDE = 980.0;
    private static final double MOUNTAIN_WAVELENGTH = 1700.0;
    private static final double RELIEF_WAVELENGTH = 700.0;
    private static final double EROSION_WAVELENGTH = 2100.0;
    private static final double HILL_WAVELENGTH = 260.0;
    private static final double KNOLL_WAVELENGTH = 95.0;
    /**
     * Subtracted from raw continentalness, so raising it moves the coast (c near zero) landward
     * and gives more ocean.
     */
    private static final double OCEAN_BIAS = 0.26;

    /**
     * Terrain noise layers, each read only through fbm or ridged at its own scale. Several layers
     * serve more than one purpose through coordinate offsets, for example shoreWiggle, dune,
     * relief, spike, skerryNoise and volc.
     */
    private final Noise2 continent;
    private final Noise2 macroContinent;
    private final Noise2 warpX;
    private final Noise2 warpZ;
    private final Noise2 mountain;
    private final Noise2 hill;
    private final Noise2 rough;
    private final Noise2 relief;
    private final Noise2 erosion;
    private final Noise2 cliff;
    private final Noise2 mwarpX;
    private final Noise2 mwarpZ;
    private final Noise2 escGate;
    private final Noise2 detail;
    private final Noise2 plateau;
    private final Noise2 oceanRidge;
    private final Noise2 oceanDetail;
    private final Noise2 gully;
    private final Noise2 mstyle;
    private final Noise2 rangeSpineNoise;
    private final Noise2 lakeRegionNoise;
    private final Noise2 lakeScaleNoise;
    private final Noise2 spike;
    private final Noise2 biteGateNoise;
    private final Noise2 bite;
    private final Noise2 dune;
    private final Noise2 duneRegion;
    private final Noise2 volc;
    private final Noise2 scarpRegion;
    private final Noise2 scarpLine;
    private final Noise2 boldCoastNoise;
    private final Noise2 skerryNoise;
    private final Noise2 islandRegion;
    private final Noise2 coastGrainNoise;
    private final Noise2 shoreWiggle;
    private final Noise2 islandChain;
    private final Noise2 grainNoise;
    private final Noise2 angularNoise;
    private final Noise2 dissectNoise;

    /**
     * Climate layers, read only by temperature, humidity and aridProvince.
     */
    private final Noise2 temperatureNoise;
    private final Noise2 humidityNoise;
    private final Noise2 tempMacro;
    private final Noise2 humidMacro;
    private final Noise2 climateWarpX;
    private final Noise2 climateWarpZ;
    private final Noise2 climateDetail;
    private final Noise2 aridNoise;

    /**
     * Kept for the integer cell hashes in basinRoll and cellHash; the noise layers receive only
     * derived seeds.
     */
    private final long seed;

    // Per-volcano lava level, keyed by volcano cell.
    private final ConcurrentHashMap<Long, Double> volcanoLavaCache = new ConcurrentHashMap<>();

    /**
     * Unit wind direction (0.8944² + 0.4472² ≈ 1), used to offset the rain-shadow samples.
     */
    private static final double WIND_X = 0.8944;
    private static final double WIND_Z = -0.4472;
    /**
     * Normalises noise values in profileShape, so a value of ±0.62 maps to the ends of the cubic
     * profile.
     */
    private static final double FBM_HALF_RANGE = 0.62;

    /**
     * Side of the square cells that may each hold one volcano.
     */
    private static final double VOLCANO_CELL = 6144.0;

    /**
     * Foot level of every volcano profile, 23 blocks below sea level, so cones rise out of shallow
     * water or lowland.
     */
    private static final double CONE_BASE_Y = SEA_LEVEL - 23.0;

    /**
     * Style ids picked per cell from a hash roll in volcanoInCell; the switches there give each
     * style its own ranges.
     */
    private static final int STYLE_STRATO = 0;
    private static final int STYLE_CALDERA = 1;
    private static final int STYLE_SHIELD = 2;
    private static final int STYLE_ANCIENT = 3;
    private static final int STYLE_CINDER = 4;
    private static final int STYLE_COMPLEX = 5;

    /**
     * Each layer gets a distinct derive index. Changing an index reshapes that one layer for every
     * seed, while the others stay as they are.
     */
    public TerrainField(long seed) {
        this.continent = new Noise2(Noise2Seeds.derive(seed, 1));
        this.macroContinent = new Noise2(Noise2Seeds.derive(seed, 38));
        this.warpX = new Noise2(Noise2Seeds.derive(seed, 2));
        this.warpZ = new Noise2(Noise2Seeds.derive(seed, 3));
        this.mountain = new Noise2(Noise2Seeds.derive(seed, 4));
        this.hill = new Noise2(Noise2Seeds.derive(seed, 5));
        this.rough = new Noise2(Noise2Seeds.derive(seed, 6));
        this.relief = new Noise2(Noise2Seeds.derive(seed, 13));
        this.erosion = new Noise2(Noise2Seeds.derive(seed, 14));
        this.cliff = new Noise2(Noise2Seeds.derive(seed, 19));
        this.mwarpX = new Noise2(Noise2Seeds.derive(seed, 21));
        this.mwarpZ = new Noise2(Noise2Seeds.derive(seed, 22));
        this.escGate = new Noise2(Noise2Seeds.derive(seed, 24));
        this.detail = new Noise2(Noise2Seeds.derive(seed, 25));
        this.plateau = new Noise2(Noise2Seeds.derive(seed, 26));
        this.oceanRidge = new Noise2(Noise2Seeds.derive(seed, 27));
        this.oceanDetail = new Noise2(Noise2Seeds.derive(seed, 28));
        this.gully = new Noise2(Noise2Seeds.derive(seed, 29));
        this.mstyle = new Noise2(Noise2Seeds.derive(seed, 23));
        this.rangeSpineNoise = new Noise2(Noise2Seeds.derive(seed, 57));
        this.lakeRegionNoise = new Noise2(Noise2Seeds.derive(seed, 58));
        this.lakeScaleNoise = new Noise2(Noise2Seeds.derive(seed, 145));
        this.spike = new Noise2(Noise2Seeds.derive(seed, 33));
        this.biteGateNoise = new Noise2(Noise2Seeds.derive(seed, 34));
        this.bite = new Noise2(Noise2Seeds.derive(seed, 35));
        this.dune = new Noise2(Noise2Seeds.derive(seed, 36));
        this.duneRegion = new Noise2(Noise2Seeds.derive(seed, 37));
        this.volc = new Noise2(Noise2Seeds.derive(seed, 39));
        this.scarpRegion = new Noise2(Noise2Seeds.derive(seed, 60));
        this.scarpLine = new Noise2(Noise2Seeds.derive(seed, 61));
        this.boldCoastNoise = new Noise2(Noise2Seeds.derive(seed, 62));
        this.skerryNoise = new Noise2(Noise2Seeds.derive(seed, 63));
        this.islandRegion = new Noise2(Noise2Seeds.derive(seed, 125));
        this.coastGrainNoise = new Noise2(Noise2Seeds.derive(seed, 146));
        this.shoreWiggle = new Noise2(Noise2Seeds.derive(seed, 148));
        this.islandChain = new Noise2(Noise2Seeds.derive(seed, 147));
        this.grainNoise = new Noise2(Noise2Seeds.derive(seed, 140));
        this.angularNoise = new Noise2(Noise2Seeds.derive(seed, 141));
        this.dissectNoise = new Noise2(Noise2Seeds.derive(seed, 142));
        this.temperatureNoise = new Noise2(Noise2Seeds.derive(seed, 11));
        this.humidityNoise = new Noise2(Noise2Seeds.derive(seed, 12));
        this.climateWarpX = new Noise2(Noise2Seeds.derive(seed, 15));
        this.climateWarpZ = new Noise2(Noise2Seeds.derive(seed, 16));
        this.climateDetail = new Noise2(Noise2Seeds.derive(seed, 17));
        this.aridNoise = new Noise2(Noise2Seeds.derive(seed, 64));
        this.tempMacro = new Noise2(Noise2Seeds.derive(seed, 65));
        this.humidMacro = new Noise2(Noise2Seeds.derive(seed, 66));

        this.seed = seed;
    }

    /**
     * Keeps positive values and scales negative ones by 0.45, so dips are shallower than bumps:
     * -0.2 becomes -0.09.
     */
    private static double softDip(double v) {
        return v >= 0.0 ? v : 0.45 * v;
    }

    /**
     * Hermite ramp from 0 to 1. When edge0 > edge1 it falls instead, e.g. smoothstep(0.13, 0.04,
     * 0.085) gives t = 0.5 and returns 0.5. Equal edges would divide by zero, so callers must pass
     * distinct edges.
     */
    private static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Only the unwarped macro layer of continentalness. The lowland lift in height uses it to tell
     * continental interiors apart.
     */
    public double continentalMass(double x, double z) {
        return macroContinent.fbm(x / MACRO_WAVELENGTH, z / MACRO_WAVELENGTH, 3, 2.0, 0.5);
    }

    /**
     * Warps the coordinates by up to WARP_AMPLITUDE times the warp noise, sums the continent and
     * macro layers, then subtracts OCEAN_BIAS. Zero is the coast, positive values are land and
     * negative values are sea.
     */
    public double continentalness(double x, double z) {
        double wx = x + WARP_AMPLITUDE * warpX.fbm(x / WARP_WAVELENGTH, z / WARP_WAVELENGTH, 3, 2.0, 0.5);
        double wz = z + WARP_AMPLITUDE * warpZ.fbm(x / WARP_WAVELENGTH, z / WARP_WAVELENGTH, 3, 2.0, 0.5);
        double raw = continent.fbm(wx / CONTINENT_WAVELENGTH, wz / CONTINENT_WAVELENGTH, 5, 2.0, 0.55)
                + MACRO_AMPLITUDE * macroContinent.fbm(x / MACRO_WAVELENGTH, z / MACRO_WAVELENGTH, 3, 2.0, 0.5)
                - OCEAN_BIAS;
        // Shoreline jaggedness only near the coast.
        double gate = smoothstep(0.13, 0.04, Math.abs(raw));
        // The gate is 0 once |raw| reaches 0.13, so inland and open-ocean columns skip the three
        // shoreWiggle samples; it reaches full strength at |raw| ≤ 0.04.
        if (gate <= 0.0) {
            return raw;
        }
        double bay = shoreWiggle.fbm(x / 320.0, z / 320.0, 3, 2.0, 0.5);
        double scallop = shoreWiggle.fbm(x / 58.0 + 9.1, z / 58.0 - 4.4, 2, 2.0, 0.5);
        double spit = shoreWiggle.ridged(x / 130.0 - 2.2, z / 130.0 + 6.7, 2, 2.0, 0.5);
        // The spit ridged term is centred by subtracting 0.38 before weighting, so it is not
        // pushed purely seaward or landward.
        double jag = 0.032 * bay + 0.014 * scallop + 0.018 * (spit - 0.38);
        return raw + jag * gate;
    }

    /**
     * Warps the coordinates by up to 170 blocks, blends a broad and a regional fbm scaled by 2.05,
     * and adds small detail from unwarped coordinates. height subtracts an elevation lapse from
     * this value when gating its cliffs.
     */
    public double temperature(double x, double z) {
        double wx = x + 170.0 * climateWarpX.fbm(x / 430.0, z / 430.0, 2, 2.0, 0.5);
        double wz = z + 170.0 * climateWarpZ.fbm(x / 430.0, z / 430.0, 2, 2.0, 0.5);
        return 2.05 * (0.55 * tempMacro.fbm(wx / 13000.0, wz / 13000.0, 3, 2.0, 0.5)
                + 0.62 * temperatureNoise.fbm(wx / 4500.0, wz / 4500.0, 3, 2.0, 0.5))
                + 0.10 * climateDetail.fbm(x / 240.0, z / 240.0, 2, 2.0, 0.5);
    }

    /**
     * Uses the same warp and detail layers as temperature but with fixed coordinate offsets, so
     * humidity is warped differently while no extra noise layers are needed.
     */
    public double humidity(double x, double z) {
        double wx = x + 170.0 * climateWarpX.fbm(x / 430.0 + 71.3, z / 430.0 - 29.7, 2, 2.0, 0.5);
        double wz = z + 170.0 * climateWarpZ.fbm(x / 430.0 - 44.1, z / 430.0 + 87.9, 2, 2.0, 0.5);
        return 1.85 * (0.50 * humidMacro.fbm(wx / 11000.0, wz / 11000.0, 3, 2.0, 0.5)
                + 0.62 * humidityNoise.fbm(wx / 2600.0, wz / 2600.0, 3, 2.0, 0.5))
                + 0.10 * climateDetail.fbm(x / 180.0 + 512.7, z / 180.0 - 331.1, 2, 2.0, 0.5);
    }

    /**
     * Same as smoothstep(0.07, 0.37, a): 0 where the noise is below 0.07 and 1 above 0.37.
     */
    public double aridProvince(double x, double z) {
        double a = aridNoise.fbm(x / 7200.0, z / 7200.0, 3, 2.0, 0.5);
        double t = Math.clamp((a - 0.07) / 0.30, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public double rainShadow(double x, double z) {
        // Samples range spines upwind; a higher spine there than here casts a shadow.
        double lead = 900.0;
        double near = rangeSpine(x + lead * WIND_X, z + lead * WIND_Z);
        double far = rangeSpine(x + 2600.0 * WIND_X, z + 2600.0 * WIND_Z);
        double here = rangeSpine(x, z);
        // A spine upwind that is higher than here gives a positive barrier; the far sample counts
        // at 75%. For example near 0.8, far 0.3 and here 0.2 give max(0.6, 0.075) = 0.6, so the
        // shadow is 0.45.
        double barrier = Math.max(near - here, 0.75 * (far - here));
        return Math.clamp(barrier, 0.0, 1.0) * 0.75;
    }

    /**
     * Convenience form that computes continentalness itself; callers that already have c should
     * use the three-argument form to avoid resampling it.
     */
    public double moisture(double x, double z) {
        return moisture(x, z, continentalness(x, z));
    }

    /**
     * Starts from humidity and subtracts continental interior dryness (up to 0.30, ramping from c
     * 0.26 to 0.71), rain shadow (up to 0.285) and arid province (up to 1.05), then adds 0.18 and
     * clamps to ±1.2.
     */
    public double moisture(double x, double z, double c) {
        double m = humidity(x, z);
        m -= 0.30 * Math.clamp((c - 0.26) / 0.45, 0.0, 1.0);
        m -= 0.38 * rainShadow(x, z);
        m -= 1.05 * aridProvince(x, z);
        return Math.clamp(m + 0.18, -1.2, 1.2);
    }

    /**
     * Ranges from 0.40 to 1.25. height reads this band directly: the range belt ramps between 0.5
     * and 1.05, and cliffs fade out between 0.9 and 1.18.
     */
    public double ruggedness(double x, double z) {
        double e = erosion.fbm(x / EROSION_WAVELENGTH, z / EROSION_WAVELENGTH, 3, 2.0, 0.5);
        return 0.40 + 0.85 * smoothstep(-0.55, 0.38, e);
    }

    /**
     * The fbm value 0 maps to 0.5, and it saturates at 0 or 1 once |noise| ≥ 1/3.
     */
    public double grain(double x, double z) {
        return Math.clamp(0.5 + 1.5 * grainNoise.fbm(x / 6000.0, z / 6000.0, 2, 2.0, 0.5), 0.0, 1.0);
    }

    public double angularity(double x, double z) {
        return Math.clamp(0.5 + 1.5 * angularNoise.fbm(x / 5200.0, z / 5200.0, 2, 2.0, 0.5), 0.0, 1.0);
    }

    public double dissection(double x, double z) {
        return Math.clamp(0.5 + 1.5 * dissectNoise.fbm(x / 4400.0, z / 4400.0, 2, 2.0, 0.5), 0.0, 1.0);
    }

    // Blends a noise value toward a flattened cubic profile, sharpening slopes by the given amount.
    private static double profileShape(double v, double angular) {
        // A non-positive amount returns v unchanged, so profileShape(v, 0) costs nothing.
        if (angular <= 0.0) {
            return v;
        }

        double a = v / FBM_HALF_RANGE;
        double s;
        // The cubic a(1.5 − 0.5a²) reaches 1 with zero slope at a = ±1. For v = 0.31: a = 0.5, s =
        // 0.6875, target 0.426, and with angular 0.2 the result is 0.333.
        if (a >= -1.0 && a <= 1.0) {
            s = a * (1.5 - 0.5 * a * a);
        } else {
            // Outside ±1 the curve continues with slope 0.25, so large noise values still grow,
            // only gently, instead of being cut off.
            s = Math.copySign(1.0 + (Math.abs(a) - 1.0) * 0.25, a);
        }
        return v + (s * FBM_HALF_RANGE - v) * angular;
    }

    /**
     * Near 1 only where |s| ≤ 0.035 and 0 once |s| ≥ 0.13. Spines are therefore narrow bands along
     * the zero contour of an 8000-block noise, not broad areas.
     */
    public double rangeSpine(double x, double z) {
        double s = rangeSpineNoise.fbm(x / 8000.0, z / 8000.0, 3, 2.0, 0.5);
        return 1.0 - smoothstep(0.035, 0.13, Math.abs(s));
    }

    /**
     * Ramp from 0 at noise 0.12 to 1 at 0.38.
     */
    public double lakiness(double x, double z) {
        return smoothstep(0.12, 0.38, lakeRegionNoise.fbm(x / 5200.0, z / 5200.0, 3, 2.0, 0.5));
    }

    /**
     * Clamped 0.5 + 1.45·noise. height turns values from 0.58 to 0.92 into permission for lowland
     * floors to stay at sea level.
     */
    public double lakeScale(double x, double z) {
        return Math.clamp(
                0.5 + 1.45 * lakeScaleNoise.fbm(x / 7600.0, z / 7600.0, 2, 2.0, 0.5),
                0.0, 1.0);
    }

    /**
     * A value in [0, 1) shared by every column of a 32-block cell. The mixing is the same as in
     * cellHash, but it xors in a fixed constant instead of a key.
     */
    public double basinRoll(double x, double z) {
        long cx = (long) Math.floor(x / 32.0);
        long cz = (long) Math.floor(z / 32.0);
        long h = seed ^ (cx * (-7046029254386353131L)) ^ (cz * (-4417276706812531889L)) ^ 0xB5297A4D3F84D5B5L;
        h = (h ^ (h >>> 30)) * (-4658895280553007687L);
        h = (h ^ (h >>> 27)) * (-7723592293110705685L);
        h = h ^ (h >>> 31);
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Raw style noise. height reads above 0.24 as sharp and below -0.02 as rounded.
     */
    public double mountainStyle(double x, double z) {
        return mstyle.fbm(x / 4200.0, z / 4200.0, 3, 2.0, 0.5);
    }

    /**
     * Narrow ramp from 0.38 to 0.48, so plateaus switch on fairly abruptly.
     */
    public double plateauness(double x, double z) {
        return smoothstep(0.38, 0.48, plateau.fbm(x / 2700.0, z / 2700.0, 3, 2.0, 0.5));
    }

    /**
     * Returns a fractional surface y for the column. Stages run in a fixed order: ocean and shore
     * base, warped land layers, carving, detail, arid terraces, volcano merge, dunes, islands,
     * lowland lift, erg, rock domes and compression. Moving a stage changes what the later stages
     * see, e.g. the cliff gate reads the partial h.
     */
    public double height(double x, double z) {
        double c = continentalness(x, z);

        // 0 at c ≤ -0.012 and 1 at c ≥ 0.18. It scales every land-only layer, including the
        // 40-block land lift.
        double landness = smoothstep(-0.012, 0.18, c);

        double rugged = ruggedness(x, z);

        // Bold, cove and grain are only sampled inside their coastal c bands. Elsewhere bold and
        // cove are 0 and grainC is 0.4, which gives sandy = 0.8.
        double bold = (c > -0.06 && c < 0.18) ? boldCoast(x, z) : 0.0;
        double cove = (c > -0.05 && c < 0.14) ? coastCove(x, z) : 0.0;
        double grainC = (c > -0.08 && c < 0.16) ? coastGrain(x, z) : 0.4;
        double boldEff = bold * (1.0 - 0.82 * cove);
        // A cove cuts boldness by up to 82%. sandy lies in 0.5–1 on non-bold coasts and drops to 0
        // on a fully bold one.
        double sandy = (1.0 - boldEff) * (1.0 - 0.5 * grainC);

        double nearshore = smoothstep(0.008 + 0.006 * sandy, -0.020 - 0.014 * sandy, c);
        double breakT = smoothstep(-0.014 - 0.008 * sandy, -0.050 - 0.012 * sandy, c);
        double shelfBreak = Math.pow(breakT, 0.55 + 0.18 * sandy);
        double abyssal = smoothstep(-0.042, -0.180, c);
        // All three terms saturate far offshore. At c = -0.2 with sandy 0.5: 4.25 + 35 + 14 =
        // 53.25 blocks of depth, so base starts near 66 − 53.25 = 12.75.
        double oceanDepth = (2.0 + 4.5 * sandy) * nearshore
                + (26.0 + 18.0 * (1.0 - sandy)) * shelfBreak
                + 14.0 * abyssal;
        double oceanH = 0.0;
        // Sea-floor relief appears only below c = -0.04: ridged seamount chains gated by a broad
        // noise, ridged trenches subtracted, plus ±roughness.
        if (c < 0.0) {
            double oceanAmp = smoothstep(-0.04, -0.14, c);
            if (oceanAmp > 0.0) {
                double chainGate = smoothstep(0.14, 0.45,
                        oceanRidge.fbm(x / 5200.0 + 31.7, z / 5200.0 - 12.3, 2, 2.0, 0.5));
                double ridge = oceanRidge.ridged(x / 1600.0, z / 1600.0, 4, 2.0, 0.5);
                double seamount = 62.0 * chainGate * smoothstep(0.55, 0.95, ridge);

                double trenchGate = smoothstep(0.16, 0.48,
                        oceanDetail.fbm(x / 6100.0 - 4.2, z / 6100.0 + 9.4, 2, 2.0, 0.5));
                double trench = 18.0 * trenchGate * smoothstep(0.62, 0.88,
                        oceanDetail.ridged(x / 2300.0 + 11.1, z / 2300.0 - 7.7, 3, 2.0, 0.5));

                double roughness = 9.0 * oceanDetail.fbm(x / 300.0, z / 300.0, 4, 2.0, 0.5);

                oceanH = oceanAmp * (seamount - trench + roughness) * (1.0 - landness);
            }
        }

        // Beach berm band: zero at c ≤ 0 and c ≥ 0.036, full between about 0.010 and 0.016. The
        // seaward term lifts the berm toward the water side.
        double bermBand = smoothstep(0.000, 0.010, c)
                * smoothstep(0.036, 0.016, c);
        double seaward = smoothstep(0.028, 0.004, c);

        double cusp = 0.85 * dune.fbm(x / 26.0, z / 26.0, 2, 2.0, 0.5);
        double bermBreak = 0.35 + 0.8 * (0.5 + 0.5 * shoreWiggle.fbm(x / 48.0 + 1.7, z / 48.0 - 2.9, 2, 2.0, 0.5));
        double bermH = (1.2 + 3.4 * sandy) * (1.0 - 0.88 * boldEff) * bermBreak;
        double beachTerrace = bermBand * (bermH * (0.4 + 0.6 * seaward) + cusp * sandy);

        // Offshore sandbars, only on sandy coasts, in the band from c = -0.040 to 0.008, adding up
        // to 5.2·sandy blocks where the ridged dune noise is high.
        if (sandy > 0.35 && c < 0.010 && c > -0.042) {
            double barBand = smoothstep(0.008, -0.004, c) * smoothstep(-0.040, -0.014, c);
            if (barBand > 0.0) {
                double bar = dune.ridged(x / 88.0 + 3.1, z / 88.0 - 5.7, 2, 2.0, 0.5);
                beachTerrace += 5.2 * sandy * barBand * smoothstep(0.48, 0.84, bar);
            }
        }

        // Skerries are rocky spikes of up to 26 blocks, just offshore (c between -0.050 and 0.004)
        // and scaled by the effective boldness.
        double skerryH = 0.0;
        if (boldEff > 0.0 && c < 0.004 && c > -0.050) {
            double band = smoothstep(0.002, -0.008, c) * smoothstep(-0.044, -0.020, c);
            if (band > 0.0) {
                double spikes = smoothstep(0.62, 0.92, skerryNoise.ridged(x / 70.0, z / 70.0, 3, 2.0, 0.5));
                skerryH = 26.0 * boldEff * band * spikes;
            }
        }

        // Inland, where landness is 1 and the ocean terms are 0, this is 63 + 3 + 40 = 106 before
        // the land layers are added.
        double base = SEA_LEVEL + 3.0 - oceanDepth + 40.0 * landness + beachTerrace + oceanH + skerryH;

        // Two-band domain warp of up to 60 and 11 blocks per unit noise. Relief, mountains,
        // spikes, bite, scarp lines, rampart and gullies read mwx/mwz, while hills, detail and
        // dunes use raw x, z.
        double mwx = x + 60.0 * mwarpX.fbm(x / 460.0, z / 460.0, 2, 2.0, 0.5)
                + 11.0 * mwarpX.fbm(x / 85.0 + 7.3, z / 85.0 - 3.1, 2, 2.0, 0.5);
        double mwz = z + 60.0 * mwarpZ.fbm(x / 460.0, z / 460.0, 2, 2.0, 0.5)
                + 11.0 * mwarpZ.fbm(x / 85.0 - 5.9, z / 85.0 + 2.7, 2, 2.0, 0.5);

        double grain = grain(x, z);
        double angular = angularity(x, z);

        // A single volcano lookup serves both texture calming and the later cone merge.
        // volcTexture falls to 0.2 inside r01 0.85 and returns to 1 beyond 1.95, which mutes
        // relief, hills, gullies and detail on the cone.
        VolcanoSample vs = volcano(x, z);
        double volcCalm = (vs == null) ? 0.0 : smoothstep(1.95, 0.85, vs.r01);
        double volcTexture = 1.0 - 0.8 * volcCalm;

        // grainWl runs from 1.125 at grain 0 to 0.875 at grain 1, shortening the relief, hill,
        // knoll, gully and detail wavelengths together.
        double grainWl = 1.125 - 0.25 * grain;
        double reliefWl = RELIEF_WAVELENGTH * grainWl;
        double r = relief.ridged(mwx / reliefWl, mwz / reliefWl, 5, 2.0, 0.5);
        double reliefIso = 0.5 * relief.fbm(mwx / reliefWl, mwz / reliefWl, 5, 2.0, 0.5) + 0.25;
        double fabric = smoothstep(0.74, 0.99, angular);
        // Below angularity 0.74 relief uses the fbm-based value 0.5·fbm + 0.25; it switches fully
        // to ridged relief by 0.99. Subtracting 0.3 lets low rMix values cut below base.
        double rMix = reliefIso + (r - reliefIso) * fabric;
        double reliefH = 62.0 * landness * rugged * (rMix - 0.3) * volcTexture;

        double m = mountain.ridged(mwx / MOUNTAIN_WAVELENGTH, mwz / MOUNTAIN_WAVELENGTH, 5, 2.05, 0.5);

        double spine = rangeSpine(x, z);
        double ruggedBelt = 0.25 + 0.75 * smoothstep(0.5, 1.05, rugged);
        // The range gate never falls below 0.30·ruggedBelt (at least 0.075), so rugged land has
        // some mountain even off the spines; cGate keeps mountains off c ≤ 0.06.
        double rangeGate = Math.max(spine * (0.55 + 0.45 * ruggedBelt), 0.30 * ruggedBelt);
        double cGate = smoothstep(0.06, 0.30, c);
        double craggy = smoothstep(0.10, 0.45, escGate.fbm(x / 2100.0, z / 2100.0, 3, 2.0, 0.5));

        double styleN = mountainStyle(x, z);
        double sharp = smoothstep(0.24, 0.50, styleN);
        double round = smoothstep(-0.02, -0.30, styleN);
        // The exponent is 2 by default, up to 3.3 in sharp style and down to 1.3 in rounded style,
        // which narrows or broadens the ridged crests.
        double profile = Math.pow(m, 2.0 + 1.3 * sharp - 0.7 * round);
        double mountains = 420.0 * (1.0 + 0.15 * sharp - 0.22 * round) * cGate * rangeGate * profile;
        // Spine uplift of up to 135 blocks, with its own 0.30 floor on m, raises a continuous
        // crest along spines even where the ridged mountain value is low.
        mountains += 135.0 * cGate * spine * Math.sqrt(spine) * (0.30 + 0.70 * m);

        // Spikes are added only in sharp style, only on strong crests (m above 0.58) and only
        // where rangeGate·cGate is large.
        if (sharp > 0.0) {
            double crestOnly = smoothstep(0.58, 0.88, m);
            double bigEnough = smoothstep(0.25, 0.7, rangeGate * cGate);
            mountains += 26.0 * sharp * cGate * rangeGate * crestOnly * bigEnough
                    * spike.ridged(mwx / 210.0, mwz / 210.0, 3, 2.0, 0.5);
        }

        // Foothills start at the coast (c from 0 to 0.21) and grow with ruggedness and spine
        // strength.
        double foothills = 60.0 * smoothstep(0.00, 0.21, c) * rugged * m * (0.45 + 0.65 * spine);

        // biteField feeds only the biteEdge detail amplitude below; it is never subtracted from h
        // directly.
        double biteGate = smoothstep(0.12, 0.38, biteGateNoise.fbm(x / 3400.0, z / 3400.0, 3, 2.0, 0.5));
        double biteField = 0.0;
        if (biteGate > 0.0) {
            biteField = smoothstep(0.58, 0.74, bite.ridged(mwx / 640.0, mwz / 640.0, 3, 2.0, 0.5));
        }

        double hillWl = HILL_WAVELENGTH * grainWl;
        double knollWl = KNOLL_WAVELENGTH * grainWl;
        double gain = 0.47 + 0.02 * angular;
        // Hill and knoll fbm are sharpened by up to 20% through profileShape, then softDip
        // shallows their hollows. The fbm gain rises slightly with angularity, which roughens the
        // texture.
        double roll = softDip(profileShape(hill.fbm(x / hillWl, z / hillWl, 5, 2.05, gain), 0.20 * angular));
        double knoll = softDip(profileShape(hill.fbm(x / knollWl + 19.7, z / knollWl - 8.3, 4, 2.0, gain), 0.20 * angular));
        double hills = landness * volcTexture * ((34.0 + 44.0 * rugged) * roll + (15.0 + 21.0 * rugged) * knoll);

        double scarpH = 0.0;
        double scarpG = scarpGate(c, x, z);
        // prof = rise·wall climbs gently as f goes from -0.62 to -0.02 and drops steeply from
        // 0.004 to 0.04. This forms an escarpment whose steep face lies toward higher f.
        if (scarpG > 0.0) {
            double f = scarpLine.fbm(mwx / 4500.0, mwz / 4500.0, 3, 2.0, 0.5);
            double rise = smoothstep(-0.62, -0.02, f);
            double wall = 1.0 - smoothstep(0.004, 0.04, f);
            double prof = rise * wall;
            if (prof > 0.001) {
                // Narrow scarps (steep noise gradient) are damped.
                double d = 60.0;
                double gx = scarpLine.fbm((mwx + d) / 4500.0, mwz / 4500.0, 3, 2.0, 0.5)
                        - scarpLine.fbm((mwx - d) / 4500.0, mwz / 4500.0, 3, 2.0, 0.5);
                double gz = scarpLine.fbm(mwx / 4500.0, (mwz + d) / 4500.0, 3, 2.0, 0.5)
                        - scarpLine.fbm(mwx / 4500.0, (mwz - d) / 4500.0, 3, 2.0, 0.5);
                // Central difference over ±60 blocks estimates how fast f changes per block;
                // 0.6/slopeF is roughly the width of the rise in blocks. For slopeF 0.0012, width
                // is 500 blocks and widthFactor ≈ 0.12 + 0.88·0.239 ≈ 0.33.
                double slopeF = Math.hypot(gx, gz) / (2.0 * d);
                // A flat gradient would divide by zero, so it is treated as infinitely wide and
                // widthFactor becomes 1.
                double widthBlocks = slopeF > 1.0e-9 ? 0.6 / slopeF : 1.0e9;
                double widthFactor = smoothstep(220.0, 1100.0, widthBlocks);
                widthFactor = 0.12 + 0.88 * widthFactor;
                double amp = 82.0 + 24.0 * scarpLine.fbm(x / 2600.0 + 41.3, z / 2600.0 - 17.9, 2, 2.0, 0.5);
                // Main scarp height is about 82 ± 24·noise blocks, plus up to 12 blocks of ridged
                // spike texture along the top. Both are damped on narrow scarps.
                scarpH = scarpG * amp * prof * widthFactor
                        + 12.0 * scarpG * prof * widthFactor
                        * spike.ridged(mwx / 190.0, mwz / 190.0, 3, 2.0, 0.5);
            }
        }

        // Bold coasts get a headland rampart of up to 48 blocks between c 0.004 and 0.17, textured
        // by ridged relief.
        double rampart = 0.0;
        if (boldEff > 0.0) {
            rampart = 48.0 * boldEff * smoothstep(0.004, 0.050, c) * smoothstep(0.170, 0.060, c)
                    * (0.55 + 0.45 * relief.ridged(mwx / 300.0, mwz / 300.0, 3, 2.0, 0.5));
        }

        // Damping of up to 0.28 near the strand, full at c ≤ 0.006 and gone by 0.022, halved on
        // bold coasts. Hills take it fully, relief at 85% and foothills at 55%.
        double strandQuiet = 0.28 * (1.0 - 0.5 * boldEff) * (1.0 - smoothstep(0.006, 0.022, c));
        double hillsQ = hills * (1.0 - strandQuiet);
        double reliefQ = reliefH * (1.0 - 0.85 * strandQuiet);
        double footQ = foothills * (1.0 - 0.55 * strandQuiet);

        double h = base + mountains + footQ + reliefQ + hillsQ + scarpH + rampart;

        // Crag strength needs strong ridges (m above 0.2 to 0.7) inside both range gates. It
        // deepens gullies and adds detail later.
        double crag = smoothstep(0.2, 0.7, m) * rangeGate * cGate;
        double gullyWl = 400.0 * (0.55 + 0.45 * grainWl);
        double gullyRaw = gully.ridged(mwx / gullyWl, mwz / gullyWl, 4, 2.0, 0.5);
        double gullyField = smoothstep(0.55, 0.95, gullyRaw);
        double dissect = dissection(x, z);
        double dissectStrength = smoothstep(0.40, 0.98, dissect);
        double dissectRelief = smoothstep(0.45, 1.05, rugged);
        // Gully depth is 1 block on plain land and up to 7.5 on rugged, dissected land, plus up to
        // 16 on crags with high m.
        double gullyAmp = landness * (1.0 + 3.0 * smoothstep(0.3, 0.8, rugged) + 3.5 * dissectStrength * dissectRelief)
                + 16.0 * crag * smoothstep(0.55, 0.82, m);

        double branch = 0.0;
        // Branch gullies at a third of the gully wavelength appear only where both dissection
        // factors are clearly non-zero, so most land skips this extra noise sample.
        if (dissectStrength > 0.02 && dissectRelief > 0.05) {
            double bwl = gullyWl / 3.1;
            double braw = gully.ridged(mwx / bwl + 31.7, mwz / bwl - 12.9, 3, 2.0, 0.5);
            branch = smoothstep(0.62, 0.95, braw) * 1.4 * landness * dissectStrength * dissectRelief;
        }

        // The canyon band covers only gullyRaw 0.60–0.67, narrower than the gully field. Depth is
        // 18 to 60 blocks, gated by craggy and m.
        double canyon = smoothstep(0.60, 0.67, gullyRaw);
        double canyonAmp = (18.0 + 42.0 * crag) * craggy * smoothstep(0.25, 0.50, m);
        // Every carving term is scaled by volcTexture, so volcano cones keep their own profile.
        h -= (gullyAmp * gullyField + branch + canyonAmp * canyon) * volcTexture;

        // 4t(1 − t) peaks at 1 when t = 0.5, so these terms target canyon walls and bite edges
        // rather than their floors or surroundings.
        double faceZone = canyon * (1.0 - canyon) * 4.0 * craggy * cGate;
        double biteEdge = biteField * (1.0 - biteField) * 4.0 * biteGate * crag;
        double detailAmp = landness * (3.0 + 14.0 * (rugged - 0.25)) * (0.91 + 0.18 * angular)
                + 18.0 * crag + 14.0 * faceZone + 12.0 * biteEdge;
        // The amplitude is positive on land because rugged ≥ 0.40; columns with little amplitude
        // skip the five-octave detail sample.
        if (detailAmp > 0.30) {
            double detailWl = 150.0 * (0.7 + 0.3 * grainWl);
            h += detailAmp * volcTexture * (1.0 - 0.85 * strandQuiet)
                    * detail.fbm(x / detailWl, z / detailWl, 5, 2.0, 0.46 + 0.02 * angular);
        }

        // Terraced cliffs only on warm, arid plateaus.
        double plat = plateauness(x, z);
        // The cliff gate rises between 6 and 26 blocks above sea level on plateaus. The next lines
        // fade it out under mountains (25–110), on very rugged land and near the coast (c below
        // 0.14–0.24).
        double cliffGate = plat * landness * smoothstep(SEA_LEVEL + 6.0, SEA_LEVEL + 26.0, h);
        cliffGate *= 1.0 - smoothstep(25.0, 110.0, mountains);
        cliffGate *= (1.0 - smoothstep(0.9, 1.18, rugged));
        cliffGate *= smoothstep(0.14, 0.24, c);
        if (cliffGate > 0.01) {
            // The elevation lapse is 0.0016 per block above SEA_LEVEL + 7. Temperature and aridity
            // are only sampled once the cheaper gate terms pass.
            double tl = temperature(x, z) - Math.max(0.0, h - (SEA_LEVEL + 7.0)) * 0.0016;
            if (tl < 0.28 || aridProvince(x, z) < 0.55) {
                cliffGate = 0.0;
            }
        }
        if (cliffGate > 0.01) {
            double step = 22.0 + 12.0 * cliff.fbm(x / 700.0, z / 700.0, 2, 2.0, 0.5);
            // Example with step 22 and h 100: t = 1.4545, bench 1, f 0.4545, riser ≈ 0.387,
            // terraced ≈ 98.5, so h moves toward 98.5 by cliffGate.
            double t = (h - (SEA_LEVEL + 5.0)) / step;
            double bench = Math.floor(t);
            double f = t - bench;
            double riser = smoothstep(0.2, 0.8, f);
            double terraced = SEA_LEVEL + 5.0 + (bench + riser) * step;
            // Terracing only ever lowers the surface, cutting benches into slopes without raising
            // anything.
            if (terraced < h) {
                h = h + (terraced - h) * cliffGate;
            }
        }

        // coneY is -1000 beyond r01 1.12. The 1.08 limit keeps that value out of smoothMax, whose
        // 12-block blend lets the cone foot meet the terrain.
        if (vs != null) {
            if (vs.r01 < 1.08) {
                h = smoothMax(h, vs.coneY, 12.0);
            }
            if (vs.parasitic != 0.0) {
                h = h + vs.parasitic;
            }
            // Ring band around the cone base from r01 0.92 to 1.9: ridged texture of 3.2·ridged −
            // 1.2 blocks, so it can dip as well as rise.
            if (vs.r01 > 0.9 && vs.r01 < 1.9) {
                double ring = smoothstep(0.92, 1.08, vs.r01) * smoothstep(1.9, 1.55, vs.r01);
                h = h + ring * (3.2 * volc.ridged(x / 130.0 + 9.1, z / 130.0 - 4.4, 3, 2.0, 0.5) - 1.2);
            }
        }

        // Coastal dunes only on land above sea level, on sandy strands between c -0.008 and 0.038.
        if (c < 0.038 && c > -0.008 && h > SEA_LEVEL && sandy > 0.15) {
            double duneZone = smoothstep(-0.004, 0.006, c)
                    * smoothstep(0.036, 0.018, c)
                    * sandy;
            if (duneZone > 0.01) {
                h += duneField(x, z) * (1.15 + 0.55 * sandy) * duneZone;
            }
        }

        // Coastal islet chains are skipped on strongly bold coasts (boldEff of 0.70 or more).
        if (c < 0.006 && c > -0.098 && boldEff < 0.70) {
            h = coastalIslands(x, z, c, h, sandy);
        }

        // Open-ocean islands are considered only where c is below -0.05; oceanIsland fades them in
        // further out.
        if (c < -0.05) {
            h = oceanIsland(x, z, c, h);
        }

        // Inland lowlands are lifted above sea level unless the region allows lakes.
        if (h < SEA_LEVEL + 9.0) {
            // Inside continents (macro mass 0.14–0.30), low ground is pulled up to a floor of up
            // to SEA_LEVEL + 8. Where lakeScale permits, the floor falls toward SEA_LEVEL + 0.8,
            // so water can stand. For example, h 60 with floor 71 is more than 7 below it, so the
            // result is 71.
            double inside = smoothstep(0.14, 0.30, continentalMass(x, z));
            if (inside > 0.0) {
                double allow = smoothstep(0.58, 0.92, lakeScale(x, z));
                double floor = SEA_LEVEL + 8.0 * inside * (1.0 - 0.9 * allow);
                h = smoothMax(h, floor, 7.0);
            }
        }

        // Erg dunes are added only between 64 and 190, which keeps them off water and off high
        // ground.
        if (h > SEA_LEVEL + 1.0 && h < SEA_LEVEL + 127.0) {
            double erg = ergField(x, z);
            if (erg > 0.01) {
                h += erg;
            }
        }

        // rockDetail reads the height so far, so it must come after every earlier stage.
        h += rockDetail(x, z, h);

        // Soft compression of extreme heights.
        if (h > 500.0) {
            // A height of 700 becomes 610 here, then 604 at the next step.
            h = 500.0 + (h - 500.0) * 0.55;
        }
        if (h > 600.0) {
            h = 600.0 + (h - 600.0) * 0.40;
        }
        // Deep floors are squeezed toward 12: a height of 0 becomes 7.8.
        if (h < 12.0) {
            h = 12.0 + (h - 12.0) * 0.35;
        }
        return h;
    }

    /**
     * Adds volcanic-looking island domes far offshore. The effect fades in from c = -0.06 and is
     * full by -0.22, and it is blended into h with smoothMax so existing higher ground wins.
     */
    private double oceanIsland(double x, double z, double c, double h) {
        double offshore = smoothstep(-0.060, -0.220, c);
        if (offshore <= 0.0) {
            return h;
        }
        double prov = islandRegion.fbm(x / 9000.0, z / 9000.0, 3, 2.0, 0.5);
        double dens = 0.05 + 0.30 * smoothstep(-0.16, 0.18, prov);
        // Both pairs are rotations (each row is a unit vector), so the two dome lattices are
        // tilted off the world axes and off each other.
        double a1x = x * 0.8508 - z * 0.5255, a1z = x * 0.5255 + z * 0.8508;
        double a2x = x * 0.6329 + z * 0.7742, a2z = -x * 0.7742 + z * 0.6329;
        double arc = siteDome(a1x, a1z, 1400.0, 110, dens, 40.0, 150.0, 10.0, 34.0);
        double big = siteDome(a2x, a2z, 3600.0, 130, 0.18 + dens * 0.5, 180.0, 520.0, 40.0, 78.0);
        double rise = Math.max(arc, big) * offshore;
        if (rise <= 0.0) {
            return h;
        }
        // The dome summit sits at SEA_LEVEL − 9 + rise, so small rises stay submerged; only domes
        // taller than 9 blocks break the surface.
        return smoothMax(h, (SEA_LEVEL - 9.0) + rise, 10.0);
    }

    /**
     * Returns 0 below aridity 0.20 and ramps to full strength by 0.62. The large ridged dunes are
     * squared, which sharpens their crests, and the small dunes are added linearly.
     */
    public double ergField(double x, double z) {
        double arid = aridProvince(x, z);
        if (arid < 0.20) {
            return 0.0;
        }
        double gate = smoothstep(0.20, 0.62, arid);
        double big = dune.ridged(x / 210.0 + 17.3, z / 210.0 - 8.9, 3, 2.0, 0.5);
        double small = dune.ridged(x / 62.0, z / 62.0, 3, 2.0, 0.5);
        return gate * (26.0 * big * big + 7.0 * small);
    }

    /**
     * Rock domes appear only on land above SEA_LEVEL + 1; fade is 1 below SEA_LEVEL + 127 and 0
     * above SEA_LEVEL + 257.
     */
    private double rockDetail(double x, double z, double h) {
        if (h < SEA_LEVEL + 1.0) {
            return 0.0;
        }
        double fade = smoothstep(SEA_LEVEL + 257.0, SEA_LEVEL + 127.0, h);
        if (fade <= 0.0) {
            return 0.0;
        }

        double add = 0.0;
        // The two dome families are summed, so a small dome can sit on top of a large one.
        add += siteDome(x, z, 96.0, 71, 0.12, 3.0, 8.0, 2.5, 7.0);
        add += siteDome(x, z, 420.0, 90, 0.16, 18.0, 44.0, 9.0, 30.0);
        return add * fade;
    }

    // Highest of the randomly placed, ragged elliptical domes in this and neighbouring cells.
    private double siteDome(double x, double z, double pitch, int salt, double density,
                            double minR, double maxR, double minH, double maxH) {
        // Cells of side pitch each hold at most one dome, present when cell01(salt) ≤ density.
        // Keys salt+1 to salt+10 give position, radius, height, angle, elongation, three edge
        // phases and steepness, so a new salt must keep that eleven-key block clear of the others
        // in use.
        long cx = (long) Math.floor(x / pitch);
        long cz = (long) Math.floor(z / pitch);
        double best = 0.0;

        // Along its long axis a dome extends at most elong·rr ≤ 2.3·1.26·maxR ≈ 2.9·maxR, so
        // neighbours are scanned only when x or z lies within 3.2·maxR of that cell edge.
        double reach = Math.min(maxR * 3.2, pitch - 1.0);
        double fx = x - cx * pitch;
        double fz = z - cz * pitch;

        long lox = (fx < reach) ? -1L : 0L;
        long hix = (fx > pitch - reach) ? 1L : 0L;
        long loz = (fz < reach) ? -1L : 0L;
        long hiz = (fz > pitch - reach) ? 1L : 0L;

        for (long dz = loz; dz <= hiz; dz++) {
            for (long dx = lox; dx <= hix; dx++) {
                long ax = cx + dx;
                long az = cz + dz;
                // Cells whose presence roll exceeds density are empty and skip all further
                // hashing.
                if (cell01(ax, az, salt) > density) {
                    continue;
                }
                double px = (ax + cell01(ax, az, salt + 1)) * pitch;
                double pz = (az + cell01(ax, az, salt + 2)) * pitch;
                double r = minR + (maxR - minR) * cell01(ax, az, salt + 3);
                double amp = minH + (maxH - minH) * cell01(ax, az, salt + 4);
                double dxx = x - px, dzz = z - pz;

                double ang = cell01(ax, az, salt + 5) * Math.PI * 2.0;
                double elong = 1.0 + 1.3 * cell01(ax, az, salt + 6);
                double ca = Math.cos(ang), sa = Math.sin(ang);
                // Rotates the offset into the dome frame and compresses the long axis by elong (1
                // to 2.3), which makes the footprint elliptical.
                double u = (dxx * ca + dzz * sa) / elong;
                double v = -dxx * sa + dzz * ca;
                double d = Math.sqrt(u * u + v * v);
                // rr can reach at most 1.26·r, so anything at 1.35·r or beyond is certainly
                // outside and skips the trig below.
                if (d >= r * 1.35) {
                    continue;
                }

                double bearing = Math.atan2(v, u);
                double p1 = cell01(ax, az, salt + 7) * Math.PI * 2.0;
                double p2 = cell01(ax, az, salt + 8) * Math.PI * 2.0;
                double p3 = cell01(ax, az, salt + 9) * Math.PI * 2.0;

                // Edge raggedness is 0.15 for radii up to about 5.8 and full for radii of 16 or
                // more; r = 10 gives 0.5.
                double rag = Math.clamp((r - 4.0) / 12.0, 0.15, 1.0);
                double rr = r * (1.0 + rag * (0.13 * Math.sin(2.0 * bearing + p1)
                        + 0.08 * Math.sin(3.0 * bearing + p2) + 0.05 * Math.sin(5.0 * bearing + p3)));
                if (d >= rr) {
                    continue;
                }

                // lean tilts the dome so it is taller toward +u. The multiplier 1 + lean is
                // clamped to 0.35–1.6.
                double lean = 0.55 * (u / Math.max(rr, 1e-6));
                double steep = 0.30 + 0.35 * cell01(ax, az, salt + 10);
                // t is 1 inside rr·steep (30–65% of rr) and falls smoothly to 0 at rr.
                double t = smoothstep(rr, rr * steep, d);
                double h = amp * t * Math.clamp(1.0 + lean, 0.35, 1.6);
                // Overlapping domes merge by taking the maximum, not the sum.
                if (h > best) {
                    best = h;
                }
            }
        }
        return best;
    }

    /**
     * Coastal dune ripples, gated by a 1700-block region noise; height calls this only inside its
     * dune zone.
     */
    public double duneField(double x, double z) {
        double gate = smoothstep(0.18, 0.42,
                duneRegion.fbm(x / 1700.0, z / 1700.0, 2, 2.0, 0.5));
        if (gate <= 0.0) {
            return 0.0;
        }

        double rd = dune.ridged(x / 60.0, z / 60.0, 3, 2.0, 0.5);
        return gate * (0.6 + 3.6 * rd);
    }

    public double scarpness(double x, double z) {
        return scarpGate(continentalness(x, z), x, z);
    }

    /**
     * Zero on and near the sea (c ≤ 0.07). Inland it is the land ramp times a broad region mask.
     */
    private double scarpGate(double c, double x, double z) {
        double land = smoothstep(0.07, 0.20, c);
        if (land <= 0.0) {
            return 0.0;
        }
        return land * smoothstep(0.33, 0.53, scarpRegion.fbm(x / 9000.0, z / 9000.0, 3, 2.0, 0.5));
    }

    /**
     * Ramp from 0 at noise 0.22 to 1 at 0.45 over a 7000-block noise.
     */
    public double boldCoast(double x, double z) {
        return smoothstep(0.22, 0.45, boldCoastNoise.fbm(x / 7000.0, z / 7000.0, 3, 2.0, 0.5));
    }

    /**
     * Beach width in blocks. It uses its own sandy formula, with grain weighted 0.35 instead of
     * the 0.5 used in height.
     */
    public double beachWidthBlocks(double x, double z) {
        double bold = boldCoast(x, z);
        double cove = coastCove(x, z);
        double grain = coastGrain(x, z);
        double pulse = 0.5 + 0.5 * shoreWiggle.fbm(x / 240.0, z / 240.0, 3, 2.0, 0.5);

        // Bold, cove-free stretches in a low pulse phase get a fixed 3-block rocky strand.
        if (bold > 0.52 && cove < 0.38 && pulse < 0.42) {
            return 3.0;
        }

        // Otherwise the width is 6 + 26·sandy·pulse: fully sandy with pulse 1 gives 32 blocks, and
        // pulse 0 gives 6.
        double sandy = (1.0 - bold * (1.0 - 0.82 * cove)) * (1.0 - 0.35 * grain);
        return 6.0 + 26.0 * sandy * pulse;
    }

    /**
     * True for land columns within the coastal c band whose seaward probes at beach width find
     * water. Each call can cost several extra height evaluations.
     */
    public boolean onOceanStrand(double x, double z, double height) {
        if (height <= SEA_LEVEL) {
            return false;
        }

        double c = continentalness(x, z);
        if (c > 0.11 || c < -0.050) {
            return false;
        }

        double width = beachWidthBlocks(x, z);
        if (width < 2.0) {
            return false;
        }
        return oceanWithin(x, z, width);
    }

    // Probes seaward along the continentalness gradient, or in all directions if it is flat.
    private boolean oceanWithin(double x, double z, double width) {
        // Continentalness grows landward, so the normalised gradient points inland and stepping
        // along −n moves seaward.
        double gx = continentalness(x + 4.0, z) - continentalness(x - 4.0, z);
        double gz = continentalness(x, z + 4.0) - continentalness(x, z - 4.0);
        double gl = Math.hypot(gx, gz);
        if (gl > 1.0e-6) {
            double nx = gx / gl, nz = gz / gl;
            if (height(x - nx * width, z - nz * width) <= SEA_LEVEL) {
                return true;
            }
            if (height(x - nx * width * 0.5, z - nz * width * 0.5) <= SEA_LEVEL) {
                return true;
            }

            // Two more probes at 0.72·width, each angled 45° off the seaward direction, catch
            // water that lies diagonally along a curving shore.
            double px = -nz, pz = nx;
            double s = width * 0.72;
            if (height(x - nx * s + px * s, z - nz * s + pz * s) <= SEA_LEVEL) {
                return true;
            }
            if (height(x - nx * s - px * s, z - nz * s - pz * s) <= SEA_LEVEL) {
                return true;
            }
            return false;
        }
        // With no usable gradient, it probes eight directions 45° apart at full and half width, up
        // to sixteen height calls.
        for (int i = 0; i < 8; i++) {
            double a = i * (Math.PI / 4.0);
            double ca = Math.cos(a), sa = Math.sin(a);
            if (height(x + ca * width, z + sa * width) <= SEA_LEVEL) {
                return true;
            }
            if (height(x + ca * width * 0.5, z + sa * width * 0.5) <= SEA_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamped 0.5 + 1.25·noise; in height a higher grain lowers sandy.
     */
    public double coastGrain(double x, double z) {
        return Math.clamp(0.5 + 1.25 * coastGrainNoise.fbm(x / 2400.0, z / 2400.0, 3, 2.0, 0.5), 0.0, 1.0);
    }

    /**
     * Reads skerryNoise at a 150-block scale with offsets, so coves vary independently of the
     * 70-block skerry spikes.
     */
    public double coastCove(double x, double z) {
        return smoothstep(0.26, 0.60, skerryNoise.fbm(x / 150.0 + 8.3, z / 150.0 - 4.1, 2, 2.0, 0.5));
    }

    /**
     * Adds small islet chains in a shallow band from c = -0.094 to 0.004, strongest between -0.036
     * and -0.014. Each gate returns h unchanged as soon as it is zero, before the dome search is
     * paid for.
     */
    private double coastalIslands(double x, double z, double c, double h, double sandy) {
        double band = smoothstep(0.004, -0.014, c) * smoothstep(-0.094, -0.036, c);
        if (band <= 0.0) {
            return h;
        }
        double prov = smoothstep(0.02, 0.26, islandRegion.fbm(x / 5200.0, z / 5200.0, 2, 2.0, 0.5));
        if (prov <= 0.0) {
            return h;
        }

        double chain = islandChain.ridged(x / 960.0 + 4.2, z / 960.0 - 7.1, 3, 2.0, 0.5);
        // The chain lines come from ridged noise above 0.50, scaled by province, band and
        // sandiness; a result at or below 0.03 counts as no chain.
        double on = smoothstep(0.50, 0.80, chain) * prov * band * (0.45 + 0.55 * sandy);
        if (on <= 0.03) {
            return h;
        }

        double islets = siteDome(x, z, 300.0, 149, 0.20, 6.0, 24.0, 3.0, 12.0);
        if (islets <= 0.0) {
            return h;
        }

        // The summit is SEA_LEVEL − 1.2 + islets·(0.5 to 1), so a 12-block islet at full strength
        // tops out near 73.8. A 3.2-block blend joins it to the seabed.
        return smoothMax(h, (SEA_LEVEL - 1.2) + islets * (0.5 + 0.5 * on), 3.2);
    }

    /**
     * Immutable result of one volcano evaluation at a column; volcano() keeps the sample with the
     * smallest r01.
     */
    public static final class VolcanoSample {
        /**
         * Warped elliptical distance from the vent: 0 at the centre and about 1 at the foot of the
         * main mass.
         */
        public final double r01;

        /**
         * Nominal crater radius in r01 units, before rim lobing.
         */
        public final double craterR01;

        /**
         * Rim radius, floorW + wallRun in blocks, divided by scale; compared with craterLocalR01.
         */
        public final double craterBoundR01;

        /**
         * Unwarped elliptical distance measured from the offset crater centre instead of the vent.
         */
        public final double craterLocalR01;

        /**
         * Lava surface shared by the whole volcano, read from the cache; NaN in the samples
         * scanLavaY takes internally.
         */
        public final double lavaY;

        /**
         * Cone surface height, left at -1000 when r01 ≥ 1.12; scanLavaY ignores any value at or
         * below -999.
         */
        final double coneY;

        /**
         * Breach strength from 0 to 1, largest on the notch bearing near the vent; 0 for
         * unbreached volcanoes.
         */
        public final double breachT;

        /**
         * Height added by flank cones at this column, applied separately from coneY in height.
         */
        final double parasitic;

        /**
         * Magma chamber centre, set to the crater centre.
         */
        public final double magmaCx;

        public final double magmaCz;

        /**
         * Magma chamber centre height and its horizontal and vertical half-sizes.
         */
        public final double magmaCy;
        public final double magmaHr;
        public final double magmaHh;

        /**
         * Activity drawn per style. Ancient (0.12–0.22) is the only range below 0.35, so only
         * ancient volcanoes report recovering.
         */
        public final double activity;

        VolcanoSample(double r01, double craterR01, double craterBoundR01, double craterLocalR01,
                      double lavaY,
                      double coneY, double breachT, double parasitic, double magmaCx, double magmaCz,
                      double magmaCy, double magmaHr, double magmaHh, double activity) {
            this.r01 = r01;
            this.craterR01 = craterR01;
            this.craterBoundR01 = craterBoundR01;
            this.craterLocalR01 = craterLocalR01;
            this.lavaY = lavaY;
            this.coneY = coneY;
            this.breachT = breachT;
            this.parasitic = parasitic;
            this.magmaCx = magmaCx;
            this.magmaCz = magmaCz;
            this.magmaCy = magmaCy;
            this.magmaHr = magmaHr;
            this.magmaHh = magmaHh;
            this.activity = activity;
        }

        public boolean recovering() {
            return activity < 0.35;
        }

        /**
         * Zero from r01 1.2 outward, rising quadratically inward: activity 0.8 at r01 0.6 gives
         * 0.8·0.25 = 0.2.
         */
        public double oceanHeat() {
            if (r01 >= 1.2) {
                return 0.0;
            }
            double near = 1.0 - r01 / 1.2;
            return activity * near * near;
        }

        public boolean inCrater() {
            return craterLocalR01 < craterBoundR01;
        }

        /**
         * Same test with a 15% wider bound, taking in the lower crater wall.
         */
        public boolean inCraterBasin() {
            return craterLocalR01 < craterBoundR01 * 1.15;
        }

        /**
         * Ellipsoid test in block coordinates. Half-sizes of 1 block or less are treated as no
         * chamber.
         */
        public boolean inMagmaChamber(double x, double y, double z) {
            if (magmaHr <= 1.0 || magmaHh <= 1.0) {
                return false;
            }
            double nx = (x - magmaCx) / magmaHr;
            double nz = (z - magmaCz) / magmaHr;
            double ny = (y - magmaCy) / magmaHh;
            return (nx * nx + ny * ny + nz * nz) < 1.0;
        }

        /**
         * Falls linearly from 1 at the vent to 0 at r01 1.08, the same radius where height stops
         * merging the cone.
         */
        public double caveSuppress() {
            if (r01 >= 1.08) {
                return 0.0;
            }
            return 1.0 - (r01 / 1.08);
        }
    }

    // Mixes seed, cell coordinates and key into a well-distributed 64-bit hash.
    private long cellHash(long cx, long cz, int k) {
        // k selects an independent draw for the same cell. Volcano code uses keys 0 to 61, and the
        // siteDome calls use blocks starting at 71, 90, 110, 130 and 149.
        long h = seed ^ (cx * (-7046029254386353131L)) ^ (cz * (-4417276706812531889L))
                ^ (k * (-2960836687051489901L));
        h = (h ^ (h >>> 30)) * (-4658895280553007687L);
        h = (h ^ (h >>> 27)) * (-7723592293110705685L);
        return h ^ (h >>> 31);
    }

    // Uniform value in [0, 1) from the top 53 bits of the cell hash.
    private double cell01(long cx, long cz, int k) {
        return (cellHash(cx, cz, k) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Rotates the offset by ang and divides each axis by radius·ax or radius·az, so 1 lies on the
     * ellipse. Callers pass ax·az = 1, which gives the ellipse the same area as a circle of that
     * radius.
     */
    private static double ellipseR01(double x, double z, double vx, double vz, double radius,
                                     double ang, double ax, double az) {
        double dx = x - vx, dz = z - vz;
        double c = Math.cos(ang), s = Math.sin(ang);
        double lx = dx * c + dz * s;
        double lz = -dx * s + dz * c;
        return Math.hypot(lx / (radius * ax), lz / (radius * az));
    }

    /**
     * Volcanoes sit in VOLCANO_CELL cells; a cell hosts one when its key-0 roll is below 0.28. All
     * 3×3 neighbours are checked and the smallest r01 wins; null means no volcano within r01 2.75.
     */
    public VolcanoSample volcano(double x, double z) {
        long cx0 = (long) Math.floor(x / VOLCANO_CELL);
        long cz0 = (long) Math.floor(z / VOLCANO_CELL);

        VolcanoSample best = null;
        for (long cz = cz0 - 1; cz <= cz0 + 1; cz++) {
            for (long cx = cx0 - 1; cx <= cx0 + 1; cx++) {
                if (cell01(cx, cz, 0) >= 0.28) {
                    continue;
                }
                VolcanoSample s = volcanoInCell(cx, cz, x, z, true);
                if (s != null && (best == null || s.r01 < best.r01)) {
                    best = s;
                }
            }
        }
        return best;
    }

    private VolcanoSample volcanoInCell(long cx, long cz, double x, double z, boolean computeLava) {

        // Vent centres fall in the middle 60% of their cell on each axis.
        double vx = (cx + 0.2 + 0.6 * cell01(cx, cz, 1)) * VOLCANO_CELL;
        double vz = (cz + 0.2 + 0.6 * cell01(cx, cz, 2)) * VOLCANO_CELL;

        double baseR = 380.0 + 240.0 * cell01(cx, cz, 3);
        int style;
        double styleRoll = cell01(cx, cz, 7);
        // Style shares: strato 26%, caldera 16%, shield 18%, ancient 14%, cinder 14%, complex 12%.
        if (styleRoll < 0.26) {
            style = STYLE_STRATO;
        } else if (styleRoll < 0.42) {
            style = STYLE_CALDERA;
        } else if (styleRoll < 0.60) {
            style = STYLE_SHIELD;
        } else if (styleRoll < 0.74) {
            style = STYLE_ANCIENT;
        } else if (styleRoll < 0.88) {
            style = STYLE_CINDER;
        } else {
            style = STYLE_COMPLEX;
        }

        double u4 = cell01(cx, cz, 4);
        double u5 = cell01(cx, cz, 5);
        double u6 = cell01(cx, cz, 6);
        double radius;
        double peakH;
        double craterR01;
        double craterDepth;
        double p;
        // Size, peak height, crater size, crater depth and profile exponent per style. Only cinder
        // cones ignore baseR, with radius 170–330.
        switch (style) {
            case STYLE_CALDERA -> {
                radius = baseR * (1.15 + 0.25 * u4);
                peakH = 140.0 + 90.0 * u4;
                craterR01 = 0.30 + 0.16 * u5;
                craterDepth = 36.0 + 28.0 * u6;
                p = 1.7;
            }
            case STYLE_SHIELD -> {
                radius = baseR * (1.7 + 0.45 * u4);
                peakH = 70.0 + 55.0 * u4;
                craterR01 = 0.08 + 0.06 * u5;
                craterDepth = 10.0 + 8.0 * u6;
                p = 1.25 + 0.2 * cell01(cx, cz, 44);
            }
            case STYLE_ANCIENT -> {
                radius = baseR * (1.05 + 0.20 * u4);
                peakH = 150.0 + 110.0 * u4;
                craterR01 = 0.16 + 0.12 * u5;
                craterDepth = 14.0 + 12.0 * u6;
                p = 1.85;
            }
            case STYLE_CINDER -> {
                radius = 170.0 + 160.0 * u4;
                peakH = 90.0 + 100.0 * u4;
                craterR01 = 0.07 + 0.05 * u5;
                craterDepth = 12.0 + 10.0 * u6;
                p = 2.6 + 0.5 * cell01(cx, cz, 44);
            }
            case STYLE_COMPLEX -> {
                radius = baseR * (1.25 + 0.30 * u4);
                peakH = 170.0 + 130.0 * u4;
                craterR01 = 0.09 + 0.06 * u5;
                craterDepth = 20.0 + 14.0 * u6;
                p = 2.0;
            }
            default -> {
                radius = baseR * (0.95 + 0.20 * u4);
                peakH = 200.0 + 160.0 * u4;
                craterR01 = 0.09 + 0.05 * u5;
                craterDepth = 24.0 + 18.0 * u6;
                p = 2.05 + 0.35 * cell01(cx, cz, 44);
            }
        }

        double eccBase = switch (style) {
            case STYLE_CALDERA -> 0.10 + 0.28 * cell01(cx, cz, 40);
            case STYLE_SHIELD, STYLE_COMPLEX -> 0.18 + 0.42 * cell01(cx, cz, 40);
            case STYLE_CINDER -> 0.04 + 0.12 * cell01(cx, cz, 40);
            default -> 0.08 + 0.32 * cell01(cx, cz, 40);
        };
        double ang = Math.PI * 2.0 * cell01(cx, cz, 41);
        // ax·az = 1, so eccentricity stretches one axis and shrinks the other without changing the
        // footprint area.
        double ax = 1.0 + eccBase, az = 1.0 / (1.0 + eccBase);

        // Flank height varies with bearing by a factor of 1 ± asym around asymTheta.
        double asym = switch (style) {
            case STYLE_STRATO, STYLE_COMPLEX -> 0.10 + 0.18 * cell01(cx, cz, 42);
            case STYLE_CALDERA -> 0.05 + 0.10 * cell01(cx, cz, 42);
            case STYLE_SHIELD -> 0.06 + 0.10 * cell01(cx, cz, 42);
            case STYLE_ANCIENT -> 0.18 + 0.22 * cell01(cx, cz, 42);
            default -> 0.04 + 0.08 * cell01(cx, cz, 42);
        };
        double asymTheta = Math.PI * 2.0 * cell01(cx, cz, 43);

        // The crater is shifted off the vent by this fraction of the radius along the rotated
        // axes.
        double crOffFrac = switch (style) {
            case STYLE_CALDERA -> 0.04 + 0.10 * cell01(cx, cz, 45);
            case STYLE_SHIELD, STYLE_CINDER -> 0.02 + 0.08 * cell01(cx, cz, 45);
            case STYLE_ANCIENT, STYLE_COMPLEX -> 0.08 + 0.22 * cell01(cx, cz, 45);
            default -> 0.05 + 0.14 * cell01(cx, cz, 45);
        };
        double crAz = Math.PI * 2.0 * cell01(cx, cz, 46);
        double crx = vx + Math.cos(crAz) * crOffFrac * radius * ax;
        double crz = vz + Math.sin(crAz) * crOffFrac * radius * az;

        // Twin cones belong only to the complex style; 40% of complex volcanoes also get a third
        // cone.
        boolean hasTwin = (style == STYLE_COMPLEX);
        boolean hasTriple = hasTwin && cell01(cx, cz, 47) < 0.40;
        double twinAz = Math.PI * 2.0 * cell01(cx, cz, 48);
        double twinDist = (0.32 + 0.28 * cell01(cx, cz, 49)) * radius;
        double twinScale = 0.55 + 0.30 * cell01(cx, cz, 50);
        double t2x = vx + Math.cos(twinAz) * twinDist;
        double t2z = vz + Math.sin(twinAz) * twinDist;
        double twinAz3 = twinAz + (0.9 + 0.8 * cell01(cx, cz, 51));
        double twinDist3 = (0.28 + 0.25 * cell01(cx, cz, 52)) * radius;
        double twinScale3 = 0.40 + 0.25 * cell01(cx, cz, 53);
        double t3x = vx + Math.cos(twinAz3) * twinDist3;
        double t3z = vz + Math.sin(twinAz3) * twinDist3;

        double breachP = switch (style) {
            case STYLE_CALDERA -> 0.55;
            case STYLE_SHIELD -> 0.35;
            case STYLE_ANCIENT -> 0.62;
            case STYLE_CINDER -> 0.22;
            default -> 0.50;
        };
        // Breach chance per style is 0.22 to 0.62; thetaB fixes the notch bearing.
        boolean breached = cell01(cx, cz, 8) < breachP;
        double thetaB = Math.PI * 2.0 * cell01(cx, cz, 9);

        // Upper bound on crater size after lobing, used to keep the outline warp off the crater
        // region.
        double craterMax = craterR01 * 1.30;

        // Per-volcano offsets into volc noise space, so each volcano reads its own patch for rim
        // and gully shapes.
        double ox = 37.0 * cell01(cx, cz, 11);
        double oz = 37.0 * cell01(cx, cz, 12);

        // Mean semi-axis in blocks; dividing block widths by it converts them into r01 units.
        double scale = radius * 0.5 * (ax + az);

        double depth = craterDepth * switch (style) {
            case STYLE_CALDERA -> 0.80;
            case STYLE_SHIELD -> 0.55;
            case STYLE_ANCIENT -> 0.62;
            case STYLE_CINDER -> 0.70;
            default -> 0.72;
        };
        // The wall run is at least 64 blocks, giving a wall slope of at most 0.5. Example caldera:
        // depth 36·0.8 = 28.8 gives 57.6, raised to 64 and then to 90; floorW 19.8 and rimW 109.8.
        double wallRun = Math.max(depth / 0.5, 64.0);
        if (style == STYLE_CALDERA) {
            wallRun = Math.max(wallRun, 90.0);
        }
        if (style == STYLE_ANCIENT) {
            wallRun = Math.max(wallRun, 80.0);
        }
        double floorW = Math.max(14.0, wallRun * 0.22);

        double rimW = floorW + wallRun;
        double craterBoundR01 = rimW / scale;

        double magmaCx = crx, magmaCz = crz;
        double magmaScale = switch (style) {
            case STYLE_CALDERA -> 0.85 + 0.20 * cell01(cx, cz, 57);
            case STYLE_SHIELD -> 0.70 + 0.25 * cell01(cx, cz, 57);
            case STYLE_ANCIENT -> 0.45 + 0.25 * cell01(cx, cz, 57);
            case STYLE_CINDER -> 0.35 + 0.25 * cell01(cx, cz, 57);
            default -> 0.65 + 0.30 * cell01(cx, cz, 57);
        };
        // Chamber half-width is 10–26% of the radius, scaled by style and jittered by ±15%.
        double magmaHr = radius * (0.10 + 0.16 * magmaScale) * (0.85 + 0.30 * cell01(cx, cz, 58));
        double magmaHh = 10.0 + 28.0 * magmaScale * (0.7 + 0.5 * cell01(cx, cz, 59));
        // The chamber centre sits 22–40% of peak height above the cone base, less a third of the
        // crater depth.
        double magmaCy = CONE_BASE_Y + peakH * (0.22 + 0.18 * cell01(cx, cz, 60)) - craterDepth * 0.35;

        double r01 = ellipseR01(x, z, vx, vz, radius, ang, ax, az);

        // Outer flanks get a noisy, irregular outline.
        double warpAmp = 0.16 * smoothstep(craterMax * 1.35, craterMax * 2.5, r01);
        if (style == STYLE_SHIELD || style == STYLE_COMPLEX) {
            warpAmp *= 1.25;
        }
        // warpAmp is 0 inside 1.35·craterMax, so the crater keeps an exact ellipse while the
        // flanks are warped.
        r01 *= 1.0 + warpAmp * volc.fbm(x / 170.0, z / 170.0, 3, 2.0, 0.5);
        // Beyond 2.75 the sample is dropped; volcano() then ignores this cell.
        if (r01 > 2.75) {
            return null;
        }

        double lavaY;
        // scanLavaY samples this method with computeLava false, which keeps it from recursing into
        // the cache lookup.
        if (!computeLava) {
            lavaY = Double.NaN;
        } else {
            // The key omits the seed because the cache belongs to this instance. Concurrent
            // callers may both miss and scan, and the later put then simply overwrites.
            long lavaKey = (cx * (-7046029254386353131L)) ^ (cz * (-4417276706812531889L));
            Double cachedLava = volcanoLavaCache.get(lavaKey);
            if (cachedLava == null) {
                lavaY = scanLavaY(cx, cz, crx, crz, radius, ang, ax, az, rimW, scale, depth);
                volcanoLavaCache.put(lavaKey, lavaY);
            } else {
                lavaY = cachedLava;
            }
        }

        double craterLocalR01 = ellipseR01(x, z, crx, crz, radius, ang, ax, az);

        // Bearing from the vent; slopeMul scales the uncut flank height by direction.
        double theta = Math.atan2(z - vz, x - vx);
        double slopeMul = 1.0 + asym * Math.cos(theta - asymTheta);

        double coneY = -1000.0;
        double breachT = 0.0;
        double parasitic = 0.0;
        // Cone shaping runs only within r01 1.12; outside it, coneY stays -1000, breachT 0 and
        // parasitic 0.
        if (r01 < 1.12) {

            double thetaC = Math.atan2(z - crz, x - crx);
            // Noise is sampled on a circle of radius 1.9 around (ox, oz), so the lobing changes
            // smoothly with angle and meets itself at ±π.
            double rimN = volc.fbm(ox + 1.9 * Math.cos(thetaC), oz + 1.9 * Math.sin(thetaC), 2, 2.0, 0.5);
            double lobe = 0.28 * Math.clamp(rimN, -0.6, 0.6);
            if (style == STYLE_CALDERA) {
                double rimN2 = volc.fbm(ox + 3.4 * Math.cos(2.0 * thetaC), oz + 3.4 * Math.sin(2.0 * thetaC), 2, 2.0, 0.5);
                lobe = 0.35 * Math.clamp(0.65 * rimN + 0.55 * rimN2, -0.7, 0.7);
            }
            if (style == STYLE_ANCIENT) {
                lobe *= 0.5;
            }
            // Lobing moves the effective crater radius by up to ±17% (±24.5% for calderas, halved
            // for ancient volcanoes).
            double craterEff = craterR01 * (1.0 + lobe);

            // Crater bowl: flat floor, smooth wall up to the rim, then eased into the cone flank.
            double dW = craterLocalR01 * scale;
            double smBowl = 1.0 + asym * Math.cos(Math.atan2(crz - vz, crx - vx) - asymTheta);
            // The rim height is read at no less than 90% of craterMax, so strong inward lobes do
            // not drop the rim reference.
            double rRim = Math.max(craterEff * 1.00, craterMax * 0.90);
            double rimRef = CONE_BASE_Y + peakH * massProfile(style, rRim, craterR01, p) * smBowl;
            double floorRef = rimRef - depth;
            // The flank height the cone would have here without a crater, used to ease from the
            // rim back onto the flank.
            double uncut = CONE_BASE_Y + peakH * massProfile(style, r01, craterR01, p) * slopeMul;
            double u;
            // u runs from 0 on the flat floor to 1 at the rim, using the quintic 6t⁵ − 15t⁴ +
            // 10t³, which has zero slope at both ends.
            if (dW <= floorW) {
                u = 0.0;
            } else if (dW >= rimW) {
                u = 1.0;
            } else {
                double t = (dW - floorW) / (rimW - floorW);
                u = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
            }
            double bowlY = floorRef + (rimRef - floorRef) * u;
            if (dW <= rimW) {
                coneY = bowlY;
            } else {
                double delta = uncut - rimRef;
                // When the flank lies above the rim, the ease length keeps the average slope at
                // 0.35 or less (at least 72 blocks); otherwise a 24-block ease is used.
                double easeLen = delta > 0.0 ? Math.max(72.0, delta / 0.35) : 24.0;
                double t = Math.clamp((dW - rimW) / easeLen, 0.0, 1.0);
                double ease = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
                coneY = rimRef + delta * ease;
            }

            // Twin cones use the strato profile with a 0.55-scaled ellipse and combine with the
            // main cone through max, so they only ever add height.
            if (hasTwin) {
                double r2 = ellipseR01(x, z, t2x, t2z, radius * 0.55, ang, ax, az);
                if (r2 < 1.05) {
                    // Blending r2 with 0.08 rounds the twin apex instead of leaving a point.
                    double r2m = Math.sqrt(r2 * r2 + 0.08 * 0.08);
                    double f2 = massProfile(STYLE_STRATO, r2m, 0.08, 2.1);
                    double y2 = CONE_BASE_Y + peakH * twinScale * f2
                            * (1.0 + 0.5 * asym * Math.cos(Math.atan2(z - t2z, x - t2x) - asymTheta));
                    // A summit dimple of up to 6 blocks (or 18% of the twin height) inside r2
                    // 0.28.
                    y2 -= Math.min(6.0, 0.18 * peakH * twinScale) * Math.pow(Math.max(0.0, 1.0 - r2 / 0.28), 2.0);
                    coneY = Math.max(coneY, y2);
                }
            }
            if (hasTriple) {
                double r3 = ellipseR01(x, z, t3x, t3z, radius * 0.48, ang, ax, az);
                if (r3 < 1.05) {
                    double r3m = Math.sqrt(r3 * r3 + 0.07 * 0.07);
                    double f3 = massProfile(STYLE_STRATO, r3m, 0.08, 2.0);
                    double y3 = CONE_BASE_Y + peakH * twinScale3 * f3;
                    y3 -= Math.min(5.0, 0.16 * peakH * twinScale3) * Math.pow(Math.max(0.0, 1.0 - r3 / 0.26), 2.0);
                    coneY = Math.max(coneY, y3);
                }
            }

            // Shield flanks between r01 0.28 and 0.95 are nudged up to 55% toward stepped benches;
            // the profile is quantised into 3 or 4 levels.
            if (style == STYLE_SHIELD && r01 > 0.28 && r01 < 0.95 && dW >= rimW) {
                double apron = smoothstep(0.28, 0.40, r01) * smoothstep(0.95, 0.78, r01);
                double rel = massProfile(STYLE_SHIELD, r01, craterR01, p);
                double steps = 3.0 + Math.floor(2.0 * cell01(cx, cz, 54));
                double bench = Math.floor(rel * steps) / steps;
                double plateY = CONE_BASE_Y + peakH * bench * slopeMul * 0.92;
                double target = Math.max(coneY, plateY);
                coneY = coneY * (1.0 - 0.55 * apron) + target * (0.55 * apron);
            }

            // Depth of radial flank gullies per style, applied from just outside the rim to about
            // r01 1.05.
            double barAmp = switch (style) {
                case STYLE_CALDERA -> 9.0;
                case STYLE_SHIELD -> 5.0;
                case STYLE_ANCIENT -> 16.0;
                case STYLE_CINDER -> 6.0;
                default -> 12.0;
            };
            double rg = volc.ridged(ox + 4.3 * Math.cos(theta) + r01 * 2.3,
                    oz + 4.3 * Math.sin(theta) - r01 * 1.8, 3, 2.0, 0.5);
            // barStart is the rim in r01 units plus 0.04, so flank gullies never cut into the
            // crater wall.
            double barStart = rimW / scale + 0.04;
            double benv = smoothstep(barStart, barStart + 0.25, r01) * smoothstep(1.05, 0.70, r01);
            coneY -= barAmp * smoothstep(0.52, 0.92, rg) * benv;

            // Ancient cones lose up to 20% of peak height in broad sector bites, plus 5 blocks of
            // fine ridged erosion.
            if (style == STYLE_ANCIENT && dW >= rimW) {
                double sec = volc.fbm(ox + 1.1 * Math.cos(theta), oz + 1.1 * Math.sin(theta), 2, 2.0, 0.5);
                double sec2 = volc.fbm(ox + 2.3 * Math.cos(2.0 * theta + 0.7), oz + 2.3 * Math.sin(2.0 * theta + 0.7), 2, 2.0, 0.5);
                double bite = Math.max(smoothstep(0.18, 0.58, sec), 0.75 * smoothstep(0.22, 0.62, sec2));
                double bEnv = smoothstep(barStart + 0.05, barStart + 0.35, r01) * smoothstep(1.02, 0.55, r01);
                coneY -= 0.20 * peakH * slopeMul * bite * bEnv;

                coneY -= 5.0 * volc.ridged(x / 55.0, z / 55.0, 3, 2.0, 0.5)
                        * smoothstep(barStart, 0.90, r01);
            }

            // Surface roughness starts just inside the rim and reaches full strength by 1.3·rimW,
            // keeping crater floors smooth.
            if (dW >= rimW * 0.92) {
                double roughAmp = (style == STYLE_SHIELD) ? 1.6 : (style == STYLE_CINDER ? 2.0 : 3.0);
                coneY += roughAmp * volc.fbm(x / 45.0, z / 45.0, 2, 2.0, 0.5)
                        * smoothstep(rimW * 0.92, rimW * 1.30, dW);
            }

            if (breached) {
                // Wraps the bearing difference into (−π, π], so the notch has no seam where the
                // angle wraps.
                double a = Math.atan2(Math.sin(theta - thetaB), Math.cos(theta - thetaB));
                double halfW = (style == STYLE_CALDERA || style == STYLE_ANCIENT) ? 0.55 : 0.42;
                // The notch is full within 28% of halfW and 0 beyond halfW; calderas and ancient
                // cones get wider breaches.
                double notch = smoothstep(halfW, halfW * 0.28, Math.abs(a));
                double wallGate = 1.0 - u;
                // Inside the rim the breach cuts up to 55% of the crater depth, deepest on the
                // upper wall and fading past 1.2·rimW.
                if (dW < rimW * 1.15) {
                    coneY -= notch * depth * 0.55 * (0.35 + 0.65 * wallGate)
                            * smoothstep(rimW * 1.20, floorW, dW);
                }
                if (dW >= rimW * 0.85) {
                    coneY -= notch * (style == STYLE_SHIELD ? 4.0 : 7.0)
                            * smoothstep(rimW * 0.85, rimW * 2.2, dW) * smoothstep(1.05, 0.5, r01);
                }
                // breachT stays high out to r01 0.40 and reaches 0 at 1.35, following the notch
                // down the flank.
                breachT = notch * smoothstep(1.35, 0.40, r01);
            }

            // Up to 1–3 flank cones per style, each present with probability thresh. Each cone
            // reads keys 16+4i through 20+4i.
            int maxPara = switch (style) {
                case STYLE_STRATO, STYLE_ANCIENT -> 2;
                case STYLE_COMPLEX -> 3;
                case STYLE_CINDER -> 1;
                default -> 0;
            };
            for (int i = 0; i < maxPara; i++) {
                double thresh = (style == STYLE_COMPLEX) ? 0.35 : (style == STYLE_CINDER ? 0.70 : 0.48);
                if (cell01(cx, cz, 16 + 4 * i) >= thresh) {
                    continue;
                }
                double azP = Math.PI * 2.0 * cell01(cx, cz, 17 + 4 * i);
                double radP = (0.40 + 0.40 * cell01(cx, cz, 18 + 4 * i)) * radius;
                double pxc = vx + Math.cos(azP) * radP;
                double pzc = vz + Math.sin(azP) * radP;
                double pr = 38.0 + 55.0 * cell01(cx, cz, 19 + 4 * i);
                double ph = 18.0 + 42.0 * cell01(cx, cz, 20 + 4 * i);
                if (style == STYLE_CINDER) {
                    pr *= 0.7;
                    ph *= 0.65;
                }
                // The flank cone is a concave bump with exponent 1.8 and a small summit pit inside
                // d 0.22.
                double d = Math.hypot(x - pxc, z - pzc) / pr;
                if (d < 1.0) {
                    parasitic += ph * profileConcave(d, 1.8)
                            - Math.min(7.0, 0.32 * ph) * smoothstep(0.22, 0.06, d);
                }
            }
        }

        // Activity ranges do not overlap between styles except where shield and cinder meet at
        // 0.55.
        double activity = switch (style) {
            case STYLE_CALDERA -> 0.88 + 0.10 * cell01(cx, cz, 61);
            case STYLE_SHIELD -> 0.55 + 0.15 * cell01(cx, cz, 61);
            case STYLE_ANCIENT -> 0.12 + 0.10 * cell01(cx, cz, 61);
            case STYLE_CINDER -> 0.40 + 0.15 * cell01(cx, cz, 61);
            case STYLE_COMPLEX -> 0.78 + 0.12 * cell01(cx, cz, 61);
            default -> 0.80 + 0.15 * cell01(cx, cz, 61);
        };

        return new VolcanoSample(r01, craterR01, craterBoundR01, craterLocalR01, lavaY, coneY,
                breachT, parasitic, magmaCx, magmaCz, magmaCy, magmaHr, magmaHh, activity);
    }

    // Lava level: partway up from the crater floor, kept below the lowest point of the rim.
    private double scanLavaY(long cx, long cz, double crx, double crz, double radius,
                             double ang, double ax, double az, double rimW, double scale,
                             double depth) {
        // Samples sit on the rim ellipse around the crater centre, the same curve where
        // craterLocalR01 equals craterBoundR01.
        double bR01 = rimW / scale;
        double c = Math.cos(ang), s = Math.sin(ang);
        double rimMin = Double.MAX_VALUE;
        // 192 rim samples, about 1.9° apart, each a full volcanoInCell evaluation; this cost is
        // paid once per volcano thanks to the cache.
        final int n = 192;
        for (int k = 0; k < n; k++) {
            double phi = Math.PI * 2.0 * k / n;
            double lx = bR01 * radius * ax * Math.cos(phi);
            double lz = bR01 * radius * az * Math.sin(phi);
            VolcanoSample sm = volcanoInCell(cx, cz, crx + lx * c - lz * s, crz + lx * s + lz * c, false);
            // Null samples and the -1000 coneY value are skipped; flank-cone height counts toward
            // the rim here.
            if (sm != null && sm.coneY > -999.0) {
                rimMin = Math.min(rimMin, sm.coneY + sm.parasitic);
            }
        }
        VolcanoSample ctr = volcanoInCell(cx, cz, crx, crz, false);
        // If the crater centre has no cone value, the floor falls back to the cone base.
        double floorY = (ctr != null && ctr.coneY > -999.0) ? ctr.coneY : CONE_BASE_Y;
        if (rimMin == Double.MAX_VALUE) {
            return floorY;
        }
        // Lava fills 55% of the crater depth but stays 3.5 blocks below the lowest rim sample:
        // floor 150 and depth 28.8 give 165.8, capped to 156.5 by a rim minimum of 160.
        return Math.min(floorY + depth * 0.55, rimMin - 3.5);
    }

    /**
     * Returns the fraction of peak height at distance r01, about 1 at the centre and 0 at 1;
     * negative r01 is clamped to 0.
     */
    private static double massProfile(int style, double r01, double craterR01, double p) {
        r01 = Math.max(0.0, r01);
        return switch (style) {
            case STYLE_SHIELD -> profileConvex(r01, p);
            case STYLE_CALDERA -> profileCaldera(r01, craterR01, p);
            case STYLE_ANCIENT -> {
                double c = profileConcave(r01, p);
                // Ancient cones get a Gaussian shoulder of up to 0.12 around r01 0.45, capped so
                // the total never exceeds 1.
                double shoulder = 0.12 * Math.exp(-((r01 - 0.45) * (r01 - 0.45)) / 0.08);
                yield Math.min(1.0, c + shoulder);
            }
            case STYLE_CINDER -> profileCinder(r01, p);
            default -> profileConcave(r01, p);
        };
    }

    /**
     * 0.88·(1 − r)^p + 0.12·(1 − r): 1 at the centre, 0 from r 1 outward. The linear part keeps
     * some slope at the foot.
     */
    private static double profileConcave(double r01, double p) {
        double s = Math.max(0.0, 1.0 - r01);
        return 0.88 * Math.pow(s, p) + 0.12 * s;
    }

    /**
     * A convex, dome-like profile: 1 at the centre, then 0.15 + 0.85(1 − r^p) times (1 − r),
     * reaching 0 at r 1.
     */
    private static double profileConvex(double r01, double p) {
        double r = Math.clamp(r01, 0.0, 1.0);
        return Math.max(0.0, 1.0 - r) * (0.15 + 0.85 * (1.0 - Math.pow(r, p)));
    }

    /**
     * The summit plateau runs 1.0 down to 0.92 out to the rim (at least 0.22). Beyond it the
     * concave profile is rescaled onto the remaining radius.
     */
    private static double profileCaldera(double r01, double craterR01, double p) {
        double rim = Math.max(0.22, craterR01 * 1.05);
        if (r01 <= rim) {

            return 0.92 + 0.08 * (1.0 - (r01 / rim));
        }
        double t = Math.clamp((r01 - rim) / Math.max(0.05, 1.0 - rim), 0.0, 1.0);
        return profileConcave(t, p) * 0.92;
    }

    /**
     * Pure power falloff; cinder exponents of 2.6–3.1 give steep, narrow cones.
     */
    private static double profileCinder(double r01, double p) {
        double s = Math.max(0.0, 1.0 - r01);
        return Math.pow(s, p);
    }

    // Smooth maximum of a and b; k is the blend width.
    private static double smoothMax(double a, double b, double k) {
        // For |b − a| ≥ k it returns the larger value; closer values blend and rise above both.
        // With a = b = 10 and k = 12, t = 0.5 and the result is 13.
        double t = Math.clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
        return a * (1.0 - t) + b * t + k * t * (1.0 - t);
    }

    /**
     * A small ±2.5·noise offset at a 110-block scale, taken from the rough layer, which no other
     * query here samples.
     */
    public double routingJitter(double x, double z) {
        return 2.5 * rough.fbm(x / 110.0, z / 110.0, 2, 2.0, 0.5);
    }
}
