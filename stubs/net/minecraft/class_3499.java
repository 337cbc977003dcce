package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game's structure template, whose block info list a mixin targets. */
public class class_3499 {
    /** Stand-in for the game's structure block info: a position and a state. */
    public record class_3501(class_2338 comp_1341, class_2680 comp_1342) {
    }

    /** Stand-in for the game's paletted block info list: the infos and a cache of them by block. */
    public static final class class_5162 {
        private final List<class_3501> field_23913;
        private final Map<class_2248, List<class_3501>> field_23914 = new HashMap<>();

        public class_5162(List<class_3501> infos) {
            this.field_23913 = infos;
        }
    }
}
