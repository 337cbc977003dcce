package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockColorOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockStateWrapperCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_5321;
import net.minecraft.class_6903;
import net.minecraft.class_7706;
import net.minecraft.class_7871;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Stand-in for the host: does the part of the game and of Fabric Loader that starts this mod here.
 * It reads {@code fabric.mod.json} from the classpath, creates the {@code main} entrypoint that it
 * names and calls it, then prints what the mod registered. When Distant Horizons is among the
 * loaded mods it fires that mod's block events. With a seed it loads the world preset, decodes the
 * generator and generates chunks ({@link WorldRun}); with {@code --client} it then runs the client
 * entrypoint in a client world made of those chunks ({@link ClientRun}).
 *
 * <p>Arguments: {@code [--mods id,id] [--gameDir dir] [--seed n [--at x,z] [--hook] [--client]]}.
 */
public final class Launcher {
    /** The colour that the Distant Horizons stand-in gives water before an override. */
    private static final int[] WATER_LOD_COLOUR = {0x3F, 0x76, 0xE4};

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = options(args);
        System.setProperty("fabric.gameDir", options.getOrDefault("gameDir", "run"));
        System.setProperty("fabric.mods", options.getOrDefault("mods", ""));

        start("main");
        Map<String, String> lang = lang();
        printRegistrations(lang);
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) printDistantHorizons();
        if (options.containsKey("seed")) {
            WorldRun world = new WorldRun(Long.parseLong(options.get("seed")));
            String[] at = options.getOrDefault("at", "0,0").split(",");
            int x = Integer.parseInt(at[0].trim()), z = Integer.parseInt(at[1].trim());
            if (options.containsKey("hook")) world.installPavedSquare(x, z);
            world.printChunks(x, z);
            world.printColumn(x, z);
            world.printLocate(x, z, "confluence:volcano", "minecraft:forest");
            if (options.containsKey("client")) new ClientRun(world).run(x, z);
        }
    }

    /** {@code --name value} pairs; a flag without a value maps to "true". */
    static Map<String, String> options(String[] args) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Unexpected argument " + args[i]);
            String name = args[i].substring(2);
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            m.put(name, hasValue ? args[++i] : "true");
        }
        return m;
    }

    /** Creates each entrypoint of this kind that fabric.mod.json names and calls it. */
    static void start(String kind) throws ReflectiveOperationException, IOException {
        JsonObject mod = json("fabric.mod.json");
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
            Object entry = Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
            System.out.println(kind + " entrypoint " + e.getAsString());
            if (entry instanceof ModInitializer m) m.onInitialize();
            else ((net.fabricmc.api.ClientModInitializer) entry).onInitializeClient();
        }
    }

    static JsonObject json(String resource) throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing resource " + resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Map<String, String> lang() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        json("assets/confluence/lang/en_us.json").entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
        return m;
    }

    private static <T> List<class_2960> own(class_2378<T> registry) {
        return registry.method_10235().stream().filter(id -> id.method_12836().equals("confluence")).toList();
    }

    private static void printRegistrations(Map<String, String> lang) {
        for (class_2960 id : own(class_7923.field_41173)) {
            class_3611 fluid = class_7923.field_41173.method_10223(id);
            System.out.printf("fluid %s: %s, %d states, properties %s%n", id, fluid.getClass().getSimpleName(),
                    fluid.method_15783().method_11662().size(), fluid.method_15783().method_11659());
        }
        List<class_2960> blocks = own(class_7923.field_41175);
        for (class_2960 id : blocks) {
            class_2248 block = class_7923.field_41175.method_10223(id);
            class_1792 item = class_7923.field_41178.method_10223(id);
            System.out.printf("block %s \"%s\": %s, %d states, default %s, fluid %s, item %s%n", id,
                    lang.get("block." + id.method_12836() + "." + id.method_12832()), block.getClass().getSimpleName(),
                    block.method_9595().method_11662().size(), block.method_9564(),
                    block.method_9564().method_26227().method_15772(), item == null ? "none" : item);
        }
        for (class_2960 id : own(class_7923.field_44687)) {
            class_1761 tab = class_7923.field_44687.method_10223(id);
            tab.method_47313(new class_1761.class_8128());
            System.out.printf("creative tab %s \"%s\", icon %s, %d entries: %s%n", id,
                    lang.get(tab.method_7737().method_10858()), tab.method_7747(), tab.method_47296().size(),
                    tab.method_47296().stream().map(s -> s.method_7909().toString()).collect(Collectors.joining(", ")));
        }
        List<class_1799> added = new ArrayList<>();
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40195).invoker().modifyEntries(i -> added.add(new class_1799(i)));
        System.out.printf("vanilla tab minecraft:building_blocks gains %d entries from the mod%n", added.size());
        for (class_2960 id : own(class_7923.field_41157)) System.out.println("chunk generator codec " + id);
        for (class_2960 id : own(class_7923.field_41156)) System.out.println("biome source codec " + id);
    }

    /** Fires the two block events that Distant Horizons raises for still and flowing river water and vanilla water. */
    private static void printDistantHorizons() {
        class_2680 river = class_7923.field_41175.method_10223(class_2960.method_60655("confluence", "river_water")).method_9564();
        class_2680 still = with(river, "flow", 16);
        class_2680 flowing = with(river, "flow", 4);
        class_2680 water = class_7923.field_41175.method_10223(class_2960.method_60655("minecraft", "water")).method_9564();
        System.out.println("distanthorizons loaded: firing its block events");
        for (class_2680 state : List.of(still, flowing, water)) {
            String serial = serial(state);
            IDhApiBlockStateWrapper wrapper = () -> serial;
            var created = new DhApiBlockStateWrapperCreatedEvent.EventParam(wrapper);
            for (var h : DhApi.events.handlers(DhApiBlockStateWrapperCreatedEvent.class)) {
                h.blockStateWrapperCreated(new DhApiEventParam<>(created));
            }
            String colour = "no colour override";
            if (created.getAllowApiColorOverride()) {
                int[] c = WATER_LOD_COLOUR;
                var param = new DhApiBlockColorOverrideEvent.EventParam(wrapper, c[0], c[1], c[2]);
                for (var h : DhApi.events.handlers(DhApiBlockColorOverrideEvent.class)) {
                    h.onBlockColorOverridden(new DhApiEventParam<>(param));
                }
                colour = String.format("colour (%d, %d, %d) -> (%d, %d, %d)", c[0], c[1], c[2],
                        param.getRed(), param.getGreen(), param.getBlue());
            }
            System.out.printf("  %s: material %s, opacity %d, %s%n", serial, created.getBlockMaterial(),
                    created.getOpacity(), colour);
        }
    }

    /** The state with the named integer property set, found through the block's own properties. */
    @SuppressWarnings("unchecked")
    static class_2680 with(class_2680 state, String property, int value) {
        for (class_2769<?> p : state.method_11656().keySet()) {
            if (p.method_11899().equals(property)) return state.method_11657((class_2769<Integer>) p, value);
        }
        throw new IllegalArgumentException(state + " has no property " + property);
    }

    /** The block state written the way Distant Horizons serialises it: id, then each property. */
    static String serial(class_2680 state) {
        StringBuilder sb = new StringBuilder(String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
        sb.append("_STATE_");
        state.method_11656().forEach((p, v) -> sb.append('{').append(p.method_11899()).append(':').append(v).append('}'));
        return sb.toString();
    }

    /**
     * The biome registry as the game builds it from data: every vanilla biome key, then each
     * {@code data/<namespace>/worldgen/biome/<path>.json} on the classpath.
     */
    static class_2378<class_1959> biomeRegistry() throws IOException, ReflectiveOperationException, URISyntaxException {
        class_2378<class_1959> registry = new class_2378<>(class_7924.field_41236);
        for (Field f : class_1972.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            class_5321<?> key = (class_5321<?>) f.get(null);
            class_2378.method_10230(registry, key.method_29177(), new class_1959(0x3F76E4, null));
        }
        Map<String, String> files = new TreeMap<>();
        Enumeration<URL> roots = Launcher.class.getClassLoader().getResources("data");
        for (URL root : Collections.list(roots)) files.putAll(listFiles(root, "data"));
        for (String file : files.keySet()) {
            String[] parts = file.split("/");
            if (parts.length < 5 || !parts[2].equals("worldgen") || !parts[3].equals("biome") || !file.endsWith(".json")) continue;
            String path = file.substring(("data/" + parts[1] + "/worldgen/biome/").length(), file.length() - 5);
            JsonObject effects = json(file).getAsJsonObject("effects");
            Integer grass = effects.has("grass_color") ? effects.get("grass_color").getAsInt() : null;
            class_2378.method_10230(registry, class_2960.method_60655(parts[1], path),
                    new class_1959(effects.get("water_color").getAsInt(), grass));
        }
        return registry;
    }

    /** Resource paths below a classpath root, from a folder or a jar. */
    private static Map<String, String> listFiles(URL root, String prefix) throws IOException, URISyntaxException {
        Map<String, String> m = new TreeMap<>();
        if (root.getProtocol().equals("jar")) {
            JarURLConnection c = (JarURLConnection) root.openConnection();
            for (JarEntry e : Collections.list(c.getJarFile().entries())) {
                if (e.getName().startsWith(prefix + "/") && !e.isDirectory()) m.put(e.getName(), e.getName());
            }
        } else {
            Path base = Path.of(root.toURI());
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).forEach(p ->
                        m.put(prefix + "/" + base.relativize(p).toString().replace('\\', '/'), p.toString()));
            }
        }
        return m;
    }

    /**
     * The overworld generator of the world preset that the normal world preset tag lists, decoded
     * through the codec registered under its type, with the biome registry as its lookup.
     */
    static class_2794 overworldGenerator(class_2378<class_1959> biomes) throws IOException {
        class_2960 presetId = normalPreset();
        JsonObject generator = overworld(presetId).getAsJsonObject("generator");
        class_2960 type = class_2960.method_60654(generator.get("type").getAsString());
        MapCodec<? extends class_2794> codec = class_7923.field_41157.method_10223(type);
        if (codec == null) throw new IllegalStateException("No chunk generator registered as " + type);
        Map<String, JsonElement> fields = new LinkedHashMap<>(generator.asMap());
        fields.remove("type");
        Map<class_5321<?>, class_7871<?>> lookups = Map.of(class_7924.field_41236, biomes);
        class_2794 decoded = codec.decode(new class_6903<JsonElement>(lookups), fields);
        System.out.printf("world preset %s: overworld generator %s decoded as %s%n", presetId, type,
                decoded.getClass().getSimpleName());
        return decoded;
    }

    /** The world preset that the normal world preset tag lists first. */
    private static class_2960 normalPreset() throws IOException {
        JsonObject tag = json("data/minecraft/tags/worldgen/world_preset/normal.json");
        return class_2960.method_60654(tag.getAsJsonArray("values").get(0).getAsString());
    }

    /** The preset's overworld entry: its dimension type and generator. */
    private static JsonObject overworld(class_2960 presetId) throws IOException {
        JsonObject preset = json("data/" + presetId.method_12836() + "/worldgen/world_preset/" + presetId.method_12832() + ".json");
        return preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
    }

    /** The part of a dimension type that sizes a world: its lowest y and its height. */
    record DimensionType(class_2960 id, int minY, int height) {}

    /**
     * The dimension type that the normal world preset gives the overworld, read as the game does
     * from {@code data/<namespace>/dimension_type/<path>.json}; the game sizes the world and its
     * chunks from it.
     */
    static DimensionType overworldType() throws IOException {
        class_2960 id = class_2960.method_60654(overworld(normalPreset()).get("type").getAsString());
        String file = "data/" + id.method_12836() + "/dimension_type/" + id.method_12832() + ".json";
        if (Launcher.class.getClassLoader().getResource(file) == null) {
            throw new IOException("No dimension type " + id + " in the data (" + file + ")");
        }
        JsonObject json = json(file);
        DimensionType type = new DimensionType(id, json.get("min_y").getAsInt(), json.get("height").getAsInt());
        System.out.printf("dimension type %s: y%d..%d%n", id, type.minY(), type.minY() + type.height() - 1);
        return type;
    }

    /** Prints a located biome, or that none was found. */
    static void printLocated(String target, Pair<?, ?> hit, int x, int z) {
        if (hit == null) {
            System.out.printf("locate %s: none found%n", target);
            return;
        }
        var pos = (net.minecraft.class_2338) hit.getFirst();
        var biome = ((net.minecraft.class_6880<?>) hit.getSecond()).method_40230().orElseThrow().method_29177();
        System.out.printf("locate %s: %s at %d %d %d, %.0f blocks away%n", target, biome, pos.method_10263(),
                pos.method_10264(), pos.method_10260(), Math.hypot(pos.method_10263() - x, pos.method_10260() - z));
    }
}
