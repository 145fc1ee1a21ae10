/*
 * Static helpers for drawing a flat icon in place of a 3D weapon model. usesSprite tests the
 * display context, and render writes one textured quad into the buffer using the caller's current
 * pose, so whatever transforms the caller has pushed place and scale the icon.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;

/**
 * Flat icon that GeckoLib weapons draw in inventory, item-frame and dropped-item views instead of
 * their 3D model; the texture is textures/item/inventory/<id>.png.
 */
public final class WeaponInventorySprite {
    /**
     * Never instantiated; all members are static.
     */
    private WeaponInventorySprite() {
    }

    /**
     * True only for GUI, FIXED and GROUND; first-person, third-person and head contexts return
     * false and keep the 3D model.
     */
    public static boolean usesSprite(ItemDisplayContext context) {
        return context == ItemDisplayContext.GUI || context == ItemDisplayContext.FIXED || context == ItemDisplayContext.GROUND;
    }

    /** Draws the sprite as one double-sided quad over the unit item square at mid depth. */
    public static void render(String id, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        // For example, id "flying_sword" gives
        // immortal_cultivation_mod:textures/item/inventory/flying_sword.png.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/inventory/" + id + ".png");
        // The NoCull type shows the single quad from both sides, and cutout discards transparent
        // pixels around the icon shape.
        VertexConsumer vertices = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f matrix = poseStack.last().pose();
        // Corners run counter-clockwise from the bottom-left. v is flipped, so y 0 maps to v 1,
        // because texture rows go top to bottom while model y goes up.
        vertex(vertices, matrix, poseStack, 0.0F, 0.0F, 0.0F, 1.0F, light, overlay);
        vertex(vertices, matrix, poseStack, 1.0F, 0.0F, 1.0F, 1.0F, light, overlay);
        vertex(vertices, matrix, poseStack, 1.0F, 1.0F, 1.0F, 0.0F, light, overlay);
        vertex(vertices, matrix, poseStack, 0.0F, 1.0F, 0.0F, 0.0F, light, overlay);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, PoseStack poseStack, float x, float y, float u, float v, int light, int overlay) {
        // z 0.5 sets the quad halfway through the unit depth. Colour -1 is opaque white, leaving
        // the texture untinted, and the normal points along +z in the current pose.
        vertices.addVertex(matrix, x, y, 0.5F).setColor(-1).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(poseStack.last(), 0.0F, 0.0F, 1.0F);
    }
}
