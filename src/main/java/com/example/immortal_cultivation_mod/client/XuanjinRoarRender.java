/*
 * Renders the roar as a cone of shock-wave rings that grow and fade over a short span. Each ring
 * is one camera-facing quad built from a precomputed render type, and it is flushed right after it
 * is drawn.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Draws the roar as a train of quads using Minecraft's 16-frame sonic-boom texture, travelling from origin toward target. */
public final class XuanjinRoarRender {
	/**
	 * One translucent emissive render type per texture frame, built once.
	 */
	private static final RenderType[] FRAMES = new RenderType[16];
	static { for (int i = 0; i < 16; i++) FRAMES[i] = RenderType.entityTranslucentEmissive(
			ResourceLocation.withDefaultNamespace("textures/particle/sonic_boom_" + i + ".png"), false); }

	public static void render(XuanjinPayloads.Effect effect, float age, RenderLevelStageEvent event) {
		Vec3 forward = effect.target().subtract(effect.origin()).normalize();
		// Returns when origin and target coincide, because forward then has no direction.
		if (forward.lengthSqr() < .5) return;
		Vec3 side = forward.cross(new Vec3(0, 1, 0)).normalize();
		if (side.lengthSqr() < .1) side = new Vec3(1, 0, 0);
		Vec3 up = side.cross(forward).normalize(); Vec3 camera = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		Matrix4f matrix = event.getPoseStack().last().pose();
		for (int ring = 0; ring < 10; ring++) {
			// Ten rings start two ticks apart, and each lives 38 ticks.
			double waveAge = age - ring * 2;
			if (waveAge < 0 || waveAge >= 38) continue;
			// A ring travels 32 blocks in its first 32 ticks and then stays at that distance.
			double distance = Math.min(1.0, waveAge / 32.0) * 32.0;
			// Only frames 10 to 15 are used, advancing about every 4.5 ticks; for example, waveAge
			// 35 gives 17, which is clamped to 15.
			double radius = XuanjinRules.roarRadius(distance); int frame = Math.clamp(10 + (int)(waveAge * 0.22), 10, 15);
			// Alpha fades in over 2 ticks and out over the last 6, with a peak of 0.85; for
			// example, waveAge 35 gives 0.425.
			float alpha = (float)(0.85 * Math.min(1, waveAge / 2.0) * Math.min(1, (38 - waveAge) / 6.0));
			if (alpha <= 0) continue;
			// Positions are made camera-relative to match the level pose matrix.
			Vec3 center = effect.origin().add(forward.scale(distance)).subtract(camera);
			Vec3 horizontal = side.scale(radius), vertical = up.scale(radius);
			RenderType type = FRAMES[frame]; VertexConsumer vertices = buffers.getBuffer(type);
			vertex(vertices, matrix, center.subtract(horizontal).subtract(vertical), 0,1, alpha, forward);
			vertex(vertices, matrix, center.add(horizontal).subtract(vertical), 1,1, alpha, forward);
			vertex(vertices, matrix, center.add(horizontal).add(vertical), 1,0, alpha, forward);
			vertex(vertices, matrix, center.subtract(horizontal).add(vertical), 0,0, alpha, forward);
			// Flushes each ring's batch immediately, since rings can use different frames.
			buffers.endBatch(type);
		}
	}
	private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 p, float u, float v, float alpha, Vec3 normal) {
		// A fixed pale cyan tint at full brightness, with forward as the quad normal.
		vertices.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z).setColor(.75f, .95f, 1f, alpha).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
				.setNormal((float)normal.x, (float)normal.y, (float)normal.z);
	}
}
