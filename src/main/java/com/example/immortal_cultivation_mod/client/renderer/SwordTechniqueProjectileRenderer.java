/*
 * Draws a flying sword technique as a set of untextured, colored quads that glow, with no model.
 * The render method first turns the pose so local +Z points along the projectile's movement, or
 * along its planned direction when it is nearly still. It then rolls the pose about that axis and
 * sends one of two shape builders (a space scar or a pursuit sword) to the glow buffer. Each of
 * them reads whether the entity has launched and builds its shapes from the shared helpers: plane,
 * ribbon and ring primitives, all of which end in quad, quadFade and vertex.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SwordTechniqueProjectileRenderer extends EntityRenderer<SwordTechniqueProjectileEntity> {
    /**
     * Every vertex samples this one texture at its center, so the color of each quad comes only
     * from the vertex color.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/misc/white.png");

    public SwordTechniqueProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no ground shadow is drawn under the projectile.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(SwordTechniqueProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The try-with-resources closes whatever support returns once drawing ends, even if
        // drawing throws; the flag passed in is whether SpellRibbonRenderer finds a spell for this
        // entity.
        try (var ignored = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            // Age is counted in ticks plus the partial tick, so the sine pulses and aura spin move
            // smoothly between ticks.
            float age = entity.tickCount + partialTick;
            Vec3 direction = entity.getDeltaMovement();
            // When the squared speed is below 1e-6 (speed under 0.001 blocks per tick), the
            // velocity gives no usable heading, so the planned direction is used instead.
            if (direction.lengthSqr() < 1.0e-6) {
                direction = entity.plannedDirection();
            }
            // The push and pop keep the turn and roll local to this projectile, so super.render
            // gets the stack back as it was before.
            poseStack.pushPose();
            orientToDirection(poseStack, direction);
            poseStack.mulPose(Axis.ZP.rotationDegrees(entity.roll()));
            if (entity.kind() == SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN) {
                renderSpaceScar(entity, age, poseStack, buffer);
            } else {
                renderPursuitSword(entity, age, poseStack, buffer);
            }
            poseStack.popPose();
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    /**
     * If the direction is also near zero, nothing is turned and the shapes stay along the entity's
     * unrotated +Z.
     */
    private static void orientToDirection(PoseStack poseStack, Vec3 direction) {
        if (direction.lengthSqr() < 1.0e-6) {
            return;
        }
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // The yaw is measured so that +Z faces along the movement. A vector of (0, 0, 1) gives yaw
        // 0 and no Y turn. The pitch is the elevation above the horizontal plane, from
        // atan2(y, horizontal length).
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * (180.0F / (float) Math.PI));
        float pitch = (float) (Mth.atan2(direction.y, horizontal) * (180.0F / (float) Math.PI));
        // Yaw is applied about Y after pitch about X in the vertex's own frame. For (1, 0, 0) the
        // yaw is -90, so a Y turn of +90 takes +Z to +X. For (0, 1, 0) the pitch is 90, so an X
        // turn of -90 takes +Z to +Y.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    private static void renderSpaceScar(SwordTechniqueProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        Matrix4f pose = poseStack.last().pose();
        boolean waiting = !entity.launched();
        // The pulse swings between 0.58 and 0.94. It is used as the alpha of the waiting blades
        // and as the size of the ring.
        float pulse = 0.76F + Mth.sin(age * 1.9F) * 0.18F;

        if (waiting) {
            // While waiting, the blade is centered at z -0.48 and spans -1.66 to 0.70. The ring
            // radius goes from 0.4064 to 0.4352 as the pulse changes.
            bladePlane(vertices, pose, 0.0F, 0.0F, -0.48F, 0.035F, 1.18F, 1.0F, 0.98F, 0.88F, pulse);
            bladePlaneVertical(vertices, pose, 0.0F, 0.0F, -0.48F, 0.022F, 1.18F, 0.72F, 0.82F, 1.0F, pulse * 0.42F);
            ring(vertices, pose, 0.36F + pulse * 0.08F, 0.018F, 1.0F, 0.74F, 0.16F, 0.50F);
        } else {
            // After launch, the blade moves forward to span -0.54 to 0.90 and is fully opaque, and
            // two fading ribbons trail behind it.
            bladePlane(vertices, pose, 0.0F, 0.0F, 0.18F, 0.025F, 0.72F, 1.0F, 1.0F, 0.96F, 0.98F);
            bladePlaneVertical(vertices, pose, 0.0F, 0.0F, 0.18F, 0.018F, 0.72F, 0.72F, 0.86F, 1.0F, 0.74F);
            taperedRibbon(vertices, pose, 2.35F, 0.035F, 1.0F, 0.90F, 0.52F, 0.78F);
            taperedRibbonVertical(vertices, pose, 1.70F, 0.052F, 0.64F, 0.78F, 1.0F, 0.30F);
        }
    }

    private static void renderPursuitSword(SwordTechniqueProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        Matrix4f pose = poseStack.last().pose();
        boolean waiting = !entity.launched();
        // The pulse stays in 0.78 to 0.98. Each sword index shifts the phase by 2.1 radians, so
        // swords with different indices pulse at different moments.
        float pulse = 0.88F + Mth.sin(age * 0.72F + entity.swordIndex() * 2.1F) * 0.10F;
        // A marked sword is drawn 12% larger. Marking also makes its motes bigger and its ribbons
        // more opaque.
        float scale = entity.marked() ? 1.12F : 1.0F;
        renderSword(vertices, pose, scale, pulse);
        renderSwordAura(vertices, pose, age, entity.swordIndex(), waiting, entity.marked());
        // Trailing ribbons are drawn only after launch. While waiting, the aura instead shows the
        // wider mote circle and the outer ring.
        if (!waiting) {
            taperedRibbon(vertices, pose, 2.10F, 0.075F, 0.88F, 0.94F, 1.0F, entity.marked() ? 0.68F : 0.46F);
            taperedRibbonVertical(vertices, pose, 1.55F, 0.048F, 1.0F, 0.70F, 0.14F, entity.marked() ? 0.46F : 0.28F);
        }
    }

    /**
     * The blade runs from z -0.42 to a tip at 0.92, times scale. It is drawn in the y=0 plane and
     * again in the x=0 plane so it shows from every side. Each plane uses two quads with the
     * shoulder point on opposite sides and opposite corner order; only the first quad's alpha
     * follows the pulse.
     */
    private static void renderSword(VertexConsumer vertices, Matrix4f pose, float scale, float pulse) {
        float tip = 0.92F * scale;
        float shoulder = 0.58F * scale;
        float base = -0.42F * scale;
        float blade = 0.105F * scale;
        quad(vertices, pose, -blade, 0.0F, base, blade, 0.0F, base, blade * 0.45F, 0.0F, shoulder, 0.0F, 0.0F, tip,
                0.92F, 0.96F, 1.0F, 0.96F * pulse);
        quad(vertices, pose, blade, 0.0F, base, 0.0F, 0.0F, tip, -blade * 0.45F, 0.0F, shoulder, -blade, 0.0F, base,
                0.58F, 0.76F, 1.0F, 0.76F);
        quad(vertices, pose, 0.0F, -blade, base, 0.0F, blade, base, 0.0F, blade * 0.45F, shoulder, 0.0F, 0.0F, tip,
                1.0F, 0.98F, 0.82F, 0.88F);
        quad(vertices, pose, 0.0F, blade, base, 0.0F, 0.0F, tip, 0.0F, -blade * 0.45F, shoulder, 0.0F, -blade, base,
                0.70F, 0.84F, 1.0F, 0.72F);
        // Behind the blade sit two flat plus-shaped pieces at z -0.44 and -0.62, and a small ring
        // at -0.82, all scaled the same way as the blade.
        boxCross(vertices, pose, -0.44F * scale, 0.24F * scale, 0.036F * scale, 1.0F, 0.72F, 0.12F, 0.96F);
        boxCross(vertices, pose, -0.62F * scale, 0.035F * scale, 0.17F * scale, 0.18F, 0.22F, 0.30F, 0.94F);
        ringAtZ(vertices, pose, -0.82F * scale, 0.09F * scale, 0.018F, 1.0F, 0.82F, 0.30F, 0.82F);
    }

    private static void renderSwordAura(VertexConsumer vertices, Matrix4f pose, float age, int index, boolean waiting, boolean marked) {
        // The spin rate goes up by 0.018 radians per tick for each index step. For example, index
        // 2 turns at 0.156 radians per tick.
        float rotation = age * (0.12F + index * 0.018F);
        float radius = waiting ? 0.46F : 0.28F;
        // The six motes are 60 degrees apart and are staggered along z from -0.20 to 0.65, so they
        // form a helix around the blade.
        for (int mote = 0; mote < 6; mote++) {
            float angle = rotation + (float) Math.PI * 2.0F * mote / 6.0F;
            float x = Mth.cos(angle) * radius;
            float y = Mth.sin(angle) * radius;
            float z = -0.20F + mote * 0.17F;
            float size = marked ? 0.048F : 0.032F;
            quad(vertices, pose, x - size, y - size, z, x + size, y - size, z, x + size, y + size, z,
                    x - size, y + size, z, 1.0F, 0.78F, 0.20F, waiting ? 0.70F : 0.42F);
        }
        if (waiting) {
            ringAtZ(vertices, pose, -0.18F, 0.54F, 0.018F, 0.88F, 0.94F, 1.0F, 0.36F);
        }
    }

    /**
     * Two rectangles that cross each other at height z. The second one is drawn at 78% of the
     * given alpha.
     */
    private static void boxCross(VertexConsumer vertices, Matrix4f pose, float z, float halfLength, float halfWidth,
                                 float red, float green, float blue, float alpha) {
        quad(vertices, pose, -halfLength, -halfWidth, z, halfLength, -halfWidth, z, halfLength, halfWidth, z,
                -halfLength, halfWidth, z, red, green, blue, alpha);
        quad(vertices, pose, -halfWidth, -halfLength, z, halfWidth, -halfLength, z, halfWidth, halfLength, z,
                -halfWidth, halfLength, z, red, green, blue, alpha * 0.78F);
    }

    /**
     * A trapezoid in the y=0 plane. It is full width at z - halfLength and narrows to 20% of that
     * width at z + halfLength. For example, a half width of 0.035 becomes 0.007 at the front.
     */
    private static void bladePlane(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                  float halfWidth, float halfLength, float red, float green, float blue, float alpha) {
        quad(vertices, pose, x - halfWidth, y, z - halfLength, x + halfWidth, y, z - halfLength,
                x + halfWidth * 0.20F, y, z + halfLength, x - halfWidth * 0.20F, y, z + halfLength,
                red, green, blue, alpha);
    }

    /**
     * The same trapezoid as bladePlane, turned into the x=0 plane, with the width along y.
     */
    private static void bladePlaneVertical(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                          float halfWidth, float halfLength, float red, float green, float blue, float alpha) {
        quad(vertices, pose, x, y - halfWidth, z - halfLength, x, y + halfWidth, z - halfLength,
                x, y + halfWidth * 0.20F, z + halfLength, x, y - halfWidth * 0.20F, z + halfLength,
                red, green, blue, alpha);
    }

    /**
     * The ribbon always starts at z -0.18, whatever its length, and runs back to -length. There it
     * narrows to 10% of its width and, through quadFade, fades to full transparency.
     */
    private static void taperedRibbon(VertexConsumer vertices, Matrix4f pose, float length, float halfWidth,
                                     float red, float green, float blue, float alpha) {
        quadFade(vertices, pose, -halfWidth, 0.0F, -0.18F, halfWidth, 0.0F, -0.18F,
                halfWidth * 0.10F, 0.0F, -length, -halfWidth * 0.10F, 0.0F, -length,
                red, green, blue, alpha);
    }

    private static void taperedRibbonVertical(VertexConsumer vertices, Matrix4f pose, float length, float halfWidth,
                                             float red, float green, float blue, float alpha) {
        quadFade(vertices, pose, 0.0F, -halfWidth, -0.18F, 0.0F, halfWidth, -0.18F,
                0.0F, halfWidth * 0.10F, -length, 0.0F, -halfWidth * 0.10F, -length,
                red, green, blue, alpha);
    }

    private static void ring(VertexConsumer vertices, Matrix4f pose, float radius, float width,
                            float red, float green, float blue, float alpha) {
        ringAtZ(vertices, pose, 0.0F, radius, width, red, green, blue, alpha);
    }

    /**
     * The ring is built from 32 quads, each an arc slice between radius - width and radius +
     * width. For example, radius 0.54 with width 0.018 covers 0.522 to 0.558.
     */
    private static void ringAtZ(VertexConsumer vertices, Matrix4f pose, float z, float radius, float width,
                              float red, float green, float blue, float alpha) {
        for (int segment = 0; segment < 32; segment++) {
            float a0 = (float) Math.PI * 2.0F * segment / 32.0F;
            float a1 = (float) Math.PI * 2.0F * (segment + 1) / 32.0F;
            quad(vertices, pose, Mth.cos(a0) * (radius - width), Mth.sin(a0) * (radius - width), z,
                    Mth.cos(a1) * (radius - width), Mth.sin(a1) * (radius - width), z,
                    Mth.cos(a1) * (radius + width), Mth.sin(a1) * (radius + width), z,
                    Mth.cos(a0) * (radius + width), Mth.sin(a0) * (radius + width), z,
                    red, green, blue, alpha);
        }
    }

    /**
     * Corners are sent in the given order with one color for all four. The helpers rely on this
     * order to define each shape's outline.
     */
    private static void quad(VertexConsumer vertices, Matrix4f pose,
                            float x0, float y0, float z0,
                            float x1, float y1, float z1,
                            float x2, float y2, float z2,
                            float x3, float y3, float z3,
                            float red, float green, float blue, float alpha) {
        vertex(vertices, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, alpha);
        vertex(vertices, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, alpha);
    }

    /**
     * The first two corners get the given alpha and the last two get zero, so the vertex colors
     * blend to transparent across the quad.
     */
    private static void quadFade(VertexConsumer vertices, Matrix4f pose,
                                float x0, float y0, float z0,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float red, float green, float blue, float alpha) {
        vertex(vertices, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, alpha);
        vertex(vertices, pose, x2, y2, z2, red, green, blue, 0.0F);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, 0.0F);
    }

    /**
     * Every vertex uses the same fixed packed light value instead of the packedLight passed to
     * render, a fixed upward normal and no overlay.
     */
    private static void vertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                              float red, float green, float blue, float alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(SwordTechniqueProjectileEntity entity) {
        return WHITE_TEXTURE;
    }
}
