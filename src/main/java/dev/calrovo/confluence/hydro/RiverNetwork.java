package dev.calrovo.confluence.hydro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The extracted river network: branched <b>polylines</b> with width and level per point,
 * joining at confluences.
 *
 * <p>Extraction: cells carrying channel-scale drainage ({@link HydroGrid#drainageBlocks}) are
 * walked downstream from each head or confluence and stopped where the flow meets the next
 * confluence, a lake or the sea, then smoothed with three Chaikin passes. Every vertex carries
 * {@code (level, drainage)}, so width grows downstream and the bed follows the long profile.
 *
 * <p>{@link #query} returns the nearest point/tangent over all polylines plus the along-channel
 * drop. Where large rivers reach the sea, a few distributary branches are grown at the mouth.
 * The network also carries the surface levels of the flooded lake cells.
 */
public final class RiverNetwork {

    /** One polyline: arrays of equal length along the channel. */
    public static final class Segment {
        public final double[] x, z;
        public final float[] level, drainage;
        /** Cumulative arc length from the source (blocks). */
        public final float[] arc;
        /** 1 at the sea outlet, decaying exponentially upstream; 0 everywhere for segments
         *  without a mouth flare. */
        public final float[] mouth;
        /** Widths, blocks — {@link RiverNetwork#widthOf} at the local drainage, swollen toward an
         *  estuary mouth. */
        public final float[] width;
        public final boolean head;

        /** @param mouthFlare 0..1.8: how much this segment widens into an estuary toward its last
         *  point (see {@link RiverNetwork#mouthFlareAt}) */
        Segment(double[] x, double[] z, float[] level, float[] drainage, boolean head, double mouthFlare) {
            this.x = x;
            this.z = z;
            this.level = level;
            this.drainage = drainage;
            this.head = head;
            this.arc = new float[x.length];
            for (int k = 1; k < x.length; k++) {
                double dx = x[k] - x[k - 1];
                double dz = z[k] - z[k - 1];
                arc[k] = arc[k - 1] + (float) Math.sqrt(dx * dx + dz * dz);
            }
            int last = x.length - 1;
            this.mouth = new float[x.length];
            this.width = new float[x.length];
            // the flare's decay length grows with the mouth width, so a wide estuary opens like a
            // funnel instead of a uniform bulge
            double funnel = Math.clamp(90.0 + 5.0 * widthOf(drainage[last]), 90.0, 420.0);
            for (int k = 0; k < x.length; k++) {
                // The factor is 1 at the last point. With a 330-block funnel it is about 0.37 at
                // 330 blocks upstream.
                if (mouthFlare > 0.0) mouth[k] = (float) Math.exp(-(arc[last] - arc[k]) / funnel);
                // With the largest flare of 1.8, the mouth is 2.8 times the drainage width, the
                // factor assumed by MAX_INFLUENCE.
                width[k] = (float) (widthOf(drainage[k]) * (1.0 + mouthFlare * mouth[k]));
            }
        }
    }

    /** The nearest point on any channel. */
    public static final class Sample {
        public double dist;
        /** nearest point on the channel, absolute blocks */
        public double cx, cz;
        /** channel level at the nearest point, interpolated along the edge */
        public double level;
        /** Level a couple of vertices downstream of the nearest edge. */
        public double plungeLevel;
        /** Along-channel drop across the measured point (levels immediately up/downstream).
         *  Used as a threshold gate by {@link #isFall}. */
        public double fallDrop;
        /** Distance-decayed sum of the drops upstream of the measured point. */
        public double fallBehind;
        /** drainage at the measured point, blocks² */
        public double drainage;
        /** water width / bed depth / valley half-width, blocks */
        public double width, depth, valleyRadius;
        /** unit vector along the local channel direction */
        public double dirX, dirZ;
        /** Local bed slope (drop / run across the measured point). */
        public double slope;
        /** Signed discrete curvature at the nearest point. */
        public double curvature;
        /** perpendicular signed distance, blocks */
        public double lateral;
        /** estuary flare factor at this point (0 well upstream of any sea mouth) */
        public double mouth;

        /** A waterfall: the level drops more than 2.5 blocks across the measured point. */
        public boolean isFall() {
            // The threshold is a level drop of more than 2.5 blocks across the measured point.
            return fallDrop > 2.5;
        }
    }

    public final List<Segment> segments = new ArrayList<>();
    /** broadphase: packCell(128-block bucket) -> long[]{segIdx<<32 | edgeIdx} */
    private final Map<Long, long[]> buckets = new HashMap<>();
    /** Surface level of the flooded lake cells, keyed by packCell(cellX, cellZ) in grid cells. */
    private final Map<Long, Float> lakeLevels = new HashMap<>();
    public final double cellSize;

    private RiverNetwork(double cellSize) {
        this.cellSize = cellSize;
    }

    /** Channel width, blocks, from drainage: {@code 0.0307·A^0.424}, clamped to 4.5..48. */
    public static double widthOf(double drainage) {
        // Example: a drainage of 1,000,000 gives 0.0307·350 ≈ 10.7 blocks.
        return Math.clamp(0.0307 * Math.pow(drainage, 0.424), 4.5, 48.0);
    }

    /** Bed depth, blocks: {@code 0.1186·A^0.245}, clamped to 1.5..9. */
    public static double depthOf(double drainage) {
        // Example: a drainage of 1,000,000 gives 0.1186·29.5 ≈ 3.5 blocks.
        return Math.clamp(0.1186 * Math.pow(drainage, 0.245), 1.5, 9.0);
    }

    /** Surrounding valley half-width, blocks: 20 plus 5 per block of channel width up to 20 and
     *  2 per block beyond. */
    public static double valleyRadiusOf(double width) {
        // Example: width 10 gives 70 blocks; width 48 gives 176.
        return 20.0 + 5.0 * Math.min(width, 20.0) + 2.0 * Math.max(0.0, width - 20.0);
    }

    /** Largest distance at which a placed river contributes to terrain/carving: the larger of the
     *  widest possible river's valley radius and its flared half-width plus a margin. */
    public static final double MAX_INFLUENCE = Math.max(valleyRadiusOf(widthOf(Double.MAX_VALUE)),
            widthOf(Double.MAX_VALUE) * 2.8 * 0.5 + 8.0);

    /** Extract polylines without a terrain field. */
    public static RiverNetwork extract(HydroGrid g, double minDrainageBlocks) {
        return extract(g, minDrainageBlocks, null);
    }

    /** Extract polylines. With {@code terrain} given, channel cells inside volcano crater basins
     *  are dropped and buried spring heads are trimmed against its height. */
    public static RiverNetwork extract(HydroGrid g, double minDrainageBlocks, TerrainField terrain) {
        int n = g.n;
        RiverNetwork net = new RiverNetwork(g.cellSize);
        // Channel cells: land cells with enough drainage, excluding deep lake beds.
        boolean[] channel = new boolean[n * n];
        for (int i = 0; i < channel.length; i++) {
            // a deep basin is a lake's bed, not a channel
            boolean submerged = g.lake[i] && g.smoothFilled[i] - g.smoothHeight[i] > 1.0;
            channel[i] = !g.ocean[i] && !submerged && g.drainageBlocks(i) >= minDrainageBlocks;
        }
        fillChannelGaps(g, channel);
        // Depressions: land cells whose filled surface stands above the terrain. Connected
        // same-level runs form basins; basins containing a marked lake cell are flooded.
        boolean[] depression = new boolean[n * n];
        for (int i = 0; i < depression.length; i++) {
            depression[i] = !g.ocean[i] && g.smoothFilled[i] - g.smoothHeight[i] > 0.05;
        }
        boolean[] seen = new boolean[n * n];
        int[] stack = new int[n * n];
        int[] cells = new int[n * n];
        boolean[] inComp = new boolean[n * n];
        // Each flooded basin takes a new stamp, so cells marked by earlier basins never need
        // clearing.
        int[] floodGen = new int[n * n]; // generation stamps: no per-basin clear-to-0
        int gen = 0;
        for (int seed = 0; seed < depression.length; seed++) {
            if (!depression[seed] || seen[seed]) continue;
            int top = 0, count = 0;
            stack[top++] = seed;
            seen[seed] = true;
            while (top > 0) {
                int c = stack[--top];
                cells[count++] = c;
                int cx = c % n, cz = c / n;
                for (int d = 0; d < 8; d++) {
                    int nx = cx + DX[d], nz = cz + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    // same-level runs only: a large filled-level step splits the basin
                    if (depression[ni] && !seen[ni] && Math.abs(g.smoothFilled[ni] - g.smoothFilled[c]) < 0.55) {
                        seen[ni] = true;
                        stack[top++] = ni;
                    }
                }
            }
            for (int k = 0; k < count; k++) inComp[cells[k]] = true;
            double pourMax = g.smoothFilled[cells[0]]; // highest filled level in the basin
            boolean isMarkedLake = false;
            double maxDepth = 0.0;
            double floor = Double.POSITIVE_INFINITY; // lowest terrain in the basin
            // Spill cell: the lowest-scoring basin cell that drains out of the basin (-1) or only
            // borders outside cells (+0.5).
            double through = Double.POSITIVE_INFINITY; // lowest level of a channel cell inside the basin
            double inflow = Double.POSITIVE_INFINITY;  // lowest level of an outside channel cell draining in
            double beside = Double.POSITIVE_INFINITY;  // lowest level of any adjacent outside channel cell
            int spill = -1;
            double spillScore = Double.POSITIVE_INFINITY;
            for (int k = 0; k < count; k++) {
                int c = cells[k];
                if (g.lake[c]) isMarkedLake = true;
                pourMax = Math.max(pourMax, g.smoothFilled[c]);
                double d = g.smoothFilled[c] - g.smoothHeight[c];
                maxDepth = Math.max(maxDepth, d);
                floor = Math.min(floor, g.smoothHeight[c]);
                if (channel[c]) through = Math.min(through, g.waterLevel[c]);
                int cx = c % n, cz = c / n;
                // whether this cell borders any cell outside the basin
                boolean hasOutside = false;
                for (int dd = 0; dd < 8; dd++) {
                    int nx = cx + DX[dd], nz = cz + DZ[dd];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    if (!inComp[ni]) {
                        hasOutside = true;
                        if (channel[ni]) {
                            beside = Math.min(beside, g.waterLevel[ni]);
                            if (g.downstream[ni] == c) {
                                inflow = Math.min(inflow, g.waterLevel[ni]);
                            }
                        }
                    }
                }
                int down = g.downstream[c];
                // The flow leaves the basin if it runs off the grid, into the sea, or to a cell
                // outside this component.
                boolean leaves = down < 0 || g.ocean[down] || !inComp[down];
                if (leaves || hasOutside) {
                    // A cell that drains out scores its level minus 1, and a cell that only
                    // borders the outside scores its level plus 0.5. A draining cell therefore
                    // wins unless it sits more than 1.5 blocks higher.
                    double score = g.waterLevel[c] + (leaves ? 0.0 : 0.5);
                    if (leaves) score -= 1.0; // a cell that actually drains out is preferred
                    if (score < spillScore) {
                        spillScore = score;
                        spill = c;
                    }
                }
            }
            double contact = Double.POSITIVE_INFINITY;
            if (through != Double.POSITIVE_INFINITY) contact = Math.min(contact, through);
            if (inflow != Double.POSITIVE_INFINITY) contact = Math.min(contact, inflow);
            if (beside != Double.POSITIVE_INFINITY) contact = Math.min(contact, beside);
            if (!isMarkedLake) {
                // The basin marks are shared by every seed, so they are cleared before skipping an
                // unmarked basin; otherwise later basins would treat these cells as their own.
                for (int k = 0; k < count; k++) inComp[cells[k]] = false;
                continue;
            }
            // Flood from the basin cells below the fill level, spreading to neighbours that also
            // sit below it and whose filled surface is not far under it. The level stands no
            // higher than the water of a channel that the basin touches.
            double fillLevel = Math.min(pourMax - 0.35, contact);
            gen++;
            int fHead = 0, fTail = 0;
            // The flood queue reuses the basin search stack, which is idle once the basin is
            // collected. Each cell is stamped before it is queued, so no cell enters twice in one
            // generation and n*n entries always suffice.
            int[] fQueue = stack;
            double wetSlack = 0.05;
            for (int k = 0; k < count; k++) {
                int c = cells[k];
                if (g.smoothHeight[c] < fillLevel - wetSlack) {
                    floodGen[c] = gen;
                    fQueue[fTail++] = c;
                }
            }
            while (fHead < fTail) {
                int c = fQueue[fHead++];
                int cx = c % n, cz = c / n;
                for (int d = 0; d < 8; d++) {
                    int nx = cx + DX[d], nz = cz + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    if (floodGen[ni] == gen || g.ocean[ni]) continue;
                    if (g.smoothHeight[ni] < fillLevel - wetSlack
                            && fillLevel <= g.smoothFilled[ni] + 0.15) {
                        floodGen[ni] = gen;
                        fQueue[fTail++] = ni;
                    }
                }
            }
            // every basin cell under the fill level is wet, reached by the flood or not
            for (int k = 0; k < count; k++) {
                int c = cells[k];
                if (floodGen[c] != gen && g.smoothHeight[c] < fillLevel - wetSlack) {
                    floodGen[c] = gen;
                    fQueue[fTail++] = c;
                }
            }
            for (int q = 0; q < fTail; q++) {
                int i = fQueue[q];
                // Keys are absolute grid cells (offset by cellX0/cellZ0), matching the
                // world/cellSize lookups in lakeLevelAt and its siblings. A later basin flooding
                // the same cell replaces the earlier level.
                net.lakeLevels.put(packCell(g.cellX0 + i % n, g.cellZ0 + i / n), (float) fillLevel);
            }
            // A lake that reaches its spill, not held lower by a channel, gets its outlet path
            // carved as channel.
            boolean reachesSpill = fillLevel >= pourMax - 0.35;
            if (reachesSpill && spill >= 0) {
                forceOutletChannel(g, channel, spill, inComp, minDrainageBlocks);
            }
            for (int k = 0; k < count; k++) inComp[cells[k]] = false;
        }
        // Estuary and lake extensions run before crater removal, so cells they add inside a crater
        // basin are still dropped. The lake extension needs the lake levels filled in above.
        extendEstuaries(g, channel);
        // Walk each channel mouth down into the lake it feeds, so the stream is not severed just
        // above standing water.
        extendLakeChannels(g, channel, net.lakeLevels);

        // Channel cells inside a crater basin are not rivers.
        if (terrain != null) {
            for (int i = 0; i < channel.length; i++) {
                if (channel[i]) {
                    double cxw = g.originX + (i % n) * g.cellSize;
                    double czw = g.originZ + (i / n) * g.cellSize;
                    TerrainField.VolcanoSample v = terrain.volcano(cxw, czw);
                    if (v != null && v.inCraterBasin()) channel[i] = false;
                }
            }
        }

        // trace segments from heads (in-degree 0) and confluences downhill
        int[] indeg = new int[n * n];
        // A channel cell fed by a lake or a flooded cell is not a spring head.
        boolean[] lakeFed = new boolean[n * n];
        for (int i = 0; i < channel.length; i++) {
            if (channel[i] && g.downstream[i] >= 0) indeg[g.downstream[i]]++;
            // A cell below a marked lake cell is lake-fed even if that lake cell is not a channel.
            if (g.lake[i] && g.downstream[i] >= 0) lakeFed[g.downstream[i]] = true;
        }
        for (int i = 0; i < channel.length; i++) {
            if (channel[i]) {
                int cx = i % n, cz = i / n;
                for (int d = 0; d < 8; d++) {
                    int nx = cx + DX[d], nz = cz + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    if (net.lakeLevels.containsKey(packCell(g.cellX0 + nx, g.cellZ0 + nz)) && g.downstream[ni] == i) {
                        lakeFed[i] = true;
                    }
                }
            }
        }
        for (int i = 0; i < channel.length; i++) {
            if (!channel[i]) continue;
            // In-degree 0 is a head and 2 or more is a confluence. Cells with exactly one channel
            // feeding them are interior and are reached by the walk from upstream.
            if (indeg[i] != 0 && indeg[i] < 2) continue; // trace only heads and confluences
            ArrayList<double[]> pts = new ArrayList<>();
            int cur = i;
            int endCell = i;
            pts.add(point(g, cur));
            while (true) {
                int next = g.downstream[cur];
                if (next < 0) {
                    // a flow path ending in nothing joins a larger neighbouring channel, if any
                    int join = lateralJoin(g, channel, cur, minDrainageBlocks);
                    if (join >= 0) {
                        pts.add(point(g, join));
                        endCell = join;
                    }
                    break;
                }
                pts.add(point(g, next));
                endCell = next;
                // The walk continues only through channel cells that are not confluences. A
                // confluence ends this segment and starts its own.
                if (channel[next] && indeg[next] < 2) {
                    cur = next;
                    continue;
                }
                if (!channel[next] && !g.ocean[next]) {
                    // Only a deep lake cell ends the segment as an inlet; for a shallow
                    // non-channel cell, join a larger neighbouring channel instead, or end there.
                    boolean deep = g.lake[next] && g.smoothFilled[next] - g.smoothHeight[next] > 1.0;
                    if (!deep) {
                        // The shallow non-channel cell just added is replaced by a lateral join,
                        // or re-added if no neighbour qualifies.
                        pts.remove(pts.size() - 1);
                        int join = lateralJoin(g, channel, cur, minDrainageBlocks);
                        if (join >= 0) {
                            pts.add(point(g, join));
                            endCell = join;
                        } else {
                            pts.add(point(g, next));
                            endCell = next;
                        }
                    }
                }
                break; // stop at the confluence, lake or sea
            }
            if (pts.size() < 2) continue;
            // a segment running from a lake back into the same lake is the lake's own water
            if (sameLake(net.lakeLevels, g, i, endCell)) continue;
            double flare = mouthFlareAt(g, endCell);
            if (flare > 0.0) {
                // Sea mouths may bend only over ground below 66; lake inlets only over ground
                // below 3 blocks above the lake surface.
                meanderMouth(g, pts, endCell, 66.0);
            } else {
                Float lk = lakeLevelAtCell(net.lakeLevels, g, endCell);
                if (lk != null) meanderMouth(g, pts, endCell, lk + 3.0);
            }
            // Each pass turns m points into 2m (both ends kept, two points per edge). For example,
            // 5 grid points become 40.
            ArrayList<double[]> smooth = chaikin(chaikin(chaikin(pts)));
            boolean head = indeg[i] == 0 && !lakeFed[i];
            // Trimming may clear the list, so the size check must follow it.
            if (head && terrain != null) trimBuriedSpring(smooth, terrain);
            if (smooth.size() < 2) continue;
            // snapFalls inside addSegment rewrites levels on the smoothed points, after
            // meanderMouth and trimming.
            net.addSegment(smooth, head, flare);
            // Branches start from the already smoothed trunk, so they must be added after it.
            if (flare > 0.0) net.addDeltaBranches(g, terrain, smooth, endCell, flare);
        }

        // The index must be built after every segment, including delta branches, or query would
        // miss them.
        net.buildIndex();
        return net;
    }

    /** Mark the drain path from a lake's spill cell as channel, until it meets an existing
     *  channel outside the basin with enough drainage, the sea, or a dead end. */
    private static void forceOutletChannel(HydroGrid g, boolean[] channel, int spill, boolean[] inComp,
            double minDrainageBlocks) {
        int guard = 0, n = g.n;
        // The step guard of 3n bounds the walk even if the downstream links form a cycle.
        for (int cur = spill; cur >= 0 && guard++ < n * 3 && !g.ocean[cur];) {
            boolean deep = g.lake[cur] && g.smoothFilled[cur] - g.smoothHeight[cur] > 1.0;
            if (!deep) channel[cur] = true;
            int next = g.downstream[cur];
            if (next < 0) break;
            // The walk stops at the first channel cell outside the basin that carries enough
            // drainage on its own.
            if (channel[next] && g.drainageBlocks(next) >= minDrainageBlocks && !inComp[next]) {
                channel[next] = true;
                break;
            }
            cur = next;
        }
    }

    /** Bridge gaps of one or two shallow non-channel cells between a channel cell and a
     *  downstream channel or the sea; repeated at most four times while anything changes. */
    private static void fillChannelGaps(HydroGrid g, boolean[] channel) {
        boolean changed = true;
        int guard = 0;
        // Each pass bridges gaps of one or two cells, so a bridge made in one pass can enable
        // another in the next. At most four passes run.
        while (changed && guard++ < 4) {
            changed = false;
            for (int i = 0; i < channel.length; i++) {
                if (!channel[i]) continue;
                int d = g.downstream[i];
                if (d < 0 || channel[d] || g.ocean[d]) continue;
                boolean deep = g.lake[d] && g.smoothFilled[d] - g.smoothHeight[d] > 1.0;
                if (deep) continue;
                int d2 = g.downstream[d];
                if (d2 >= 0 && (channel[d2] || g.ocean[d2])) {
                    channel[d] = true;
                    changed = true;
                } else if (d2 >= 0 && !channel[d2] && !g.ocean[d2]) {
                    boolean deep2 = g.lake[d2] && g.smoothFilled[d2] - g.smoothHeight[d2] > 1.0;
                    if (!deep2) {
                        int d3 = g.downstream[d2];
                        if (d3 >= 0 && (channel[d3] || g.ocean[d3])) {
                            channel[d] = true;
                            channel[d2] = true;
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    /** Extend channels into the lakes they feed: follow up to four flooded cells downstream
     *  (stepping to the deepest adjacent lake cell where the flow leaves the lake), then add the
     *  lake cells bordering any channel together with each one's deepest lake neighbour. */
    private static void extendLakeChannels(HydroGrid g, boolean[] channel, Map<Long, Float> lakeLevels) {
        int n = g.n;
        boolean[] add = new boolean[channel.length];
        for (int i = 0; i < channel.length; i++) {
            if (!channel[i]) continue;
            int cur = g.downstream[i];
            for (int steps = 0; cur >= 0 && steps < 4 && !g.ocean[cur]; steps++) {
                int cx = cur % n, cz = cur / n;
                Float lv = lakeLevels.get(packCell(g.cellX0 + cx, g.cellZ0 + cz));
                boolean flooded = lv != null || (g.lake[cur] && g.smoothFilled[cur] - g.smoothHeight[cur] > 0.4);
                if (!flooded) break;
                double level = lv != null ? lv : g.smoothFilled[cur];
                double depth = level - g.smoothHeight[cur];
                // The first flooded cell is always admitted; deeper than 5.5 blocks, later cells
                // stop the walk.
                if (depth > 5.5 && steps > 0) break; // don't admit deep interiors
                add[cur] = true;
                int next = g.downstream[cur];
                if (next < 0 || g.ocean[next]) break;
                Float nLv = lakeLevels.get(packCell(g.cellX0 + next % n, g.cellZ0 + next / n));
                if (nLv != null || (g.lake[next] && g.smoothFilled[next] - g.smoothHeight[next] > 0.4)) {
                    cur = next;
                    continue;
                }
                int best = -1;
                // The search starts at the current depth, so the walk only steps to a strictly
                // deeper lake neighbour, and only if that neighbour is under 6 blocks deep.
                double bestDepth = depth;
                for (int d = 0; d < 8; d++) {
                    int nx = cx + DX[d], nz = cz + DZ[d];
                    if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                    int ni = nz * n + nx;
                    Float w = lakeLevels.get(packCell(g.cellX0 + nx, g.cellZ0 + nz));
                    if (w == null) continue;
                    double candidate = w - g.smoothHeight[ni];
                    if (candidate > bestDepth && candidate < 6.0) {
                        bestDepth = candidate;
                        best = ni;
                    }
                }
                if (best < 0) break;
                cur = best;
            }
        }
        // lake cells of moderate depth beside a channel (or an added cell) join it, together with
        // their deepest lake neighbour
        for (int i = 0; i < channel.length; i++) {
            if (!channel[i] && !add[i]) continue;
            int cx = i % n, cz = i / n;
            for (int d = 0; d < 8; d++) {
                int nx = cx + DX[d], nz = cz + DZ[d];
                if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                int ni = nz * n + nx;
                Float lv = lakeLevels.get(packCell(g.cellX0 + nx, g.cellZ0 + nz));
                if (lv == null) continue;
                double depth = lv - g.smoothHeight[ni];
                if (depth < 0.45 || depth > 6.5) continue;
                add[ni] = true;
                int bx = ni % n, bz = ni / n;
                int best = -1;
                double bestDepth = depth;
                for (int e = 0; e < 8; e++) {
                    int ox = bx + DX[e], oz = bz + DZ[e];
                    if (ox < 0 || oz < 0 || ox >= n || oz >= n) continue;
                    int oi = oz * n + ox;
                    Float w = lakeLevels.get(packCell(g.cellX0 + ox, g.cellZ0 + oz));
                    if (w == null) continue;
                    double candidate = w - g.smoothHeight[oi];
                    if (candidate > bestDepth && candidate < 6.5) {
                        bestDepth = candidate;
                        best = oi;
                    }
                }
                if (best >= 0) add[best] = true;
            }
        }
        for (int i = 0; i < add.length; i++) if (add[i]) channel[i] = true;
    }

    /** Extend channels that reach the sea a few ocean cells downstream (3 to 5 by drainage),
     *  while the sea floor stays at or above 49. */
    private static void extendEstuaries(HydroGrid g, boolean[] channel) {
        boolean[] add = new boolean[channel.length];
        for (int i = 0; i < channel.length; i++) {
            if (!channel[i] || g.ocean[i]) continue;
            int next = g.downstream[i];
            if (next < 0 || !g.ocean[next]) continue;
            double drain = g.drainageBlocks(i);
            int steps = drain > 2_500_000.0 ? 5 : drain > 600_000.0 ? 4 : 3;
            int cur = next;
            // The extension stops at the first non-ocean cell or where the sea floor drops below
            // 49.
            for (int s = 0; s < steps && cur >= 0 && g.ocean[cur] && g.smoothHeight[cur] >= 49.0; s++) {
                add[cur] = true;
                cur = g.downstream[cur];
            }
        }
        for (int i = 0; i < add.length; i++) if (add[i]) channel[i] = true;
    }

    private static boolean sameLake(Map<Long, Float> lakeLevels, HydroGrid g, int cellA, int cellB) {
        Float a = lakeLevelAtCell(lakeLevels, g, cellA);
        Float b = lakeLevelAtCell(lakeLevels, g, cellB);
        return a != null && b != null && Math.abs(a - b) < 0.51f;
    }

    private static Float lakeLevelAtCell(Map<Long, Float> lakeLevels, HydroGrid g, int cell) {
        int n = g.n;
        int cx = cell % n, cz = cell / n;
        return lakeLevels.get(packCell(g.cellX0 + cx, g.cellZ0 + cz));
    }

    private static int lateralJoin(HydroGrid g, boolean[] channel, int from, double minDrainageBlocks) {
        int n = g.n;
        int cx = from % n, cz = from / n;
        int best = -1;
        // The threshold starts at 5% above this cell's own drainage, so only a clearly larger
        // neighbouring channel is joined. Without one the result is -1.
        double bestDr = g.drainageBlocks(from) * 1.05;
        for (int d = 0; d < 8; d++) {
            int nx = cx + DX[d], nz = cz + DZ[d];
            if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
            int ni = nz * n + nx;
            if (!channel[ni]) continue;
            double dr = g.drainageBlocks(ni);
            if (dr >= minDrainageBlocks && dr > bestDr) {
                best = ni;
                bestDr = dr;
            }
        }
        return best;
    }

    private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] DZ = {-1, -1, -1, 0, 0, 1, 1, 1};

    private static final double SPRING_DAYLIGHT_TOL = 2.5;

    private static double[] point(HydroGrid g, int i) {
        int cx = i % g.n, cz = i / g.n;
        return new double[]{
                g.originX + cx * g.cellSize,
                g.originZ + cz * g.cellSize,
                g.waterLevel[i],
                g.drainageBlocks(i)};
    }

    private static ArrayList<double[]> chaikin(ArrayList<double[]> pts) {
        // Lists of fewer than 3 points come back as the same list. The end points are always kept
        // exactly, so segments still meet at their shared confluence cell.
        if (pts.size() < 3) return pts;
        ArrayList<double[]> out = new ArrayList<>(pts.size() * 2);
        out.add(pts.get(0));
        for (int k = 0; k + 1 < pts.size(); k++) {
            double[] a = pts.get(k), b = pts.get(k + 1);
            out.add(mix(a, b, 0.25));
            out.add(mix(a, b, 0.75));
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    private static double[] mix(double[] a, double[] b, double t) {
        double[] r = new double[a.length];
        for (int k = 0; k < a.length; k++) r[k] = a[k] + (b[k] - a[k]) * t;
        return r;
    }

    private static final double MAX_RIFFLE_SLOPE = 0.35;
    private static final double SNAP_RAMP_SLOPE = 1.4;

    /** Re-level each run of edges steeper than {@link #MAX_RIFFLE_SLOPE} as a ramp falling at
     *  {@link #SNAP_RAMP_SLOPE} from the lip, never below the run's exit level. */
    private static void snapFalls(List<double[]> pts) {
        int i = 0;
        while (i + 1 < pts.size()) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            // The floor of 0.001 keeps coincident points from dividing by zero.
            double d = Math.max(0.001, Math.hypot(b[0] - a[0], b[1] - a[1]));
            if ((a[2] - b[2]) / d <= MAX_RIFFLE_SLOPE) {
                i++;
                continue;
            }
            int j = i + 1;
            while (j + 1 < pts.size()) {
                double[] c = pts.get(j), e = pts.get(j + 1);
                double dd = Math.max(0.001, Math.hypot(e[0] - c[0], e[1] - c[1]));
                if ((c[2] - e[2]) / dd > MAX_RIFFLE_SLOPE) j++;
                else break;
            }
            double exit = pts.get(j)[2];
            double lip = a[2];
            double arc = 0.0;
            double[] prev = a;
            for (int k = i + 1; k <= j; k++) {
                double[] p = pts.get(k);
                arc += Math.max(0.001, Math.hypot(p[0] - prev[0], p[1] - prev[1]));
                // Example: with a lip at 80, an exit at 70 and points 4 and 8 blocks along the
                // run, the levels become 74.4 and then max(70, 68.8) = 70.
                p[2] = Math.max(exit, lip - SNAP_RAMP_SLOPE * arc);
                prev = p;
            }
            // Resume at the run's exit; its outgoing edge is at most the riffle slope, or the list
            // ends there.
            i = j;
        }
    }

    /** Estuary flare at a segment end: 0 unless the end cell is ocean or touches it; otherwise
     *  up to 1.8, smoothstepped by the share of low ground (below 67) in the surrounding 5x5 cells. */
    private static double mouthFlareAt(HydroGrid g, int endCell) {
        if (endCell < 0) return 0.0;
        int n = g.n, cx = endCell % n, cz = endCell / n;
        if (!g.ocean[endCell]) {
            boolean touches = false;
            for (int d = 0; d < 8 && !touches; d++) {
                int nx = cx + DX[d], nz = cz + DZ[d];
                if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                touches = g.ocean[nz * n + nx];
            }
            if (!touches) return 0.0;
        }
        int low = 0, total = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                int nx = cx + dx, nz = cz + dz;
                if (nx < 0 || nz < 0 || nx >= n || nz >= n) continue;
                total++;
                if (g.smoothHeight[nz * n + nx] < 67.0) low++;
            }
        }
        if (total == 0) return 0.0;
        // Below 35% low cells there is no flare; from 80% the flare is full. Example: a 57.5%
        // share gives t = 0.5 and a flare of 1.8·0.25·2 = 0.9.
        double t = Math.clamp(((double) low / total - 0.35) / 0.45, 0.0, 1.0);
        return 1.8 * t * t * (3.0 - 2.0 * t);
    }

    /** Bend the last ~9 cells before a mouth: a deterministic sinusoidal sideways offset, blended
     *  in toward the mouth, halved until the offset point's ground lies below {@code ceiling}. */
    private static void meanderMouth(HydroGrid g, List<double[]> pts, int endCell, double ceiling) {
        int m = pts.size();
        if (m < 4) return;
        // The hash is seeded from the end cell, so the same mouth bends the same way on every run.
        long h = mix(endCell * 0x9E3779B97F4A7C15L + 7146057691288625177L);
        double phase = hash01(h) * Math.PI * 2.0;
        double phase2 = hash01(mix(h)) * Math.PI * 2.0;
        double lambda = g.cellSize * (6.0 + 5.0 * hash01(mix(h + 17L)));
        double amp = g.cellSize * 1.1;
        double reach = 9.0 * g.cellSize;
        double[] back = new double[m];
        // back[k] is the arc length from point k to the mouth, so back[m-1] = 0 and the blend
        // weight is 1 at the mouth.
        for (int k = m - 2; k >= 0; k--)
            back[k] = back[k + 1] + Math.hypot(pts.get(k + 1)[0] - pts.get(k)[0], pts.get(k + 1)[1] - pts.get(k)[1]);
        // The first point is never moved, so the segment's upstream junction stays where it was.
        for (int k = 1; k < m; k++) {
            double d = back[k];
            if (d > reach) continue;
            double w = 1.0 - d / reach;
            w = w * w * (3.0 - 2.0 * w);
            double[] p = pts.get(k), prev = pts.get(k - 1), next = k + 1 < m ? pts.get(k + 1) : p;
            double tx = next[0] - prev[0], tz = next[1] - prev[1];
            double tl = Math.hypot(tx, tz);
            if (tl < 1e-6) continue;
            double px = -tz / tl, pz = tx / tl;
            double off = amp * w * (Math.sin(Math.PI * 2.0 * d / lambda + phase)
                    + 0.45 * Math.sin(Math.PI * 2.0 * d / (lambda * 0.43) + phase2));
            // The offset is tried at full, half and quarter size. If none lands below the ceiling,
            // the point stays unmoved.
            for (double scale = 1.0; scale > 0.2; scale *= 0.5) {
                double nx = p[0] + px * off * scale;
                double nz = p[1] + pz * off * scale;
                if (smoothHeightNear(g, nx, nz) < ceiling) {
                    p[0] = nx;
                    p[1] = nz;
                    break;
                }
            }
        }
    }

    /** Add a few deterministic distributary branches near a trunk mouth, each a segment of its
     *  own. */
    private void addDeltaBranches(HydroGrid g, TerrainField terrain, List<double[]> trunk, int endCell, double flare) {
        int m = trunk.size();
        if (m < 6) return;
        double[] last = trunk.get(m - 1);
        double drainage = last[3];
        long h = mix(endCell * 0xD6E8FEB86659FD93L + 0x94D049BB133111EBL);
        double roll = hash01(h);
        // Below 1.5M drainage: 75% none, 25% one branch. Below 6M: 45% none, 40% one, 15% two.
        // Otherwise: 25/40/25/10% for zero to three.
        int wanted = drainage < 1_500_000.0 ? (roll < 0.75 ? 0 : 1)
                : drainage < 6_000_000.0 ? (roll < 0.45 ? 0 : roll < 0.85 ? 1 : 2)
                : (roll < 0.25 ? 0 : roll < 0.65 ? 1 : roll < 0.9 ? 2 : 3);
        if (wanted == 0) return;
        double backTarget = g.cellSize * (3.0 + 2.0 * hash01(mix(h + 3L)));
        int split = m - 1;
        // Walk back from the mouth until 3 to 5 cells of arc are covered; split stays at least 1.
        for (double walked = 0.0; split > 1 && walked < backTarget; split--)
            walked += Math.hypot(trunk.get(split)[0] - trunk.get(split - 1)[0], trunk.get(split)[1] - trunk.get(split - 1)[1]);
        double[] apex = trunk.get(split);
        double dirX = last[0] - apex[0], dirZ = last[1] - apex[1];
        double dl = Math.hypot(dirX, dirZ);
        if (dl < 1e-6) return;
        dirX /= dl;
        dirZ /= dl;
        for (int b = 0; b < wanted; b++) {
            long bh = mix(h + 101L * (b + 1));
            // Branches alternate sides of the trunk direction, each turned 20 to 60 degrees.
            double sign = (b % 2 == 0) ? 1.0 : -1.0;
            double ang = sign * Math.toRadians(20.0 + 40.0 * hash01(bh));
            double cx = apex[0], cz = apex[1];
            double vx = dirX * Math.cos(ang) - dirZ * Math.sin(ang);
            double vz = dirX * Math.sin(ang) + dirZ * Math.cos(ang);
            ArrayList<double[]> branch = new ArrayList<>();
            double share = 0.22 + 0.16 * hash01(mix(bh + 5L));
            branch.add(new double[]{cx, cz, Math.max(TerrainField.SEA_LEVEL, apex[2]), drainage * share});
            int oceanRun = 0, wet = 0;
            double step = g.cellSize * 0.5;
            for (int steps = 0; steps < 32; steps++) {
                double wob = (hash01(mix(bh + 31L * steps)) - 0.5) * Math.toRadians(18.0);
                double nvx = vx * Math.cos(wob) - vz * Math.sin(wob);
                double nvz = vx * Math.sin(wob) + vz * Math.cos(wob);
                vx = nvx;
                vz = nvz;
                cx += vx * step;
                cz += vz * step;
                double hh = terrain != null ? terrain.height(cx, cz) : smoothHeightNear(g, cx, cz);
                // A branch stops on ground above 64; points are laid at level 63 whatever the
                // ground.
                if (hh > 64.0) break;
                branch.add(new double[]{cx, cz, TerrainField.SEA_LEVEL, drainage * share});
                if (hh <= 63.2) wet++;
                if (hh <= TerrainField.SEA_LEVEL) oceanRun++;
                else oceanRun = 0;
                if (oceanRun >= 3) break;
            }
            // A branch is kept only with at least 7 points, a last step at or below 63, and at
            // least 60% of its steps at or below 63.2.
            if (branch.size() < 7 || oceanRun < 1 || wet < 0.6 * (branch.size() - 1)) continue;
            // Branches are never heads and share the trunk's flare, so they widen toward their own
            // ends.
            addSegment(chaikin(chaikin(chaikin(branch))), false, flare);
        }
    }

    private static double smoothHeightNear(HydroGrid g, double x, double z) {
        // The nearest grid cell, clamped to the grid edge, so points off the grid read the border
        // cell.
        int cx = Math.clamp(Math.round((x - g.originX) / g.cellSize), 0, g.n - 1);
        int cz = Math.clamp(Math.round((z - g.originZ) / g.cellSize), 0, g.n - 1);
        return g.smoothHeight[cz * g.n + cx];
    }

    /**
     * This is the SplitMix64 finalizer; close inputs such as h and h+17 yield unrelated outputs.
     */
    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static double hash01(long h) {
        // The top 53 bits over 2^53 give a double in [0, 1) with every value exactly
        // representable.
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Drop the leading points of a head that lie more than {@link #SPRING_DAYLIGHT_TOL} below
     *  the terrain, so the stream starts where it daylights; clears the list if fewer than two
     *  points would remain. */
    private static void trimBuriedSpring(List<double[]> pts, TerrainField terrain) {
        int cut = 0;
        while (cut < pts.size()) {
            double[] p = pts.get(cut);
            if (terrain.height(p[0], p[1]) <= p[2] + SPRING_DAYLIGHT_TOL) break;
            cut++;
        }
        if (cut == 0) return;
        if (pts.size() - cut < 2) pts.clear();
        else pts.subList(0, cut).clear();
    }

    private void addSegment(List<double[]> pts, boolean head, double mouthFlare) {
        snapFalls(pts);
        int m = pts.size();
        double[] xs = new double[m], zs = new double[m];
        float[] lv = new float[m], dr = new float[m];
        for (int k = 0; k < m; k++) {
            double[] p = pts.get(k);
            xs[k] = p[0];
            zs[k] = p[1];
            lv[k] = (float) p[2];
            dr[k] = (float) p[3];
        }
        segments.add(new Segment(xs, zs, lv, dr, head, mouthFlare));
    }

    private void buildIndex() {
        Map<Long, ArrayList<Long>> edgeLists = new HashMap<>();
        for (int s = 0; s < segments.size(); s++) {
            Segment seg = segments.get(s);
            for (int e = 0; e + 1 < seg.x.length; e++) {
                // An edge is listed in every 128-block bucket its bounding box touches, so a long
                // or diagonal edge can appear in several buckets.
                int bx0 = (int) Math.floor(Math.min(seg.x[e], seg.x[e + 1]) / 128.0);
                int bx1 = (int) Math.floor(Math.max(seg.x[e], seg.x[e + 1]) / 128.0);
                int bz0 = (int) Math.floor(Math.min(seg.z[e], seg.z[e + 1]) / 128.0);
                int bz1 = (int) Math.floor(Math.max(seg.z[e], seg.z[e + 1]) / 128.0);
                // Segment index in the high 32 bits and edge index in the low 32; query unpacks
                // them the same way.
                long enc = ((long) s << 32) | e;
                for (int bz = bz0; bz <= bz1; bz++) {
                    for (int bx = bx0; bx <= bx1; bx++) {
                        edgeLists.computeIfAbsent(packCell(bx, bz), k -> new ArrayList<>()).add(enc);
                    }
                }
            }
        }
        for (var en : edgeLists.entrySet()) {
            long[] arr = new long[en.getValue().size()];
            for (int k = 0; k < arr.length; k++) arr[k] = en.getValue().get(k);
            buckets.put(en.getKey(), arr);
        }
    }

    private static long packCell(int a, int b) {
        // The first coordinate fills the high 32 bits and the second the masked low 32 bits, so a
        // negative second coordinate cannot sign-extend over the first. Lake keys and 128-block
        // bucket keys both use this packing.
        return ((long) a << 32) ^ (b & 0xFFFFFFFFL);
    }

    /** The lake surface of the grid cell nearest to a world x/z, or NaN if it holds no lake. */
    public double lakeLevelAt(double x, double z) {
        Float lv = lakeLevels.get(packCell((int) Math.round(x / cellSize), (int) Math.round(z / cellSize)));
        return lv == null ? Double.NaN : lv;
    }

    /** Lake surface under a world point from the four surrounding cells: the most-weighted lake
     *  level, returned only if the cells at that level carry more than 22% of the bilinear
     *  weight; otherwise NaN. */
    public double lakeLevelSmooth(double x, double z) {
        double gx = x / cellSize, gz = z / cellSize;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        float bestLv = Float.NaN;
        double bestW = 0;
        double[] w = new double[4];
        Float[] lv = new Float[4];
        int k = 0;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dx = 0; dx <= 1; dx++) {
                lv[k] = lakeLevels.get(packCell(x0 + dx, z0 + dz));
                w[k] = (dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz);
                if (lv[k] != null && w[k] > bestW) { bestW = w[k]; bestLv = lv[k]; }
                k++;
            }
        }
        if (Float.isNaN(bestLv)) return Double.NaN;
        // coverage = total weight of the cells at the dominant lake level
        double cover = 0;
        for (k = 0; k < 4; k++) {
            // Cells whose levels differ by less than 0.5 are counted as the same lake.
            if (lv[k] != null && Math.abs(lv[k] - bestLv) < 0.5f) cover += w[k];
        }
        // The level is returned only if cells at that level carry more than 22% of the bilinear
        // weight.
        return cover > 0.22 ? bestLv : Double.NaN;
    }

    /** The most-weighted lake level of the four surrounding cells, or NaN if none holds a lake;
     *  unlike {@link #lakeLevelSmooth} there is no coverage threshold. */
    public double lakeLevelHint(double x, double z) {
        double gx = x / cellSize, gz = z / cellSize;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        float bestLv = Float.NaN;
        double bestW = 0;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dx = 0; dx <= 1; dx++) {
                Float lv = lakeLevels.get(packCell(x0 + dx, z0 + dz));
                if (lv == null) continue;
                double w = (dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz);
                if (w > bestW) {
                    bestW = w;
                    bestLv = lv;
                }
            }
        }
        return Float.isNaN(bestLv) ? Double.NaN : bestLv;
    }

    /** The lake surface of the nearest lake cell within {@code reachCells}, or NaN. */
    public double lakeLevelNear(double x, double z, double reachCells) {
        double gx = x / cellSize, gz = z / cellSize;
        int cx = (int) Math.round(gx), cz = (int) Math.round(gz);
        // The scan covers at least one cell each way; the squared-distance check then enforces the
        // actual reach.
        int r = Math.max(1, (int) Math.ceil(reachCells));
        float best = Float.NaN;
        double bestD = Double.POSITIVE_INFINITY;
        double reach2 = reachCells * reachCells;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                Float lv = lakeLevels.get(packCell(cx + dx, cz + dz));
                if (lv == null) continue;
                double ddx = gx - (cx + dx), ddz = gz - (cz + dz);
                double d = ddx * ddx + ddz * ddz;
                if (d < bestD && d <= reach2) {
                    bestD = d;
                    best = lv;
                }
            }
        }
        return Float.isNaN(best) ? Double.NaN : best;
    }

    /** 0..1 lake coverage at a world x/z: the bilinear weight of the surrounding cells at the
     *  dominant lake level, as used by {@link #lakeLevelSmooth}; 0 off the lakes. */
    public double lakeCoverage(double x, double z) {
        double gx = x / cellSize, gz = z / cellSize;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        float bestLv = Float.NaN;
        double bestW = 0;
        double[] w = new double[4];
        Float[] lv = new Float[4];
        int k = 0;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dx = 0; dx <= 1; dx++) {
                lv[k] = lakeLevels.get(packCell(x0 + dx, z0 + dz));
                w[k] = (dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz);
                if (lv[k] != null && w[k] > bestW) {
                    bestW = w[k];
                    bestLv = lv[k];
                }
                k++;
            }
        }
        if (Float.isNaN(bestLv)) return 0;
        double cover = 0;
        for (k = 0; k < 4; k++) {
            if (lv[k] != null && Math.abs(lv[k] - bestLv) < 0.5f) cover += w[k];
        }
        return cover;
    }

    /** Distance-decayed sum of the level drops over the up to ten edges upstream of vertex k. */
    private static double weightedDropBehind(Segment seg, int k) {
        double sum = 0.0;
        for (int j = 1; j <= 10; j++) {
            int b = k - j + 1;
            int a = k - j;
            if (a < 0) break;
            // Edge weights fall from 1 for the edge ending at k, to about 0.42 four edges back, to
            // about 0.08 ten edges back. Rises count as zero.
            sum += Math.max(0.0, seg.level[a] - seg.level[b]) * Math.exp(-(j - 1) / 3.5);
        }
        return sum;
    }

    /** Nearest point/tangent over all polylines within maxDist, scored by distance minus half the
     *  local width, or null. */
    public Sample query(double px, double pz, double maxDist) {
        int bx0 = (int) Math.floor((px - maxDist) / 128.0);
        int bx1 = (int) Math.floor((px + maxDist) / 128.0);
        int bz0 = (int) Math.floor((pz - maxDist) / 128.0);
        int bz1 = (int) Math.floor((pz + maxDist) / 128.0);
        // Starting the best score at maxDist admits any edge whose distance minus half-width is
        // under maxDist. Only edges in buckets within maxDist of the point are tested.
        double bestScore = maxDist;
        double bestD2 = maxDist * maxDist;
        Segment bestSeg = null;
        int bestEdge = -1;
        double bestT = 0;
        for (int bz = bz0; bz <= bz1; bz++) {
            for (int bx = bx0; bx <= bx1; bx++) {
                long[] edges = buckets.get(packCell(bx, bz));
                if (edges == null) continue;
                for (long enc : edges) {
                    Segment seg = segments.get((int) (enc >>> 32));
                    int e = (int) (enc & 0xFFFFFFFFL);
                    double ax = seg.x[e], az = seg.z[e];
                    double bxx = seg.x[e + 1], bzz = seg.z[e + 1];
                    double dx = bxx - ax, dz = bzz - az;
                    double len2 = dx * dx + dz * dz;
                    double t = len2 == 0 ? 0 : Math.clamp(((px - ax) * dx + (pz - az) * dz) / len2, 0, 1);
                    double qx = ax + t * dx, qz = az + t * dz;
                    double d2 = (px - qx) * (px - qx) + (pz - qz) * (pz - qz);
                    double dist = Math.sqrt(d2);
                    // score by distance to the water edge; head reaches taper to 25% width over
                    // their first 160 blocks
                    double halfW = (seg.width[e] + t * (seg.width[e + 1] - seg.width[e])) * 0.5;
                    if (seg.head) {
                        double along = seg.arc[e] + t * (seg.arc[e + 1] - seg.arc[e]);
                        // Example: at 80 blocks from the source, a head reach counts at 62.5% of
                        // its half-width.
                        if (along < 160.0) halfW *= 0.25 + 0.75 * (along / 160.0);
                    }
                    double score = dist - halfW;
                    // Scores within 1e-6 count as equal, and then the geometrically nearer edge
                    // wins.
                    if (score < bestScore - 1e-6
                            || (Math.abs(score - bestScore) <= 1e-6 && d2 < bestD2)) {
                        bestScore = score;
                        bestD2 = d2;
                        bestSeg = seg;
                        bestEdge = e;
                        bestT = t;
                    }
                }
            }
        }
        if (bestSeg == null) return null;

        Sample s = new Sample();
        int e = bestEdge;
        double dx = bestSeg.x[e + 1] - bestSeg.x[e], dz = bestSeg.z[e + 1] - bestSeg.z[e];
        double len = Math.sqrt(dx * dx + dz * dz);
        s.dist = Math.sqrt(bestD2);
        s.cx = bestSeg.x[e] + bestT * dx;
        s.cz = bestSeg.z[e] + bestT * dz;
        s.level = bestSeg.level[e] + bestT * (bestSeg.level[e + 1] - bestSeg.level[e]);
        int n = bestSeg.level.length;
        // Vertex indices are clamped at both ends, so near a segment end the drop spans fewer
        // edges.
        int eUpA = Math.max(0, e - 1);
        int eDownA = Math.min(n - 1, e + 2);
        int eUpB = Math.max(0, e);
        int eDownB = Math.min(n - 1, e + 3);
        // Fall measures over the vertices around each end of the nearest edge, interpolated
        // across it.
        double plungeA = bestSeg.level[eDownA];
        double plungeB = bestSeg.level[eDownB];
        double dropA = bestSeg.level[eUpA] - plungeA;
        double dropB = bestSeg.level[eUpB] - plungeB;
        s.plungeLevel = plungeA + bestT * (plungeB - plungeA);
        s.fallDrop = dropA + bestT * (dropB - dropA);
        s.fallBehind = weightedDropBehind(bestSeg, e) * (1.0 - bestT)
                + weightedDropBehind(bestSeg, Math.min(n - 1, e + 1)) * bestT;
        // Local bed slope over the same vertices.
        double runA = Math.max(1.0, bestSeg.arc[eDownA] - bestSeg.arc[eUpA]);
        double runB = Math.max(1.0, bestSeg.arc[eDownB] - bestSeg.arc[eUpB]);
        // Rises are ignored, so slope is never negative.
        double slopeA = Math.max(0.0, dropA) / runA;
        double slopeB = Math.max(0.0, dropB) / runB;
        s.slope = slopeA + bestT * (slopeB - slopeA);
        s.drainage = bestSeg.drainage[e] + bestT * (bestSeg.drainage[e + 1] - bestSeg.drainage[e]);
        s.mouth = bestSeg.mouth[e] + bestT * (bestSeg.mouth[e + 1] - bestSeg.mouth[e]);
        s.width = bestSeg.width[e] + bestT * (bestSeg.width[e + 1] - bestSeg.width[e]);
        // Depth grows by up to 35% at an estuary mouth.
        s.depth = depthOf(s.drainage) * (1.0 + 0.35 * s.mouth);
        // Discrete signed curvature through three vertices spaced about a sixth of the width
        // apart: 2·cross / (|ab|·|bc|·|ac|).
        int off = Math.max(1, (int) Math.round(s.width / 6.0));
        int ia = Math.max(0, e - off);
        int ib = e + 1;
        int ic = Math.min(bestSeg.x.length - 1, e + 1 + off);
        double abx = bestSeg.x[ib] - bestSeg.x[ia];
        double abz = bestSeg.z[ib] - bestSeg.z[ia];
        double bcx = bestSeg.x[ic] - bestSeg.x[ib];
        double bcz = bestSeg.z[ic] - bestSeg.z[ib];
        double acx = bestSeg.x[ic] - bestSeg.x[ia];
        double acz = bestSeg.z[ic] - bestSeg.z[ia];
        double cross = abx * bcz - abz * bcx;
        double denom = Math.sqrt((abx * abx + abz * abz) * (bcx * bcx + bcz * bcz) * (acx * acx + acz * acz));
        // This is 1/R of the circle through the three points (50 blocks radius gives 0.02), with
        // the sign of the cross product giving the turn direction. Collinear or coincident points
        // give 0.
        s.curvature = denom < 1e-6 ? 0.0 : 2.0 * cross / denom;
        // head reaches taper width, depth and valley over their first 160 blocks
        double valleyWidth = widthOf(s.drainage);
        if (bestSeg.head) {
            double along = bestSeg.arc[e] + bestT * (bestSeg.arc[e + 1] - bestSeg.arc[e]);
            if (along < 160.0) {
                double f = 0.25 + 0.75 * (along / 160.0);
                s.width *= f;
                s.depth *= f;
                valleyWidth *= f;
            }
        }
        s.valleyRadius = valleyRadiusOf(valleyWidth);
        // A zero-length edge falls back to the +x direction.
        s.dirX = len == 0 ? 1 : dx / len;
        s.dirZ = len == 0 ? 0 : dz / len;
        // signed lateral distance from the centreline
        s.lateral = s.dirX * (pz - s.cz) - s.dirZ * (px - s.cx);
        return s;
    }
}
