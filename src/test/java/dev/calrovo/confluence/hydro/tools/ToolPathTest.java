package dev.calrovo.confluence.hydro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroGrid;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.HydroWorld.Kind;
import dev.calrovo.confluence.hydro.RiverNetwork;
import dev.calrovo.confluence.hydro.TerrainField;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tools whose {@code main} is too slow here (five build a world of radius 49152,
 * TerrainCharacter draws 900×900 hillshades), driven through the same model calls on one
 * smaller world of seed 42.
 */
final class ToolPathTest {

    private static final int RADIUS = 8192;
    private static HydroWorld world;
    /** The largest river vertex above height 67, where RiverVis zooms and CarveDebug is aimed. */
    private static double riverX, riverZ;

    @BeforeAll
    static void buildWorld() {
        world = HydroWorld.create(42, RADIUS);
        double best = -1;
        for (RiverNetwork.Segment seg : world.network.segments) {
            for (int i = 0; i < seg.x.length; i++) {
                if (Math.max(Math.abs(seg.x[i]), Math.abs(seg.z[i])) > RADIUS - 2048) continue;
                if (seg.level[i] > 67.0 && seg.drainage[i] > best) {
                    best = seg.drainage[i];
                    riverX = seg.x[i];
                    riverZ = seg.z[i];
                }
            }
        }
        assertTrue(best >= HydroWorld.MIN_DRAINAGE, "no river above sea level");
    }

    /** BiomeCensus: many biomes, and the ocean family exactly on open columns at or below sea level. */
    @Test
    void biomeCensusSeesManyBiomesWithOceansOnlyBelowSeaLevel() {
        Map<BiomeClassifier, Integer> seen = new EnumMap<>(BiomeClassifier.class);
        for (int z = -7680; z < 7680; z += 120) {
            for (int x = -7680; x < 7680; x += 120) {
                BiomeClassifier b = BiomeClassifier.classifyRaw(world, x, z);
                double h = world.terrain.height(x, z);
                seen.merge(b, 1, Integer::sum);
                if (b != BiomeClassifier.RIVER && b != BiomeClassifier.LAKE) {
                    assertEquals(h <= 63, b.name().endsWith("OCEAN"), b + " at height " + h);
                }
            }
        }
        assertTrue(seen.size() >= 20, "biomes " + seen);
        assertTrue(seen.containsKey(BiomeClassifier.RIVER), "biomes " + seen);
        assertTrue(seen.containsKey(BiomeClassifier.LAKE), "biomes " + seen);
    }

    /** CarveDebug: dry columns carved below the terrain lie in the valley of a river it can query. */
    @Test
    void carveDebugFindsARiverUnderEveryDryCarve() {
        int river = 0, carved = 0;
        for (int dz = -80; dz < 80; dz++) {
            for (int dx = -80; dx < 80; dx++) {
                double x = riverX + dx, z = riverZ + dz;
                HydroWorld.ColumnSample c = world.sampleColumn(x, z);
                if (c.kind() == Kind.RIVER) river++;
                if (c.kind() != Kind.DRY || world.terrain.height(x, z) - c.surface() <= 1.5) continue;
                carved++;
                RiverNetwork.Sample s = world.network.query(x, z, RiverNetwork.MAX_INFLUENCE);
                assertNotNull(s, "dry carve without a river at " + x + "," + z);
                // The columns are sampled through a meander warp of a few tens of blocks.
                assertTrue(s.dist <= s.valleyRadius + 30, "carve outside the valley at " + x + "," + z);
            }
        }
        assertTrue(river > 0 && carved > 0, "river " + river + " carved " + carved);
    }

    /** PathTrace: from the highest-flow cell near a river, the walk gathers flow to the sea or border. */
    @Test
    void pathTraceReachesAnOutlet() {
        HydroGrid g = world.grid;
        int n = g.n;
        int cx = (int) Math.floor((riverX - g.originX) / g.cellSize);
        int cz = (int) Math.floor((riverZ - g.originZ) / g.cellSize);
        int cur = -1;
        for (int dz = -3; dz <= 3; dz++)
            for (int dx = -3; dx <= 3; dx++) {
                int i = (cz + dz) * n + cx + dx;
                if (cur < 0 || g.area[i] > g.area[cur]) cur = i;
            }
        for (int steps = 0; g.downstream[cur] >= 0; steps++) {
            assertTrue(steps < n * n, "drainage path loops");
            int next = g.downstream[cur];
            assertTrue(g.drainageBlocks(next) > g.drainageBlocks(cur), "flow lost at cell " + cur);
            cur = next;
        }
        int x = cur % n, z = cur / n;
        boolean border = x == 0 || z == 0 || x == n - 1 || z == n - 1;
        assertTrue(g.ocean[cur] || border, "path ends inland at " + x + "," + z);
    }

    /** RiverVis: channels run downhill, widen downstream by widthOf, and keep the river biome. */
    @Test
    void riverVisDrawsRiversThatRunDownhillAndKeepTheirBiome() {
        for (RiverNetwork.Segment seg : world.network.segments) {
            for (int k = 0; k < seg.x.length; k++) {
                double w = RiverNetwork.widthOf(seg.drainage[k]);
                assertTrue(seg.width[k] >= w - 1e-3 && seg.width[k] <= 2.8 * w + 1e-3, "width " + seg.width[k]);
                if (k == 0) continue;
                assertTrue(seg.drainage[k] >= seg.drainage[k - 1], "drainage falls downstream");
                // Levels are floats, smoothed; allow rounding, not a rise.
                assertTrue(seg.level[k] <= seg.level[k - 1] + 1e-3, "uphill at " + seg.x[k] + "," + seg.z[k]);
            }
        }
        int rivers = 0;
        for (int dz = -256; dz < 256; dz += 2) {
            for (int dx = -256; dx < 256; dx += 2) {
                double x = riverX + dx, z = riverZ + dz;
                if (world.kindAt(x, z) != Kind.RIVER) continue;
                rivers++;
                assertEquals(BiomeClassifier.RIVER, BiomeClassifier.classify(world, x, z));
            }
        }
        assertTrue(rivers > 0);
    }

    /** Transect: along a line across land, river and sea, each column's kind, water and surface agree. */
    @Test
    void transectColumnsAreConsistent() {
        int[] kinds = new int[Kind.values().length];
        for (double x = -8000; x <= 8000; x += 4) {
            HydroWorld.ColumnSample c = world.sampleColumn(x, riverZ);
            String at = "x=" + x + " " + c;
            kinds[c.kind().ordinal()]++;
            assertEquals(c.kind() != Kind.DRY, c.hasWater(), at);
            if (c.hasWater()) assertTrue(c.waterLevel() >= c.surface(), at);
            if (c.kind() == Kind.OCEAN) assertEquals(63.0, c.waterLevel(), at);
        }
        for (Kind k : new Kind[] {Kind.DRY, Kind.OCEAN, Kind.RIVER}) {
            assertTrue(kinds[k.ordinal()] > 0, k + " missing");
        }
    }

    /**
     * TerrainCharacter: on land the grain, angularity and dissection provinces stay in 0..1 (its
     * province map packs them into colour channels) and each fills its low, mid and high bins.
     */
    @Test
    void terrainCharacterFindsEveryProvinceBandOnLand() {
        TerrainField t = world.terrain;
        int[][] bins = new int[3][3];
        int land = 0;
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 40; j++) {
                double x = -17600 + i * 880, z = -17600 + j * 880;
                if (t.height(x, z) <= 65) continue;
                land++;
                double[] fields = {t.grain(x, z), t.angularity(x, z), t.dissection(x, z)};
                for (int f = 0; f < 3; f++) {
                    assertTrue(fields[f] >= 0 && fields[f] <= 1, "field " + f + " = " + fields[f]);
                    bins[f][fields[f] < 0.34 ? 0 : fields[f] < 0.67 ? 1 : 2]++;
                }
            }
        }
        assertTrue(land > 100, "land " + land);
        for (int[] b : bins) assertTrue(b[0] > 0 && b[1] > 0 && b[2] > 0, Arrays.toString(b));
    }
}
