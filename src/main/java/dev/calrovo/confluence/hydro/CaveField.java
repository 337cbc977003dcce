package dev.calrovo.confluence.hydro;

/**
 * Cave carving fields and karst-column sculpting.
 *
 * <p><b>Karst columns (above ground):</b> the gate is a smooth function of a very-low-frequency
 * noise (~5200-block wavelength) so columns cluster in broad karst fields; each column top is an
 * elevated table ({@link #tableY}).
 *
 * <p><b>Buffer zones:</b> under wet cells the carve keeps an 8-block buffer between the surface
 * and the carve-ceiling; on dry land the buffer is thinned by the entrance mask.
 *
 * <p><b>Carving (under surface):</b>
 * <ol>
 *   <li><b>Cheese rooms:</b> large 3-D fbm with Y compressed (rooms are wider than tall)
 *   <li><b>Tubes:</b> two 3-D fbm fields combined in quadrature, at a coarse and a fine scale
 *   <li><b>Giant chambers:</b> a very coarse 3-D fbm, opened only inside the supercavern gate
 * </ol>
 * The fields are combined in {@link #carveDensity}.
 *
 * <p><b>Determinism:</b> all thresholds are smooth ({@code smoothstep}) rather than hard. All
 * noise seeds derive from the world seed with fixed salts ({@link Noise2Seeds}).
 */
public final class CaveField {

    /** Wet-bed buffer (8 blocks). */
    public static final int WET_BED_BUFFER = 8;

    /** Surface buffer for dry land (~9 blocks). */
    public static final int SURFACE_BUFFER = 9;

    /** Lava-sea level. */
    public static final int LAVA_Y = -52;

    private final TerrainField terrain;
    private final Noise3 cheeseNoise;
    private final Noise3 tubeANoise;
    private final Noise3 tubeBNoise;
    private final Noise3 tube2ANoise;
    private final Noise3 tube2BNoise;
    private final Noise3 giantNoise;
    private final Noise2 karstNoise;
    private final Noise2 tableNoise;
    private final Noise2 entranceNoise;
    private final Noise2 roomNoise;
    private final Noise2 superNoise;

    public CaveField(long seed, TerrainField terrain) {
        this.terrain = terrain;
        // Each field has its own fixed salt. Keeping the salts unchanged keeps a given world's
        // caves the same from run to run.
        this.cheeseNoise = new Noise3(Noise2Seeds.derive(seed, 40));
        this.tubeANoise = new Noise3(Noise2Seeds.derive(seed, 41));
        this.tubeBNoise = new Noise3(Noise2Seeds.derive(seed, 42));
        this.karstNoise = new Noise2(Noise2Seeds.derive(seed, 43));
        this.tableNoise = new Noise2(Noise2Seeds.derive(seed, 44));
        this.entranceNoise = new Noise2(Noise2Seeds.derive(seed, 46));
        this.roomNoise = new Noise2(Noise2Seeds.derive(seed, 47));
        this.tube2ANoise = new Noise3(Noise2Seeds.derive(seed, 48));
        this.tube2BNoise = new Noise3(Noise2Seeds.derive(seed, 49));
        this.superNoise = new Noise2(Noise2Seeds.derive(seed, 50));
        this.giantNoise = new Noise3(Noise2Seeds.derive(seed, 51));
    }

    /** Hermite smoothstep used across all thresholds. */
    private static double smoothstep(double edge0, double edge1, double x) {
        // edge1 must differ from edge0, or this divides by zero. Inputs outside the edges clamp to
        // 0 or 1.
        double t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Karst gate 0..1: a smooth step over the high tail of the karst noise. */
    public double karst(double x, double z) {
        double n = karstNoise.fbm(x / 5200.0, z / 5200.0, 3, 2.0, 0.5);
        // Noise at or below 0.30 gives 0 and at or above 0.40 gives 1. For example, n = 0.35 gives
        // 0.5.
        return smoothstep(0.30, 0.40, n);
    }

    /** Karst column top Y: an elevated table following the terrain height, with gentle noise. */
    public double tableY(double x, double z) {
        double h = terrain.height(x, z);
        // Terrain at or below height 63 gives a base of 14. A height of 113 gives 14 + 0.42 × 50 =
        // 35.
        double base = 14.0 + 0.42 * Math.max(0.0, h - TerrainField.SEA_LEVEL);
        double bump = 6.0 * tableNoise.fbm(x / 900.0, z / 900.0, 2, 2.0, 0.5);
        return base + bump;
    }

    /** Entrance mask 0..1 — 0 closed, 1 fully open; thins the dry-land carve buffer. */
    public double entrance(double x, double z) {
        double n = entranceNoise.fbm(x / 340.0, z / 340.0, 3, 2.0, 0.5);
        return smoothstep(0.28, 0.38, n);
    }

    /**
     * Carve-threshold modulation 0..1. {@link #carveDensity} lowers the cheese-room threshold
     * with it, scaled by depth.
     */
    public double roominess(double x, double z) {
        double n = roomNoise.fbm(x / 1400.0, z / 1400.0, 2, 2.0, 0.5);
        return smoothstep(-0.05, 0.35, n);
    }

    /** Cheese-room 3-D fbm — Y scaled 0.625× for wider-than-tall caverns. */
    public double cheese(double x, double y, double z) {
        // Y is divided by 150 against 240 horizontally, so rooms are 150/240 = 0.625 as tall as
        // they are wide.
        return cheeseNoise.fbm(x / 240.0, y / 150.0, z / 240.0, 4, 2.0, 0.5);
    }

    /** Tubes: two independent 3-D fbm fields combined in quadrature; small values trace tube centres. */
    public double tubes(double x, double y, double z) {
        double a = tubeANoise.fbm(x / 95.0, y / 62.0, z / 95.0, 2, 2.0, 0.5);
        double b = tubeBNoise.fbm(x / 95.0, y / 62.0, z / 95.0, 2, 2.0, 0.5);
        // The result is never negative. It is near zero only where both fields are near zero at
        // once, which traces thin curves rather than blobs.
        return Math.sqrt(a * a + b * b);
    }

    /** Fine connecting tubes — higher frequency than {@link #tubes}. */
    public double tubesFine(double x, double y, double z) {
        double a = tube2ANoise.fbm(x / 52.0, y / 36.0, z / 52.0, 2, 2.0, 0.5);
        double b = tube2BNoise.fbm(x / 52.0, y / 36.0, z / 52.0, 2, 2.0, 0.5);
        return Math.sqrt(a * a + b * b);
    }

    /** Giant-chamber field at a ~620-block horizontal scale. */
    public double giant(double x, double y, double z) {
        return giantNoise.fbm(x / 620.0, y / 260.0, z / 620.0, 3, 2.0, 0.5);
    }

    /** 0..1 weight of the supercavern region. */
    public double superGate(double x, double z) {
        double n = superNoise.fbm(x / 9000.0, z / 9000.0, 3, 2.0, 0.5);
        return smoothstep(0.31, 0.41, n);
    }

    /**
     * Returns the per-cell density used to decide carve vs natural. Higher = more likely carved.
     */
    public static double carveDensity(double cheese, double tubes, double tubesFine, double giant, double depth,
                                      double roominess, double superGate) {
        // Depth factor: 0 near the surface → 1 by depth 130.
        double df = smoothstep(12.0, 130.0, depth);
        // Cheese rooms: the threshold drops with depth, more so where roominess is high.
        double cheeseThr = 0.44 - (0.10 * roominess + 0.03) * df;
        // This is positive where cheese exceeds the threshold. The threshold is 0.44 at depth 12
        // or less. At depth 130 or more it is 0.41 with roominess 0 and 0.31 with roominess 1.
        double dCheese = cheese - cheeseThr;
        // Big connecting tubes; they widen with depth.
        double tubeThr = 0.055 + 0.035 * smoothstep(8, 60, depth);
        // The sign is reversed: tubes carve where the field is below the threshold. The threshold
        // grows from 0.055 at depth 8 to 0.09 at depth 60.
        double dTube = tubeThr - tubes;
        // Fine interior tubes.
        double fineThr = 0.050 + 0.020 * smoothstep(8, 60, depth);
        double dFine = fineThr - tubesFine;
        // Giant chambers open only inside the supercavern gate, widening with depth.
        double dGiant = superGate > 0 ? giant - (0.46 - 0.34 * superGate * smoothstep(40.0, 110.0, depth)) : -1.0;
        // Tube margins can never exceed their thresholds (at most 0.09), so ×4 raises them toward
        // the scale of the cheese and giant margins.
        return Math.max(Math.max(dCheese, dGiant), Math.max(dTube, dFine) * 4.0);
    }

    /**
     * Returns the Y limit above which we must NOT carve: a fixed buffer below the surface for wet
     * cells, and a buffer thinned by the entrance mask on dry land.
     */
    public int carveCeiling(int surfaceY, boolean wet, double x, double z) {
        // Wet cells ignore the entrance mask, so the buffer under water is always 8.
        if (wet) return surfaceY - WET_BED_BUFFER;
        // Dry land: entrances thin the buffer toward the surface.
        int buffer = (int) Math.round(SURFACE_BUFFER * (1.0 - entrance(x, z)));
        return surfaceY - buffer;
    }
}
