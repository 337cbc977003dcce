package dev.calrovo.confluence.client;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The single, continuous foam texture the water shader samples.
 *
 * <p>Foam is its own intensity field. It is sourced over shallow water cells
 * whose intensity exceeds {@link #SRC_MIN}, gated by coherent value noise and
 * a slow per-cell pulse, so foam appears in patches along the shore. It is
 * transported semi-Lagrangian along each cell's flow vector, then decays.
 *
 * <p>The field is a {@link #SIZE}×{@link #SIZE} window that follows the player
 * in 8-block steps; chunks without a deposited patch just fade their foam out.
 */
public final class FoamField {
	public static final int SIZE = 384;
	public static final class_2960 TEXTURE = class_2960.method_60655("confluence", "foam_field");

	/** Matches the 20 Hz client tick the field advects at. */
	private static final float DT = 0.05f;

	/**
	 * Per-tick factor of about 0.989, so carried foam falls to 1/e after 4.5 s (90 ticks).
	 */
	private static final float DECAY = (float) Math.exp(-DT / 4.5);

	/** Per-tick decay of carried foam over dry cells. */
	private static final float DRY_DECAY = 0.80f;

	/** Intensity above which a shallow cell starts producing new foam. */
	private static final float SRC_MIN = 0.5f;

	/**
	 * One chunk's per-cell foam source (16×16): intensity (negative for dry
	 * cells) and the flow vector foam is carried along.
	 */
	static final class SimPatch {
		final float[] inten = new float[256];
		final float[] fx = new float[256];
		final float[] fz = new float[256];
	}

	/** Source patches keyed by chunk position (see {@link #deposit}). */
	private static final Map<Long, SimPatch> sim = new ConcurrentHashMap<>();

	private static float[] f = new float[SIZE * SIZE];
	private static float[] scratch = new float[SIZE * SIZE];

	/** MC block coordinate of texel (0,0). */
	private static int ox = Integer.MIN_VALUE;
	private static int oz;
	private static class_1043 tex;
	private static long ticks;

	private FoamField() {
	}

	/** Stateless integer-lattice hash in [0,1] — drives the foam-source noise. */
	private static float cellHash(int x, int z) {
		// int multiplication wraps modulo 2^32; the low 24 bits divided by 2^24 - 1 give a value
		// in [0,1] inclusive.
		int h = x * 0x9E3779B1 + z * 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0x27D4EB2F;
		h ^= h >>> 16;
		return (h & 0xFFFFFF) / 16777215f;
	}

	/**
	 * Smooth value noise in [0,1] over a coarse world lattice (smoothstep
	 * interpolated between {@link #cellHash} corners). Evaluated in world
	 * coordinates, so it is coherent and independent of the field's origin.
	 */
	private static float srcNoise(float x, float z) {
		int x0 = (int) Math.floor(x);
		int z0 = (int) Math.floor(z);
		float fx = x - x0, fz = z - z0;
		fx = fx * fx * (3f - 2f * fx);
		fz = fz * fz * (3f - 2f * fz);
		float a = cellHash(x0, z0), b = cellHash(x0 + 1, z0);
		float c = cellHash(x0, z0 + 1), d = cellHash(x0 + 1, z0 + 1);
		// Bilinear blend of the four corners: (0,0) yields a and (1,1) yields d.
		return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
	}

	public static int originX() {
		return ox;
	}

	public static int originZ() {
		return oz;
	}

	private static long key(int px, int pz) {
		// pz is masked so a negative pz cannot sign-extend over px in the high 32 bits.
		return ((long) px << 32) ^ (pz & 0xFFFFFFFFL);
	}

	/**
	 * Copy a chunk's inner 16×16 cells out of a margin-padded source grid and
	 * file them where the tick can stitch them in. Cells whose surface is NaN
	 * are stored as dry (negative intensity).
	 */
	static void deposit(int px, int pz, double[] surf, float[] fx, float[] fz,
			float[] intensity, int w, int margin) {
		SimPatch sp = new SimPatch();
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int ci = (margin + z) * w + (margin + x);
				int i = z * 16 + x;
				if (Double.isNaN(surf[ci])) {
					sp.inten[i] = -1f;
				} else {
					sp.inten[i] = intensity[ci];
					sp.fx[i] = fx[ci];
					sp.fz[i] = fz[ci];
				}
			}
		}
		sim.put(key(px, pz), sp);
	}

	/** Forget a chunk's patch. */
	static void drop(int px, int pz) {
		sim.remove(key(px, pz));
	}

	/** Wipe all field state (e.g. dimension/server change). */
	static void clear() {
		sim.clear();
		Arrays.fill(f, 0f);
		ox = Integer.MIN_VALUE;
	}

	static void tick(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			return;
		}
		// Subtraction binds tighter than &, so this is (x - 192) & ~7, flooring to a multiple of 8
		// even for negatives: x = 100 gives -92 & ~7 = -96.
		int wantX = client.field_1724.method_31477() - SIZE / 2 & ~7;
		int wantZ = client.field_1724.method_31479() - SIZE / 2 & ~7;
		// MIN_VALUE marks an unplaced window; clear() sets it back.
		if (ox == Integer.MIN_VALUE) {
			ox = wantX;
			oz = wantZ;
			Arrays.fill(f, 0f);
		} else if (Math.abs(wantX - ox) >= 8 || Math.abs(wantZ - oz) >= 8) {
			shiftTo(wantX, wantZ);
		}
		step();
		upload(client);
	}

	private static void shiftTo(int nx, int nz) {
		Arrays.fill(scratch, 0f);
		int dx = nx - ox;
		int dz = nz - oz;
		int x0 = Math.max(0, dx);
		int x1 = Math.min(SIZE, SIZE + dx);
		for (int z = Math.max(0, dz), zEnd = Math.min(SIZE, SIZE + dz); z < zEnd; z++) {
			int srcRow = z * SIZE;
			// Source texel x lands at x - dx in the new window; only the overlap is copied, and
			// the rest stays zero.
			int dstRow = (z - dz) * SIZE - dx;
			for (int x = x0; x < x1; x++) {
				scratch[dstRow + x] = f[srcRow + x];
			}
		}
		// Buffers are swapped rather than reallocated; step() refills scratch before reading it.
		float[] t = f;
		f = scratch;
		scratch = t;
		ox = nx;
		oz = nz;
	}

	/**
	 * Advect and decay. Every texel over a shallow cell gets a semi-Lagrangian
	 * transport along the cell's flow vector plus fresh source foam, then
	 * decays; dry cells and chunks without a patch only fade.
	 */
	private static void step() {
		ticks++;
		float[] v = scratch;
		Arrays.fill(v, 0f);
		// Iterate only the chunks the field overlaps.
		int px0 = ox >> 4, pz0 = oz >> 4;
		// >> is an arithmetic shift, so it floors negative coordinates to the chunk holding the
		// last texel.
		int px1 = ox + SIZE - 1 >> 4, pz1 = oz + SIZE - 1 >> 4;
		for (int pz = pz0; pz <= pz1; pz++) {
			for (int px = px0; px <= px1; px++) {
				SimPatch sp = sim.get(key(px, pz));
				if (sp == null) {
					// No patch for this chunk: existing foam fades out.
					for (int i = 0; i < 256; i++) {
						int cx = (px << 4) + (i & 15) - ox;
						int cz = (pz << 4) + (i >> 4) - oz;
						if (cx >= 0 && cz >= 0 && cx < SIZE && cz < SIZE) {
							v[cz * SIZE + cx] = f[cz * SIZE + cx] * 0.95f;
						}
					}
					continue;
				}
				for (int i = 0; i < 256; i++) {
					int bx = (px << 4) + (i & 15);
					int bz = (pz << 4) + (i >> 4);
					int cx = bx - ox;
					int cz = bz - oz;
					if (cx < 0 || cz < 0 || cx >= SIZE || cz >= SIZE) {
						continue; // outside the field
					}
					float inten = sp.inten[i];
					if (inten < 0f) { // dry cell: carried foam fades quickly
						v[cz * SIZE + cx] = f[cz * SIZE + cx] * DRY_DECAY;
						continue;
					}
					// semi-Lagrangian backtrace: sample the carried field
					// upstream along the flow vector
					float spd = (0.8f + 3.4f * inten) * DT;
					// The +0.5 targets the cell centre; bilinear() subtracts it again to line up
					// with texel centres.
					float carried = bilinear(bx + 0.5f - sp.fx[i] * spd, bz + 0.5f - sp.fz[i] * spd);
					// births: gated noise-patch × periodic pulse
					float born = 0f;
					float excess = inten - SRC_MIN;
					if (excess > 0f) {
						// Noise below 0.35 gives no births; the 1.5 cap is reached at a noise
						// value of 0.975.
						float gate = Math.min(1.5f, Math.max(0f, (srcNoise(bx * 0.35f, bz * 0.35f) - 0.35f) * 2.4f));
						float pulse = 0.25f + 1.05f * Math.max(0f,
								(float) Math.sin((ticks * 0.011f + cellHash(bx >> 3, bz >> 3)) * 6.2831855f));
						// Example: excess 0.5 gives 0.9, then 0.045 per tick before gate and
						// pulse.
						born = 3.0f * excess * excess + 0.3f * excess;
						born = born * DT * gate * pulse;
					}
					float nv = carried * DECAY + born;
					// Clamping keeps upload() within 0..255.
					v[cz * SIZE + cx] = nv > 1f ? 1f : nv;
				}
			}
		}
		float[] t = f;
		f = v;
		scratch = t;
	}

	/** Bilinear sample of the current field at a world position. */
	private static float bilinear(float wx, float wz) {
		float u = wx - ox - 0.5f;
		float w = wz - oz - 0.5f;
		int i0 = (int) Math.floor(u);
		int j0 = (int) Math.floor(w);
		float fu = u - i0;
		float fw = w - j0;
		float s = 0f;
		for (int dj = 0; dj <= 1; dj++) {
			int j = j0 + dj;
			// Taps outside the window add zero and the weights are not renormalised, so foam thins
			// at the edges.
			if (j < 0 || j >= SIZE) {
				continue;
			}
			float wj = dj == 0 ? 1f - fw : fw;
			for (int di = 0; di <= 1; di++) {
				int i = i0 + di;
				if (i < 0 || i >= SIZE) {
					continue;
				}
				s += f[j * SIZE + i] * wj * (di == 0 ? 1f - fu : fu);
			}
		}
		return s;
	}

	static void ensureTexture(class_310 client) {
		if (tex != null) {
			return;
		}
		// Greyscale intensity, linearly filtered, no mipmaps.
		tex = new class_1043(SIZE, SIZE, true);
		tex.method_4527(true, false);
		client.method_1531().method_4616(TEXTURE, tex);
	}

	private static void upload(class_310 client) {
		ensureTexture(client);
		class_1011 img = tex.method_4525();
		if (img == null) {
			return;
		}
		for (int z = 0; z < SIZE; z++) {
			for (int x = 0; x < SIZE; x++) {
				int v = (int) (f[z * SIZE + x] * 255f + 0.5f);
				img.method_4305(x, z, 0xFF000000 | (v << 16) | (v << 8) | v);
			}
		}
		tex.method_4524();
	}
}
