/*
 * Common entrypoint that registers the river fluid, its block, the terrain slabs and their
 * creative tab, then the two world-generation codecs, before optional Distant Horizons setup.
 * Registration runs once, in the order written here.
 */
package dev.calrovo.confluence;

import dev.calrovo.confluence.block.TerrainSlabs;
import dev.calrovo.confluence.compat.DistantHorizonsSupport;
import dev.calrovo.confluence.worldgen.ConfluenceBiomeSource;
import dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Confluence implements ModInitializer {
    public static final String MOD_ID = "confluence";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds a key in the mod namespace, so id("river_water") has namespace "confluence" and path
     * "river_water".
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        ConfluenceFluids.register();
        ConfluenceBlocks.register();
        TerrainSlabs.register();
        // registerItemGroup lists the items that register just added, so these two calls must stay
        // in this order.
        TerrainSlabs.registerItemGroup();
        // Both world-generation codecs use the same key, id(MOD_ID), each in its own registry.
        class_2378.method_10230(class_7923.field_41157, id(MOD_ID), ConfluenceChunkGenerator.CODEC);
        class_2378.method_10230(class_7923.field_41156, id(MOD_ID), ConfluenceBiomeSource.CODEC);
        // The support class is only touched when that mod is loaded. Catching Throwable also
        // covers linkage errors, so any failure is logged and startup goes on.
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            try {
                DistantHorizonsSupport.init();
            } catch (Throwable t) {
                LOGGER.error("dh init failed, using fallback lods", t);
            }
        }
        LOGGER.info("confluence loaded");
    }
}
