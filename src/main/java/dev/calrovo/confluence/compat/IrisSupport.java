package dev.calrovo.confluence.compat;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.client.RiverOverlay;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Optional Iris bridge. Aliases every river water block state to the material id Iris
 * uses for vanilla water, so shader packs treat river water as water. Iris is accessed
 * reflectively; missing Iris or an unexpected layout no-ops.
 */
public final class IrisSupport {
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("iris");
    /**
     * Null until the first tick, so the first observed state is never treated as a change.
     */
    private static Boolean lastShadersActive;

    private IrisSupport() {
    }

    public static boolean present() {
        return PRESENT;
    }

    /** Whether a shader pack is in use; queried per call, no cache. */
    public static boolean shadersActive() {
        if (!PRESENT) return false;
        // Looked up reflectively on every call. Any missing class, method or failure reads as no
        // shader pack.
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance));
        } catch (Throwable t) {
            return false;
        }
    }

    /** {@code map} is Iris's block state → material id map. Copies the first mapped
     * vanilla water state's id onto every river water state; anything else is ignored. */
    @SuppressWarnings("unchecked")
    public static void aliasRiverWaterMaterials(Object map) {
        if (map == null || !(map instanceof Object2IntMap<?>)) return;
        Object2IntMap<class_2680> ids = (Object2IntMap<class_2680>) map;
        try {
            // The map's default value marks unmapped states. The first vanilla water state whose
            // id differs from it is taken as the water id.
            int id = ids.defaultReturnValue();
            boolean aliased = false;
            for (class_2680 waterState : class_2246.field_10382.method_9595().method_11662()) {
                int existing = ids.getInt(waterState);
                if (existing != id) { id = existing; aliased = true; break; }
            }
            // If every vanilla water state maps to the default, river water is left untouched.
            if (!aliased) {
                Confluence.LOGGER.debug("iris map has no water id");
                return;
            }
            int n = 0;
            for (class_2680 riverState : ConfluenceBlocks.RIVER_WATER.method_9595().method_11662()) {
                // Overwrites any id already stored for a river water state.
                ids.put(riverState, id);
                n++;
            }
            Confluence.LOGGER.info("iris alias {} states to id {}", n, id);
        } catch (Throwable t) {
            Confluence.LOGGER.warn("iris alias fail", t);
        }
    }

    /** Re-alias the current WorldRenderingSettings map, if reachable. */
    public static void realiasIfPossible() {
        if (!PRESENT) return;
        try {
            Class<?> settingsClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            Object settings = settingsClass.getField("INSTANCE").get(null);
            Object map = settings.getClass().getMethod("getBlockStateIds").invoke(settings);
            aliasRiverWaterMaterials(map);
        } catch (Throwable ignored) {
            // Iris internals not reachable: leave the map as it is
        }
    }

    /**
     * Watches for a shader pack being switched on or off. On a change, clears the river
     * overlay, reloads the world renderer and, when shaders turn on, re-runs the aliasing.
     */
    public static void tick(class_310 client) {
        if (!PRESENT) return;
        boolean now = shadersActive();
        // Fires only on a transition, never on the first observation.
        if (lastShadersActive != null && lastShadersActive != now) {
            onShaderModeChanged(client, now);
        }
        lastShadersActive = now;
    }

    private static void onShaderModeChanged(class_310 client, boolean shadersOn) {
        Confluence.LOGGER.info(shadersOn ? "iris pack on" : "iris pack off");
        // The overlay is cleared before the renderer reload, and the reload happens only when a
        // world and field_1769 exist.
        RiverOverlay.clearAll();
        if (client.field_1687 != null && client.field_1769 != null) {
            client.field_1769.method_3279();
        }
        // Aliasing is re-run only when shaders turn on, not when they turn off.
        if (shadersOn) realiasIfPossible();
    }

}
