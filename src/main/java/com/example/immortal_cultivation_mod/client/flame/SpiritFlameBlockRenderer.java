/*
 * Draws a spirit flame block entity's animated flame on the client. It skips shadow passes and any
 * flame whose center is more than 48 blocks from the camera. For the rest it builds an animation
 * age that is offset per block and lifts the pose by a scaled bob. It hands the drawing to
 * FlameVfxRenderer, as qi fire or as the flame kind's own look, and then reports the block and its
 * bobbed center to FlameClientEffects and FlameHeatHaze.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritFlameBlockRenderer implements BlockEntityRenderer<SpiritFlameBlockEntity> {
    public SpiritFlameBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SpiritFlameBlockEntity flame, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        if (flame.getLevel() == null || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // The center is the block's lower corner plus (0.5, 0.6, 0.5), the same offset the pose
        // translation uses, so the culling distance and the heat haze point match where the flame
        // is drawn.
        Vec3 center = Vec3.atLowerCornerOf(flame.getBlockPos()).add(0.5D, 0.6D, 0.5D);
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double distanceSquared = camera.distanceToSqr(center);
        // Squared distances avoid a square root: 48 × 48 = 2304, the same 48-block range
        // getViewDistance reports.
        if (distanceSquared > 48.0D * 48.0D) {
            return;
        }
        // The block position offsets the animation phase so neighbouring flames do not move in sync.
        float age = (flame.getLevel().getGameTime() % 240L) + partialTick + Math.floorMod(flame.getBlockPos().asLong(), 240);
        // Block flames bob at 35% of the amplitude FlameVfxRenderer.bob returns, while entity
        // flames use the full value.
        float bob = FlameVfxRenderer.bob(flame.kind(), age) * 0.35F;
        // The push/pop pair keeps the bob translation from leaking into whatever renders after
        // this block entity.
        poses.pushPose();
        poses.translate(0.5D, 0.6D + bob, 0.5D);
        if (flame.isQiFire()) {
            FlameVfxRenderer.renderQiFire(age, poses, buffers, distanceSquared);
        } else {
            FlameVfxRenderer.render(flame.kind(), age, poses, buffers, distanceSquared, true);
        }
        poses.popPose();
        FlameClientEffects.observeBlock(flame.getBlockPos(), flame.kind());
        FlameHeatHaze.observe(flame.kind(), center.add(0.0D, bob, 0.0D));
    }

    @Override
    public AABB getRenderBoundingBox(SpiritFlameBlockEntity flame) {
        // The block's unit cube grown by 0.55 on every side, a 2.1-block box, so the flame and its
        // bob stay inside the culling bounds.
        return new AABB(flame.getBlockPos()).inflate(0.55D);
    }

    @Override
    public int getViewDistance() {
        return 48;
    }
}
