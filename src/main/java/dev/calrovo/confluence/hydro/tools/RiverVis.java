/*
 * Generates a world for each seed with HydroWorld.create and writes four PNGs per seed into a
 * "vis" directory. The first is a grid overview with rivers drawn over shaded terrain, the second
 * a 1024-block zoom on the strongest river point, and the last two are biome maps centred on the
 * origin. The overview reads HydroGrid arrays directly, the zoom samples world columns one block
 * at a time, and the biome maps call BiomeClassifier.classify per pixel. All colours go through
 * landColor, oceanColor or riverColor and end in the clamping packer color.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroGrid;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.RiverNetwork;
import dev.calrovo.confluence.hydro.TerrainField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Renders top-down PNGs of a {@link HydroWorld}: a whole-world overview and a detailed
 * zoom of one river system at a 1:1 block scale.
 */
public final class RiverVis {

    /** Zoom window size in blocks (1 px per block). */
    private static final int ZOOM_SIZE = 1024;

    public static void main(String[] args) throws IOException {
        // Each argument must parse as a long, or a NumberFormatException ends the run before any
        // image is written; with no arguments, seeds 1 and 42 are rendered.
        long[] seeds = args.length > 0
                ? Arrays.stream(args).mapToLong(Long::parseLong).toArray()
                : new long[]{1, 42};

        File outDir = new File("vis");
        // The result of mkdirs is not checked, so an already existing directory is accepted; the
        // path is relative to the working directory.
        outDir.mkdirs();

        for (long seed : seeds) {
            // The timing covers world creation plus all four renders and writes for this seed.
            long t0 = System.nanoTime();
            HydroWorld world = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS);

            // Whole-world overview.
            BufferedImage overview = renderMap(world.grid);
            ImageIO.write(overview, "png", new File(outDir, "rivers_" + seed + ".png"));

            // Detailed zoom on the most informative spot: the largest drainage reached
            // at a land cell comfortably above sea level.
            double[] poi = findZoomTarget(world);
            // If no river point qualifies in findZoomTarget, poi is (0, 0) and the zoom is centred
            // on the origin.
            ImageIO.write(renderZoom(world, poi[0], poi[1]), "png",
                    new File(outDir, "rivers_" + seed + "_zoom.png"));
            // Biome-color visualizations.
            ImageIO.write(renderBiomes(world, 0, 0, 8),  "png",
                    new File(outDir, "rivers_" + seed + "_biomes.png"));
            ImageIO.write(renderBiomes(world, 0, 0, 32), "png",
                    new File(outDir, "rivers_" + seed + "_biomes_wide.png"));

            System.out.printf("seed %d done (%.1fs), zoom at (%.0f, %.0f)%n",
                    seed, (System.nanoTime() - t0) / 1e9, poi[0], poi[1]);
        }
    }

    /** Renders a 768×768 biome map centered at
     * ({@code cx},{@code cz}) with each pixel covering {@code blocksPerPx} blocks. */
    private static BufferedImage renderBiomes(HydroWorld world, double cx, double cz, double blocksPerPx) {
        int s = 768;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        for (int pz = 0; pz < s; pz++) {
            for (int px = 0; px < s; px++) {
                // Pixel 384 maps to the centre; for example, at 8 blocks per pixel, px = 0 samples
                // cx - 3072. Each pixel samples one point rather than averaging its area.
                double bx = cx + ((px - s / 2.0) * blocksPerPx);
                double bz = cz + ((pz - s / 2.0) * blocksPerPx);
                BiomeClassifier b = BiomeClassifier.classify(world, bx, bz);
                img.setRGB(px, pz, biomeColor(b));
            }
        }
        return img;
    }

    private static int biomeColor(BiomeClassifier b) {
        // The switch expression has no default branch, so any new BiomeClassifier constant needs a
        // colour here or the switch no longer compiles.
        return switch (b) {
            case DEEP_OCEAN            -> 0x123A8C;
            case OCEAN                 -> 0x2A5BBF;
            case DEEP_FROZEN_OCEAN     -> 0x5A76A8;
            case FROZEN_OCEAN          -> 0x7E9BC8;
            case DEEP_COLD_OCEAN       -> 0x1A4494;
            case COLD_OCEAN            -> 0x3468B4;
            case DEEP_LUKEWARM_OCEAN   -> 0x1E56A0;
            case LUKEWARM_OCEAN        -> 0x3E86C8;
            case WARM_OCEAN            -> 0x48B4C8;
            case VOLCANIC_OCEAN        -> 0x3A7898;
            case SCALDING_OCEAN        -> 0x2A5068;
            case MUSHROOM_FIELDS       -> 0xB07BA8;
            case RIVER                 -> 0x4FA0E8;
            case LAKE                  -> 0x3FC8C8;
            case BEACH                 -> 0xE8DCA8;
            case SNOWY_BEACH           -> 0xEFE8D4;
            case STONY_SHORE           -> 0x9A958C;
            case DESERT                -> 0xE7C860;
            case BADLANDS              -> 0xC66A32;
            case WOODED_BADLANDS       -> 0xA8703E;
            case ERODED_BADLANDS       -> 0xD87E48;
            case REDROCK_DESERT        -> 0xC77A44;
            case DUNE_SEA              -> 0xF0DC96;
            case SALT_FLAT             -> 0xE8E6DC;
            case SCRUBLAND             -> 0xB8A867;
            case STEPPE                -> 0xA8B26A;
            case MOORLAND              -> 0x6E7A4E;
            case MUSKEG                -> 0x4C5A46;
            case CLOUD_FOREST          -> 0x2E7A5A;
            case ALPINE_TUNDRA         -> 0x8C9682;
            case CALDERA_WOODS         -> 0x5A7052;
            case VOLCANO               -> 0x2E2A2E;
            case LAVA_FIELDS           -> 0x584038;
            case VOLCANIC_WASTES       -> 0x6E6A62;
            case DORMANT_VOLCANO       -> 0x3A3838;
            case SCORED_LANDS          -> 0x1A1A28;
            case ASHEN_MEADOW          -> 0x6A7A58;
            case SAVANNA               -> 0xAABF5A;
            case SAVANNA_PLATEAU       -> 0x98A852;
            case WINDSWEPT_SAVANNA     -> 0xB8B268;
            case PLAINS                -> 0x8FCB6B;
            case SUNFLOWER_PLAINS      -> 0xB6D25E;
            case FOREST                -> 0x3E8A41;
            case FLOWER_FOREST         -> 0x5AA84E;
            case BIRCH_FOREST          -> 0x6EA860;
            case OLD_GROWTH_BIRCH_FOREST -> 0x7EB268;
            case DARK_FOREST           -> 0x24522A;
            case SWAMP                 -> 0x4E6B3E;
            case MANGROVE_SWAMP        -> 0x3E5E38;
            case JUNGLE                -> 0x1E7A22;
            case SPARSE_JUNGLE         -> 0x4E9440;
            case BAMBOO_JUNGLE         -> 0x3E9A30;
            case TAIGA                 -> 0x2A6B55;
            case OLD_GROWTH_PINE_TAIGA -> 0x35604A;
            case OLD_GROWTH_SPRUCE_TAIGA -> 0x2E5644;
            case SNOWY_PLAINS          -> 0xE8F0EE;
            case SNOWY_TAIGA           -> 0xA9C4B8;
            case ICE_SPIKES            -> 0xC8E0F4;
            case MEADOW                -> 0x7AB878;
            case HIGHLANDS             -> 0x94BE6E;
            case CHERRY_GROVE          -> 0xE8AECC;
            case WINDSWEPT_HILLS       -> 0x7E9678;
            case WINDSWEPT_FOREST      -> 0x5E8462;
            case WINDSWEPT_GRAVELLY_HILLS -> 0x8E8E86;
            case GROVE                 -> 0xB6CCC0;
            case SNOWY_SLOPES          -> 0xCFD8E4;
            case STONY_PEAKS           -> 0x8E9096;
            case JAGGED_PEAKS          -> 0xF4F7FB;
            case FROZEN_PEAKS          -> 0xDCE8F8;
            case DRIPSTONE_CAVES       -> 0x9A6B4A;
            case LUSH_CAVES            -> 0x4E8A3C;
            case DEEP_DARK             -> 0x0B2430;
        };
    }

    /** Picks the largest-drainage good river cell not too close to the world border. */
    private static double[] findZoomTarget(HydroWorld world) {
        // best starts at -1, so the first in-range point above the level threshold wins even with
        // zero drainage; the strict comparison keeps the earliest point among ties.
        double best = -1, bx = 0, bz = 0;
        for (RiverNetwork.Segment seg : world.network.segments) {
            for (int i = 0; i < seg.x.length; i++) {
                // Points whose larger absolute coordinate exceeds 47104 blocks are skipped,
                // keeping the zoom window inside a square around the origin.
                if (Math.max(Math.abs(seg.x[i]), Math.abs(seg.z[i])) > 47104.0) continue;
                // Only points with level above 67.0 are candidates.
                if (seg.level[i] > 67.0 && seg.drainage[i] > best) {
                    best = seg.drainage[i];
                    bx = seg.x[i];
                    bz = seg.z[i];
                }
            }
        }
        return new double[]{bx, bz};
    }

    /** Whole-world view: terrain-shaded land/ocean, thick blue rivers. */
    private static BufferedImage renderMap(HydroGrid g) {
        // One pixel per grid cell; arrays are row-major, with index z * n + x.
        int n = g.n;
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                int rgb;
                if (g.ocean[i]) {
                    // Depth is sea level minus ground height, so deeper ocean cells come out
                    // darker.
                    rgb = oceanColor(TerrainField.SEA_LEVEL - g.height[i]);
                } else if (g.lake[i]) {
                    // Lakes get one flat colour with no depth shading.
                    rgb = color(70, 130, 180);
                } else {
                    double shade = mapShade(g, x, z, g.height[i]);
                    rgb = landColor(g.height[i], shade);
                }
                img.setRGB(x, z, rgb);
            }
        }

        // Rivers on top — at 1 px/cell we can use real physical widths.
        for (int z = 0; z < n; z++) {
            // Rivers are drawn in a second pass so their discs overwrite terrain already painted,
            // including neighbouring ocean and lake pixels; wet cells are not river centres.
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                if (g.ocean[i] || g.lake[i]) continue;
                double drain = g.drainageBlocks(i);
                if (drain < HydroWorld.MIN_DRAINAGE) continue;
                // The radius is half the physical width converted to cells, with a floor of 0.5.
                // Example: if widthOf gives 48 blocks and cellSize is 16, the width is 3 cells,
                // radiusPx = 1.5, and r = 2 bounds the loop.
                double radiusPx = Math.max(0.5, (RiverNetwork.widthOf(drain) / g.cellSize) / 2.0);
                int r = (int) Math.ceil(radiusPx);
                int rgb = riverColor(drain);
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // This keeps offsets inside the disc; at the minimum radius 0.5 only the
                        // centre pixel passes, since 1 > 0.25.
                        if (dx * dx + dz * dz > radiusPx * radiusPx) continue;
                        int px = x + dx;
                        int pz = z + dz;
                        // Discs near the edge are clipped to the image.
                        if (px < 0 || pz < 0 || px >= n || pz >= n) continue;
                        img.setRGB(px, pz, rgb);
                    }
                }
            }
        }
        return img;
    }

    /** Hillshading factor from the height differences to the east and south neighbours. */
    private static double mapShade(HydroGrid g, int x, int z, double h) {
        // On the last row or column the neighbour is the cell itself, so that slope term is 0.
        int xe = Math.min(x + 1, g.n - 1);
        int ze = Math.min(z + 1, g.n - 1);
        double dhx = g.height[z * g.n + xe] - h;
        double dhz = g.height[ze * g.n + x] - h;
        // Ground rising to the east and south darkens and falling ground brightens. Example: dhx +
        // dhz = 5 gives 0.8, while a sum of -10 gives 1.4, clamped to 1.35.
        return Math.clamp(1.0 - (dhx + dhz) * 0.04, 0.55, 1.35);
    }

    /** Detailed 1:1 zoom: real surface, real water, true river widths. */
    private static BufferedImage renderZoom(HydroWorld world, double cx, double cz) {
        int s = ZOOM_SIZE;
        // The window starts half a size before the target, so (cx, cz) lands at pixel (512, 512).
        double x0 = cx - s / 2.0;
        double z0 = cz - s / 2.0;

        // Surface + water surface level per column (waterLevel queried only where wet).
        double[] surface = new double[s * s];
        // NaN marks a dry column, so the render pass needs no separate flag array.
        double[] water = new double[s * s]; // NaN = dry
        for (int z = 0; z < s; z++) {
            for (int x = 0; x < s; x++) {
                HydroWorld.ColumnSample c = world.sampleColumn(x0 + x, z0 + z);
                surface[z * s + x] = c.surface();
                water[z * s + x] = c.hasWater() ? c.waterLevel() : Double.NaN;
            }
        }

        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        for (int z = 0; z < s; z++) {
            for (int x = 0; x < s; x++) {
                int i = z * s + x;
                int rgb;
                if (!Double.isNaN(water[i])) {
                    // Water depth is the water surface minus the ground, so rivers and lakes use
                    // the same depth ramp as the ocean.
                    rgb = oceanColor(water[i] - surface[i]);
                } else {
                    int xe = Math.min(x + 1, s - 1);
                    int ze = Math.min(z + 1, s - 1);
                    // The neighbour's ground height is used even when that neighbour is wet.
                    double dhx = surface[z * s + xe] - surface[i];
                    double dhz = surface[ze * s + x] - surface[i];
                    // Steeper shading than the overview for legibility.
                    double shade = Math.clamp(1.0 - (dhx + dhz) * 0.25, 0.45, 1.45);
                    rgb = landColor(surface[i], shade);
                }
                img.setRGB(x, z, rgb);
            }
        }
        return img;
    }

    /** Depth shading: deeper = darker. */
    private static int oceanColor(double depth) {
        // Depth 0 gives (70, 140, 200) and 40 or more gives (30, 70, 140); negative depth clamps
        // to the lightest colour.
        double t = Math.clamp(depth / 40.0, 0.0, 1.0);
        return color(30 + (int) (40 * (1 - t)), 70 + (int) (70 * (1 - t)), 140 + (int) (60 * (1 - t)));
    }

    /** River blue, darkening with drainage. */
    private static int riverColor(double drain) {
        // t is the base-64 logarithm of drainage relative to MIN_DRAINAGE. At MIN_DRAINAGE the
        // colour is (60, 140, 220), at 8× it is about (45, 120, 205), and at 64× or more it is
        // (30, 100, 190).
        double t = Math.clamp(Math.log(drain / HydroWorld.MIN_DRAINAGE) / Math.log(64.0), 0.0, 1.0);
        return color((int) (60 - 30 * t), (int) (140 - 40 * t), (int) (220 - 30 * t));
    }

    /** Hypsometric tint (green lowlands → olive → rock → snow) times a shade factor. */
    private static int landColor(double h, double shade) {
        // Heights from sea level to 480 blocks above span t 0 to 1; anything below sea level uses
        // the lowest tint.
        double t = Math.clamp((h - TerrainField.SEA_LEVEL) / 480.0, 0, 1);
        int r, g, b;
        // The three ramps meet exactly: t = 0.45 gives (170, 110, 50) from both sides, t = 0.8
        // gives (130, 120, 110), and t = 1 reaches (250, 250, 250).
        if (t < 0.45) {
            double u = t / 0.45;
            r = (int) (90 + 80 * u);
            g = (int) (140 - 30 * u);
            b = (int) (70 - 20 * u);
        } else if (t < 0.8) {
            double u = (t - 0.45) / 0.35;
            r = (int) (170 - 40 * u);
            g = (int) (110 + 10 * u);
            b = (int) (50 + 60 * u);
        } else {
            double u = (t - 0.8) / 0.2;
            r = (int) (130 + 120 * u);
            g = (int) (120 + 130 * u);
            b = (int) (110 + 140 * u);
        }
        // A shade above 1 can push a channel past 255, for example 250 × 1.35 = 337; color clamps
        // it to 255.
        return color((int) (r * shade), (int) (g * shade), (int) (b * shade));
    }

    private static int color(int r, int g, int b) {
        // Packs 0xRRGGBB for TYPE_INT_RGB images, clamping each channel to 0–255 first so
        // out-of-range values cannot spill into the neighbouring byte.
        return (Math.clamp(r, 0, 255) << 16)
                | (Math.clamp(g, 0, 255) << 8)
                | Math.clamp(b, 0, 255);
    }

}
