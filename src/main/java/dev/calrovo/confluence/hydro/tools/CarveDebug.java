package dev.calrovo.confluence.hydro.tools;

import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.RiverNetwork;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Renders the columns around a coordinate (hydro kind, carved dry columns,
 * base terrain) and reports the worst dry carve together with the raw
 * river-network sample there. Arguments: seed x z.
 */
public final class CarveDebug {
    public static void main(String[] args) throws Exception {
        // seed, x and z are all required. There are no defaults.
        long seed = Long.parseLong(args[0]);
        double cx = Double.parseDouble(args[1]);
        double cz = Double.parseDouble(args[2]);
        int size = 512;
        HydroWorld w = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // track the deepest carve below base terrain among dry columns in the sampled area
        double worstCarve = 0;
        double wx = 0, wz = 0;
        for (int z = 0; z < size; z++)
            for (int x = 0; x < size; x++) {
                // size / 2 is 256, so the window spans cx-256 to cx+255.
                double bx = cx - size / 2 + x, bz = cz - size / 2 + z;
                HydroWorld.ColumnSample c = w.sampleColumn(bx, bz);
                double base = w.terrain.height(bx, bz);
                // A positive value means the surface lies below the base terrain.
                double carve = base - c.surface();
                int rgb;
                if (c.kind() == HydroWorld.Kind.RIVER) rgb = 0x2060E0;
                else if (c.kind() == HydroWorld.Kind.LAKE) rgb = 0x30C0C0;
                else if (c.kind() == HydroWorld.Kind.OCEAN) rgb = 0x102060;
                else if (carve > 1.5) { // dry column below where it should be = carved bed
                    rgb = 0xE02020;
                    if (carve > worstCarve) {
                        worstCarve = carve;
                        wx = bx;
                        wz = bz;
                    }
                } else {
                    // Gray is (base − 60) × 2 clamped to [30, 255]; for example, base 100 gives
                    // 80, and base 187.5 or higher is white.
                    int v = (int) Math.clamp((base - 60) * 2, 30, 255);
                    rgb = (v << 16) | (v << 8) | v;
                }
                img.setRGB(x, z, rgb);
            }
        new File("vis").mkdirs();
        ImageIO.write(img, "png", new File("vis/carvedebug.png"));
        System.out.printf("worst dry carve: %.1f blocks at (%.0f, %.0f)%n", worstCarve, wx, wz);
        // worstCarve stays 0 unless a dry column exceeds 1.5. In that case (0, 0) is printed and
        // no query is made.
        if (worstCarve > 0) {
            var s = w.network.query(wx, wz, RiverNetwork.MAX_INFLUENCE);
            System.out.printf("query(unwarped): %s%n",
                    s == null ? "null"
                            : String.format("dist=%.1f width=%.1f level=%.1f drainage=%.0f terrain=%.1f",
                                    s.dist, s.width, s.level, s.drainage, w.terrain.height(wx, wz)));
        }
    }
}
