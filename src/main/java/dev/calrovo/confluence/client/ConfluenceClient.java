/*
 * Client setup binds the river fluid to its renderer and a render layer, and installs colour
 * providers for the river block and any tinted slabs. It also registers the river overlay shader
 * and forwards chunk load and unload events to the overlay as chunk coordinates. Each client tick
 * runs Iris sync, the overlay tick and volcano effects, each in its own try, so one failure
 * doesn't skip the rest. An overlay failure in either tick or draw clears RiverOverlay.shader, the
 * one shared value written here.
 */
package dev.calrovo.confluence.client;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.ConfluenceFluids;
import dev.calrovo.confluence.block.TerrainSlabs;
import dev.calrovo.confluence.compat.IrisSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1163;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/** Client entrypoint: river water rendering, the river overlay and volcano effects. */
public class ConfluenceClient implements ClientModInitializer {
    /**
     * Fallback grass colour, used when no world position is available and always for item stacks.
     */
    private static final int DEFAULT_GRASS = 0x7CBD6B;

    public void onInitializeClient() {
        FluidRenderHandlerRegistry.INSTANCE.register(
            ConfluenceFluids.RIVER_WATER, new RiverFluidRenderer());
        BlockRenderLayerMap.INSTANCE.putFluid(
            ConfluenceFluids.RIVER_WATER, class_1921.method_23583());

        // The river block takes the biome water colour.
        ColorProviderRegistry.BLOCK.register(
            (state, view, pos, tintIndex) -> view != null && pos != null
                ? class_1163.method_4961(view, pos) : 0x3F76E4,
            ConfluenceBlocks.RIVER_WATER);

        // Tinted slabs take the biome grass colour.
        for (TerrainSlabs.Entry e : TerrainSlabs.entries()) {
            // Only tinted entries get colour providers. Placed blocks sample the grass colour at
            // their position, while the item always uses DEFAULT_GRASS.
            if (!e.tinted()) continue;
            ColorProviderRegistry.BLOCK.register(
                (state, view, pos, tintIndex) -> view != null && pos != null
                    ? class_1163.method_4962(view, pos) : DEFAULT_GRASS, e.slab());
            ColorProviderRegistry.ITEM.register(
                (stack, tintIndex) -> DEFAULT_GRASS, e.slab());
        }

        // The callback stores the compiled program in RiverOverlay.shader, the same value cleared
        // below to switch the overlay off.
        CoreShaderRegistrationCallback.EVENT.register(
            ctx -> ctx.register(
                class_2960.method_60655("confluence", "river_overlay"),
                class_290.field_1590, p -> RiverOverlay.shader = p));
        // Chunk coordinates, not block coordinates, are passed. The unload handler passes no
        // level.
        ClientChunkEvents.CHUNK_LOAD.register(
            (level, chunk) -> RiverOverlay.onChunkLoad(level,
                chunk.method_12004().field_9181, chunk.method_12004().field_9180));
        ClientChunkEvents.CHUNK_UNLOAD.register(
            (level, chunk) -> RiverOverlay.onChunkUnload(
                chunk.method_12004().field_9181, chunk.method_12004().field_9180));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Iris sync runs before the overlay tick.
            if (FabricLoader.getInstance().isModLoaded("iris")) {
                // Catching Throwable also covers linkage errors from the optional mod. Failures
                // are only logged at debug level and don't stop the overlay tick.
                try { IrisSupport.tick(client); }
                catch (Throwable t) { Confluence.LOGGER.debug("iris tick fail", t); }
            }
            // On failure the overlay is switched off.
            try { RiverOverlay.tick(client); }
            catch (Exception e) {
                Confluence.LOGGER.error("overlay tick fail, off", e);
                // Stays null until the shader callback assigns a new program.
                RiverOverlay.shader = null;
            }
            // Volcano effect failures are logged at debug level and disable nothing.
            try { VolcanoFx.tick(client); }
            catch (Exception e) { Confluence.LOGGER.debug("volc fx fail", e); }
        });
        // Runs after the translucent pass each frame. A draw failure switches the overlay off the
        // same way a tick failure does.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ctx -> {
            try { RiverOverlay.render(ctx); }
            catch (Exception e) {
                Confluence.LOGGER.error("overlay draw fail, off", e);
                RiverOverlay.shader = null;
            }
        });
        // Only logs that Iris is present. The tick handler repeats its own isModLoaded check on
        // every tick.
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            Confluence.LOGGER.info("iris present");
        }
    }
}
