package net.minecraft;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the game's direction: down, up, north, south, west, east. */
public enum class_2350 {
    /**
     * Unlike the game's directions, which print as down, up, north and so on, these print as their
     * field names, since toString is not overridden.
     */
    field_11033(0, -1, 0),
    field_11036(0, 1, 0),
    field_11043(0, 0, -1),
    field_11035(0, 0, 1),
    field_11039(-1, 0, 0),
    field_11034(1, 0, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10148() {
        return dx;
    }

    public int method_10164() {
        return dy;
    }

    public int method_10165() {
        return dz;
    }

    public class_2350 method_10153() {
        for (class_2350 d : values()) {
            if (d.dx == -dx && d.dy == -dy && d.dz == -dz) return d;
        }
        throw new IllegalStateException();
    }

    public class_2351 method_10166() {
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    /** Stand-in for the game's axis. */
    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051
    }

    /** Stand-in for the game's direction type: the horizontal directions. */
    public enum class_2353 implements Iterable<class_2350> {
        /**
         * Only the horizontal type exists here; the game's direction type also has a vertical one.
         */
        field_11062(List.of(field_11043, field_11034, field_11035, field_11039));

        private final List<class_2350> directions;

        class_2353(List<class_2350> directions) {
            this.directions = directions;
        }

        @Override
        public Iterator<class_2350> iterator() {
            return directions.iterator();
        }
    }
}
