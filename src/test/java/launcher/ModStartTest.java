/*
 * Starts the mod through ModStart and checks what its main entrypoint left behind: the river fluid
 * and block in their registries, a slab block and item for each source in SLABBED, the mod's
 * creative tab and the slabs it adds to a vanilla tab, two worldgen codecs,
 * TerrainSlabs.forBlock's mapping, and the handlers bound to two Distant Horizons events. The
 * Distant Horizons checks turn a block state into its serial through Launcher, fire the
 * wrapper-created event and then the colour-override event for that wrapper, and read back what
 * the handlers set. ModStart runs the entrypoint only once, so registration from another test
 * class is reused here.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockColorOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockStateWrapperCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.ConfluenceFluids;
import dev.calrovo.confluence.block.TerrainSlabs;
import dev.calrovo.confluence.worldgen.ConfluenceBiomeSource;
import dev.calrovo.confluence.worldgen.ConfluenceChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's start as the launcher runs it: what it registers, the slab lookup and the Distant Horizons shading. */
final class ModStartTest {
    /** The eleven terrain blocks that have a slab, by vanilla id; each slab is {@code confluence:<id>_slab}. */
    private static final List<String> SLABBED = List.of("dirt", "coarse_dirt", "rooted_dirt", "mud", "sand",
            "red_sand", "gravel", "clay", "moss_block", "snow_block", "calcite");

    @BeforeAll
    static void start() throws Exception {
        // Returns at once if another test class already started the mod, since registries refuse a
        // second registration.
        ModStart.ensureStarted();
    }

    private static class_2960 id(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    @Test
    void startRegistersFluidBlockSlabsTabsAndCodecs() {
        // The lookups must return the very instances held in the mod's static fields, hence
        // assertSame.
        assertSame(ConfluenceFluids.RIVER_WATER, class_7923.field_41173.method_10223(id("confluence", "river_water")));
        assertSame(ConfluenceBlocks.RIVER_WATER, class_7923.field_41175.method_10223(id("confluence", "river_water")));

        // Collected in SLABBED order; the tab and the vanilla tab event must list the slab items
        // in exactly this order.
        List<class_1792> slabItems = new ArrayList<>();
        for (String source : SLABBED) {
            class_2248 slab = class_7923.field_41175.method_10223(id("confluence", source + "_slab"));
            class_1792 item = class_7923.field_41178.method_10223(id("confluence", source + "_slab"));
            // Each slab item must be a class_1747 whose method_7711 is the registered slab; an
            // item of another kind fails the cast and so the test.
            assertSame(slab, ((class_1747) item).method_7711(), source);
            slabItems.add(item);
        }

        class_1761 tab = class_7923.field_44687.method_10223(id("confluence", "confluence"));
        // Builds the tab's entries with fresh parameters before method_47296 reads them.
        tab.method_47313(new class_1761.class_8128());
        assertEquals(slabItems, tab.method_47296().stream().map(class_1799::method_7909).toList());
        // method_7747 must yield the moss_block_slab item.
        assertSame(class_7923.field_41178.method_10223(id("confluence", "moss_block_slab")), tab.method_7747().method_7909());
        List<class_1792> building = new ArrayList<>();
        // Fires the Fabric modify-entries event of the vanilla tab class_7706.field_40195 with a
        // collector, so the items the mod adds there are captured in order.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40195).invoker()
                .modifyEntries(i -> building.add(i.method_8389()));
        assertEquals(slabItems, building);

        // Both codecs are registered under confluence:confluence, each in its own registry.
        assertSame(ConfluenceChunkGenerator.CODEC, class_7923.field_41157.method_10223(id("confluence", "confluence")));
        assertSame(ConfluenceBiomeSource.CODEC, class_7923.field_41156.method_10223(id("confluence", "confluence")));
    }

    @Test
    void forBlockGivesEachTerrainBlockItsSlabAndOthersNone() {
        // Each vanilla source block must map to its own confluence slab instance.
        for (String source : SLABBED) {
            class_2248 full = class_7923.field_41175.method_10223(id("minecraft", source));
            assertSame(class_7923.field_41175.method_10223(id("confluence", source + "_slab")), TerrainSlabs.forBlock(full), source);
        }
        // Blocks outside SLABBED get null.
        assertNull(TerrainSlabs.forBlock(class_2246.field_10340));
        assertNull(TerrainSlabs.forBlock(class_2246.field_10219));
    }

    /**
     * Fires the two bound block events for one state as Distant Horizons does, with its default water
     * colour, and checks the material, opacity, override flag and colour that come back.
     */
    private static void assertLod(class_2680 state, EDhApiBlockMaterial material, int opacity, boolean override,
            int... colour) {
        String serial = Launcher.serial(state);
        // The lambda answers the wrapper's one abstract method with the serial, so the handlers
        // work from the serial string.
        IDhApiBlockStateWrapper wrapper = () -> serial;
        var created = new DhApiBlockStateWrapperCreatedEvent.EventParam(wrapper);
        // Every handler shares the one created param, so material, opacity and override flag are
        // read from it after all have run.
        for (var h : DhApi.events.handlers(DhApiBlockStateWrapperCreatedEvent.class)) {
            h.blockStateWrapperCreated(new DhApiEventParam<>(created));
        }
        // 63, 118, 228 is the default water colour the method comment names; handlers may
        // overwrite the channels in param, which are read back below.
        var param = new DhApiBlockColorOverrideEvent.EventParam(wrapper, 63, 118, 228);
        for (var h : DhApi.events.handlers(DhApiBlockColorOverrideEvent.class)) {
            h.onBlockColorOverridden(new DhApiEventParam<>(param));
        }
        // The serial is each assert's message, so a failure names the state.
        assertEquals(material, created.getBlockMaterial(), serial);
        assertEquals(opacity, created.getOpacity(), serial);
        assertEquals(override, created.getAllowApiColorOverride(), serial);
        assertArrayEquals(colour, new int[]{param.getRed(), param.getGreen(), param.getBlue()}, serial);
    }

    @Test
    void distantHorizonsShadesStillRiverWaterDarkerThanFlowingAndLeavesVanillaWater() {
        class_2680 river = ConfluenceBlocks.RIVER_WATER.method_9564();
        // channel × (shallow + (deep - shallow) × extinction), rounded; extinction 0.95 still, 0.78 flowing
        assertLod(Launcher.with(river, "flow", 16), EDhApiBlockMaterial.WATER, 1, true, 23, 76, 174);
        assertLod(Launcher.with(river, "flow", 4), EDhApiBlockMaterial.WATER, 1, true, 31, 84, 184);
        // Vanilla water comes back with UNKNOWN, opacity 16, no override and the colour passed in,
        // untouched.
        assertLod(class_2246.field_10382.method_9564(), EDhApiBlockMaterial.UNKNOWN, 16, false, 63, 118, 228);
    }
}
