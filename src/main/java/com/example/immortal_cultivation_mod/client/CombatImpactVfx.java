/*
 * Spawns and draws short-lived client-side visual effects for combat feedback packets: hit
 * flashes, sparks, block arcs, shockwaves, ground dust, cracks and flying debris. accept() filters
 * each packet (loaded level, matching dimension, finite values, within 80 blocks of the player, a
 * per-tick admission cap and a duplicate check) and builds an Impact that samples the terrain once
 * by raycasting down. tick() drops impacts whose age has reached their lifetime, and render()
 * draws the nearest ones in two flushed batches, ground matter first and additive glow second. All
 * of this shares static state (IMPACTS, world, the admission counters and the per-frame quad
 * budget), and every entry point calls useLevel first so that state is reset whenever the client
 * level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CombatImpactVfx {
    /**
     * Hard cap on stored impacts; when it is reached, accept() evicts the oldest entry, which is
     * at the front because impacts are only appended.
     */
    private static final int MAX_IMPACTS = 48;
    /**
     * Per-frame quad budget shared by both meshes; render() resets renderedQuads at the start of
     * each frame, and every Mesh primitive checks it before emitting.
     */
    private static final int MAX_QUADS = 12_000;
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Level the stored impacts were sampled from, compared by identity in useLevel; Impact
     * construction and findFloor read it directly.
     */
    private static ClientLevel world;
    private static int renderedQuads;
    /**
     * Game tick the admission counter belongs to; Long.MIN_VALUE makes sure the first packet in a
     * level starts a fresh count.
     */
    private static long admittedTick = Long.MIN_VALUE;
    private static int admittedCount;

    /**
     * Render type for ground matter: position-colour quads with blending, a LEQUAL depth test so
     * terrain hides them, colour-only writes so they never occlude each other, and no culling so
     * flat ground quads show from either side.
     */
    private static final RenderType MATTER = RenderType.create("cultivation_impact_matter",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256 * 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(new RenderStateShard.TransparencyStateShard("impact_soft_alpha", () -> {
                        RenderSystem.enableBlend();
                        // Colour is ordinary alpha blending; for the alpha channel the source
                        // factor is ZERO and the destination factor ONE, so the target's existing
                        // alpha is left unchanged.
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                                GlStateManager.DestFactor.ONE);
                    }, () -> {
                        // Restores the default blend state so render types drawn afterwards are
                        // not affected.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setOutputState(FilamentVfx.WORLD_TARGET)
                    .createCompositeState(false));

    /**
     * Snapshot of one feedback event with its terrain samples precomputed, so no raycasts happen
     * per frame. Any sampled point may be null where no upward-facing surface was found, and the
     * draw code skips those.
     */
    private static final class Impact {
        final CombatFeedbackPayloads.Effect data;
        final long born;
        final CombatImpactShapes.Basis basis;
        final Vec3 floor;
        final Vec3[] dust;
        final List<Vec3[]> cracks;
        final Vec3[][] groundRings;
        final float targetWidth;
        final int groundColor;

        /**
         * Needs world to be set, so it is only built from accept() after useLevel succeeded;
         * quality (0 to 2) scales how many dust points and crack branches are sampled.
         */
        Impact(CombatFeedbackPayloads.Effect data, long born, int quality) {
            this.data = data;
            this.born = born;
            basis = CombatImpactShapes.basis(data.direction());
            Entity subject = world.getEntity(data.subjectId());
            // Width of the hit entity's box, capped at 2.0, with 0.6 used when the entity is not
            // known on this client; the shockwave rays start behind the target using this width.
            targetWidth = subject == null ? 0.6F : Math.min(2.0F, subject.getBbWidth());
            floor = findFloor(data.position(), 2.6D);
            // Samples the block just under the floor point, 0.08 down, because findFloor lifts its
            // result 0.018 above the surface; a missing floor or a zero map colour falls back to
            // the fixed default.
            int color = floor == null ? 0x827866 : world.getBlockState(BlockPos.containing(floor.add(0, -0.08, 0)))
                    .getMapColor(world, BlockPos.containing(floor.add(0, -0.08, 0))).col;
            groundColor = color == 0 ? 0x827866 : color;
            // Dust count is 3, 6 or 10 by quality and 0 without a floor, so the loop below never
            // calls floor.add on null.
            int count = floor == null ? 0 : quality == 0 ? 3 : quality == 1 ? 6 : 10;
            dust = new Vec3[count];
            cracks = new ArrayList<>();
            groundRings = floor != null && data.kind() == CombatFeedbackPayloads.Kind.LANDING
                    ? new Vec3[6][24] : new Vec3[0][];
            for (int i = 0; i < count; i++) {
                // Points are evenly spaced around the circle and jittered by up to 0.3 of a slot;
                // for example, count 6, i 2 and random 0.5 give 2π·2.15/6 ≈ 2.25 rad.
                double angle = Math.PI * 2.0D * (i + random(i) * 0.3D) / count;
                // The radius is 0.55 + 0.45·random of groundRadius; for a landing at intensity 0.5
                // (radius 2.7) and random 0.5, that is 2.7·0.775 ≈ 2.09.
                double radius = groundRadius() * (0.55D + random(i + 30) * 0.45D);
                // The probe starts 0.8 above floor height and reaches 2.0 down, so dust lands on
                // surfaces from about 0.88 above to 1.2 below the impact floor.
                dust[i] = findFloor(floor.add(Math.cos(angle) * radius, 0.8D, Math.sin(angle) * radius), 2.0D);
            }
            // Cracks are only built for landings or for hits with intensity 0.8 or more, with 2, 4
            // or 6 branches by quality.
            if (floor != null && (data.kind() == CombatFeedbackPayloads.Kind.LANDING || data.intensity() >= 0.8F))
                for (int i = 0, branches = quality == 0 ? 2 : quality == 1 ? 4 : 6; i < branches; i++) {
                    double angle = (Math.PI * 2.0D * i / branches) + random(i + 80) * 0.55D;
                    Vec3[] path = new Vec3[4];
                    path[0] = floor;
                    // Each branch has four points starting at the floor; point j lies at j/4.5 of
                    // groundRadius, so the tip reaches two thirds of it, and each step turns by
                    // (random − 0.5)·0.48 radians.
                    for (int j = 1; j < path.length; j++) {
                        double turn = angle + (random(i * 7 + j + 140) - 0.5D) * 0.48D;
                        double reach = groundRadius() * j / 4.5D;
                        path[j] = findFloor(floor.add(Math.cos(turn) * reach, 0.65D, Math.sin(turn) * reach), 1.7D);
                    }
                    cracks.add(path);
                }
            // Landing rings: six rings of 24 points each, with radii evenly spaced from 0.12 to
            // 0.12 + groundRadius; at intensity 0.5 ring 2 has radius 0.12 + 2.7·2/5 = 1.2.
            // groundRing interpolates between these at draw time.
            for (int ring = 0; ring < groundRings.length; ring++) {
                double radius = 0.12D + groundRadius() * ring / (groundRings.length - 1.0D);
                for (int segment = 0; segment < 24; segment++) {
                    double angle = Math.PI * 2.0D * segment / 24.0D;
                    groundRings[ring][segment] = findFloor(floor.add(Math.cos(angle) * radius, 0.25D,
                            Math.sin(angle) * radius), 0.65D);
                }
            }
        }

        /**
         * Deterministic in the packet seed and index, so the same impact looks the same every
         * frame; each effect uses its own index offset (30, 80, 140, 210 and so on) so their
         * variations differ.
         */
        double random(int index) {
            return CombatImpactShapes.variation(data.seed(), index);
        }

        /**
         * Spread on the ground: dashes use 0.65 + 0.8·intensity, landings 0.7 + 4·intensity (2.7
         * at 0.5), and other kinds 1.1 + 3.1·intensity from 0.45 upward (2.96 at 0.6), else a
         * fixed 0.45.
         */
        double groundRadius() {
            return switch (data.kind()) {
                case DASH_START, DASH_STOP -> 0.65D + data.intensity() * 0.8D;
                case LANDING -> 0.7D + data.intensity() * 4.0D;
                default -> data.intensity() >= 0.45F ? 1.1D + data.intensity() * 3.1D : 0.45D;
            };
        }

        /**
         * Lifetime in game ticks: 10 for BLOCK, 14 for dashes, otherwise 34, 22 or 12 by the 0.8
         * and 0.45 intensity thresholds; tick() expires impacts by it and both draw methods refuse
         * to draw past it.
         */
        int lifetime() {
            return data.kind() == CombatFeedbackPayloads.Kind.BLOCK ? 10
                    : data.kind() == CombatFeedbackPayloads.Kind.DASH_START
                    || data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP
                    ? 14 : data.intensity() >= 0.8F ? 34 : data.intensity() >= 0.45F ? 22 : 12;
        }
    }

    private CombatImpactVfx() {
    }

    /**
     * On any change of level, including to null, drops every impact and counter because they were
     * sampled from the old level; returns whether a level is present.
     */
    private static boolean useLevel(ClientLevel level) {
        if (world != level) {
            IMPACTS.clear();
            world = level;
            admittedTick = Long.MIN_VALUE;
            admittedCount = 0;
            renderedQuads = 0;
        }
        return level != null;
    }

    /**
     * Packets are ignored for another dimension, for non-finite position, direction or intensity,
     * when there is no player, or beyond 80 blocks (compared squared as 6400).
     */
    public static void accept(CombatFeedbackPayloads.Effect packet) {
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || !world.dimension().location().equals(packet.dimension())
                || !CombatImpactShapes.finite(packet.position()) || !CombatImpactShapes.finite(packet.direction())
                || !Float.isFinite(packet.intensity())
                || mc.player == null || packet.position().distanceToSqr(mc.player.position()) > 80.0D * 80.0D)
            return;
        long now = world.getGameTime();
        // The admission count restarts each new game tick.
        if (admittedTick != now) {
            admittedTick = now;
            admittedCount = 0;
        }
        int quality = quality();
        // At most 3, 6 or 10 impacts are admitted per tick, by particle setting.
        if (admittedCount >= (quality == 0 ? 3 : quality == 1 ? 6 : 10)) return;
        // Drops a repeat of the same subject and kind born less than 2 ticks ago within 0.5 blocks
        // (0.25 squared).
        for (Impact old : IMPACTS)
            if (now - old.born < 2L && old.data.subjectId() == packet.subjectId() && old.data.kind() == packet.kind()
                    && old.data.position().distanceToSqr(packet.position()) < 0.25D) return;
        if (IMPACTS.size() >= MAX_IMPACTS) IMPACTS.removeFirst();
        IMPACTS.add(new Impact(packet, now, quality));
        admittedCount++;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || mc.isPaused()) return;
        long now = world.getGameTime();
        IMPACTS.removeIf(impact -> now - impact.born >= impact.lifetime());
    }

    /**
     * Read-only counters: stored impacts, and quads emitted in the last rendered frame.
     */
    public static int activeCount() {
        return IMPACTS.size();
    }

    public static int renderedQuads() {
        return renderedQuads;
    }

    /**
     * Maps the particle option to 0 for MINIMAL, 1 for DECREASED and 2 otherwise.
     */
    private static int quality() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        return status == ParticleStatus.MINIMAL ? 0 : status == ParticleStatus.DECREASED ? 1 : 2;
    }

    /**
     * Returns null when the chunk at the point is not loaded or the downward ray does not hit the
     * top face of a block. The ray starts 0.08 above the point, ignores fluids and collides with
     * block collision shapes; a hit is lifted 0.018 so quads sit just above the surface.
     */
    private static Vec3 findFloor(Vec3 point, double reach) {
        if (!world.hasChunkAt(BlockPos.containing(point))) return null;
        BlockHitResult hit = world.clip(new ClipContext(point.add(0, 0.08, 0), point.add(0, -reach, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getStepY() > 0
                ? hit.getLocation().add(0, 0.018, 0) : null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderPackCompatibility.isRenderingShadowPass())
            return;
        renderedQuads = 0;
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || IMPACTS.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        // Fractional game time so animations advance smoothly between ticks.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int quality = quality();
        int limit = quality == 0 ? 6 : quality == 1 ? 12 : 20;
        // Keeps impacts within 64 blocks of the camera, nearest first, limited to 6, 12 or 20 by
        // quality.
        List<Impact> visible = IMPACTS.stream().filter(impact -> impact.data.position().distanceToSqr(camera) < 64.0D * 64.0D)
                .sorted(Comparator.comparingDouble(impact -> impact.data.position().distanceToSqr(camera))).limit(limit).toList();
        // Camera-aligned axes used by halos to face the viewer.
        Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()));
        Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(event.getCamera().rotation()));
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        Mesh matter = new Mesh(buffers.getBuffer(MATTER), matrix, camera, right, up);
        // Matter is drawn farthest first, walking the nearest-first list backwards, and flushed
        // before the glow batch so the glow draws over it.
        for (int i = visible.size() - 1; i >= 0; i--) drawMatter(visible.get(i), now - visible.get(i).born, matter, quality);
        buffers.endBatch(MATTER);
        Mesh glow = new Mesh(buffers.getBuffer(FilamentVfx.TYPE), matrix, camera, right, up);
        for (Impact impact : visible) drawGlow(impact, now - impact.born, glow, quality);
        buffers.endBatch(FilamentVfx.TYPE);
    }

    /**
     * Dashes draw no glow, and landings only their ground shockwave ring. Other kinds draw a brief
     * flash, sparks, then either the block arc and weapon streaks or a slash followed, for strong
     * hits or shield breaks, by a shockwave and falling sparks.
     */
    private static void drawGlow(Impact hit, double age, Mesh mesh, int quality) {
        if (age < 0 || age >= hit.lifetime()) return;
        var data = hit.data;
        float strength = data.intensity();
        Vec3 center = data.position();
        boolean block = data.kind() == CombatFeedbackPayloads.Kind.BLOCK;
        if (data.kind() == CombatFeedbackPayloads.Kind.DASH_START || data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP)
            return;
        if (data.kind() == CombatFeedbackPayloads.Kind.LANDING) {
            // elapsed gives the age within a stage; a negative value is treated as not started
            // yet.
            double shockAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.SHOCKWAVE, strength, age);
            if (hit.floor != null && shockAge >= 0 && shockAge < 10)
                groundRing(hit, mesh, 0.12D + hit.groundRadius() * ease(shockAge / 10.0D), 0.055D + strength * 0.025D,
                        (float) (1.0D - shockAge / 10.0D) * 0.24F);
            return;
        }
        int color = color(data.injuryFlags(), block);
        // White flash for the first 1.6 ticks, its alpha falling from 0.78 to zero.
        if (age < 1.6D) mesh.halo(center, block ? 0.26D : 0.1D + strength * 0.27D,
                0xFFF5D5, (float) (1.0D - age / 1.6D) * 0.78F);
        double sparkLife = block ? 7.0D : 5.0D;
        if (age < sparkLife) {
            // Sparks: 2 at minimal quality, 7 for blocks, otherwise 3 + round(4·strength), for
            // example 5 at strength 0.6.
            int count = quality == 0 ? 2 : block ? 7 : 3 + Math.round(strength * 4.0F);
            for (int i = 0; i < count; i++) {
                double angle = hit.random(i + 210) * Math.PI * 2.0D;
                Vec3 sideways = hit.basis.right().scale(Math.cos(angle)).add(hit.basis.up().scale(Math.sin(angle)));
                Vec3 trajectory = sideways.scale(0.10D + hit.random(i + 240) * 0.10D)
                        .add(hit.basis.forward().scale(block ? -0.025D : 0.05D + strength * 0.05D));
                // The head starts 0.12 ticks along its path and drops 0.006·age² below the
                // straight line.
                Vec3 head = center.add(trajectory.scale(age + 0.12D)).add(0, -0.006D * age * age, 0);
                // The tail trails by 0.5 + strength velocity steps, so stronger hits give longer
                // streaks.
                Vec3 tail = head.subtract(trajectory.scale(0.50D + strength));
                mesh.line(tail, head, 0.014D, color, 0.65F * (float) (1.0D - age / sparkLife), 0);
            }
        }
        if (block) {
            // Half-ring from −π/2 to π/2 in the hit plane, widening by 0.052 per tick over 7
            // ticks.
            if (age < 7.0D) arc(mesh, center, hit.basis, 0.20D + age * 0.052D,
                    -Math.PI / 2.0D, Math.PI / 2.0D, 0.033D, 0xFFDB83,
                    (float) (1.0D - age / 7.0D) * 0.65F, quality == 0 ? 8 : 16);
            if (age < 4.0D) {
                // Diagonal streak across the centre, tilted 0.42 toward basis right, fading over 4
                // ticks.
                Vec3 weaponAxis = hit.basis.up().add(hit.basis.right().scale(0.42D)).normalize();
                mesh.line(center.subtract(weaponAxis.scale(0.30D)), center.add(weaponAxis.scale(0.30D)), 0.045D,
                        0xFFDF92, (float) (1.0D - age / 4.0D) * 0.35F, (float) (1.0D - age / 4.0D) * 0.1F);
                // Short recoil stroke moving back against basis forward by 0.035 per tick.
                Vec3 recoil = center.subtract(hit.basis.forward().scale(age * 0.035D));
                mesh.line(center, recoil.add(hit.basis.right().scale(0.035D)), 0.025D, color,
                        (float) (1.0D - age / 4.0D) * 0.45F, 0);
            }
            return;
        }
        if (age < 4.0D) {
            // Diagonal slash whose half-length is 0.15 + 0.35·strength, fading over 4 ticks.
            Vec3 slash = hit.basis.up().scale(0.82D).add(hit.basis.right().scale(0.58D));
            double length = 0.15D + strength * 0.35D;
            mesh.line(center.subtract(slash.scale(length)), center.add(slash.scale(length)),
                    0.018D + strength * 0.018D, color, (float) (1.0D - age / 4.0D) * 0.72F, 0);
        }
        // Shockwave, rays and falling energy need strength 0.45 or more, or a SHIELD_BREAK.
        if (strength < 0.45F && data.kind() != CombatFeedbackPayloads.Kind.SHIELD_BREAK) return;
        double shockAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.SHOCKWAVE, strength, age);
        if (shockAge >= 0 && shockAge < 12.0D) {
            // At strength 0.6 and shockAge 6, the radius is 0.2 + 2.5·ease(0.5) = 2.075.
            double radius = 0.20D + (1.0D + strength * 2.5D) * ease(shockAge / 12.0D);
            arc(mesh, center, hit.basis, radius, 0, Math.PI * 2.0D, 0.035D + strength * 0.04D,
                    color, (float) (1.0D - shockAge / 12.0D) * 0.58F, quality == 0 ? 16 : 32);
            if (shockAge < 6.0D)
                for (int i = 0, rays = quality == 0 ? 3 : 6; i < rays; i++) {
                    double angle = Math.PI * 2.0D * i / rays + hit.random(i + 300) * 0.25D;
                    Vec3 sideways = hit.basis.right().scale(Math.cos(angle)).add(hit.basis.up().scale(Math.sin(angle)));
                    // Rays start behind the target, offset by targetWidth, and stretch outward as
                    // they fan sideways over 6 ticks.
                    Vec3 tip = CombatImpactShapes.behind(center, hit.basis, hit.targetWidth,
                            0.3D + ease(shockAge / 6.0D) * (1.4D + strength)).add(sideways.scale(0.15D + shockAge * 0.08D));
                    mesh.line(CombatImpactShapes.behind(center, hit.basis, hit.targetWidth, 0), tip,
                            0.028D + strength * 0.025D, color, (float) (1.0D - shockAge / 6.0D) * 0.42F, 0);
                }
        }
        double fallingAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.FALLING_ENERGY, strength, age);
        // Only hits of 0.8 or more above minimal quality; each spark starts 1.3 + 0.8·random above
        // the centre and falls 0.055 per tick over 26 ticks.
        if (strength >= 0.8F && fallingAge >= 0 && fallingAge < 26.0D && quality > 0)
            for (int i = 0, count = quality == 1 ? 4 : 7; i < count; i++) {
                double angle = hit.random(i + 350) * Math.PI * 2.0D;
                double radius = 0.5D + hit.random(i + 370) * 1.6D;
                Vec3 spark = center.add(Math.cos(angle) * radius, 1.3D + hit.random(i + 390) * 0.8D
                        - fallingAge * 0.055D, Math.sin(angle) * radius);
                mesh.line(spark.add(0, 0.07D, 0), spark, 0.013D, color,
                        (float) (1.0D - fallingAge / 26.0D) * 0.48F, 0);
            }
    }

    /**
     * BLOCK draws no matter. Without a floor, only HIT draws small mid-air puffs; with a floor,
     * dust spreads, cracks grow and, for stronger non-dash hits, debris is thrown.
     */
    private static void drawMatter(Impact hit, double age, Mesh mesh, int quality) {
        if (age < 0 || age >= hit.lifetime() || hit.data.kind() == CombatFeedbackPayloads.Kind.BLOCK) return;
        float strength = hit.data.intensity();
        boolean dash = hit.data.kind() == CombatFeedbackPayloads.Kind.DASH_START
                || hit.data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP;
        if (hit.floor == null) {
            if (hit.data.kind() == CombatFeedbackPayloads.Kind.HIT && age < 6.0D)
                for (int i = 0; i < (quality == 0 ? 1 : 3); i++) {
                    Vec3 point = hit.data.position().add(hit.basis.right().scale((i - 1) * age * 0.023D))
                            .add(hit.basis.forward().scale(age * 0.016D)).add(0, age * 0.010D, 0);
                    mesh.halo(point, 0.07D + age * 0.012D, 0xB9AE96, (float) (1.0D - age / 6.0D) * 0.14F);
                }
            return;
        }
        // Dash dust starts at once; other kinds wait for the DUST stage.
        double dustAge = dash ? age : CombatImpactShapes.elapsed(CombatImpactShapes.Stage.DUST, strength, age);
        double dustLife = strength >= 0.8F ? 24.0D : dash ? 12.0D : 13.0D;
        if (dustAge >= 0 && dustAge < dustLife) {
            // Fades in over about 1.5 ticks, then out linearly; at dustAge 0 and dustLife 13 the
            // alpha is 0.25.
            float alpha = (float) (Math.min(1.0D, (dustAge + 0.5D) / 2.0D) * (1.0D - dustAge / dustLife));
            for (int i = 0; i < hit.dust.length; i++) {
                Vec3 ground = hit.dust[i];
                if (ground == null) continue;
                // Each puff travels from the floor centre to its sample over 5 ticks for dashes or
                // 9 otherwise, eased, while rising 0.014 per tick.
                double progress = ease(Math.min(1.0D, dustAge / (dash ? 5.0D : 9.0D)));
                Vec3 center = hit.floor.lerp(ground, progress).add(0, 0.07D + dustAge * 0.014D, 0);
                // Skips samples more than 0.65 above or below the floor so dust does not hang over
                // ledges.
                if (Math.abs(ground.y - hit.floor.y) <= 0.65D)
                    mesh.halo(center, (dash ? 0.16D : 0.10D + strength * 0.25D) + dustAge * 0.018D,
                            hit.groundColor, alpha * (strength >= 0.45F ? 0.24F : 0.18F));
            }
        }
        double crackAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.CRACK, strength, age);
        if (crackAge >= 0 && crackAge < 24.0D) {
            // Cracks fade only over the last 6 ticks of the impact's lifetime.
            float fade = (float) Math.min(1.0D, (hit.lifetime() - age) / 6.0D);
            for (Vec3[] branch : hit.cracks) {
                // Crack length is in segments: 0.4 at the start plus 1.5 per tick, up to 3. At
                // crackAge 1 it is 1.9, so segment 0 is whole, segment 1 is drawn to 90% and
                // segment 2 not at all.
                double length = Math.min(3.0D, crackAge * 1.5D + 0.4D);
                for (int i = 0; i < 3 && i < length; i++) {
                    Vec3 a = branch[i];
                    Vec3 b = branch[i + 1];
                    // Width narrows by 20% per segment, and steps with more than 0.4 height
                    // difference are skipped.
                    if (a != null && b != null && Math.abs(a.y - b.y) <= 0.4D)
                        groundStroke(mesh, a, a.lerp(b, Math.min(1.0D, length - i)),
                                (0.013D + strength * 0.021D) * (1.0D - i * 0.2D), 0x252124, fade * 0.82F);
                }
            }
        }
        double debrisAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.DEBRIS, strength, age);
        // Debris needs a non-dash impact, strength 0.45 or more, quality above minimal, and a
        // DEBRIS age in [0, 18).
        if (dash || strength < 0.45F || debrisAge < 0 || debrisAge >= 18.0D || quality == 0) return;
        for (int i = 0, count = quality == 1 ? 3 : 6; i < count; i++) {
            double angle = hit.random(i + 420) * Math.PI * 2.0D;
            double horizontal = (0.025D + hit.random(i + 440) * 0.04D) * debrisAge;
            // Ballistic arc: height = v·t − 0.016·t²; at strength 0.5 with random 0, v = 0.17 and
            // t = 10 gives 1.7 − 1.6 = 0.1. Rocks that have fallen below zero are skipped.
            double height = (0.12D + strength * 0.10D + hit.random(i + 460) * 0.07D) * debrisAge - 0.016D * debrisAge * debrisAge;
            if (height < 0) continue;
            Vec3 pos = hit.floor.add(Math.cos(angle) * horizontal, height + 0.06D, Math.sin(angle) * horizontal);
            // Alpha fades over the last 4 ticks, and the rock spins with age.
            mesh.rock(pos, 0.035D + hit.random(i + 480) * 0.065D, hit.groundColor,
                    (float) Math.min(1.0D, (18.0D - debrisAge) / 4.0D), debrisAge * 0.2D + angle);
        }
    }

    /**
     * Converts the radius into a fractional ring index, then for each segment interpolates between
     * the two nearest sampled rings. For example, radius 0.12 + 0.5·groundRadius gives sample 2.5,
     * low 2, high 3 and t 0.5. Segments with a missing corner or a height jump over 0.25 are
     * skipped.
     */
    private static void groundRing(Impact hit, Mesh mesh, double radius, double width, float alpha) {
        if (hit.groundRings.length == 0) return;
        int segments = hit.groundRings[0].length;
        double sample = Mth.clamp((radius - 0.12D) / hit.groundRadius(), 0, 1) * (hit.groundRings.length - 1);
        int low = (int) sample;
        int high = Math.min(low + 1, hit.groundRings.length - 1);
        for (int i = 0; i < segments; i++) {
            Vec3 a = hit.groundRings[low][i];
            Vec3 b = hit.groundRings[high][i];
            Vec3 c = hit.groundRings[low][(i + 1) % segments];
            Vec3 d = hit.groundRings[high][(i + 1) % segments];
            if (a == null || b == null || c == null || d == null
                    || Math.abs(a.y - b.y) > 0.25D || Math.abs(c.y - d.y) > 0.25D) continue;
            Vec3 p = a.lerp(b, sample - low);
            Vec3 q = c.lerp(d, sample - low);
            if (p != null && q != null && Math.abs(p.y - q.y) < 0.25D)
                mesh.line(p.add(0, 0.01D, 0), q.add(0, 0.01D, 0), width, 0xC9C4B0, alpha, alpha);
        }
    }

    /**
     * Flat ground quad of half-width width, using the horizontal perpendicular of a→b; segments
     * shorter than 0.01 are skipped.
     */
    private static void groundStroke(Mesh mesh, Vec3 a, Vec3 b, double width, int color, float alpha) {
        Vec3 delta = b.subtract(a);
        if (delta.lengthSqr() < 1.0E-4D) return;
        Vec3 side = new Vec3(-delta.z, 0, delta.x).normalize().scale(width);
        mesh.quad(a.add(side), a.subtract(side), b.subtract(side), b.add(side), color, alpha);
    }

    /**
     * Splits the angle range into equal chords on the ring in the basis plane; arcs with alpha at
     * or below 0.001 are skipped.
     */
    private static void arc(Mesh mesh, Vec3 center, CombatImpactShapes.Basis basis, double radius,
            double from, double to, double width, int color, float alpha, int segments) {
        if (alpha <= 0.001D) return;
        for (int i = 0; i < segments; i++) {
            double a = Mth.lerp(i / (double) segments, from, to);
            double b = Mth.lerp((i + 1.0D) / segments, from, to);
            mesh.line(CombatImpactShapes.ringPoint(center, basis, radius, a),
                    CombatImpactShapes.ringPoint(center, basis, radius, b), width, color, alpha, alpha);
        }
    }

    /**
     * Quadratic ease-out on a clamped input; 0.5 maps to 0.75, and 1 or more maps to 1.
     */
    private static double ease(double value) {
        return 1.0D - Math.pow(1.0D - Mth.clamp(value, 0, 1), 2.0D);
    }

    /**
     * BLOCK always uses its own colour; otherwise the first set flag bit, checked in the order 2,
     * 4, 8, 16, picks the colour, with a default when none is set.
     */
    private static int color(int flags, boolean block) {
        return block ? 0xFFDF96 : (flags & 2) != 0 ? 0xFFB35B : (flags & 4) != 0 ? 0x98DCE9
                : (flags & 8) != 0 ? 0xA8BCFF : (flags & 16) != 0 ? 0x87DCDD : 0xE6D5AA;
    }

    /**
     * Emits primitives into one batch with positions relative to the camera. Each primitive checks
     * the shared budget first; line and halo reserve 6 and 16 quads of headroom because the
     * FilamentVfx helpers report how many quads they actually emitted.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 right, Vec3 up) {
        void line(Vec3 a, Vec3 b, double width, int color, float alphaA, float alphaB) {
            if (renderedQuads + 6 > MAX_QUADS) return;
            renderedQuads += FilamentVfx.ribbon(out, matrix, a, b, camera, width,
                    red(color), green(color), blue(color), alphaA, alphaB);
        }

        void halo(Vec3 center, double radius, int color, float alpha) {
            if (renderedQuads + 16 > MAX_QUADS) return;
            renderedQuads += FilamentVfx.halo(out, matrix, center, camera, right, up, radius,
                    red(color), green(color), blue(color), alpha);
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
            if (renderedQuads >= MAX_QUADS) return;
            vertex(a, color, alpha);
            vertex(b, color, alpha);
            vertex(c, color, alpha);
            vertex(d, color, alpha);
            renderedQuads++;
        }

        void vertex(Vec3 p, int color, float alpha) {
            out.addVertex(matrix, (float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                    .setColor(red(color), green(color), blue(color), Mth.clamp(alpha, 0, 1));
        }

        /**
         * Box-like rock: a top face and four shaded sides, with no bottom; the x axis tilts by
         * 0.18·sin(rotation) so each rock sits at a slant.
         */
        void rock(Vec3 center, double size, int color, float alpha, double rotation) {
            Vec3 x = new Vec3(Math.cos(rotation), 0.18D * Math.sin(rotation), Math.sin(rotation)).scale(size);
            Vec3 z = new Vec3(-Math.sin(rotation), 0, Math.cos(rotation)).scale(size * 0.8D);
            Vec3 y = new Vec3(0, size, 0);
            Vec3 a = center.subtract(x).subtract(z);
            Vec3 b = center.add(x).subtract(z);
            Vec3 c = center.add(x).add(z);
            Vec3 d = center.subtract(x).add(z);
            quad(a.add(y), b.add(y), c.add(y), d.add(y), color, alpha);
            quad(a.subtract(y), a.add(y), b.add(y), b.subtract(y), shade(color, 0.65D), alpha);
            quad(b.subtract(y), b.add(y), c.add(y), c.subtract(y), shade(color, 0.8D), alpha);
            quad(c.subtract(y), c.add(y), d.add(y), d.subtract(y), shade(color, 0.6D), alpha);
            quad(d.subtract(y), d.add(y), a.add(y), a.subtract(y), shade(color, 0.7D), alpha);
        }

        /**
         * Channel helpers read 0xRRGGBB and return a value from 0 to 1.
         */
        private static float red(int color) {
            return ((color >> 16) & 255) / 255.0F;
        }

        private static float green(int color) {
            return ((color >> 8) & 255) / 255.0F;
        }

        private static float blue(int color) {
            return (color & 255) / 255.0F;
        }

        /**
         * Scales each channel by amount, so 0.65 darkens a side face to 65%; any alpha bits are
         * dropped.
         */
        private static int shade(int color, double amount) {
            return ((int) (((color >> 16) & 255) * amount) << 16)
                    | ((int) (((color >> 8) & 255) * amount) << 8)
                    | (int) ((color & 255) * amount);
        }
    }
}
