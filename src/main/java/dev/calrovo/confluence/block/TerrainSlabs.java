/*
 * Creates the terrain slabs, each a slab block whose settings derive from a full source block, and
 * registers the block and its item under the slab's id. Each slab is recorded in an
 * insertion-ordered map and an item list, so lookups and the mod tab follow registration order.
 * The public slab fields stay null until register runs, so entries, forBlock and the tab only see
 * slabs after that call.
 */
package dev.calrovo.confluence.block;

import dev.calrovo.confluence.Confluence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2482;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * The terrain slab set: one {@link Entry} per slab, each mirroring a full terrain block.
 */
public final class TerrainSlabs {

    /** source = the full block this slab mirrors; tinted = register grass colormaps. */
    public record Entry(String id, class_2482 slab, class_2248 source, boolean tinted) {}

    /**
     * Keyed by slab id. Insertion order makes entries() and forBlock scan from dirt to calcite.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Items in registration order; the mod tab lists them from here.
     */
    private static final List<class_1792> ITEMS = new ArrayList<>();

    public static class_2482 DIRT;
    public static class_2482 COARSE_DIRT;
    public static class_2482 ROOTED_DIRT;
    public static class_2482 MUD;
    public static class_2482 SAND;
    public static class_2482 RED_SAND;
    public static class_2482 GRAVEL;
    public static class_2482 CLAY;
    public static class_2482 MOSS;
    public static class_2482 SNOW;
    public static class_2482 CALCITE;

    private TerrainSlabs() {}

    public static void register() {
        // Every call passes tinted false, so no slab currently gets grass colour providers on the
        // client.
        DIRT = add("dirt_slab", class_2246.field_10566, false);
        COARSE_DIRT = add("coarse_dirt_slab", class_2246.field_10253, false);
        ROOTED_DIRT = add("rooted_dirt_slab", class_2246.field_28685, false);
        MUD = add("mud_slab", class_2246.field_37576, false);
        SAND = add("sand_slab", class_2246.field_10102, false);
        RED_SAND = add("red_sand_slab", class_2246.field_10534, false);
        GRAVEL = add("gravel_slab", class_2246.field_10255, false);
        CLAY = add("clay_slab", class_2246.field_10460, false);
        MOSS = add("moss_block_slab", class_2246.field_28681, false);
        SNOW = add("snow_block_slab", class_2246.field_10491, false);
        CALCITE = add("calcite_slab", class_2246.field_27114, false);
    }

    private static class_2482 add(String id, class_2248 source, boolean tinted) {
        class_2482 slab = new class_2482(class_4970.class_2251.method_9630(source));
        class_2960 key = Confluence.id(id);
        class_2378.method_10230(class_7923.field_41175, key, slab);
        // register returns the item it stores, and that same instance goes to the tab listener and
        // to ITEMS.
        class_1792 item = class_2378.method_10230(class_7923.field_41178, key,
            new class_1747(slab, new class_1792.class_1793()));
        // Each slab adds its own listener, which appends it to an existing item group as well as
        // the mod tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40195)
            .register(entries -> entries.method_45421(item));
        ENTRIES.put(id, new Entry(id, slab, source, tinted));
        ITEMS.add(item);
        return slab;
    }

    public static List<Entry> entries() {
        // Returns a copy, so callers can't change the stored entries.
        return new ArrayList<>(ENTRIES.values());
    }

    /** Mod creative tab listing every slab, with the moss slab as its icon. */
    public static void registerItemGroup() {
        // The icon supplier reads MOSS lazily, so register only has to have run before the icon is
        // first built.
        class_1761 group = FabricItemGroup.builder()
            .method_47320(() -> new class_1799(MOSS))
            .method_47321(class_2561.method_43471("itemGroup.confluence.confluence"))
            .method_47317((displayContext, entries) -> ITEMS.forEach(entries::method_45421))
            .method_47324();
        class_2378.method_10230(class_7923.field_44687, Confluence.id("confluence"), group);
    }

    /**
     * The slab counterpart of a full block, or null if it has none.
     */
    public static class_2482 forBlock(class_2248 full) {
        // A linear identity scan: forBlock(class_2246.field_10102) returns SAND. A block with no
        // slab, or a call made before register, returns null.
        for (Entry e : ENTRIES.values()) {
            if (e.source() == full) return e.slab();
        }
        return null;
    }
}
