/*
 * Draws short-lived injury effects on living entities on the client: blood spray, plus timed burn,
 * frost, lightning, broken-aura and weakness overlays. Combat payloads passed to accept, a status
 * scan and a low-qi check in the client tick all write end ticks into one shared Wound map. render
 * reads those end ticks each frame and fades each overlay out over its last few ticks. The map is
 * keyed by entity id and checked against the entity's UUID. It holds at most 48 entries and is
 * cleared whenever the client level changes; accept and tick call use for this, and render
 * compares the stored level itself.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class InjuryVfx {
    /**
     * Wound state per entity network id. Insertion order lets wound() evict the oldest entry, and
     * because entity ids only identify entities within one level, use() clears the map when world
     * changes.
     */
    private static final Map<Integer, Wound> WOUNDS = new LinkedHashMap<>();
    /**
     * Level that the WOUNDS entries belong to; null while no level is loaded.
     */
    private static ClientLevel world;
    /**
     * Dark red dust particle at scale 0.55, used for the blood spray in accept.
     */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.48F, 0.025F, 0.018F), 0.55F);
    /**
     * Translucent position-colour quads for burn marks. Colour is alpha-blended while destination
     * alpha is kept (source ZERO, destination ONE for alpha). Quads are depth-tested with LEQUAL
     * but write colour only, so they add no depth, and they are unculled so both faces show.
     */
    private static final RenderType MATTER = RenderType.create("cultivation_injury_marks",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 32768, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(new RenderStateShard.TransparencyStateShard("injury_alpha", () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                                GlStateManager.DestFactor.ONE);
                    }, () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL).setOutputState(FilamentVfx.WORLD_TARGET).createCompositeState(false));

    /**
     * Per-entity effect timers, each holding the absolute game-time tick at which that effect
     * ends; zero or any past tick means inactive. The UUID stops a recycled entity id from
     * inheriting another entity's wounds.
     */
    private static final class Wound {
        final UUID identity;
        long burn, frost, lightning, aura, weak;
        /**
         * Set once the tick scan has seen the entity burning or freezing, so that losing the
         * status afterwards clears that timer at once instead of letting it run out.
         */
        boolean sawBurn, sawFrost;
        Wound(LivingEntity entity) { identity = entity.getUUID(); }
        /**
         * Latest end tick of any effect; tick() drops the wound once this lies in the past.
         */
        long expiry() { return Math.max(Math.max(burn, frost), Math.max(lightning, Math.max(aura, weak))); }
    }

    private InjuryVfx() {}

    /**
     * Switching level, including to null, discards every wound before any id lookup can hit an
     * entity of the new level.
     */
    private static void use(ClientLevel level) {
        if (world != level) { WOUNDS.clear(); world = level; }
    }

    /**
     * Returns the stored wound, or a fresh one when the id is absent or now belongs to a different
     * UUID. When 48 entries are already stored, the first key in insertion order is removed before
     * the put, so the map never holds more than 48.
     */
    private static Wound wound(LivingEntity entity) {
        Wound state = WOUNDS.get(entity.getId());
        if (state != null && state.identity.equals(entity.getUUID())) return state;
        if (WOUNDS.size() >= 48) WOUNDS.remove(WOUNDS.keySet().iterator().next());
        state = new Wound(entity);
        WOUNDS.put(entity.getId(), state);
        return state;
    }

    /**
     * Applies one combat feedback payload. Only a HIT or SHIELD_BREAK on a living entity in the
     * current dimension counts; it sets timers from the injury flag bits and, for a HIT with bit
     * 1, sprays blood at the reported position.
     */
    public static void accept(CombatFeedbackPayloads.Effect effect) {
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        if (world == null || !world.dimension().location().equals(effect.dimension())) return;
        if ((effect.kind() != CombatFeedbackPayloads.Kind.HIT
                && effect.kind() != CombatFeedbackPayloads.Kind.SHIELD_BREAK)
                || !(world.getEntity(effect.subjectId()) instanceof LivingEntity living)) return;
        Wound state = wound(living);
        long now = world.getGameTime();
        int flags = effect.injuryFlags();
        // Each bit replaces its timer relative to now rather than adding to it: bit 2 burns for 50
        // ticks, bit 4 frosts for 35, bit 8 sparks for 12 and bit 64 weakens for 20.
        if ((flags & 2) != 0) state.burn = now + 50L;
        if ((flags & 4) != 0) state.frost = now + 35L;
        if ((flags & 8) != 0) state.lightning = now + 12L;
        if ((flags & 64) != 0) state.weak = now + 20L;
        // A shield break always shows the broken aura, even when bit 16 is clear.
        if ((flags & 16) != 0 || effect.kind() == CombatFeedbackPayloads.Kind.SHIELD_BREAK)
            state.aura = now + 14L;
        // Blood needs both bit 1 and a plain HIT, so shield breaks stop here once their timers are
        // set.
        if ((flags & 1) == 0 || effect.kind() != CombatFeedbackPayloads.Kind.HIT) return;
        // Minimal particles gives one drop; otherwise the count is 3 plus four times intensity,
        // truncated, so intensity 0.5 gives 5 and 1.0 gives 7.
        int count = mc.options.particles().get() == ParticleStatus.MINIMAL
                ? 1 : 3 + (int) (effect.intensity() * 4.0F);
        // Seeding from the payload makes the same seed reproduce the same spray.
        RandomSource random = RandomSource.create(effect.seed());
        for (int i = 0; i < count; i++) {
            // Each drop moves along the hit direction at 0.03 to 0.09 of its length, with sideways
            // jitter of up to ±0.02 and vertical jitter between -0.02 and +0.02.
            Vec3 velocity = effect.direction().scale(0.03 + random.nextDouble() * 0.06)
                    .add((random.nextDouble() - 0.5) * 0.04,
                            -0.02 + random.nextDouble() * 0.04,
                            (random.nextDouble() - 0.5) * 0.04);
            Particle p = mc.particleEngine.createParticle(BLOOD,
                    effect.position().x, effect.position().y, effect.position().z,
                    velocity.x, velocity.y, velocity.z);
            // createParticle can return null, leaving nothing to adjust; otherwise each drop lives
            // 7 to 11 ticks.
            if (p != null) p.setLifetime(7 + random.nextInt(5));
        }
    }

    /**
     * Runs after each client tick while a player exists and the game is not paused. It prunes dead
     * or expired wounds, refreshes status-driven burn and frost every fourth tick, and marks the
     * local player weakened when qi is low.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        if (world == null || mc.player == null || mc.isPaused()) return;
        long now = world.getGameTime();
        // Drops an entry when its entity is gone, removed, not living, now carries another UUID,
        // or has no timer left in the future.
        WOUNDS.entrySet().removeIf(entry -> {
            Entity target = world.getEntity(entry.getKey());
            return !(target instanceof LivingEntity living) || living.isRemoved()
                    || !target.getUUID().equals(entry.getValue().identity)
                    || entry.getValue().expiry() < now;
        });
        // Every fourth tick, scan nearby rendered entities for burning or freezing status.
        if (now % 4L == 0L) {
            int checked = 0;
            for (Entity entity : world.entitiesForRendering()) {
                // The scan stops after 256 entities of any kind, bounding its cost in crowded
                // levels. 1024 is 32 blocks squared around the local player.
                if (++checked > 256) break;
                if (!(entity instanceof LivingEntity living) || !living.isAlive()
                        || living.distanceToSqr(mc.player) > 1024.0) continue;
                boolean burn = living.isOnFire()
                        || living.hasEffect(ModEffects.EMBER_BURN)
                        || living.hasEffect(ModEffects.QI_FIRE_BURN);
                boolean frost = living.getTicksFrozen() > 0
                        || living.hasEffect(ModEffects.FROZEN)
                        || living.hasEffect(ModEffects.FROZEN_QI);
                // Entities with neither burn nor frost only update an existing wound, so healthy
                // entities never gain an entry here.
                Wound state = WOUNDS.get(entity.getId());
                if (burn || frost) state = wound(living);
                if (state == null) continue;
                // Status sets the timer 8 ticks ahead, longer than the 4-tick scan interval, so an
                // ongoing burn stays lit between scans. Once the status has been seen and then
                // lapses, the timer is zeroed at once, which also cuts short a longer burn set by
                // a hit.
                if (burn) { state.burn = now + 8L; state.sawBurn = true; }
                else if (state.sawBurn) state.burn = 0L;
                if (frost) { state.frost = now + 8L; state.sawFrost = true; }
                else if (state.sawFrost) state.frost = 0L;
            }
        }
        // Mark the local player as weakened when qi runs low during combat.
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // max is at least 1, and the max > 1 test skips the check when level and bonus give no
        // capacity. For example, maxQi 1000 with bonus 200 marks weakness below 180 qi while
        // combat is active.
        long max = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                + data.maxQiBonus());
        if (max > 1L && data.qi() < max * 0.15 && ClientData.combatActive())
            wound(mc.player).weak = now + 6L;
    }

    /**
     * Draws overlays after particles in two batches: burn marks in MATTER, then frost, lightning
     * and aura ribbons in FilamentVfx.TYPE. Each batch draws at most 4 entities (minimal
     * particles) or 16, counting only entities with something to show, and stops at the first one
     * over budget.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Also skipped during a shader pack's shadow pass, and when the stored level is not the
        // one being drawn, since the stored ids would not match it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || world != Minecraft.getInstance().level
                || ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so fades move smoothly between ticks.
        double time = world.getGameTime() + partial;
        int budget = mc.options.particles().get() == ParticleStatus.MINIMAL ? 4 : 16;

        VertexConsumer matter = buffers.getBuffer(MATTER);
        for (Map.Entry<Integer, Wound> entry : WOUNDS.entrySet()) {
            if (!(world.getEntity(entry.getKey()) instanceof LivingEntity entity)
                    || !visible(entity, camera) || !entity.getUUID().equals(entry.getValue().identity))
                continue;
            // Burn fades over its last 15 ticks: with end 100 and time 92.5 the marks draw at
            // alpha 0.5. A status-driven burn, set only 8 ticks ahead, therefore peaks near 8/15
            // of full strength.
            float burn = fade(entry.getValue().burn, time, 15.0);
            if (burn <= 0.0F) continue;
            if (--budget < 0) break;
            marks(matter, matrix, entity, camera, partial, burn);
        }
        buffers.endBatch(MATTER);

        VertexConsumer light = buffers.getBuffer(FilamentVfx.TYPE);
        // The budget restarts, so another 4 or 16 entities can carry ribbons.
        budget = mc.options.particles().get() == ParticleStatus.MINIMAL ? 4 : 16;
        for (Map.Entry<Integer, Wound> entry : WOUNDS.entrySet()) {
            if (!(world.getEntity(entry.getKey()) instanceof LivingEntity entity)
                    || !visible(entity, camera) || !entity.getUUID().equals(entry.getValue().identity))
                continue;
            Wound state = entry.getValue();
            float frost = fade(state.frost, time, 8.0);
            float lightning = fade(state.lightning, time, 8.0);
            float aura = fade(state.aura, time, 14.0);
            float weak = fade(state.weak, time, 6.0);
            // Entities whose only effect is a burn are skipped here without spending budget.
            if (frost <= 0.0F && lightning <= 0.0F && aura <= 0.0F && weak <= 0.0F) continue;
            if (--budget < 0) break;
            if (frost > 0.0F) frost(light, matrix, entity, camera, partial, frost);
            if (lightning > 0.0F)
                electricity(light, matrix, entity, camera, partial, lightning, time);
            if (aura > 0.0F || weak > 0.0F)
                aura(light, matrix, entity, camera, partial, aura, weak, time);
        }
        buffers.endBatch(FilamentVfx.TYPE);
    }

    /**
     * Needs a non-invisible entity within 40 blocks of the camera, and excludes the local player
     * while the camera is in first person.
     */
    private static boolean visible(LivingEntity entity, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        return !entity.isInvisible() && entity.position().distanceToSqr(camera) < 40.0 * 40.0
                && (entity != mc.player || !mc.options.getCameraType().isFirstPerson());
    }

    /**
     * Linear fade that stays at 1 until tail ticks before end, then falls to 0 at end; an end of
     * 0, or any past end, gives 0.
     */
    private static float fade(long end, double now, double tail) {
        return (float) Mth.clamp((end - now) / tail, 0.0, 1.0);
    }

    /**
     * Maps an offset in bounding-box units (x and z times width, y times height) from the entity's
     * feet, turned by the interpolated body yaw, to a world position at this partial tick;
     * positive z points toward the facing direction.
     */
    private static Vec3 body(LivingEntity entity, float partial,
                             double x, double y, double z) {
        float yaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        return entity.getPosition(partial).add(new Vec3(
                x * entity.getBbWidth(), y * entity.getBbHeight(), z * entity.getBbWidth())
                .yRot(-yaw));
    }

    /**
     * Burn marks: on each face (z = ±0.285, front and back), nine small four-point quads spread
     * across the torso, 18 quads in all. x comes from sin(i*19 + id), so each entity keeps the
     * same scatter from frame to frame; y runs from 0.39 to about 0.59 of the height.
     */
    private static void marks(VertexConsumer out, Matrix4f matrix, LivingEntity e,
                              Vec3 camera, float partial, float alpha) {
        for (int face = -1; face <= 1; face += 2) {
            for (int i = 0; i < 9; i++) {
                double x = Math.sin(i * 19 + e.getId()) * 0.24;
                double y = 0.39 + (i % 4) * 0.066;
                double size = 0.035 + (i % 3) * 0.012;
                Vec3 a = body(e, partial, x - size, y, face * 0.285);
                Vec3 b = body(e, partial, x, y - size * 0.6, face * 0.285);
                Vec3 c = body(e, partial, x + size, y + size * 0.3, face * 0.285);
                Vec3 d = body(e, partial, x, y + size, face * 0.285);
                // Corner alpha alternates between 0.65 and 0.45 of the fade, giving each mark a
                // mottled edge.
                vertex(out, matrix, a.subtract(camera), 0.07F, 0.048F, 0.04F, alpha * 0.65F);
                vertex(out, matrix, b.subtract(camera), 0.09F, 0.04F, 0.025F, alpha * 0.45F);
                vertex(out, matrix, c.subtract(camera), 0.07F, 0.048F, 0.04F, alpha * 0.65F);
                vertex(out, matrix, d.subtract(camera), 0.09F, 0.04F, 0.025F, alpha * 0.45F);
            }
        }
    }

    /**
     * Frost: five slanted streaks per face, 0.075 widths apart starting at x = -0.20. Each is a
     * main ribbon plus a thinner branch that starts 60 percent of the way along it.
     */
    private static void frost(VertexConsumer out, Matrix4f matrix, LivingEntity e,
                              Vec3 camera, float partial, float alpha) {
        for (int face = -1; face <= 1; face += 2)
            for (int i = 0; i < 5; i++) {
                double x = -0.20 + i * 0.075;
                double y = 0.42 + (i % 3) * 0.11;
                Vec3 a = body(e, partial, x, y, face * 0.29);
                Vec3 b = body(e, partial, x + 0.045, y + 0.10, face * 0.29);
                FilamentVfx.ribbon(out, matrix, a, b, camera, 0.011,
                        0.48F, 0.84F, 1.0F, alpha * 0.60F, alpha * 0.25F);
                FilamentVfx.ribbon(out, matrix, a.lerp(b, 0.6),
                        body(e, partial, x - 0.055, y + 0.09, face * 0.29),
                        camera, 0.007, 0.72F, 0.94F, 1.0F, alpha * 0.45F, 0.0F);
            }
    }

    /**
     * Lightning: three arcs 120 degrees apart, each made of seven points joined by six ribbons,
     * climbing from 0.24 to about 0.79 of the height. floor(time * 1.5) makes the arcs jump to new
     * angles in steps instead of turning smoothly, and the small sine jitter changes each whole
     * tick.
     */
    private static void electricity(VertexConsumer out, Matrix4f matrix, LivingEntity e,
                                    Vec3 camera, float partial, float alpha, double time) {
        for (int strand = 0; strand < 3; strand++) {
            Vec3 last = null;
            for (int i = 0; i < 7; i++) {
                double angle = strand * Math.PI * 2.0 / 3.0 + i * 0.19
                        + Math.floor(time * 1.5) * 0.7;
                Vec3 p = body(e, partial, Math.cos(angle) * 0.56, 0.24 + i * 0.092,
                        Math.sin(angle) * 0.34 + Math.sin(i * 21 + Math.floor(time)) * 0.03);
                if (last != null) FilamentVfx.ribbon(out, matrix, last, p, camera,
                        0.008, 0.5F, 0.7F, 1.0F, alpha * 0.8F, alpha * 0.5F);
                last = p;
            }
        }
    }

    /**
     * Aura: five vertical strands of five points around the body. A broken aura (broken > 0) draws
     * thicker ribbons, leaves a gap by skipping the segment that ends at point 3, and widens from
     * radius 0.68 toward 0.80 as it fades. Weakness alone draws faint thin strands.
     */
    private static void aura(VertexConsumer out, Matrix4f matrix, LivingEntity e,
                             Vec3 camera, float partial, float broken, float weak,
                             double time) {
        for (int strand = 0; strand < 5; strand++) {
            // While weak, a strand shows only when its own sine phase is at or above 0.45, so
            // strands flicker in and out independently.
            if (weak > 0.0F && Math.sin(time * 1.6 + strand * 3.7) < 0.45) continue;
            Vec3 last = null;
            // The broken alpha takes priority; weakness alone draws at 0.16 of its fade.
            float alpha = broken > 0.0F ? broken * 0.45F : weak * 0.16F;
            for (int i = 0; i < 5; i++) {
                double angle = strand * Math.PI * 2.0 / 5.0 + (i % 2) * 0.12;
                Vec3 p = body(e, partial, Math.cos(angle) * (0.68 + (1.0F - broken) * 0.12),
                        0.20 + i * 0.14, Math.sin(angle) * 0.64);
                if (last != null && !(broken > 0.0F && i == 3))
                    FilamentVfx.ribbon(out, matrix, last, p, camera,
                            broken > 0.0F ? 0.018 : 0.008, 0.3F, 0.8F, 1.0F,
                            alpha, alpha * 0.45F);
                last = p;
            }
        }
    }

    /**
     * Emits one position-colour vertex in pose space; every caller passes positions already made
     * relative to the camera.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p,
                               float r, float g, float b, float a) {
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
