/*
 * Draws the cosmic void sky around the camera: a textured backdrop, a field of 1152 twinkling
 * stars, faint line currents, and a call into CosmicVoidDynamicVfxRenderer. render is the full
 * in-world pass. renderPanorama is a lighter variant that draws only the backdrop and stars at a
 * given alpha. Both skip the shadow pass and wrap their drawing between beginSkyPass and
 * endSkyPass in try/finally, so GL state is reset even if a draw throws. The backdrop is a cube
 * using the custom sky shader when core shaders are allowed and loaded, and otherwise a
 * tessellated sphere using the vanilla position-tex-color shader.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class CosmicVoidSkyRenderer {
    private static final float PI = (float) Math.PI;
    private static final float TAU = PI * 2.0F;
    /**
     * The compatibility sphere has 18 latitude bands and 36 longitude slices, each 10 degrees,
     * giving 648 quads per draw.
     */
    private static final int COMPATIBILITY_LATITUDE_SEGMENTS = 18;
    private static final int COMPATIBILITY_LONGITUDE_SEGMENTS = 36;
    private static final ResourceLocation SKYBOX_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "textures/environment/cosmic_void_sky.png"
    );
    private static final ResourceLocation STAR_GLOW = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "textures/environment/void_star_glow.png"
    );
    /**
     * Built once when the class loads and reused every frame, so the star layout is identical
     * across frames and runs.
     */
    private static final List<Star> NEAR_STARS = createStars();

    private CosmicVoidSkyRenderer() {
    }

    public static void render(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera) {
        // Draws nothing while a shader pack renders its shadow pass.
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        // Tick count plus partial tick gives a continuous animation time; ticks 120 with
        // partialTick 0.5 gives 120.5.
        float time = ticks + partialTick;
        Vec3 cameraPos = camera.getPosition();
        beginSkyPass();
        try {
            float dayTime = TimeFastForwardClientState.interpolatedTimeOfDay(level.getDayTime(), partialTick);
            // earthNight covers day times from 13000 up to but not including 23000. The orbit
            // angle maps the 24000-tick day onto one full turn, so dayTime 6000 gives TAU/4, about
            // 1.571 rad.
            boolean earthNight = dayTime >= 13000.0F && dayTime < 23000.0F;
            float dayOrbitAngle = (dayTime / 24000.0F) * TAU;
            renderSkyboxWithTrails(modelViewMatrix, 1.0F, dayOrbitAngle);

            // Shifts the star layer by a bounded sine of camera position, at most 0.85 on x and z
            // and 0.45 on y. For example, camera x = 500 gives sin(1.5) ≈ 0.997, a shift of about
            // -0.85.
            Matrix4f starMatrix = new Matrix4f(modelViewMatrix)
                    .translate(
                            (float) -Math.sin(cameraPos.x * 0.003D) * 0.85F,
                            (float) -Math.sin(cameraPos.y * 0.004D) * 0.45F,
                            (float) -Math.sin(cameraPos.z * 0.003D) * 0.85F
                    );
            renderNearStars(starMatrix, time, dayOrbitAngle, 1.0F);

            // Uses higher frequencies and larger amplitudes (up to 1.75 and 0.95) than the star
            // layer, so the currents shift more than the stars as the camera travels.
            Matrix4f currentMatrix = new Matrix4f(modelViewMatrix)
                    .translate(
                            (float) -Math.sin(cameraPos.x * 0.009D) * 1.75F,
                            (float) -Math.sin(cameraPos.y * 0.011D) * 0.95F,
                            (float) -Math.sin(cameraPos.z * 0.009D) * 1.75F
                    );
            renderVoidCurrents(currentMatrix, time, cameraPos);
            // Gets the untranslated model-view matrix together with the night flag and orbit angle
            // computed above.
            CosmicVoidDynamicVfxRenderer.render(modelViewMatrix, time, cameraPos, 0.0F, 0.0F, earthNight, dayOrbitAngle);
        } finally {
            endSkyPass();
        }
    }

    public static void renderPanorama(Matrix4f matrix, float alpha, float time, float dayOrbitAngle) {
        // At an alpha of 0.001 or less, the whole pass and its state changes are skipped.
        if (alpha <= 0.001F) {
            return;
        }

        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        beginSkyPass();
        try {
            renderSkyboxWithTrails(matrix, alpha, dayOrbitAngle);
            // Stars are drawn at 72% of the backdrop alpha, with no camera parallax, currents or
            // dynamic effects.
            renderNearStars(matrix, time, dayOrbitAngle, alpha * 0.72F);
        } finally {
            endSkyPass();
        }
    }

    /**
     * Sky geometry is drawn without depth writes or depth testing, with culling off and standard
     * alpha blending.
     */
    private static void beginSkyPass() {
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Resets depth, culling, blending, line width 1 and white shader colour; renderVoidCurrents
     * changes line width and renderSkybox toggles culling, and later rendering relies on this
     * reset.
     */
    private static void endSkyPass() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void renderSkyboxWithTrails(Matrix4f matrix, float alpha, float dayOrbitAngle) {
        float travelMultiplier = TimeFastForwardClientState.trailLengthMultiplier();
        // The second value is 0.16 rad per unit of trail multiplier, so multiplier 2.5 gives 0.4;
        // zero or negative multipliers give 0.
        float textureRotation = travelMultiplier > 0.0F ? 0.16F * travelMultiplier : 0.0F;
        // Passes the orbit angle into renderSkybox's third parameter and the trail value into its
        // fourth.
        renderSkybox(matrix, alpha, dayOrbitAngle, textureRotation);
    }

    private static void renderSkybox(
            Matrix4f matrix,
            float alpha,
            float textureRotation,
            float textureStreak
    ) {
        // Copies the matrix and zeroes its translation, so the cube stays centred on the camera
        // and only rotation applies.
        Matrix4f skyMatrix = new Matrix4f(matrix).m30(0.0F).m31(0.0F).m32(0.0F);
        // Falls back to the sphere when custom core shaders are off or the sky shader is null. The
        // sphere receives the third argument, which holds the orbit angle.
        if (!ShaderPackCompatibility.useCustomCoreShaders() || CosmicVoidSkyShaders.skyShader() == null) {
            renderCompatibleSkySphere(skyMatrix, alpha, textureRotation);
            return;
        }

        RenderSystem.setShader(CosmicVoidSkyShaders::skyShader);
        CosmicVoidTextureFiltering.bindSkybox(0, SKYBOX_TEXTURE);
        // Culling is enabled only for the six cube faces and switched off again after the draw,
        // restoring the state beginSkyPass set.
        RenderSystem.enableCull();

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );

        float radius = 16.0F;
        // Six faces of a cube with half-size 16, one call per face, each with four corners given
        // as unit-cube coordinates.
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, -1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, -1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, -1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, textureRotation, textureStreak, 1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F);

        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableCull();
    }

    /**
     * Builds a sphere of quads with radius 16. Longitude is offset by textureRotation while u
     * stays tied to the segment index, so the texture turns with the value passed in.
     */
    private static void renderCompatibleSkySphere(Matrix4f matrix, float alpha, float textureRotation) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        CosmicVoidTextureFiltering.bindSkybox(0, SKYBOX_TEXTURE);
        RenderSystem.disableCull();

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );

        float radius = 16.0F;
        for (int latitude = 0; latitude < COMPATIBILITY_LATITUDE_SEGMENTS; latitude++) {
            // Latitude runs from -π/2 at the bottom to π/2 at the top while v runs from 1 down to
            // 0. Band 0 spans -90 to -80 degrees.
            float lat0 = -PI / 2.0F + PI * latitude / COMPATIBILITY_LATITUDE_SEGMENTS;
            float lat1 = -PI / 2.0F + PI * (latitude + 1) / COMPATIBILITY_LATITUDE_SEGMENTS;
            float v0 = 1.0F - latitude / (float) COMPATIBILITY_LATITUDE_SEGMENTS;
            float v1 = 1.0F - (latitude + 1) / (float) COMPATIBILITY_LATITUDE_SEGMENTS;

            for (int longitude = 0; longitude < COMPATIBILITY_LONGITUDE_SEGMENTS; longitude++) {
                float rawLon0 = -PI + TAU * longitude / COMPATIBILITY_LONGITUDE_SEGMENTS;
                float rawLon1 = -PI + TAU * (longitude + 1) / COMPATIBILITY_LONGITUDE_SEGMENTS;
                float lon0 = rawLon0 - textureRotation;
                float lon1 = rawLon1 - textureRotation;
                // u goes from 0 to 1 across the 36 slices, so the texture wraps exactly once
                // around the sphere.
                float u0 = longitude / (float) COMPATIBILITY_LONGITUDE_SEGMENTS;
                float u1 = (longitude + 1) / (float) COMPATIBILITY_LONGITUDE_SEGMENTS;

                // Corners in the order lat0/lon0, lat0/lon1, lat1/lon1, lat1/lon0 form one quad
                // per cell.
                addPanoramaVertex(buffer, matrix, radius, lat0, lon0, u0, v0, alpha);
                addPanoramaVertex(buffer, matrix, radius, lat0, lon1, u1, v0, alpha);
                addPanoramaVertex(buffer, matrix, radius, lat1, lon1, u1, v1, alpha);
                addPanoramaVertex(buffer, matrix, radius, lat1, lon0, u0, v1, alpha);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void addPanoramaVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float latitude,
            float longitude,
            float u,
            float v,
            float alpha
    ) {
        // Spherical-to-Cartesian conversion with y up; latitude π/2 gives (0, 1, 0), the top pole.
        float cosLatitude = (float) Math.cos(latitude);
        float x = cosLatitude * (float) Math.cos(longitude);
        float y = (float) Math.sin(latitude);
        float z = cosLatitude * (float) Math.sin(longitude);
        buffer.addVertex(matrix, x * radius, y * radius, z * radius)
                .setUv(u, v)
                .setColor(1.0F, 1.0F, 1.0F, alpha);
    }

    private static void addSkyboxFace(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float alpha,
            float textureRotation,
            float textureStreak,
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
            float z3
    ) {
        addSkyboxVertex(buffer, matrix, radius, alpha, textureRotation, textureStreak, x0, y0, z0);
        addSkyboxVertex(buffer, matrix, radius, alpha, textureRotation, textureStreak, x1, y1, z1);
        addSkyboxVertex(buffer, matrix, radius, alpha, textureRotation, textureStreak, x2, y2, z2);
        addSkyboxVertex(buffer, matrix, radius, alpha, textureRotation, textureStreak, x3, y3, z3);
    }

    private static void addSkyboxVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float alpha,
            float textureRotation,
            float textureStreak,
            float x,
            float y,
            float z
    ) {
        // Every vertex carries the same two values in its UV slot: the orbit angle and the trail
        // value. Its colour holds the corner's unit-cube coordinates remapped from -1..1 to 0..1,
        // so corner (1, -1, 1) gives (1, 0, 1), with alpha in the fourth channel.
        buffer.addVertex(matrix, x * radius, y * radius, z * radius)
                .setUv(textureRotation, textureStreak)
                .setColor(
                        x * 0.5F + 0.5F,
                        y * 0.5F + 0.5F,
                        z * 0.5F + 0.5F,
                        alpha
                );
    }

    private static void renderNearStars(
            Matrix4f matrix,
            float time,
            float dayOrbitAngle,
            float layerAlpha
    ) {
        // Every star goes into one quad batch with the glow texture: a trail ribbon first when a
        // trail is active, then three glow billboards.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );

        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        // trailSweep uses the same 0.16 rad per multiplier as the backdrop. Visibility is capped
        // at 1, so multipliers above 1 lengthen trails without brightening them.
        float trailSweep = trailLength > 0.0F ? 0.16F * trailLength : 0.0F;
        float trailVisibility = Math.min(1.0F, trailLength);

        for (Star star : NEAR_STARS) {
            // Pulse ranges from 0.56 to 1.0. Still stars squeeze it to about 0.974..1.0, so only
            // moving stars twinkle noticeably.
            float pulse = 0.78F + 0.22F * (float) Math.sin(time * star.twinkleSpeed + star.phase);
            if (!star.moving) {
                pulse = 0.94F + pulse * 0.06F;
            }
            float currentAlpha = star.alpha * pulse * layerAlpha;
            // Size varies by at most 4% with pulse; pulse 0.56 gives 0.9824 of the base size.
            float currentSize = star.size * (0.96F + pulse * 0.04F);
            StarFrame currentFrame = starFrame(star, time, dayOrbitAngle);

            if (trailSweep > 0.0F) {
                // The trail starts at the star's frame at the orbit angle minus trailSweep, so the
                // ribbon spans the arc covered over that sweep. Its width never drops below 0.1.
                StarFrame trailFrame = starFrame(star, time, dayOrbitAngle - trailSweep);
                addTrailRibbon(buffer, matrix, trailFrame.center, currentFrame.center,
                        Math.max(0.1F, currentSize * 1.1F),
                        star.red, star.green, star.blue, currentAlpha * 0.90F * trailVisibility);
            }

            // Moving stars are drawn 25% larger and 38% brighter, with alpha capped at 1.
            float renderSize = currentSize * (star.moving ? 1.25F : 1.0F);
            float renderAlpha = Math.min(1.0F, currentAlpha * (star.moving ? 1.38F : 1.0F));
            addGlowingStar(buffer, matrix, currentFrame.center, currentFrame.right, currentFrame.up,
                    renderSize, star.red, star.green, star.blue, renderAlpha);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Builds a frame at the star's direction after rotating it about Y by the orbit angle; right
     * and up span the billboard plane.
     */
    private static StarFrame starFrame(Star star, float time, float dayOrbitAngle) {
        Vector3f position = new Vector3f(star.x, star.y, star.z).normalize();
        position.rotateY(dayOrbitAngle);
        // When |y| > 0.88, the Y axis is nearly parallel to the position and their cross product
        // would be tiny, so X is used as the helper instead.
        Vector3f helper = Math.abs(position.y) > 0.88F
                ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f right = position.cross(helper, new Vector3f()).normalize();
        // right is perpendicular to position and helper, and up is perpendicular to right and
        // position, so billboards lie in a plane perpendicular to the star's direction.
        Vector3f up = right.cross(position, new Vector3f()).normalize();
        Vector3f center = new Vector3f(position).mul(star.distance);

        if (star.moving) {
            float drift = time * star.driftSpeed + star.phase;
            // Moving stars wander around their base point: a sine along right with the full drift
            // radius, and a cosine at 0.83 of the frequency along up with 0.58 of the radius,
            // tracing a Lissajous-like loop.
            center.fma((float) Math.sin(drift) * star.driftRadius, right);
            center.fma((float) Math.cos(drift * 0.83F) * star.driftRadius * 0.58F, up);
        }
        return new StarFrame(center, right, up);
    }

    private static void addGlowingStar(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f center,
            Vector3f right,
            Vector3f up,
            float size,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Three layered quads from largest to smallest: a bluish halo at 3.85x size and 36% alpha,
        // the star colour at 1.98x and 76%, and a near-white core at 0.58x with alpha doubled and
        // capped at 1.
        addBillboard(buffer, matrix, center, right, up,
                size * 3.85F, red * 0.72F, green * 0.78F, Math.min(1.0F, blue * 1.06F), alpha * 0.36F);
        addBillboard(buffer, matrix, center, right, up,
                size * 1.98F, red, green, blue, alpha * 0.76F);
        addBillboard(buffer, matrix, center, right, up,
                size * 0.58F, 1.0F, 0.98F, 1.0F, Math.min(1.0F, alpha * 2.05F));
    }

    private static void addBillboard(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f center,
            Vector3f right,
            Vector3f up,
            float size,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Corners lie at center ± right·size ± up·size, so each side is 2·size; with unit axes,
        // size 0.1 gives a square 0.2 wide.
        Vector3f bl = new Vector3f(center).sub(new Vector3f(right).mul(size)).sub(new Vector3f(up).mul(size));
        Vector3f br = new Vector3f(center).add(new Vector3f(right).mul(size)).sub(new Vector3f(up).mul(size));
        Vector3f tr = new Vector3f(center).add(new Vector3f(right).mul(size)).add(new Vector3f(up).mul(size));
        Vector3f tl = new Vector3f(center).sub(new Vector3f(right).mul(size)).add(new Vector3f(up).mul(size));

        // UVs cover the whole glow texture, with the two bottom corners at v = 1.
        buffer.addVertex(matrix, bl.x, bl.y, bl.z).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, br.x, br.y, br.z).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, tr.x, tr.y, tr.z).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, tl.x, tl.y, tl.z).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
    }

    private static void addTrailRibbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f from,
            Vector3f to,
            float width,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        CosmicTrailGeometry.addCurvedRibbon(buffer, matrix, from, to, width, red, green, blue, alpha);
    }

    /**
     * Draws 8 currents of 5 segments each, 80 vertices in all, as debug lines; each segment fades
     * from a blue start colour to zero alpha at its end.
     */
    private static void renderVoidCurrents(Matrix4f matrix, float time, Vec3 cameraPos) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.lineWidth(1.4F);

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR
        );

        for (int current = 0; current < 8; current++) {
            double seed = current * 19.731D;
            // Distances cycle over six shells from 18 to 39: current 5 gives 18 + 5·4.2 = 39, and
            // current 6 wraps back to 18. Azimuth advances 0.00042 rad per tick, plus 0.00009 for
            // each step of current % 3, and shifts slightly with camera x.
            float distance = 18.0F + (current % 6) * 4.2F;
            float azimuth = (float) (seed + time * (0.00042D + (current % 3) * 0.00009D)
                    + Math.sin(cameraPos.x * 0.0008D) * 0.06D);
            float pitch = (float) (Math.sin(seed * 0.71D + time * 0.00031D) * 0.72D);
            Vector3f direction = direction(azimuth, pitch);
            // The horizontal perpendicular of direction, tilted upward by 0.15 or 0.23 and
            // normalised; the segments are laid out along it.
            Vector3f cross = new Vector3f(-direction.z, 0.15F + (current % 2) * 0.08F, direction.x)
                    .normalize();
            Vector3f origin = new Vector3f(direction).mul(distance);

            for (int segment = 0; segment < 5; segment++) {
                // Segments start 0.94 apart and are 0.68 long, leaving gaps of 0.26. Segment 0
                // runs from -2.35 to -1.67 and segment 4 from 1.41 to 2.09.
                float offset0 = (segment - 2.5F) * 0.94F;
                float offset1 = offset0 + 0.68F;
                float wave0 = (float) Math.sin(seed + segment * 0.8D + time * 0.008D) * 0.18F;
                float wave1 = (float) Math.sin(seed + (segment + 1) * 0.8D + time * 0.008D) * 0.18F;

                // Each endpoint is nudged along direction by a time-moving sine of amplitude 0.18,
                // which ripples the line.
                Vector3f start = new Vector3f(origin).fma(offset0, cross).fma(wave0, direction);
                Vector3f end = new Vector3f(origin).fma(offset1, cross).fma(wave1, direction);
                // Start alpha ranges from 0.075 to 0.111, depending on current % 4.
                float alpha = 0.075F + (current % 4) * 0.012F;

                buffer.addVertex(matrix, start.x, start.y, start.z)
                        .setColor(0.45F, 0.58F, 0.82F, alpha);
                buffer.addVertex(matrix, end.x, end.y, end.z)
                        .setColor(0.62F, 0.48F, 0.88F, 0.0F);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Converts azimuth and pitch to a unit vector with y up; azimuth 0 and pitch 0 give (1, 0, 0).
     */
    private static Vector3f direction(float azimuth, float pitch) {
        float cosPitch = (float) Math.cos(pitch);
        return new Vector3f(
                cosPitch * (float) Math.cos(azimuth),
                (float) Math.sin(pitch),
                cosPitch * (float) Math.sin(azimuth)
        );
    }

    private static List<Star> createStars() {
        // The fixed seed gives the same sky on every run. Draws are consumed in a fixed order, so
        // adding, removing or reordering one changes every later star.
        Random random = new Random(6219270168225995084L);
        List<Star> stars = new ArrayList<>();
        for (int index = 0; index < 1152; index++) {
            double azimuth = random.nextDouble() * Math.PI * 2.0D;
            // Altitude is uniform in -0.98..0.98 and the horizontal radius is sqrt(1 - altitude²),
            // which spreads points evenly by area over the unit sphere and leaves small caps at
            // both poles empty.
            double altitude = random.nextDouble() * 1.96D - 0.98D;
            double horizontal = Math.sqrt(1.0D - altitude * altitude);
            float coolness = random.nextFloat();
            float sizeRoll = random.nextFloat();
            // About 1.5% of rolls give bright stars and about 14.5% give medium stars; each class
            // draws one value for size and one for alpha.
            boolean brightStar = sizeRoll > 0.985F;
            boolean mediumStar = !brightStar && sizeRoll > 0.84F;
            // Every 37th index moves: 0, 37, …, 1147, which makes 32 stars.
            boolean movingStar = (index % 37) == 0;
            float size = brightStar ? 0.17F + random.nextFloat() * 0.19F
                    : mediumStar ? 0.06F + random.nextFloat() * 0.095F
                    : 0.014F + random.nextFloat() * 0.044F;
            float alpha = brightStar ? 0.42F + random.nextFloat() * 0.28F
                    : mediumStar ? 0.22F + random.nextFloat() * 0.25F
                    : 0.09F + random.nextFloat() * 0.20F;
            stars.add(new Star(
                    (float) (Math.cos(azimuth) * horizontal),
                    (float) altitude,
                    (float) (Math.sin(azimuth) * horizontal),
                    69.0F + random.nextFloat() * 18.0F,
                    size,
                    alpha,
                    0.78F + coolness * 0.16F,
                    0.82F + coolness * 0.12F,
                    0.90F + coolness * 0.10F,
                    0.018F + random.nextFloat() * 0.022F,
                    random.nextFloat() * TAU,
                    movingStar,
                    movingStar ? 0.20F + random.nextFloat() * 0.42F : 0.0F,
                    movingStar ? 0.0012F + random.nextFloat() * 0.0014F : 0.0F
            ));
        }
        // Returned as an immutable copy so the shared list cannot change after load.
        return List.copyOf(stars);
    }

    /**
     * x, y, z is a unit direction scaled by distance. twinkleSpeed and phase drive the pulse. The
     * drift fields are zero for stars that do not move.
     */
    private record Star(
            float x,
            float y,
            float z,
            float distance,
            float size,
            float alpha,
            float red,
            float green,
            float blue,
            float twinkleSpeed,
            float phase,
            boolean moving,
            float driftRadius,
            float driftSpeed
    ) {
    }

    /**
     * The star's centre before the matrix is applied, plus the unit right and up axes used to
     * orient its billboards and drift.
     */
    private record StarFrame(Vector3f center, Vector3f right, Vector3f up) {
    }
}
