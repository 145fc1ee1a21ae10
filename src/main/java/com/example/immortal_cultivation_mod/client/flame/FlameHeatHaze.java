/*
 * Adds a heat-haze distortion over nearby flames, drawn straight onto the main framebuffer.
 * observe calls made during a frame queue sources keyed by block. At the AFTER_LEVEL stage, render
 * copies the main image into a downscaled snapshot and draws camera-facing grids of quads that
 * sample the snapshot with a time-varying offset. render then restores the GL state it saved and
 * empties the queue, so every frame needs fresh observe calls. The snapshot framebuffer is shared
 * across frames and freed on logout, on a level change, while a shader pack is active, or after 60
 * idle ticks.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Restrained shader heat-haze lifecycle, collected per frame from nearby flames.
 *  It is disabled while a shader pack is active. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameHeatHaze {
    /**
     * size scales both the width and the height of the drawn patch.
     */
    private record Source(Vec3 center, float strength, float size) {}
    /**
     * Keyed by the containing block, so a later source in the same block replaces an earlier one.
     */
    private static final Map<BlockPos, Source> SOURCES = new LinkedHashMap<>();
    private static ClientLevel world;
    private static TextureTarget snapshot;
    /**
     * Game time of the last frame that had sources and a shader. It drives the 60-tick idle
     * release.
     */
    private static long lastActive;

    private FlameHeatHaze() {}

    /**
     * Only CRIMSON (0.18), EARTH (0.22) and DRAGON (0.25) give a non-zero strength, and every
     * other kind is dropped by the zero check.
     */
    public static void observe(FlameKind kind, Vec3 center) {
        float strength = switch (kind) {
            case CRIMSON -> 0.18F;
            case EARTH -> 0.22F;
            case DRAGON -> 0.25F;
            default -> 0.0F;
        };
        observe(center, strength, 1.0F);
    }

    /**
     * EARTH scales strength by 0.50 and any other kind by 0.30. Size is at least 1, so strength 1
     * with diameter 0.4 for EARTH becomes strength 0.5 and size 1.0.
     */
    public static void observeCharge(FlameKind kind, Vec3 center, float strength, float diameter) {
        observe(center, (kind == FlameKind.EARTH ? 0.50F : 0.30F) * strength,
                Math.max(1.0F, diameter));
    }

    private static void observe(Vec3 center, float strength, float size) {
        // Zero-strength sources are dropped here, and so is everything while a shader pack is
        // active.
        if (strength == 0.0F || ShaderPackCompatibility.isShaderPackActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            SOURCES.clear();
            world = mc.level;
        }
        if (world == null || mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(center) > 24.0D * 24.0D) {
            return;
        }
        // Once 48 entries are queued, further calls are refused, including ones that would only
        // replace an existing key.
        if (SOURCES.size() >= 48) {
            return;
        }
        SOURCES.put(BlockPos.containing(center), new Source(center, strength, size));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SOURCES.clear();
        world = null;
        release();
    }

    private static void release() {
        if (snapshot == null) {
            return;
        }
        // The read and draw framebuffer bindings are captured before the snapshot is destroyed and
        // are restored afterwards.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        snapshot.destroyBuffers();
        snapshot = null;
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            SOURCES.clear();
            world = mc.level;
            release();
        }
        // A missing level or an active shader pack frees the snapshot straight away.
        if (world == null || ShaderPackCompatibility.isShaderPackActive()) { SOURCES.clear(); release(); return; }
        if (SOURCES.isEmpty()) {
            // The snapshot is kept for 60 ticks after its last use, so short gaps do not recreate
            // it.
            if (world.getGameTime() - lastActive > 60L) release();
            return;
        }
        ShaderInstance shader = FlameRenderTypes.heatHazeShader();
        // Without the haze shader, the queue is dropped but the snapshot is kept.
        if (shader == null) { SOURCES.clear(); return; }
        lastActive = world.getGameTime();

        RenderTarget main = mc.getMainRenderTarget();
        // Width is capped at 960, and height keeps the aspect ratio. A 1920×1080 view gives
        // 960×540, while 800×600 stays 800×600.
        int width = Math.min(960, main.viewWidth);
        int height = Math.max(1, main.viewHeight * width / Math.max(1, main.viewWidth));
        // Width is 0 only when the main view width is 0.
        if (width <= 0) { SOURCES.clear(); return; }
        if (snapshot == null) snapshot = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        else if (snapshot.width != width || snapshot.height != height) snapshot.resize(width, height, Minecraft.ON_OSX);
        snapshot.setFilterMode(GL11.GL_LINEAR);

        // Captures depth, cull, blend, the shader and texture unit 0 so the finally block can put
        // them back.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        ShaderInstance prior = RenderSystem.getShader();
        int priorTexture = RenderSystem.getShaderTexture(0);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            modelView.mul(event.getModelViewMatrix());
            RenderSystem.applyModelViewMatrix();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.frameBufferId);
            // Copies the whole main colour image into the snapshot with linear scaling.
            GlStateManager._glBlitFrameBuffer(0, 0, main.viewWidth, main.viewHeight, 0, 0, width, height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            // Drawing returns to the main target. Depth test stays on with writes off, so haze
            // hides behind nearer geometry but does not hide anything drawn later.
            main.bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Colour blends by source alpha, while destination alpha is kept unchanged.
            RenderSystem.blendFuncSeparate(770, 771, 0, 1);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, snapshot.getColorTextureId());
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // Maps camera-relative positions to clip space, which gives both visibility tests and
            // snapshot coordinates.
            Matrix4f projection = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            int patches = 0;
            // Animation time wraps every 240 ticks and adds the partial tick so the warp moves
            // smoothly between ticks.
            float time = world.getGameTime() % 240L + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            Vec3 camera = event.getCamera().getPosition();
            for (Source source : SOURCES.values()) {
                // At most 12 patches are drawn. Sources that are outside the frustum, or that come
                // after the twelfth patch, are skipped.
                if (patches >= 12 || !event.getFrustum().isVisible(new AABB(source.center(), source.center()).inflate(source.size()))) continue;
                Vec3 relative = source.center().subtract(camera);
                Vector4f clip = projection.transform(new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0F));
                // A w at or below 0.05 means the centre is behind or almost at the camera.
                if (clip.w <= 0.05F) continue;
                patches++;
                // Each patch is 10 rows by 8 columns of quads, which is 320 vertices. Corners run
                // (u0,v0), (u1,v0), (u1,v1), (u0,v1).
                for (int row = 0; row < 10; row++) for (int columnIndex = 0; columnIndex < 8; columnIndex++) {
                    for (int corner = 0; corner < 4; corner++) {
                        float u = (columnIndex + (corner == 1 || corner == 2 ? 1 : 0)) / 8.0F;
                        float v = (row + (corner >= 2 ? 1 : 0)) / 10.0F;
                        // The grid is 0.95·size wide around the centre and rises from 0.10·size to
                        // 1.10·size. Rotating by the camera rotation keeps it facing the viewer.
                        Vector3f offset = new Vector3f((u - 0.5F) * 0.95F * source.size(),
                                (0.10F + v) * source.size(), 0.0F).rotate(event.getCamera().rotation());
                        Vector3f position = new Vector3f((float) relative.x, (float) relative.y, (float) relative.z).add(offset);
                        Vector4f screen = projection.transform(new Vector4f(position, 1.0F));
                        // Fade is 0 on the grid border and 1 at its middle, so the patch edges
                        // leave the image untouched.
                        float fade = Mth.sin(u * Mth.PI) * Mth.sin(v * Mth.PI);
                        // Full strength within 6 blocks and none at 24. At 15 blocks, (24-15)/18 =
                        // 0.5.
                        float distanceFade = Mth.clamp((24.0F - (float) relative.length()) / 18.0F, 0.0F, 1.0F);
                        // The peak offset in UV is 0.0065·strength, which for DRAGON's 0.25 is
                        // about 0.0016.
                        float warp = 0.0065F * source.strength() * fade * distanceFade;
                        // Because the snapshot spans the whole view, a vertex's own screen
                        // position is where its background lies in the snapshot. 0.5 is used when
                        // w is not positive.
                        float screenU = screen.w <= 0 ? 0.5F : screen.x / screen.w * 0.5F + 0.5F;
                        float screenV = screen.w <= 0 ? 0.5F : screen.y / screen.w * 0.5F + 0.5F;
                        float sampleU = Mth.clamp(screenU + Mth.sin(v * 23.0F + time * 0.38F + u * 9.0F) * warp, 0.0F, 1.0F);
                        float sampleV = Mth.clamp(screenV + Mth.cos(u * 17.0F + time * 0.21F) * warp * 0.4F, 0.0F, 1.0F);
                        buffer.addVertex(position.x, position.y, position.z).setUv(sampleU, sampleV)
                                .setColor(1.0F, 1.0F, 1.0F, source.strength() * fade * distanceFade);
                    }
                }
            }
            // When no patch was added, build() still ends the builder that begin() started,
            // without drawing.
            if (patches > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
            else buffer.build();
        } finally {
            // Runs even if drawing throws. It empties the queue and restores the saved GL state.
            SOURCES.clear();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShader(() -> prior);
            RenderSystem.setShaderTexture(0, priorTexture);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.defaultBlendFunc();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            main.bindWrite(true);
        }
    }
}
