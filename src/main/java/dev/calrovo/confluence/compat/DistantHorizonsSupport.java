package dev.calrovo.confluence.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockColorOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockStateWrapperCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.fluid.RiverFluid;

/**
 * Optional visual bridge for Distant Horizons. Gives {@code confluence:river_water} the
 * water LOD material and tints its LOD colour between a shallow and a deep shade, deeper
 * for still water than for flowing water. Listener failures are logged and ignored.
 */
public final class DistantHorizonsSupport {
    // per-channel colour factors, blended from shallow to deep by extinction
    private static final float[] SHALLOW_TINT = {1.06f, 1.02f, 1.0f};
    /**
     * Factor for a channel is SHALLOW + (DEEP - SHALLOW) × extinction. Red for still water is 1.06
     * - 0.73 × 0.95 ≈ 0.367, so red 200 becomes 73.
     */
    private static final float[] DEEP_TINT = {0.33f, 0.62f, 0.75f};
    /**
     * Neither extinction is 1, so the full deep tint is never reached.
     */
    private static final float STILL_EXTINCTION = 0.95f;
    private static final float FLOWING_EXTINCTION = 0.78f;

    private DistantHorizonsSupport() {
    }

    /** Registers the DH listeners. */
    public static void init() {
        DhApi.events.bind(DhApiBlockStateWrapperCreatedEvent.class, new RiverWaterWrapperListener());
        DhApi.events.bind(DhApiBlockColorOverrideEvent.class, new RiverWaterColorListener());
        Confluence.LOGGER.info("dh river water lod colours on");
    }

    /** River water is recognised by {@code confluence:river_water} in the wrapper's
     * serial string. */
    private static boolean isRiverWater(IDhApiBlockStateWrapper wrapper) {
        if (wrapper == null) return false;
        String serial = wrapper.getSerialString();
        // Substring match: any serial string containing the id counts as river water.
        return serial != null && serial.contains("confluence:river_water");
    }

    /** Gives river water the water LOD material and allows its colour to be overridden. */
    private static final class RiverWaterWrapperListener extends DhApiBlockStateWrapperCreatedEvent {
        @Override
        public void blockStateWrapperCreated(DhApiEventParam<EventParam> event) {
            try {
                EventParam param = event.value;
                if (!isRiverWater(param.getBlockStateWrapper())) return;
                param.setBlockMaterial(EDhApiBlockMaterial.WATER);
                param.setOpacity(1);
                // Enables the colour override that RiverWaterColorListener supplies for these
                // states.
                param.setAllowApiColorOverride(true);
            } catch (Throwable t) {
                Confluence.LOGGER.debug("dh wrap fail", t);
            }
        }
    }

    private static final class RiverWaterColorListener extends DhApiBlockColorOverrideEvent {
        @Override
        public void onBlockColorOverridden(DhApiEventParam<EventParam> event) {
            try {
                EventParam param = event.value;
                IDhApiBlockStateWrapper block = param.getBlockStateWrapper();
                if (!isRiverWater(block)) return;
                // still water gets the stronger extinction, flowing water the weaker one
                boolean still = block.getSerialString().contains("flow:" + RiverFluid.STILL_FLOW);
                float e = still ? STILL_EXTINCTION : FLOWING_EXTINCTION;
                param.setColor(shade(param.getRed(), 0, e), shade(param.getGreen(), 1, e),
                        shade(param.getBlue(), 2, e));
            } catch (Throwable t) {
                Confluence.LOGGER.debug("dh colour fail", t);
            }
        }
    }

    private static int shade(int channel, int index, float extinction) {
        float f = SHALLOW_TINT[index] + (DEEP_TINT[index] - SHALLOW_TINT[index]) * extinction;
        // The shallow factors exceed 1, so the result is clamped: 250 × 1.06 = 265 becomes 255.
        return Math.max(0, Math.min(255, Math.round(channel * f)));
    }
}
