package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_765;

import org.joml.Matrix4f;

/** Stand-in for Fabric API's world render context: what a frame is drawn with. */
public interface WorldRenderContext {
    class_638 world();

    class_4184 camera();

    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();

    class_4604 frustum();

    class_765 lightmapTextureManager();
}
