package dev.calrovo.confluence.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calrovo.confluence.ConfluenceBlocks;
import dev.calrovo.confluence.hydro.CaveField;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.RiverNetwork;
import dev.calrovo.confluence.hydro.TerrainField;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_1948;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2488;
import net.minecraft.class_2680;
import net.minecraft.class_2771;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2893;
import net.minecraft.class_2902;
import net.minecraft.class_2919;
import net.minecraft.class_2960;
import net.minecraft.class_3233;
import net.minecraft.class_4543;
import net.minecraft.class_4966;
import net.minecraft.class_5138;
import net.minecraft.class_5539;
import net.minecraft.class_5820;
import net.minecraft.class_6673;
import net.minecraft.class_6748;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7138;
import net.minecraft.class_7871;
import net.minecraft.class_7924;

/**
 * Column-based generator: one {@link HydroWorld.ColumnSample} per (x,z) drives height, surface
 * material, and water. Land is filled between {@link #floorY(int)} and the surface.
 */
public class ConfluenceChunkGenerator extends class_2794 {
	/**
	 * Only the biome lookup is serialized. The hydrology model is rebuilt, or loaded from the
	 * cache, on first use.
	 */
	public static final MapCodec<ConfluenceChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			class_6903.method_46636(class_7924.field_41236)
	).apply(instance, ConfluenceChunkGenerator::new));

	private static final int MIN_Y = -64;
	/** Total build height. */
	private static final int HEIGHT = 704;

	private volatile HydroWorld world;
	private final ConfluenceBiomeSource confluenceBiomes;

	/** Column bottom (bedrock y), always ≥64 below the surface so the big caves in {@link CaveField#giant}
	 * open into real caverns instead of being crushed by a surface-tracking floor. Shallow over ridges, full depth by valleys. */
	private static int floorY(int surfaceY) {
		// Examples: surfaceY 128 or lower gives -64, 130 gives -64 + 6/5 = -63, and 228 gives -64
		// + 60 = -4. The division truncates after the multiply.
		return MIN_Y + Math.max(0, (surfaceY - 128) * 3 / 5);
	}

	public ConfluenceChunkGenerator(class_7871<class_1959> biomeLookup) {
		super(new ConfluenceBiomeSource(biomeLookup));
		this.confluenceBiomes = (ConfluenceBiomeSource) method_12098();
	}

	@Override
	protected MapCodec<? extends class_2794> method_28506() {
		return CODEC;
	}

	/**
	 * Lazy double-checked init. The volatile field is read into a local outside the lock and read
	 * again inside it, so only one thread builds the model and later calls take no lock.
	 */
	private HydroWorld world(class_7138 noiseConfig) {
		HydroWorld w = world;
		if (w == null) {
			synchronized (this) {
				w = world;
				if (w == null) {
					// The seed comes from a random keyed on "confluence:world" at 0,0,0, so the
					// same noise config always gives the same seed. This is why the model need not
					// be stored with the generator.
					long seed = noiseConfig.method_41560(class_2960.method_60655("confluence", "world"))
							.method_38418(0, 0, 0).method_43055();
					long t0 = System.nanoTime();
					java.nio.file.Path cacheDir = net.fabricmc.loader.api.FabricLoader.getInstance()
							.getGameDir().resolve("confluence").resolve("hydro-cache");
					w = HydroWorld.create(seed, HydroWorld.DEFAULT_RADIUS, cacheDir);
					dev.calrovo.confluence.Confluence.LOGGER.info("hydro {} {} ms",
							w.loadedFromCache ? "cache" : "build", (System.nanoTime() - t0) / 1_000_000);
					// Set before the volatile field is written, so a thread that reads a non-null
					// world without taking the lock also sees the biome source's copy.
					confluenceBiomes.world = w;
					world = w;
					logLandmarks(w);
					// compact runs last, after the model has been published and logged.
					w.compact(); // release build-time scratch state
				}
			}
		}
		return w;
	}

	/** Diagnostics: logs landmark coordinates for in-world verification. */
	private static void logLandmarks(HydroWorld w) {
		// Only segment points with drainage at least 2,000,000 and level at least 66 qualify. If
		// none does, the log shows 0 0 y0.00.
		double bestRiverD = Double.MAX_VALUE, bx = 0, bz = 0, blvl = 0;
		for (RiverNetwork.Segment seg : w.network.segments) {
			for (int k = 0; k < seg.x.length; k++) {
				if (seg.drainage[k] < 2_000_000f || seg.level[k] < 66f) continue;
				double d = Math.hypot(seg.x[k], seg.z[k]);
				if (d < bestRiverD) { bestRiverD = d; bx = seg.x[k]; bz = seg.z[k]; blvl = seg.level[k]; }
			}
		}
		dev.calrovo.confluence.Confluence.LOGGER.info("dbg river {} {} y{}", (int) bx, (int) bz, String.format("%.2f", blvl));

		// Tallest raw-terrain spot — scan the coarse height grid.
		double peak = 0, px = 0, pz = 0;
		for (int cz = 0; cz < w.grid.n; cz += 2) for (int cx = 0; cx < w.grid.n; cx += 2) {
			double h = w.grid.smoothHeight[cz * w.grid.n + cx];
			if (h > peak) { peak = h; px = w.grid.originX + cx * w.grid.cellSize; pz = w.grid.originZ + cz * w.grid.cellSize; }
		}
		dev.calrovo.confluence.Confluence.LOGGER.info("dbg peak y{} @ {} {}", (int) peak, (int) px, (int) pz);

		// Steep river spans nearest the origin — likely waterfalls (drop ≥3 over ≤14 blocks).
		int falls = 0; double bestFallD = Double.MAX_VALUE, fx = 0, fz = 0, fUp = 0, fDown = 0;
		for (RiverNetwork.Segment seg : w.network.segments) {
			for (int k = 0; k + 1 < seg.x.length; k++) {
				double drop = seg.level[k] - seg.level[k + 1];
				double len = Math.hypot(seg.x[k + 1] - seg.x[k], seg.z[k + 1] - seg.z[k]);
				if (drop >= 3 && len <= 14) {
					falls++;
					double d = Math.hypot(seg.x[k], seg.z[k]);
					if (d < bestFallD) { bestFallD = d; fx = seg.x[k]; fz = seg.z[k]; fUp = seg.level[k]; fDown = seg.level[k + 1]; }
				}
			}
		}
		dev.calrovo.confluence.Confluence.LOGGER.info("dbg falls {} lip {} {} {} {}", falls, (int) fx, (int) fz, (int) fUp, (int) fDown);

		// Nearest cliff cell (≥16-block step between neighbouring coarse-grid corners).
		double bestCliffD = Double.MAX_VALUE, cliffX = 0, cliffZ = 0, cliffH = 0;
		int cliffs = 0;
		// Stopping at n - 1 keeps i + 1 and i + n inside the grid.
		for (int cz = 0; cz < w.grid.n - 1; cz++) for (int cx = 0; cx < w.grid.n - 1; cx++) {
			int i = cz * w.grid.n + cx;
			double dh = Math.max(Math.abs(w.grid.smoothHeight[i] - w.grid.smoothHeight[i + 1]),
					Math.abs(w.grid.smoothHeight[i] - w.grid.smoothHeight[i + w.grid.n]));
			if (dh >= 16) {
				cliffs++;
				double d = Math.hypot(w.grid.originX + cx * w.grid.cellSize, w.grid.originZ + cz * w.grid.cellSize);
				if (d < bestCliffD) {
					bestCliffD = d; cliffX = w.grid.originX + cx * w.grid.cellSize; cliffZ = w.grid.originZ + cz * w.grid.cellSize; cliffH = dh;
				}
			}
		}
		dev.calrovo.confluence.Confluence.LOGGER.info("dbg cliff {} h{} @ {} {}", cliffs, (int) cliffH, (int) cliffX, (int) cliffZ);

		// Nearest cavern mouth: a strong superGate over land above y66.
		double bestSuperD = Double.MAX_VALUE, gx = 0, gz = 0;
		// This takes 385 × 385 samples, one every 64 blocks. The result is logged only when some
		// spot qualifies.
		for (int z = -12288; z <= 12288; z += 64) {
			for (int x = -12288; x <= 12288; x += 64) {
				if (w.caves.superGate(x, z) <= 0.6) continue;
				if (w.terrain.height(x, z) <= 66.0) continue;
				double d = Math.hypot(x, z);
				if (d < bestSuperD) { bestSuperD = d; gx = x; gz = z; }
			}
		}
		if (bestSuperD < Double.MAX_VALUE)
			dev.calrovo.confluence.Confluence.LOGGER.info("dbg cavern {} {}", (int) gx, (int) gz);

		// Nearest volcano, then the most central crater point around it and its lava level.
		double bestVolcD = Double.MAX_VALUE, vx = 0, vz = 0;
		for (int z = -16384; z <= 16384; z += 128) {
			for (int x = -16384; x <= 16384; x += 128) {
				TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
				if (v == null || v.craterLocalR01 > 0.4) continue;
				double d = Math.hypot(x, z);
				if (d < bestVolcD) { bestVolcD = d; vx = x; vz = z; }
			}
		}
		if (bestVolcD < Double.MAX_VALUE) {
			// bestCr starts at 1, so only samples with craterLocalR01 below 1 move the spot. The
			// scan is 65 × 65 at 16-block steps around the coarse hit.
			double bestCr = 1, spotX = vx, spotZ = vz, lavaY = 0;
			for (int dz = -512; dz <= 512; dz += 16) {
				for (int dx = -512; dx <= 512; dx += 16) {
					TerrainField.VolcanoSample v = w.terrain.volcano(vx + dx, vz + dz);
					if (v != null && v.craterLocalR01 < bestCr) {
						bestCr = v.craterLocalR01; spotX = vx + dx; spotZ = vz + dz; lavaY = v.lavaY;
					}
				}
			}
			dev.calrovo.confluence.Confluence.LOGGER.info("dbg volc {} {} lava y{}", (int) spotX, (int) spotZ, (int) lavaY);
		}
	}

	/** Returns the hydrology model, building it on first use. */
	public HydroWorld hydrology(class_7138 noiseConfig) {
		return world(noiseConfig);
	}

	/** Column bottom y (bedrock level). */
	public static int bedrockFloorY(int surfaceY) {
		return floorY(surfaceY);
	}

	// Make sure the hydrology model (and the biome source's view of it) exists before biomes are populated.
	@Override
	public CompletableFuture<class_2791> method_38275(class_7138 noiseConfig, class_6748 blender, class_5138 structureAccessor, class_2791 chunk) {
		world(noiseConfig);
		return super.method_38275(noiseConfig, blender, structureAccessor, chunk);
	}

	@Override
	public CompletableFuture<class_2791> method_12088(class_6748 blender, class_7138 noiseConfig, class_5138 structureAccessor, class_2791 chunk) {
		HydroWorld w = world(noiseConfig);
		class_1923 pos = chunk.method_12004();
		class_2902 oceanFloor = chunk.method_12032(class_2902.class_2903.field_13195);
		class_2902 worldSurface = chunk.method_12032(class_2902.class_2903.field_13194);
		class_2338.class_2339 mpos = new class_2338.class_2339();

		class_2680 stone = class_2246.field_10340.method_9564();
		class_2680 gravel = class_2246.field_10255.method_9564();
		class_2680 sand = class_2246.field_10102.method_9564();
		class_2680 clay = class_2246.field_10460.method_9564();
		class_2680 mud = class_2246.field_37576.method_9564();
		class_2680 dirt = class_2246.field_10566.method_9564();
		class_2680 water = class_2246.field_10382.method_9564();
		class_2680 bedrock = class_2246.field_9987.method_9564();
		class_2680 blackstone = class_2246.field_23869.method_9564();
		class_2680 basalt = class_2246.field_22091.method_9564();
		class_2680 tuff = class_2246.field_27165.method_9564();
		// River surface cells carry height, flow direction and speed; partial lake tops use the
		// same block with a still flow value.
		class_2680 riverWater = ConfluenceBlocks.RIVER_WATER.method_9564();
		// Settlement terrain hook: may adjust surface heights and pave surface blocks.
		dev.calrovo.confluence.api.SettlementTerrainHook settle =
				dev.calrovo.confluence.api.ConfluenceHooks.settlementTerrain();

		// Columns are sampled over the 16×16 chunk plus a one-block ring into the neighbouring
		// chunks, so slopes can be taken at the chunk edges. Index: (lz+1)*18 + (lx+1).
		HydroWorld.ColumnSample[] cols = new HydroWorld.ColumnSample[18 * 18];
		double[] surfaceAdj = new double[18 * 18];
		for (int lz = -1; lz <= 16; lz++) {
			for (int lx = -1; lx <= 16; lx++) {
				int idx = (lz + 1) * 18 + (lx + 1);
				int wx = pos.method_8326() + lx, wz = pos.method_8328() + lz;
				var sample = w.sampleColumn(wx + 0.5, wz + 0.5);
				cols[idx] = sample;
				// The adjusted height drives slope, step detection and the fill. latMaxY below
				// uses the raw surface instead.
				surfaceAdj[idx] = settle.adjustSurface(wx, wz, sample.surface(), sample.hasWater());
			}
		}

		// 3D cave fields sampled on a 4-block lattice (5×5 columns), up to just above the tallest
		// surface in the sampled area, and interpolated per block below.
		CaveField caves = w.caves;
		int latMaxY = MIN_Y;
		for (HydroWorld.ColumnSample c : cols) latMaxY = Math.max(latMaxY, (int) Math.ceil(c.surface()));
		// This leaves four blocks of headroom over the tallest raw surface, capped at 639 like the
		// per-column maxY.
		latMaxY = Math.min(latMaxY + 4, HEIGHT - 65);
		// The two extra cells keep iy + 1 in range up to latMaxY. Example: latMaxY 100 gives (100
		// + 64) / 4 + 2 = 43 cells, covering y -64 to 104.
		final int yCells = (latMaxY - MIN_Y) / 4 + 2;
		double[][] cheeseLat = new double[25][yCells];
		double[][] tubeLat = new double[25][yCells];
		double[][] fineLat = new double[25][yCells];
		boolean anySuper = false; // any chunk corner inside a supercavern region
		// The corners are (0,0), (16,0), (0,16) and (16,16), taken from c's two bits, and the loop
		// stops at the first positive gate. If no corner is positive, every column here gets gi -1
		// and superGate 0.
		for (int c = 0; c < 4 && !anySuper; c++) {
			anySuper = caves.superGate(pos.method_8326() + (c & 1) * 16, pos.method_8328() + (c >> 1) * 16) > 0;
		}
		double[][] giantLat = anySuper ? new double[25][yCells] : null; // giant field only sampled near supercaverns
		// There are five lattice points per axis, at offsets 0, 4, ..., 16. The point at 16 lies
		// in the next chunk, so gx0 + 1 and gz0 + 1 never pass 4 for local coordinates 0 to 15.
		for (int gz = 0; gz < 5; gz++) {
			for (int gx = 0; gx < 5; gx++) {
				double sxw = pos.method_8326() + gx * 4, szw = pos.method_8328() + gz * 4;
				for (int iy = 0; iy < yCells; iy++) {
					double yw = MIN_Y + iy * 4;
					cheeseLat[gz * 5 + gx][iy] = caves.cheese(sxw, yw, szw);
					tubeLat[gz * 5 + gx][iy] = caves.tubes(sxw, yw, szw);
					fineLat[gz * 5 + gx][iy] = caves.tubesFine(sxw, yw, szw);
					if (giantLat != null) giantLat[gz * 5 + gx][iy] = caves.giant(sxw, yw, szw);
				}
			}
		}

		// Per-column cave plan: NONE keeps rock, AIR carves, LAVA fills.
		final byte CAVE_NONE = 0, CAVE_AIR = 1, CAVE_LAVA = 3;
		final byte[] cavePlan = new byte[HEIGHT];
		class_2680 lava = class_2246.field_10164.method_9564();

		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int bx = pos.method_8326() + lx;
				int bz = pos.method_8328() + lz;
				int cIdx = (lz + 1) * 18 + (lx + 1);
				HydroWorld.ColumnSample col = cols[cIdx];
				double sC = surfaceAdj[cIdx];
				// Slope from the adjusted surface of the four neighbours (the ring covers the chunk
				// edges); high slope → exposed-rock caps instead of the biome's top block.
				double slope = Math.max(Math.max(Math.abs(sC - surfaceAdj[(lz + 1) * 18 + lx]),
						Math.abs(sC - surfaceAdj[(lz + 1) * 18 + lx + 2])),
						Math.max(Math.abs(sC - surfaceAdj[lz * 18 + lx + 1]),
								Math.abs(sC - surfaceAdj[(lz + 2) * 18 + lx + 1])));
				var biome = dev.calrovo.confluence.hydro.BiomeClassifier.classify(w, bx + 0.5, bz + 0.5);
				// Above 1.25 the column gets bare rock instead of the biome top, and step slabs
				// are skipped.
				boolean rockySurface = slope > 1.25;
				class_2680 topDefault = surfaceState(biome.topAt(w, bx + 0.5, bz + 0.5));
				class_2680 under = surfaceState(biome.under());

				// 639 is the top buildable y (-64 + 704 - 1), which keeps y - MIN_Y below 704 when
				// indexing cavePlan.
				int maxY = HEIGHT - 65; // keep water/lava clear of the build ceiling
				int surfaceY = Math.min((int) Math.floor(sC), maxY);
				int waterY = Integer.MIN_VALUE;
				class_2680 waterTopState = null;
				class_2680 riverFull = null; // full-height river block just below a partial river top
				if (col.hasWater()) {
					double level = col.waterLevel();
					waterY = Math.min((int) Math.floor(level), maxY);
					double frac = level - waterY;
					// Example: level 70.05 gives waterY 69 with 15 sixteenths, while level 70.4
					// stays at 70 with round(6.4) = 6 sixteenths.
					if (frac < 0.125) { // nearly-dry partial → fall back one full block
						waterY--;
						frac = 0.9375;
					}
					// Quantised top height in sixteenths, clamped to [2,15].
					int sixteenths = Math.clamp((int) Math.round(frac * 16), 2, 15);
					if (col.kind() == HydroWorld.Kind.RIVER) {
						// This gives sixteen sectors of 22.5 degrees. Flow toward +x gives 0, +z
						// gives 4, -x gives 8 and -z gives 12, because floorMod turns -4 into 12.
						int flow = Math.floorMod((int) Math.round(Math.atan2(col.flowZ(), col.flowX()) / (Math.PI / 8.0)), 16);
						waterTopState = riverWater.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.HEIGHT, sixteenths)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.FLOW, flow)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.SPEED, col.speed());
						riverFull = riverWater.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.HEIGHT, 15)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.FLOW, flow)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.SPEED, col.speed());
					} else if (col.kind() == HydroWorld.Kind.LAKE && sixteenths < 15) {
						// Partial lake tops smooth the shoreline; flow 16 marks still water.
						waterTopState = riverWater.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.HEIGHT, sixteenths)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.FLOW, 16)
								.method_11657(dev.calrovo.confluence.fluid.RiverWaterBlock.SPEED, 0);
					}
				}
				// Water reaches at least the surface block.
				boolean submerged = waterY >= surfaceY;
				// Lava pools fill up to the column's lava level.
				int lavaTopY = col.hasLava() ? Math.min((int) Math.floor(col.lavaLevel()), maxY) : Integer.MIN_VALUE;
				int top = Math.max(Math.max(surfaceY, waterY), lavaTopY);
				int floor = floorY(surfaceY);

				// The plan array is shared by all 256 columns of the chunk, so it is cleared for
				// each one.
				java.util.Arrays.fill(cavePlan, CAVE_NONE);
				int ceiling = Math.min(caves.carveCeiling(surfaceY, col.hasWater(), bx + 0.5, bz + 0.5), maxY);
				// Volcanoes suppress caves around their cones.
				var volc = w.terrain.volcano(bx + 0.5, bz + 0.5);
				double volcSuppress = volc == null ? 0 : volc.caveSuppress();
				// Suppressed columns keep only a small fraction of the carving strength.
				double caveAllow = volcSuppress <= 0 ? 1 : Math.pow(1 - volcSuppress, 2) * 0.12;
				double room = caves.roominess(bx + 0.5, bz + 0.5);
				// Bilinear weights of the four bounding lattice columns.
				int gx0 = lx / 4, gz0 = lz / 4;
				// Example: lx 13 gives gx0 3 and lfx 0.25, so the lattice columns at offsets 12
				// and 16 weigh 0.75 and 0.25.
				double lfx = (lx - gx0 * 4) / 4.0, lfz = (lz - gz0 * 4) / 4.0;
				double w00 = (1 - lfx) * (1 - lfz), w10 = lfx * (1 - lfz);
				double w01 = (1 - lfx) * lfz, w11 = lfx * lfz;
				// superGate is only needed when the giant field was sampled.
				double superGate = giantLat != null ? caves.superGate(bx + 0.5, bz + 0.5) : 0;
				double[] ch00 = cheeseLat[gz0 * 5 + gx0], ch10 = cheeseLat[gz0 * 5 + gx0 + 1],
						ch01 = cheeseLat[(gz0 + 1) * 5 + gx0], ch11 = cheeseLat[(gz0 + 1) * 5 + gx0 + 1];
				double[] tb00 = tubeLat[gz0 * 5 + gx0], tb10 = tubeLat[gz0 * 5 + gx0 + 1],
						tb01 = tubeLat[(gz0 + 1) * 5 + gx0], tb11 = tubeLat[(gz0 + 1) * 5 + gx0 + 1];
				double[] fn00 = fineLat[gz0 * 5 + gx0], fn10 = fineLat[gz0 * 5 + gx0 + 1],
						fn01 = fineLat[(gz0 + 1) * 5 + gx0], fn11 = fineLat[(gz0 + 1) * 5 + gx0 + 1];
				double[] gi00 = null, gi10 = null, gi01 = null, gi11 = null;
				if (giantLat != null) {
					gi00 = giantLat[gz0 * 5 + gx0]; gi10 = giantLat[gz0 * 5 + gx0 + 1];
					gi01 = giantLat[(gz0 + 1) * 5 + gx0]; gi11 = giantLat[(gz0 + 1) * 5 + gx0 + 1];
				}
				// Carve from just above the bedrock band up to the carve ceiling.
				for (int y = floor + 5; y <= ceiling; y++) {
					int iy = (y - MIN_Y) / 4;
					double fy = (y - MIN_Y - iy * 4) / 4.0;
					double ch = (ch00[iy] * w00 + ch10[iy] * w10 + ch01[iy] * w01 + ch11[iy] * w11) * (1 - fy)
							+ (ch00[iy + 1] * w00 + ch10[iy + 1] * w10 + ch01[iy + 1] * w01 + ch11[iy + 1] * w11) * fy;
					double tb = (tb00[iy] * w00 + tb10[iy] * w10 + tb01[iy] * w01 + tb11[iy] * w11) * (1 - fy)
							+ (tb00[iy + 1] * w00 + tb10[iy + 1] * w10 + tb01[iy + 1] * w01 + tb11[iy + 1] * w11) * fy;
					double fn = (fn00[iy] * w00 + fn10[iy] * w10 + fn01[iy] * w01 + fn11[iy] * w11) * (1 - fy)
							+ (fn00[iy + 1] * w00 + fn10[iy + 1] * w10 + fn01[iy + 1] * w01 + fn11[iy + 1] * w11) * fy;
					double gi = giantLat == null ? -1 : (gi00[iy] * w00 + gi10[iy] * w10 + gi01[iy] * w01 + gi11[iy] * w11) * (1 - fy)
							+ (gi00[iy + 1] * w00 + gi10[iy + 1] * w10 + gi01[iy + 1] * w01 + gi11[iy + 1] * w11) * fy;
					double dens = CaveField.carveDensity(ch, tb, fn, gi, sC - y, room, superGate);
					boolean carve = dens > 0 && dens * caveAllow > 0.02;
					// Strongly suppressed columns still carve narrow, deep tube remnants.
					if (!carve && volcSuppress > 0.55 && dens > 0.08 && sC - y > 25 && tb < 0.04 && fn < 0.035) carve = true;
					if (carve) cavePlan[y - MIN_Y] = CAVE_AIR;
				}
				// Magma chambers fill with lava.
				if (volc != null && volc.magmaHr > 1) {
					int y0 = Math.max(floor + 5, (int) Math.floor(volc.magmaCy - volc.magmaHh));
					// Chamber lava stays at least 8 blocks under the surface and never rises above
					// the carve ceiling. It overrides carved air in the plan.
					int y1 = Math.min(Math.min(ceiling, surfaceY - 8), (int) Math.ceil(volc.magmaCy + volc.magmaHh));
					for (int y = y0; y <= y1; y++)
						if (volc.inMagmaChamber(bx + 0.5, y + 0.5, bz + 0.5))
							cavePlan[y - MIN_Y] = CAVE_LAVA;
				}
				// Caves at the very bottom of the world (below y-52) fill with lava.
				for (int y = floor + 5; y < Math.min(-52, ceiling + 1); y++) {
					if (cavePlan[y - MIN_Y] != CAVE_NONE) cavePlan[y - MIN_Y] = CAVE_LAVA;
				}

				// Channel/basin bed material overrides the biome surface.
				class_2680 bedState = switch (col.bed()) {
					case HydroWorld.BED_SAND -> sand;
					case HydroWorld.BED_GRAVEL -> gravel;
					case HydroWorld.BED_STONE -> stone;
					case HydroWorld.BED_CLAY -> clay;
					case HydroWorld.BED_MUD -> mud;
					case HydroWorld.BED_DIRT -> dirt;
					default -> null;
				};
				// Badlands keep a deep terracotta skirt, volcanic columns a deeper under layer,
				// everything else three blocks.
				int underDepth = biome.badlands() ? 12 : biome.volcanic() ? 22 : 3;
				// Volcanic columns carry a 48-block shell of basalt speckled with blackstone and tuff.
				int volcanicShell = biome.volcanic() ? 48 : 0;

				for (int y = floor; y <= top; y++) {
					class_2680 state;
					if (y <= floor + 4) {
						// The band has bedrock at floor, then 1 to 4 more bedrock layers picked by
						// a position hash in 0..3, with stoneOrDeepslate above that. Example: hash
						// 0 gives bedrock only at floor and floor + 1, while hash 3 makes all five
						// band blocks bedrock.
						state = y == floor ? bedrock
								: (y > floor + 1 + (((bx * 341873128712L) + (bz * 132897987541L)) & 3) ? stoneOrDeepslate(y, bx, bz) : bedrock);
					} else if (y <= surfaceY) {
						byte cave = cavePlan[y - MIN_Y];
						if (cave == CAVE_AIR) { // carved: leave air
							// Skipping this cell also leaves the heightmaps untouched for it.
							continue;
						} else if (cave == CAVE_LAVA) {
							state = lava;
						} else if (y == surfaceY) {
							if (bedState != null) state = bedState;
							else if (submerged) {
								// cold oceans get gravel floors
								state = biome.volcanic() ? gravel
										: biome == dev.calrovo.confluence.hydro.BiomeClassifier.FROZEN_OCEAN
										|| biome == dev.calrovo.confluence.hydro.BiomeClassifier.DEEP_FROZEN_OCEAN
										|| biome == dev.calrovo.confluence.hydro.BiomeClassifier.COLD_OCEAN
										|| biome == dev.calrovo.confluence.hydro.BiomeClassifier.DEEP_COLD_OCEAN
										? gravel : sand;
							}
							else if (rockySurface) state = biome.badlands()
									? terracottaState(dev.calrovo.confluence.hydro.BiomeClassifier.terracottaBand(y))
									: (biome.volcanic() ? blackstone : stone);
							else {
								state = topDefault;
								// Settlement paving may replace the top block.
								class_2680 paved = settle.surfaceBlock(bx, bz, surfaceY, topDefault);
								if (paved != null) state = paved;
							}
						} else if (y >= surfaceY - underDepth) {
							// Beds extend down through the under-column.
							state = bedState != null
									? switch (col.bed()) {
										case HydroWorld.BED_SAND -> sand;
										case HydroWorld.BED_STONE -> stone;
										case HydroWorld.BED_CLAY -> clay;
										case HydroWorld.BED_MUD -> mud;
										case HydroWorld.BED_DIRT -> dirt;
										default -> gravel;
									}
									: (submerged ? (biome.volcanic() ? gravel : sand)
									: (biome.badlands() ? terracottaState(dev.calrovo.confluence.hydro.BiomeClassifier.terracottaBand(y))
									: (rockySurface ? (biome.volcanic() ? blackstone : stone) : under)));
						} else if (volcanicShell > 0 && y >= surfaceY - volcanicShell) {
							// The volcanic under layer covers surfaceY - 22 to surfaceY - 1, so
							// this shell fills surfaceY - 48 to surfaceY - 23, which is 26 blocks.
							// Other biomes put the under layer at surfaceY - 3 to surfaceY - 1.
							state = volcanicFill(y, bx, bz, basalt, blackstone, tuff);
						} else {
							state = stoneOrDeepslate(y, bx, bz);
						}
					} else if (y <= lavaTopY) {
						// Above the surface, lava comes first, then the partial top at waterY,
						// then for rivers a full block at waterY - 1. The full block appears only
						// when waterY - 1 lies above the surface, because the terrain branch wins
						// at or below it.
						state = lava;
					} else if (y == waterY && waterTopState != null) {
						state = waterTopState;
					} else if (riverFull != null && y == waterY - 1) {
						state = riverFull;
					} else {
						state = water;
					}
					mpos.method_10103(bx, y, bz);
					chunk.method_12010(mpos, state, false);
					oceanFloor.method_12597(lx, y, lz, state);
					worldSurface.method_12597(lx, y, lz, state);
				}
				// Step decoration: dry, gently sloped columns whose fractional surface is below half
				// a block and that sit on a step between neighbours get a bottom slab (or a snow layer).
				double frac = sC - surfaceY;
				if (!submerged && lavaTopY < surfaceY
						&& !rockySurface && frac < 0.5 && slope > 0.25 && slope < 1.35 && surfaceY > MIN_Y + 1) {
					double nW = surfaceAdj[(lz + 1) * 18 + lx], nE = surfaceAdj[(lz + 1) * 18 + lx + 2];
					double nN = surfaceAdj[lz * 18 + lx + 1], nS = surfaceAdj[(lz + 2) * 18 + lx + 1];
					boolean onStep = (int) Math.floor(nW) != surfaceY || (int) Math.floor(nE) != surfaceY
							|| (int) Math.floor(nN) != surfaceY || (int) Math.floor(nS) != surfaceY;
					if (onStep) {
						mpos.method_10103(bx, surfaceY, bz);
						// This reads back the block just placed, so the slab matches the final
						// top, including any settlement paving.
						class_2680 surfaceBlock = chunk.method_8320(mpos);
						class_2680 slab;
						if (surfaceBlock.method_27852(class_2246.field_10491)) // snow steps become half-height snow layers
							slab = class_2246.field_10477.method_9564().method_11657(class_2488.field_11518, 4);
						else slab = slabFor(surfaceBlock);
						if (slab != null) {
							chunk.method_12010(mpos, slab, false);
							oceanFloor.method_12597(lx, surfaceY, lz, slab);
							worldSurface.method_12597(lx, surfaceY, lz, slab);
							// The slab exposes the block beneath: strip turf one down.
							if (surfaceY - 1 >= MIN_Y) {
								mpos.method_10103(bx, surfaceY - 1, bz);
								class_2680 below = chunk.method_8320(mpos);
								// Exposed turf is swapped for the biome's under block.
								if (isTurf(below)) chunk.method_12010(mpos, under, false);
							}
						}
					}
				}
			}
		}
		return CompletableFuture.completedFuture(chunk);
	}

	private static boolean isTurf(class_2680 state) {
		return state.method_27852(class_2246.field_10219) || state.method_27852(class_2246.field_10402) || state.method_27852(class_2246.field_10520);
	}

	/** Slab variant of an exposed stair-step top, or null to keep the smooth block. */
	private static class_2680 slabFor(class_2680 full) {
		class_2482 fam = dev.calrovo.confluence.block.TerrainSlabs.forBlock(full.method_26204());
		if (fam != null) return fam.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_10340) || full.method_27852(class_2246.field_10115)
				|| full.method_27852(class_2246.field_10508) || full.method_27852(class_2246.field_10474)
				|| full.method_27852(class_2246.field_10360))
			return class_2246.field_10454.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_28888) || full.method_27852(class_2246.field_29031))
			return class_2246.field_28890.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_9979) || full.method_27852(class_2246.field_10467))
			return class_2246.field_10007.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_10344) || full.method_27852(class_2246.field_10483)
				|| full.method_27852(class_2246.field_10415) || full.method_27852(class_2246.field_10184)
				|| full.method_27852(class_2246.field_10328) || full.method_27852(class_2246.field_10123)
				|| full.method_27852(class_2246.field_10611) || full.method_27852(class_2246.field_10143))
			return class_2246.field_10624.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_23869) || full.method_27852(class_2246.field_23873)
				|| full.method_27852(class_2246.field_22091) || full.method_27852(class_2246.field_29032)
				|| full.method_27852(class_2246.field_23151) || full.method_27852(class_2246.field_10515)
				|| full.method_27852(class_2246.field_10540))
			return class_2246.field_23872.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_27165) || full.method_27852(class_2246.field_47030))
			return class_2246.field_47027.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		if (full.method_27852(class_2246.field_10255) || full.method_27852(class_2246.field_10445))
			return class_2246.field_10351.method_9564().method_11657(class_2482.field_11501, class_2771.field_12681);
		return null;
	}

	private static class_2680 stoneOrDeepslate(int y, int bx, int bz) {
		if (y >= 8) return class_2246.field_10340.method_9564();
		if (y < 0) return class_2246.field_28888.method_9564();
		long k = bx * -7046029254386353131L ^ y * -2960836687051489901L ^ bz * -4417276706812531889L;
		k = (k ^ (k >>> 33)) * -49064778989728563L;
		k ^= k >>> 33;
		// Between y 0 and 7, the y ≥ 8 block is chosen with chance y/8. At y 0 it never wins, at y
		// 4 it wins when the low byte is under 128, and at y 7 it wins 224 times in 256. The
		// choice is fixed per position.
		return (k & 255) < y * 32 ? class_2246.field_10340.method_9564() : class_2246.field_28888.method_9564();
	}

	/** Volcanic under-column filling: mostly basalt, with pockets of blackstone and tuff. */
	private static class_2680 volcanicFill(int y, int bx, int bz, class_2680 basalt, class_2680 blackstone, class_2680 tuff) {
		long k = bx * -7046029254386353131L ^ y * -2960836687051489901L ^ bz * -4417276706812531889L;
		k = (k ^ (k >>> 33)) * -49064778989728563L;
		k ^= k >>> 33;
		int r = (int) (k & 255);
		// The low byte decides the block: 40 of 256 values give blackstone, 30 give tuff and the
		// other 186 give basalt. The same position always gets the same block.
		return r < 40 ? blackstone : r < 70 ? tuff : basalt;
	}

	/** Block for a surface/under material. */
	private static class_2680 surfaceState(dev.calrovo.confluence.hydro.BiomeClassifier.Surface s) {
		return switch (s) {
			case MOSS -> class_2246.field_28681.method_9564();
			case PODZOL -> class_2246.field_10520.method_9564();
			case COARSE_DIRT -> class_2246.field_10253.method_9564();
			case SALT -> class_2246.field_27114.method_9564();
			case PEAT -> class_2246.field_28685.method_9564();
			case GRASS -> class_2246.field_10219.method_9564();
			case DIRT -> class_2246.field_10566.method_9564();
			case SAND -> class_2246.field_10102.method_9564();
			case RED_SAND -> class_2246.field_10534.method_9564();
			case TERRACOTTA -> class_2246.field_10415.method_9564();
			case GRAVEL -> class_2246.field_10255.method_9564();
			case STONE -> class_2246.field_10340.method_9564();
			case SNOW -> class_2246.field_10491.method_9564();
			case MUD -> class_2246.field_37576.method_9564();
			case MYCELIUM -> class_2246.field_10402.method_9564();
			case ANDESITE -> class_2246.field_10115.method_9564();
			case GRANITE -> class_2246.field_10474.method_9564();
			case COBBLESTONE -> class_2246.field_10445.method_9564();
			case DIORITE -> class_2246.field_10508.method_9564();
			case BASALT -> class_2246.field_22091.method_9564();
			case BLACKSTONE -> class_2246.field_23869.method_9564();
			case TUFF -> class_2246.field_27165.method_9564();
			case NETHERRACK -> class_2246.field_10515.method_9564();
			case MAGMA -> class_2246.field_10092.method_9564();
			case OBSIDIAN -> class_2246.field_10540.method_9564();
		};
	}

	private static class_2680 terracottaState(int band) {
		return switch (band) {
			case 1 -> class_2246.field_10184.method_9564();
			case 2 -> class_2246.field_10328.method_9564();
			case 3 -> class_2246.field_10123.method_9564();
			case 4 -> class_2246.field_10611.method_9564();
			case 5 -> class_2246.field_10143.method_9564();
			default -> class_2246.field_10415.method_9564();
		};
	}

	@Override
	public void method_12108(class_3233 chunkRegion, long seed, class_7138 noiseConfig, class_4543 biomeAccess, class_5138 structureAccessor, class_2791 chunk, class_2893.class_2894 carverStep) {
	}

	@Override
	public void method_12110(class_3233 region, class_5138 structures, class_7138 noiseConfig, class_2791 chunk) {
	}

	@Override
	public void method_12107(class_3233 region) {
		class_1923 pos = region.method_33561();
		class_6880<class_1959> biome = region.method_23753(pos.method_8323().method_33096(region.method_31600() - 1));
		class_2919 random = new class_2919(new class_5820(class_6673.method_39001()));
		random.method_12661(region.method_8412(), pos.method_8326(), pos.method_8328());
		class_1948.method_8661(region, biome, pos, random);
	}

	@Override
	public int method_16397(int x, int z, class_2902.class_2903 heightmap, class_5539 world, class_7138 noiseConfig) {
		HydroWorld.ColumnSample col = world(noiseConfig).sampleColumn(x + 0.5, z + 0.5);
		double s = dev.calrovo.confluence.api.ConfluenceHooks.settlementTerrain()
				.adjustSurface(x, z, col.surface(), col.hasWater());
		int surfaceY = (int) Math.floor(s);
		// This returns the first y above the column. The two ocean-floor heightmap types use only
		// the settlement-adjusted surface, and the rest also count water. Example: surface 62.7
		// under water 64.3 gives 63 for the first kind and 65 for the rest. The top water block is
		// found as method_12088 places it: a level less than 0.125 above a whole block ends one
		// block lower.
		if (heightmap == class_2902.class_2903.field_13195 || heightmap == class_2902.class_2903.field_13200) {
			return surfaceY + 1;
		}
		return Math.max(surfaceY, col.hasWater() ? (int) Math.floor(col.waterLevel() - 0.125) : surfaceY) + 1;
	}

	@Override
	public class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig) {
		// This uses the raw surface, with no settlement adjustment and no caves. The column is
		// empty below floorY, one fill block up to the surface, water up to the level and empty
		// above. Index i is y - MIN_Y.
		HydroWorld.ColumnSample col = world(noiseConfig).sampleColumn(x + 0.5, z + 0.5);
		int surfaceY = (int) Math.floor(col.surface());
		int waterY = col.hasWater() ? (int) Math.floor(col.waterLevel() - 0.125) : Integer.MIN_VALUE;
		int floor = floorY(surfaceY);

		class_2680[] states = new class_2680[HEIGHT];
		for (int i = 0; i < HEIGHT; i++) {
			int y = MIN_Y + i;
			if (y < floor) {
				states[i] = class_2246.field_10124.method_9564();
			} else if (y <= surfaceY) {
				states[i] = class_2246.field_10340.method_9564();
			} else if (y <= waterY) {
				states[i] = class_2246.field_10382.method_9564();
			} else {
				states[i] = class_2246.field_10124.method_9564();
			}
		}
		return new class_4966(MIN_Y, states);
	}

	@Override
	public void method_40450(List<String> text, class_7138 noiseConfig, class_2338 pos) {
		HydroWorld.ColumnSample col = world(noiseConfig).sampleColumn(pos.method_10263() + 0.5, pos.method_10260() + 0.5);
		text.add("Confluence: " + col.kind() + " surface=" + String.format("%.1f", col.surface())
				+ (col.hasWater() ? " water=" + String.format("%.1f", col.waterLevel()) : ""));
	}

	@Override
	public int method_33730() {
		return MIN_Y;
	}

	@Override
	public int method_12104() {
		return HEIGHT;
	}

	@Override
	public int method_16398() {
		return 63;
	}

	@Override
	public int method_12100(class_5539 world) {
		return 80;
	}
}
