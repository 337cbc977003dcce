package dev.calrovo.confluence.hydro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.stream.IntStream;

/**
 * Drainage network over a square grid of terrain samples.
 *
 * <ul>
 *   <li>{@link TerrainField} provides the smooth base elevation and
 *       deterministic routing jitter.
 *   <li>{@link #priorityFlood} raises closed basins to pass level on that
 *       perturbed surface, so every land cell drains to the sea or the
 *       grid border.
 *   <li>Flow directions follow the filled surface (random tie-break on
 *       flats); accumulation builds drainage area and per-cell water
 *       levels.
 * </ul>
 */
public final class HydroGrid {

	private static final double EPSILON = 1.0e-4;
    public final int n;

    public final double cellSize;
    public final double originX;
    public final double originZ;
    public final int cellX0;
    public final int cellZ0;
    /** Sampled surface (terrain + jitter on land), pre-fill. */
    public double[] height;
    /** Sampled terrain without jitter. */
    public double[] smoothHeight;
    /** Priority-flood surface (monotone routing plane). */
    public double[] filled;
    /** Water surface per cell. */
    public double[] waterLevel;
    /** Priority-flood surface of the unjittered terrain; carries lake surfaces. */
    public final double[] smoothFilled;
    /** Outlet index per cell, -1 where no neighbour is lower. */
    public int[] downstream;
    /** Drainage area, upstream cells including self. */
    public double[] area;
    /** Border-connected cells at or below sea level. */
    public final boolean[] ocean;

    /** Cells kept as standing lakes. */
    public final boolean[] lake;

    private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
	private static final int[] DZ = {-1, -1, -1, 0, 0, 1, 1, 1};
	private static final double[] DIST = {Math.sqrt(2), 1, Math.sqrt(2), 1, 1, Math.sqrt(2), 1, Math.sqrt(2)};
	/** Base depth a basin needs before it can become an optional lake. */
	private static final double LAKE_MIN_DEPTH = 6.0;

	HydroGrid(int n, double cellSize, double originX, double originZ) {
        this.n = n;
        this.cellSize = cellSize;
        this.originX = originX;
        this.originZ = originZ;
        // Global cell coordinates of the grid origin; cellRand keys on these plus the local
        // offset.
        this.cellX0 = (int) Math.round(originX / cellSize);
        this.cellZ0 = (int) Math.round(originZ / cellSize);
        int len = n * n;
        this.height = new double[len];
        this.smoothHeight = new double[len];
        this.filled = new double[len];
        this.waterLevel = new double[len];
        this.smoothFilled = new double[len];
        this.downstream = new int[len];
        this.area = new double[len];
        this.ocean = new boolean[len];
        this.lake = new boolean[len];
    }

    // ---------------------------------------------------------------- build

    public static HydroGrid build(TerrainField terrain, double originX, double originZ, int n, double cellSize) {
        // Order matters here. Both floods read the ocean mask set by the inland-sea pass,
        // markLakes reads downstream, and accumulate reads the lake mask and the carved references
        // from markLakes.
        HydroGrid g = new HydroGrid(n, cellSize, originX, originZ);
        g.sampleHeights(terrain);
        g.reclassifyInlandSeas();
        g.priorityFlood();
        g.smoothFlood();
        g.computeFlowDirections();
        g.markLakes(terrain);
        g.accumulate();
        return g;
    }

    /** Drop the build-time arrays; only the ocean and lake masks and
	 *  the {@link #smoothFilled} plane remain afterwards. */
	public void releaseBuildArrays() {
		// After this only smoothFilledAt and the masks work; drainageBlocks would fail on the
		// nulled area.
		this.height = null;
		this.smoothHeight = null;
		this.filled = null;
		this.waterLevel = null;
		this.downstream = null;
		this.area = null;
	}

	/** Ocean cells that cannot reach the map border through other ocean
	 *  cells (8-connected) are inland seas and are reclassified as land. */
	private void reclassifyInlandSeas() {
		boolean[] connected = new boolean[n * n];
		// Each cell is pushed at most once, because connected is set before the push, so n * n
		// slots suffice.
		int[] stack = new int[n * n];
		int top = 0;
		// Seed from every ocean cell on the four map edges.
		for (int x = 0; x < n; x++) {
			// z takes only 0 and n - 1. z * n + x walks the top and bottom rows, and x * n + z
			// walks the left and right columns. Corners are met twice and kept once by the
			// connected check.
			for (int z : new int[] { 0, n - 1 }) {
				int i = z * n + x;
				if (ocean[i] && !connected[i]) {
					connected[i] = true;
					stack[top++] = i;
				}
				i = x * n + z;
				if (ocean[i] && !connected[i]) {
					connected[i] = true;
					stack[top++] = i;
				}
			}
		}
		while (top > 0) {
			int c = stack[--top];
			int cx = c % n;
			int cz = c / n;
			for (int d = 0; d < 8; d++) {
				int nx = cx + DX[d];
				int nz = cz + DZ[d];
				if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
					continue;
				}
				int ni = nz * n + nx;
				if (ocean[ni] && !connected[ni]) {
					connected[ni] = true;
					stack[top++] = ni;
				}
			}
		}
		for (int i = 0; i < ocean.length; i++) {
			if (ocean[i] && !connected[i]) {
				// Cells turned to land here keep the unjittered height sampled for them as ocean.
				ocean[i] = false;
			}
		}
	}

	private void smoothFlood() {
		boolean[] closed = new boolean[n * n];
		PriorityQueue<Long> open = new PriorityQueue<>();
		for (int i = 0; i < smoothFilled.length; i++) {
			// surface at max(terrain, sea level) - no jitter:
			// carries lake surfaces for rendering.
			smoothFilled[i] = Math.max(smoothHeight[i], TerrainField.SEA_LEVEL);
		}
		for (int x = 0; x < n; x++) {
			pushSmooth(open, closed, x);
			pushSmooth(open, closed, (n - 1) * n + x);
		}
		for (int z = 1; z < n - 1; z++) {
			pushSmooth(open, closed, z * n);
			pushSmooth(open, closed, z * n + (n - 1));
		}
		while (!open.isEmpty()) {
			long e = open.poll();
			int c = (int) (e & 0xFFFFFFFFL);
			int cx = c % n;
			int cz = c / n;
			for (int d = 0; d < 8; d++) {
				int nx = cx + DX[d];
				int nz = cz + DZ[d];
				if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
					continue;
				}
				int ni = nz * n + nx;
				if (closed[ni]) {
					continue;
				}
				closed[ni] = true;
				// No increment here, so lake surfaces stay exactly level.
				if (smoothFilled[ni] < smoothFilled[c]) {
					smoothFilled[ni] = smoothFilled[c];
				}
				// The key packs the float bits of the level into the high word and the cell index
				// into the low word. Every level here is at least 63, so it is positive and Long
				// order polls the lowest level first, with ties going to the lower index.
				open.add(((long) Float.floatToIntBits((float) smoothFilled[ni]) << 32) | ni);
			}
		}
	}

	private void pushSmooth(PriorityQueue<Long> open, boolean[] closed, int i) {
		if (closed[i]) {
			return;
		}
		closed[i] = true;
		open.add(((long) Float.floatToIntBits((float) smoothFilled[i]) << 32) | (i & 0xFFFFFFFFL));
	}

	/** Bilinear sample of {@link #smoothFilled} at a world position,
	 *  clamped to the grid. */
	public double smoothFilledAt(double x, double z) {
		double gx = (x - originX) / cellSize;
		double gz = (z - originZ) / cellSize;
		// Needs n >= 2. Positions outside the grid clamp both the base cell and the fraction, so
		// they return edge values. Example: gx = 2.25, gz = 5.5 gives x0 = 2, fx = 0.25, z0 = 5,
		// fz = 0.5.
		int x0 = (int) Math.clamp(Math.floor(gx), 0, n - 2);
		int z0 = (int) Math.clamp(Math.floor(gz), 0, n - 2);
		double fx = Math.clamp(gx - x0, 0, 1);
		double fz = Math.clamp(gz - z0, 0, 1);
		double a = smoothFilled[z0 * n + x0];
		double b = smoothFilled[z0 * n + x0 + 1];
		double c = smoothFilled[(z0 + 1) * n + x0];
		double d = smoothFilled[(z0 + 1) * n + x0 + 1];
		return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
	}

	private void sampleHeights(TerrainField terrain) {
		// Rows run in parallel and write disjoint indices, so the terrain is queried from several
		// threads at once.
		IntStream.range(0, n).parallel().forEach(z -> {
			for (int x = 0; x < n; x++) {
				int i = z * n + x;
				double bx = originX + x * cellSize;
				double bz = originZ + z * cellSize;
				double smooth = terrain.height(bx, bz);
				smoothHeight[i] = smooth;
				ocean[i] = smooth <= TerrainField.SEA_LEVEL;
				// routing jitter only on land
				height[i] = ocean[i] ? smooth : smooth + terrain.routingJitter(bx, bz);
			}
		});
	}

    /** Carved copies of smoothHeight and smoothFilled, used as the floor
	 *  river water settles on. */
	private double[] bedRef;
	private double[] floorRef;

	/** Groups wet land cells (filled above the terrain) into components;
	 *  each one either becomes a lake or is carved down so it drains. */
	private void markLakes(TerrainField terrain) {
		bedRef = smoothHeight.clone();
		floorRef = smoothFilled.clone();
		boolean[] wet = new boolean[n * n];
		for (int i = 0; i < wet.length; i++) {
			// Only land cells the smooth flood raised by more than 0.05 count as wet; ocean is
			// never wet.
			wet[i] = !ocean[i] && smoothFilled[i] - smoothHeight[i] > 0.05;
		}
		int[] stack = new int[n * n];
		int[] compCells = new int[n * n];
		boolean[] seen = new boolean[n * n];
		// One pass: enumerate wet components and record each one's
		// contiguous span in compCells.
		ArrayList<int[]> comps = new ArrayList<>();
		ArrayList<Double> floors = new ArrayList<>();
		int used = 0;
		for (int i = 0; i < wet.length; i++) {
			if (!wet[i] || seen[i]) {
				continue;
			}
			int start = used;
			int top = 0;
			double maxDepth = 0;
			double floor = Double.POSITIVE_INFINITY;
			int deepest = i;
			stack[top++] = i;
			seen[i] = true;
			while (top > 0) {
				int c = stack[--top];
				// Entries from start to used - 1 hold this component, so each component is one
				// contiguous span of compCells.
				compCells[used++] = c;
				double dep = smoothFilled[c] - smoothHeight[c];
				if (dep > maxDepth) {
					maxDepth = dep;
					deepest = c;
				}
				floor = Math.min(floor, smoothHeight[c]);
				int cx = c % n;
				int cz = c / n;
				for (int d = 0; d < 8; d++) {
					int nx = cx + DX[d];
					int nz = cz + DZ[d];
					if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
						continue;
					}
					int ni = nz * n + nx;
					if (wet[ni] && !seen[ni]) {
						seen[ni] = true;
						stack[top++] = ni;
					}
				}
			}
			comps.add(new int[] { start, used - start, deepest });
			floors.add(floor);
		}
		// Lowest surfaces first, so lakes further down are already
		// marked when canDrain checks an outflow path.
		Integer[] order = new Integer[comps.size()];
		for (int k = 0; k < order.length; k++) {
			order[k] = k;
		}
		Arrays.sort(order, (a, b) -> Double.compare(smoothFilled[comps.get(a)[2]], smoothFilled[comps.get(b)[2]]));
		for (int oi : order) {
			int[] comp = comps.get(oi);
			int start = comp[0];
			int count = comp[1];
			int deepest = comp[2];
			double floor = floors.get(oi);
			double maxDepth = smoothFilled[deepest] - smoothHeight[deepest];

			// terrain priors are sampled at the deepest cell
			double wx = originX + deepest % n * cellSize;
			double wz = originZ + deepest / n * cellSize;
			TerrainField.VolcanoSample v = terrain.volcano(wx, wz);
			// Crater basins are neither marked as lakes nor carved.
			if (v != null && v.inCraterBasin()) {
				continue; // crater basins are left untouched
			}
			// basins reaching down to near sea level are kept as lakes
			// (at least 3 cells)
			boolean mustHold = floor < 63.5 && count >= 3;
			// so are basins whose outflow path is blocked by a higher lake
			if (!mustHold && !canDrain(start, count, compCells, wet, floor)) {
				mustHold = count >= 3;
			}
			if (mustHold) {
				for (int k = 0; k < count; k++) {
					lake[compCells[start + k]] = true;
				}
				continue;
			}

			double density = terrain.lakiness(wx, wz);
			double scale = terrain.lakeScale(wx, wz);
			// depth bar grows with elevation above 100 and with lake
			// scale, and shrinks with lakiness
			double minDepth = (LAKE_MIN_DEPTH + Math.max(0, smoothFilled[deepest] - 100) * 0.12)
					* (2.6 - 2.1 * density) * (0.38 + 0.85 * scale);
			int minCells = scale < 0.45 ? 1 : scale < 0.75 ? 2 : 3;
			if (count >= minCells && maxDepth > minDepth) {
				// fit peaks when the basin's log size matches the size
				// preferred at this lake scale
				double sizeLog = Math.log(count + 1.0);
				// Example: scale 0.5 gives wantLog 3.1, so about 21 cells fit best, and at density
				// 0.5 keep reaches 0.7.
				double wantLog = 0.8 + 4.6 * scale;
				double fit = Math.exp(-Math.pow((sizeLog - wantLog) / 1.45, 2));
				double keep = (0.45 + 0.50 * density) * (0.28 + 0.72 * fit);
				if (terrain.basinRoll(wx, wz) < keep) {
					for (int k = 0; k < count; k++) {
						lake[compCells[start + k]] = true;
					}
					continue;
				}
			}
			// no lake: carve the basin down to its drain level and
			// breach the outflow path of every cell leaving it
			double drainLvl = Math.max(TerrainField.SEA_LEVEL, floor);
			for (int k = 0; k < count; k++) {
				cutTo(compCells[start + k], drainLvl);
			}
			for (int k = 0; k < count; k++) {
				int c = compCells[start + k];
				int ds = downstream[c];
				// Only cells whose outlet lies outside the basin start a breach.
				if (ds >= 0 && !wet[ds]) {
					breachOutlet(ds, floor);
				}
			}
		}
	}

	/** False if an outflow path leaving the basin reaches a lake whose
	 *  surface stands more than one block above the basin's drain level. */
	private boolean canDrain(int start, int count, int[] compCells, boolean[] wet, double floor) {
		double lvl = Math.max(TerrainField.SEA_LEVEL, floor);
		for (int k = 0; k < count; k++) {
			int c = compCells[start + k];
			int ds = downstream[c];
			if (ds < 0 || wet[ds]) {
				continue; // no outlet, or flows within the basin
			}
			int cur = ds;
			// The 4000-step cap bounds each walk along the downstream chain.
			for (int steps = 0; steps < 4000 && cur >= 0; steps++, cur = downstream[cur]) {
				// Components are handled lowest first, so only lakes from lower components are
				// marked yet.
				if (lake[cur]) {
					if (smoothFilled[cur] > lvl + 1.0) {
						return false;
					}
					break;
				}
				if (ocean[cur] || smoothHeight[cur] <= lvl - 0.5) {
					break; // reached the sea or ground below the drain level
				}
			}
		}
		return true;
	}

	/** Cut the drain path from start down to pass level, widened to its
	 *  neighbours, until it reaches ocean, a lake, or ground already
	 *  below that level. */
	private void breachOutlet(int start, double floor) {
		double lvl = Math.max(TerrainField.SEA_LEVEL, floor);
		int cur = start;
		for (int steps = 0; steps < 4000 && cur >= 0; steps++, cur = downstream[cur]) {
			if (ocean[cur] || lake[cur] || smoothHeight[cur] <= lvl - 0.5) {
				return;
			}
			cutTo(cur, lvl);
			int cx = cur % n;
			int cz = cur / n;
			for (int d = 0; d < 8; d++) {
				int nx = cx + DX[d];
				int nz = cz + DZ[d];
				if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
					continue;
				}
				int ni = nz * n + nx;
				// Ocean and lake neighbours are left uncarved.
				if (!ocean[ni] && !lake[ni]) {
					cutTo(ni, lvl);
				}
			}
		}
	}

	private void cutTo(int i, double lvl) {
		// lower the carved bed to lvl
		if (bedRef[i] > lvl) {
			bedRef[i] = lvl;
		}
		// and the carved floor, never below sea level
		double f = Math.max(TerrainField.SEA_LEVEL, lvl);
		if (floorRef[i] > f) {
			floorRef[i] = f;
		}
	}

	// -------------------------------------------------------------- routing

    private void priorityFlood() {
        for (int i = 0; i < filled.length; i++) {
			// flood at max(terrain, sea level)
			filled[i] = Math.max(height[i], TerrainField.SEA_LEVEL);
        }
        boolean[] closed = new boolean[n * n];
        PriorityQueue<Long> open = new PriorityQueue<>();
        for (int x = 0; x < n; x++) {
            push(open, closed, x);
            push(open, closed, (n - 1) * n + x);
        }
        for (int z = 1; z < n - 1; z++) {
            push(open, closed, z * n);
            push(open, closed, z * n + (n - 1));
        }
        while (!open.isEmpty()) {
            long e = open.poll();
            int c = (int) (e & 0xFFFFFFFFL);
            int cx = c % n;
            int cz = c / n;
            for (int d = 0; d < 8; d++) {
                int nx = cx + DX[d];
                int nz = cz + DZ[d];
                if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
					continue;
				}
                int ni = nz * n + nx;
                if (closed[ni]) {
					continue;
				}
                closed[ni] = true;
                // land cells not above their filler are raised by a small
                // per-cell increment so flats still slope; ocean cells
                // keep the pure level
                if (!ocean[ni] && filled[ni] <= filled[c]) {
                    // The step lies between 2e-5 and 8.2e-4, so a raised land cell always stands
                    // strictly above the cell that reached it. As a result, every land cell off
                    // the border ends up with a strictly lower neighbour.
                    filled[ni] = filled[c] + EPSILON * (0.2 + 8.0 * cellRand(cellX0 + nx, cellZ0 + nz));
                }
                // Same packing as in pushSmooth; filled is never below 63.
                open.add(((long) Float.floatToIntBits((float) filled[ni]) << 32) | ni);
            }
        }
    }

	/** Deterministic per-cell uniform in [0,1) — keyed on global cell
	 *  coords alone, so picks do not depend on the grid origin. */
	private static double cellRand(int x, int z) {
		// SplitMix64-style mixing of both coordinates; the 52 bits kept, divided by 2^52, give a
		// value in [0,1).
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return (h >>> 11 & 0xFFFFFFFFFFFFFL) / 4503599627370496.0;
	}

    private void push(PriorityQueue<Long> open, boolean[] closed, int i) {
        if (closed[i]) {
			return;
		}
        closed[i] = true;
        open.add(((long) Float.floatToIntBits((float) filled[i]) << 32) | (i & 0xFFFFFFFFL));
    }

    private void computeFlowDirections() {
        Arrays.fill(downstream, -1);
        int[] lower = new int[8];
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
				// a cell the flood raised (basin interior) picks a
				// random lower neighbour on the filled surface
				boolean flat = filled[i] > height[i] + 5.0e-5;
                if (flat) {
					int count = 0;
					for (int d = 0; d < 8; d++) {
						int nx = x + DX[d], nz = z + DZ[d];
						if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
							continue;
						}
						int ni = nz * n + nx;
						if (filled[ni] < filled[i]) {
							lower[count++] = ni;
						}
					}
					if (count > 0) {
						// split the pick between downhill neighbors
						downstream[i] = lower[(int) (cellRand(cellX0 + x, cellZ0 + z) * count)];
						continue;
					}
				}

                // Because best starts at 0, only strictly lower neighbours qualify; cells with
                // none, such as ocean flats, keep -1.
                double best = 0;
                int bestN = -1;
                for (int d = 0; d < 8; d++) {
                    int nx = x + DX[d];
                    int nz = z + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
						continue;
					}
                    int ni = nz * n + nx;
					// drop on the filled surface: downstream is strictly
					// lower there, so the graph is acyclic by construction
					double slope = (filled[i] - filled[ni]) / DIST[d];
                    if (slope > best) {
                        best = slope;
                        bestN = ni;
                    }
                }
                downstream[i] = bestN;
            }
        }
    }

    private void accumulate() {
        // Each cell counts itself; area stays a cell count until drainageBlocks scales it.
        Arrays.fill(area, 1.0);
        int[] indegree = new int[n * n];
        for (int i = 0; i < downstream.length; i++) {
            if (downstream[i] >= 0) {
                indegree[downstream[i]]++;
            }
        }
        int[] queue = new int[n * n];
        int head = 0, tail = 0;
        for (int i = 0; i < indegree.length; i++) {
            if (indegree[i] == 0) {
                queue[tail++] = i;
            }
        }
        // Downstream only points to strictly lower filled cells, so there are no cycles and this
        // queue ends up holding every cell, upstream before downstream.
        while (head < tail) {
            int i = queue[head++];
            int d = downstream[i];
            if (d >= 0) {
                area[d] += area[i];
                if (--indegree[d] == 0) {
                    queue[tail++] = d;
                }
            }
        }

		int[] distOcean = new int[n * n];
		int[] distLake = new int[n * n];
		double[] nearLakeLvl = new double[n * n];
		bfsDistance(ocean, distOcean, null, null);
		// carry the nearest lake's own surface level
		bfsDistance(lake, distLake, nearLakeLvl, smoothFilled);

		final int OCEAN_RAMP = 7;
		final int LAKE_RAMP = 4;
		// reverse topological order: each cell's downstream level is set first
		for (int k = tail - 1; k >= 0; k--) {
			int i = queue[k];
            int d = downstream[i];
			if (ocean[i]) {
				// ocean cells keep the flood level
				waterLevel[i] = filled[i];
			} else if (lake[i]) {
				// smooth lake surface: constant elevation, no jitter
				waterLevel[i] = smoothFilled[i];
			} else {
				// follow the carved bed (plus 0.5) or carved floor,
				// capped by the filled surface
				double hug = Math.min(filled[i], Math.max(bedRef[i] + 0.5, floorRef[i]));
				int cx = i % n;
				int cz = i / n;
				// a cell a lake drains into is capped at that lake's surface
				for (int dd = 0; dd < 8; dd++) {
					int nx = cx + DX[dd];
					int nz = cz + DZ[dd];
					if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
						continue;
					}
					int ni = nz * n + nx;
					if (lake[ni] && downstream[ni] == i) {
						hug = Math.min(hug, smoothFilled[ni]);
					}
				}
				// near the ocean, ease the level toward sea level;
				// near a lake, toward that lake's surface
				int dO = distOcean[i];
				if (dO < OCEAN_RAMP) {
					// Example: dO = 1 gives t = 1/7, smoothed to about 0.055, so the target sits
					// about 5% of the way from 63.35 toward hug. From dO = 7 on, this ramp is
					// skipped.
					double t = dO / (double) OCEAN_RAMP;
					t = t * t * (3 - 2 * t);
					double sea = TerrainField.SEA_LEVEL;
					double target = sea + 0.35 + (hug - sea - 0.35) * t;
					hug = Math.min(hug, Math.max(sea + 0.2, target));
				}
				int dL = distLake[i];
				// Lake cells are handled above; only the three rings nearest a lake are eased.
				if (dL > 0 && dL < LAKE_RAMP) {
					double ll = nearLakeLvl[i];
					// only lakes standing above sea level
					if (ll > 63.5) {
						double t = dL / (double) LAKE_RAMP;
						t = t * t * (3 - 2 * t);
						double target = ll + 0.15 + (hug - ll - 0.15) * t;
						hug = Math.min(hug, Math.max(ll, target));
					}
				}
				// Water stands at least 1e-5 above its downstream cell, so levels strictly fall
				// along every flow path.
				waterLevel[i] = d < 0 ? hug : Math.max(waterLevel[d] + 1.0e-5, hug);
			}
		}
	}

	/** BFS distance (cells, 8-connected) from a seed mask; unreachable
	 *  cells keep n * n + 1, and the optional carry propagates a seed
	 *  value along the wavefront. */
	private void bfsDistance(boolean[] seed, int[] dist, double[] carry, double[] seedVal) {
		// INF exceeds any distance on the grid, so the first visit to a cell always replaces it.
		int INF = n * n + 1;
		Arrays.fill(dist, INF);
		if (carry != null) {
			Arrays.fill(carry, Double.NaN);
		}
		int[] q = new int[n * n];
		int head = 0, tail = 0;
		for (int i = 0; i < seed.length; i++) {
			if (seed[i]) {
				dist[i] = 0;
				if (carry != null && seedVal != null) {
					carry[i] = seedVal[i];
				}
				q[tail++] = i;
			}
		}
		while (head < tail) {
			int c = q[head++];
			int cx = c % n;
			int cz = c / n;
			int cd = dist[c];
			for (int d = 0; d < 8; d++) {
				int nx = cx + DX[d];
				int nz = cz + DZ[d];
				if (nx < 0 || nz < 0 || nx >= n || nz >= n) {
					continue;
				}
				int ni = nz * n + nx;
				// The first wavefront to reach a cell sets its distance and carries that seed's
				// value; among equal distances, the one dequeued first wins.
				if (dist[ni] > cd + 1) {
					dist[ni] = cd + 1;
					if (carry != null) {
						carry[ni] = carry[c];
					}
					q[tail++] = ni;
				}
			}
		}
	}

    /** Drainage area of cell i in square blocks. */
    public double drainageBlocks(int i) {
        // Example: 10 cells at cellSize 4 give 160 square blocks.
        return area[i] * cellSize * cellSize;
    }
}
