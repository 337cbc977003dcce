package dev.calrovo.confluence.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calrovo.confluence.Confluence;
import dev.calrovo.confluence.hydro.BiomeClassifier;
import dev.calrovo.confluence.hydro.HydroWorld;
import dev.calrovo.confluence.hydro.TerrainField;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_1972;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4538;
import net.minecraft.class_5321;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7871;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * The biome layer of the overworld, derived from the hydrology field. {@link #method_38109} classifies each
 * column on the biome grid with {@link BiomeClassifier} and maps the result to a vanilla or Confluence biome;
 * cave biomes are answered below the surface from the cave fields.
 */
public class ConfluenceBiomeSource extends class_1966 {
	public static final MapCodec<ConfluenceBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance ->
			instance.group(class_6903.method_46636(class_7924.field_41236))
					.apply(instance, ConfluenceBiomeSource::new)
	);

	private final Map<BiomeClassifier, class_6880<class_1959>> biomes = new EnumMap<>(BiomeClassifier.class);
	private final class_6880<class_1959> fallback;

	/** Per-column cache of the surface biome and the fields the cave biomes need; keyed "x&lt;&lt;32 ^ low32(z)". */
	private record ColumnInfo(class_6880<class_1959> surface, int surfaceY, double karst, double table, double deep) {}
	private final ConcurrentHashMap<Long, ColumnInfo> columnCache = new ConcurrentHashMap<>();
	/**
	 * This is volatile so a world set by one thread is seen by the generation threads reading it
	 * in method_38109.
	 */
	volatile HydroWorld world;

	/** The sample callback for the ring scan: world column to surface ordinal, or -1 for "not a target". */
	@FunctionalInterface
	private interface ColumnTest {
		int test(int x, int z);
	}

	public ConfluenceBiomeSource(class_7871<class_1959> lookup) {
		biomes.put(BiomeClassifier.RIVER, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("river"))));
		biomes.put(BiomeClassifier.LAKE, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("lake"))));
		biomes.put(BiomeClassifier.DEEP_OCEAN, lookup.method_46747(class_1972.field_9446));
		biomes.put(BiomeClassifier.OCEAN, lookup.method_46747(class_1972.field_9423));
		biomes.put(BiomeClassifier.DEEP_FROZEN_OCEAN, lookup.method_46747(class_1972.field_9418));
		biomes.put(BiomeClassifier.FROZEN_OCEAN, lookup.method_46747(class_1972.field_9435));
		biomes.put(BiomeClassifier.DEEP_COLD_OCEAN, lookup.method_46747(class_1972.field_9470));
		biomes.put(BiomeClassifier.COLD_OCEAN, lookup.method_46747(class_1972.field_9467));
		biomes.put(BiomeClassifier.DEEP_LUKEWARM_OCEAN, lookup.method_46747(class_1972.field_9439));
		biomes.put(BiomeClassifier.LUKEWARM_OCEAN, lookup.method_46747(class_1972.field_9441));
		biomes.put(BiomeClassifier.WARM_OCEAN, lookup.method_46747(class_1972.field_9408));
		biomes.put(BiomeClassifier.VOLCANIC_OCEAN, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("volcanic_ocean"))));
		biomes.put(BiomeClassifier.SCALDING_OCEAN, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("scalding_ocean"))));
		biomes.put(BiomeClassifier.MUSHROOM_FIELDS, lookup.method_46747(class_1972.field_9462));
		biomes.put(BiomeClassifier.BEACH, lookup.method_46747(class_1972.field_9434));
		biomes.put(BiomeClassifier.SNOWY_BEACH, lookup.method_46747(class_1972.field_9478));
		biomes.put(BiomeClassifier.STONY_SHORE, lookup.method_46747(class_1972.field_9419));
		biomes.put(BiomeClassifier.PLAINS, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("plains"))));
		
		// Landform biomes
		for (Object[] e : new Object[][]{
				{BiomeClassifier.REDROCK_DESERT, "redrock_desert"}, {BiomeClassifier.DUNE_SEA, "dune_sea"},
				{BiomeClassifier.SALT_FLAT, "salt_flat"}, {BiomeClassifier.SCRUBLAND, "scrubland"},
				{BiomeClassifier.STEPPE, "steppe"}, {BiomeClassifier.MOORLAND, "moorland"},
				{BiomeClassifier.MUSKEG, "muskeg"}, {BiomeClassifier.CLOUD_FOREST, "cloud_forest"},
				{BiomeClassifier.ALPINE_TUNDRA, "alpine_tundra"}, {BiomeClassifier.CALDERA_WOODS, "caldera_woods"}
		}) {
			// Each row must pair a BiomeClassifier with its id string, or these casts fail at
			// construction.
			biomes.put((BiomeClassifier) e[0], lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id((String) e[1]))));
		}
		
		// Volcanic fields
		biomes.put(BiomeClassifier.VOLCANO, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("volcano"))));
		biomes.put(BiomeClassifier.LAVA_FIELDS, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("lava_fields"))));
		biomes.put(BiomeClassifier.VOLCANIC_WASTES, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("volcanic_wastes"))));
		biomes.put(BiomeClassifier.DORMANT_VOLCANO, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("dormant_volcano"))));
		biomes.put(BiomeClassifier.SCORED_LANDS, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("scored_lands"))));
		biomes.put(BiomeClassifier.ASHEN_MEADOW, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("ashen_meadow"))));
		// temperate and tropical
		biomes.put(BiomeClassifier.SUNFLOWER_PLAINS, lookup.method_46747(class_1972.field_9455));
		biomes.put(BiomeClassifier.FOREST, lookup.method_46747(class_1972.field_9409));
		biomes.put(BiomeClassifier.FLOWER_FOREST, lookup.method_46747(class_1972.field_9414));
		biomes.put(BiomeClassifier.BIRCH_FOREST, lookup.method_46747(class_1972.field_9412));
		biomes.put(BiomeClassifier.OLD_GROWTH_BIRCH_FOREST, lookup.method_46747(class_1972.field_35112));
		biomes.put(BiomeClassifier.DARK_FOREST, lookup.method_46747(class_1972.field_9475));
		biomes.put(BiomeClassifier.SWAMP, lookup.method_46747(class_1972.field_9471));
		biomes.put(BiomeClassifier.MANGROVE_SWAMP, lookup.method_46747(class_1972.field_38748));
		biomes.put(BiomeClassifier.JUNGLE, lookup.method_46747(class_1972.field_9417));
		biomes.put(BiomeClassifier.SPARSE_JUNGLE, lookup.method_46747(class_1972.field_35118));
		biomes.put(BiomeClassifier.BAMBOO_JUNGLE, lookup.method_46747(class_1972.field_9440));
		biomes.put(BiomeClassifier.SAVANNA, lookup.method_46747(class_1972.field_9449));
		biomes.put(BiomeClassifier.SAVANNA_PLATEAU, lookup.method_46747(class_1972.field_9430));
		biomes.put(BiomeClassifier.WINDSWEPT_SAVANNA, lookup.method_46747(class_1972.field_35114));
		// arid
		biomes.put(BiomeClassifier.DESERT, lookup.method_46747(class_1972.field_9424));
		biomes.put(BiomeClassifier.BADLANDS, lookup.method_46747(class_1972.field_9415));
		biomes.put(BiomeClassifier.WOODED_BADLANDS, lookup.method_46747(class_1972.field_35110));
		biomes.put(BiomeClassifier.ERODED_BADLANDS, lookup.method_46747(class_1972.field_9443));
		// cold and upland
		biomes.put(BiomeClassifier.TAIGA, lookup.method_46747(class_1972.field_9420));
		biomes.put(BiomeClassifier.OLD_GROWTH_PINE_TAIGA, lookup.method_46747(class_1972.field_35119));
		biomes.put(BiomeClassifier.OLD_GROWTH_SPRUCE_TAIGA, lookup.method_46747(class_1972.field_35113));
		biomes.put(BiomeClassifier.SNOWY_PLAINS, lookup.method_46747(class_1972.field_35117));
		biomes.put(BiomeClassifier.SNOWY_TAIGA, lookup.method_46747(class_1972.field_9454));
		biomes.put(BiomeClassifier.ICE_SPIKES, lookup.method_46747(class_1972.field_9453));
		biomes.put(BiomeClassifier.MEADOW, lookup.method_46747(class_1972.field_34470));
		biomes.put(BiomeClassifier.HIGHLANDS, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("highlands"))));
		biomes.put(BiomeClassifier.CHERRY_GROVE, lookup.method_46747(class_1972.field_42720));
		// mountains
		biomes.put(BiomeClassifier.WINDSWEPT_HILLS, lookup.method_46747(class_5321.method_29179(class_7924.field_41236, Confluence.id("windswept_hills"))));
		biomes.put(BiomeClassifier.WINDSWEPT_FOREST, lookup.method_46747(class_1972.field_35120));
		biomes.put(BiomeClassifier.WINDSWEPT_GRAVELLY_HILLS, lookup.method_46747(class_1972.field_35111));
		biomes.put(BiomeClassifier.GROVE, lookup.method_46747(class_1972.field_34471));
		biomes.put(BiomeClassifier.SNOWY_SLOPES, lookup.method_46747(class_1972.field_34472));
		biomes.put(BiomeClassifier.STONY_PEAKS, lookup.method_46747(class_1972.field_34475));
		biomes.put(BiomeClassifier.JAGGED_PEAKS, lookup.method_46747(class_1972.field_34474));
		biomes.put(BiomeClassifier.FROZEN_PEAKS, lookup.method_46747(class_1972.field_35115));
		// cave biomes
		biomes.put(BiomeClassifier.DRIPSTONE_CAVES, lookup.method_46747(class_1972.field_28107));
		biomes.put(BiomeClassifier.LUSH_CAVES, lookup.method_46747(class_1972.field_29218));
		biomes.put(BiomeClassifier.DEEP_DARK, lookup.method_46747(class_1972.field_37543));
		
		// Every BiomeClassifier constant must have a mapping. A constant added without a put fails
		// here, at construction, rather than at generation time.
		for (BiomeClassifier b : BiomeClassifier.values()) {
			if (!biomes.containsKey(b)) throw new IllegalStateException("BiomeClassifier." + b + " has no vanilla biome mapping");
		}
		// Plains serves as the answer both while the hydrology world is unset and when a column's
		// mapping is missing.
		fallback = biomes.get(BiomeClassifier.PLAINS);
	}

	protected MapCodec<? extends class_1966> method_28442() {
		return CODEC;
	}

	protected Stream<class_6880<class_1959>> method_49494() {
		// distinct() keeps a holder shared by several classifier values from being listed twice.
		return biomes.values().stream().distinct();
	}

	// ---- biome locate: scans the hydrology classifier directly instead of vanilla's noise search ----

	/** Confluence's own biomes; a search for any of them widens the radius. */
	private static final Set<BiomeClassifier> CUSTOM = EnumSet.of(BiomeClassifier.RIVER, BiomeClassifier.LAKE,
			BiomeClassifier.PLAINS, BiomeClassifier.VOLCANO, BiomeClassifier.LAVA_FIELDS,
			BiomeClassifier.VOLCANIC_WASTES, BiomeClassifier.DORMANT_VOLCANO, BiomeClassifier.SCORED_LANDS,
			BiomeClassifier.ASHEN_MEADOW, BiomeClassifier.VOLCANIC_OCEAN, BiomeClassifier.SCALDING_OCEAN);

	/** Rare biomes that may lie beyond the requested radius, so a search for them widens it as well. */
	private static final Set<BiomeClassifier> SPARSE = EnumSet.of(BiomeClassifier.VOLCANO,
			BiomeClassifier.LAVA_FIELDS, BiomeClassifier.VOLCANIC_WASTES,
			BiomeClassifier.DORMANT_VOLCANO, BiomeClassifier.SCORED_LANDS, BiomeClassifier.ASHEN_MEADOW,
			BiomeClassifier.VOLCANIC_OCEAN, BiomeClassifier.SCALDING_OCEAN, BiomeClassifier.MUSHROOM_FIELDS,
			BiomeClassifier.ICE_SPIKES, BiomeClassifier.CHERRY_GROVE, BiomeClassifier.BAMBOO_JUNGLE,
			BiomeClassifier.ERODED_BADLANDS);

	/**
	 * The best target column among the ring positions of row {@code i} around (ox,oz) at Chebyshev radius
	 * {@code r = k*step}: the top/bottom edges at x offset {@code i*step}, plus the left/right edges at the
	 * same z offset except on the corner rows, which the top/bottom edges already cover. Returns null when
	 * none of them is a target.
	 */
	@Nullable
	private static long[] ringRowBest(ColumnTest test, int ox, int oz, int k, int r, int step, int i) {
		int off = i * step;
		// On the corner rows (i = ±k), the left and right edge points would be the corners that
		// the top and bottom edges already sampled. Only two sides are tested there, so no column
		// is counted twice.
		int sides = (i != -k && i != k) ? 4 : 2;
		long[] best = null;
		for (int side = 0; side < sides; side++) {
			int x = switch (side) { case 0, 1 -> ox + off; case 2 -> ox - r; default -> ox + r; };
			int z = switch (side) { case 0 -> oz - r; case 1 -> oz + r; default -> oz + off; };
			int ord = test.test(x, z);
			if (ord < 0) continue;
			long dx = x - ox, dz = z - oz;
			// Candidate layout is {x, z, surface ordinal, squared distance from the origin}.
			// ringSweep and its callers index it by these positions.
			long[] cand = {x, z, ord, dx * dx + dz * dz};
			if (best == null || RING_ORDER.compare(cand, best) < 0) best = cand;
		}
		return best;
	}
	/** the candidate order: squared distance ascending, then x, then z -- so a parallel ring picks the same
	 *  column as a serial one. */
	private static final Comparator<long[]> RING_ORDER = Comparator.comparingLong((long[] p) -> p[3])
			.thenComparingLong(p -> p[0])
			.thenComparingLong(p -> p[1]);

	/**
	 * Walks square rings outward from ring {@code from/step} to ring {@code to/step}, stopping once a ring's
	 * minimum distance can no longer beat the best hit. Returns {x, z, surface ordinal, squared distance} or
	 * null when nothing matched.
	 */
	@Nullable
	private static long[] ringSweep(ColumnTest test, int ox, int oz, int from, int to, int step) {
		// Integer division rounds the bounds down to whole rings. A sweep starting at radius can
		// therefore revisit columns that the inner scan already covered.
		int firstRing = from / step;
		int lastRing = to / step;
		long bestD = Long.MAX_VALUE;
		long[] best = null;
		for (int k = firstRing; k <= lastRing; k++) {
			long ringMin = (long) k * step;
			// Ring k's nearest point lies k*step from the origin, but a hit on an earlier ring may
			// sit at a corner, up to about 1.41 times its radius. Outer rings are therefore still
			// scanned until even their nearest point is farther than the best hit.
			if (best != null && ringMin * ringMin > bestD) break;
			int r = k * step;
			if (k == 0) {
				int ord = test.test(ox, oz);
				// Ring 0 is the origin column alone. A hit there has distance 0 and cannot be
				// beaten, so the sweep returns at once.
				if (ord >= 0) return new long[]{ox, oz, ord, 0};
				continue;
			}
			int fk = k, fr = r;
			IntStream rows = IntStream.rangeClosed(-k, k);
			// only large rings are worth splitting across threads
			if (k >= 24) rows = rows.parallel();
			long[] ringBest = rows.mapToObj(i -> ringRowBest(test, ox, oz, fk, fr, step, i))
					.filter(Objects::nonNull).min(RING_ORDER).orElse(null);
			// The comparison is strict, so an equally distant hit on a later ring never replaces
			// an earlier one.
			if (ringBest != null && ringBest[3] < bestD) {
				bestD = ringBest[3];
				best = ringBest;
			}
		}
		return best;
	}

	/** The ring sweep over the surface classifier, matching any column whose biome is in {@code targets}. */
	@Nullable
	private static long[] ringScan(HydroWorld w, Set<BiomeClassifier> targets, int ox, int oz, int from, int to, int step) {
		return ringSweep((x, z) -> {
			BiomeClassifier c = BiomeClassifier.mixTrees(w, x, z, BiomeClassifier.classify(w, x, z));
			return targets.contains(c) ? c.ordinal() : -1;
		}, ox, oz, from, to, step);
	}

	/** Biomes that only occur below the surface. */
	private static final Set<BiomeClassifier> CAVE_ONLY = EnumSet.of(BiomeClassifier.DRIPSTONE_CAVES,
			BiomeClassifier.LUSH_CAVES, BiomeClassifier.DEEP_DARK);

	@Nullable
	@Override
	public Pair<class_2338, class_6880<class_1959>> method_42310(class_2338 origin, int radius, int horizontalBlockCheckInterval, int verticalBlockCheckInterval, Predicate<class_6880<class_1959>> predicate, class_6544.class_6552 noiseSampler, class_4538 worldView) {
		HydroWorld w = ensureWorld(worldView);
		EnumSet<BiomeClassifier> targets = EnumSet.noneOf(BiomeClassifier.class);
		// Targets are the classifier values whose mapped holder passes the predicate. A holder
		// shared by several values adds all of them.
		for (var e : biomes.entrySet()) if (predicate.test(e.getValue())) targets.add(e.getKey());
		if (targets.isEmpty()) return null;
		// cave-only targets have no surface column to return -- hand them to vanilla's 3D search
		if (CAVE_ONLY.containsAll(targets)) {
			return super.method_42310(origin, radius, horizontalBlockCheckInterval, verticalBlockCheckInterval, predicate, noiseSampler, worldView);
		}
		targets.removeAll(CAVE_ONLY);
		// Without a hydrology world, such as a non-server view or a different generator, the
		// vanilla search is used.
		if (w == null) return super.method_42310(origin, radius, horizontalBlockCheckInterval, verticalBlockCheckInterval, predicate, noiseSampler, worldView);
		boolean widen = targets.stream().anyMatch(c -> CUSTOM.contains(c) || SPARSE.contains(c));
		// Widened searches reach at least 49152 blocks whatever radius was requested.
		int searchR = widen ? Math.max(radius, HydroWorld.DEFAULT_RADIUS) : radius;
		// never probe finer than 32 blocks
		final int step = Math.max(32, horizontalBlockCheckInterval);
		// targets cannot be empty here, because a set made only of cave biomes has already
		// returned.
		boolean onlyVolcanic = !targets.isEmpty() && targets.stream().allMatch(c ->
				c == BiomeClassifier.VOLCANO || c == BiomeClassifier.LAVA_FIELDS ||
				c == BiomeClassifier.VOLCANIC_WASTES || c == BiomeClassifier.DORMANT_VOLCANO ||
				c == BiomeClassifier.SCORED_LANDS || c == BiomeClassifier.ASHEN_MEADOW ||
				c == BiomeClassifier.VOLCANIC_OCEAN || c == BiomeClassifier.SCALDING_OCEAN);
		if (onlyVolcanic) {
			// If the volcano-field sweep finds nothing, the general classifier scan below still
			// runs.
			Pair<class_2338, class_6880<class_1959>> vr = locateVolcanic(w, origin, searchR, targets);
			if (vr != null) return vr;
		}
		// scan the requested radius first, then, for widened searches, continue outward at a coarser step
		int ox = origin.method_10263(), oz = origin.method_10260();
		long[] hit = ringScan(w, targets, ox, oz, 0, Math.min(searchR, radius), step);
		// Beyond the requested radius the probe spacing is four times coarser, for example 128
		// blocks when step is 32.
		if (hit == null && searchR > radius) hit = ringScan(w, targets, ox, oz, radius, searchR, step * 4);
		double bestD = Double.MAX_VALUE;
		int bestX = 0, bestZ = 0; BiomeClassifier bestC = null;
		if (hit != null) {
			bestX = (int) hit[0]; bestZ = (int) hit[1]; bestC = BiomeClassifier.values()[(int) hit[2]]; bestD = hit[3];
		}
		if (bestC == null) {
			// A widened search that found nothing has already covered its full radius, so it
			// returns null rather than repeating the search in vanilla.
			if (widen) return null; // the ring sweep already covered the widened radius
			return super.method_42310(origin, radius, horizontalBlockCheckInterval, verticalBlockCheckInterval, predicate, noiseSampler, worldView);
		}
		// refine around the winner toward the nearest matching column
		int refine = Math.max(4, step / 4);
		int rx = bestX, rz = bestZ; BiomeClassifier rc = bestC; double rd = bestD;
		for (int dz = -step; dz <= step; dz += refine) for (int dx = -step; dx <= step; dx += refine) {
			int x = bestX + dx, z = bestZ + dz;
			BiomeClassifier c = BiomeClassifier.mixTrees(w, x, z, BiomeClassifier.classify(w, x, z));
			if (targets.contains(c)) { double d = (double) (x - ox) * (x - ox) + (double) (z - oz) * (z - oz); if (d < rd) { rd = d; rx = x; rz = z; rc = c; } }
		}
		int y = surfaceY(w, rx, rz);
		return Pair.of(new class_2338(rx, y, rz), biomes.get(rc));
	}

	@Nullable private HydroWorld ensureWorld(class_4538 worldView) {
		HydroWorld w = world;
		if (w != null) return w;
		// The world is cached only on success. An exception leaves world null, so the lookup is
		// retried on the next locate.
		if (worldView instanceof class_3218 sw && sw.method_14178().method_12129() instanceof ConfluenceChunkGenerator gen) {
			try { w = gen.hydrology(sw.method_14178().method_41248()); world = w; return w; } catch (Exception e) { return null; }
		}
		return null;
	}
	/** the surface y of a column, never below sea level (63). */
	private static int surfaceY(HydroWorld w, int x, int z) { return Math.max(63, (int) Math.floor(w.terrain.height(x, z)) + 1); }

	/**
	 * Targeted search for volcanic biomes: sweeps the volcano field directly, then refines the hit -- to the
	 * crater centre for volcano cores, or to the nearest matching column otherwise.
	 */
	@Nullable
	private Pair<class_2338, class_6880<class_1959>> locateVolcanic(HydroWorld w, class_2338 origin, int searchR, Set<BiomeClassifier> targets) {
		int ox = origin.method_10263(), oz = origin.method_10260();
		// The volcano-field sweep always uses 48-block rings, independent of the requested check
		// interval.
		int step = 48;
		long[] hit = ringSweep((x, z) -> {
			TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
			if (v == null) return -1;
			BiomeClassifier c = volcanicKind(w, x, z, v);
			return c != null && targets.contains(c) ? c.ordinal() : -1;
		}, ox, oz, 0, searchR, step);
		if (hit == null) return null;
		int bestX = (int) hit[0], bestZ = (int) hit[1];
		BiomeClassifier bestC = BiomeClassifier.values()[(int) hit[2]];
		if (bestC == BiomeClassifier.VOLCANO || bestC == BiomeClassifier.DORMANT_VOLCANO) {
			// volcano core: move to the sample closest to the crater centre
			double bestCr = 1.0; int sx = bestX, sz = bestZ;
			for (int dz = -320; dz <= 320; dz += 8) for (int dx = -320; dx <= 320; dx += 8) {
				TerrainField.VolcanoSample v = w.terrain.volcano(bestX + dx, bestZ + dz);
				if (v == null) continue;
				BiomeClassifier k = volcanicKind(w, bestX + dx, bestZ + dz, v);
				if (v.craterLocalR01 < bestCr && (k == BiomeClassifier.VOLCANO || k == BiomeClassifier.DORMANT_VOLCANO)) {
					bestCr = v.craterLocalR01; sx = bestX + dx; sz = bestZ + dz;
				}
			}
			bestX = sx; bestZ = sz;
		} else {
			// outer volcanic biomes: refine to the nearest column of the same kind
			double rd = hit[3]; int sx = bestX, sz = bestZ;
			for (int dz = -step; dz <= step; dz += 8) for (int dx = -step; dx <= step; dx += 8) {
				int x = bestX + dx, z = bestZ + dz;
				TerrainField.VolcanoSample v = w.terrain.volcano(x, z);
				if (v == null) continue;
				BiomeClassifier c = volcanicKind(w, x, z, v);
				if (c != bestC) continue;
				double d = (double) (x - ox) * (x - ox) + (double) (z - oz) * (z - oz);
				if (d < rd) { rd = d; sx = x; sz = z; }
			}
			bestX = sx; bestZ = sz;
		}
		// The refined column is reclassified with the general classifier. If that result is not a
		// target, the volcanic kind is reported instead, so the returned biome can differ from
		// classify() at that position.
		BiomeClassifier finalC = BiomeClassifier.classify(w, bestX, bestZ);
		if (!targets.contains(finalC)) finalC = bestC;
		return Pair.of(new class_2338(bestX, surfaceY(w, bestX, bestZ), bestZ), biomes.get(finalC));
	}

	/** the volcanic biome a volcano sample maps to: heated oceans at or below sea level, otherwise rings of
	 *  decreasing intensity by normalized radius; null outside them. */
	@Nullable
	private static BiomeClassifier volcanicKind(HydroWorld w, int x, int z, TerrainField.VolcanoSample v) {
		double h = w.terrain.height(x, z);
		// At or below sea level only the heated oceans apply. Heat above 0.42 is scalding, above
		// 0.12 is volcanic, and anything else maps to null.
		if (h <= TerrainField.SEA_LEVEL) {
			double heat = v.oceanHeat();
			return heat > 0.42 ? BiomeClassifier.SCALDING_OCEAN
					: heat > 0.12 ? BiomeClassifier.VOLCANIC_OCEAN
					: null;
		}
		if (v.recovering()) {
			// Bands by normalized radius: below 1.02 is the core, below 1.75 the middle ring, and
			// below 2.6 the outer ring. At 2.6 and beyond the sample maps to no volcanic biome.
			if (v.r01 < 1.02) return BiomeClassifier.DORMANT_VOLCANO;
			if (v.r01 < 1.75) return BiomeClassifier.SCORED_LANDS;
			if (v.r01 < 2.6) return BiomeClassifier.ASHEN_MEADOW;
		} else {
			if (v.r01 < 1.02) return BiomeClassifier.VOLCANO;
			if (v.r01 < 1.75) return BiomeClassifier.LAVA_FIELDS;
			if (v.r01 < 2.6) return BiomeClassifier.VOLCANIC_WASTES;
		}
		return null;
	}

	public class_6880<class_1959> method_38109(int biomeX, int biomeY, int biomeZ, class_6544.class_6552 noise) {
		HydroWorld w = world;
		// While world is unset, every query answers the plains fallback, and nothing is cached.
		if (w == null) return fallback;
		// Packs the biome-grid column into one key: x fills the high 32 bits, and z is masked to
		// its low 32 bits so a negative z cannot sign-extend into x. For example, biomeX=1 and
		// biomeZ=-1 give 0x00000001_FFFFFFFF.
		long key = ((long) biomeX << 32) ^ ((long) biomeZ & 0xFFFFFFFFL);
		ColumnInfo info = columnCache.get(key);
		if (info == null) {
			// Quart coordinates times 4 plus 2 give the centre block of the 4x4 cell, so biomeX=3
			// samples x=14.
			double x = (biomeX << 2) + 2, z = (biomeZ << 2) + 2;
			BiomeClassifier kind = BiomeClassifier.classify(w, x, z);
			kind = BiomeClassifier.mixTrees(w, x, z, kind);
			class_6880<class_1959> surface = biomes.get(kind);
			if (surface == null) surface = fallback;
			// This stores floor(height) with no +1 and no sea-level clamp, unlike surfaceY(). The
			// cave depth tests below are measured against this raw value.
			info = new ColumnInfo(surface, (int) Math.floor(w.terrain.height(x, z)), w.caves.karst(x, z),
					w.caves.tableY(x, z), w.special(x, z));
			// keep the cache bounded
			if (columnCache.size() > 250_000) columnCache.clear();
			columnCache.put(key, info);
		}
		// cave biomes only well below the surface: deep dark in very deep columns, lush caves around the
		// water table and dripstone above it in karst
		int y = (biomeY << 2) + 2;
		// Cave biomes start more than 14 blocks under the stored surface. With surfaceY=70, only
		// y<56 can be a cave biome.
		if (y < info.surfaceY - 14) {
			// Deep dark needs all three conditions: y below -8, more than 140 blocks of cover, and
			// deep > 0.8. For example, surfaceY=140 and y=-10 gives a cover of 150.
			if (y < -8 && info.surfaceY - y > 140 && info.deep > 0.8) return biomes.get(BiomeClassifier.DEEP_DARK);
			if (info.karst > 0.5) {
				// Lush caves cover a band of 29 blocks centred on the water table. Karst columns
				// further below the table fall through to the surface biome.
				if (Math.abs(y - info.table) <= 14) return biomes.get(BiomeClassifier.LUSH_CAVES);
				if (y > info.table) return biomes.get(BiomeClassifier.DRIPSTONE_CAVES);
			}
		}
		return info.surface;
	}
}
