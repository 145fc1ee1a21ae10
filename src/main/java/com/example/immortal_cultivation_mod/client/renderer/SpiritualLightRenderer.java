/*
 * Draws a glowing light orb: four nested translucent spheres that pulse in size together, plus
 * three small motes orbiting the centre at different speeds. All geometry goes into a single
 * emissive translucent buffer at full light. sphere() tiles each ball into latitude/longitude
 * quads, and sphereVertex() places each corner.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SpiritualLightEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpiritualLightRenderer extends EntityRenderer<SpiritualLightEntity> {
	private static final ResourceLocation WHITE_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

	public SpiritualLightRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius means no ground shadow is drawn under the orb.
		shadowRadius = 0.0F;
	}

	@Override
	public void render(
			SpiritualLightEntity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight) {
		float age = entity.tickCount + partialTick;
		// Size varies by ±5.5%, with a period of about 57 ticks (2π/0.11).
		float pulse = 1.0F + Mth.sin(age * 0.11F) * 0.055F;
		Matrix4f pose = poseStack.last().pose();
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		// Spheres are drawn from outermost to innermost, with alpha rising from 0.045 to 0.96, so
		// the core looks densest.
		sphere(vertices, pose, 0.58F * pulse, 1.00F, 0.91F, 0.66F, 0.045F, Vec3.ZERO);
		sphere(vertices, pose, 0.34F * pulse, 1.00F, 0.95F, 0.78F, 0.130F, Vec3.ZERO);
		sphere(vertices, pose, 0.145F * pulse, 1.00F, 0.98F, 0.88F, 0.480F, Vec3.ZERO);
		sphere(vertices, pose, 0.072F * pulse, 1.00F, 1.00F, 0.96F, 0.960F, Vec3.ZERO);
		for (int i = 0; i < 3; i++) {
			// The motes start 120° apart and move at 0.022, 0.026 and 0.030 rad per tick on radii
			// 0.23, 0.265 and 0.30. Each bobs vertically by 0.095 × sin(angle × 1.7 + i).
			double angle = age * (0.022D + i * 0.004D) + i * 6.2831855F / 3.0D;
			double radius = 0.23D + i * 0.035D;
			Vec3 offset = new Vec3(
					Math.cos(angle) * radius,
					Math.sin(angle * 1.7D + i) * 0.095D,
					Math.sin(angle) * radius);
			sphere(vertices, pose, 0.018F, 1.00F, 0.96F, 0.78F, 0.720F, offset);
		}
		// Full light is passed instead of packedLight, so the base rendering is not darkened by
		// its surroundings.
		super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
	}

	/**
	 * Each call emits 8 latitude bands × 16 longitudes = 128 quads, with bands running from −π/2
	 * (bottom pole) to π/2 (top pole).
	 */
	private static void sphere(
			VertexConsumer vertices,
			Matrix4f pose,
			float radius,
			float red,
			float green,
			float blue,
			float alpha,
			Vec3 offset) {
		int longitudes = 16;
		int latitudes = 8;
		for (int latitude = 0; latitude < latitudes; latitude++) {
			float lat0 = -1.5707964F + 3.1415927F * latitude / latitudes;
			float lat1 = -1.5707964F + 3.1415927F * (latitude + 1) / latitudes;
			for (int longitude = 0; longitude < longitudes; longitude++) {
				float lon0 = 6.2831855F * longitude / longitudes;
				float lon1 = 6.2831855F * (longitude + 1) / longitudes;
				sphereVertex(vertices, pose, radius, lat0, lon0, red, green, blue, alpha, offset);
				sphereVertex(vertices, pose, radius, lat1, lon0, red, green, blue, alpha, offset);
				sphereVertex(vertices, pose, radius, lat1, lon1, red, green, blue, alpha, offset);
				sphereVertex(vertices, pose, radius, lat0, lon1, red, green, blue, alpha, offset);
			}
		}
	}

	/**
	 * Converts latitude and longitude to a point on the sphere, with y from sin(latitude), then
	 * shifts it by offset. A fixed UV at the texture centre leaves the colour to the vertex colour
	 * alone.
	 */
	private static void sphereVertex(
			VertexConsumer vertices,
			Matrix4f pose,
			float radius,
			float latitude,
			float longitude,
			float red,
			float green,
			float blue,
			float alpha,
			Vec3 offset) {
		float cosLatitude = Mth.cos(latitude);
		Vec3 point = offset.add(
				cosLatitude * Mth.cos(longitude) * radius,
				Mth.sin(latitude) * radius,
				cosLatitude * Mth.sin(longitude) * radius);
		vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setColor(red, green, blue, alpha)
				.setUv(0.5F, 0.5F)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0xF000F0)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	@Override
	public ResourceLocation getTextureLocation(SpiritualLightEntity entity) {
		return WHITE_TEXTURE;
	}
}
