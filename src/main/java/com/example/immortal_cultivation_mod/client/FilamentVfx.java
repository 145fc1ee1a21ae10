/*
 * Provides the additive glow render types and the vertex builders for camera-facing ribbons,
 * tapered blade strips and round halos. Each shape is a set of POSITION_COLOR quads that carry the
 * given alpha along their centre and fade to zero at the outer edges, so additive blending draws
 * them as soft light. Callers pass world-relative points plus the camera position, and each
 * builder subtracts the camera itself. Each builder returns the number of quads it emitted. TYPE
 * draws through WORLD_TARGET and ENTITY_TYPE into the main target.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FilamentVfx {
    private FilamentVfx() {
    }

    /**
     * Source colour is scaled by its alpha and added to the destination colour, while the alpha
     * channel uses factors ZERO and ONE, so the framebuffer's alpha is left unchanged. Teardown
     * restores the default blend.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard(
                    "cultivation_additive_preserve_alpha",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE,
                                GlStateManager.SourceFactor.ZERO,
                                GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * Only under shader transparency (Fabulous) with no shader pack active, setup binds the main
     * render target for writing without resetting the viewport, and teardown switches to the
     * particles target's state; otherwise the target is left as it is.
     */
    static final RenderStateShard.OutputStateShard WORLD_TARGET =
            new RenderStateShard.OutputStateShard(
                    "cultivation_world_depth",
                    () -> {
                        if (useFabulousSceneTarget()) {
                            Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
                        }
                    },
                    () -> {
                        if (useFabulousSceneTarget()) {
                            RenderStateShard.PARTICLES_TARGET.setupRenderState();
                        }
                    });
    static final RenderType TYPE = createType("cultivation_glow_filaments", WORLD_TARGET);
    static final RenderType ENTITY_TYPE = createType(
            "cultivation_entity_glow", RenderStateShard.MAIN_TARGET);

    private static boolean useFabulousSceneTarget() {
        return Minecraft.useShaderTransparency() && !ShaderPackCompatibility.isShaderPackActive();
    }

    private static RenderType createType(
            String name, RenderStateShard.OutputStateShard target) {
        // Buffer size is 262,144 bytes, with crumbling and upload sorting off. The depth test is
        // LEQUAL but only colour is written, so solid geometry hides the glow while the glow never
        // hides anything. Culling is off so both faces draw.
        return RenderType.create(
                name,
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                262_144,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                        .setTransparencyState(ADDITIVE)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setOutputState(target)
                        .createCompositeState(false));
    }

    /**
     * Returns 0 without emitting anything when the segment is shorter than 0.001 (squared length
     * below 1e-6) or the two alphas sum to 0.001 or less; otherwise it emits 2 body quads and 4
     * cap quads and returns 6.
     */
    static int ribbon(
            VertexConsumer out, Matrix4f matrix, Vec3 relativeA, Vec3 relativeB, Vec3 camera,
            double width, float r, float g, float b, float alphaA, float alphaB) {
        Vec3 tangent = relativeB.subtract(relativeA);
        if (tangent.lengthSqr() < 1.0E-6 || alphaA + alphaB <= 0.001) {
            return 0;
        }
        // Crossing the segment with the view direction to its midpoint gives a side vector
        // perpendicular to both, so the band faces the camera. When the segment points at the
        // camera that product vanishes, and CultivationFlightTrail.side supplies a fallback.
        Vec3 side = tangent.cross(relativeA.lerp(relativeB, 0.5).subtract(camera));
        if (side.lengthSqr() < 1.0E-6) {
            side = CultivationFlightTrail.side(tangent, null);
        }
        side = side.normalize().scale(width);

        Vec3 ac = relativeA.subtract(camera);
        Vec3 bc = relativeB.subtract(camera);
        // Two quads share the centre line, one reaching to the minus side edge and one to the plus
        // side edge, with alpha fading from the centre to 0.
        vertex(out, matrix, ac.subtract(side), r, g, b, 0.0F);
        vertex(out, matrix, ac, r, g, b, alphaA);
        vertex(out, matrix, bc, r, g, b, alphaB);
        vertex(out, matrix, bc.subtract(side), r, g, b, 0.0F);
        vertex(out, matrix, ac, r, g, b, alphaA);
        vertex(out, matrix, ac.add(side), r, g, b, 0.0F);
        vertex(out, matrix, bc.add(side), r, g, b, 0.0F);
        vertex(out, matrix, bc, r, g, b, alphaB);

        // Each end gets two caps whose first and last vertex are both the centre, so each quad is
        // a triangle reaching width beyond the end along the segment. Example: with width 0.1 the
        // tips lie 0.1 past A and past B.
        Vec3 forward = tangent.normalize().scale(width);
        for (int end = 0; end < 2; end++) {
            Vec3 center = end == 0 ? ac : bc;
            Vec3 point = center.add(forward.scale(end == 0 ? -1.0 : 1.0));
            float alpha = end == 0 ? alphaA : alphaB;
            for (int side2 = -1; side2 <= 1; side2 += 2) {
                vertex(out, matrix, center, r, g, b, alpha);
                vertex(out, matrix, center.add(side.scale(side2)), r, g, b, 0.0F);
                vertex(out, matrix, point, r, g, b, 0.0F);
                vertex(out, matrix, center, r, g, b, alpha);
            }
        }
        return 6;
    }

    /**
     * Like ribbon's body, but the caller gives the side direction and a separate width per end, so
     * widthB 0 tapers the strip to a point at B. It has no caps and no degenerate-input checks and
     * always returns 2; side's length multiplies both widths.
     */
    static int bladeStrip(
            VertexConsumer out, Matrix4f matrix, Vec3 relativeA, Vec3 relativeB, Vec3 camera,
            Vec3 side, double widthA, double widthB, float r, float g, float b,
            float centerA, float centerB) {
        Vec3 ac = relativeA.subtract(camera);
        Vec3 bc = relativeB.subtract(camera);
        Vec3 sideA = side.scale(widthA);
        Vec3 sideB = side.scale(widthB);
        vertex(out, matrix, ac.subtract(sideA), r, g, b, 0.0F);
        vertex(out, matrix, ac, r, g, b, centerA);
        vertex(out, matrix, bc, r, g, b, centerB);
        vertex(out, matrix, bc.subtract(sideB), r, g, b, 0.0F);
        vertex(out, matrix, ac, r, g, b, centerA);
        vertex(out, matrix, ac.add(sideA), r, g, b, 0.0F);
        vertex(out, matrix, bc.add(sideB), r, g, b, 0.0F);
        vertex(out, matrix, bc, r, g, b, centerB);
        return 2;
    }

    /**
     * Draws a disc in the plane spanned by right and up as 16 wedges, each a quad that repeats the
     * centre so it forms a triangle. Alpha is full at the centre and 0 at the rim, and the lengths
     * of right and up scale the radius. Example: wedge 4 spans angles π/2 to 5π/8.
     */
    static int halo(
            VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 camera, Vec3 right,
            Vec3 up, double radius, float r, float g, float b, float alpha) {
        Vec3 relative = center.subtract(camera);
        int segments = 16;
        // Full circle split into fan segments
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            Vec3 p0 = relative
                    .add(right.scale(Math.cos(a0) * radius))
                    .add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = relative
                    .add(right.scale(Math.cos(a1) * radius))
                    .add(up.scale(Math.sin(a1) * radius));
            vertex(out, matrix, relative, r, g, b, alpha);
            vertex(out, matrix, p0, r, g, b, 0.0F);
            vertex(out, matrix, p1, r, g, b, 0.0F);
            vertex(out, matrix, relative, r, g, b, alpha);
        }
        return segments;
    }

    private static void vertex(
            VertexConsumer out, Matrix4f matrix, Vec3 point,
            float r, float g, float b, float alpha) {
        // Alpha is clamped to 0..1, so callers may pass values outside that range.
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, Mth.clamp(alpha, 0.0F, 1.0F));
    }
}
