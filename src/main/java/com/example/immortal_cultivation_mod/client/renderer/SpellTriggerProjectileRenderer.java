/*
 * Draws spell projectiles on the client, choosing the look by spell id. One id gets a lightning
 * corridor built from emissive quads and turned to follow the projectile's velocity. Two other ids
 * get a spinning pair of item models, an orb and a halo. Any other id gets only the base entity
 * rendering. The lightning helpers each fetch the translucent emissive buffer for a white texture
 * and emit full-bright vertices through glowQuad and glowVertex. Every branch of render ends in
 * super.render.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpellTriggerProjectileRenderer extends EntityRenderer<SpellTriggerProjectileEntity> {
	/**
	 * Paired with per-vertex colours, this texture leaves each procedural quad's hue to the colour
	 * arguments alone.
	 */
	private static final ResourceLocation WHITE_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

	public SpellTriggerProjectileRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius means no ground shadow is drawn under the projectile.
		shadowRadius = 0.0F;
	}

	@Override
	public void render(
			SpellTriggerProjectileEntity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight) {
		String spellId = entity.spellId();
		// The lightning spell draws its effect and then returns, so the sun code below never runs
		// for it.
		if ("leixiao_guanyun".equals(spellId)) {
			renderLeixiao(entity, partialTick, poseStack, buffer);
			super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
			return;
		}
		boolean fallingSun = "dari_zhen".equals(spellId);
		boolean sunWheel = "rilun".equals(spellId);
		if (!fallingSun && !sunWheel) {
			super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
			return;
		}
		// A falling-sun projectile more than 4 impact ticks past activation draws nothing extra;
		// the collapse below has already shrunk it to 12% by tick 4.
		if (fallingSun && entity.activated() && entity.solarImpactTicks() > 4) {
			super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
			return;
		}
		float age = entity.tickCount + partialTick;
		// The pulse swings between 0.90 and 1.02, with a period of about 9.7 ticks (2π/0.65).
		float pulse = 0.96F + 0.06F * Mth.sin(age * 0.65F);
		// Example: a falling sun with chargeScale 2.0 at the pulse peak gives 0.74 × 1.22 × 1.02 ≈
		// 0.92.
		float scale = (fallingSun ? 0.74F : 0.62F)
				* (entity.chargeScale() >= 1.99F ? 1.22F : 1.0F)
				* pulse;
		if (fallingSun && entity.activated()) {
			// collapse runs from 1 to 0 over the 4 ticks after activation, and the multiplier is
			// 0.12 + collapse × 0.88. At impact tick 2 with partialTick 0, collapse is 0.5 and the
			// multiplier is 0.56.
			float collapse = 1.0F - Mth.clamp((entity.solarImpactTicks() + partialTick) / 4.0F, 0.0F, 1.0F);
			scale *= 0.12F + collapse * 0.88F;
		}

		// The orb spins about Y at 7.5°/tick and tilts about X from 18° at 2.1°/tick. Push and pop
		// keep these transforms from carrying over to the halo.
		poseStack.pushPose();
		poseStack.mulPose(Axis.YP.rotationDegrees(age * 7.5F));
		poseStack.mulPose(Axis.XP.rotationDegrees(18F + age * 2.1F));
		poseStack.scale(scale, scale, scale);
		renderModel(ModItems.SPELL_MODEL_SOLAR_ORB.toStack(), entity, poseStack, buffer);
		poseStack.popPose();

		poseStack.pushPose();
		// The halo starts 90° apart, rolls the other way about Z and is drawn at 82% of the orb's
		// scale.
		poseStack.mulPose(Axis.YP.rotationDegrees(90F + age * 5.0F));
		poseStack.mulPose(Axis.ZP.rotationDegrees(-age * 9.0F));
		poseStack.scale(scale * 0.82F, scale * 0.82F, scale * 0.82F);
		renderModel(ModItems.SPELL_MODEL_SOLAR_HALO.toStack(), entity, poseStack, buffer);
		poseStack.popPose();
		super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	/**
	 * Turns the pose so that local +Z points opposite the velocity, so most of the geometry trails
	 * behind the projectile. Only the short span at negative Z, down to about −1.25, lies ahead of
	 * it.
	 */
	private static void renderLeixiao(
			SpellTriggerProjectileEntity entity,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffer) {
		Vec3 facing = entity.getDeltaMovement();
		// A near-zero velocity gives no direction to aim along, so nothing is drawn.
		if (facing.lengthSqr() < 1.0E-6D) {
			return;
		}
		double horizontal = Math.sqrt(facing.x * facing.x + facing.z * facing.z);
		float yaw = (float) (Mth.atan2(-facing.x, facing.z) * 57.29577951308232D);
		float pitch = (float) (Mth.atan2(facing.y, horizontal) * 57.29577951308232D);
		float age = entity.tickCount + partialTick;
		// A momentum of 100 or more counts as full glow; for example, 60 maps to 0.6.
		float momentumGlow = Mth.clamp(entity.momentumSnapshot() / 100.0F, 0.0F, 1.0F);
		float pulse = 0.88F + 0.12F * Mth.sin(age * 2.4F);

		poseStack.pushPose();
		poseStack.mulPose(Axis.YP.rotationDegrees(180F - yaw));
		poseStack.mulPose(Axis.XP.rotationDegrees(pitch));

		// The tube's front edge is drawn at 68% of this alpha and its back edge fades to zero.
		renderCorridor(poseStack, buffer,
				0.34F, -1.10F, 4.80F,
				0.12F, 0.92F, 1.00F,
				(0.20F + momentumGlow * 0.12F) * pulse, 24);
		// A thin, bright core is drawn first, then a wider and dimmer sheath around the same axis.
		renderBolt(poseStack, buffer, -1.25F, 5.15F,
				0.038F + momentumGlow * 0.015F,
				0.82F, 0.96F, 1.00F, 0.98F);
		renderBolt(poseStack, buffer, -0.90F, 4.70F,
				0.095F + momentumGlow * 0.025F,
				0.18F, 0.70F, 1.00F, 0.44F);
		// Five rings sit 0.86 apart, from z 0.35 to 3.79. Each radius wobbles by ±0.035 with its
		// own phase. Alpha falls from 0.48 to 0.30 and the spin factor from 5.0 to 3.2 toward the
		// back.
		for (int i = 0; i < 5; i++) {
			float z = 0.35F + i * 0.86F;
			float radius = 0.43F + 0.035F * Mth.sin(age * 1.7F + i);
			renderAxisRing(poseStack, buffer, z,
					radius - 0.025F, radius + 0.025F,
					0.16F, 0.94F, 1.00F,
					0.48F - i * 0.045F, 28, age * (5.0F - i * 0.45F));
		}
		renderLightningBranches(poseStack, buffer, age, momentumGlow);
		poseStack.popPose();
	}

	/**
	 * Builds the open side wall of a cylinder from `segments` quads that each run from frontZ to
	 * backZ. The front edge is at 68% of alpha and the back edge at zero, so the tube fades out.
	 * No end caps are drawn.
	 */
	private static void renderCorridor(
			PoseStack poseStack,
			MultiBufferSource buffer,
			float radius,
			float frontZ,
			float backZ,
			float red,
			float green,
			float blue,
			float alpha,
			int segments) {
		Matrix4f pose = poseStack.last().pose();
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		for (int i = 0; i < segments; i++) {
			float a0 = 6.2831855F * i / segments;
			float a1 = 6.2831855F * (i + 1) / segments;
			float x0 = Mth.cos(a0) * radius;
			float y0 = Mth.sin(a0) * radius;
			float x1 = Mth.cos(a1) * radius;
			float y1 = Mth.sin(a1) * radius;
			glowVertex(vertices, pose, x0, y0, frontZ, 0.0F, 0.0F, red, green, blue, alpha * 0.68F);
			glowVertex(vertices, pose, x1, y1, frontZ, 1.0F, 0.0F, red, green, blue, alpha * 0.68F);
			glowVertex(vertices, pose, x1, y1, backZ, 1.0F, 1.0F, red, green, blue, 0.0F);
			glowVertex(vertices, pose, x0, y0, backZ, 0.0F, 1.0F, red, green, blue, 0.0F);
		}
	}

	/**
	 * Two quads crossed at right angles, one in the XZ plane and one in the YZ plane, keep the
	 * bolt visible from any side. glowQuad fades each one to transparent at backZ.
	 */
	private static void renderBolt(
			PoseStack poseStack,
			MultiBufferSource buffer,
			float frontZ,
			float backZ,
			float halfWidth,
			float red,
			float green,
			float blue,
			float alpha) {
		Matrix4f pose = poseStack.last().pose();
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		glowQuad(vertices, pose,
				-halfWidth, 0.0F, frontZ,
				halfWidth, 0.0F, frontZ,
				halfWidth, 0.0F, backZ,
				-halfWidth, 0.0F, backZ,
				red, green, blue, alpha);
		glowQuad(vertices, pose,
				0.0F, -halfWidth, frontZ,
				0.0F, halfWidth, frontZ,
				0.0F, halfWidth, backZ,
				0.0F, -halfWidth, backZ,
				red, green, blue, alpha);
	}

	/**
	 * Draws 4 branches, or 7 once momentum reaches 0.75. Stepping the angle by 2.39996 rad spreads
	 * them around the axis, and age slowly turns them. Each branch leaves the axis at its z and
	 * ends 0.28 further back, offset by a reach of 0.18 plus 0, 0.09 or 0.18 (from branch % 3),
	 * plus momentum × 0.12.
	 */
	private static void renderLightningBranches(
			PoseStack poseStack,
			MultiBufferSource buffer,
			float age,
			float momentum) {
		Matrix4f pose = poseStack.last().pose();
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		int branches = momentum >= 0.75F ? 7 : 4;
		for (int branch = 0; branch < branches; branch++) {
			float angle = branch * 2.39996F + age * 0.19F;
			float z = -0.45F + branch * 0.68F;
			float reach = 0.18F + (branch % 3) * 0.09F + momentum * 0.12F;
			float x = Mth.cos(angle) * reach;
			float y = Mth.sin(angle) * reach;
			float width = 0.018F;
			glowQuad(vertices, pose,
					-width, 0.0F, z,
					width, 0.0F, z,
					x + width, y, z + 0.28F,
					x - width, y, z + 0.28F,
					0.62F, 0.92F, 1.00F, 0.78F);
		}
	}

	/**
	 * Emits a flat annulus in the plane at z, turned by rotationDegrees. Inner-edge vertices get
	 * the full alpha and outer-edge vertices get 62% of it.
	 */
	private static void renderAxisRing(
			PoseStack poseStack,
			MultiBufferSource buffer,
			float z,
			float innerRadius,
			float outerRadius,
			float red,
			float green,
			float blue,
			float alpha,
			int segments,
			float rotationDegrees) {
		Matrix4f pose = poseStack.last().pose();
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		float rotation = rotationDegrees * Mth.DEG_TO_RAD;
		for (int i = 0; i < segments; i++) {
			float a0 = rotation + 6.2831855F * i / segments;
			float a1 = rotation + 6.2831855F * (i + 1) / segments;
			glowVertex(vertices, pose, Mth.cos(a0) * innerRadius, Mth.sin(a0) * innerRadius,
					z, 0.0F, 1.0F, red, green, blue, alpha);
			glowVertex(vertices, pose, Mth.cos(a1) * innerRadius, Mth.sin(a1) * innerRadius,
					z, 1.0F, 1.0F, red, green, blue, alpha);
			glowVertex(vertices, pose, Mth.cos(a1) * outerRadius, Mth.sin(a1) * outerRadius,
					z, 1.0F, 0.0F, red, green, blue, alpha * 0.62F);
			glowVertex(vertices, pose, Mth.cos(a0) * outerRadius, Mth.sin(a0) * outerRadius,
					z, 0.0F, 0.0F, red, green, blue, alpha * 0.62F);
		}
	}

	/**
	 * The first two corners get the given alpha and the last two get zero, so each quad fades from
	 * edge 0–1 toward edge 2–3. Callers put the front corners first.
	 */
	private static void glowQuad(
			VertexConsumer vertices,
			Matrix4f pose,
			float x0,
			float y0,
			float z0,
			float x1,
			float y1,
			float z1,
			float x2,
			float y2,
			float z2,
			float x3,
			float y3,
			float z3,
			float red,
			float green,
			float blue,
			float alpha) {
		glowVertex(vertices, pose, x0, y0, z0, 0.0F, 0.0F, red, green, blue, alpha);
		glowVertex(vertices, pose, x1, y1, z1, 1.0F, 0.0F, red, green, blue, alpha);
		glowVertex(vertices, pose, x2, y2, z2, 1.0F, 1.0F, red, green, blue, 0.0F);
		glowVertex(vertices, pose, x3, y3, z3, 0.0F, 1.0F, red, green, blue, 0.0F);
	}

	/**
	 * 0xF000F0 packs the maximum block and sky light, so every vertex is full-bright whatever the
	 * world lighting. Every vertex also gets the same upward normal.
	 */
	private static void glowVertex(
			VertexConsumer vertices,
			Matrix4f pose,
			float x,
			float y,
			float z,
			float u,
			float v,
			float red,
			float green,
			float blue,
			float alpha) {
		vertices.addVertex(pose, x, y, z)
				.setColor(red, green, blue, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0xF000F0)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	/**
	 * Draws the stack's item model in the FIXED display context at full light, passing the entity
	 * id as the render seed.
	 */
	private static void renderModel(
			ItemStack stack,
			SpellTriggerProjectileEntity entity,
			PoseStack poseStack,
			MultiBufferSource buffer) {
		Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
				0xF000F0, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
	}

	/**
	 * The block atlas is returned here, while the procedural quads name their own white texture
	 * through their render type.
	 */
	@Override
	public ResourceLocation getTextureLocation(SpellTriggerProjectileEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}

}
