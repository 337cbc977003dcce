package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Stand-in for Distant Horizons' event fired for a block whose colour may be overridden. */
public abstract class DhApiBlockColorOverrideEvent {
    public abstract void onBlockColorOverridden(DhApiEventParam<EventParam> event);

    /** The block, its colour so far, and the colour that a handler may set. */
    public static class EventParam {
        private final IDhApiBlockStateWrapper wrapper;
        private int red;
        private int green;
        private int blue;

        public EventParam(IDhApiBlockStateWrapper wrapper, int red, int green, int blue) {
            this.wrapper = wrapper;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public IDhApiBlockStateWrapper getBlockStateWrapper() {
            return wrapper;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }

        public void setColor(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }
}
