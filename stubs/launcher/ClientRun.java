package launcher;

import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1132;
import net.minecraft.class_1920;
import net.minecraft.class_243;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_765;
import net.minecraft.class_7923;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

/**
 * Stand-in for the game client, driven by the launcher: it starts the client entrypoint, loads the
 * core shaders and fluid textures the mod registers, fills a client world with generated chunks
 * and fires the client's chunk, tick and render events, as the game would.
 */
final class ClientRun {
    /** The id that the Iris stand-in's material map gives vanilla water. */
    static final int IRIS_WATER_ID = 32000;

    final WorldRun server;
    final class_310 client = class_310.method_1551();
    final class_638 world;
    final class_765 lightmap = new class_765();

    ClientRun(WorldRun server) {
        this.server = server;
        this.world = new class_638(WorldRun.OVERWORLD, server.dimension.minY(), server.dimension.height());
        client.field_1687 = world;
        // The integrated server here holds only the overworld, whereas the game's integrated
        // server also loads the nether and the end.
        client.setServer(new class_1132(Map.of(WorldRun.OVERWORLD, server.world)));
    }

    /** Starts the client entrypoint, then loads shaders and textures, as the game does at its first resource load. */
    void start() throws Exception {
        // Fabric API gives vanilla water its own handler, with the game's water sprites.
        class_1059 atlas = new class_1059();
        class_1058[] water = {atlas.add(class_2960.method_60655("minecraft", "block/water_still")),
                atlas.add(class_2960.method_60655("minecraft", "block/water_flow"))};
        // This handler gives the same two sprites for every position. Unlike Fabric API's own
        // vanilla water handler, it has no overlay sprite and no biome tint, because getFluidColor
        // is left at the interface default.
        FluidRenderHandler vanilla = (view, pos, state) -> water;
        FluidRenderHandlerRegistry.INSTANCE.register(class_3612.field_15910, vanilla);
        FluidRenderHandlerRegistry.INSTANCE.register(class_3612.field_15909, vanilla);

        Launcher.start("client");
        CoreShaderRegistrationCallback.EVENT.invoker().registerShaders(ClientRun::loadShader);
        for (class_3611 fluid : List.of(class_3612.field_15910, riverFluid())) {
            FluidRenderHandlerRegistry.INSTANCE.get(fluid).reloadTextures(atlas);
        }
        FluidRenderHandler river = FluidRenderHandlerRegistry.INSTANCE.get(riverFluid());
        System.out.printf("river water: render handler %s, layer %s, sprites %s%n", river.getClass().getSimpleName(),
                BlockRenderLayerMap.INSTANCE.fluidLayer(riverFluid()),
                List.of(river.getFluidSprites(null, null, riverFluid().method_15785())));
        System.out.println("  foam and fall sprites: " + atlas.method_4608(class_2960.method_60655("confluence", "block/river_foam"))
                + ", " + atlas.method_4608(class_2960.method_60655("confluence", "block/river_fall")));
    }

    /**
     * Loads a core shader as the game does: its JSON from {@code assets/<ns>/shaders/core/}, then
     * the vertex and fragment programs it names. A missing file fails.
     */
    static void loadShader(class_2960 id, class_293 format, java.util.function.Consumer<class_5944> callback) throws IOException {
        String dir = "assets/" + id.method_12836() + "/shaders/core/";
        JsonObject json = Launcher.json(dir + id.method_12832() + ".json");
        // Only checks that the vertex and fragment files exist. The game also compiles and links
        // them, so a GLSL error is not caught here.
        for (String stage : List.of("vertex", "fragment")) {
            class_2960 program = class_2960.method_60654(json.get(stage).getAsString());
            String file = "assets/" + program.method_12836() + "/shaders/core/" + program.method_12832()
                    + (stage.equals("vertex") ? ".vsh" : ".fsh");
            if (ClientRun.class.getClassLoader().getResource(file) == null) throw new IOException("Missing shader file " + file);
        }
        callback.accept(new class_5944(id, format));
        System.out.printf("core shader %s loaded (%d samplers, %d uniforms), format %s%n", id,
                json.getAsJsonArray("samplers").size(), json.getAsJsonArray("uniforms").size(), format.method_34586());
    }

    static class_3611 riverFluid() {
        return class_7923.field_41173.method_10223(class_2960.method_60655("confluence", "river_water"));
    }

    /** Adds the generated chunks within {@code radius} chunks of (x, z) to the client world and fires their loads. */
    void loadChunks(int x, int z, int radius) {
        for (int cz = (z >> 4) - radius; cz <= (z >> 4) + radius; cz++) {
            for (int cx = (x >> 4) - radius; cx <= (x >> 4) + radius; cx++) {
                class_2818 chunk = server.world.chunkAt(cx, cz) instanceof class_2818 c ? c : server.generate(cx, cz);
                world.putChunk(chunk);
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, chunk);
            }
        }
    }

    /**
     * One client tick and one frame: the world's tick and random display ticks around the player,
     * the end-of-tick event, then the after-translucent render event.
     */
    void frame() {
        class_638 world = client.field_1687;
        class_746 p = client.field_1724;
        // Each frame here is also exactly one client tick, whereas the game runs ticks at 20 per
        // second and renders frames independently of them.
        world.tick();
        world.method_2941((int) Math.floor(p.method_23317()), (int) Math.floor(p.method_23318()), (int) Math.floor(p.method_23321()));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_243 eye = new class_243(p.method_23317(), p.method_23318() + 1.62, p.method_23321());
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public class_638 world() {
                return world;
            }

            @Override
            public class_4184 camera() {
                return new class_4184(eye);
            }

            @Override
            public Matrix4f positionMatrix() {
                return new Matrix4f();
            }

            @Override
            public Matrix4f projectionMatrix() {
                // A fixed 70 degree field of view and 16:9 aspect, where the game takes both from
                // its options and its window size.
                return new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 512f);
            }

            @Override
            public class_4604 frustum() {
                return new class_4604(eye.field_1352, eye.field_1350, 256);
            }

            @Override
            public class_765 lightmapTextureManager() {
                return lightmap;
            }
        };
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context);
    }

    /** Runs frames until the overlay's buffers stop changing (its meshes build on worker threads). */
    void settle() throws InterruptedException {
        int stable = 0;
        long lastVertices = -1;
        for (int i = 0; i < 500 && stable < 25; i++) {
            frame();
            long vertices = overlayVertices();
            stable = vertices == lastVertices ? stable + 1 : 0;
            lastVertices = vertices;
            Thread.sleep(20);
        }
    }

    static long overlayVertices() {
        return class_291.LIVE.stream().mapToLong(b -> b.vertices().length / class_287.STRIDE).sum();
    }

    /** Counts the flap-wall quads of the overlay: their vertices carry a negative flow code in the normal. */
    static long overlayFlapQuads() {
        long n = 0;
        for (class_291 b : class_291.LIVE) {
            float[] v = b.vertices();
            for (int i = 0; i < v.length; i += class_287.STRIDE * 4) if (v[i + 12] < 0) n++;
        }
        return n;
    }

    void printOverlay(String when) {
        System.out.printf("overlay %s: %d patch buffers, %d quads (%d flap walls), %d vertices, %d draws so far, "
                        + "samplers 0 and 1 bound to %s and %s%n", when, class_291.LIVE.size(), overlayVertices() / 4,
                overlayFlapQuads(), overlayVertices(), class_291.DRAWS.get(),
                com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(0), com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(1));
    }

    /** Calls the river water render handler and colour provider on the river blocks of one chunk. */
    void printFluidRendering(int x, int z) {
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(riverFluid());
        class_2248 riverBlock = class_7923.field_41175.method_10223(class_2960.method_60655("confluence", "river_water"));
        var colours = ColorProviderRegistry.BLOCK.get(riverBlock);
        class_2818 chunk = world.method_8497(x >> 4, z >> 4);
        class_287 buffer = new class_287(new class_9799(1 << 16), class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1590);
        int blocks = 0;
        java.util.Set<Integer> tints = new java.util.TreeSet<>();
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = chunk.method_31607(); y < chunk.method_31600(); y++) {
            for (int i = 0; i < 256; i++) {
                pos.method_10103(chunk.method_12004().method_8326() + (i & 15), y, chunk.method_12004().method_8328() + (i >> 4));
                class_2680 state = chunk.method_8320(pos);
                if (!state.method_27852(riverBlock)) continue;
                class_3610 fluid = state.method_26227();
                handler.renderFluid(pos.method_10062(), (class_1920) world, buffer, state, fluid);
                tints.add(colours.getColor(state, world, pos, 0));
                blocks++;
            }
        }
        var built = buffer.method_60794();
        int vertices = built == null ? 0 : built.vertexCount();
        System.out.printf("fluid render handler on %d river blocks of chunk [%d, %d]: %d vertices (%d quads); "
                        + "block colours %s; handler colour %06x%n", blocks, x >> 4, z >> 4, vertices, vertices / 4,
                tints.stream().map(c -> String.format("%06x", c)).toList(),
                handler.getFluidColor(world, new class_2338(x, 64, z), riverFluid().method_15785()));
    }

    /** Bubbles that the volcano effect adds over some ticks with the player at this spot. */
    int bubbles(double x, double y, double z, int ticks) {
        client.field_1724 = new class_746(client.field_1687, x, y, z);
        Map<String, Integer> effects = effects(ticks);
        return effects.getOrDefault("particle " + class_2398.field_11247, 0)
                + effects.getOrDefault("particle " + class_2398.field_11238, 0);
    }

    /** The sounds and particles that the world is given over some ticks, counted by kind. */
    Map<String, Integer> effects(int ticks) {
        class_638 world = client.field_1687;
        world.sounds.clear();
        world.particles.clear();
        for (int i = 0; i < ticks; i++) frame();
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (Object[] s : world.sounds) counts.merge("sound " + s[0], 1, Integer::sum);
        for (Object[] p : world.particles) counts.merge("particle " + p[0], 1, Integer::sum);
        return counts;
    }

    /**
     * Puts the player in the top block of the column at (x, z), below the surface height, and prints
     * what the game's entity physics reads from the fluid at its feet, then what the world is given
     * over 200 ticks.
     */
    private void runWater(int x, int surface, int z) {
        int top = surface - 1;
        class_2338 feet = new class_2338(x, top, z);
        client.field_1724 = new class_746(world, x + 0.5, top, z + 0.5);
        class_3610 fluid = world.method_8316(feet);
        class_243 push = fluid.method_15758(world, feet);
        System.out.printf("player in the top block at %d %d %d, %s: push (%.3f, %.3f, %.3f), surface height %.4f, "
                        + "shape top %.4f%n", x, top, z, fluid.method_15772(), push.field_1352, push.field_1351, push.field_1350,
                fluid.method_15763(world, feet),
                fluid.method_17776(world, feet).method_1105(net.minecraft.class_2350.class_2351.field_11052));
        System.out.println("  sounds and particles in 200 ticks: " + effects(200));
    }

    /** Runs the whole client side around (x, z). */
    void run(int x, int z) throws Exception {
        start();
        loadChunks(x, z, 2);
        int surface = server.generator.method_16397(x, z, net.minecraft.class_2902.class_2903.field_13194, world, server.noiseConfig);
        client.field_1724 = new class_746(world, x + 0.5, surface, z + 0.5);
        printFluidRendering(x, z);
        settle();
        printOverlay("after the chunks loaded");
        runWater(x, surface, z);
        if (FabricLoader.getInstance().isModLoaded("iris")) runIris();
        runVolcano(x, z);
    }

    private void runIris() throws InterruptedException {
        Object2IntMap<class_2680> ids = new Object2IntOpenHashMap<>();
        ids.defaultReturnValue(-1);
        for (class_2680 s : class_7923.field_41175.method_10223(class_2960.method_60655("minecraft", "water")).method_9595().method_11662()) {
            ids.put(s, IRIS_WATER_ID);
        }
        WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
        class_2248 riverBlock = class_7923.field_41175.method_10223(class_2960.method_60655("confluence", "river_water"));
        for (boolean on : new boolean[]{true, false}) {
            int reloads = client.field_1769.reloads;
            long draws = class_291.DRAWS.get();
            IrisApi.getInstance().setShaderPackInUse(on);
            frame();
            long aliased = riverBlock.method_9595().method_11662().stream().filter(s -> ids.getInt(s) == IRIS_WATER_ID).count();
            System.out.printf("iris shader pack %s: overlay %d buffers, world renderer reloaded %d, %d river water states "
                            + "map to water's id %d%n", on ? "on" : "off", class_291.LIVE.size(), client.field_1769.reloads - reloads,
                    aliased, IRIS_WATER_ID);
            settle();
            System.out.printf("  frames while %s: %d overlay draws, %d buffers%n", on ? "on" : "off",
                    class_291.DRAWS.get() - draws, class_291.LIVE.size());
        }
    }

    /** The sea bed nearest to the spot where a player standing on it is under water. */
    private class_2338 deepWater(class_2338 spot) {
        int sea = server.generator.method_16398();
        for (int r = 0; r <= 128; r += 4) {
            for (int dz = -r; dz <= r; dz += 4) {
                for (int dx = -r; dx <= r; dx += Math.abs(dz) == r ? 4 : 2 * r) {
                    int bx = spot.method_10263() + dx, bz = spot.method_10260() + dz;
                    int bed = server.generator.method_16397(bx, bz, net.minecraft.class_2902.class_2903.field_13195, world,
                            server.noiseConfig);
                    if (bed <= sea - 3) return new class_2338(bx, bed, bz);
                    if (r == 0) break;
                }
            }
        }
        return spot;
    }

    private void runVolcano(int x, int z) throws InterruptedException {
        for (String target : List.of("confluence:scalding_ocean", "confluence:volcanic_ocean")) {
            var key = net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41236, class_2960.method_60654(target));
            var hit = server.generator.method_12098().method_42310(new class_2338(x, 64, z), 6400, 32, 64,
                    b -> b.method_40225(key), server.noiseConfig.method_42371(), server.world);
            Launcher.printLocated(target, hit, x, z);
            if (hit == null) continue;
            class_2338 spot = deepWater(hit.getFirst());
            loadChunks(spot.method_10263(), spot.method_10260(), 0);
            int heatedBubbles = bubbles(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, 40);
            System.out.printf("volcano effects: %d bubbles in 40 ticks on the sea bed at %d %d %d, submerged %b%n",
                    heatedBubbles, spot.method_10263(), spot.method_10264(), spot.method_10260(), client.field_1724.method_5869());
            int surface = server.generator.method_16397(x, z, net.minecraft.class_2902.class_2903.field_13194, world,
                    server.noiseConfig);
            int dry = bubbles(x + 0.5, surface, z + 0.5, 40);
            System.out.printf("  %d bubbles in 40 ticks standing at %d %d %d%n", dry, x, surface, z);
            return;
        }
    }
}
