/*
 * Draws the client-side charge and flight effects of flame vessel attacks. While a player holds a
 * vessel, renderCharge draws a flame in front of them and reports it to FlameHeatHaze, and
 * screenLight tints the local player's screen. For charged FlameShotEntity instances, tick records
 * recent centers per UUID in TRAILS. trail reads those centers to draw spiralling strands, and
 * projectile draws the shot itself. All geometry comes from ChargedFlameShape through a sink that
 * turns lines, cores and leaves into energy-buffer vertices. A per-frame counter, reset at the sky
 * stage, caps how many shots are drawn.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class ChargedFlameRenderer {
    /**
     * Newest point first, at most 18 per shot. Cleared on level change or logout.
     */
    private static final Map<UUID, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * The level the trails belong to. Seeing a different level on a tick discards every trail.
     */
    private static ClientLevel world;
    /**
     * Shots drawn since the last AFTER_SKY stage. projectile stops after 24, and trail stops once
     * the count passes 24.
     */
    private static int rendered;

    private ChargedFlameRenderer() {
    }

    /**
     * Remote players are checked with 0 qi and the last flag true, as is a creative local player.
     * Only a non-creative local player passes its synced qi with the flag false.
     */
    public static boolean charging(LivingEntity entity) {
        if (!entity.isAlive() || entity.isSpectator() || !entity.isUsingItem()) return false;
        FlameKind kind = FlameVesselItem.flame(entity.getUseItem());
        LocalPlayer local = Minecraft.getInstance().player;
        return FlameVesselItem.chargeEffectsReady(kind, entity.getTicksUsingItem(),
                entity == local ? ClientData.cultivationData.qi() : 0, entity != local || local.isCreative());
    }

    /**
     * Returns 2 with all particles enabled and 1 otherwise. It sets the trail strand count (9 or
     * 5) and the detail passed to ChargedFlameShape.
     */
    private static int detail() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.ALL ? 2 : 1;
    }

    /**
     * Turns +Z toward forward. The negated test also returns on a NaN length, and near-zero
     * vectors are skipped because normalizing them would give NaN.
     */
    private static void orient(PoseStack poses, Vec3 forward) {
        if (!(forward.lengthSqr() > 1.0e-5)) return;
        poses.mulPose(new Quaternionf().rotationTo(
                new Vector3f(0, 0, 1), new Vector3f((float) forward.x, (float) forward.y, (float) forward.z).normalize()));
    }

    /**
     * Casts a ray from the eye to the charge origin against block colliders, ignoring fluids. On a
     * hit, the point is pulled back 0.1 along the look vector so it sits outside the block. The
     * final add shifts it by the gap between interpolated and tick position, so it moves smoothly
     * between ticks.
     */
    private static Vec3 anchor(LivingEntity caster, float partial, float held) {
        Vec3 point = FlameVesselItem.chargeOrigin(caster, held);
        Vec3 eye = caster.getEyePosition();
        BlockHitResult hit = caster.level().clip(new ClipContext(
                eye,
                point,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        if (hit.getType() != HitResult.Type.MISS) {
            point = hit.getLocation().subtract(caster.getLookAngle().scale(0.1));
        }
        return point.add(caster.getPosition(partial).subtract(caster.position()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            TRAILS.clear();
            world = mc.level;
        }
        if (world == null || mc.isPaused()) return;
        HashSet<UUID> alive = new HashSet<>();
        int count = 0;
        for (Entity entity : world.entitiesForRendering()) {
            // Only shots with positive charge get trails. After 32 the loop stops, and unvisited
            // shots never reach alive, so retainAll drops their trails.
            if (!(entity instanceof FlameShotEntity shot) || shot.charge() <= 0.0F) continue;
            if (++count > 32) break;
            alive.add(shot.getUUID());
            ArrayDeque<Vec3> trail = TRAILS.computeIfAbsent(shot.getUUID(), id -> new ArrayDeque<>());
            // Stores the hitbox center once per tick, keeping the last 18 ticks.
            trail.addFirst(shot.position().add(0.0, shot.getBbHeight() * 0.5, 0.0));
            while (trail.size() > 18) trail.removeLast();
        }
        TRAILS.keySet().retainAll(alive);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        TRAILS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void renderCharge(RenderLevelStageEvent event) {
        // Restarts the projectile counter once per frame, before the particle stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            rendered = 0;
            return;
        }
        // Skipped in a shader pack's shadow pass, so the charge appears only in the main view.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        int count = 0;
        for (AbstractClientPlayer caster : mc.level.players()) {
            // Considers only casters within 48 blocks (2304 squared) and at most the first 8 that
            // qualify.
            if (!charging(caster) || caster.isInvisible() || caster.distanceToSqr(camera) > 48.0 * 48.0) continue;
            if (++count > 8) break;
            // Capped at 90 ticks, so strength held / 90 runs from 0 to 1. For example, 45 ticks
            // plus a partial of 0.5 gives strength about 0.51.
            float held = Math.min(90.0F, caster.getTicksUsingItem() + partial);
            FlameKind kind = FlameVesselItem.flame(caster.getUseItem());
            Vec3 center = anchor(caster, partial, held);
            PoseStack poses = event.getPoseStack();
            poses.pushPose();
            // The stage's pose stack is camera-relative, so the world anchor is offset by the
            // camera position.
            Vec3 relative = center.subtract(camera);
            poses.translate(relative.x, relative.y, relative.z);
            orient(poses, caster.getLookAngle());
            draw(kind, held, held / 90.0F, false, poses, buffers);
            poses.popPose();
            FlameHeatHaze.observeCharge(kind, center, held / 90.0F,
                    ChargedFlameShape.radius(held) * 3.0F);
        }
        // Flushes the energy buffer so the charge geometry is drawn in this stage.
        buffers.endBatch(FlameRenderTypes.energy());
    }

    public static void projectile(
            FlameShotEntity shot, float partial, PoseStack poses, MultiBufferSource buffers) {
        // The counter rises even on skipped calls, so after 24 the trail calls also bail for the
        // rest of the frame.
        if (++rendered > 24) return;
        poses.pushPose();
        orient(poses, shot.getDeltaMovement());
        draw(shot.kind(), shot.tickCount + partial, shot.charge(), true, poses, buffers);
        poses.popPose();
        FlameHeatHaze.observeCharge(shot.kind(), shot.getPosition(partial), shot.charge(), 2.8F);
    }

    private static void draw(
            FlameKind kind, float age, float strength, boolean flying,
            PoseStack poses, MultiBufferSource buffers) {
        // Every sink callback shares this buffer and the pose captured before emit.
        VertexConsumer out = buffers.getBuffer(FlameRenderTypes.energy());
        Matrix4f matrix = poses.last().pose();
        ChargedFlameShape.emit(kind, age, strength, flying, detail(), new ChargedFlameShape.Sink() {
            @Override
            public void line(Vec3 a, Vec3 b, float width, int color, float alpha) {
                FlameVfxRenderer.beam(out, matrix, a, b, width, color, alpha);
            }

            @Override
            public void core(Vec3 p, float radius, int color, float alpha) {
                // Cores larger than 0.2 get 16 by 8 segments, and smaller ones 6 by 4.
                FlameVfxRenderer.sphere(out, matrix, p, radius, color, alpha,
                        radius > 0.2 ? 16 : 6, radius > 0.2 ? 8 : 4);
            }

            @Override
            public void leaf(Vec3 p, Vec3 direction, float size, int color, float alpha) {
                // A near-zero direction falls back to straight up. side is forward crossed with
                // world up, which vanishes when forward is vertical, so the x axis is used then.
                Vec3 forward = direction.lengthSqr() < 0.001 ? new Vec3(0, 1, 0) : direction.normalize();
                Vec3 side = forward.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 0.001) side = new Vec3(1, 0, 0);
                side = side.normalize().scale(size * 0.38);
                // Builds a diamond with a faint tail (0.2 alpha), full-alpha sides 0.38 size out
                // and a 0.7-alpha tip. A spine beam 3% of size wide, blended 40% toward white,
                // runs along it.
                FlameVfxRenderer.vertex(out, matrix, p.subtract(forward.scale(size)), color, alpha * 0.2F);
                FlameVfxRenderer.vertex(out, matrix, p.add(side), color, alpha);
                FlameVfxRenderer.vertex(out, matrix, p.add(forward.scale(size)), color, alpha * 0.7F);
                FlameVfxRenderer.vertex(out, matrix, p.subtract(side), color, alpha);
                FlameVfxRenderer.beam(out, matrix, p.subtract(forward.scale(size)),
                        p.add(forward.scale(size)), size * 0.03F,
                        ChargedFlameShape.mix(color, 0xFFFFFF, 0.4F), alpha);
            }
        });
    }

    public static void trail(
            FlameShotEntity shot, float partial, PoseStack poses, MultiBufferSource buffers) {
        ArrayDeque<Vec3> points = TRAILS.get(shot.getUUID());
        if (points == null || points.size() < 2 || rendered > 24) return;
        VertexConsumer out = buffers.getBuffer(FlameRenderTypes.energy());
        Matrix4f matrix = poses.last().pose();
        // Recorded world points become offsets from the shot's interpolated position. previous
        // starts at the shot's current center, so the first segment joins the shot to its newest
        // point.
        Vec3 origin = shot.getPosition(partial);
        Vec3 previous = new Vec3(0, shot.getBbHeight() * 0.5, 0);
        // forward, side and up form an orthonormal frame around the flight direction. Vertical
        // flight falls back to the x axis for side.
        Vec3 forward = shot.getDeltaMovement().lengthSqr() > 0.001
                ? shot.getDeltaMovement().normalize() : new Vec3(0, 0, 1);
        Vec3 side = forward.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.001) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(forward).normalize();
        int index = 0;
        for (Vec3 position : points) {
            Vec3 point = position.subtract(origin);
            // Fades from 1 at the newest point. With 18 points, index 9 gives 0.5 and index 17
            // about 0.06.
            float remaining = 1.0F - (float) index / points.size();
            int strands = detail() == 2 ? 9 : 5;
            for (int strand = 0; strand < strands; strand++) {
                // Strands are spaced evenly around the axis, turn 0.45 rad per tick and twist 0.7
                // rad back per point, forming a rotating helix.
                double angle = strand * Math.PI * 2.0 / strands
                        + (shot.tickCount + partial) * 0.45 - index * 0.7;
                // The radius is 0.42 times charge times remaining. Each segment ends at 0.8 of its
                // start offset, and the next starts from the bare point plus its own offset.
                Vec3 offset = side.scale(Math.cos(angle) * 0.42)
                        .add(up.scale(Math.sin(angle) * 0.42)).scale(shot.charge() * remaining);
                // With charge 1 at index 0, width is 0.135 and alpha 0.55. Strands 0, 3 and 6 use
                // the core color.
                FlameVfxRenderer.beam(out, matrix, previous.add(offset), point.add(offset.scale(0.8)),
                        (0.055F + shot.charge() * 0.08F) * remaining,
                        strand % 3 == 0 ? ChargedFlameShape.coreColor(shot.kind(), 0.4F)
                                : shot.kind().color(), remaining * 0.55F);
            }
            previous = point;
            index++;
        }
    }

    @SubscribeEvent
    public static void screenLight(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !charging(mc.player)) return;
        float held = mc.player.getTicksUsingItem()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        FlameKind kind = FlameVesselItem.flame(mc.player.getUseItem());
        // held is not capped here. A flash fades from 14 to 0 over ticks 70 to 75, and another
        // from 18 to 0 over ticks 87 to 90. At 88, the base 88/90*13 ≈ 12.7 plus 18*(2/3) = 12
        // gives alpha 24.
        float flash = held >= 87.0F && held < 90.0F
                ? 18.0F * (1.0F - (held - 87.0F) / 3.0F)
                : held >= 70.0F && held < 75.0F
                ? 14.0F * (1.0F - (held - 70.0F) / 5.0F) : 0.0F;
        int alpha = (int) (Math.min(held / 90.0F, 1.0F) * 13.0F + flash);
        if (kind == FlameKind.NETHER) alpha /= 2;
        GuiGraphics gui = event.getGuiGraphics();
        // The gradient runs from alpha at the top to alpha / 3 at the bottom (24 becomes 8), with
        // the kind color in the low 24 bits.
        gui.fillGradient(0, 0, gui.guiWidth(), gui.guiHeight(), alpha << 24 | kind.color(),
                alpha / 3 << 24 | kind.color());
    }
}
