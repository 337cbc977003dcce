/*
 * Runs each fast tool through its static main, with seed 42 or, for HeightProbe, no arguments. It
 * captures what the tool prints, pulls numbers from that text with regular expressions, and checks
 * any PNG the tool writes under vis/. run swaps System.out and the default locale for the call and
 * restores both, num extracts one number, and assertPicture checks a written image's width and
 * colour count.
 */
package dev.calrovo.confluence.hydro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The fast tools, each run through its own {@code main} with one seed. */
final class ToolMainTest {

    /**
     * Lets a method reference such as HeightProbe::main, which may throw checked exceptions, be
     * passed to run.
     */
    private interface Main {
        void run(String[] args) throws Exception;
    }

    /** Runs a tool with System.out captured and returns what it printed. */
    private static String run(Main main, String... args) throws Exception {
        PrintStream out = System.out;
        Locale locale = Locale.getDefault();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // Locale.ROOT makes locale-dependent formatting print '.' as the decimal separator, which
        // Double.parseDouble in num expects.
        Locale.setDefault(Locale.ROOT);
        try {
            main.run(args);
        } finally {
            // Restoring in finally means a failing tool does not leave later tests printing into
            // this buffer or running under the root locale.
            System.setOut(out);
            Locale.setDefault(locale);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** The number in group 1 of the first match of the pattern. */
    private static double num(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        // A missing match fails the test with the whole captured output, so the report shows what
        // the tool actually printed.
        assertTrue(m.find(), "no match for " + regex + " in:\n" + out);
        return Double.parseDouble(m.group(1));
    }

    /** The image exists, is size pixels wide and has at least minColours distinct colours. */
    private static void assertPicture(String file, int size, int minColours) throws Exception {
        BufferedImage img = ImageIO.read(new File(file));
        assertNotNull(img, file + " not written");
        assertEquals(size, img.getWidth(), file);
        Set<Integer> colours = new HashSet<>();
        // Stops reading rows once enough colours are seen; only the width is compared with size,
        // and the height is not checked.
        for (int y = 0; y < img.getHeight() && colours.size() < minColours; y++)
            for (int x = 0; x < img.getWidth(); x++) colours.add(img.getRGB(x, y));
        assertTrue(colours.size() >= minColours, file + " has only " + colours.size() + " colours");
    }

    @Test
    void heightProbeSpansSeaToMountains() throws Exception {
        String out = run(HeightProbe::main);
        // Expects 251 × 251 = 63,001 samples.
        assertEquals(251 * 251, num(out, "n=(\\d+)"));
        double min = num(out, "min=(\\S+)"), max = num(out, "max=(\\S+)");
        double landMean = num(out, "landmean=(\\S+)");
        double over150 = num(out, "land>150=(\\S+)%"), over225 = num(out, "land>225=(\\S+)%");
        assertTrue(min < 63 && max > 225 && landMean > 63 && landMean < max, out);
        // The share of land above 225 must be positive and smaller than the share above 150, which
        // in turn stays under 100 percent.
        assertTrue(0 < over225 && over225 < over150 && over150 < 100, out);
    }

    @Test
    void continentStatsSplitsOceanAndLand() throws Exception {
        // Deleting the old image first means assertPicture can only pass on a file this run wrote;
        // the volcano and cave tests do the same.
        Files.deleteIfExists(Path.of("vis/continents_dist_42.png"));
        String out = run(ContinentStats::main, "42");
        double ocean = num(out, "ocean (\\S+)% of area"), land = num(out, "land (\\S+)%");
        // The printed percentages are rounded, so ocean plus land may miss 100 by up to 0.2.
        assertEquals(100, ocean + land, 0.2, out);
        assertTrue(ocean > 20 && land > 20, out);
        assertTrue(num(out, "\\((\\d+) crossings\\)") > 0, out);
        assertTrue(num(out, "p50 +(\\d+)") > 0 && num(out, "p50 +(\\d+)") <= num(out, "max +(\\d+)"), out);
        assertPicture("vis/continents_dist_42.png", 640, 20);
    }

    @Test
    void volcanoVisFindsAVolcanoThatHoldsItsLava() throws Exception {
        Files.deleteIfExists(Path.of("vis/volc_42_0.png"));
        String out = run(VolcanoVis::main, "42");
        assertTrue(num(out, "seed 42: (\\d+) volcanoes") >= 1, out);
        // Every printed spill check must read ok; a single spill=fail fails the test.
        assertTrue(out.contains("spill=ok") && !out.contains("spill=fail"), out);
        assertPicture("vis/volc_42_0.png", 512, 20);
    }

    /** BeachCheck exits the JVM with status 1 when it fails. */
    @Test
    void beachCheckFindsShoresNearOcean() throws Exception {
        String out = run(BeachCheck::main, "42");
        // Summing the beach, stony and snowy counts lets the check hold whichever shore type the
        // seed favours.
        double shores = num(out, "beach (\\d+)") + num(out, "stony (\\d+)") + num(out, "snowy (\\d+)");
        assertTrue(shores > 50, out);
        assertTrue(out.strip().endsWith("ok"), out);
    }

    /** LakeFillCheck exits the JVM with status 1 when it fails. */
    @Test
    void lakeFillCheckFillsMarkedLakes() throws Exception {
        String out = run(LakeFillCheck::main, "42");
        assertTrue(num(out, "marked-lake cells (\\d+)") > 0, out);
        assertTrue(num(out, "wet probes (\\d+)") > 0, out);
        assertTrue(out.strip().endsWith("ok"), out);
    }

    @Test
    void lakeStatsCountsLakes() throws Exception {
        String out = run(LakeStats::main, "42");
        double water = num(out, "water on (\\S+)% of land");
        assertTrue(num(out, "lakes: (\\d+)") > 10, out);
        assertTrue(water > 0 && water < 50, out);
        // The largest lake must exceed 48 blocks, and water must cover between 0 and 50 percent of
        // land.
        assertTrue(num(out, "largest lake ~(\\d+) blocks") > 48, out);
    }

    @Test
    void lineationTellsRidgedFromFbmAndMeasuresTerrain() throws Exception {
        String out = run(Lineation::main, "42");
        // Greedy .* does not cross a line break, so each pattern reads the value after the last ':
        // ' on its matching line; ridged must score at least 0.1 above plain fbm.
        double fbm = num(out, "plain fbm .*: (\\S+)"), ridged = num(out, "ridged .*: (\\S+)");
        assertTrue(ridged > fbm + 0.1, out);
        assertTrue(num(out, "seed 42, (\\d+) windows") > 0, out);
        double aniso = num(out, "mean anisotropy (\\S+)");
        assertTrue(aniso > 0 && aniso < 1, out);
    }

    @Test
    void caveVisMapsCavesAndCarvesAirUnderground() throws Exception {
        for (String f : new String[] {"map", "dry", "super"}) {
            Files.deleteIfExists(Path.of("vis/caves_42_" + f + ".png"));
        }
        String out = run(CaveVis::main, "42");
        assertPicture("vis/caves_42_map.png", 1024, 4);
        assertPicture("vis/caves_42_dry.png", 768, 4);
        assertPicture("vis/caves_42_super.png", 768, 4);
        // Adds up every '% air (a/b)' report, so the limits apply to all sampled regions together.
        Matcher m = Pattern.compile("% air \\((\\d+)/(\\d+)\\)").matcher(out);
        long air = 0, total = 0;
        while (m.find()) {
            air += Long.parseLong(m.group(1));
            total += Long.parseLong(m.group(2));
        }
        assertTrue(total > 10_000, out);
        // Air must exceed 1 percent and stay below half of all cells; total/100 and total/2 use
        // integer division.
        assertTrue(air > total / 100 && air < total / 2, out);
    }

    @Test
    void climateStatsSpreadsClimateOverLand() throws Exception {
        String out = run(ClimateStats::main, "42");
        assertFalse(out.contains("NaN"), out);
        assertTrue(num(out, "seed 42, (\\d+) land") > 0, out);
        // temp\\+lapse escapes the plus so the pattern matches the literal label temp+lapse; each
        // field's spread from the 5th to the 95th percentile must exceed 0.3.
        for (String field : new String[] {"temp\\+lapse", "humidity", "moisture"}) {
            double p05 = num(out, field + " .*p05 +(\\S+)"), p95 = num(out, field + " .*p95 +(\\S+)");
            assertTrue(p95 - p05 > 0.3, field + "\n" + out);
        }
        double shadowMin = num(out, "rainshadow +min +(\\S+)");
        // The max pattern uses .* to skip the other statistics printed between the label and max.
        double shadowMax = num(out, "rainshadow .*max +(\\S+)");
        assertTrue(shadowMin >= 0 && shadowMax <= 1 && shadowMax > 0, out);
    }
}
