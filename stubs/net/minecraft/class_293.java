package net.minecraft;

import java.util.List;

/** Stand-in for the game's vertex format: the names of its elements, in order. */
public final class class_293 {
    private final List<String> elements;

    class_293(List<String> elements) {
        this.elements = elements;
    }

    public List<String> method_34586() {
        return elements;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    /** Stand-in for the game's draw mode: how many vertices make one primitive. */
    public enum class_5596 {
        field_27382(4);

        public final int field_27384;

        class_5596(int vertices) {
            this.field_27384 = vertices;
        }
    }
}
