/*
 * Draws a burning talisman as a flat square that turns about the vertical axis to face its owner's
 * chest, with the unburnt paper shrinking upward as burn progress grows. render interpolates
 * positions and returns early when there is no owner or the paper is nearly gone. It then draws
 * the paper, plus runes and a dashed link to the target for the mark-entity kind, and finally a
 * charred band, glow strips and flame tongues along a wavy burn edge. burnEdgeY feeds every layer,
 * so all of them follow the same edge in a given frame.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TalismanActivationRenderer extends EntityRenderer<TalismanActivationEntity> {

    /**
     * Used for both the remaining paper and the charred band, and returned by getTextureLocation.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/talisman.png");
    /**
     * Plain white texture, so glow quads take their colour from the vertex colours alone.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * Number of columns across the paper's width; each column boundary gets its own edge height,
     * which is what makes the burn line jagged.
     */
    private static final int EDGE_SEGMENTS = 12;

    public TalismanActivationRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of zero draws no shadow under the floating paper.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(TalismanActivationEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // The facing depends on the owner's position, so nothing can be drawn without an owner.
        Player owner = entity.owner();
        if (owner == null) {
            return;
        }

        // Interpolating between the previous and current tick positions keeps the motion smooth
        // between ticks.
        Vec3 paperPos = new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        // The paper aims at a point 58% of the way up the owner's bounding box.
        Vec3 ownerChest = new Vec3(
                Mth.lerp(partialTick, owner.xo, owner.getX()),
                Mth.lerp(partialTick, owner.yo, owner.getY()) + owner.getBbHeight() * 0.58D,
                Mth.lerp(partialTick, owner.zo, owner.getZ()));
        Vec3 toOwner = ownerChest.subtract(paperPos);
        // Rotating +Z about Y by atan2(x, z) turns it to (sin, 0, cos) of that angle, so the
        // paper's +Z face points at the owner horizontally; pitch is ignored.
        float faceYaw = (float) Math.toDegrees(Mth.atan2(toOwner.x, toOwner.z));

        float burn = entity.burnProgress(partialTick);
        // Near a full burn the edge reaches the top, so drawing stops before a zero-height sliver
        // would be emitted.
        if (burn >= 0.999F) {
            return;
        }
        // Half the side length: the paper spans -0.46 to 0.46 in x and y, about 0.92 blocks
        // square.
        float halfSize = 0.46F;

        // Drawn before the facing rotation is pushed, so the link uses the unrotated pose and
        // matches the world-space delta it computes from paperPos.
        if (entity.kind() == UtilityTalismanItem.Kind.MARK_ENTITY) {
            renderMarkingLink(entity, partialTick, paperPos, poseStack.last().pose(), buffer);
        }

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(faceYaw));

        Matrix4f pose = poseStack.last().pose();
        renderRemainingPaper(entity, partialTick, burn, halfSize, pose, buffer);
        if (entity.kind() == UtilityTalismanItem.Kind.MARK_ENTITY) {
            renderMarkingRunes(entity, partialTick, halfSize, pose, buffer);
        }
        // Skipped at the very start so no flame line appears along the bottom edge before burning
        // begins.
        if (burn > 0.001F) {
            renderBurnFront(entity, partialTick, burn, halfSize, pose, buffer);
        }

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    /**
     * Draws a dashed, pulsing beam from the paper to a living target, in coordinates relative to
     * the paper's position.
     */
    private static void renderMarkingLink(TalismanActivationEntity paper, float partialTick, Vec3 paperPos,
            Matrix4f pose, MultiBufferSource buffer) {
        Entity target = paper.targetEntity();
        if (target == null || !target.isAlive()) {
            return;
        }

        // Aims at 72% of the target's height.
        Vec3 targetCenter = new Vec3(
                Mth.lerp(partialTick, target.xo, target.getX()),
                Mth.lerp(partialTick, target.yo, target.getY()) + target.getBbHeight() * 0.72D,
                Mth.lerp(partialTick, target.zo, target.getZ()));
        Vec3 delta = targetCenter.subtract(paperPos);
        double length = delta.length();
        // Below this length the direction cannot be normalised reliably, so no beam is drawn.
        if (length < 0.05D) {
            return;
        }

        Vec3 forward = delta.scale(1.0D / length);
        // Side is perpendicular to the beam and world up; when the beam is nearly vertical that
        // cross product is close to zero, so the X axis is used instead.
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-5D) {
            side = forward.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.normalize();
        // Lift is perpendicular to both, so the two crossed ribbons show width from any viewing
        // side.
        Vec3 lift = forward.cross(side).normalize();

        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float age = paper.tickCount + partialTick;
        // One dash slot per 5 blocks of length, clamped to 3..28; for example, 12 blocks gives
        // ceil(2.4) = 3, and 200 blocks gives 40, capped to 28.
        int segments = Math.max(3, Math.min(28, Mth.ceil(length / 5.0D)));
        for (int i = 0; i < segments; i++) {
            // Leaves every fourth slot empty; the gap moves one slot about every 2.9 ticks as age
            // grows, so the dashes appear to travel.
            if (((i + Mth.floor(age * 0.35F)) & 3) != 3) {
                double f0 = (double) i / segments;
                // Each dash fills 70% of its slot; with 4 slots, i = 1 runs from 0.25 to 0.425.
                double f1 = Math.min(1.0D, f0 + 0.7D / segments);
                Vec3 start = delta.scale(f0);
                Vec3 end = delta.scale(f1);
                // Pulse ranges over 0.12..1.0 and is offset per slot, so brightness ripples along
                // the beam.
                float pulse = 0.56F + 0.44F * Mth.sin(age * 0.22F - i * 0.71F);
                // A wider warm ribbon lies along side, and a thinner cool one lies along lift.
                markRibbon(glow, pose, start, end, side, 0.018F, 1.0F, 0.84F, 0.34F, 0.17F + pulse * 0.18F);
                markRibbon(glow, pose, start, end, lift, 0.010F, 0.52F, 0.94F, 1.0F, 0.10F + pulse * 0.12F);
            }
        }
    }

    /**
     * Lights the rune strokes one at a time, every 3 ticks; age 0 shows 1 stroke, age 6 shows 3,
     * and from age 18 all 7 are lit.
     */
    private static void renderMarkingRunes(TalismanActivationEntity entity, float partialTick, float half,
            Matrix4f pose, MultiBufferSource buffer) {
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float age = entity.tickCount + partialTick;
        int litStrokes = Mth.clamp(Mth.floor(age / 3.0F) + 1, 1, 7);
        float[][] strokes = {
                { -0.18F, 0.22F, 0.18F, 0.22F },
                { -0.11F, 0.10F, 0.12F, 0.10F },
                { -0.16F, -0.02F, 0.16F, -0.02F },
                { -0.09F, -0.14F, 0.13F, -0.14F },
                { -0.20F, -0.27F, 0.03F, -0.27F },
                { 0.02F, -0.35F, 0.20F, -0.35F },
                { -0.15F, 0.34F, 0.07F, 0.34F }
        };

        for (int i = 0; i < litStrokes; i++) {
            float[] stroke = strokes[i];
            // Clamping keeps each stroke inside the paper square for any half size.
            float y = Mth.clamp(stroke[1], -half, half);
            float x0 = Mth.clamp(stroke[0], -half, half);
            float x1 = Mth.clamp(stroke[2], -half, half);
            float flicker = 0.72F + 0.28F * Mth.sin(age * 0.55F + i);
            // The z of 0.012 puts the strokes in front of the paper; they are 0.011 thick above
            // and below the stroke line.
            glowStrip(glow, pose, x0, x1, y, y, 0.011F, 0.011F, 1.0F, 0.76F, 0.22F, 0.48F * flicker, 0.012F);
        }
    }

    /**
     * Builds one quad per dash that tapers to 35% of the radius at the end; the +offset side is
     * fully transparent and the −offset side carries alpha (72% at the end), so colour fades
     * across the ribbon.
     */
    private static void markRibbon(VertexConsumer vertices, Matrix4f pose, Vec3 start, Vec3 end, Vec3 offsetAxis,
            float radius, float red, float green, float blue, float alpha) {
        Vec3 offset = offsetAxis.scale(radius);
        Vec3 a0 = start.add(offset);
        Vec3 b0 = start.subtract(offset);
        Vec3 a1 = end.add(offset.scale(0.35D));
        Vec3 b1 = end.subtract(offset.scale(0.35D));
        coloredVertex(vertices, pose, (float) a0.x, (float) a0.y, (float) a0.z, 0.0F, 0.0F, red, green, blue, 0.0F);
        coloredVertex(vertices, pose, (float) b0.x, (float) b0.y, (float) b0.z, 1.0F, 0.0F, red, green, blue, alpha);
        coloredVertex(vertices, pose, (float) b1.x, (float) b1.y, (float) b1.z, 1.0F, 1.0F, red, green, blue, alpha * 0.72F);
        coloredVertex(vertices, pose, (float) a1.x, (float) a1.y, (float) a1.z, 0.0F, 1.0F, red, green, blue, 0.0F);
    }

    /**
     * Each column is a quad from the top edge (v = 0) down to the burn edge. Its v comes from the
     * edge height, so the texture is cropped rather than squashed; with half = 0.46 and the edge
     * at 0, v = 0.46 / 0.92 = 0.5.
     */
    private static void renderRemainingPaper(TalismanActivationEntity entity, float partialTick, float burn, float half,
            Matrix4f pose, MultiBufferSource buffer) {
        // A no-cull cutout makes the paper visible from behind as well.
        VertexConsumer paper = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float left = Mth.lerp(i / (float) EDGE_SEGMENTS, -half, half);
            float right = Mth.lerp((i + 1) / (float) EDGE_SEGMENTS, -half, half);
            float leftU = i / (float) EDGE_SEGMENTS;
            float rightU = (i + 1) / (float) EDGE_SEGMENTS;
            float leftY = burnEdgeY(entity, partialTick, burn, half, i);
            float rightY = burnEdgeY(entity, partialTick, burn, half, i + 1);
            float leftV = Mth.clamp((half - leftY) / (half * 2.0F), 0.0F, 1.0F);
            float rightV = Mth.clamp((half - rightY) / (half * 2.0F), 0.0F, 1.0F);

            vertex(paper, pose, left, half, 0.0F, leftU, 0.0F);
            vertex(paper, pose, left, leftY, 0.0F, leftU, leftV);
            vertex(paper, pose, right, rightY, 0.0F, rightU, rightV);
            vertex(paper, pose, right, half, 0.0F, rightU, 0.0F);
        }
    }

    /**
     * Draws three layers over the burn edge: a dark charred band, two glow strips, and flame
     * tongues. The z offsets put each layer in front of the paper.
     */
    private static void renderBurnFront(TalismanActivationEntity entity, float partialTick, float burn, float half,
            Matrix4f pose, MultiBufferSource buffer) {
        VertexConsumer charred = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float left = Mth.lerp(i / (float) EDGE_SEGMENTS, -half, half);
            float right = Mth.lerp((i + 1) / (float) EDGE_SEGMENTS, -half, half);
            float leftU = i / (float) EDGE_SEGMENTS;
            float rightU = (i + 1) / (float) EDGE_SEGMENTS;
            float leftY = burnEdgeY(entity, partialTick, burn, half, i);
            float rightY = burnEdgeY(entity, partialTick, burn, half, i + 1);
            // The char band reaches 0.052 above the edge but is capped at the top of the paper.
            float charTopLeft = Math.min(half, leftY + 0.052F);
            float charTopRight = Math.min(half, rightY + 0.052F);
            float leftAshV = Mth.clamp((half - leftY) / (half * 2.0F), 0.0F, 1.0F);
            float rightAshV = Mth.clamp((half - rightY) / (half * 2.0F), 0.0F, 1.0F);
            float leftCharV = Mth.clamp((half - charTopLeft) / (half * 2.0F), 0.0F, 1.0F);
            float rightCharV = Mth.clamp((half - charTopRight) / (half * 2.0F), 0.0F, 1.0F);

            coloredVertex(charred, pose, left, charTopLeft, 0.003F, leftU, leftCharV,
                    70, 24, 8, 225);
            coloredVertex(charred, pose, left, leftY, 0.003F, leftU, leftAshV,
                    28, 8, 2, 245);
            coloredVertex(charred, pose, right, rightY, 0.003F, rightU, rightAshV,
                    28, 8, 2, 245);
            coloredVertex(charred, pose, right, charTopRight, 0.003F, rightU, rightCharV,
                    70, 24, 8, 225);
        }

        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float left = Mth.lerp(i / (float) EDGE_SEGMENTS, -half, half);
            float right = Mth.lerp((i + 1) / (float) EDGE_SEGMENTS, -half, half);
            float leftY = burnEdgeY(entity, partialTick, burn, half, i);
            float rightY = burnEdgeY(entity, partialTick, burn, half, i + 1);
            // A wide orange strip is drawn first and a thin yellow one over it, giving a hot core
            // along the edge.
            glowStrip(glow, pose, left, right, leftY, rightY, 0.034F, 0.018F, 1.0F, 0.25F, 0.025F, 0.46F, 0.005F);
            glowStrip(glow, pose, left, right, leftY, rightY, 0.014F, 0.008F, 1.0F, 0.86F, 0.30F, 0.92F, 0.008F);
        }

        int tongues = 7;
        float age = entity.tickCount + partialTick;
        for (int i = 0; i < tongues; i++) {
            // The tongues sit at column centres of seven equal slots. The first sits at 0.0714,
            // which maps to the edge column round(0.857) = 1.
            float fraction = (i + 0.5F) / tongues;
            float x = Mth.lerp(fraction, -half, half);
            int segment = Mth.clamp(Math.round(fraction * EDGE_SEGMENTS), 0, EDGE_SEGMENTS);
            float baseY = burnEdgeY(entity, partialTick, burn, half, segment);
            // Frequency and phase vary per tongue and per entity id, so neighbouring tongues and
            // separate talismans flicker out of step.
            float pulse = 0.5F + 0.5F * Mth.sin(age * (0.72F + i * 0.035F) + i * 1.91F + entity.getId() * 0.37F);
            float width = 0.025F + pulse * 0.026F;
            float height = 0.065F + pulse * 0.095F;
            float lean = Mth.sin(age * 0.43F + i * 1.37F) * 0.024F;
            flameTongue(glow, pose, x, baseY, width, height, lean, 1.0F, 0.20F, 0.015F, 0.68F, 0.010F);
            // A smaller, brighter tongue drawn just above the outer one forms the inner core.
            flameTongue(glow, pose, x, baseY + 0.002F, width * 0.47F, height * 0.62F, lean * 0.55F,
                    1.0F, 0.90F, 0.42F, 0.92F, 0.013F);
        }
    }

    /**
     * Returns the edge height at column boundary index. Neighbouring columns call it with the same
     * index in the same frame and get the same value, so paper, char and glow meet without gaps.
     */
    private static float burnEdgeY(TalismanActivationEntity entity, float partialTick, float burn, float half, int index) {
        float base = -half + half * 2.0F * burn;
        // The fade is 0 at burn 0 and at burn 1 and reaches 1 between 1/6 and 5/6; at burn 0.05 it
        // is 0.3. This keeps the edge straight where it meets the paper's bottom and top.
        float edgeFade = Math.min(1.0F, burn * 6.0F) * Math.min(1.0F, (1.0F - burn) * 6.0F);
        float age = entity.tickCount + partialTick;
        float phase = entity.getId() * 0.61F + index * 1.73F + age * 0.11F;
        // The two sines give a wobble of at most about ±0.037 before clamping.
        float variation = (Mth.sin(phase) * 0.025F + Mth.sin(phase * 2.13F + 0.7F) * 0.012F) * edgeFade;
        return Mth.clamp(base + variation, -half, half);
    }

    /**
     * The quad spans from the edge minus bottomOffset up to the edge plus topOffset, with full
     * alpha at the top and 35% at the bottom.
     */
    private static void glowStrip(VertexConsumer vertices, Matrix4f pose, float left, float right, float leftY,
            float rightY, float topOffset, float bottomOffset, float red, float green, float blue, float alpha,
            float z) {
        coloredVertex(vertices, pose, left, leftY + topOffset, z, 0.0F, 0.0F, red, green, blue, alpha);
        coloredVertex(vertices, pose, left, leftY - bottomOffset, z, 0.0F, 1.0F, red, green, blue, alpha * 0.35F);
        coloredVertex(vertices, pose, right, rightY - bottomOffset, z, 1.0F, 1.0F, red, green, blue, alpha * 0.35F);
        coloredVertex(vertices, pose, right, rightY + topOffset, z, 1.0F, 0.0F, red, green, blue, alpha);
    }

    /**
     * A quad narrows from the base width to a tip 16% as wide, shifted sideways by lean. Alpha is
     * 0 at the tip, so the tongue fades upward; the base starts 0.012 below the edge to cover it.
     */
    private static void flameTongue(VertexConsumer vertices, Matrix4f pose, float x, float baseY, float width,
            float height, float lean, float red, float green, float blue, float alpha, float z) {
        float topX = x + lean;
        coloredVertex(vertices, pose, topX - width * 0.08F, baseY + height, z, 0.45F, 0.0F, red, green, blue, 0.0F);
        coloredVertex(vertices, pose, x - width, baseY - 0.012F, z, 0.0F, 1.0F, red, green, blue, alpha);
        coloredVertex(vertices, pose, x + width, baseY - 0.012F, z, 1.0F, 1.0F, red, green, blue, alpha);
        coloredVertex(vertices, pose, topX + width * 0.08F, baseY + height, z, 0.55F, 0.0F, red, green, blue, 0.0F);
    }

    /**
     * White, opaque vertex colour leaves the texture's colours unchanged.
     */
    private static void vertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float u, float v) {
        coloredVertex(vertices, pose, x, y, z, u, v, 255, 255, 255, 255);
    }

    /**
     * Takes 0-255 colour channels; the overload below takes 0-1 floats. Both use a fixed light
     * value and a +Z normal.
     */
    private static void coloredVertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float u,
            float v, int red, int green, int blue, int alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    private static void coloredVertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float u,
            float v, float red, float green, float blue, float alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(TalismanActivationEntity entity) {
        return TEXTURE;
    }
}
