/*
 * A render layer that draws the parent entity model a second time using reconstruction data that
 * SpiritualSenseClient keeps for the entity's id. When that data exists, a fallback pass is always
 * drawn. A second pass with the entity's own texture follows only once
 * SpiritualReconstructionRenderer reports it is ready.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;

/// Appends a spirit pass to non-GeckoLib entity models.
public final class SpiritualReconstructionLayer<T extends LivingEntity, M extends EntityModel<T>>
		extends RenderLayer<T, M> {
	public SpiritualReconstructionLayer(RenderLayerParent<T, M> parent) {
		super(parent);
	}

	@Override
	public void render(
			PoseStack poseStack,
			MultiBufferSource bufferSource,
			int packedLight,
			T entity,
			float limbSwing,
			float limbSwingAmount,
			float partialTick,
			float ageInTicks,
			float netHeadYaw,
			float headPitch) {
		// GeckoLib-animated entities return here without drawing anything in this layer.
		if (entity instanceof GeoAnimatable) {
			return;
		}
		SpiritualSenseClient.Reconstruction reconstruction =
				SpiritualSenseClient.reconstructionFor(entity.getId());
		// A null result means there is no reconstruction for this entity id, so nothing is drawn.
		if (reconstruction == null) {
			return;
		}
		RenderType fallback = SpiritualReconstructionRenderer.fallbackRenderType();
		VertexConsumer fallbackVertices = bufferSource.getBuffer(fallback);
		// The fallback pass draws at full light with a colour derived from the reconstruction.
		getParentModel().renderToBuffer(poseStack, fallbackVertices, 0xF000F0,
				OverlayTexture.NO_OVERLAY,
				SpiritualReconstructionRenderer.fallbackArgb(reconstruction));
		// Until the renderer is ready, only the fallback pass is shown.
		if (!SpiritualReconstructionRenderer.isReady()) {
			return;
		}
		// The entity's own texture is sampled, while light and overlay come from the
		// reconstruction instead of the world values passed in.
		ResourceLocation texture = getTextureLocation(entity);
		RenderType renderType = SpiritualReconstructionRenderer.renderType(texture);
		VertexConsumer vertices = bufferSource.getBuffer(renderType);
		getParentModel().renderToBuffer(poseStack, vertices,
				SpiritualReconstructionRenderer.encodedLight(reconstruction),
				SpiritualReconstructionRenderer.encodedOverlay(reconstruction),
				reconstruction.argb());
	}
}
