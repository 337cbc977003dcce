package dev.calrovo.confluence.client;

import dev.calrovo.confluence.hydro.TerrainField;
import dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator;

import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;

/**
 * Client-side visual for volcanic ocean: rising bubbles in heated water around a
 * submerged player, plus occasional bubble pops where it is hottest.
 *
 * <p>Heat reuses the <em>server</em> {@link TerrainField} of the integrated server's
 * chunk generator, sampled at the local player, so no synced data is needed.
 * Confluence's scalding and volcanic ocean biomes also provide a minimum heat.
 */
public final class VolcanoFx {
    /**
     * Cached field and the seed it was built from. The field is null until the first successful
     * lookup, so the Long.MIN_VALUE start value is never relied on alone.
     */
    private static TerrainField field;
    private static long fieldSeed = Long.MIN_VALUE;

    private VolcanoFx() {
    }

    public static void tick(class_310 client) {
        class_638 world = client.field_1687;
        class_746 player = client.field_1724;
        // Nothing is spawned without a world and a player, or while method_1493 reports true.
        if (world == null || player == null || client.method_1493()) return;

        // only while submerged
        if (!player.method_5869()) return;

        double heat = heatAt(client, world, player.method_23317(), player.method_23321());
        // Heat is the larger of the terrain heat and the biome minimum, so hot biomes bubble even
        // where the field reads 0.
        heat = Math.max(heat, biomeHeat(world, player.method_24515()));

        // Below 0.05 heat no particles are spawned at all.
        if (heat < 0.05) return;

        class_5819 rand = world.field_9229;
        // bubble count and spawn chance both scale with heat
        int attempts = 1 + (int) (heat * 16);
        // Attempts grow with heat: heat 0.5 gives 1 + 8 = 9 attempts, heat 0.95 gives 16.
        for (int i = 0; i < attempts; i++) {
            // Each attempt is kept with chance 0.35 + 0.55 × heat, for example 0.625 at heat 0.5
            // and 0.9 at heat 1.0.
            if (rand.method_43057() > (0.35f + 0.55f * (float) heat)) continue;
            // Horizontal offsets fall within ±3 blocks of the player.
            double x = player.method_23317() + (rand.method_43058() - 0.5) * 6.0;
            // The vertical offset runs from -0.9 to +2.1, so more bubbles appear above the player
            // than below.
            double y = player.method_23318() + (rand.method_43058() - 0.3) * 3.0;
            double z = player.method_23321() + (rand.method_43058() - 0.5) * 6.0;
            class_2338 pos = class_2338.method_49637(x, y, z);
            // only spawn inside fluid
            if (world.method_8316(pos).method_15771() || !world.method_8316(pos).method_15769()
                    || !world.method_8316(pos).method_15769()) {
                // Rise speed is 0.02 to 0.02 + 0.06 × heat, for example up to 0.077 at heat 0.95.
                double speed = 0.02 + 0.06 * heat * rand.method_43058();
                world.method_8406(class_2398.field_11247, x, y, z,
                        (rand.method_43058() - 0.5) * 0.02, speed, (rand.method_43058() - 0.5) * 0.02);
                // a few bubble pops where it boils hardest
                if (heat > 0.55 && rand.method_43057() < 0.25f * (float) heat) {
                    world.method_8406(class_2398.field_11238, x, y, z,
                            0.0, 0.08 + 0.1 * heat, 0.0);
                }
            }
        }
    }

    /** Fixed heat for confluence's hot ocean biomes; 0 for any other biome. */
    private static double biomeHeat(class_638 world, class_2338 pos) {
        class_6880<class_1959> entry = world.method_23753(pos);
        // A biome entry without a key gives 0.
        return entry.method_40230().map(key -> {
            class_2960 id = key.method_29177();
            // Only biomes in the confluence namespace count; same-named paths from other
            // namespaces give 0.
            if (!id.method_12836().equals("confluence")) return 0.0;
            return switch (id.method_12832()) {
                case "scalding_ocean" -> 0.95;
                case "volcanic_ocean" -> 0.45;
                default -> 0.0;
            };
        }).orElse(0.0);
    }

    private static double heatAt(class_310 client, class_638 world, double x, double z) {
        TerrainField terrain = terrainField(client, world);
        // Without a usable field, only the biome minimum applies.
        if (terrain == null) return 0.0;
        TerrainField.VolcanoSample s = terrain.volcano(x, z);
        return s == null ? 0.0 : s.oceanHeat();
    }

    /**
     * A {@link TerrainField} for the integrated server's confluence chunk generator.
     * null without an integrated server or with another generator. Cached per seed so
     * the field isn't rebuilt every tick.
     */
    private static TerrainField terrainField(class_310 client, class_638 world) {
        class_1132 server = client.method_1576();
        if (server == null) return null;
        class_5321<class_1937> dim = world.method_27983();
        class_3218 serverWorld = server.method_3847(dim);
        if (serverWorld == null) return null;
        // Returns null with no integrated server, no server world for this dimension, or a
        // generator that is not ConfluenceChunkGenerator.
        class_2794 gen = serverWorld.method_14178().method_12129();
        if (!(gen instanceof ConfluenceChunkGenerator cg)) return null;
        long seed;
        try {
            seed = cg.hydrology(serverWorld.method_14178().method_41248()).seed;
        } catch (Exception e) {
            return null;
        }
        // Rebuilt only on first use or when the seed changes, for example after another world is
        // loaded.
        if (field == null || fieldSeed != seed) {
            field = new TerrainField(seed);
            fieldSeed = seed;
        }
        return field;
    }
}
