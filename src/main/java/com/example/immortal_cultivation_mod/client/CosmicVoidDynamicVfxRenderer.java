package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat.Mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CosmicVoidDynamicVfxRenderer {
   /**
    * Full turn in radians as a float; it turns segment indices into angles and scales random
    * values in [0,1) into phases.
    */
   private static final float TAU = 6.2831855F;
   /**
    * Resolution of the fallback planet mesh: the first ring is a fan of 32 triangles and each of
    * the other 7 rings adds 64, so every fallback body costs 480 triangles, or 1440 vertices.
    */
   private static final int COMPATIBILITY_SPHERE_RINGS = 8;
   private static final int COMPATIBILITY_SPHERE_SEGMENTS = 32;
   /**
    * Soft glow sprite reused as the fallback texture for nebula and bloom passes and as the sprite
    * for star clusters, debris glows, motes and the silhouette glow.
    */
   private static final ResourceLocation STAR_GLOW = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/environment/void_star_glow.png");
   private static final ResourceLocation COMET_TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/environment/cosmic_void_comet.png");
   /**
    * renderPlanetSurface binds this one or the night variant below according to its night flag.
    */
   private static final ResourceLocation EARTH_SURFACE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/environment/earth_surface.png");
   private static final ResourceLocation EARTH_SURFACE_NIGHT = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/environment/earth_surface_night.png");
   /**
    * Same namespace and folder pattern as the explicit locations above; planetBloomColor compares
    * textures to these constants with equals, so its tints follow these exact locations.
    */
   private static final ResourceLocation MERCURY = environmentTexture("mercury");
   private static final ResourceLocation VENUS = environmentTexture("venus");
   private static final ResourceLocation MOON = environmentTexture("moon");
   private static final ResourceLocation MARS = environmentTexture("mars");
   private static final ResourceLocation JUPITER = environmentTexture("jupiter");
   private static final ResourceLocation SATURN = environmentTexture("saturn");
   private static final ResourceLocation SATURN_RING = environmentTexture("saturn_ring");
   private static final ResourceLocation URANUS = environmentTexture("uranus");
   private static final ResourceLocation URANUS_RING = environmentTexture("uranus_ring");
   private static final ResourceLocation NEPTUNE = environmentTexture("neptune");
   private static final ResourceLocation SUN = environmentTexture("sun");
   /**
    * direction(4.722, 0) gives roughly (0.0096, 0, -1.0): a point on the horizon close to -Z,
    * which renderPlanetSystem then turns around Y by dayOrbitAngle.
    */
   private static final Vector3f PLANET_DIRECTION = direction(4.722F, 0.0F);
   /**
    * Equals the distance given to every entry in createDistantPlanets, so the main planet sits on
    * the same shell as the other planets.
    */
   private static final float PLANET_DISTANCE = 220.0F;
   /**
    * Half extent of the main planet quad or disc; with the 1.72 bloom spread used in
    * renderPlanetSystem the glow quad reaches 3.55 × 1.72 = 6.106 units from the center.
    */
   private static final float PLANET_HALF_SIZE = 3.55F;
   /**
    * Static fields are initialized in textual order, and createDistantPlanets reads the texture
    * constants declared above, so these lists must stay below them or they would be built from
    * null locations. Each list is built once from its own fixed Random seed, giving the same sky
    * on every launch.
    */
   private static final List<CosmicVoidDynamicVfxRenderer.NebulaSheet> NEBULA_SHEETS = createNebulaSheets();
   private static final List<CosmicVoidDynamicVfxRenderer.DistantPlanet> DISTANT_PLANETS = createDistantPlanets();
   private static final List<CosmicVoidDynamicVfxRenderer.DistantRelic> DISTANT_RELICS = createDistantRelics();
   private static final List<CosmicVoidDynamicVfxRenderer.PlanetAsteroid> PLANET_ASTEROIDS = createPlanetAsteroids();
   private static final List<CosmicVoidDynamicVfxRenderer.StarCluster> STAR_CLUSTERS = createStarClusters();
   private static final List<CosmicVoidDynamicVfxRenderer.DebrisShard> DEBRIS = createDebris();
   private static final List<CosmicVoidDynamicVfxRenderer.CurrentMote> CURRENT_MOTES = createCurrentMotes();

   private CosmicVoidDynamicVfxRenderer() {
   }

   /**
    * Entry point for the space backdrop, called with the current model-view matrix. time drives
    * every animation, cameraPos and the two turn-lag angles shift each layer for parallax,
    * earthNight picks the main planet's night texture and dayOrbitAngle turns planets, clusters,
    * debris and motes around the vertical axis.
    */
   public static void render(
      Matrix4f modelViewMatrix, float time, Vec3 cameraPos, float turnLagYaw, float turnLagPitch, boolean earthNight, float dayOrbitAngle
   ) {
      // Nothing is drawn while the shadow pass reports true, so none of these layers feed shadow
      // maps.
      if (!ShaderPackCompatibility.isRenderingShadowPass()) {
         // Each layer gets its own translation and turn factor; larger values make the layer slide
         // more with camera movement and lag more when turning, so nebulae (0.12) and distant
         // planets (0.055) barely move while motes (2.65) shift the most. Layers are issued in
         // this order, and each one blends over what earlier ones drew.
         Matrix4f nebulaMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.12F, 0.035F, turnLagYaw, turnLagPitch);
         renderNebulaSheets(nebulaMatrix, time);
         Matrix4f distantPlanetMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.055F, 0.018F, turnLagYaw, turnLagPitch);
         renderDistantPlanets(distantPlanetMatrix, time, dayOrbitAngle);
         Matrix4f celestialMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.28F, 0.08F, turnLagYaw, turnLagPitch);
         renderPlanetSystem(celestialMatrix, time, earthNight, dayOrbitAngle);
         Matrix4f clusterMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.82F, 0.3F, turnLagYaw, turnLagPitch);
         renderStarClusters(clusterMatrix, time, dayOrbitAngle);
         Matrix4f debrisMatrix = layerMatrix(modelViewMatrix, cameraPos, 2.1F, 0.68F, turnLagYaw, turnLagPitch);
         renderDebris(debrisMatrix, time, dayOrbitAngle);
         Matrix4f currentMatrix = layerMatrix(modelViewMatrix, cameraPos, 2.65F, 0.86F, turnLagYaw, turnLagPitch);
         renderCurrentMotes(currentMatrix, time, dayOrbitAngle);
         // The comet reuses the mote layer's matrix and the silhouette reuses the planet layer's
         // matrix, so each follows that layer's parallax.
         renderComet(currentMatrix, time);
         renderRareSilhouette(celestialMatrix, time);
      }
   }

   /**
    * Returns a copy of the model-view matrix shifted by a bounded, camera-dependent offset and
    * turned by a fraction of the turn lag. The offset is a sine of the camera coordinate, so it
    * stays within ±translation on X and Z and ±0.46 × translation on Y and repeats every 2π/0.0047
    * ≈ 1337 blocks. Example: camera x = 100 and translation 0.12 give -sin(0.47) × 0.12 ≈ -0.0543;
    * a yaw lag of 10° with factor 0.3 adds a 3° turn.
    */
   private static Matrix4f layerMatrix(
      Matrix4f modelViewMatrix, Vec3 cameraPos, float translation, float turnFactor, float turnLagYaw, float turnLagPitch
   ) {
      return new Matrix4f(modelViewMatrix)
         .translate(
            (float)(-Math.sin(cameraPos.x * 0.0047)) * translation,
            (float)(-Math.sin(cameraPos.y * 0.0059)) * translation * 0.46F,
            (float)(-Math.sin(cameraPos.z * 0.0047)) * translation
         )
         .rotateY((float)Math.toRadians(turnLagYaw * turnFactor))
         .rotateX((float)Math.toRadians(turnLagPitch * turnFactor));
   }

   /**
    * Draws all nebula sheets in one quad batch; each sheet is a textured rectangle facing the
    * origin that slowly spins in its own plane and drifts along a small ellipse.
    */
   private static void renderNebulaSheets(Matrix4f matrix, float time) {
      // The fallback binds the glow sprite to unit 0 for the vanilla shader; with the custom
      // shader the sheet is drawn with no texture bound here.
      if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.nebulaShader() != null) {
         RenderSystem.setShader(CosmicVoidSkyShaders::nebulaShader);
      } else {
         RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
         CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      }
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

      for (CosmicVoidDynamicVfxRenderer.NebulaSheet sheet : NEBULA_SHEETS) {
         Vector3f direction = new Vector3f(sheet.x, sheet.y, sheet.z).normalize();
         CosmicVoidDynamicVfxRenderer.Basis base = basis(direction);
         // rotationSpeed lies in [-9e-6, 9e-6), so sheets turn very slowly and in either
         // direction.
         float rotation = sheet.phase + time * sheet.rotationSpeed;
         // Same in-plane rotation as rotateBasis, written out inline: right' = right·cos + up·sin
         // and up' = up·cos − right·sin keep the two axes perpendicular.
         Vector3f right = new Vector3f(base.right)
            .mul((float)Math.cos(rotation))
            .fma((float)Math.sin(rotation), base.up);
         Vector3f up = new Vector3f(base.up).mul((float)Math.cos(rotation)).fma(-((float)Math.sin(rotation)), base.right);
         // The drift ellipse is driftRadius wide along the spun right axis and 0.31 × driftRadius
         // tall along the spun up axis, with the vertical term running at 0.63 of the horizontal
         // rate so the path never settles into a fixed loop.
         Vector3f center = new Vector3f(direction)
            .mul(sheet.distance)
            .fma((float)Math.sin(time * sheet.driftSpeed + sheet.phase) * sheet.driftRadius, right)
            .fma((float)Math.cos(time * sheet.driftSpeed * 0.63F + sheet.phase) * sheet.driftRadius * 0.31F, up);
         // The sheet's own color and alpha go into the vertex color, so the faint alphas (0.018 to
         // 0.054) keep the sheets translucent.
         addBillboardRect(
            buffer, matrix, center, right, up, sheet.halfWidth, sheet.halfHeight, sheet.red, sheet.green, sheet.blue, sheet.alpha
         );
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Draws the main planet: its trail first, then the additive bloom, then the surface, so the
    * surface ends up on top of both.
    */
   private static void renderPlanetSystem(Matrix4f matrix, float time, boolean earthNight, float dayOrbitAngle) {
      // Turning the fixed direction by dayOrbitAngle moves the planet around the vertical axis as
      // that angle changes.
      Vector3f direction = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle);
      CosmicVoidDynamicVfxRenderer.Basis skyBasis = basis(direction);
      Vector3f center = earthCenter(time, direction, skyBasis);
      renderEarthTrail(matrix, time, dayOrbitAngle);
      // Uses a tighter 1.72 spread instead of the 2.2 default, giving a blue glow of half size
      // 6.106 at strength 0.42.
      renderPlanetBloom(matrix, center, skyBasis, PLANET_HALF_SIZE, 0.18F, 0.48F, 1.0F, 0.42F, 1.72F);
      // dayOrbitAngle is also passed as the surface rotation, which the custom shader receives as
      // a uniform; the fallback mesh ignores it.
      renderPlanetSurface(matrix, center, skyBasis, PLANET_HALF_SIZE, earthNight, dayOrbitAngle, 1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Draws a fading ribbon from where the main planet was a little earlier in its orbit to where
    * it is now, only while the fast-forward trail multiplier is above 0.001.
    */
   private static void renderEarthTrail(Matrix4f matrix, float time, float dayOrbitAngle) {
      float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
      if (!(trailLength <= 0.001F)) {
         // The trail covers 0.18 radians of orbit per unit of multiplier: a multiplier of 2
         // reaches 0.36 radians back, while alpha below stays capped at 0.42 once the multiplier
         // reaches 1.
         float trailSpan = 0.18F * trailLength;
         Vector3f currentDirection = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle);
         Vector3f previousDirection = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle - trailSpan);
         // Both ends go through earthCenter with their own basis, so the head lands exactly on the
         // drawn planet center and the tail on the center the planet would have had at the earlier
         // angle.
         Vector3f current = earthCenter(time, currentDirection, basis(currentDirection));
         Vector3f previous = earthCenter(time, previousDirection, basis(previousDirection));
         selectBloomShader();
         // Additive blending lets overlapping glow brighten; the default blend function is set
         // again right after drawing so later passes are unaffected.
         RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
         BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
         addTrailRibbon(buffer, matrix, previous, current, 1.5619999F, 0.18F, 0.48F, 1.0F, 0.42F * Math.min(1.0F, trailLength));
         drawIfNotEmpty(buffer);
         RenderSystem.defaultBlendFunc();
      }
   }

   /**
    * Places the planet at PLANET_DISTANCE along the direction and adds a very slow wobble of at
    * most 0.84 units sideways and 0.36 units up; at these rates a full sideways cycle takes
    * 2π/2.1e-5 ≈ 299,000 time units.
    */
   private static Vector3f earthCenter(float time, Vector3f direction, CosmicVoidDynamicVfxRenderer.Basis skyBasis) {
      return new Vector3f(direction)
         .mul(PLANET_DISTANCE)
         .fma((float)Math.sin(time * 2.1E-5F) * 0.84F, skyBasis.right)
         .fma((float)Math.cos(time * 1.7E-5F) * 0.36F, skyBasis.up);
   }

   /**
    * Draws every distant planet in three stages: all trails in one additive batch, all blooms in
    * another, then per planet the rear ring half, the body and the front ring half. That
    * per-planet order puts the front half of a ring over the body and the body over the rear half.
    */
   private static void renderDistantPlanets(Matrix4f matrix, float time, float dayOrbitAngle) {
      renderDistantPlanetTrails(matrix, time, dayOrbitAngle);
      renderDistantPlanetBlooms(matrix, time, dayOrbitAngle);

      for (CosmicVoidDynamicVfxRenderer.DistantPlanet planet : DISTANT_PLANETS) {
         Vector3f direction = planetDirection(planet, dayOrbitAngle);
         CosmicVoidDynamicVfxRenderer.Basis base = basis(direction);
         // planet.rotation tilts the planet's axes in the view plane; the ring basis adds
         // ringRotation on top of that tilt.
         CosmicVoidDynamicVfxRenderer.Basis rotated = rotateBasis(base, planet.rotation);
         // Same formula as distantPlanetCenter and the one in renderDistantPlanetBlooms; if the
         // three disagree, bodies, blooms and trail heads drift apart.
         Vector3f center = new Vector3f(direction)
            .mul(planet.distance)
            .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, rotated.right)
            .fma((float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F, rotated.up);
         CosmicVoidDynamicVfxRenderer.Basis ringBasis = rotateBasis(rotated, planet.ringRotation);
         if (planet.ringTexture != null) {
            renderPlanetRing(matrix, center, ringBasis, planet, true);
         }

         renderCelestialSurface(matrix, center, rotated, planet);
         if (planet.ringTexture != null) {
            renderPlanetRing(matrix, center, ringBasis, planet, false);
         }
      }
   }

   /**
    * Unpacks a planet record into the general surface renderer using the planet's own texture,
    * size and shader parameters.
    */
   private static void renderCelestialSurface(Matrix4f matrix, Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, CosmicVoidDynamicVfxRenderer.DistantPlanet planet) {
      renderCelestialSurface(
         matrix,
         center,
         basis,
         planet.texture,
         planet.halfSize,
         planet.texturePhase,
         planet.rotationSpeed,
         planet.edgeGlow,
         planet.emissive
      );
   }

   /**
    * Draws one textured body. With the custom celestial shader it is a single quad whose vertex
    * color carries texturePhase, rotationSpeed, edgeGlow and emissive in place of RGBA; without
    * it, it is the flat sphere-mapped disc mesh tinted plain white.
    */
   private static void renderCelestialSurface(
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      ResourceLocation texture,
      float halfSize,
      float texturePhase,
      float rotationSpeed,
      float edgeGlow,
      float emissive
   ) {
      // The shader choice also decides the mesh and primitive mode, so the mode passed to begin
      // must match what is emitted: four vertices per quad, or three per triangle for the disc.
      boolean customShader = ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.celestialShader() != null;
      if (customShader) {
         RenderSystem.setShader(CosmicVoidSkyShaders::celestialShader);
      } else {
         RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      }

      CosmicVoidTextureFiltering.bind(0, texture);
      BufferBuilder buffer = Tesselator.getInstance()
         .begin(customShader ? Mode.QUADS : Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
      if (customShader) {
         addBillboardRect(buffer, matrix, center, basis.right, basis.up, halfSize, halfSize, texturePhase, rotationSpeed, edgeGlow, emissive);
      } else {
         addCompatibleSphere(buffer, matrix, center, basis, halfSize, 1.0F, 1.0F, 1.0F, 1.0F);
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Draws a sun and moon that orbit opposite each other around the X axis according to timeOfDay,
    * faded by weatherAlpha and by how high each body stands above the horizon. Nothing is drawn
    * when weatherAlpha is at most 0.001 or during the shadow pass.
    */
   public static void renderOverworldCelestials(Matrix4f modelViewMatrix, float timeOfDay, float weatherAlpha) {
      if (!(weatherAlpha <= 0.001F) && !ShaderPackCompatibility.isRenderingShadowPass()) {
         float celestialAngle = overworldCelestialAngle(timeOfDay);
         // The sun's height is cos(angle) and the moon's is its negative, so when one fully sets
         // the other is fully up; each fades in over the first 0.16 of height above the horizon.
         float sunVisibility = horizonVisibility((float)Math.cos(celestialAngle));
         float moonVisibility = horizonVisibility((float)(-Math.cos(celestialAngle)));
         float sunAlpha = weatherAlpha * sunVisibility;
         float moonAlpha = weatherAlpha * moonVisibility;
         // Depth writes, depth testing and culling are switched off and blending on so these sky
         // quads show from either side and never hide anything by depth.
         RenderSystem.depthMask(false);
         RenderSystem.disableDepthTest();
         RenderSystem.disableCull();
         RenderSystem.enableBlend();
         RenderSystem.defaultBlendFunc();

         // The finally block puts the depth, cull, blend and shader color state back even if a
         // draw call throws.
         try {
            // Turns -90° around Y and then by the celestial angle around X, so points on the local
            // Y axis sweep across the sky as the day advances.
            Matrix4f celestialMatrix = new Matrix4f(modelViewMatrix)
               .rotateY((float)Math.toRadians(-90.0))
               .rotateX(celestialAngle);
            // Quads spanned by X and Z face along local Y, toward the camera at the origin, since
            // both bodies sit on that axis.
            CosmicVoidDynamicVfxRenderer.Basis plane = new CosmicVoidDynamicVfxRenderer.Basis(
               new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 0.0F, 1.0F)
            );
            // Sun at +100 and moon at -100 on local Y, so the rotation keeps them on opposite
            // sides of the sky.
            Vector3f sunCenter = new Vector3f(0.0F, 100.0F, 0.0F);
            Vector3f moonCenter = new Vector3f(0.0F, -100.0F, 0.0F);
            // Trails are drawn with the unrotated matrix; overworldOrbitPoint repeats the
            // celestial rotation by hand so their endpoints land on the bodies.
            renderOverworldCelestialTrails(modelViewMatrix, celestialAngle, sunAlpha, moonAlpha, sunCenter, moonCenter, plane);
            // setShaderColor scales the whole surface draw by the fade, and the finally block
            // resets it to white.
            if (sunAlpha > 0.001F) {
               renderPlanetBloom(celestialMatrix, sunCenter, plane, 16.0F, 1.0F, 0.56F, 0.14F, sunAlpha);
               RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, sunAlpha);
               // Same texture phase, rotation speed, edge glow and emissive values as the SUN
               // entry in createDistantPlanets; the bloom above has half size 16 × 2.2 = 35.2.
               renderCelestialSurface(celestialMatrix, sunCenter, plane, SUN, 16.0F, 0.91F, 0.93F, 1.0F, 1.0F);
            }

            if (moonAlpha > 0.001F) {
               // The moon's bloom is a cool blue with strength 0.68 × moonAlpha and half size 20 ×
               // 2.2 = 44.
               renderPlanetBloom(celestialMatrix, moonCenter, plane, 20.0F, 0.56F, 0.7F, 1.0F, 0.68F * moonAlpha);
               RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, moonAlpha);
               renderCelestialSurface(celestialMatrix, moonCenter, plane, MOON, 20.0F, 0.57F, 0.62F, 0.16F, 0.02F);
            }
         } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
         }
      }
   }

   /**
    * Adds additive ribbons from where the sun and moon stood a short time earlier to where they
    * stand now, in one batch, only while the fast-forward trail multiplier is above 0.001.
    */
   private static void renderOverworldCelestialTrails(
      Matrix4f modelViewMatrix,
      float celestialAngle,
      float sunAlpha,
      float moonAlpha,
      Vector3f sunCenter,
      Vector3f moonCenter,
      CosmicVoidDynamicVfxRenderer.Basis plane
   ) {
      float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
      if (!(trailLength <= 0.001F)) {
         selectBloomShader();
         RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
         BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
         float trailSpan = 0.18F * trailLength;
         float trailAlpha = Math.min(1.0F, trailLength);
         // Each endpoint is rotated by hand around the orbit: with angle 0 the sun stays at (0,
         // 100, 0); with angle π/2 it maps to (-100, 0, 0).
         Vector3f currentSun = overworldOrbitPoint(sunCenter, celestialAngle);
         Vector3f previousSun = overworldOrbitPoint(sunCenter, celestialAngle - trailSpan);
         Vector3f currentMoon = overworldOrbitPoint(moonCenter, celestialAngle);
         Vector3f previousMoon = overworldOrbitPoint(moonCenter, celestialAngle - trailSpan);
         // Ribbon half widths are 7 for the sun and 5.5 for the moon, with alphas further scaled
         // by 0.56 and 0.5 and by each body's horizon fade.
         addTrailRibbon(buffer, modelViewMatrix, previousSun, currentSun, 7.0F, 1.0F, 0.56F, 0.14F, sunAlpha * 0.56F * trailAlpha);
         addTrailRibbon(buffer, modelViewMatrix, previousMoon, currentMoon, 5.5F, 0.56F, 0.7F, 1.0F, moonAlpha * 0.5F * trailAlpha);
         drawIfNotEmpty(buffer);
         RenderSystem.defaultBlendFunc();
      }
   }

   /**
    * Turns a day fraction into an orbit angle in radians, shifted so that timeOfDay 0.25 gives
    * angle 0 (sun overhead) and 0.75 gives π (moon overhead).
    */
   private static float overworldCelestialAngle(float timeOfDay) {
      float shiftedTime = timeOfDay - 0.25F;
      // Wraps the shifted value into [0,1): timeOfDay 0 gives -0.25, and subtracting floor(-0.25)
      // = -1 yields 0.75.
      shiftedTime -= (float)Math.floor(shiftedTime);
      // A cosine ease from 0 to 1 over the day: 0 at the start, 0.5 halfway, 1 at the end.
      float smoothedTime = 0.5F - (float)Math.cos(shiftedTime * Math.PI) * 0.5F;
      // Blends two thirds linear time with one third eased time. Example: timeOfDay 0 gives
      // shifted 0.75 and smoothed ≈ 0.854, so (1.5 + 0.854)/3 ≈ 0.785 of a turn, ≈ 4.93 radians,
      // whose cosine ≈ 0.215 still puts the sun above the horizon.
      return (shiftedTime * 2.0F + smoothedTime) / 3.0F * TAU;
   }

   /**
    * Smoothstep fade over heights 0 to 0.16: height 0.08 gives value 0.5 and visibility 0.5 × 0.5
    * × (3 − 1) = 0.5; any height of 0.16 or more gives 1, and any negative height gives 0.
    */
   private static float horizonVisibility(float height) {
      float value = Math.max(0.0F, Math.min(1.0F, height / 0.16F));
      return value * value * (3.0F - 2.0F * value);
   }

   /**
    * Batches a ribbon for each distant planet from its position a short span of orbit earlier to
    * its current one, tinted by planetBloomColor, only while the trail multiplier is above 0.001.
    */
   private static void renderDistantPlanetTrails(Matrix4f matrix, float time, float dayOrbitAngle) {
      float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
      if (!(trailLength <= 0.001F)) {
         selectBloomShader();
         RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
         BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
         float trailSpan = 0.18F * trailLength;
         float trailAlpha = Math.min(1.0F, trailLength);

         for (CosmicVoidDynamicVfxRenderer.DistantPlanet planet : DISTANT_PLANETS) {
            Vector3f currentDirection = planetDirection(planet, dayOrbitAngle);
            // The earlier position comes from the orbit angle alone; the drift term uses the same
            // time at both ends so the ribbon follows only the orbital motion.
            Vector3f previousDirection = planetDirection(planet, dayOrbitAngle - trailSpan);
            CosmicVoidDynamicVfxRenderer.Basis currentBasis = rotateBasis(basis(currentDirection), planet.rotation);
            CosmicVoidDynamicVfxRenderer.Basis previousBasis = rotateBasis(basis(previousDirection), planet.rotation);
            Vector3f current = distantPlanetCenter(planet, time, currentDirection, currentBasis);
            Vector3f previous = distantPlanetCenter(planet, time, previousDirection, previousBasis);
            Vector3f color = planetBloomColor(planet.texture);
            // Width is half the body size but at least 0.7: Jupiter gets 7.82 × 0.52 ≈ 4.07 and
            // the Moon 1.78 × 0.52 ≈ 0.93. Alpha rises with emissive, so the sun's trail (emissive
            // 1.0) is 0.72 against about 0.49 for the others.
            addTrailRibbon(
               buffer,
               matrix,
               previous,
               current,
               Math.max(0.7F, planet.halfSize * 0.52F),
               color.x,
               color.y,
               color.z,
               (0.48F + planet.emissive * 0.24F) * trailAlpha
            );
         }

         drawIfNotEmpty(buffer);
         RenderSystem.defaultBlendFunc();
      }
   }

   /**
    * Batches one additive bloom quad per distant planet behind the bodies, sized 2.2 × halfSize
    * and tinted by texture.
    */
   private static void renderDistantPlanetBlooms(Matrix4f matrix, float time, float dayOrbitAngle) {
      selectBloomShader();
      RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DistantPlanet planet : DISTANT_PLANETS) {
         Vector3f direction = planetDirection(planet, dayOrbitAngle);
         CosmicVoidDynamicVfxRenderer.Basis rotated = rotateBasis(basis(direction), planet.rotation);
         Vector3f center = new Vector3f(direction)
            .mul(planet.distance)
            .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, rotated.right)
            .fma((float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F, rotated.up);
         // Strength grows with edge glow and emissive: the sun gives 0.38 + 0.22 + 0.4 = 1.0,
         // Jupiter 0.38 + 0.3 × 0.22 + 0.03 × 0.4 = 0.458.
         addPlanetBloom(buffer, matrix, center, rotated, planet.halfSize, planet.texture, 0.38F + planet.edgeGlow * 0.22F + planet.emissive * 0.4F);
      }

      drawIfNotEmpty(buffer);
      RenderSystem.defaultBlendFunc();
   }

   /**
    * The stored direction is normalized again and turned around Y by the orbit angle, so all
    * planets orbit together.
    */
   private static Vector3f planetDirection(CosmicVoidDynamicVfxRenderer.DistantPlanet planet, float dayOrbitAngle) {
      return new Vector3f(planet.x, planet.y, planet.z).normalize().rotateY(dayOrbitAngle);
   }

   /**
    * Center at planet.distance along the direction plus a drift ellipse of driftRadius by 0.38 ×
    * driftRadius, with the vertical term at 0.71 of the horizontal rate.
    */
   private static Vector3f distantPlanetCenter(
      CosmicVoidDynamicVfxRenderer.DistantPlanet planet,
      float time,
      Vector3f direction,
      CosmicVoidDynamicVfxRenderer.Basis basis
   ) {
      return new Vector3f(direction)
         .mul(planet.distance)
         .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, basis.right)
         .fma((float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F, basis.up);
   }

   /**
    * Applies rotateX(angle) and then rotateY(-90°) to a point: rotating around X gives (x, y·cos −
    * z·sin, y·sin + z·cos), and the Y turn maps (x, y, z) to (−z, y, x). This matches the matrix
    * built in renderOverworldCelestials, so trails computed with the plain model-view matrix line
    * up with the bodies.
    */
   private static Vector3f overworldOrbitPoint(Vector3f point, float angle) {
      float sin = (float)Math.sin(angle);
      float cos = (float)Math.cos(angle);
      float rotatedY = point.y * cos - point.z * sin;
      float rotatedZ = point.y * sin + point.z * cos;
      return new Vector3f(-rotatedZ, rotatedY, point.x);
   }

   /**
    * Default-spread bloom: the glow quad's half size is 2.2 × halfSize.
    */
   private static void renderPlanetBloom(
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float halfSize,
      float red,
      float green,
      float blue,
      float strength
   ) {
      renderPlanetBloom(matrix, center, basis, halfSize, red, green, blue, strength, 2.2F);
   }

   /**
    * Draws one additive glow quad in its own batch and sets the default blend function again
    * afterwards, so it can be called between other passes without changing their blending.
    */
   private static void renderPlanetBloom(
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float halfSize,
      float red,
      float green,
      float blue,
      float strength,
      float spread
   ) {
      selectBloomShader();
      RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
      addBillboard(buffer, matrix, center, basis.right, basis.up, halfSize * spread, red, green, blue, strength);
      drawIfNotEmpty(buffer);
      RenderSystem.defaultBlendFunc();
   }

   /**
    * Appends a bloom quad to a batch the caller has already opened with the bloom shader and
    * additive blending; unlike renderPlanetBloom it sets no shader or blend state itself.
    */
   private static void addPlanetBloom(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float halfSize,
      ResourceLocation texture,
      float strength
   ) {
      Vector3f color = planetBloomColor(texture);
      addBillboard(buffer, matrix, center, basis.right, basis.up, halfSize * 2.2F, color.x, color.y, color.z, strength);
   }

   /**
    * Picks a glow tint by comparing the texture to the known planet locations; any texture not
    * listed gets the pale blue-grey fallback (0.64, 0.72, 0.86).
    */
   private static Vector3f planetBloomColor(ResourceLocation texture) {
      if (texture.equals(SUN)) {
         return new Vector3f(1.0F, 0.56F, 0.14F);
      } else if (texture.equals(MERCURY)) {
         return new Vector3f(0.72F, 0.7F, 0.68F);
      } else if (texture.equals(VENUS)) {
         return new Vector3f(1.0F, 0.72F, 0.38F);
      } else if (texture.equals(MOON)) {
         return new Vector3f(0.62F, 0.72F, 1.0F);
      } else if (texture.equals(MARS)) {
         return new Vector3f(1.0F, 0.3F, 0.13F);
      } else if (texture.equals(JUPITER)) {
         return new Vector3f(0.95F, 0.73F, 0.52F);
      } else if (texture.equals(SATURN)) {
         return new Vector3f(1.0F, 0.82F, 0.52F);
      } else if (texture.equals(URANUS)) {
         return new Vector3f(0.34F, 0.88F, 1.0F);
      } else {
         return texture.equals(NEPTUNE) ? new Vector3f(0.24F, 0.43F, 1.0F) : new Vector3f(0.64F, 0.72F, 0.86F);
      }
   }

   // Draws only the ring half behind (rearHalf) or in front of the planet body.
   private static void renderPlanetRing(
      Matrix4f matrix, Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, CosmicVoidDynamicVfxRenderer.DistantPlanet planet, boolean rearHalf
   ) {
      // Rings always use the vanilla textured shader, whatever the custom shader settings.
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      CosmicVoidTextureFiltering.bind(0, planet.ringTexture);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
      // 96 segments split evenly by the sign of sin(middle angle): segments 0 to 47 have their
      // middle in (0, π) and form the rear half, 48 to 95 the front half.
      int segments = 96;
      // Example for the Saturn entry: 7.27 × 1.13 ≈ 8.22 inner and 7.27 × 2.36 ≈ 17.16 outer, with
      // ringFlatten 0.3 squeezing the up extent of the outer edge to about 5.15.
      float innerRadius = planet.halfSize * planet.ringInnerScale;
      float outerRadius = planet.halfSize * planet.ringOuterScale;

      for (int segment = 0; segment < segments; segment++) {
         float angle0 = segment * TAU / segments;
         float angle1 = (segment + 1) * TAU / segments;
         float middle = (angle0 + angle1) * 0.5F;
         // Comparing the boolean test with rearHalf lets one loop serve both halves; each segment
         // lands in exactly one call.
         if ((float)Math.sin(middle) > 0.0F == rearHalf) {
            Vector3f inner0 = ringPoint(center, basis, angle0, innerRadius, planet.ringFlatten);
            Vector3f outer0 = ringPoint(center, basis, angle0, outerRadius, planet.ringFlatten);
            Vector3f outer1 = ringPoint(center, basis, angle1, outerRadius, planet.ringFlatten);
            Vector3f inner1 = ringPoint(center, basis, angle1, innerRadius, planet.ringFlatten);
            // u runs once around the ring, from 0 to 1 over the 96 segments, and v goes from 0 at
            // the inner edge to 1 at the outer edge.
            float u0 = segment / (float)segments;
            float u1 = (segment + 1) / (float)segments;
            ringVertex(buffer, matrix, inner0, u0, 0.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, outer0, u0, 1.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, outer1, u1, 1.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, inner1, u1, 0.0F, planet.ringAlpha);
         }
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Point on an ellipse in the basis plane: full radius along right and radius × flatten along
    * up, so flatten below 1 tilts the ring visually.
    */
   private static Vector3f ringPoint(Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, float angle, float radius, float flatten) {
      return new Vector3f(center).fma((float)Math.cos(angle) * radius, basis.right).fma((float)Math.sin(angle) * radius * flatten, basis.up);
   }

   /**
    * Ring vertices are white with the ring's alpha, so the texture alone gives their color.
    */
   private static void ringVertex(BufferBuilder buffer, Matrix4f matrix, Vector3f point, float u, float v, float alpha) {
      buffer.addVertex(matrix, point.x, point.y, point.z).setUv(u, v).setColor(1.0F, 1.0F, 1.0F, alpha);
   }

   /**
    * Draws the main planet's day or night texture, as one quad for the custom planet shader or as
    * the disc mesh otherwise, with the given color on every vertex.
    */
   private static void renderPlanetSurface(
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float halfSize,
      boolean night,
      float surfaceRotation,
      float red,
      float green,
      float blue,
      float alpha
   ) {
      boolean customShader = ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.planetShader() != null;
      if (customShader) {
         RenderSystem.setShader(CosmicVoidSkyShaders::planetShader);
         // The rotation reaches the shader as the SurfaceRotation uniform; the fallback mesh has
         // no equivalent.
         CosmicVoidSkyShaders.planetShader().safeGetUniform("SurfaceRotation").set(surfaceRotation);
      } else {
         RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      }

      CosmicVoidTextureFiltering.bind(0, night ? EARTH_SURFACE_NIGHT : EARTH_SURFACE);
      BufferBuilder buffer = Tesselator.getInstance()
         .begin(customShader ? Mode.QUADS : Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
      if (customShader) {
         addBillboardRect(buffer, matrix, center, basis.right, basis.up, halfSize, halfSize, red, green, blue, alpha);
      } else {
         addCompatibleSphere(buffer, matrix, center, basis, halfSize, red, green, blue, alpha);
      }

      drawIfNotEmpty(buffer);
   }

   private static void renderPlanetAsteroids(
      Matrix4f matrix, float time, Vector3f planetCenter, Vector3f direction, CosmicVoidDynamicVfxRenderer.Basis beltBasis, boolean rearHalf
   ) {
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

      for (CosmicVoidDynamicVfxRenderer.PlanetAsteroid asteroid : PLANET_ASTEROIDS) {
         float angle = asteroid.angle + time * asteroid.orbitSpeed;
         float sin = (float)Math.sin(angle);
         float cos = (float)Math.cos(angle);
         float depth = sin * asteroid.radius * 0.47F + asteroid.depthOffset;
         boolean behindPlanet = depth > 0.0F;
         if (behindPlanet == rearHalf) {
            Vector3f center = new Vector3f(planetCenter)
               .fma(cos * asteroid.radius, beltBasis.right)
               .fma(sin * asteroid.radius * 0.19F + asteroid.height, beltBasis.up)
               .fma(depth, direction);
            float perspective = 220.0F / Math.max(54.0F, 220.0F + depth);
            float size = asteroid.size * perspective;
            Matrix4f rockMatrix = new Matrix4f(matrix)
               .translate(center.x, center.y, center.z)
               .rotateY(time * asteroid.spinY + asteroid.phase)
               .rotateX(time * asteroid.spinX + asteroid.phase * 0.47F)
               .rotateZ(time * asteroid.spinZ + asteroid.phase * 0.79F);
            float light = 0.64F + Math.max(0.0F, cos) * 0.36F;
            addRock(
               buffer,
               rockMatrix,
               size,
               asteroid.red * light,
               asteroid.green * light,
               asteroid.blue * light,
               asteroid.alpha
            );
         }
      }

      drawIfNotEmpty(buffer);
   }

   private static void renderDistantRelics(Matrix4f matrix, float time) {
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      BufferBuilder glowBuffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DistantRelic relic : DISTANT_RELICS) {
         Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
         CosmicVoidDynamicVfxRenderer.Basis basis = basis(direction);
         Vector3f center = relicCenter(relic, direction, basis, time);
         float pulse = 0.92F + (float)Math.sin(time * 0.0011F + relic.phase) * 0.08F;
         addBillboard(
            glowBuffer, matrix, center, basis.right, basis.up, relic.size * 1.72F, relic.red, relic.green, relic.blue, relic.alpha * 0.16F * pulse
         );
         addBillboard(
            glowBuffer, matrix, center, basis.right, basis.up, relic.size * 1.08F, relic.red, relic.green, relic.blue, relic.alpha * 0.1F * pulse
         );
      }

      drawIfNotEmpty(glowBuffer);
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      BufferBuilder solidBuffer = Tesselator.getInstance().begin(Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DistantRelic relic : DISTANT_RELICS) {
         Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
         CosmicVoidDynamicVfxRenderer.Basis base = basis(direction);
         float rotation = relic.phase + time * relic.rotationSpeed;
         CosmicVoidDynamicVfxRenderer.Basis rotated = rotateBasis(base, rotation);
         Vector3f center = relicCenter(relic, direction, base, time);
         addRelicBody(solidBuffer, matrix, center, rotated, relic);
         int orbitCount = 3 + relic.kind;

         for (int shard = 0; shard < orbitCount; shard++) {
            float angle = shard * TAU / orbitCount + relic.phase + time * (0.00012F + relic.kind * 1.2E-5F);
            float radius = relic.size * (1.18F + shard % 3 * 0.13F);
            Vector3f shardCenter = new Vector3f(center)
               .fma((float)Math.cos(angle) * radius, rotated.right)
               .fma((float)Math.sin(angle) * radius * 0.43F, rotated.up)
               .fma((float)Math.sin(angle * 1.7F) * relic.size * 0.08F, direction);
            Matrix4f shardMatrix = new Matrix4f(matrix)
               .translate(shardCenter.x, shardCenter.y, shardCenter.z)
               .rotateY(angle + time * 0.0007F)
               .rotateX(angle * 0.63F - time * 0.00043F)
               .rotateZ(angle * 0.37F);
            addShard(
               solidBuffer,
               shardMatrix,
               relic.size * (0.035F + shard % 4 * 0.011F),
               relic.red * 0.72F,
               relic.green * 0.72F,
               relic.blue * 0.78F,
               relic.alpha * 0.72F
            );
         }
      }

      drawIfNotEmpty(solidBuffer);
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      RenderSystem.lineWidth(1.5F);
      BufferBuilder lineBuffer = Tesselator.getInstance().begin(Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DistantRelic relic : DISTANT_RELICS) {
         Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
         CosmicVoidDynamicVfxRenderer.Basis base = basis(direction);
         float rotation = relic.phase + time * relic.rotationSpeed;
         CosmicVoidDynamicVfxRenderer.Basis rotated = rotateBasis(base, rotation);
         Vector3f center = relicCenter(relic, direction, base, time);
         addRelicLines(lineBuffer, matrix, center, rotated, relic);
      }

      drawIfNotEmpty(lineBuffer);
   }

   private static Vector3f relicCenter(
      CosmicVoidDynamicVfxRenderer.DistantRelic relic, Vector3f direction, CosmicVoidDynamicVfxRenderer.Basis basis, float time
   ) {
      return new Vector3f(direction)
         .mul(relic.distance)
         .fma((float)Math.sin(time * relic.driftSpeed + relic.phase) * relic.driftRadius, basis.right)
         .fma((float)Math.cos(time * relic.driftSpeed * 0.71F + relic.phase) * relic.driftRadius * 0.42F, basis.up);
   }

   private static void addRelicBody(
      BufferBuilder buffer, Matrix4f matrix, Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, CosmicVoidDynamicVfxRenderer.DistantRelic relic
   ) {
      float size = relic.size;
      float red = relic.red * 0.3F;
      float green = relic.green * 0.3F;
      float blue = relic.blue * 0.38F;
      float alpha = relic.alpha * 0.88F;
      if (relic.kind == 0) {
         for (int segment = 0; segment < 28; segment++) {
            if (segment != 3 && segment != 4 && segment != 17 && segment != 23) {
               float a0 = segment * TAU / 28.0F;
               float a1 = (segment + 1) * TAU / 28.0F;
               triangle(
                  buffer,
                  matrix,
                  center,
                  planePoint(center, basis, (float)Math.cos(a0) * size, (float)Math.sin(a0) * size),
                  planePoint(center, basis, (float)Math.cos(a1) * size, (float)Math.sin(a1) * size),
                  red,
                  green,
                  blue,
                  alpha
               );
            }
         }
      } else if (relic.kind == 2) {
         addPlaneQuad(buffer, matrix, center, basis, -size * 0.88F, -size * 0.92F, -size * 0.63F, size * 0.82F, red, green, blue, alpha);
         addPlaneQuad(buffer, matrix, center, basis, size * 0.63F, -size * 0.92F, size * 0.88F, size * 0.82F, red, green, blue, alpha);
         addPlaneQuad(buffer, matrix, center, basis, -size * 0.82F, size * 0.58F, size * 0.82F, size * 0.82F, red, green, blue, alpha);
      } else if (relic.kind == 3) {
         Vector3f a = planePoint(center, basis, -size, -size * 0.12F);
         Vector3f b = planePoint(center, basis, -size * 0.16F, size * 0.52F);
         Vector3f c = planePoint(center, basis, size, size * 0.08F);
         Vector3f d = planePoint(center, basis, size * 0.28F, -size * 0.46F);
         triangle(buffer, matrix, a, b, d, red, green, blue, alpha);
         triangle(buffer, matrix, b, c, d, red, green, blue, alpha);
      } else {
         float inner = size * (relic.kind == 1 ? 0.72F : 0.61F);

         for (int segment = 0; segment < 32; segment++) {
            if ((segment + relic.kind) % 9 != 0) {
               float a0 = segment * TAU / 32.0F;
               float a1 = (segment + 1) * TAU / 32.0F;
               Vector3f outer0 = planePoint(center, basis, (float)Math.cos(a0) * size, (float)Math.sin(a0) * size);
               Vector3f outer1 = planePoint(center, basis, (float)Math.cos(a1) * size, (float)Math.sin(a1) * size);
               Vector3f inner0 = planePoint(center, basis, (float)Math.cos(a0) * inner, (float)Math.sin(a0) * inner);
               Vector3f inner1 = planePoint(center, basis, (float)Math.cos(a1) * inner, (float)Math.sin(a1) * inner);
               triangle(buffer, matrix, outer0, outer1, inner1, red, green, blue, alpha);
               triangle(buffer, matrix, outer0, inner1, inner0, red, green, blue, alpha);
            }
         }
      }
   }

   private static void addRelicLines(
      BufferBuilder buffer, Matrix4f matrix, Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, CosmicVoidDynamicVfxRenderer.DistantRelic relic
   ) {
      float size = relic.size;
      float red = Math.min(1.0F, relic.red * 1.16F);
      float green = Math.min(1.0F, relic.green * 1.16F);
      float blue = Math.min(1.0F, relic.blue * 1.22F);
      float alpha = relic.alpha * 0.46F;
      addBrokenEllipse(
         buffer, matrix, center, basis, size, size * (relic.kind == 3 ? 0.46F : 1.0F), 0.0F, red, green, blue, alpha, 48, 11 - Math.min(4, relic.kind)
      );
      if (relic.kind != 1 && relic.kind != 4) {
         if (relic.kind == 2) {
            line(
               buffer,
               matrix,
               planePoint(center, basis, -size * 0.74F, -size * 0.9F),
               planePoint(center, basis, -size * 0.74F, size * 0.7F),
               red,
               green,
               blue,
               alpha
            );
            line(
               buffer,
               matrix,
               planePoint(center, basis, size * 0.74F, -size * 0.9F),
               planePoint(center, basis, size * 0.74F, size * 0.7F),
               red,
               green,
               blue,
               alpha
            );
            line(
               buffer,
               matrix,
               planePoint(center, basis, -size * 0.74F, size * 0.7F),
               planePoint(center, basis, size * 0.74F, size * 0.7F),
               red,
               green,
               blue,
               alpha
            );
         }
      } else {
         addBrokenEllipse(
            buffer,
            matrix,
            center,
            basis,
            size * 0.69F,
            size * (relic.kind == 1 ? 0.32F : 0.69F),
            relic.phase,
            red,
            green,
            blue,
            alpha * 0.74F,
            40,
            8
         );

         for (int spoke = 0; spoke < 6; spoke++) {
            float angle = spoke * TAU / 6.0F;
            line(
               buffer,
               matrix,
               planePoint(center, basis, (float)Math.cos(angle) * size * 0.22F, (float)Math.sin(angle) * size * 0.22F),
               planePoint(center, basis, (float)Math.cos(angle) * size * 0.62F, (float)Math.sin(angle) * size * 0.62F),
               red,
               green,
               blue,
               alpha * 0.65F
            );
         }
      }
   }

   /**
    * Shows a comet for 150 time units out of every 1800. Each appearance gets its direction,
    * height and tilt from pseudoRandom on the event index, so successive comets appear in
    * different places while a given event looks the same every frame.
    */
   private static void renderComet(Matrix4f matrix, float time) {
      float period = 1800.0F;
      float duration = 150.0F;
      // Example: time 1400 gives shifted 1813 and local 13, so it draws, with event index 1; at
      // time 0 local is 413 and nothing is drawn.
      float shifted = time + 413.0F;
      float local = positiveModulo(shifted, period);
      if (!(local > duration)) {
         // Floor keeps the event index stable for the whole 150-unit window.
         int eventIndex = (int)Math.floor(shifted / period);
         float seed = pseudoRandom(eventIndex * 17.31F + 4.9F);
         // Yaw covers a full turn and pitch stays within [-0.38, 0.38) radians, so comets keep
         // near the horizon band.
         Vector3f direction = direction(seed * TAU, -0.38F + pseudoRandom(eventIndex * 5.77F + 3.2F) * 0.76F);
         CosmicVoidDynamicVfxRenderer.Basis basis = rotateBasis(basis(direction), -0.28F + pseudoRandom(eventIndex * 11.43F + 1.8F) * 0.56F);
         float progress = local / duration;
         // Fades in over the first 13% and out over the last 20%: at progress 13/150 ≈ 0.087 the
         // fade is about 0.74.
         float fade = smoothStep(0.0F, 0.13F, progress) * (1.0F - smoothStep(0.8F, 1.0F, progress));
         // The comet crosses 78 units along the right axis, from -39 to +39, arcing up by at most
         // 3.2 units at the midpoint.
         float along = -39.0F + progress * 78.0F;
         float curve = (float)Math.sin(progress * Math.PI) * 3.2F;
         Vector3f center = new Vector3f(direction).mul(88.0F).fma(along, basis.right).fma(curve, basis.up);
         if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.cometShader() != null) {
            RenderSystem.setShader(CosmicVoidSkyShaders::cometShader);
         } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
         }

         CosmicVoidTextureFiltering.bind(0, COMET_TEXTURE);
         BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
         // A 20 × 6.2 quad elongated along the direction of travel, white with the fade as alpha.
         addBillboardRect(buffer, matrix, center, basis.right, basis.up, 10.0F, 3.1F, 1.0F, 1.0F, 1.0F, fade);
         drawIfNotEmpty(buffer);
      }
   }

   /**
    * Shows a dark silhouette crossing the sky for 300 time units out of every 12000, placed by
    * pseudoRandom on the event index; a faint purple glow is drawn first and the dark body over
    * it.
    */
   private static void renderRareSilhouette(Matrix4f matrix, float time) {
      float period = 12000.0F;
      float duration = 300.0F;
      // Example: time 7570 gives shifted 12000, local 0 and event index 1, the first frame of a
      // pass, where the fade is 0.
      float shifted = time + 4430.0F;
      float local = positiveModulo(shifted, period);
      if (!(local > duration)) {
         int eventIndex = (int)Math.floor(shifted / period);
         Vector3f direction = direction(
            pseudoRandom(eventIndex * 17.3F + 1.9F) * TAU, -0.3F + pseudoRandom(eventIndex * 9.7F + 3.4F) * 0.6F
         );
         CosmicVoidDynamicVfxRenderer.Basis basis = basis(direction);
         float progress = local / duration;
         // Fades in over the first 17% and out over the last 28%: at progress 0.86 the fade-out
         // part is 1 − smoothStep(0.72, 1.0, 0.86) = 0.5.
         float fade = smoothStep(0.0F, 0.17F, progress) * (1.0F - smoothStep(0.72F, 1.0F, progress));
         // At distance 205 the shape moves 52 units along right, from -26 to +26, arcing up at
         // most 2.8 units.
         Vector3f center = new Vector3f(direction)
            .mul(205.0F)
            .fma(-26.0F + progress * 52.0F, basis.right)
            .fma((float)Math.sin(progress * Math.PI) * 2.8F, basis.up);
         // The glow and the body need different vertex formats and shaders, so each gets its own
         // begin and draw.
         RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
         CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
         BufferBuilder glow = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
         addBillboardRect(glow, matrix, center, basis.right, basis.up, 18.0F, 7.2F, 0.16F, 0.08F, 0.29F, fade * 0.12F);
         drawIfNotEmpty(glow);
         RenderSystem.setShader(GameRenderer::getPositionColorShader);
         BufferBuilder body = Tesselator.getInstance().begin(Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
         // Outline spans from x 15 at the nose to x -17 at the tail and ±6.2 across the wings;
         // four triangles meet at the core point just ahead of center.
         Vector3f nose = planePoint(center, basis, 15.0F, 0.0F);
         Vector3f upperWing = planePoint(center, basis, -4.0F, 6.2F);
         Vector3f lowerWing = planePoint(center, basis, -4.0F, -6.2F);
         Vector3f tail = planePoint(center, basis, -17.0F, 0.0F);
         Vector3f core = planePoint(center, basis, 1.2F, 0.0F);
         // Near-black colors at high alpha darken whatever was drawn behind, which is what makes
         // this a silhouette.
         triangle(body, matrix, nose, upperWing, core, 0.003F, 0.002F, 0.009F, fade * 0.88F);
         triangle(body, matrix, nose, core, lowerWing, 0.003F, 0.002F, 0.009F, fade * 0.88F);
         triangle(body, matrix, upperWing, tail, core, 0.002F, 0.001F, 0.006F, fade * 0.82F);
         triangle(body, matrix, core, tail, lowerWing, 0.002F, 0.001F, 0.006F, fade * 0.82F);
         drawIfNotEmpty(body);
      }
   }

   /**
    * Batches every visible cluster's stars, and their trail ribbons while fast-forwarding, into
    * one quad buffer with the glow sprite.
    */
   private static void renderStarClusters(Matrix4f matrix, float time, float dayOrbitAngle) {
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
      float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
      // Trails span 0.16 radians per unit of multiplier here, and any positive multiplier turns
      // them on.
      float trailSpan = trailLength > 0.0F ? 0.16F * trailLength : 0.0F;
      float trailAlpha = Math.min(1.0F, trailLength);

      for (CosmicVoidDynamicVfxRenderer.StarCluster cluster : STAR_CLUSTERS) {
         // The wave moves between 0 and 1; smoothStep maps 0.18–0.72 to 0–1, so a wave of 0.45
         // gives visibility 0.5. Clusters under 0.02 are skipped entirely.
         float visibilityWave = ((float)Math.sin(time * cluster.fadeSpeed + cluster.phase) + 1.0F) * 0.5F;
         float visibility = smoothStep(0.18F, 0.72F, visibilityWave);
         if (!(visibility < 0.02F)) {
            CosmicVoidDynamicVfxRenderer.StarClusterFrame current = starClusterFrame(cluster, time, dayOrbitAngle);
            // The earlier frame differs only in orbit angle, so each star's ribbon follows the
            // orbital sweep; it is null when trails are off.
            CosmicVoidDynamicVfxRenderer.StarClusterFrame previous = trailSpan > 0.0F ? starClusterFrame(cluster, time, dayOrbitAngle - trailSpan) : null;

            for (CosmicVoidDynamicVfxRenderer.ClusterStar star : cluster.stars) {
               Vector3f starCenter = clusterStarCenter(current, star);
               // Twinkle ranges from 0.44 to 1.0 and scales the alpha, while size changes by only
               // 0.95 to 1.0 of its base.
               float twinkle = 0.72F + 0.28F * (float)Math.sin(time * star.twinkleSpeed + star.phase);
               if (previous != null) {
                  Vector3f previousCenter = clusterStarCenter(previous, star);
                  addTrailRibbon(
                     buffer,
                     matrix,
                     previousCenter,
                     starCenter,
                     Math.max(0.09F, star.size * 1.15F),
                     0.74F,
                     0.84F,
                     1.0F,
                     cluster.alpha * visibility * twinkle * 0.88F * trailAlpha
                  );
               }

               // Stars use their cluster's basis, so each cluster keeps its shape and faces the
               // origin.
               addGlowingStar(buffer, matrix, starCenter, current.basis.right, current.basis.up, star.size * (0.95F + twinkle * 0.05F), 0.74F, 0.84F, 1.0F, cluster.alpha * visibility * twinkle);
            }
         }
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Computes a cluster's drifted center and its basis for one orbit angle; the same time is used
    * for both trail ends, so the drift matches.
    */
   private static CosmicVoidDynamicVfxRenderer.StarClusterFrame starClusterFrame(CosmicVoidDynamicVfxRenderer.StarCluster cluster, float time, float dayOrbitAngle) {
      Vector3f direction = new Vector3f(cluster.x, cluster.y, cluster.z).normalize().rotateY(dayOrbitAngle);
      CosmicVoidDynamicVfxRenderer.Basis clusterBasis = basis(direction);
      float drift = time * cluster.driftSpeed + cluster.phase;
      Vector3f center = new Vector3f(direction)
         .mul(cluster.distance)
         .fma((float)Math.sin(drift) * cluster.driftRadius, clusterBasis.right)
         .fma((float)Math.cos(drift * 0.73F) * cluster.driftRadius * 0.42F, clusterBasis.up);
      return new CosmicVoidDynamicVfxRenderer.StarClusterFrame(center, clusterBasis);
   }

   /**
    * Star offsets are in the cluster's plane units, so a star at (1, 0) sits one unit along the
    * cluster's right axis.
    */
   private static Vector3f clusterStarCenter(CosmicVoidDynamicVfxRenderer.StarClusterFrame frame, CosmicVoidDynamicVfxRenderer.ClusterStar star) {
      return new Vector3f(frame.center).fma(star.offsetX, frame.basis.right).fma(star.offsetY, frame.basis.up);
   }

   /**
    * Draws debris in two passes over the same list: additive-looking glow sprites first, then the
    * solid shards on top. Both passes compute each center the same way and must stay identical or
    * glow and shard separate.
    */
   private static void renderDebris(Matrix4f matrix, float time, float dayOrbitAngle) {
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      BufferBuilder glowBuffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DebrisShard shard : DEBRIS) {
         Vector3f direction = new Vector3f(shard.x, shard.y, shard.z).normalize().rotateY(dayOrbitAngle);
         CosmicVoidDynamicVfxRenderer.Basis basis = basis(direction);
         float drift = time * shard.driftSpeed + shard.phase;
         Vector3f center = new Vector3f(direction)
            .mul(shard.distance)
            .fma((float)Math.sin(drift) * shard.driftRadius, basis.right)
            .fma((float)Math.cos(drift * 0.67F) * shard.driftRadius * 0.55F, basis.up);
         // Two glows per shard: an outer one 2.65 × size at 0.24 alpha and an inner one 1.28 ×
         // size with color boosted 1.45× and capped at 1; a dark shard's red 0.16 becomes 0.232.
         addBillboard(glowBuffer, matrix, center, basis.right, basis.up, shard.size * 2.65F, shard.red, shard.green, shard.blue, shard.alpha * 0.24F);
         addBillboard(
            glowBuffer,
            matrix,
            center,
            basis.right,
            basis.up,
            shard.size * 1.28F,
            Math.min(1.0F, shard.red * 1.45F),
            Math.min(1.0F, shard.green * 1.45F),
            Math.min(1.0F, shard.blue * 1.45F),
            shard.alpha * 0.34F
         );
      }

      drawIfNotEmpty(glowBuffer);
      RenderSystem.setShader(GameRenderer::getPositionColorShader);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

      for (CosmicVoidDynamicVfxRenderer.DebrisShard shard : DEBRIS) {
         Vector3f direction = new Vector3f(shard.x, shard.y, shard.z).normalize().rotateY(dayOrbitAngle);
         CosmicVoidDynamicVfxRenderer.Basis basis = basis(direction);
         float drift = time * shard.driftSpeed + shard.phase;
         Vector3f center = new Vector3f(direction)
            .mul(shard.distance)
            .fma((float)Math.sin(drift) * shard.driftRadius, basis.right)
            .fma((float)Math.cos(drift * 0.67F) * shard.driftRadius * 0.55F, basis.up);
         // Each shard spins on all three axes at its own rates; phase offsets with different
         // factors keep the axes out of step.
         Matrix4f shardMatrix = new Matrix4f(matrix)
            .translate(center.x, center.y, center.z)
            .rotateY(time * shard.spinY + shard.phase)
            .rotateX(time * shard.spinX + shard.phase * 0.43F)
            .rotateZ(time * shard.spinZ + shard.phase * 0.71F);
         addShard(buffer, shardMatrix, shard.size, shard.red, shard.green, shard.blue, shard.alpha);
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Each mote slides along a curved path in front of its direction, looping forever, with a
    * three-part fading tail; everything is one quad batch with the glow sprite.
    */
   private static void renderCurrentMotes(Matrix4f matrix, float time, float dayOrbitAngle) {
      RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
      CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      BufferBuilder buffer = Tesselator.getInstance().begin(Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

      for (CosmicVoidDynamicVfxRenderer.CurrentMote mote : CURRENT_MOTES) {
         Vector3f direction = new Vector3f(mote.x, mote.y, mote.z).normalize().rotateY(dayOrbitAngle);
         CosmicVoidDynamicVfxRenderer.Basis basis = basis(direction);
         // Progress wraps in [0,1). Since speed is worldSpeed/length, a 50-unit path at worldSpeed
         // 0.02 gives 0.0004 per time unit and repeats every 2500 units.
         float progress = positiveModulo(time * mote.speed + mote.phase, 1.0F);
         // Centered on the direction point, so the path runs from −length/2 to +length/2 along
         // right, bowed up by up to curve at the middle.
         float along = (progress - 0.5F) * mote.length;
         float curve = (float)Math.sin(progress * Math.PI) * mote.curve;
         Vector3f base = new Vector3f(direction).mul(mote.distance).fma(along, basis.right).fma(curve, basis.up);
         // The mote fades in over the first 18% of its path and out over the last 22%, hiding the
         // jump when progress wraps.
         float endpointFade = smoothStep(0.0F, 0.18F, progress) * (1.0F - smoothStep(0.78F, 1.0F, progress));

         // Tail copies sit 0, 0.14 and 0.28 units behind along right and dip slightly toward the
         // path's curve.
         for (int trail = 0; trail < 3; trail++) {
            float back = trail * 0.14F;
            Vector3f point = new Vector3f(base)
               .fma(-back, basis.right)
               .fma(-((float)Math.sin(progress * Math.PI)) * back * 0.18F, basis.up);
            // Alpha factors 1, 0.71 and 0.42; the head is a glowing star while the trailing copies
            // are plain sprites at 0.95 and 0.78 of mote size.
            float trailAlpha = mote.alpha * endpointFade * (1.0F - trail * 0.29F);
            if (trail == 0) {
               addGlowingStar(buffer, matrix, point, basis.right, basis.up, mote.size * 1.22F, 0.48F, 0.66F, 0.9F, trailAlpha * 1.45F);
            } else {
               addBillboard(buffer, matrix, point, basis.right, basis.up, mote.size * (1.12F - trail * 0.17F), 0.48F, 0.66F, 0.9F, trailAlpha * 1.28F);
            }
         }
      }

      drawIfNotEmpty(buffer);
   }

   /**
    * Turns both axes of a basis by an angle within their own plane: rotation π/2 maps right to up
    * and up to −right, keeping them perpendicular.
    */
   private static CosmicVoidDynamicVfxRenderer.Basis rotateBasis(CosmicVoidDynamicVfxRenderer.Basis basis, float rotation) {
      float cos = (float)Math.cos(rotation);
      float sin = (float)Math.sin(rotation);
      return new CosmicVoidDynamicVfxRenderer.Basis(
         new Vector3f(basis.right).mul(cos).fma(sin, basis.up),
         new Vector3f(basis.up).mul(cos).fma(-sin, basis.right)
      );
   }

   /**
    * Appends three position-color vertices, so the buffer must have been begun in TRIANGLES mode
    * with POSITION_COLOR.
    */
   private static void triangle(
      BufferBuilder buffer, Matrix4f matrix, Vector3f first, Vector3f second, Vector3f third, float red, float green, float blue, float alpha
   ) {
      buffer.addVertex(matrix, first.x, first.y, first.z).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, second.x, second.y, second.z).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, third.x, third.y, third.z).setColor(red, green, blue, alpha);
   }

   private static void addPlaneQuad(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float minRight,
      float minUp,
      float maxRight,
      float maxUp,
      float red,
      float green,
      float blue,
      float alpha
   ) {
      Vector3f lowerLeft = planePoint(center, basis, minRight, minUp);
      Vector3f lowerRight = planePoint(center, basis, maxRight, minUp);
      Vector3f upperRight = planePoint(center, basis, maxRight, maxUp);
      Vector3f upperLeft = planePoint(center, basis, minRight, maxUp);
      triangle(buffer, matrix, lowerLeft, lowerRight, upperRight, red, green, blue, alpha);
      triangle(buffer, matrix, lowerLeft, upperRight, upperLeft, red, green, blue, alpha);
   }

   private static void addBrokenEllipse(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float horizontalRadius,
      float verticalRadius,
      float rotation,
      float red,
      float green,
      float blue,
      float alpha,
      int segments,
      int gapEvery
   ) {
      float cos = (float)Math.cos(rotation);
      float sin = (float)Math.sin(rotation);
      Vector3f right = new Vector3f(basis.right).mul(cos).fma(sin, basis.up);
      Vector3f up = new Vector3f(basis.up).mul(cos).fma(-sin, basis.right);
      CosmicVoidDynamicVfxRenderer.Basis rotated = new CosmicVoidDynamicVfxRenderer.Basis(right, up);

      for (int segment = 0; segment < segments; segment++) {
         if ((segment + 2) % gapEvery != 0) {
            float a0 = segment * TAU / segments;
            float a1 = (segment + 1) * TAU / segments;
            line(
               buffer,
               matrix,
               planePoint(center, rotated, (float)Math.cos(a0) * horizontalRadius, (float)Math.sin(a0) * verticalRadius),
               planePoint(center, rotated, (float)Math.cos(a1) * horizontalRadius, (float)Math.sin(a1) * verticalRadius),
               red,
               green,
               blue,
               alpha
            );
         }
      }
   }

   /**
    * Emits two triangles of a thin shard in local space around the origin, so callers translate
    * and spin the matrix first. Darker tints on some vertices give a shaded look without lighting.
    */
   private static void addShard(BufferBuilder buffer, Matrix4f matrix, float size, float red, float green, float blue, float alpha) {
      buffer.addVertex(matrix, -size * 0.74F, -size * 0.22F, 0.0F).setColor(red * 0.66F, green * 0.66F, blue * 0.72F, alpha);
      buffer.addVertex(matrix, size * 0.86F, 0.0F, 0.0F).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, -size * 0.31F, size * 0.3F, size * 0.18F).setColor(red * 0.82F, green * 0.82F, blue, alpha);
      buffer.addVertex(matrix, -size * 0.54F, 0.0F, -size * 0.13F).setColor(red * 0.58F, green * 0.58F, blue * 0.68F, alpha);
      buffer.addVertex(matrix, size * 0.7F, size * 0.13F, 0.0F).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, -size * 0.17F, -size * 0.34F, size * 0.19F).setColor(red * 0.76F, green * 0.76F, blue * 0.94F, alpha);
   }

   private static void addRock(BufferBuilder buffer, Matrix4f matrix, float size, float red, float green, float blue, float alpha) {
      Vector3f top = new Vector3f(0.08F, 0.73F, -0.05F).mul(size);
      Vector3f bottom = new Vector3f(-0.1F, -0.62F, 0.08F).mul(size);
      Vector3f left = new Vector3f(-0.91F, -0.05F, 0.02F).mul(size);
      Vector3f right = new Vector3f(0.79F, 0.09F, -0.04F).mul(size);
      Vector3f front = new Vector3f(0.02F, 0.04F, 0.68F).mul(size);
      Vector3f back = new Vector3f(-0.04F, -0.07F, -0.57F).mul(size);
      rockFace(buffer, matrix, top, front, right, red * 1.16F, green * 1.18F, blue * 1.24F, alpha);
      rockFace(buffer, matrix, top, left, front, red * 0.98F, green, blue * 1.08F, alpha);
      rockFace(buffer, matrix, top, back, left, red * 0.73F, green * 0.75F, blue * 0.84F, alpha);
      rockFace(buffer, matrix, top, right, back, red * 0.83F, green * 0.85F, blue * 0.92F, alpha);
      rockFace(buffer, matrix, bottom, right, front, red * 0.7F, green * 0.72F, blue * 0.79F, alpha);
      rockFace(buffer, matrix, bottom, front, left, red * 0.62F, green * 0.64F, blue * 0.72F, alpha);
      rockFace(buffer, matrix, bottom, left, back, red * 0.42F, green * 0.44F, blue * 0.52F, alpha);
      rockFace(buffer, matrix, bottom, back, right, red * 0.5F, green * 0.52F, blue * 0.6F, alpha);
   }

   private static void rockFace(BufferBuilder buffer, Matrix4f matrix, Vector3f first, Vector3f second, Vector3f third, float red, float green, float blue, float alpha) {
      triangle(buffer, matrix, first, second, third, Math.min(1.0F, red), Math.min(1.0F, green), Math.min(1.0F, blue), alpha);
   }

   /**
    * Square billboard: equal half width and half height.
    */
   private static void addBillboard(BufferBuilder buffer, Matrix4f matrix, Vector3f center, Vector3f right, Vector3f up, float size, float red, float green, float blue, float alpha) {
      addBillboardRect(buffer, matrix, center, right, up, size, size, red, green, blue, alpha);
   }

   /**
    * Chooses the custom bloom shader when available, otherwise the vanilla textured shader with
    * the glow sprite; blending is left to the caller.
    */
   private static void selectBloomShader() {
      if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.bloomShader() != null) {
         RenderSystem.setShader(CosmicVoidSkyShaders::bloomShader);
      } else {
         RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
         CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
      }
   }

   // Fallback disc mesh with sphere-mapped UVs, used when no custom core shader is available.
   private static void addCompatibleSphere(
      BufferBuilder buffer, Matrix4f matrix, Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, float halfSize, float red, float green, float blue, float alpha
   ) {
      // Rings step the normalized disc radius in eighths; the first ring is a fan from the center,
      // each further ring is an annulus split into two triangles per segment.
      for (int ring = 1; ring <= COMPATIBILITY_SPHERE_RINGS; ring++) {
         float innerRadius = (ring - 1) / (float) COMPATIBILITY_SPHERE_RINGS;
         float outerRadius = ring / (float) COMPATIBILITY_SPHERE_RINGS;

         for (int segment = 0; segment < COMPATIBILITY_SPHERE_SEGMENTS; segment++) {
            float angle0 = segment * TAU / COMPATIBILITY_SPHERE_SEGMENTS;
            float angle1 = (segment + 1) * TAU / COMPATIBILITY_SPHERE_SEGMENTS;
            if (ring == 1) {
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, 0.0F, 0.0F, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle0, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
            } else {
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle0, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle0, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle0, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
               addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle1, red, green, blue, alpha);
            }
         }
      }
   }

   /**
    * Places a vertex on a flat disc of radius 0.94 × halfSize and gives it texture coordinates as
    * if it lay on the front hemisphere of a sphere whose normal is (radius·cos, radius·sin, √(1 −
    * radius²)).
    */
   private static void addCompatibleSphereVertex(
      BufferBuilder buffer,
      Matrix4f matrix,
      Vector3f center,
      CosmicVoidDynamicVfxRenderer.Basis basis,
      float halfSize,
      float radius,
      float angle,
      float red,
      float green,
      float blue,
      float alpha
   ) {
      float normalX = radius * (float)Math.cos(angle);
      float normalY = radius * (float)Math.sin(angle);
      // The clamp keeps the square root defined when rounding pushes radius slightly above 1.
      float normalZ = (float)Math.sqrt(Math.max(0.0F, 1.0F - radius * radius));
      float bodyRadius = halfSize * 0.94F;
      Vector3f point = new Vector3f(center).fma(normalX * bodyRadius, basis.right).fma(normalY * bodyRadius, basis.up);
      // normalZ is never negative, so atan2 stays in [0, π] and u in [0.5, 1]: the center gives u
      // 0.75, radius 0.5 at angle 0 gives 0.5 + (π/3)/2π ≈ 0.667, and the rim at angle 0 gives
      // 0.5.
      float u = 0.5F + (float)Math.atan2(normalZ, normalX) / TAU;
      // v follows latitude: the top of the rim (angle π/2, radius 1) gives 0, the center row 0.5
      // and the bottom 1.
      float v = 0.5F - (float)Math.asin(normalY) / (float) Math.PI;
      buffer.addVertex(matrix, point.x, point.y, point.z).setUv(u, v).setColor(red, green, blue, alpha);
   }

   /**
    * Appends four vertices in lower-left, lower-right, upper-right, upper-left order with u
    * running along right and v = 0 at the top edge, for a QUADS buffer with POSITION_TEX_COLOR.
    */
   private static void addBillboardRect(
      BufferBuilder buffer, Matrix4f matrix, Vector3f center, Vector3f right, Vector3f up, float halfWidth, float halfHeight, float red, float green, float blue, float alpha
   ) {
      Vector3f lowerLeft = new Vector3f(center).fma(-halfWidth, right).fma(-halfHeight, up);
      Vector3f lowerRight = new Vector3f(center).fma(halfWidth, right).fma(-halfHeight, up);
      Vector3f upperRight = new Vector3f(center).fma(halfWidth, right).fma(halfHeight, up);
      Vector3f upperLeft = new Vector3f(center).fma(-halfWidth, right).fma(halfHeight, up);
      buffer.addVertex(matrix, lowerLeft.x, lowerLeft.y, lowerLeft.z).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, lowerRight.x, lowerRight.y, lowerRight.z).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, upperRight.x, upperRight.y, upperRight.z).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, upperLeft.x, upperLeft.y, upperLeft.z).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
   }

   /**
    * Every call site passes a QUADS buffer with POSITION_TEX_COLOR and an additive glow setup, and
    * the ribbon geometry itself comes from CosmicTrailGeometry.
    */
   private static void addTrailRibbon(
      BufferBuilder buffer, Matrix4f matrix, Vector3f tail, Vector3f head, float halfWidth, float red, float green, float blue, float alpha
   ) {
      CosmicTrailGeometry.addCurvedRibbon(buffer, matrix, tail, head, halfWidth, red, green, blue, alpha);
   }

   /**
    * Three stacked sprites: a dim tinted halo at 3.8 × size, the colored body at 1.96 × size and a
    * near-white core at 0.56 × size. With alpha 0.4 their alphas are 0.172, 0.328 and 0.88, the
    * core capped at 1.
    */
   private static void addGlowingStar(
      BufferBuilder buffer, Matrix4f matrix, Vector3f center, Vector3f right, Vector3f up, float size, float red, float green, float blue, float alpha
   ) {
      addBillboard(buffer, matrix, center, right, up, size * 3.8F, red * 0.68F, green * 0.75F, blue, alpha * 0.43F);
      addBillboard(buffer, matrix, center, right, up, size * 1.96F, red, green, blue, alpha * 0.82F);
      addBillboard(buffer, matrix, center, right, up, size * 0.56F, 1.0F, 0.99F, 1.0F, Math.min(1.0F, alpha * 2.2F));
   }

   private static void line(BufferBuilder buffer, Matrix4f matrix, Vector3f start, Vector3f end, float red, float green, float blue, float alpha) {
      buffer.addVertex(matrix, start.x, start.y, start.z).setColor(red, green, blue, alpha);
      buffer.addVertex(matrix, end.x, end.y, end.z).setColor(red, green, blue, alpha);
   }

   /**
    * Tesselator hands out one shared builder, so each begin in this class is followed by this call
    * before the next begin; build returns null when no vertices were added, for example when every
    * star cluster was faded out.
    */
   private static void drawIfNotEmpty(BufferBuilder buffer) {
      MeshData mesh = buffer.build();
      if (mesh != null) {
         BufferUploader.drawWithShader(mesh);
      }
   }

   /**
    * Point offset from the center along the two basis axes by plain distances.
    */
   private static Vector3f planePoint(Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis, float right, float up) {
      return new Vector3f(center).fma(right, basis.right).fma(up, basis.up);
   }

   /**
    * Builds two unit axes perpendicular to the direction for billboards facing the origin. Near
    * the poles, where |y| > 0.88, it crosses with X instead of Y so the cross product does not
    * shrink toward zero. Example: direction (1, 0, 0) gives right (0, 0, 1) and up (0, 1, 0);
    * direction (0, 1, 0) gives right (0, 0, −1) and up (1, 0, 0).
    */
   private static CosmicVoidDynamicVfxRenderer.Basis basis(Vector3f direction) {
      Vector3f reference = Math.abs(direction.y) > 0.88F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
      Vector3f right = direction.cross(reference, new Vector3f()).normalize();
      Vector3f up = right.cross(direction, new Vector3f()).normalize();
      return new CosmicVoidDynamicVfxRenderer.Basis(right, up);
   }

   /**
    * Clamped cubic ease: smoothStep(0.8, 1.0, 0.9) gives x = 0.5 and 0.5; values before edge0 give
    * 0 and past edge1 give 1.
    */
   private static float smoothStep(float edge0, float edge1, float value) {
      float x = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
      return x * x * (3.0F - 2.0F * x);
   }

   /**
    * Java's float remainder keeps the sign of the dividend, so negative inputs are shifted up: -5
    * with modulus 1800 becomes 1795.
    */
   private static float positiveModulo(float value, float modulus) {
      float result = value % modulus;
      return result < 0.0F ? result + modulus : result;
   }

   /**
    * Deterministic hash from a float to [0,1) using the fractional part of a large-scaled sine;
    * equal seeds always give equal results, which keeps each comet and silhouette event stable
    * across frames.
    */
   private static float pseudoRandom(float seed) {
      double value = Math.sin(seed * 12.9898 + 78.233) * 43758.5453;
      return (float)(value - Math.floor(value));
   }

   /**
    * Builds four nebula sheets spread around the sky with tinted colors and random size, distance,
    * alpha and motion drawn from a fixed seed.
    */
   private static List<CosmicVoidDynamicVfxRenderer.NebulaSheet> createNebulaSheets() {
      Random random = new Random(5639987042470413644L);
      List<CosmicVoidDynamicVfxRenderer.NebulaSheet> sheets = new ArrayList<>();
      float[][] colors = new float[][]{{0.17F, 0.22F, 0.38F}, {0.25F, 0.14F, 0.34F}, {0.12F, 0.27F, 0.32F}, {0.28F, 0.22F, 0.3F}};

      for (int index = 0; index < 4; index++) {
         // Base yaws step by 1.47 radians from 0.42 with up to 0.24 of jitter, keeping the four
         // sheets in separate parts of the sky; pitch stays within ±0.52.
         Vector3f direction = direction(0.42F + index * 1.47F + random.nextFloat() * 0.24F, -0.52F + random.nextFloat() * 1.04F);
         sheets.add(
            new CosmicVoidDynamicVfxRenderer.NebulaSheet(
               direction.x,
               direction.y,
               direction.z,
               126.0F + random.nextFloat() * 54.0F,
               42.0F + random.nextFloat() * 24.0F,
               17.0F + random.nextFloat() * 15.0F,
               0.018F + random.nextFloat() * 0.036F,
               (random.nextFloat() - 0.5F) * 1.8E-5F,
               1.8E-5F + random.nextFloat() * 2.7E-5F,
               1.8F + random.nextFloat() * 2.4F,
               colors[index][0],
               colors[index][1],
               colors[index][2],
               random.nextFloat() * TAU
            )
         );
      }

      // Returned as an unmodifiable copy, so the static list cannot be changed after class load.
      return List.copyOf(sheets);
   }

   /**
    * Arguments after the texture are yaw, pitch, distance, half size, view-plane rotation, texture
    * phase, spin speed, edge glow and emissive; ringed entries add ring texture, inner and outer
    * scale, flatten, ring rotation and ring alpha.
    */
   private static List<CosmicVoidDynamicVfxRenderer.DistantPlanet> createDistantPlanets() {
      return List.of(
         distantPlanet(MERCURY, 5.207F, 0.1F, 220.0F, 2.04F, -0.12F, 0.11F, 0.72F, 0.16F, 0.02F),
         distantPlanet(VENUS, 4.92F, -0.05F, 220.0F, 2.94F, 0.16F, 0.34F, 0.22F, 0.34F, 0.03F),
         distantPlanet(MOON, 4.665F, 0.045F, 220.0F, 1.78F, -0.24F, 0.57F, 0.62F, 0.16F, 0.01F),
         distantPlanet(MARS, 4.414F, 0.03F, 220.0F, 2.33F, 0.09F, 0.72F, 0.67F, 0.22F, 0.02F),
         distantPlanet(JUPITER, 3.223F, -0.02F, 220.0F, 7.82F, -0.08F, 0.28F, 0.88F, 0.3F, 0.03F),
         ringedPlanet(SATURN, SATURN_RING, 2.522F, 0.04F, 220.0F, 7.27F, 0.13F, 0.44F, 0.75F, 0.24F, 0.03F, 1.13F, 2.36F, 0.3F, -0.19F, 0.92F),
         ringedPlanet(URANUS, URANUS_RING, 1.661F, -0.01F, 220.0F, 5.21F, -0.31F, 0.83F, 0.4F, 0.4F, 0.03F, 1.24F, 2.06F, 0.22F, 0.72F, 0.82F),
         distantPlanet(NEPTUNE, 1.09F, 0.03F, 220.0F, 5.15F, 0.21F, 0.66F, 0.56F, 0.48F, 0.03F),
         distantPlanet(SUN, 5.92F, -0.04F, 220.0F, 19.61F, -0.06F, 0.91F, 0.93F, 1.0F, 1.0F)
      );
   }

   /**
    * Builds a planet without a ring: ringTexture is null and every ring value is 0, which makes
    * renderDistantPlanets skip both ring halves. texturePhase also sets the drift: for 0.11 the
    * drift speed is 4.22e-6, the radius 0.3075 and the phase 0.11 × 2π ≈ 0.69.
    */
   private static CosmicVoidDynamicVfxRenderer.DistantPlanet distantPlanet(
      ResourceLocation texture,
      float yaw,
      float pitch,
      float distance,
      float halfSize,
      float rotation,
      float texturePhase,
      float rotationSpeed,
      float edgeGlow,
      float emissive
   ) {
      Vector3f direction = direction(yaw, pitch);
      return new CosmicVoidDynamicVfxRenderer.DistantPlanet(
         direction.x,
         direction.y,
         direction.z,
         distance,
         halfSize,
         rotation,
         4.0E-6F + texturePhase * 2.0E-6F,
         0.28F + texturePhase * 0.25F,
         texturePhase * TAU,
         texture,
         null,
         texturePhase,
         rotationSpeed,
         edgeGlow,
         emissive,
         0.0F,
         0.0F,
         0.0F,
         0.0F,
         0.0F
      );
   }

   /**
    * Same derivation as distantPlanet, with the ring texture and ring shape values stored as
    * given.
    */
   private static CosmicVoidDynamicVfxRenderer.DistantPlanet ringedPlanet(
      ResourceLocation texture,
      ResourceLocation ringTexture,
      float yaw,
      float pitch,
      float distance,
      float halfSize,
      float rotation,
      float texturePhase,
      float rotationSpeed,
      float edgeGlow,
      float emissive,
      float ringInnerScale,
      float ringOuterScale,
      float ringFlatten,
      float ringRotation,
      float ringAlpha
   ) {
      Vector3f direction = direction(yaw, pitch);
      return new CosmicVoidDynamicVfxRenderer.DistantPlanet(
         direction.x,
         direction.y,
         direction.z,
         distance,
         halfSize,
         rotation,
         4.0E-6F + texturePhase * 2.0E-6F,
         0.28F + texturePhase * 0.25F,
         texturePhase * TAU,
         texture,
         ringTexture,
         texturePhase,
         rotationSpeed,
         edgeGlow,
         emissive,
         ringInnerScale,
         ringOuterScale,
         ringFlatten,
         ringRotation,
         ringAlpha
      );
   }

   private static List<CosmicVoidDynamicVfxRenderer.DistantRelic> createDistantRelics() {
      Random random = new Random(5928228362049179465L);
      List<CosmicVoidDynamicVfxRenderer.DistantRelic> relics = new ArrayList<>();
      float[][] colors = new float[][]{
         {0.56F, 0.61F, 0.78F}, {0.43F, 0.25F, 0.7F}, {0.54F, 0.45F, 0.3F}, {0.3F, 0.25F, 0.45F}, {0.69F, 0.52F, 0.25F}
      };

      for (int kind = 0; kind < 5; kind++) {
         Vector3f direction = direction(0.78F + kind * 1.13F + random.nextFloat() * 0.3F, -0.58F + random.nextFloat() * 1.16F);
         relics.add(
            new CosmicVoidDynamicVfxRenderer.DistantRelic(
               direction.x,
               direction.y,
               direction.z,
               148.0F + random.nextFloat() * 96.0F,
               6.2F + random.nextFloat() * 7.4F,
               0.46F + random.nextFloat() * 0.22F,
               (random.nextFloat() - 0.5F) * 3.4E-5F,
               1.8E-5F + random.nextFloat() * 3.2E-5F,
               0.55F + random.nextFloat() * 1.25F,
               colors[kind][0],
               colors[kind][1],
               colors[kind][2],
               random.nextFloat() * TAU,
               kind
            )
         );
      }

      return List.copyOf(relics);
   }

   private static List<CosmicVoidDynamicVfxRenderer.PlanetAsteroid> createPlanetAsteroids() {
      Random random = new Random(4707198692242704708L);
      List<CosmicVoidDynamicVfxRenderer.PlanetAsteroid> asteroids = new ArrayList<>();

      for (int index = 0; index < 104; index++) {
         float radius = 36.0F + random.nextFloat() * 25.0F;
         float size = 0.22F + (float)Math.pow(random.nextFloat(), 2.15) * 2.55F;
         if (index % 31 == 0) {
            size += 2.7F + random.nextFloat() * 2.2F;
         }

         float warmth = random.nextFloat();
         asteroids.add(
            new CosmicVoidDynamicVfxRenderer.PlanetAsteroid(
               random.nextFloat() * TAU,
               radius,
               (random.nextFloat() - 0.5F) * (2.2F + radius * 0.035F),
               (random.nextFloat() - 0.5F) * 2.6F,
               size,
               4.0E-5F + random.nextFloat() * 5.0E-5F,
               (random.nextFloat() - 0.5F) * 0.0017F,
               (random.nextFloat() - 0.5F) * 0.0019F,
               (random.nextFloat() - 0.5F) * 0.0015F,
               0.18F + warmth * 0.1F,
               0.19F + warmth * 0.08F,
               0.23F + warmth * 0.07F,
               0.72F + random.nextFloat() * 0.25F,
               random.nextFloat() * TAU
            )
         );
      }

      return List.copyOf(asteroids);
   }

   /**
    * Builds nine clusters, each a flattened disc of 10 to 18 small stars at distance 55 to 69 with
    * its own fade and drift timing.
    */
   private static List<CosmicVoidDynamicVfxRenderer.StarCluster> createStarClusters() {
      Random random = new Random(6004496024763913555L);
      List<CosmicVoidDynamicVfxRenderer.StarCluster> clusters = new ArrayList<>();

      for (int clusterIndex = 0; clusterIndex < 9; clusterIndex++) {
         float yaw = random.nextFloat() * TAU;
         float pitch = -0.7F + random.nextFloat() * 1.4F;
         Vector3f direction = direction(yaw, pitch);
         List<CosmicVoidDynamicVfxRenderer.ClusterStar> stars = new ArrayList<>();
         // nextInt(9) returns 0 to 8, so counts run from 10 to 18.
         int count = 10 + random.nextInt(9);

         for (int starIndex = 0; starIndex < count; starIndex++) {
            float angle = random.nextFloat() * TAU;
            // Taking the square root of a uniform value spreads stars evenly over the disc's area
            // instead of bunching them at its center; the vertical offset is then squashed to
            // 38–80%.
            float radius = (float)Math.sqrt(random.nextFloat()) * (1.3F + random.nextFloat() * 1.3F);
            stars.add(
               new CosmicVoidDynamicVfxRenderer.ClusterStar(
                  (float)Math.cos(angle) * radius,
                  (float)Math.sin(angle) * radius * (0.38F + random.nextFloat() * 0.42F),
                  0.04F + random.nextFloat() * 0.16F,
                  0.009F + random.nextFloat() * 0.018F,
                  random.nextFloat() * TAU
               )
            );
         }

         clusters.add(
            new CosmicVoidDynamicVfxRenderer.StarCluster(
               direction.x,
               direction.y,
               direction.z,
               55.0F + random.nextFloat() * 14.0F,
               0.26F + random.nextFloat() * 0.2F,
               0.0012F + random.nextFloat() * 0.0012F,
               0.001F + random.nextFloat() * 0.0008F,
               0.42F + random.nextFloat() * 0.62F,
               random.nextFloat() * TAU,
               List.copyOf(stars)
            )
         );
      }

      return List.copyOf(clusters);
   }

   /**
    * Builds 14 debris shards at distance 22 to 54 in random directions with random spin and drift.
    */
   private static List<CosmicVoidDynamicVfxRenderer.DebrisShard> createDebris() {
      Random random = new Random(6219270167973937746L);
      List<CosmicVoidDynamicVfxRenderer.DebrisShard> shards = new ArrayList<>();

      for (int index = 0; index < 14; index++) {
         float yaw = random.nextFloat() * TAU;
         float pitch = -0.82F + random.nextFloat() * 1.52F;
         Vector3f direction = direction(yaw, pitch);
         // Indices 0, 6 and 12 are pale: lighter color, higher alpha and a larger possible size
         // (up to 1.10 against 0.82).
         boolean pale = index % 6 == 0;
         shards.add(
            new CosmicVoidDynamicVfxRenderer.DebrisShard(
               direction.x,
               direction.y,
               direction.z,
               22.0F + random.nextFloat() * 32.0F,
               0.22F + random.nextFloat() * (pale ? 0.88F : 0.6F),
               0.21F + random.nextFloat() * 0.43F,
               3.5E-4F + random.nextFloat() * 7.5E-4F,
               8.0E-4F + random.nextFloat() * 0.0018F,
               (random.nextFloat() - 0.5F) * 0.002F,
               (random.nextFloat() - 0.5F) * 0.0017F,
               pale ? 0.48F : 0.16F,
               pale ? 0.47F : 0.1F,
               pale ? 0.58F : 0.25F,
               pale ? 0.4F : 0.34F,
               random.nextFloat() * TAU
            )
         );
      }

      return List.copyOf(shards);
   }

   /**
    * Builds 120 motes in 12 patches of 10; motes in a patch share a heading, so streaks travel in
    * loose groups.
    */
   private static List<CosmicVoidDynamicVfxRenderer.CurrentMote> createCurrentMotes() {
      Random random = new Random(4851874686865134675L);
      List<CosmicVoidDynamicVfxRenderer.CurrentMote> motes = new ArrayList<>();

      for (int patch = 0; patch < 12; patch++) {
         float patchYaw = random.nextFloat() * TAU;
         float patchPitch = -0.78F + random.nextFloat() * 1.46F;

         for (int index = 0; index < 10; index++) {
            // Each mote varies by at most ±0.095 in yaw and ±0.07 in pitch from its patch.
            Vector3f direction = direction(patchYaw + (random.nextFloat() - 0.5F) * 0.19F, patchPitch + (random.nextFloat() - 0.5F) * 0.14F);
            float length = 25.0F + random.nextFloat() * 80.0F;
            // Dividing by length makes every mote cover path distance at worldSpeed regardless of
            // path length, because progress is a fraction of the path.
            float worldSpeed = 0.005F + random.nextFloat() * 0.025F;
            motes.add(
               new CosmicVoidDynamicVfxRenderer.CurrentMote(
                  direction.x,
                  direction.y,
                  direction.z,
                  40.0F + random.nextFloat() * 210.0F,
                  length,
                  (random.nextFloat() - 0.5F) * 24.0F,
                  worldSpeed / length,
                  0.05F + random.nextFloat() * 0.25F,
                  0.15F + random.nextFloat() * 0.5F,
                  random.nextFloat()
               )
            );
         }
      }

      return List.copyOf(motes);
   }

   /**
    * Unit vector from yaw around Y and pitch above the horizon: yaw 0 and pitch 0 give (1, 0, 0),
    * and yaw π/2 gives (0, 0, 1).
    */
   private static Vector3f direction(float yaw, float pitch) {
      float cosPitch = (float)Math.cos(pitch);
      return new Vector3f(cosPitch * (float)Math.cos(yaw), (float)Math.sin(pitch), cosPitch * (float)Math.sin(yaw));
   }

   private static ResourceLocation environmentTexture(String name) {
      return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/environment/" + name + ".png");
   }

   /**
    * Holds mutable vectors; code here copies an axis with new Vector3f before changing it, so a
    * shared basis is never altered by another element.
    */
   private static record Basis(Vector3f right, Vector3f up) {
   }

   private static record ClusterStar(float offsetX, float offsetY, float size, float twinkleSpeed, float phase) {
   }

   /**
    * phase is a progress offset in [0,1), not an angle, and speed is the fraction of the path
    * covered per time unit.
    */
   private static record CurrentMote(float x, float y, float z, float distance, float length, float curve, float speed, float size, float alpha, float phase) {
   }

   private static record DebrisShard(
      float x, float y, float z, float distance, float size, float driftRadius, float driftSpeed, float spinX, float spinY, float spinZ, float red, float green, float blue, float alpha, float phase
   ) {
   }

   /**
    * A ringed entry fills the five ring values; for a ring-less one they are 0 and ringTexture is
    * null.
    */
   private static record DistantPlanet(
      float x,
      float y,
      float z,
      float distance,
      float halfSize,
      float rotation,
      float driftSpeed,
      float driftRadius,
      float phase,
      ResourceLocation texture,
      ResourceLocation ringTexture,
      float texturePhase,
      float rotationSpeed,
      float edgeGlow,
      float emissive,
      float ringInnerScale,
      float ringOuterScale,
      float ringFlatten,
      float ringRotation,
      float ringAlpha
   ) {
   }

   private static record DistantRelic(
      float x,
      float y,
      float z,
      float distance,
      float size,
      float alpha,
      float rotationSpeed,
      float driftSpeed,
      float driftRadius,
      float red,
      float green,
      float blue,
      float phase,
      int kind
   ) {
   }

   private static record NebulaSheet(
      float x,
      float y,
      float z,
      float distance,
      float halfWidth,
      float halfHeight,
      float alpha,
      float rotationSpeed,
      float driftSpeed,
      float driftRadius,
      float red,
      float green,
      float blue,
      float phase
   ) {
   }

   private static record PlanetAsteroid(
      float angle, float radius, float height, float depthOffset, float size, float orbitSpeed, float spinX, float spinY, float spinZ, float red, float green, float blue, float alpha, float phase
   ) {
   }

   /**
    * stars holds offsets in the cluster's own plane; the other values set where the cluster sits,
    * how bright it gets and how fast it fades and drifts.
    */
   private static record StarCluster(float x, float y, float z, float distance, float alpha, float fadeSpeed, float driftSpeed, float driftRadius, float phase, List<CosmicVoidDynamicVfxRenderer.ClusterStar> stars) {
   }

   /**
    * Center and basis of a cluster at one orbit angle, computed once and shared by all its stars
    * for that frame.
    */
   private static record StarClusterFrame(Vector3f center, CosmicVoidDynamicVfxRenderer.Basis basis) {
   }
}
