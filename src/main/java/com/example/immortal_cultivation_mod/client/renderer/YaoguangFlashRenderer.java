/*
 * Draws an expanding, fading flash around the entity. It is made of two translucent nested spheres
 * and a thin flat ring at the equator, all full-bright and written to the consumer from
 * SpellGlowBuffers. The animation comes only from the entity's tick count plus the partial tick,
 * so nothing is stored between frames. render works out the radius and alpha, then renderSphere
 * and renderEquator emit quads through sphereVertex and vertex.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class YaoguangFlashRenderer extends EntityRenderer<YaoguangFlashEntity> {
    /**
     * Plain white texture, so the vertex colours alone set the look.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public YaoguangFlashRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius stops the vanilla ground shadow from being drawn under the flash.
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(YaoguangFlashEntity flash,
                       float yaw,
                       float partialTick,
                       PoseStack poses,
                       MultiBufferSource buffers,
                       int light) {
        // The resource from SpellGlowBuffers.support is closed when the block exits, even on an
        // exception. The flag passed to it depends on whether SpellRibbonRenderer finds a spell
        // for this flash.
        try (var ignored = SpellGlowBuffers.support(SpellRibbonRenderer.spell(flash) != null)) {
            float age = flash.tickCount + partialTick;
            // Expansion runs over the first 8 ticks and then holds at 1.
            float expand = Mth.clamp(age / 8.0f, 0.0f, 1.0f);
            // cubic ease-out of the expansion
            expand = 1.0f - (1.0f - expand) * (1.0f - expand) * (1.0f - expand);
            // Radius grows from 0.35 to flash.radius(). At age 4, expand is 0.5, which eases to 1
            // - 0.125 = 0.875, so a radius of 4 gives 0.35 + 0.875 * 3.65 ≈ 3.54.
            float radius = 0.35f + expand * (flash.radius() - 0.35f);
            // Fade stays at 1 up to age 2 and falls linearly to 0 at age 10, for example 0.5 at
            // age 6. After age 10 all three passes still emit geometry, but with zero alpha.
            float fade = 1.0f - Mth.clamp((age - 2.0f) / 8.0f, 0.0f, 1.0f);
            // Swings between 0.84 and 1.0 and is applied only to the outer shell's alpha.
            float pulse = 0.92f + 0.08f * Mth.sin(age * 1.8f);
            poses.pushPose();
            renderSphere(poses, buffers, radius, 1.0f, 0.92f, 0.56f, 0.19f * fade * pulse);
            // The inner shell at 94% of the radius is paler and fainter than the outer one, and it
            // does not pulse.
            renderSphere(poses, buffers, radius * 0.94f, 1.0f, 1.0f, 0.88f, 0.075f * fade);
            // The ring sits 1.5% outside the outer shell so it is not buried inside it.
            renderEquator(poses, buffers, radius * 1.015f, 1.0f, 0.78f, 0.18f, 0.72f * fade);
            poses.popPose();
            super.render(flash, yaw, partialTick, poses, buffers, light);
        }
    }

    /**
     * Tessellates a sphere centred on the current pose into 12 latitude bands by 24 longitude
     * sectors. That gives 288 quads of four vertices each, all in one colour.
     */
    private static void renderSphere(PoseStack poses,
                                     MultiBufferSource buffers,
                                     float radius,
                                     float red,
                                     float green,
                                     float blue,
                                     float alpha) {
        Matrix4f matrix = poses.last().pose();
        VertexConsumer consumer = SpellGlowBuffers.get(buffers);
        int longitude = 24;
        int latitude = 12;
        for (int lat = 0; lat < latitude; lat++) {
            // Latitude runs from -π/2 at the bottom pole to +π/2 at the top, so band 0 spans -π/2
            // to -π/2 + π/12.
            float latStart = (float) Math.PI * -0.5f + (float) Math.PI * lat / latitude;
            float latEnd = (float) Math.PI * -0.5f + (float) Math.PI * (lat + 1) / latitude;
            float v0 = (float) lat / latitude;
            float v1 = (float) (lat + 1) / latitude;
            for (int lon = 0; lon < longitude; lon++) {
                float lonStart = (float) (Math.PI * 2.0) * lon / longitude;
                float lonEnd = (float) (Math.PI * 2.0) * (lon + 1) / longitude;
                float u0 = (float) lon / longitude;
                float u1 = (float) (lon + 1) / longitude;
                // Every quad's corners go lower-left, upper-left, upper-right, lower-right, so all
                // quads share one winding. The UVs span 0..1 once across the whole sphere.
                sphereVertex(consumer, matrix, radius, latStart, lonStart, u0, v0, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, latEnd, lonStart, u0, v1, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, latEnd, lonEnd, u1, v1, red, green, blue, alpha);
                sphereVertex(consumer, matrix, radius, latStart, lonEnd, u1, v0, red, green, blue, alpha);
            }
        }
    }

    /**
     * Builds a flat ring in the y = 0 plane from 48 quads, each spanning 7.5 degrees. Each quad
     * reaches half inside and outside the radius, making the band 0.11 wide.
     */
    private static void renderEquator(PoseStack poses,
                                      MultiBufferSource buffers,
                                      float radius,
                                      float red,
                                      float green,
                                      float blue,
                                      float alpha) {
        Matrix4f matrix = poses.last().pose();
        VertexConsumer consumer = SpellGlowBuffers.get(buffers);
        int segments = 48;
        float half = 0.055f;
        for (int i = 0; i < segments; i++) {
            float start = (float) (Math.PI * 2.0) * i / segments;
            float end = (float) (Math.PI * 2.0) * (i + 1) / segments;
            vertex(consumer, matrix, Mth.cos(start) * (radius - half), 0.0f, Mth.sin(start) * (radius - half), red, green, blue, alpha);
            vertex(consumer, matrix, Mth.cos(end) * (radius - half), 0.0f, Mth.sin(end) * (radius - half), red, green, blue, alpha);
            vertex(consumer, matrix, Mth.cos(end) * (radius + half), 0.0f, Mth.sin(end) * (radius + half), red, green, blue, alpha);
            vertex(consumer, matrix, Mth.cos(start) * (radius + half), 0.0f, Mth.sin(start) * (radius + half), red, green, blue, alpha);
        }
    }

    private static void sphereVertex(VertexConsumer consumer,
                                     Matrix4f matrix,
                                     float radius,
                                     float latitude,
                                     float longitude,
                                     float u,
                                     float v,
                                     float red,
                                     float green,
                                     float blue,
                                     float alpha) {
        // The direction is a unit vector for any latitude and longitude, so it serves directly as
        // the normal, and scaling it by radius gives the position.
        float cosLatitude = Mth.cos(latitude);
        float x = cosLatitude * Mth.cos(longitude);
        float y = Mth.sin(latitude);
        float z = cosLatitude * Mth.sin(longitude);
        // 0xf000f0 is the packed full-bright light value, so world lighting has no effect on the
        // sphere.
        consumer.addVertex(matrix, x * radius, y * radius, z * radius)
                .setColor(red, green, blue, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(x, y, z);
    }

    private static void vertex(VertexConsumer consumer,
                               Matrix4f matrix,
                               float x,
                               float y,
                               float z,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        // Every ring vertex samples the texture centre and uses an upward normal, since the ring
        // lies flat in the horizontal plane.
        consumer.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(0.0f, 1.0f, 0.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(YaoguangFlashEntity entity) {
        return WHITE_TEXTURE;
    }
}
