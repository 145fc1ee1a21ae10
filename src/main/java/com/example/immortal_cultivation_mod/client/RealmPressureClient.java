/*
 * Tracks short-lived pressure fields on the client and turns them into visuals. Fields come from
 * two sources: server visual payloads, keyed by block position, and nearby living entities that
 * carry the WEIYA effect, keyed by entity id. Each client tick prunes expired fields, keeps the
 * eight nearest to the player in VISIBLE, eases the player's exposure, resamples ground points and
 * emits ash particles. The render pass draws arcs, a descending pulse ring, projectile trails and
 * ground slabs for the visible fields. The query methods read the same shared state, and useWorld
 * wipes all of it whenever the client level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.Weiya;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class RealmPressureClient {
    /**
     * Cap on FIELDS. Once the map is full, new keys are dropped, but fields that already exist
     * keep updating.
     */
    private static final int MAX_SOURCES = 32;
    /**
     * Number of nearest fields kept in VISIBLE, which the render pass, windAt, pulseAt and ground
     * sampling use.
     */
    private static final int MAX_VISIBLE = 8;
    /**
     * Payload fields use BlockPos longs as keys, and entity fields use Long.MIN_VALUE plus the
     * entity id.
     */
    private static final Map<Long, Field> FIELDS = new HashMap<>();
    private static final List<Field> VISIBLE = new ArrayList<>();
    private static ClientLevel world;
    /**
     * Reset to 128 each tick and decremented by every pushParticle call, so at most 128 particles
     * are nudged per tick.
     */
    private static int particleBudget;
    /**
     * Eased toward strengthAt at the player's eye once per tick instead of jumping to it.
     */
    private static float exposure;

    private RealmPressureClient() {
    }

    /**
     * Holds center, stage and the expiry tick. born drives the fade-in, and pulse is the tick of
     * the last counted stage rise. owner is -1 for payload fields and the entity id otherwise.
     * ground caches surface points sampled around groundAnchor.
     */
    private static final class Field {
        Vec3 center;
        int stage;
        long until;
        long born;
        long pulse;
        final int owner;
        final List<Vec3> ground = new ArrayList<>();
        Vec3 groundAnchor = Vec3.ZERO;

        Field(Vec3 center, int stage, long now, long until, int owner) {
            this.center = center;
            this.stage = stage;
            this.born = now;
            this.until = until;
            this.owner = owner;
            pulse = now;
        }

        /**
         * A new pulse starts only when the stage rises and at least 20 ticks have passed since the
         * last one. With pulse at 100, a rise at tick 115 keeps 100, while a rise at 120 sets 120.
         * Lowering the stage never pulses.
         */
        void stage(int value, long now) {
            if (value > stage && now - pulse >= 20) {
                pulse = now;
            }
            stage = value;
        }

        double radius() {
            return Weiya.radiusForStage(stage);
        }

        /**
         * Ramps linearly from 0 to 1 over the 30 ticks after born. At 15 ticks the result is 0.5.
         */
        float fade(double now) {
            return Mth.clamp((float) ((now - born) / 30), 0, 1);
        }
    }

    /**
     * Compares the cached level by identity, and on any change clears all state so fields from a
     * previous level never carry over. Returns false when there is no level, and callers then
     * return neutral values.
     */
    private static boolean useWorld() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            FIELDS.clear();
            VISIBLE.clear();
            exposure = 0;
            particleBudget = 0;
            world = level;
        }
        return level != null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        FIELDS.clear();
        VISIBLE.clear();
        exposure = 0;
        particleBudget = 0;
        world = null;
    }

    public static void accept(SpellVfxPayloads.Visual payload) {
        // Payloads for a dimension other than the current level's are ignored.
        if (!useWorld() || !world.dimension().location().equals(payload.dimension())) {
            return;
        }
        // Positions inside the same block map to one key, so they update a single field.
        long key = BlockPos.containing(payload.position()).asLong();
        // A non-positive duration acts as a removal message for the field at that block.
        if (payload.duration() <= 0) {
            FIELDS.remove(key);
            return;
        }
        if (FIELDS.size() >= MAX_SOURCES && !FIELDS.containsKey(key)) {
            return;
        }
        long now = world.getGameTime();
        // The now + 30 expiry given on creation is immediately overwritten.
        Field field = FIELDS.computeIfAbsent(key, ignored -> new Field(payload.position(),
                Mth.clamp(payload.strength(), 1, 27), now, now + 30, -1));
        field.center = payload.position();
        field.stage(Mth.clamp(payload.strength(), 1, 27), now);
        // Duration is clamped to 1–40 ticks, so the field disappears unless another payload
        // refreshes it.
        field.until = now + Mth.clamp(payload.duration(), 1, 40);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!useWorld()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.isPaused()) {
            return;
        }
        long now = world.getGameTime();
        HashSet<Integer> activeEntities = new HashSet<>();
        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !living.isAlive()
                    || living.distanceToSqr(mc.player) > 128 * 128) {
                continue;
            }
            MobEffectInstance pressure = living.getEffect(ModEffects.WEIYA);
            if (pressure == null) {
                continue;
            }
            activeEntities.add(entity.getId());
            // Entity-backed fields use keys offset from block-position keys.
            long key = Long.MIN_VALUE + entity.getId();
            if (FIELDS.size() >= MAX_SOURCES && !FIELDS.containsKey(key)) {
                continue;
            }
            // The creation stage is only floored at 1, but the next stage call clamps it to 1–27,
            // so amplifier 0 gives stage 1.
            Field field = FIELDS.computeIfAbsent(key, ignored -> new Field(entity.position(),
                    Math.max(1, pressure.getAmplifier()), now, now + 2, entity.getId()));
            field.center = entity.position();
            field.stage(Mth.clamp(pressure.getAmplifier(), 1, 27), now);
            // The expiry is pushed just 2 ticks ahead each time the entity is seen.
            field.until = now + 2;
        }
        // Removes fields past their expiry, and entity fields whose owner was not found with the
        // effect this tick.
        FIELDS.values().removeIf(field -> field.until <= now
                || (field.owner >= 0 && !activeEntities.contains(field.owner)));
        VISIBLE.clear();
        // Sorts every field by squared distance to the player and keeps the nearest MAX_VISIBLE.
        FIELDS.values().stream()
                .sorted(Comparator.comparingDouble(f -> f.center.distanceToSqr(mc.player.position())))
                .limit(MAX_VISIBLE).forEach(VISIBLE::add);
        particleBudget = 128;
        float target = strengthAt(mc.player.getEyePosition());
        // Moves 14% of the remaining gap per tick. With exposure 0 and a target of 0.5, the next
        // value is 0.07.
        exposure += (target - exposure) * 0.14F;
        for (Field field : VISIBLE) {
            // Ground points are resampled when none exist or when the center has moved more than
            // one block from where they were sampled.
            if (field.ground.isEmpty() || field.center.distanceToSqr(field.groundAnchor) > 1) {
                findGround(field);
            }
            // Ash is spawned only on every fourth tick.
            if ((now & 3) != 0) {
                continue;
            }
            // One to four particles per tick: stages 1–8 give 1, 9–17 give 2, 18–26 give 3, and 27
            // gives 4. The loop stops when the field has no ground points.
            for (int i = 0; i < 1 + field.stage / 9 && !field.ground.isEmpty(); i++) {
                Vec3 p = field.ground.get(world.random.nextInt(field.ground.size()));
                // Horizontal drift toward the center that grows with stage. At stage 9 the speed
                // is 0.0174.
                Vec3 outward = p.subtract(field.center).multiply(1, 0, 1).normalize()
                        .scale(-0.012 - field.stage * 0.0006);
                world.addParticle(ModParticles.AMBIENT_ASH.get(), p.x, p.y + 0.045,
                        p.z, outward.x, -0.025, outward.z);
            }
        }
    }

    /**
     * Samples 10 + stage/4 points on a spiral stepped by the golden angle, with radius 0.35 +
     * 0.65·√i (i=0 gives 0.35, i=9 gives 2.3). Each ray starts one block above the center and
     * casts five blocks down against block colliders. Points in unloaded chunks are skipped, and
     * hits are raised 0.014 so they sit above the surface.
     */
    private static void findGround(Field field) {
        field.ground.clear();
        field.groundAnchor = field.center;
        for (int i = 0; i < 10 + field.stage / 4; i++) {
            double angle = i * 2.399963;
            double distance = 0.35 + Math.sqrt(i) * 0.65;
            Vec3 p = field.center.add(Math.cos(angle) * distance, 1, Math.sin(angle) * distance);
            if (!world.hasChunkAt(BlockPos.containing(p))) {
                continue;
            }
            BlockHitResult hit = world.clip(new ClipContext(p, p.add(0, -5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                field.ground.add(hit.getLocation().add(0, 0.014, 0));
            }
        }
    }

    public static float exposure() {
        return useWorld() ? exposure : 0;
    }

    /**
     * Returns a damped sine over the 9 ticks after each visible field's pulse, taking the largest
     * value among fields containing the point. Because the running value starts at 0 and uses max,
     * the negative half of the sine is dropped. The amplitude is 0.15 + stage/36, which is 0.9 at
     * stage 27.
     */
    public static float pulseAt(Vec3 point, double partial) {
        if (!useWorld()) {
            return 0;
        }
        float value = 0;
        for (Field field : VISIBLE) {
            if (!Weiya.contains(field.center, field.radius(), point)) {
                continue;
            }
            double age = world.getGameTime() + partial - field.pulse;
            if (age >= 0 && age < 9) {
                value = Math.max(value, (float) (Math.sin(age * 2.2)
                        * Math.pow(1 - age / 9, 2)) * (0.15F + field.stage / 36F));
            }
        }
        return value;
    }

    /**
     * Scans all FIELDS, not only VISIBLE. A field contributes 0.34 + 0.024·stage, scaled down over
     * its outer three blocks. At stage 10 that is 0.58 deep inside and 0.29 when 1.5 blocks inside
     * the edge. The strongest contribution wins.
     */
    public static float strengthAt(Vec3 point) {
        if (!useWorld()) {
            return 0;
        }
        float result = 0;
        for (Field field : FIELDS.values()) {
            double distance = field.center.distanceTo(point);
            double radius = field.radius();
            if (distance <= radius) {
                result = Math.max(result, (float) ((0.34 + field.stage * 0.024)
                        * Math.min(1, (radius - distance) / 3)));
            }
        }
        return Mth.clamp(result, 0, 1);
    }

    /**
     * Sums inward horizontal pushes from visible fields containing the point, skipping points
     * almost exactly on a center. When the total's length exceeds about 0.122, it is rescaled to
     * exactly 0.12.
     */
    public static Vec3 windAt(Vec3 point) {
        if (!useWorld()) {
            return Vec3.ZERO;
        }
        Vec3 result = Vec3.ZERO;
        for (Field field : VISIBLE) {
            if (!Weiya.contains(field.center, field.radius(), point)) {
                continue;
            }
            Vec3 outward = point.subtract(field.center).multiply(1, 0, 1);
            if (outward.lengthSqr() > 0.0001) {
                result = result.add(outward.normalize().scale(-0.025 - field.stage * 0.0015));
            }
        }
        return result.lengthSqr() > 0.015 ? result.normalize().scale(0.12) : result;
    }

    /**
     * Takes the highest Weiya.rainCeiling over all fields. With no fields or no level it stays
     * negative infinity, so suppressRainAt is false.
     */
    public static double rainCeiling(double x, double z) {
        if (!useWorld()) {
            return Double.NEGATIVE_INFINITY;
        }
        double top = Double.NEGATIVE_INFINITY;
        for (Field field : FIELDS.values()) {
            top = Math.max(top, Weiya.rainCeiling(field.center, field.radius(), x, z));
        }
        return top;
    }

    public static boolean suppressRainAt(Vec3 point) {
        return point.y <= rainCeiling(point.x, point.z);
    }

    /**
     * A budget unit is spent even when the wind turns out negligible. The added downward motion
     * grows with strengthAt at the particle.
     */
    public static void pushParticle(Particle particle) {
        if (particleBudget <= 0 || VISIBLE.isEmpty()) {
            return;
        }
        particleBudget--;
        Vec3 wind = windAt(particle.getPos());
        if (wind.lengthSqr() > 0.00001) {
            particle.move(wind.x * 0.22, -0.018 - strengthAt(particle.getPos()) * 0.022, wind.z * 0.22);
        }
    }

    /**
     * Amplifier 0 gives 1/3, 1 gives 2/3, and 2 or more gives 1. The result is 0 when the effect
     * is missing or the entity is dead.
     */
    public static float suppression(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(ModEffects.WEIYA_SUPPRESSED);
        return effect == null || !entity.isAlive() ? 0
                : Mth.clamp((effect.getAmplifier() + 1) / 3F, 0, 1);
    }

    /**
     * A projectile counts as weak when its shooter is not the field's owner, its shooter's stage
     * is known and lower than the field's stage, and it lies inside the field. The local player's
     * stage comes from cultivation data, and other living shooters use a positive WEIYA amplifier.
     * Any other shooter keeps -1 and is never weak.
     */
    private static boolean weakProjectile(Projectile projectile, Field field) {
        Entity owner = projectile.getOwner();
        if (owner == null || owner.getId() == field.owner) {
            return false;
        }
        int stage = -1;
        if (owner == Minecraft.getInstance().player) {
            stage = CultivationLevels.getStageIndex(ClientData.cultivationData.cultivationLevel());
        } else if (owner instanceof LivingEntity living) {
            MobEffectInstance pressure = living.getEffect(ModEffects.WEIYA);
            if (pressure != null && pressure.getAmplifier() > 0) {
                stage = pressure.getAmplifier();
            }
        }
        return stage >= 0 && stage < field.stage
                && Weiya.contains(field.center, field.radius(), projectile.position());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage and skips the shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()
                || !useWorld() || VISIBLE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Game time plus the partial tick, so the animations move smoothly between ticks.
        double now = world.getGameTime() + event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer air = buffers.getBuffer(FilamentVfx.TYPE);

        for (Field field : VISIBLE) {
            float fade = field.fade(now);
            for (int arc = 0; arc < 5; arc++) {
                // Each arc's phase cycles every 1/0.012 ≈ 83 ticks. Its radius shrinks from 2.65 +
                // 0.065·stage down to 0.45, then snaps back outward.
                double phase = ((now - field.born) * 0.012 + arc * 0.2) % 1;
                double radius = 0.45 + (1 - phase) * (2.2 + field.stage * 0.065);
                double angle = arc * 1.73 + now * 0.006;
                for (int segment = 0; segment < 12; segment++) {
                    double a = angle + segment * 0.055, b = a + 0.055;
                    Vec3 p = field.center.add(Math.cos(a) * radius, 0.65 + arc * 0.36,
                            Math.sin(a) * radius);
                    Vec3 q = field.center.add(Math.cos(b) * radius,
                            0.65 + arc * 0.36 + 0.015, Math.sin(b) * radius);
                    // The sine over 12 segments makes each arc fade out at both ends and peak in
                    // the middle.
                    float alpha = fade * (0.025F + field.stage * 0.002F)
                            * (float) Math.sin(segment * Math.PI / 12);
                    FilamentVfx.ribbon(air, matrix, p, q, camera, 0.025,
                            0.63F, 0.68F, 0.76F, alpha, alpha);
                }
            }
            double pulseAge = now - field.pulse;
            // The ring lasts 10 ticks and descends from 2.26 to 0.06 above the center while its
            // opacity rises and falls.
            if (pulseAge >= 0 && pulseAge < 10) {
                double descent = 1 - pulseAge / 10;
                double r = 1.2 + field.stage * 0.055;
                for (int segment = 0; segment < 32; segment++) {
                    double a = segment * Math.PI / 16, b = (segment + 1) * Math.PI / 16;
                    Vec3 p = field.center.add(Math.cos(a) * r,
                            descent * 2.2 + 0.06, Math.sin(a) * r);
                    Vec3 q = field.center.add(Math.cos(b) * r,
                            descent * 2.2 + 0.06, Math.sin(b) * r);
                    float opacity = (float) Math.sin(pulseAge / 10 * Math.PI)
                            * (0.025F + field.stage * 0.0015F);
                    FilamentVfx.ribbon(air, matrix, p, q, camera,
                            0.035, 0.42F, 0.45F, 0.5F, opacity, opacity);
                }
            }
        }

        int unstable = 0;
        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof Projectile projectile)
                    || entity.distanceToSqr(camera) > 48 * 48) {
                continue;
            }
            // At most 24 projectiles within 48 blocks are examined per frame, whether or not they
            // turn out weak.
            if (++unstable > 24) {
                break;
            }
            for (Field field : VISIBLE) {
                if (weakProjectile(projectile, field)) {
                    // now % 1 is the partial tick used to interpolate the projectile's position.
                    Vec3 p = projectile.getPosition((float) (now % 1));
                    Vec3 velocity = projectile.getDeltaMovement().normalize();
                    for (int i = 0; i < 3; i++) {
                        Vec3 q = p.subtract(velocity.scale(i * 0.12))
                                .add(0, Math.sin(now * 0.8 + i) * 0.07, 0);
                        FilamentVfx.ribbon(air, matrix, q, q.subtract(velocity.scale(0.07)),
                                camera, 0.025, 0.56F, 0.55F, 0.68F, 0.12F, 0);
                    }
                    // Each projectile gets a single trail even when it lies inside several fields.
                    break;
                }
            }
        }
        // The filament batch is flushed before the MATTER buffer is taken.
        buffers.endBatch(FilamentVfx.TYPE);

        VertexConsumer matter = buffers.getBuffer(MATTER);
        for (Field field : VISIBLE) {
            float fade = field.fade(now);
            for (int i = 0; i < field.ground.size(); i++) {
                Vec3 base = field.ground.get(i);
                // Each ground point gets a filament pointing away from the center. It is bent left
                // or right by index parity, and its length grows with index, stage and fade.
                Vec3 outward = base.subtract(field.center).multiply(1, 0, 1).normalize();
                Vec3 bend = new Vec3(-outward.z, 0, outward.x).scale((i % 2 == 0 ? 1 : -1) * 0.13);
                Vec3 tip = base.add(outward.scale((0.22 + i * 0.035)
                        * (1 + field.stage * 0.055) * fade));
                FilamentVfx.ribbon(matter, matrix, base, tip.add(bend), camera,
                        0.018, 0.045F, 0.036F, 0.055F, fade * 0.55F, fade * 0.25F);
                FilamentVfx.ribbon(matter, matrix, tip.add(bend), tip.add(outward.scale(0.16)),
                        camera, 0.012, 0.045F, 0.036F, 0.055F, fade * 0.25F, 0);
                double lift = 0.012;
                // Unlike ribbon, which takes the camera as an argument, cube expects a
                // camera-relative center, so the camera position is subtracted here.
                cube(matter, matrix, base.add(outward.scale(lift * 0.2)).add(0, lift, 0)
                        .subtract(camera), 0.035 + i % 3 * 0.018 + field.stage * 0.001,
                        fade * 0.65F);
            }
        }
        buffers.endBatch(MATTER);
    }

    /**
     * Writes six quads of four vertices each. The vertical axis is squashed to 0.12 of the size,
     * which makes flat slabs. Face 4, the top, is shaded brightest at 0.43, and the others use 0.2
     * + 0.024·face.
     */
    private static void cube(VertexConsumer out, Matrix4f matrix, Vec3 c, double size, float alpha) {
        for (int face = 0; face < STONE_FACES.length; face++) {
            float shade = face == 4 ? 0.43F : 0.2F + face * 0.024F;
            for (int point : STONE_FACES[face]) {
                double[] p = STONE_POINTS[point];
                out.addVertex(matrix, (float) (c.x + p[0] * size),
                        (float) (c.y + p[1] * size * 0.12), (float) (c.z + p[2] * size))
                        .setColor(shade, shade * 0.95F, shade * 0.9F, alpha);
            }
        }
    }

    private static final double[][] STONE_POINTS = {
            {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}
    };
    /**
     * Corner indices into STONE_POINTS. Face 4 uses the four corners with y = +1, which form the
     * top.
     */
    private static final int[][] STONE_FACES = {
            {0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
            {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}
    };

    /**
     * Translucent position-color quads that are depth-tested but write color only and disable
     * culling, so overlapping slabs and filaments do not hide each other.
     */
    private static final RenderType MATTER = RenderType.create(
            "cultivation_pressure_matter", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 32768, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setOutputState(FilamentVfx.WORLD_TARGET)
                    .createCompositeState(false));
}
