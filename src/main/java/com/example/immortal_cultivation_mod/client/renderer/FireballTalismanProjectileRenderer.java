/*
 * Draws a talisman projectile in one of two states, chosen each frame by the entity. While in
 * flight, a tapering light trail is drawn behind the thrown item sprite, and the sprite is scaled
 * by a pulse. Once the projectile has impacted, the sprite is dropped and an impact effect is
 * drawn instead, with its shape picked by attack type and its timing driven by impact age plus
 * partial tick. All custom geometry is built from four helpers: ribbon emits a single quad, beam
 * crosses two ribbons, and flatRing and sphere tessellate circles and spheres. Every vertex is
 * tinted by the entity's trail colour and lit at full brightness.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FireballTalismanProjectileRenderer extends ThrownItemRenderer<FireballTalismanProjectileEntity> {
    /**
     * Every vertex samples this texture at one fixed UV, so the vertex colour alone decides each
     * quad's colour.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public FireballTalismanProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn beneath the projectile.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            FireballTalismanProjectileEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        // The item sprite is never drawn after impact, so the impact effect fully replaces the
        // projectile's look.
        if (entity.impacted()) {
            renderImpact(entity, partialTick, poseStack, buffer);
            return;
        }

        renderFlightTrail(entity, poseStack, buffer);

        // The pulse swings between 1.20 and 1.36, repeating about every 8.7 ticks (2π / 0.72).
        // Adding partialTick keeps the swing smooth between ticks.
        float pulse = 1.28F + Mth.sin((entity.tickCount + partialTick) * 0.72F) * 0.08F;
        poseStack.pushPose();
        poseStack.scale(pulse, pulse, pulse);
        // Passing 0xF000F0 instead of packedLight renders the sprite at full brightness in dark
        // areas. The push/pop pair limits the pulse scale to the sprite, so the trail drawn before
        // it stays unscaled.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
        poseStack.popPose();
    }

    private static void renderFlightTrail(
            FireballTalismanProjectileEntity entity, PoseStack poseStack, MultiBufferSource buffer) {
        Vec3 motion = entity.getDeltaMovement();
        // Below 0.05 blocks per tick (0.0025 squared), the trail is skipped, so a nearly still
        // projectile never derives a direction from tiny motion.
        if (motion.lengthSqr() < 0.0025D) {
            return;
        }

        Vec3 direction = motion.normalize();
        // The crossed ribbons need axes perpendicular to the motion. When motion is almost
        // vertical, its cross product with the up axis nearly vanishes, so the X axis is used
        // instead.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.001D) {
            side = direction.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.normalize();
        // Crossing the direction with the side axis completes a perpendicular frame, so the two
        // ribbons built on side and secondarySide still look solid when seen edge-on.
        Vec3 secondarySide = direction.cross(side).normalize();

        // Trail length grows with speed but is capped at 6.0. For example, speed 1.5 gives 3.8 +
        // 1.35 = 5.15, and any speed above about 2.44 hits the cap. The tail point lies opposite
        // the motion, measured from the entity's own origin.
        double length = 3.8D + Math.min(2.2D, motion.length() * 0.9D);
        Vec3 tailCenter = direction.scale(-length);

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float red = entity.trailRed();
        float green = entity.trailGreen();
        float blue = entity.trailBlue();
        // The core colour moves 72% of the way toward white. For example, a red of 0.2 becomes 0.2
        // + 0.72 × 0.8 = 0.776.
        float coreRed = Mth.lerp(0.72F, red, 1.0F);
        float coreGreen = Mth.lerp(0.72F, green, 1.0F);
        float coreBlue = Mth.lerp(0.72F, blue, 1.0F);

        // A spirit seal trail is four thin ribbons at the corners of a 0.4-wide square around the
        // flight axis. Whether i is below 2 picks the side sign and bit 0 picks the other sign, so
        // the four iterations cover all four sign pairs.
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL) {
            Vec3 sealTail = tailCenter.scale(0.78D);
            for (int i = 0; i < 4; i++) {
                double sideSign = i < 2 ? -0.2D : 0.2D;
                double secondarySign = (i & 1) == 0 ? -0.2D : 0.2D;
                Vec3 offset = side.scale(sideSign).add(secondarySide.scale(secondarySign));
                ribbon(consumer, matrix, offset, sealTail.add(offset), side, 0.026F, red, green, blue, 0.82F);
            }
            return;
        }

        // The default trail layers two wide, fainter ribbons under two narrow, near-white core
        // ribbons. The core ribbons reach only 82% of the tail length, so the coloured fringe
        // extends past them.
        ribbon(consumer, matrix, Vec3.ZERO, tailCenter, side, 0.31F, red, green, blue, 0.54F);
        ribbon(consumer, matrix, Vec3.ZERO, tailCenter, secondarySide, 0.31F, red, green, blue, 0.42F);
        ribbon(consumer, matrix, Vec3.ZERO, tailCenter.scale(0.82D), side, 0.105F, coreRed, coreGreen, coreBlue, 0.96F);
        ribbon(consumer, matrix, Vec3.ZERO, tailCenter.scale(0.82D), secondarySide, 0.105F, coreRed, coreGreen, coreBlue,
                0.78F);
    }

    private static void renderImpact(
            FireballTalismanProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        // This is the fractional tick count since impact, which keeps the effect animating
        // smoothly between ticks.
        float age = entity.impactAge() + partialTick;
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL) {
            renderSpiritSealImpact(entity, age, poseStack, buffer);
            return;
        }
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.BLAST_WIND) {
            renderBlastWindImpact(entity, age, poseStack, buffer);
            return;
        }

        // Expansion eases out along a quarter sine and reaches full size at progress 1/1.45, about
        // 0.69. Flash is gone by progress 1/2.25, about 0.44. At progress 0.5, expansion is about
        // 0.91, fade is 0.5 and flash is 0.
        float progress = Mth.clamp(age / entity.impactVfxTicks(), 0.0F, 1.0F);
        float expansion = Mth.sin(Mth.clamp(progress * 1.45F, 0.0F, 1.0F) * (float) (Math.PI / 2.0D));
        float fade = Mth.clamp(1.0F - progress, 0.0F, 1.0F);
        float flash = Mth.clamp(1.0F - progress * 2.25F, 0.0F, 1.0F);

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float red = entity.trailRed();
        float green = entity.trailGreen();
        float blue = entity.trailBlue();
        float coreRed = Mth.lerp(0.78F, red, 1.0F);
        float coreGreen = Mth.lerp(0.78F, green, 1.0F);
        float coreBlue = Mth.lerp(0.78F, blue, 1.0F);

        // Three nested spheres get smaller, whiter and more opaque toward the centre. Once the
        // flash ends, the core keeps 34% of the fade, so it dims instead of vanishing.
        sphere(consumer, matrix, 0.35F + expansion * 2.15F, red, green, blue, 0.24F * fade);
        sphere(consumer, matrix, 0.22F + expansion * 1.20F,
                Mth.lerp(0.40F, red, 1.0F), Mth.lerp(0.40F, green, 1.0F), Mth.lerp(0.40F, blue, 1.0F),
                0.46F * fade);
        sphere(consumer, matrix, 0.16F + expansion * 0.68F, coreRed, coreGreen, coreBlue,
                0.86F * Math.max(flash, fade * 0.34F));

        // The ring grows to radius 5.75 at full expansion. Its thickness shrinks from 0.175 to
        // 0.095 as fade drops.
        float ringRadius = 0.35F + expansion * 5.4F;
        flatRing(consumer, matrix, ringRadius, 0.095F + fade * 0.08F, red, green, blue, 0.68F * fade);
        flatRing(consumer, matrix, ringRadius * 0.62F, 0.055F, coreRed, coreGreen, coreBlue, 0.45F * fade);

        // Directions and the variation come only from the entity id and the index, so each of the
        // 22 rays is the same on every frame. The variation takes three hashed bits and maps them
        // to sevenths: id 10 with i = 3 gives (310 + 51) & 7 = 1, which is 1/7. Ray length scales
        // with expansion, and even-indexed rays get a thin bright core at 88% length.
        for (int i = 0; i < 22; i++) {
            Vec3 direction = burstDirection(entity.getId(), i);
            float variation = ((entity.getId() * 31 + i * 17) & 7) / 7.0F;
            double rayLength = (2.8D + variation * 4.2D) * expansion;
            Vec3 start = direction.scale(0.18D + expansion * 0.28D);
            Vec3 end = direction.scale(rayLength);
            beam(consumer, matrix, start, end, 0.105F + variation * 0.055F, red, green, blue, 0.52F * fade);
            if ((i & 1) == 0) {
                beam(consumer, matrix, start, end.scale(0.88D), 0.035F, coreRed, coreGreen, coreBlue,
                        0.92F * fade);
            }
        }
    }

    private static void renderSpiritSealImpact(
            FireballTalismanProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Fade here is linear and has no flash phase. A small sphere and a thin ring grow slightly
        // while four beams form a cross that is longest upward.
        float progress = Mth.clamp(age / entity.impactVfxTicks(), 0.0F, 1.0F);
        float fade = 1.0F - progress;
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float red = entity.trailRed();
        float green = entity.trailGreen();
        float blue = entity.trailBlue();

        sphere(consumer, matrix, 0.12F + progress * 0.24F, red, green, blue, 0.55F * fade);
        flatRing(consumer, matrix, 0.40F + progress * 0.52F, 0.035F, red, green, blue, 0.65F * fade);
        Vec3 origin = new Vec3(0.0D, 0.02D, 0.0D);
        // The beam ends are fixed offsets in the entity's local space, so the cross does not turn
        // to follow the flight direction.
        beam(consumer, matrix, origin, new Vec3(-0.72D, 0.18D, 0.0D), 0.025F, red, green, blue, 0.7F * fade);
        beam(consumer, matrix, origin, new Vec3(0.72D, 0.18D, 0.0D), 0.025F, red, green, blue, 0.7F * fade);
        beam(consumer, matrix, origin, new Vec3(0.0D, 0.90D, 0.0D), 0.025F, red, green, blue, 0.7F * fade);
        beam(consumer, matrix, origin, new Vec3(0.0D, -0.62D, 0.0D), 0.025F, red, green, blue, 0.7F * fade);
    }

    private static void renderBlastWindImpact(
            FireballTalismanProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float red = entity.trailRed();
        float green = entity.trailGreen();
        float blue = entity.trailBlue();

        // The blast wind effect has three phases by age. Before tick 7, a small faint sphere
        // pulses in place. From tick 7 to tick 15, everything gathers inward. After tick 15, it
        // bursts outward.
        if (age < 7.0F) {
            float tension = 0.14F + Mth.sin(age * 1.4F) * 0.025F;
            sphere(consumer, matrix, tension, red, green, blue, 0.22F);
            return;
        }

        if (age < 15.0F) {
            float gather = Mth.clamp((age - 7.0F) / 8.0F, 0.0F, 1.0F);
            // Gathering shrinks the radius from 4.2 to 0.2 while opacity rises. At age 11, gather
            // is 0.5 and the radius is 2.2.
            float radius = Mth.lerp(gather, 4.2F, 0.20F);
            sphere(consumer, matrix, radius, red, green, blue, 0.055F + gather * 0.16F);
            flatRing(consumer, matrix, radius, 0.055F, red, green, blue, 0.32F + gather * 0.34F);
            // This inner ring uses a fixed pale tint (0.82, 1, 1) instead of the trail colour, and
            // it sits at 72% of the outer radius.
            flatRing(consumer, matrix, radius * 0.72F, 0.035F, 0.82F, 1.0F, 1.0F, 0.28F + gather * 0.25F);
            return;
        }

        // Release is normalised over the ticks left after tick 15. The divisor is held at 1 or
        // more, so durations of 16 ticks or less can't divide by zero or by a negative number.
        // With 35 impact ticks at age 25, release is 10/20 = 0.5.
        float release = Mth.clamp((age - 15.0F) / Math.max(1.0F, entity.impactVfxTicks() - 15.0F), 0.0F, 1.0F);
        float expansion = Mth.sin(release * (float) (Math.PI / 2.0D));
        float fade = 1.0F - release;
        sphere(consumer, matrix, 0.15F + expansion * 4.1F, red, green, blue, 0.16F * fade);
        flatRing(consumer, matrix, 0.30F + expansion * 5.1F, 0.130F, red, green, blue, 0.76F * fade);
        flatRing(consumer, matrix, 0.20F + expansion * 3.7F, 0.055F, 0.84F, 1.0F, 1.0F, 0.60F * fade);
    }

    /**
     * Each index turns a fixed angular step around the vertical axis, and the seed rotates the
     * whole pattern for each entity. Every fifth index points steeply up (y = 0.82), and the
     * others rise 0.175, 0.29, 0.405 or 0.52. When (index + seed) % 7 is 0, the ray dips to y =
     * -0.12.
     */
    private static Vec3 burstDirection(int seed, int index) {
        double angle = index * 2.399963229728653D + seed * 0.173D;
        double y = index % 5 == 0 ? 0.82D : 0.06D + (index % 5) * 0.115D;
        if ((index + seed) % 7 == 0) {
            y = -0.12D;
        }
        // Horizontal is chosen so the vector is already unit length, and the max guards against a
        // negative square root.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal).normalize();
    }

    /**
     * Emits one quad from start to end. Its half-width narrows to 8% and its alpha drops to zero
     * at the end, which gives the tapering flame look. The vertex order goes around the quad's
     * edge, so it forms a proper quad rather than a twisted one.
     */
    private static void ribbon(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            float width,
            float red,
            float green,
            float blue,
            float headAlpha) {
        Vec3 startSide = side.scale(width);
        Vec3 endSide = side.scale(width * 0.08F);
        vertex(consumer, matrix, start.subtract(startSide), red, green, blue, headAlpha);
        vertex(consumer, matrix, start.add(startSide), red, green, blue, headAlpha);
        vertex(consumer, matrix, end.add(endSide), red, green, blue, 0.0F);
        vertex(consumer, matrix, end.subtract(endSide), red, green, blue, 0.0F);
    }

    private static void beam(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            float width,
            float red,
            float green,
            float blue,
            float startAlpha) {
        // Builds the same perpendicular frame as the flight trail, including the X-axis fallback
        // for near-vertical beams, then draws two crossed ribbons. The second ribbon is at 82%
        // alpha.
        Vec3 direction = end.subtract(start).normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.001D) {
            side = direction.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.normalize();
        Vec3 secondarySide = direction.cross(side).normalize();
        ribbon(consumer, matrix, start, end, side, width, red, green, blue, startAlpha);
        ribbon(consumer, matrix, start, end, secondarySide, width, red, green, blue, startAlpha * 0.82F);
    }

    /**
     * Tessellates a flat band in the horizontal plane at y = 0 with 48 segments. The inner edge
     * gets full alpha and the outer edge gets a quarter, so the band fades outward. The inner
     * radius is clamped at 0, so a band thicker than its radius becomes a disc.
     */
    private static void flatRing(
            VertexConsumer consumer,
            Matrix4f matrix,
            float radius,
            float thickness,
            float red,
            float green,
            float blue,
            float alpha) {
        float innerRadius = Math.max(0.0F, radius - thickness);
        float outerRadius = radius + thickness;
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            float start = Mth.TWO_PI * i / segments;
            float end = Mth.TWO_PI * (i + 1) / segments;
            vertex(consumer, matrix, new Vec3(Mth.cos(start) * innerRadius, 0.0D, Mth.sin(start) * innerRadius),
                    red, green, blue, alpha);
            vertex(consumer, matrix, new Vec3(Mth.cos(end) * innerRadius, 0.0D, Mth.sin(end) * innerRadius),
                    red, green, blue, alpha);
            vertex(consumer, matrix, new Vec3(Mth.cos(end) * outerRadius, 0.0D, Mth.sin(end) * outerRadius),
                    red, green, blue, alpha * 0.25F);
            vertex(consumer, matrix, new Vec3(Mth.cos(start) * outerRadius, 0.0D, Mth.sin(start) * outerRadius),
                    red, green, blue, alpha * 0.25F);
        }
    }

    /**
     * Builds a latitude-longitude sphere from 8 bands spanning -π/2 to π/2 and 16 slices around,
     * giving 128 quads.
     */
    private static void sphere(
            VertexConsumer consumer, Matrix4f matrix, float radius, float red, float green, float blue, float alpha) {
        int longitudes = 16;
        int latitudes = 8;
        for (int lat = 0; lat < latitudes; lat++) {
            float theta0 = -Mth.HALF_PI + Mth.PI * lat / latitudes;
            float theta1 = -Mth.HALF_PI + Mth.PI * (lat + 1) / latitudes;
            for (int lon = 0; lon < longitudes; lon++) {
                float phi0 = Mth.TWO_PI * lon / longitudes;
                float phi1 = Mth.TWO_PI * (lon + 1) / longitudes;
                sphereVertex(consumer, matrix, radius, theta0, phi0, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, theta1, phi0, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, theta1, phi1, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, theta0, phi1, red, green, blue, alpha);
            }
        }
    }

    /**
     * Converts latitude (measured from the equator, with y up) and longitude into a point at the
     * given radius.
     */
    private static void sphereVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            float radius,
            float latitude,
            float longitude,
            float red,
            float green,
            float blue,
            float alpha) {
        float cos = Mth.cos(latitude);
        Vec3 point = new Vec3(
                cos * Mth.cos(longitude) * radius,
                Mth.sin(latitude) * radius,
                cos * Mth.sin(longitude) * radius);
        vertex(consumer, matrix, point, red, green, blue, alpha);
    }

    /**
     * Every vertex gets the fixed centre UV, no overlay, full-bright light and an upward normal,
     * so shading never varies across the geometry.
     */
    private static void vertex(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position, float red, float green, float blue, float alpha) {
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }
}
