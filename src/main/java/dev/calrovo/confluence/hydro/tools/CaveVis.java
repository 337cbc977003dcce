/*
 * Builds terrain and cave fields for a seed and writes three outputs. The first is a plan map with
 * land, karst and super-gate pixels, whose area shares are measured against land. The second is a
 * vertical slice through the first roomy dry site and the first strong super-gate site found. The
 * third is a per-depth share of carved air from random land samples. The slices and the sampling
 * both feed CaveField.carveDensity and use the same floor rule.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.CaveField;
import dev.calrovo.confluence.hydro.TerrainField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/** Top-down cave plan map, vertical slices at a roomy dry site and a super-gate site,
 *  and the fraction of carved air by depth below the surface. */
public final class CaveVis {
    /**
     * Lowest world y; it offsets slice rows and sets the deep band drawn in red.
     */
    private static final int MIN_Y = -64;

    public static void main(String[] args) throws Exception {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42;
        TerrainField terrain = new TerrainField(seed);
        CaveField caves = new CaveField(seed, terrain);
        new File("vis").mkdirs();

        // --- top-down plan map ---
        int P = 1024, scale = 8; // 8192-block square, 8 blocks/px
        BufferedImage map = new BufferedImage(P, P, BufferedImage.TYPE_INT_RGB);
        long karstArea = 0, entranceArea = 0, landArea = 0, superArea = 0;
        for (int pz = 0; pz < P; pz++)
            for (int px = 0; px < P; px++) {
                // Centred on the origin: px 0 maps to -4096 and px 1023 maps to 4088.
                double x = (px - P / 2) * (double) scale, z = (pz - P / 2) * (double) scale;
                double h = terrain.height(x, z);
                boolean land = h > TerrainField.SEA_LEVEL;
                int rgb;
                if (!land) {
                    rgb = 0x1B3B6F;
                } else {
                    // Height shading: h 100 gives 95, and the shade caps at 200 once h reaches
                    // 520.
                    int g = (int) Math.clamp(70 + h * 0.25, 70, 200);
                    rgb = (g << 16) | (g << 8) | g; // land shaded by height
                    landArea++;
                    if (caves.karst(x, z) > 0.5) { karstArea++; rgb = 0x6B5B2E; } // karst site
                    // Drawn after karst, so super-gate colour wins where both hold; entrances are
                    // counted but not drawn.
                    if (caves.superGate(x, z) > 0.5) { superArea++; rgb = 0x7A3AA0; } // super gate active
                    if (caves.entrance(x, z) > 0.5) entranceArea++;
                }
                map.setRGB(px, pz, rgb);
            }
        ImageIO.write(map, "png", new File("vis/caves_" + seed + "_map.png"));
        // The land share is taken over all pixels; the karst, entrance and super shares are taken
        // over land pixels only.
        System.out.printf("plan 8192 land %.1f%% karst %.2f%% enter %.2f%% super %.2f%%%n",
            100.0 * landArea / ((long) P * P), 100.0 * karstArea / landArea,
            100.0 * entranceArea / landArea, 100.0 * superArea / landArea);

        // --- first roomy dry site and first strong super-gate site above h 75, sliced ---
        double dryX = Double.NaN, dryZ = Double.NaN, superX = Double.NaN, superZ = Double.NaN;
        // Rows stop after the row in which both sites have been found; within a row, the NaN
        // guards keep only the first hit of each kind.
        for (int rz = -6000; rz < 6000 && (Double.isNaN(dryX) || Double.isNaN(superX)); rz += 16)
            for (int rx = -6000; rx < 6000; rx += 16) {
                double h = terrain.height(rx, rz);
                if (h <= 75) continue;
                if (Double.isNaN(dryX) && caves.roominess(rx, rz) > 0.6) { dryX = rx; dryZ = rz; }
                if (Double.isNaN(superX) && caves.superGate(rx, rz) > 0.8) { superX = rx; superZ = rz; }
            }
        // A site that was not found prints as 0,0, because casting NaN to int yields 0.
        System.out.println("dry site: " + (int) dryX + "," + (int) dryZ + "   super site: " + (int) superX + "," + (int) superZ);
        // The slice starts 384 blocks west so the site sits in the middle of the 768-wide image.
        if (!Double.isNaN(dryX)) slice(terrain, caves, dryX - 384, dryZ, "vis/caves_" + seed + "_dry.png");
        if (!Double.isNaN(superX)) slice(terrain, caves, superX - 384, superZ, "vis/caves_" + seed + "_super.png");

        // --- share of carved air per 40-block depth band, from random land samples ---
        Random rng = new Random(7);
        // Six 40-block depth bands; band 5 collects every depth of 200 or more.
        int[] air = new int[6], tot = new int[6];
        for (int i = 0; i < 200_000; i++) {
            double x = (rng.nextDouble() * 2 - 1) * 6000, z = (rng.nextDouble() * 2 - 1) * 6000;
            double h = terrain.height(x, z);
            if (h <= TerrainField.SEA_LEVEL) continue;
            int surfaceY = (int) Math.floor(h);
            // Columns up to y 128 keep the floor at MIN_Y, and higher ones raise it by 3/5 of the
            // excess: surfaceY 178 gives -64 + 30 = -34.
            int floor = MIN_Y + Math.max(0, ((surfaceY - 128) * 3) / 5);
            // y is uniform over [floor+5, surfaceY-13]; Math.max keeps the nextInt bound positive,
            // so a span of 1 or less always yields floor+5.
            int y = floor + 5 + rng.nextInt(Math.max(1, surfaceY - 12 - (floor + 5)));
            double depth = h - y;
            // Depth uses the unfloored height: a depth of 95 falls in band 2.
            int band = Math.min(5, (int) (depth / 40));
            tot[band]++;
            double d = CaveField.carveDensity(caves.cheese(x, y, z), caves.tubes(x, y, z),
                caves.tubesFine(x, y, z), caves.giant(x, y, z), depth, caves.roominess(x, z), caves.superGate(x, z));
            if (d > 0) air[band]++;
        }
        for (int b = 0; b < 6; b++)
            System.out.printf("depth %3d-%3d: %.1f%% air (%d/%d)%n", b * 40, b * 40 + 39,
                tot[b] == 0 ? 0 : 100.0 * air[b] / tot[b], air[b], tot[b]);
    }

    /** Vertical slice along x: terrain, carved cells and bedrock slab. */
    private static void slice(TerrainField terrain, CaveField caves, double x0, double z, String file) throws Exception {
        // H is 404 rows, covering y from -64 up to 339.
        int W = 768, top = 340, H = top - MIN_Y;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int px = 0; px < W; px++) {
            double x = x0 + px;
            double h = terrain.height(x, z);
            int surfaceY = (int) Math.floor(h);
            int floor = MIN_Y + Math.max(0, ((surfaceY - 128) * 3) / 5);
            double room = caves.roominess(x, z), superGate = caves.superGate(x, z);
            // Carving is evaluated only from floor+5 up to this ceiling, capped at top-1; cells
            // outside that range stay uncarved.
            int ceiling = caves.carveCeiling(surfaceY, false, x, z);
            boolean[] carved = new boolean[H];
            for (int y = floor + 5; y <= Math.min(ceiling, top - 1); y++) {
                double depth = h - y;
                carved[y - MIN_Y] = CaveField.carveDensity(caves.cheese(x, y, z), caves.tubes(x, y, z),
                    caves.tubesFine(x, y, z), caves.giant(x, y, z), depth, room, superGate) > 0;
            }
            for (int py = 0; py < H; py++) {
                // Row 0 is y 339; idx turns y into an index into carved.
                int y = top - 1 - py, idx = y - MIN_Y;
                int rgb;
                // The order of tests sets priority: sky, then below the floor, then the slab
                // (floor to floor+4), then carved air, then rock. Carved cells below y -52 are
                // drawn red.
                if (y > surfaceY) rgb = 0x0E0E12;                                   // sky
                else if (y < floor) rgb = 0x000000;                                 // below the floor
                else if (y <= floor + 4) rgb = 0x2B2B2B;                            // bedrock slab
                else if (carved[idx]) rgb = (y < MIN_Y + 12) ? 0xD3591B : 0x101014; // carved air (deep band red)
                else {
                    // Rock lightens with height: y -64 gives 95, and by y 339 the shade would
                    // reach 143, so it is clamped to 140.
                    int g = (int) Math.clamp(95 + (y - MIN_Y) * 0.12, 60, 140);
                    rgb = (g << 16) | (g << 8) | g; // rock
                    // Inside the rock branch, so the surface row is drawn green only when it is
                    // not carved.
                    if (y == surfaceY) rgb = 0x3F7A2F; // surface line
                }
                img.setRGB(px, py, rgb);
            }
        }
        ImageIO.write(img, "png", new File(file));
        System.out.println("wrote " + file);
    }

}
