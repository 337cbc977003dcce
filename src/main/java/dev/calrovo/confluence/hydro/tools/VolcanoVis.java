/*
 * Scans a 28,000-block square on a 64-block mesh for volcano crater centres and refines each
 * candidate locally. It measures each volcano's footprint radius, drops centres within 400 blocks
 * of one already kept, and sorts the rest by footprint. Up to six are rendered as close-up PNGs in
 * vis/, each with a crater-rim spill check, and the footprint band counts are printed last.
 */
package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.TerrainField;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public final class VolcanoVis {

    private VolcanoVis() {}

    public static void main(String[] args) throws Exception {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        TerrainField terrain = new TerrainField(seed);
        new File("vis").mkdirs();

        record Hit(double x, double z, double foot, double lavaY, double peak) {}
        ArrayList<Hit> hits = new ArrayList<>();

        // Find volcano centres: scan a coarse mesh for samples near a crater.
        for (int z = -14_000; z <= 14_000; z += 64) {
            for (int x = -14_000; x <= 14_000; x += 64) {
                TerrainField.VolcanoSample v = terrain.volcano(x, z);
                // Skips mesh points outside any volcano, and those that are both off the crater
                // (craterLocalR01 above 0.55) and off the inner cone (r01 above 0.35); a small
                // value on either axis lets the point through.
                if (v == null || (v.craterLocalR01 > 0.55 && v.r01 > 0.35)) continue;
                // Search the neighbourhood for the actual crater centre.
                double bx = x, bz = z, best = v.craterLocalR01;
                double lava = v.lavaY;
                // Searches a 61×61 grid at 8-block spacing over ±240 blocks for the minimum
                // craterLocalR01, and carries that sample's lavaY along with it.
                for (int dz = -240; dz <= 240; dz += 8) {
                    for (int dx = -240; dx <= 240; dx += 8) {
                        TerrainField.VolcanoSample c = terrain.volcano(x + dx, z + dz);
                        if (c != null && c.craterLocalR01 < best) {
                            best = c.craterLocalR01; bx = x + dx; bz = z + dz; lava = c.lavaY;
                        }
                    }
                }
                // A refined minimum still above 0.35 means no crater centre lies near this mesh
                // point.
                if (best > 0.35) continue;
                // Footprint: walk outward radially until leaving the volcano's base radius.
                double foot = 0;
                // Casts eight rays at 45° steps, each moving 20 blocks at a time from 40 to 1980.
                // foot is the largest distance at which any ray first leaves the volcano, so rays
                // leaving at 300 and 420 give 420. A ray that never leaves within 2000 blocks adds
                // nothing.
                for (double a = 0; a < 2 * Math.PI; a += Math.PI / 4) {
                    for (int d = 40; d < 2000; d += 20) {
                        double px = bx + Math.cos(a) * d, pz = bz + Math.sin(a) * d;
                        TerrainField.VolcanoSample o = terrain.volcano(px, pz);
                        if (o == null || o.r01 >= 1.0) { foot = Math.max(foot, d); break; }
                    }
                }
                double peak = terrain.height(bx, bz);
                boolean near = false;
                // Neighbouring mesh points often refine to the same centre, so the first hit kept
                // within 400 blocks wins and later ones are dropped.
                for (Hit h : hits) if (Math.hypot(h.x - bx, h.z - bz) < 400) { near = true; break; }
                if (!near) hits.add(new Hit(bx, bz, foot, lava, peak));
            }
        }
        // Sorting ascending lets the index spread below pick the smallest to the largest
        // footprint.
        hits.sort((a, b) -> Double.compare(a.foot, b.foot));
        System.out.println("seed " + seed + ": " + hits.size() + " volcanoes");

        // Render close-ups of up to six volcanoes spread evenly from smallest to largest footprint.
        int n = Math.min(6, hits.size());
        for (int i = 0; i < n; i++) {
            // Integer division spreads the picks; with 10 hits and n=6 the indices are 0, 1, 3, 5,
            // 7, 9.
            int idx = n == 1 ? 0 : i * (hits.size() - 1) / (n - 1);
            Hit h = hits.get(idx);
            renderCloseup(terrain, h.x, h.z, h.lavaY, seed, i);
            boolean spill = spillTest(terrain, h.x, h.z, h.lavaY);
            System.out.printf("  #%d foot~%.0f peaky=%.0f lavay=%.0f @ %.0f,%.0f spill=%s%n",
                    i, h.foot, h.peak, h.lavaY, h.x, h.z, spill ? "fail" : "ok");
        }
        int small = 0, mid = 0, large = 0;
        // Bands are foot below 280, below 550, and 550 or more.
        for (Hit h : hits) if (h.foot < 280) small++; else if (h.foot < 550) mid++; else large++;
        System.out.printf("footprint bands: small<%d mid=%d large>=%d%n", small, mid, large);
    }

    private static void renderCloseup(TerrainField terrain, double cx, double cz,
                                      double lavaY, long seed, int idx) throws Exception {
        int P = 512;
        // 512 pixels at 4 blocks each, centred on (cx, cz).
        int scale = 4;        // blocks per pixel → 2048-block span
        BufferedImage img = new BufferedImage(P, P, BufferedImage.TYPE_INT_RGB);
        // Sample heights first for hillshade.
        double[][] hmap = new double[P][P];
        double hMin = Double.MAX_VALUE, hMax = -Double.MAX_VALUE;
        for (int pz = 0; pz < P; pz++) {
            for (int px = 0; px < P; px++) {
                double x = cx + (px - P / 2.0) * scale;
                double z = cz + (pz - P / 2.0) * scale;
                double h = terrain.height(x, z);
                hmap[px][pz] = h;
                hMin = Math.min(hMin, h);
                hMax = Math.max(hMax, h);
            }
        }
        // Floored at 1 so a flat window does not divide by zero.
        double span = Math.max(1, hMax - hMin);
        for (int pz = 0; pz < P; pz++) {
            for (int px = 0; px < P; px++) {
                double x = cx + (px - P / 2.0) * scale;
                double z = cz + (pz - P / 2.0) * scale;
                double h = hmap[px][pz];
                // Hillshade from finite differences.
                double hx = px + 1 < P ? hmap[px + 1][pz] : h;
                double hz = pz + 1 < P ? hmap[px][pz + 1] : h;
                double dx = (hx - h) / scale, dz = (hz - h) / scale;
                // Flat ground gives 0.6 + 0.4 × 0.7 = 0.88.
                double light = 0.6 + 0.4 * (-dx * 0.6 + 0.7 - dz * 0.3) / Math.sqrt(1 + dx * dx + dz * dz);
                light = Math.clamp(light, 0.15, 1);
                // Brightness runs from 40 at hMin to 240 at hMax.
                int base = (int) (40 + 200 * (h - hMin) / span);
                TerrainField.VolcanoSample v = terrain.volcano(x, z);
                int r, g, b;
                // Checks run in order: lava in the crater below lavaY, then the r01 bands below
                // 1.02, 1.75 and 2.6, then sea, then plain land.
                if (v != null && v.inCrater() && h < lavaY) {
                    r = (int) (180 * light); g = (int) (40 * light); b = (int) (20 * light);
                } else if (v != null && v.r01 < 1.02) {
                    // basalt slopes
                    r = (int) (base * 0.45 * light); g = (int) (base * 0.4 * light); b = (int) (base * 0.38 * light);
                } else if (v != null && v.r01 < 1.75) {
                    // red scoria skirt
                    r = (int) (base * 0.55 * light); g = (int) (base * 0.35 * light); b = (int) (base * 0.3 * light);
                } else if (v != null && v.r01 < 2.6) {
                    // pale ash
                    r = (int) (base * 0.5 * light); g = (int) (base * 0.48 * light); b = (int) (base * 0.42 * light);
                } else if (h <= TerrainField.SEA_LEVEL) {
                    r = 20; g = 50; b = 110;
                } else {
                    r = (int) (base * 0.35 * light); g = (int) (base * 0.55 * light); b = (int) (base * 0.3 * light);
                }
                img.setRGB(px, pz, (Math.clamp(r, 0, 255) << 16) | (Math.clamp(g, 0, 255) << 8) | Math.clamp(b, 0, 255));
            }
        }
        ImageIO.write(img, "png", new File(String.format("vis/volc_%d_%d.png", seed, idx)));
    }

    /** Whether most crater-rim samples sit below lava level (spill failure indicator). */
    private static boolean spillTest(TerrainField terrain, double cx, double cz, double lavaY) {
        int outerBelow = 0, outer = 0;
        TerrainField.VolcanoSample v0 = terrain.volcano(cx, cz);
        // A centre outside any volcano reports no failure.
        if (v0 == null) return false;
        // Casts 48 rays at 7.5° apart in 6-block steps out to 594 blocks; the first sample whose
        // craterLocalR01 falls in [0.9, 1.35) × craterR01 counts as a rim sample.
        for (int i = 0; i < 48; i++) {
            double a = 2 * Math.PI * i / 48;
            // walk outward until reaching the rim band
            for (int s = 0; s < 100; s++) {
                double x = cx + Math.cos(a) * (s * 6), z = cz + Math.sin(a) * (s * 6);
                TerrainField.VolcanoSample v = terrain.volcano(x, z);
                if (v == null) break;
                if (v.craterLocalR01 >= v.craterR01 * 0.9 && v.craterLocalR01 < v.craterR01 * 1.35) {
                    outer++;
                    if (terrain.height(x, z) < lavaY) outerBelow++;
                    break;
                }
                // A ray already past the band stops without counting.
                if (v.craterLocalR01 >= v.craterR01 * 1.35) break;
            }
        }
        // Needs more than 8 rim samples, with more than 55% of them below lava; 40 rim samples
        // with 23 below gives 23 > 22, so it fails.
        return outer > 8 && outerBelow > outer * 0.55;
    }
}
