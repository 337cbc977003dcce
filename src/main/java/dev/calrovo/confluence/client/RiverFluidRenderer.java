package dev.calrovo.confluence.client;

import dev.calrovo.confluence.ConfluenceFluids;
import dev.calrovo.confluence.fluid.RiverFluid;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_4588;
import net.minecraft.class_761;

/**
 * Renders river fluids.
 */
public class RiverFluidRenderer implements FluidRenderHandler {

    private FluidRenderHandler waterHandler;
    private class_1058 foam, fall;

    private FluidRenderHandler water() {
        // The water handler is looked up on first use and cached. Sprites are delegated to it.
        if (waterHandler == null) waterHandler = FluidRenderHandlerRegistry.INSTANCE.get(class_3612.field_15910);
        return waterHandler;
    }

    @Override
    public class_1058[] getFluidSprites(class_1920 view, class_2338 pos, class_3610 state) {
        return water().getFluidSprites(view, pos, state);
    }

    @Override
    public void reloadTextures(class_1059 textureAtlas) {
        foam = textureAtlas.method_4608(class_2960.method_60655("confluence", "block/river_foam"));
        fall = textureAtlas.method_4608(class_2960.method_60655("confluence", "block/river_fall"));
    }

    @Override
    public int getFluidColor(class_1920 view, class_2338 pos, class_3610 state) {
        // Without a view and position, the fixed colour 0x3F76E4 is returned.
        return view != null && pos != null ? class_1163.method_4961(view, pos) : 0x3F76E4;
    }

    static boolean isWaterFamily(class_3610 state) {
        return !state.method_15769()
                && (state.method_15772() == ConfluenceFluids.RIVER_WATER
                || state.method_15772().method_15780(class_3612.field_15910));
    }

    /**
     * True if the levels `yLo..yHi` of the adjacent column at (nx, nz) are solid,
     * allowing a single non-solid level when more than one level is checked.
     */
    static boolean solidBankSeals(class_1920 world, int nx, int nz, int yLo, int yHi, class_2350 faceTowardUs) {
        // An inverted range never seals.
        if (yHi < yLo) return false;
        class_2338.class_2339 p = new class_2338.class_2339();
        // With one level, that level must be solid. With two or more, one gap is allowed: 2 of 3
        // or 1 of 2 still seals.
        int solid = 0, total = 0;
        for (int y = yLo; y <= yHi; y++) {
            total++;
            p.method_10103(nx, y, nz);
            class_2680 st = world.method_8320(p);
            // opaque full cube, or a full face turned toward us
            if (st.method_26216(world, p) || st.method_26206(world, p, faceTowardUs)) solid++;
        }
        // all levels solid, or at most one gap when several levels are checked
        return total > 0 && solid >= total - (total > 1 ? 1 : 0);
    }

    /** Is there an opaque full block within one level of this surface point? */
    static boolean solidBankNearSurface(class_1920 world, int x, int z, double surfaceY) {
        // The small epsilon keeps a surface exactly on a block top in the block below: 65.0 scans
        // 63..65, not 64..66.
        int y = (int) Math.floor(surfaceY - 0.001);
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int dy = -1; dy <= 1; dy++) {
            p.method_10103(x, y + dy, z);
            class_2680 st = world.method_8320(p);
            if (st.method_26216(world, p)) return true;
        }
        return false;
    }

    /**
     * The absolute surface Y of the topmost water-family block in the column at pos+(dx,dz),
     * searching from one block above down to minDy, or NaN if there is none.
     */
    static double columnSurface(class_1920 world, class_2338 pos, int dx, int dz, int minDy) {
        class_2338.class_2339 p = new class_2338.class_2339();
        // a water block with water above counts as full height, otherwise its own height is used
        for (int dy = 1; dy >= minDy; dy--) {
            p.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz);
            class_3610 fs = world.method_8316(p);
            if (!isWaterFamily(fs)) continue;
            // p moves up one block to test for water above. It is reset inside the height call, so
            // the height is read at the found block, not the one above.
            p.method_10103(p.method_10263(), p.method_10264() + 1, p.method_10260());
            if (isWaterFamily(world.method_8316(p))) return pos.method_10264() + dy + 1.0;
            return pos.method_10264() + dy + fs.method_15763(world,
                    p.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz));
        }
        return Double.NaN;
    }

    /**
     * Scan a neighbour column downward: stores its surface Y (or NaN) and the
     * normalised river speed of its top water block at index idx.
     */
    static void scanColumn(class_1920 world, class_2338 pos, int dx, int dz,
                                   double[] surf, float[] spd, int idx) {
        // A column with no water-family block in dy 1..-6 keeps NaN and speed 0.
        surf[idx] = Double.NaN;
        spd[idx] = 0f;
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int dy = 1; dy >= -6; dy--) {
            p.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz);
            class_3610 fs = world.method_8316(p);
            if (!isWaterFamily(fs)) continue;
            if (fs.method_15772() instanceof RiverFluid) {
                // Only RiverFluid columns carry speed, and other water stays 0. SPEED 7 maps to
                // 1.0.
                spd[idx] = fs.method_11654(RiverFluid.SPEED) / 7f;
            }
            // As in columnSurface, p moves up for the test and is reset before the height is read.
            p.method_10103(p.method_10263(), p.method_10264() + 1, p.method_10260());
            if (isWaterFamily(world.method_8316(p))) {
                surf[idx] = pos.method_10264() + dy + 1.0;
            } else {
                surf[idx] = pos.method_10264() + dy + fs.method_15763(world,
                        p.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz));
            }
            return;
        }
    }

    private static float smooth(float t) {
        // Smoothstep after clamping to 0..1, e.g. 0.25 → 0.156 and 0.5 → 0.5.
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    @Override
    public void renderFluid(class_2338 pos, class_1920 world, class_4588 buffer, class_2680 blockState, class_3610 fluidState) {
        class_1058[] sprites = getFluidSprites(world, pos, fluidState);
        class_1058 still = sprites[0];
        class_1058 flowing = sprites[1];

        int color = getFluidColor(world, pos, fluidState);
        float cr = ((color >> 16) & 0xFF) / 255f;
        float cg = ((color >> 8) & 0xFF) / 255f;
        float cb = (color & 0xFF) / 255f;

        // fast water is tinted toward white, starting a little past half speed
        int speed = fluidState.method_11654(RiverFluid.SPEED);
        // Speed 3 gives 0 because 3/7 is below 0.45. Speed 4 gives (0.571-0.45)·0.55 ≈ 0.067, and
        // speed 7 gives 0.55·0.55 ≈ 0.30.
        float whiten = Math.max(0f, (speed / 7f) - 0.45f) * 0.55f;
        if (whiten > 0f) {
            cr += (1f - cr) * whiten;
            cg += (1f - cg) * whiten;
            cb += (1f - cb) * whiten;
        }

        // Vertices are relative to the 16-block section, and & 15 also maps negatives, e.g. -1 →
        // 15.
        float xO = pos.method_10263() & 15;
        float yO = pos.method_10264() & 15;
        float zO = pos.method_10260() & 15;
        // Water above means full height and no top face here.
        boolean submerged = isWaterFamily(world.method_8316(pos.method_10084()));
        int light = light(world, pos);
        float upShade = world.method_24852(class_2350.field_11036, true);

        // sample the 3x3 neighbourhood once: surface Y and speed per column
        double[] surf = new double[9];
        float[] spd = new float[9];
        // Column index is (dz+1)·3 + dx+1, so our own column is 4, (-1,-1) is 0 and (1,1) is 8.
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                scanColumn(world, pos, dx, dz, surf, spd, (dz + 1) * 3 + dx + 1);

        double own = submerged ? pos.method_10264() + 1.0
                : pos.method_10264() + fluidState.method_15763(world, pos);
        // corner heights relative to the block, and foam alpha per corner
        float[] corner = new float[4];
        float[] foamA = new float[4];
        if (!submerged) {
            for (int c = 0; c < 4; c++) {
                // Corner index to (x, z) offset: 0→(0,0), 1→(1,0), 2→(1,1), 3→(0,1). The top
                // vertices and the wall cases below depend on this order.
                int cx = c != 1 && c != 2 ? 0 : 1;
                int cz = c != 2 && c != 3 ? 0 : 1;
                double sum = own;
                int n = 1;
                float intensity = spd[4];
                float relief = 0f;
                // average our surface with the three columns sharing this corner
                for (int k = 0; k < 3; k++) {
                    // k=0 takes the diagonal column, k=1 the X neighbour and k=2 the Z neighbour.
                    // For corner 1 these are (1,-1), (1,0) and (0,-1).
                    int dx = k == 2 ? 0 : cx == 0 ? -1 : 1;
                    int dz = k == 1 ? 0 : cz == 0 ? -1 : 1;
                    int idx = (dz + 1) * 3 + dx + 1;
                    double s = surf[idx];
                    if (!Double.isNaN(s)) {
                        sum += s;
                        n++;
                        // Relief counts only neighbours higher than our surface. Because it starts
                        // at 0, it never goes negative.
                        relief = Math.max(relief, (float) (s - own));
                    }
                    // Speed is added even for dry columns, whose speed is 0, and the divisor is
                    // always 4, so dry neighbours dilute the intensity.
                    intensity += spd[idx];
                }
                // The corner is the mean of the wet columns, relative to our block and lowered
                // 1mm. For example, at y=64 with 64.875, 65.0, dry and 64.5, the corner is
                // 194.375/3 - 64 - 0.001 ≈ 0.791.
                corner[c] = (float) (sum / n - pos.method_10264()) - 0.001f;
                intensity /= 4f;
                // foam from fast water or from a drop into this column
                float speedFoam = 0.85f * smooth((intensity - 0.4f) / 0.6f);
                float plungeFoam = 0.85f * smooth((relief - 1f) / 1.5f);
                foamA[c] = Math.max(speedFoam, plungeFoam);
            }
        }
        // per-column texture jitter derived from world XZ
        long hash = pos.method_10263() * -7046029254386353131L ^ pos.method_10260() * -4417276706812531889L;
        hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
        // Two bits each give offsets of -0.125, -0.042, 0.042 or 0.125. The same X and Z always
        // give the same offsets.
        float jx = ((int) (hash & 3) - 1.5f) / 12f;
        float jy = ((int) ((hash >> 2) & 3) - 1.5f) / 12f;
        // with the overlay showing a surface here, only the overlay's geometry is used
        boolean overlaid = RiverOverlay.active()
                && RiverOverlay.hasSurface(pos.method_10263(), pos.method_10260());
        // top surface, except for submerged water
        if (!submerged && !overlaid) {
        int flowDir = fluidState.method_11654(RiverFluid.FLOW);

        // a tall, fast step gets the fall texture; otherwise still or flowing
        float heightSpan = Math.max(Math.max(corner[0], corner[1]), Math.max(corner[2], corner[3]))
                - Math.min(Math.min(corner[0], corner[1]), Math.min(corner[2], corner[3]));
        class_1058 topSprite;
        // foam and fall stay null until reloadTextures runs, and each use checks for that.
        if (heightSpan > 1.6f && speed >= 6 && fall != null) topSprite = fall;
        else if (flowDir == RiverFluid.STILL_FLOW) topSprite = still;
        else topSprite = flowing;

        float u0, v0, u1, v1, u2, v2, u3, v3;
        // flowDir 16 is treated as no direction. The other values step the angle by 22.5°, with 0
        // at -90°.
        if (flowDir == RiverFluid.STILL_FLOW && topSprite == still) {
            // no flow: full sprite, un-rotated
            u0 = still.method_4580(0f); v0 = still.method_4570(0f);
            u1 = still.method_4580(0f); v1 = still.method_4570(1f);
            u2 = still.method_4580(1f); v2 = still.method_4570(1f);
            u3 = still.method_4580(1f); v3 = still.method_4570(0f);
        } else {
            // flow-aligned UVs, offset by the per-column jitter
            double angle = (flowDir == RiverFluid.STILL_FLOW ? 0 : flowDir) * (Math.PI / 8d) - (Math.PI / 2d);
            // Each rotated UV offset is at most 0.25·√2 ≈ 0.354 from the centre, and the jitter
            // adds at most 0.125, so u and v stay within about 0.021..0.979 of the sprite.
            float s = (float) Math.sin(angle) * 0.25f, c = (float) Math.cos(angle) * 0.25f;
            float ju = 0.5f + jx, jv = 0.5f + jy;
            u0 = topSprite.method_4580(ju + (-c - s)); v0 = topSprite.method_4570(jv + (-c + s));
            u1 = topSprite.method_4580(ju + (-c + s)); v1 = topSprite.method_4570(jv + ( c + s));
            u2 = topSprite.method_4580(ju + ( c + s)); v2 = topSprite.method_4570(jv + ( c - s));
            u3 = topSprite.method_4580(ju + ( c - s)); v3 = topSprite.method_4570(jv + (-c - s));
        }

        // pull the UVs slightly toward their centre
            float cu = (u0 + u1 + u2 + u3) / 4f, cv = (v0 + v1 + v2 + v3) / 4f;
            // Each UV corner moves 4% toward the quad's centre.
            float damp = 0.04f;
            u0 += (cu - u0) * damp; u1 += (cu - u1) * damp;
            u2 += (cu - u2) * damp; u3 += (cu - u3) * damp;
            v0 += (cv - v0) * damp; v1 += (cv - v1) * damp;
            v2 += (cv - v2) * damp; v3 += (cv - v3) * damp;

            float r = upShade * cr, g = upShade * cg, b = upShade * cb;
            vertex(buffer, xO, yO + corner[0], zO, r, g, b, 1f, u0, v0, light, 0f, 1f, 0f);
            vertex(buffer, xO, yO + corner[3], zO + 1f, r, g, b, 1f, u1, v1, light, 0f, 1f, 0f);
            vertex(buffer, xO + 1f, yO + corner[2], zO + 1f, r, g, b, 1f, u2, v2, light, 0f, 1f, 0f);
            vertex(buffer, xO + 1f, yO + corner[1], zO, r, g, b, 1f, u3, v3, light, 0f, 1f, 0f);

            // underside of the top, same colour and UVs, nudged down 2mm
            float dip = 0.002f;
            // The same corners in reverse order give a downward-facing copy, so the surface shows
            // from below.
            vertex(buffer, xO, yO + corner[0] - dip, zO, r, g, b, 1f, u0, v0, light, 0f, -1f, 0f);
            vertex(buffer, xO + 1f, yO + corner[1] - dip, zO, r, g, b, 1f, u3, v3, light, 0f, -1f, 0f);
            vertex(buffer, xO + 1f, yO + corner[2] - dip, zO + 1f, r, g, b, 1f, u2, v2, light, 0f, -1f, 0f);
            vertex(buffer, xO, yO + corner[3] - dip, zO + 1f, r, g, b, 1f, u1, v1, light, 0f, -1f, 0f);

            // foam overlay: a second, double-sided quad slightly above the surface,
            // with per-corner alpha from foamA
            boolean hasFoam = !RiverOverlay.active()
                    && foam != null
                    && (foamA[0] > 0.02f || foamA[1] > 0.02f || foamA[2] > 0.02f || foamA[3] > 0.02f);
            if (hasFoam) {
                double foamAngle = (flowDir == RiverFluid.STILL_FLOW ? 0 : flowDir) * (Math.PI / 8d) - (Math.PI / 2d);
                float fs = (float) Math.sin(foamAngle) * 0.25f, fc = (float) Math.cos(foamAngle) * 0.25f;
                float fu = 0.5f - jx, fv = 0.5f - jy; // jitter opposite to the water's
                float f0u = foam.method_4580(fu + (-fc - fs)), f0v = foam.method_4570(fv + (-fc + fs));
                float f1u = foam.method_4580(fu + (-fc + fs)), f1v = foam.method_4570(fv + ( fc + fs));
                float f2u = foam.method_4580(fu + ( fc + fs)), f2v = foam.method_4570(fv + ( fc - fs));
                float f3u = foam.method_4580(fu + ( fc - fs)), f3v = foam.method_4570(fv + (-fc - fs));
                float w = upShade;
                float lift = 0.004f;
                vertex(buffer, xO, yO + corner[0] + lift, zO, w, w, w, foamA[0], f0u, f0v, light, 0f, 1f, 0f);
                vertex(buffer, xO, yO + corner[3] + lift, zO + 1f, w, w, w, foamA[3], f1u, f1v, light, 0f, 1f, 0f);
                vertex(buffer, xO + 1f, yO + corner[2] + lift, zO + 1f, w, w, w, foamA[2], f2u, f2v, light, 0f, 1f, 0f);
                vertex(buffer, xO + 1f, yO + corner[1] + lift, zO, w, w, w, foamA[1], f3u, f3v, light, 0f, 1f, 0f);
                // The foam underside uses the same lifted heights with reversed winding.
                vertex(buffer, xO, yO + corner[0] + lift, zO, w, w, w, foamA[0], f0u, f0v, light, 0f, -1f, 0f);
                vertex(buffer, xO + 1f, yO + corner[1] + lift, zO, w, w, w, foamA[1], f3u, f3v, light, 0f, -1f, 0f);
                vertex(buffer, xO + 1f, yO + corner[2] + lift, zO + 1f, w, w, w, foamA[2], f2u, f2v, light, 0f, -1f, 0f);
                vertex(buffer, xO, yO + corner[3] + lift, zO + 1f, w, w, w, foamA[3], f1u, f1v, light, 0f, -1f, 0f);
            }
        } // end surface top
        if (overlaid) return;
        double ownSurfaceAbs = submerged ? pos.method_10264() + 1.0
                : pos.method_10264() + fluidState.method_15763(world, pos);
        for (class_2350 dir : class_2350.class_2353.field_11062) {
            int dx = dir.method_10148(), dz = dir.method_10165();
            double neighborSurface = columnSurface(world, pos, dx, dz, -6);
            float bottom = 0f;
            if (!Double.isNaN(neighborSurface)) {
                // The 0.04 tolerance skips walls for neighbours that are only marginally lower.
                if (neighborSurface >= ownSurfaceAbs - 0.04) continue; // neighbour is as high as we are
                // the wall only reaches down to the neighbour's surface, at most 1.5 blocks below
                double relBottom = neighborSurface - pos.method_10264();
                // A neighbour surface 3 blocks below our block's floor yields -3, which is clamped
                // to -1.5.
                bottom = (float) Math.max(relBottom, -1.5);
            }
            class_2338 np = pos.method_10093(dir);
            class_2680 nb = world.method_8320(np);
            // An opaque full neighbour hides this wall, so none is emitted.
            if (nb.method_26216(world, np)) continue; // no wall against an opaque full block
            float h0, h1, x0, z0, x1, z1;
            switch (dir) {
                // north (-Z); faces are nudged 1mm into our block so they never share a plane
                // with a neighbouring face
                case field_11043 -> { h0 = corner[0]; h1 = corner[1]; x0 = xO; z0 = zO + 0.001f; x1 = xO + 1f; z1 = zO + 0.001f; }
                // south (+Z)
                case field_11035 -> { h0 = corner[2]; h1 = corner[3]; x0 = xO + 1f; z0 = zO + 1f - 0.001f; x1 = xO; z1 = zO + 1f - 0.001f; }
                // west (-X)
                case field_11039 -> { h0 = corner[3]; h1 = corner[0]; x0 = xO + 0.001f; z0 = zO + 1f; x1 = xO + 0.001f; z1 = zO; }
                // east (+X)
                default        -> { h0 = corner[1]; h1 = corner[2]; x0 = xO + 1f - 0.001f; z0 = zO; x1 = xO + 1f - 0.001f; z1 = zO + 1f; }
            }
            if (submerged) { h0 = 1f; h1 = 1f; // submerged: full-height wall
            } else if (overlaid) { h0 -= 0.06f; h1 -= 0.06f; }
            if (h0 <= 0f && h1 <= 0f) continue; // nothing above our block floor

            // no wall where the neighbouring column is solid across the face's levels
            int yLo = pos.method_10264() + (int) Math.floor(Math.min(bottom, 0f));
            int yHi = pos.method_10264() + (int) Math.floor(Math.max(h0, h1) - 0.001f);
            if (yHi < pos.method_10264()) yHi = pos.method_10264();
            if (solidBankSeals(world, np.method_10263(), np.method_10260(), yLo, yHi, dir.method_10153())) continue;

            // tall walls or fast water use the fall texture, others the flowing one
            float hTop = Math.max(h0, h1);
            class_1058 side = ((hTop - bottom > 1.05f) || speed >= 6) && fall != null && !overlaid
                    ? fall : flowing;
            // side shade by the wall's axis
            float shade = upShade * (dir.method_10166() == class_2350.class_2351.field_11051
                    ? world.method_24852(class_2350.field_11043, true)
                    : world.method_24852(class_2350.field_11039, true));
            float r = shade * cr, g = shade * cg, b = shade * cb;
            // each wall shows half a sprite; the half is chosen by the parity of the
            // position along the wall and of the height, so the tiling stays continuous
            int along = dir.method_10166() == class_2350.class_2351.field_11051
                    ? pos.method_10263() : pos.method_10260();
            // Alternating halves by X or Z, and by Y, makes adjacent walls continue the sprite
            // instead of repeating it.
            float pu = ((along & 1) == 0) ? 0f : 0.5f;
            float pv = ((pos.method_10264() & 1) == 0) ? 0f : 0.5f;
            float su0 = side.method_4580(pu), su1 = side.method_4580(pu + 0.5f);
            // v follows the height along the wall
            float sv0 = side.method_4570(pv + (1f - Math.clamp(h0, 0f, 1f)) * 0.5f);
            float sv1 = side.method_4570(pv + (1f - Math.clamp(h1, 0f, 1f)) * 0.5f);
            float svB = side.method_4570(pv + Math.min(1f, 1f - bottom) * 0.5f);
            float nx = dir.method_10148(), nz = dir.method_10165();
            // both windings, so the wall is visible from either side
            vertex(buffer, x0, yO + Math.max(h0, 0f), z0, r, g, b, 1f, su0, sv0, light, nx, 0f, nz);
            vertex(buffer, x1, yO + Math.max(h1, 0f), z1, r, g, b, 1f, su1, sv1, light, nx, 0f, nz);
            vertex(buffer, x1, yO + bottom, z1, r, g, b, 1f, su1, svB, light, nx, 0f, nz);
            vertex(buffer, x0, yO + bottom, z0, r, g, b, 1f, su0, svB, light, nx, 0f, nz);
            vertex(buffer, x0, yO + bottom, z0, r, g, b, 1f, su0, svB, light, -nx, 0f, -nz);
            vertex(buffer, x1, yO + bottom, z1, r, g, b, 1f, su1, svB, light, -nx, 0f, -nz);
            vertex(buffer, x1, yO + Math.max(h1, 0f), z1, r, g, b, 1f, su1, sv1, light, -nx, 0f, -nz);
            vertex(buffer, x0, yO + Math.max(h0, 0f), z0, r, g, b, 1f, su0, sv0, light, -nx, 0f, -nz);
        }

        // bottom face where neither water nor an opaque full block lies below
        class_3610 below = world.method_8316(pos.method_10074());
        // With water or an opaque full block below, no bottom face is drawn.
        if (!isWaterFamily(below) && !world.method_8320(pos.method_10074()).method_26216(world, pos.method_10074())) {
            float shade = world.method_24852(class_2350.field_11033, true);
            float r = shade * cr, g = shade * cg, b = shade * cb;
            float bu0 = still.method_4580(0f), bu1 = still.method_4580(1f);
            float bv0 = still.method_4570(0f), bv1 = still.method_4570(1f);
            vertex(buffer, xO, yO, zO + 1f, r, g, b, 1f, bu0, bv1, light, 0f, -1f, 0f);
            vertex(buffer, xO, yO, zO, r, g, b, 1f, bu0, bv0, light, 0f, -1f, 0f);
            vertex(buffer, xO + 1f, yO, zO, r, g, b, 1f, bu1, bv0, light, 0f, -1f, 0f);
            vertex(buffer, xO + 1f, yO, zO + 1f, r, g, b, 1f, bu1, bv1, light, 0f, -1f, 0f);
        }
    }

    private static int light(class_1920 world, class_2338 pos) {
        // Both channels take the brighter of this block and the one above. Block light is in the
        // low 16 bits and sky light in the high 16.
        int here = class_761.method_23794(world, pos), above = class_761.method_23794(world, pos.method_10084());
        int blockLight = Math.max(here & 0xFF, above & 0xFF);
        int skyLight = Math.max((here >> 16) & 0xFF, (above >> 16) & 0xFF);
        return blockLight | (skyLight << 16);
    }

    private static void vertex(class_4588 buffer, float x, float y, float z, float r, float g, float b, float a,
                               float u, float v, int light, float nx, float ny, float nz) {
        buffer.method_22912(x, y, z).method_22915(r, g, b, a).method_22913(u, v).method_60803(light).method_22914(nx, ny, nz);
    }
}
