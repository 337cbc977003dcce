package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Stand-in for Distant Horizons' event fired when a block state wrapper is made. */
public abstract class DhApiBlockStateWrapperCreatedEvent {
    public abstract void blockStateWrapperCreated(DhApiEventParam<EventParam> event);

    /** The new wrapper and the level-of-detail properties that a handler may set for it. */
    public static class EventParam {
        private final IDhApiBlockStateWrapper wrapper;
        private EDhApiBlockMaterial material = EDhApiBlockMaterial.UNKNOWN;
        private int opacity = 16;
        private boolean allowApiColorOverride;

        public EventParam(IDhApiBlockStateWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public IDhApiBlockStateWrapper getBlockStateWrapper() {
            return wrapper;
        }

        public void setBlockMaterial(EDhApiBlockMaterial material) {
            this.material = material;
        }

        public EDhApiBlockMaterial getBlockMaterial() {
            return material;
        }

        public void setOpacity(int opacity) {
            this.opacity = opacity;
        }

        public int getOpacity() {
            return opacity;
        }

        public void setAllowApiColorOverride(boolean allow) {
            this.allowApiColorOverride = allow;
        }

        public boolean getAllowApiColorOverride() {
            return allowApiColorOverride;
        }
    }
}
