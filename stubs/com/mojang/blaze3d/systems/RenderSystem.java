package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Stand-in for the game's render state. Nothing is drawn; the texture bound to each sampler unit
 * is kept so that it can be read back.
 */
public final class RenderSystem {
    private static final Map<Integer, class_2960> TEXTURES = new HashMap<>();

    private RenderSystem() {}

    public static void setShaderTexture(int unit, class_2960 texture) {
        TEXTURES.put(unit, texture);
    }

    public static class_2960 getShaderTexture(int unit) {
        return TEXTURES.get(unit);
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }
}
