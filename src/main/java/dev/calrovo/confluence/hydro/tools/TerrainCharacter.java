package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.TerrainField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Dev visualiser for TerrainField's slope character. Arguments are seeds (default 42 1 7);
 * -Dvis.at=x,z sets the overview centre and -Dvis.scale sets blocks per pixel.
 *
 * Prints where grain/angularity/dissection are high and how rough slopes are there, then writes
 * two PNGs per seed to vis/: a hillshade of a window at the LAND centre and a province map
 * R=grain G=angularity B=dissection.
 *
 * -Dvis.contact=1 instead searches a grid of mostly-land windows for the most extreme smooth,
 * rough, coarse and dissected spots and renders a close-up hillshade at each.
 */
public final class TerrainCharacter {

    /**
     * Blocks per pixel, default 12, so a 900-pixel window spans 10800 blocks. The hillshade file
     * name truncates it with (int), so scales 0.5 and 0.9 both write "_s0".
     */
    private static double SCALE = Double.parseDouble(System.getProperty("vis.scale", "12"));
    private static final int SIZE = 900;
    /**
     * An empty value selects landCentre. Otherwise it must be "x,z" with both parts parseable as
     * doubles.
     */
    private static final String AT = System.getProperty("vis.at", "");

    public static void main(String[] args) throws IOException {
        long[] seeds = args.length > 0 ? parseSeeds(args) : new long[]{42L, 1L, 7L};
        File out = new File("vis");
        out.mkdirs();
        for (long seed : seeds) {
            TerrainField t = new TerrainField(seed);
            System.out.println("=== seed " + seed + " ===");
            stats(t);
            // Only presence is tested, so any value, including 0, switches to contact mode. Stats
            // are still printed first.
            if (System.getProperty("vis.contact") != null) {
                contact(t, out, seed);
                continue;
            }
            double[] ctr = !AT.isEmpty()
                    ? new double[]{Double.parseDouble(AT.split(",")[0]), Double.parseDouble(AT.split(",")[1])}
                    : landCentre(t);
            System.out.printf("window centred at x=%.0f z=%.0f (%.0f blocks across)%n",
                    ctr[0], ctr[1], SIZE * SCALE);

            BufferedImage shade = hillshade(t, ctr[0], ctr[1]);
            ImageIO.write(shade, "png", new File(out, "character_" + seed + "_s" + (int) SCALE + ".png"));

            BufferedImage regions = provinces(t, ctr[0], ctr[1]);
            // The provinces file name carries no scale, so runs at different scales overwrite it.
            ImageIO.write(regions, "png", new File(out, "character_" + seed + "_provinces.png"));

            System.out.println("wrote vis/character_" + seed + "_s" + (int) SCALE + ".png (+ _provinces)");
        }
    }

    private static long[] parseSeeds(String[] args) {
        long[] s = new long[args.length];
        for (int i = 0; i < args.length; i++) s[i] = Long.parseLong(args[i]);
        return s;
    }

    /**
     * Grid over land, report mean slope + 96-block relief per (grain, angularity) bin.
     */
    private static void stats(TerrainField t) {
        final int N = 220;
        final double STRIDE = 160;
        // 220 samples at a 160-block stride from -17600 cover -17600..17440 on each axis, 48400
        // columns in all.
        final double ORIGIN = -(N / 2.0) * STRIDE;

        // [grain][angularity] sums; grain/angularity binned low/mid/high
        double[][] slopeSum = new double[3][3];
        double[][] reliefSum = new double[3][3];
        long[][] count = new long[3][3];
        // dissection bins, collapsed over the other two axes
        double[] dissSlope = new double[3];
        double[] dissRelief = new double[3];
        long[] dissCount = new long[3];
        long walkable = 0, hard = 0, impassable = 0, lowLand = 0, lowImpassable = 0, lowHard = 0;
        int land = 0, total = 0;

        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                double x = ORIGIN + i * STRIDE, z = ORIGIN + j * STRIDE;
                double h = t.height(x, z);
                total++;
                // Columns at or below 65 count toward the total only and enter no bin or
                // percentage below.
                if (h <= 65.0) continue;
                land++;

                // Slope: central differences at 8-block spacing, mean |dh| in blocks/block.
                double sl = (Math.abs(t.height(x + 8, z) - t.height(x - 8, z))
                        + Math.abs(t.height(x, z + 8) - t.height(x, z - 8))) / 32.0;

                // Relief: max-min of surface heights 96 blocks out in 8 directions.
                double hi = h, lo = h;
                // Eight rays at 45° steps. hi and lo start at the centre height, so relief is
                // never negative.
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    double hh = t.height(x + 96 * Math.cos(a), z + 96 * Math.sin(a));
                    hi = Math.max(hi, hh);
                    lo = Math.min(lo, hh);
                }
                double rel = hi - lo;

                // Traversability: the steepest leg over 24 blocks counts as
                // impassable past grade 1.0 and hard past 0.55.
                double worst = 0;
                // Only the four axis directions are tested, not diagonals. A 30-block rise over 24
                // blocks is grade 1.25, impassable.
                for (int d = 0; d < 4; d++) {
                    double dx = d == 0 ? 24 : d == 1 ? -24 : 0;
                    double dz = d == 2 ? 24 : d == 3 ? -24 : 0;
                    worst = Math.max(worst, Math.abs(t.height(x + dx, z + dz) - h) / 24.0);
                }
                if (worst > 1.0) impassable++;
                else if (worst > 0.55) hard++;
                else walkable++;
                // Same split for the lowlands.
                if (h < 170.0) {
                    lowLand++;
                    if (worst > 1.0) lowImpassable++;
                    else if (worst > 0.55) lowHard++;
                }

                int gi = bin(t.grain(x, z));
                int ai = bin(t.angularity(x, z));
                int di = bin(t.dissection(x, z));
                slopeSum[gi][ai] += sl;
                reliefSum[gi][ai] += rel;
                count[gi][ai]++;
                dissSlope[di] += sl;
                dissRelief[di] += rel;
                dissCount[di]++;
            }
        }

        // With no land or no lowland these double divisions print NaN instead of throwing.
        System.out.printf("land columns %d / %d (%.1f%%)%n", land, total, 100.0 * land / total);
        System.out.printf("traversability over 24 blocks: walkable %.1f%%  hard %.1f%%  impassable %.1f%%%n",
                100.0 * walkable / land, 100.0 * hard / land, 100.0 * impassable / land);
        System.out.printf("  of lowland (y<170, %.0f%% of land): hard %.1f%%  impassable %.1f%%%n",
                100.0 * lowLand / land,
                100.0 * lowHard / lowLand, 100.0 * lowImpassable / lowLand);
        String[] lab = {"low ", "mid ", "high"};
        System.out.println("mean slope (blocks/block) and 96-block relief, by province:");
        System.out.println("            grain\\angular      low            mid           high");
        for (int g = 0; g < 3; g++) {
            StringBuilder sb = new StringBuilder(String.format("  grain %s     ", lab[g]));
            for (int a = 0; a < 3; a++) {
                if (count[g][a] == 0) { sb.append("        --      "); continue; }
                sb.append(String.format(" %5.3f / %5.1f  ",
                        slopeSum[g][a] / count[g][a], reliefSum[g][a] / count[g][a]));
            }
            System.out.println(sb);
        }
        System.out.println("by dissection:");
        for (int d = 0; d < 3; d++) {
            if (dissCount[d] == 0) continue;
            System.out.printf("  dissection %s  slope %5.3f  relief %5.1f  (n=%d)%n",
                    lab[d], dissSlope[d] / dissCount[d], dissRelief[d] / dissCount[d], dissCount[d]);
        }
        // Math.max(1, ...) keeps an empty bin at mean 0 instead of dividing by zero. A zero smooth
        // mean prints NaN as the spread.
        double smooth = slopeSum[0][0] / Math.max(1, count[0][0]);
        double harsh = slopeSum[2][2] / Math.max(1, count[2][2]);
        System.out.printf("spread: harshest province slope / smoothest = %.2fx%n", smooth > 0 ? harsh / smooth : Double.NaN);
    }

    /**
     * Below 0.34 is low, below 0.67 is mid, anything else is high. Values outside 0..1 fall into
     * the end bins.
     */
    private static int bin(double v) { return v < 0.34 ? 0 : v < 0.67 ? 1 : 2; }

    /**
     * Find the most extreme mostly-land window for each kind and render each.
     */
    private static void contact(TerrainField t, File out, long seed) throws IOException {
        // Kinds searched for, kept as parallel arrays with their best scores and positions
        String[] names = {"smooth", "rough", "coarse", "dissected"};
        double[][] best = new double[4][];  // cx, cz, grain, angularity, dissection
        // Any candidate beats -1e9, so best[k] stays null only when no window passes the land
        // test.
        double[] bestScore = {-1e9, -1e9, -1e9, -1e9};

        // 61×61 candidate centres 1500 blocks apart, spanning -45000..45000 on each axis.
        for (int i = -30; i <= 30; i++) {
            for (int j = -30; j <= 30; j++) {
                double cx = i * 1500.0, cz = j * 1500.0;
                // Land fraction over a ±600 window, 5×5 samples.
                int land = 0;
                // Samples sit at offsets -600, -300, 0, 300 and 600. Land here needs height above
                // 67, stricter than the 65 used elsewhere.
                for (int a = 0; a < 5; a++)
                    for (int b = 0; b < 5; b++)
                        if (t.height(cx - 600 + a * 300, cz - 600 + b * 300) > 67.0) land++;
                // At most one of the 25 samples may be water.
                if (land < 24) continue;
                double g = t.grain(cx, cz);
                double an = t.angularity(cx, cz);
                double di = t.dissection(cx, cz);
                // Higher is better for every kind: smooth minimises grain plus angularity, rough
                // maximises it, coarse minimises grain, dissected maximises dissection. Strict >
                // keeps the first candidate on ties.
                double[] score = {-an - g, an + g, -g, di};
                for (int k = 0; k < 4; k++) if (score[k] > bestScore[k]) {
                    bestScore[k] = score[k];
                    best[k] = new double[]{cx, cz, g, an, di};
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            if (best[k] == null) continue;
            System.out.printf("  %-10s x=%7.0f z=%7.0f  grain %.2f angular %.2f dissect %.2f%n",
                    names[k], best[k][0], best[k][1], best[k][2], best[k][3], best[k][4]);
            // Rendered at the current vis.scale, not at a fixed close-up scale.
            BufferedImage img = hillshade(t, best[k][0], best[k][1]);
            ImageIO.write(img, "png", new File(out, "contact_" + seed + "_" + names[k] + ".png"));
        }
    }

    /** Centre (in block coords) of the window with the most land among a 9×9 grid of candidates. */
    private static double[] landCentre(TerrainField t) {
        final double span = SIZE * SCALE;      // window edge in blocks
        double best = -1;
        double bx = 0, bz = 0;
        // Sample window CENTRES on a grid in overview space; count land over a 12x12 grid inside.
        for (int i = -4; i <= 4; i++) {
            for (int j = -4; j <= 4; j++) {
                // Centres are 0.75 window apart, so neighbouring windows overlap by a quarter. The
                // 81 candidates reach ±3 window widths out.
                double cx = i * span * 0.75, cz = j * span * 0.75;
                int land = 0;
                for (int a = 0; a < 12; a++)
                    for (int b = 0; b < 12; b++) {
                        // The +0.5 puts each sample at the centre of its cell in the 12x12 grid.
                        double x = cx - span / 2 + (a + 0.5) * span / 12;
                        double z = cz - span / 2 + (b + 0.5) * span / 12;
                        if (t.height(x, z) > 65.0) land++;
                    }
                // Prefer land, tie-break toward the origin.
                double score = land - 0.001 * Math.hypot(i, j);
                if (score > best) {
                    best = score;
                    bx = cx;
                    bz = cz;
                }
            }
        }
        return new double[]{bx, bz};
    }

    /** Fast hillshade (sun from the NW) over land, depth-tinted blue under water. */
    private static BufferedImage hillshade(TerrainField t, double cx, double cz) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        // Pixel 0 sits half a window before the centre, so pixel 450 lands on (cx, cz). Rows
        // advance in +z.
        double half = SIZE * SCALE / 2.0;
        double az = Math.toRadians(315), alt = Math.toRadians(35); // sun from the NW, 35° up
        // Unit light vector. The shade is its dot product with the normal (-dx, 1, -dz), divided
        // by that normal's length.
        double lx = Math.cos(alt) * Math.cos(az), lz = Math.cos(alt) * Math.sin(az), ly = Math.sin(alt);
        for (int py = 0; py < SIZE; py++) {
            double z = cz - half + py * SCALE;
            for (int px = 0; px < SIZE; px++) {
                double x = cx - half + px * SCALE;
                double h = t.height(x, z);
                int rgb;
                // Water at or below 63 costs one height sample per pixel. Land takes four more for
                // the gradient.
                if (h <= TerrainField.SEA_LEVEL) {
                    // Depth tint: darker blue with depth.
                    double d = Math.clamp((TerrainField.SEA_LEVEL - h) / 40, 0, 1);
                    int b = (int) (110 - 60 * d);
                    // Red is fixed at 0x14, green is 40+b/3 and blue is b+60. At the surface b=110
                    // gives (20, 76, 170); at full depth b=50 gives (20, 56, 110).
                    rgb = (40 + b / 3) << 8 | (b + 60) | 0x140000;
                } else {
                    double dx = (t.height(x + SCALE, z) - t.height(x - SCALE, z)) / (2 * SCALE);
                    double dz = (t.height(x, z + SCALE) - t.height(x, z - SCALE)) / (2 * SCALE);
                    double ex = 1.0; // dh/dx and dh/dz are already slope ratios (blocks per block)
                    double nl = Math.sqrt(dx * dx * ex * ex + dz * dz * ex * ex + 1);
                    double shade = Math.clamp((-dx * ex * lx - dz * ex * lz + ly) / nl, 0, 1);
                    // The 0.18 floor keeps faces turned away from the light from going black.
                    shade = 0.18 + 0.82 * shade;
                    // Elevation tint: earthy lowlands, pale highlands.
                    double e = Math.clamp((h - TerrainField.SEA_LEVEL) / 260.0, 0, 1);
                    int r = (int) (shade * (150 + 90 * e));
                    int g = (int) (shade * (155 + 70 * e));
                    int b = (int) (shade * (130 + 100 * e));
                    rgb = Math.min(r, 255) << 16 | Math.min(g, 255) << 8 | Math.min(b, 255);
                }
                img.setRGB(px, py, rgb);
            }
        }
        return img;
    }


    /** R=grain G=angularity B=dissection, dimmed over water. */
    private static BufferedImage provinces(TerrainField t, double cx, double cz) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        double half = SIZE * SCALE / 2.0;
        for (int py = 0; py < SIZE; py++) {
            double z = cz - half + py * SCALE;
            for (int px = 0; px < SIZE; px++) {
                double x = cx - half + px * SCALE;
                // Each channel is the field value times 255.
                int r = (int) (255 * t.grain(x, z));
                int g = (int) (255 * t.angularity(x, z));
                int b = (int) (255 * t.dissection(x, z));
                // Uses the same 63 water line as hillshade. Water keeps its hue at a quarter of
                // the brightness.
                if (t.height(x, z) <= TerrainField.SEA_LEVEL) { r /= 4; g /= 4; b /= 4; }
                img.setRGB(px, py, (r << 16) | (g << 8) | b);
            }
        }
        return img;
    }

    private TerrainCharacter() {
    }
}
