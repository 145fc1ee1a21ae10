/*
 * Builds a full-screen distortion from a copy of the current frame. draw() blits the main render
 * target into a downscaled snapshot texture, then blends the snapshot back over the frame as
 * translucent grid meshes that zoom, ripple or split colour channels. The snapshot is the only GPU
 * resource held here: it is made on first use, resized when the viewport changes, and freed by
 * release() on level change, when a shader pack is active, or after 60 time units with nothing to
 * draw.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class CombatSceneEffects {
	/**
	 * Created lazily and kept between frames to avoid reallocating it every frame.
	 */
	private static TextureTarget snapshot;
	/**
	 * Time of the last draw with visible strength, in the caller's units (game ticks plus
	 * partial).
	 */
	private static double lastUse;

	private CombatSceneEffects() {
	}

	// Frees the snapshot target while keeping the current framebuffer bindings intact.
	static void release() {
		if (snapshot == null) return;
		// Saves the read and draw framebuffer bindings before destroying the snapshot and rebinds
		// them afterwards, so whatever the caller had bound stays bound.
		int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		snapshot.destroyBuffers();
		snapshot = null;
		GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
		GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
	}

	/**
	 * Parameters are blend strengths for the speed blur, danger warp and spatial split, plus a
	 * time value that both drives the ripple phase and times the idle release.
	 */
	static void draw(GuiGraphics gui, float speed, float danger, float spatial, double time) {
		if (ShaderPackCompatibility.isShaderPackActive()) {
			release();
			return;
		}
		// A brief pause keeps the snapshot; it is freed only after more than 60 units with nothing
		// to draw.
		if (speed + danger + spatial < .003F) {
			if (time - lastUse > 60) release();
			return;
		}
		lastUse = time;
		RenderTarget source = Minecraft.getInstance().getMainRenderTarget();
		// Width is capped at 960 and height keeps the aspect ratio; for example, 1920×1080 becomes
		// 960×540.
		int width = Math.min(960, source.viewWidth);
		int height = Math.max(1, source.viewHeight * width / Math.max(1, source.viewWidth));
		if (width <= 0) return;
		// Flushes pending GUI draws so they land in the main target before it is copied and drawn
		// over.
		gui.flush();
		if (snapshot == null) snapshot = new TextureTarget(width, height, false, Minecraft.ON_OSX);
		else if (snapshot.width != width || snapshot.height != height) snapshot.resize(width, height, Minecraft.ON_OSX);
		snapshot.setFilterMode(GL11.GL_LINEAR);
		try {
			GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.frameBufferId);
			GlStateManager._glBlitFrameBuffer(0, 0, source.viewWidth, source.viewHeight,
					0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
			source.bindWrite(true);
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.enableBlend();
			// Colour uses alpha blending, while the ZERO/ONE alpha factors leave the target's
			// stored alpha unchanged.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
					GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
			RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
			RenderSystem.setShaderTexture(0, snapshot.getColorTextureId());
			RenderSystem.setShaderColor(1, 1, 1, 1);
			// Up to three layers with growing zoom give a radial blur toward the screen centre.
			for (int i = 1; i <= 3 && speed > .001F; i++)
				mesh(gui, speed * .075F, i * .012F * speed, 0, 0, time);
			if (danger > .001F) {
				mesh(gui, danger * .32F, 0, danger * .004F, 0, time);
				for (int i = 1; i <= 2; i++) mesh(gui, danger * .04F, i * .003F * danger, 0, 0, time);
			}
			if (spatial > .001F) {
				// Chromatic split: red shifted one way, green and blue the other.
				RenderSystem.colorMask(true, false, false, false);
				mesh(gui, spatial * .6F, 0, 0, .003F * spatial, time);
				RenderSystem.colorMask(false, true, true, false);
				mesh(gui, spatial * .6F, 0, 0, -.003F * spatial, time);
			}
		} finally {
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.setShaderColor(1, 1, 1, 1);
			source.bindWrite(true);
		}
	}

	/**
	 * Draws a 16×10 grid of quads over the GUI that samples the snapshot. Vertex alpha is zero at
	 * the centre and reaches full strength once the squared offset from the centre, times 3,
	 * reaches 1. Sample coordinates are pulled toward the centre by zoom (u=1 with zoom 0.036
	 * samples 0.982), rippled by a sine of the radius scaled by warp, and shifted horizontally by
	 * shift. V is flipped because the texture's origin is at the bottom.
	 */
	private static void mesh(GuiGraphics gui, float alpha, float zoom, float warp, float shift, double time) {
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_TEX_COLOR);
		Matrix4f matrix = gui.pose().last().pose();
		for (int y = 0; y < 10; y++) for (int x = 0; x < 16; x++) for (int i = 0; i < 4; i++) {
			float u = (x + (i == 1 || i == 2 ? 1 : 0)) / 16F;
			float v = (y + (i >= 2 ? 1 : 0)) / 10F;
			float cx = u - .5F, cy = v - .5F;
			float edge = Mth.clamp((cx * cx + cy * cy) * 3, 0, 1);
			double distance = Math.sqrt(cx * cx + cy * cy);
			float wave = (float) Math.sin(distance * 36 + time * .1) * warp;
			float sampleU = Mth.clamp(u - cx * zoom + shift + cx * wave, 0, 1);
			float sampleV = Mth.clamp(v - cy * zoom + cy * wave, 0, 1);
			buffer.addVertex(matrix, u * gui.guiWidth(), v * gui.guiHeight(), 0)
					.setUv(sampleU, 1 - sampleV).setColor(1, 1, 1, alpha * edge);
		}
		BufferUploader.drawWithShader(buffer.buildOrThrow());
	}
}
