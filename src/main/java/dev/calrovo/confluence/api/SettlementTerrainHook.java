package dev.calrovo.confluence.api;

import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/**
 * Per-column terrain hooks for settlements. Method defaults pass everything through, so the
 * no-op {@link #NONE} needs no code.
 */
public interface SettlementTerrainHook {
    /**
     * Empty anonymous class: every method falls back to its default, so natural surface, top block
     * and a non-urban flag are kept.
     */
    SettlementTerrainHook NONE = new SettlementTerrainHook() {};

    /** Final surface height. */
    default double adjustSurface(int x, int z, double naturalSurface, boolean naturalWet) {
        // naturalWet is ignored by the default.
        return naturalSurface;
    }

    /** Optional surface top-block override; null keeps the natural one. */
    @Nullable
    default class_2680 surfaceBlock(int x, int z, int surfaceY, class_2680 naturalTop) {
        return null;
    }

    /** True when the column sits on an urban/flat patch. */
    default boolean urbanColumn(int x, int z) {
        return false;
    }
}
