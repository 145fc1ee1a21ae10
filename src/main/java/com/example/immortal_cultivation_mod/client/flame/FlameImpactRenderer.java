/*
 * Tracks and draws flame impact effects on the client. `accept` records each payload once per
 * impact id into a bounded, insertion-ordered map. `tick` expires impacts at age 600 and, for
 * impacts that damaged terrain, shares a per-tick budget of raycast probes that collect nearby
 * block surfaces. `render` draws the blast shell, flame shape, debris and scorch marks into one
 * energy buffer, and feeds heat haze. `flash` tints the screen during the first 5 ticks. Every
 * handler calls `use` first, so all state is dropped whenever the client level changes or the
 * player logs out.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.CombatCameraVfx;
import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameImpactShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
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

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameImpactRenderer {
    /** Maximum tracked impacts; the oldest is evicted first. */
    private static final int MAX_ACTIVE = 12;
    /** Maximum impacts rendered or sampled at once. */
    private static final int MAX_VISIBLE = 6;
    /** Surface probes per impact. */
    private static final int SURFACE_SAMPLES = 28;

    /** A flying rock fragment: launch velocity in blocks per tick, size and spin phase. */
    private record Fragment(Vec3 velocity, float size, float spin) {
    }

    /**
     * A probed block face: point is relative to the impact center and lifted slightly off the
     * face, and normal is the face's axis-aligned unit normal.
     */
    private record Surface(Vec3 point, Vec3 normal) {
    }

    /**
     * Per-impact state. The fragments are fixed at construction, while the surfaces list grows a
     * few probes at a time through `sample`.
     */
    private static final class Impact {
        final FlameImpactPayload data;
        final FlameKind kind;
        final BlockState debris;
        final long start;
        final List<Surface> surfaces = new ArrayList<>();
        final List<Fragment> fragments = new ArrayList<>();
        /**
         * Index of the next surface probe; it counts up to SURFACE_SAMPLES and goes back to 0 on
         * the single resample.
         */
        int probes;
        /** Surfaces have been cleared and probed again once at age 24. */
        boolean resampled;

        Impact(FlameImpactPayload data, long start) {
            this.data = data;
            this.kind = FlameKind.fromId(data.flame());
            this.debris = Block.stateById(data.terrainState());
            this.start = start;
            // Seeding from the payload makes the same payload always produce the same 18 fragments
            // on any client.
            RandomSource random = RandomSource.create(data.seed());
            for (int i = 0; i < 18; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Horizontal speed is a radius term times a 0.5 to 1.1 random factor; for radius 8
                // that is 0.42 × (0.5 to 1.1), or about 0.21 to 0.46 blocks per tick.
                double speed = (0.22 + data.radius() * 0.025) * (0.5 + random.nextDouble() * 0.6);
                // The size adds up to min(0.5, radius × 0.016) to a 0.12 base, so radius 8 gives
                // 0.12 to 0.248 and the bonus stops growing at radius 31.25.
                fragments.add(new Fragment(
                        new Vec3(Math.cos(angle) * speed, 0.22 + random.nextDouble()
                                * (0.30 + data.radius() * 0.020), Math.sin(angle) * speed),
                        0.12F + random.nextFloat() * Math.min(0.5F, data.radius() * 0.016F),
                        random.nextFloat() * 6.0F));
            }
        }

        /**
         * Age is measured against the shared `world` clock, which is only meaningful because `use`
         * clears every impact when the level changes; partial adds the fraction of the tick for
         * smooth rendering.
         */
        float age(float partial) {
            return world.getGameTime() - start + partial;
        }

        /**
         * Returns the squared distance, so callers compare it against squared thresholds.
         */
        double distance(Vec3 camera) {
            return data.center().distanceToSqr(camera);
        }
    }

    /**
     * Insertion order makes the first key the oldest impact, which `accept` evicts first.
     */
    private static final Map<UUID, Impact> IMPACTS = new LinkedHashMap<>();
    /** Recently seen impact ids -> arrival tick, so a duplicate packet is ignored.
     * Pruned by age and capped. */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * The level that both maps belong to; it is null when no level is loaded.
     */
    private static ClientLevel world;

    private FlameImpactRenderer() {
    }

    /** Clears all impact state when the client level changes. */
    private static void use(ClientLevel level) {
        // An identity comparison: the same level object leaves the state alone, and any other
        // level, including null, wipes it.
        if (world == level) {
            return;
        }
        IMPACTS.clear();
        SEEN.clear();
        world = level;
    }

    /**
     * Ignores payloads for another dimension and ids already seen, then stores the impact with the
     * current game time as its start.
     */
    public static void accept(FlameImpactPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        if (world == null || !world.dimension().location().equals(payload.dimension())
                || SEEN.containsKey(payload.impactId())) {
            return;
        }
        long now = world.getGameTime();
        // The id is marked as seen before eviction, so a late duplicate of an impact that was
        // already evicted is still dropped.
        SEEN.put(payload.impactId(), now);
        // Caps the seen ids at 128 by removing the oldest entries.
        while (SEEN.size() > 128) {
            SEEN.remove(SEEN.keySet().iterator().next());
        }
        // Using >= leaves room for the new entry, so the map never holds more than MAX_ACTIVE
        // impacts after the put.
        while (IMPACTS.size() >= MAX_ACTIVE) {
            IMPACTS.remove(IMPACTS.keySet().iterator().next());
        }
        IMPACTS.put(payload.impactId(), new Impact(payload, now));
        CombatCameraVfx.flameImpact(payload.center(), payload.radius(), payload.charge());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Passing null clears both maps and the world reference, so nothing carries over into the
        // next session.
        use(null);
    }

    /**
     * Returns 2 only when particles are set to ALL and 1 otherwise; the value chooses sphere sides
     * and the number of fragments drawn.
     */
    private static int detail() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.ALL ? 2 : 1;
    }

    /** Impacts in range ordered for budgeted work: just-started first, then nearest. */
    private static List<Impact> visible(Vec3 camera) {
        List<Impact> result = new ArrayList<>(IMPACTS.values());
        // Drops impacts farther than radius + 128 blocks; for radius 8 that limit is 136 blocks,
        // compared as 18496 squared.
        result.removeIf(impact -> impact.distance(camera)
                > Math.pow(impact.data.radius() + 128.0F, 2.0));
        // Impacts younger than 30 ticks get sort key 0, so they survive the cut to MAX_VISIBLE
        // even when they are farther away than older ones.
        result.sort(Comparator.<Impact>comparingInt(impact -> impact.age(0.0F) < 30.0F ? 0 : 1)
                .thenComparingDouble(impact -> impact.distance(camera)));
        if (result.size() > MAX_VISIBLE) {
            result.subList(MAX_VISIBLE, result.size()).clear();
        }
        return result;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        if (world == null || mc.isPaused()) {
            return;
        }
        long now = world.getGameTime();
        // Expiry uses the same 600-tick limit that `render` checks.
        IMPACTS.values().removeIf(impact -> impact.age(0.0F) >= 600.0F);
        // Seen ids are kept for 640 ticks, longer than an impact lives, so a duplicate that
        // arrives late cannot bring back an impact that has just expired.
        SEEN.values().removeIf(start -> now - start > 640L);
        // All visible impacts share 24 probes per tick, and each impact gets at most 6; they are
        // handed out in the fresh-first, nearest-first order from `visible`.
        int probes = 24;
        for (Impact impact : visible(mc.gameRenderer.getMainCamera().getPosition())) {
            float age = impact.age(0.0F);
            // Probing waits until age 6, and stops for the rest of the tick once the shared budget
            // is spent.
            if (!impact.data.terrainDamaged() || age < 6.0F || probes <= 0) {
                continue;
            }
            // Discard the early samples and probe again once at age 24
            if (age >= 24.0F && !impact.resampled) {
                // Because of the flag, this reset happens at most once per impact, and it gives
                // the impact all 28 probes again.
                impact.surfaces.clear();
                impact.probes = 0;
                impact.resampled = true;
            }
            int allowance = Math.min(6, probes);
            // Only the probes actually used are charged, which can be fewer than the allowance
            // once an impact has finished its 28.
            probes -= sample(impact, allowance);
        }
    }

    /** Returns the number of probes used. Block entities and unbreakable blocks
     * are skipped. */
    private static int sample(Impact impact, int budget) {
        int used = 0;
        Vec3 center = impact.data.center();
        float radius = impact.data.radius();
        // Each call does at most `budget` probes, and an impact never gets more than
        // SURFACE_SAMPLES probes in total before its one reset.
        while (impact.probes < SURFACE_SAMPLES && used < budget) {
            int index = impact.probes++;
            used++;
            // The angle advances about 137.5 degrees, the golden angle, per index, which spreads
            // successive probes around the ring without lining up.
            double angle = index * 2.399963;
            // Index 0 points straight down; the others take y between -0.18 and -0.96, so every
            // probe aims downward. For example, index 1 gives the fraction 0.618, so y = -0.18 -
            // 0.482 = -0.662.
            double y = index == 0 ? -1.0 : -0.18 - 0.78 * ((index * 0.618034) % 1.0);
            // This horizontal length makes the direction a unit vector.
            double horizontal = Math.sqrt(1.0 - y * y);
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y,
                    Math.sin(angle) * horizontal);
            // Each ray runs from 35% of the radius out to radius + 4; for radius 8 that is from
            // 2.8 to 12 blocks from the center.
            Vec3 from = center.add(direction.scale(radius * 0.35));
            Vec3 to = center.add(direction.scale(radius + 4.0F));
            // Skip probes that reach into unloaded chunks
            if (!world.hasChunkAt(BlockPos.containing(from))
                    || !world.hasChunkAt(BlockPos.containing(to))) {
                // A skipped probe still uses its index and counts against the budget, because both
                // counters were already advanced.
                continue;
            }
            // Traces against block collision shapes, ignores fluids, and passes the local player
            // as the context entity.
            HitResult result = world.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    Minecraft.getInstance().player));
            if (result instanceof BlockHitResult hit && result.getType() == HitResult.Type.BLOCK) {
                BlockState state = world.getBlockState(hit.getBlockPos());
                // A negative destroy speed marks an unbreakable block.
                if (!state.hasBlockEntity() && !(state.getDestroySpeed(world, hit.getBlockPos()) < 0.0F)) {
                    Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                    // The hit point is stored relative to the center and pushed 0.018 along the
                    // normal, so marks drawn there sit just above the face.
                    impact.surfaces.add(new Surface(
                            hit.getLocation().add(normal.scale(0.018)).subtract(center), normal));
                }
            }
        }
        return used;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage and never during a shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        if (world == null || IMPACTS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = event.getPoseStack();
        // Every impact writes into this one buffer, which is flushed once at the end.
        VertexConsumer out = buffers.getBuffer(FlameRenderTypes.energy());
        for (Impact impact : visible(camera)) {
            // Frustum culling uses a box around the center inflated by 2 × radius + 8.
            if (!event.getFrustum().isVisible(new AABB(impact.data.center(), impact.data.center())
                    .inflate(impact.data.radius() * 2.0F + 8.0F))) {
                continue;
            }
            float age = impact.age(partial);
            if (age < 0.0F || age >= 600.0F) {
                continue;
            }
            poses.pushPose();
            Vec3 relative = impact.data.center().subtract(camera);
            // Translating to the camera-relative center lets every shape and stored surface point
            // be expressed relative to the impact center.
            poses.translate(relative.x, relative.y, relative.z);
            Matrix4f matrix = poses.last().pose();
            cover(impact, age, out, matrix);
            // Wraps the sink with the impact radius; the flame shape, debris and surface lines or
            // cores go through this wrapper, while `cover` and the scorch discs write to the
            // buffer directly.
            ChargedFlameShape.Sink bounded = FlameImpactShape.withinRadius(
                    sink(out, matrix), impact.data.radius());
            FlameImpactShape.emit(impact.kind, age, impact.data.radius(),
                    impact.data.seed(), detail(), bounded);
            debris(impact, age, bounded);
            surfaces(impact, age, out, matrix, bounded);
            poses.popPose();

            // Heat haze over the blast while it is fresh
            if (age < 160.0F && impact.kind != FlameKind.NETHER) {
                // Haze strength falls from 0.8 to 0 at age 160, and its size is 2 × radius capped
                // at 24.
                FlameHeatHaze.observeCharge(impact.kind, impact.data.center(),
                        0.8F * (1.0F - age / 160.0F), Math.min(24.0F, impact.data.radius() * 2.0F));
            }
            // Lingering warmth over some of the scorched surfaces
            if (age >= 30.0F && impact.kind != FlameKind.NETHER) {
                // Warmth falls linearly from 0.3 to 0 at age 600.
                float warmth = 0.3F * (1.0F - age / 600.0F);
                // Uses surfaces 0, 4, 8 and 12 at most, so there are never more than four warmth
                // points per impact.
                for (int i = 0; i < Math.min(16, impact.surfaces.size()); i += 4) {
                    FlameHeatHaze.observeCharge(impact.kind, impact.data.center()
                            .add(impact.surfaces.get(i).point), warmth,
                            2.0F + impact.data.radius() * 0.08F);
                }
            }
        }
        // Flushes the shared energy buffer once, after every impact has been written.
        buffers.endBatch(FlameRenderTypes.energy());
    }

    private static ChargedFlameShape.Sink sink(VertexConsumer out, Matrix4f matrix) {
        return new ChargedFlameShape.Sink() {
            @Override
            public void line(Vec3 a, Vec3 b, float width, int color, float alpha) {
                // Skips nearly transparent lines.
                if (alpha > 0.002F) {
                    FlameVfxRenderer.beam(out, matrix, a, b, width, color, alpha);
                }
            }

            @Override
            public void core(Vec3 p, float radius, int color, float alpha) {
                if (alpha <= 0.002F) {
                    return;
                }
                // A large core at the origin is the blast globe and gets more sides
                boolean globe = radius > 2.0F && p.lengthSqr() < 0.001;
                int sides = globe
                        ? (detail() == 2 ? 32 : 20)
                        : (radius > 0.3 ? 8 : 6);
                FlameVfxRenderer.sphere(out, matrix, p, radius, color, alpha, sides, globe ? 12 : 4);
            }

            @Override
            public void leaf(Vec3 p, Vec3 direction, float size, int color, float alpha) {
                if (alpha <= 0.002F) {
                    return;
                }
                // A zero-length direction falls back to straight up.
                Vec3 forward = direction.lengthSqr() < 0.001 ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
                // The cross product with up is zero when forward is vertical, so the X axis is
                // used in that case.
                Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
                if (side.lengthSqr() < 0.001) {
                    side = new Vec3(1.0, 0.0, 0.0);
                }
                side = side.normalize().scale(size * 0.38);
                // Four vertices make a diamond: the faint back tip (alpha × 0.2), one side, the
                // front tip (alpha × 0.7), then the other side.
                FlameVfxRenderer.vertex(out, matrix, p.subtract(forward.scale(size)), color, alpha * 0.2F);
                FlameVfxRenderer.vertex(out, matrix, p.add(side), color, alpha);
                FlameVfxRenderer.vertex(out, matrix, p.add(forward.scale(size)), color, alpha * 0.7F);
                FlameVfxRenderer.vertex(out, matrix, p.subtract(side), color, alpha);
            }
        };
    }

    /** Dark shell filling the blast sphere during the first 30 ticks, only when
     * terrain was damaged. */
    private static void cover(Impact impact, float age, VertexConsumer out, Matrix4f matrix) {
        if (age >= 30.0F || !impact.data.terrainDamaged()) {
            return;
        }
        // t goes from 0 at age 8 to 1 at age 30, and fade is 1 minus smoothstep(t); at age 19, t =
        // 0.5 and fade = 0.5.
        float t = Mth.clamp((age - 8.0F) / 22.0F, 0.0F, 1.0F);
        float fade = 1.0F - t * t * (3.0F - 2.0F * t);
        // Nether impacts use a fixed dark color; other kinds mix 18% of the flame color into a
        // dark base.
        int color = impact.kind == FlameKind.NETHER
                ? 0x150B22
                : ChargedFlameShape.mix(0x51443A, impact.kind.color(), 0.18F);
        // Three nested spheres, each 1.2% smaller than the last.
        for (int layer = 0; layer < 3; layer++) {
            float radius = impact.data.radius() * (1.0F - layer * 0.012F);
            FlameVfxRenderer.sphere(out, matrix, Vec3.ZERO, radius, color, fade * 0.72F, detail() == 2 ? 32 : 20, 12);
        }
    }

    /** Flying rock fragments that come to rest on sampled upward-facing surfaces
     * and fade out by age 55. */
    private static void debris(Impact impact, float age, ChargedFlameShape.Sink out) {
        // There is no debris for air or fluid states, or for impacts that did not damage terrain.
        if (age >= 55.0F || !impact.data.terrainDamaged() || impact.debris.isAir()
                || !impact.debris.getFluidState().isEmpty()) {
            return;
        }
        // Opacity stays 1 until age 41 and then falls linearly to 0 at age 55; at age 48 it is
        // 0.5.
        float opacity = Mth.clamp((55.0F - age) / 14.0F, 0.0F, 1.0F);
        // At detail 1 only the first 8 of the 18 fragments are drawn.
        int count = detail() == 2 ? impact.fragments.size() : 8;
        for (int i = 0; i < count; i++) {
            Fragment rock = impact.fragments.get(i);
            // Follows a ballistic path: the launch velocity times age, minus 0.023 × age² of drop.
            Vec3 pos = rock.velocity.scale(age).add(0.0, -0.023 * age * age, 0.0);
            // The default floor is 0.8 × radius below the center, used when no sampled surface
            // matches.
            float floor = -impact.data.radius() * 0.80F;
            for (Surface surface : impact.surfaces) {
                // An upward-facing surface within max(2, 0.15 × radius) horizontally sets the
                // floor; if several match, the last one in the list wins.
                if (surface.normal.y > 0.5 && surface.point.subtract(pos)
                        .multiply(1.0, 0.0, 1.0).lengthSqr()
                        < Math.max(2.0, impact.data.radius() * 0.15)
                        * Math.max(2.0, impact.data.radius() * 0.15)) {
                    floor = (float) surface.point.y;
                }
            }
            // The fragment is held so it rests one size-unit above the floor.
            if (pos.y < floor + rock.size) {
                // Small bounce while resting on the floor
                double bounce = Math.abs(Mth.sin(age * 0.80F + rock.spin)) * 0.16 * opacity;
                pos = new Vec3(pos.x, floor + rock.size + bounce, pos.z);
            }
            // The flame tint starts at 45% and drops to none by age 22.5.
            int tint = ChargedFlameShape.mix(0x514A42, impact.kind.color(),
                    Math.max(0.0F, 0.45F - age / 50.0F));
            out.core(pos, rock.size, tint, opacity);
        }
    }

    /** Scorch marks, cracks and small flames on the sampled surfaces. */
    private static void surfaces(Impact impact, float age, VertexConsumer out, Matrix4f matrix,
            ChargedFlameShape.Sink bounded) {
        // Surface marks start at age 10 and need at least one sampled surface.
        if (age < 10.0F || !impact.data.terrainDamaged() || impact.surfaces.isEmpty()) {
            return;
        }
        // Fade stays 1 until age 160, then falls to 0 at age 600 and is squared; at age 380, 1 -
        // 0.5 = 0.5, squared to 0.25.
        float fade = 1.0F - Mth.clamp((age - 160.0F) / 440.0F, 0.0F, 1.0F);
        fade *= fade;
        // Heat falls linearly from 1 to 0 at age 360.
        float heat = Mth.clamp(1.0F - age / 360.0F, 0.0F, 1.0F);
        // Mark size grows with radius up to 2.4; radius 8 gives 0.66.
        float size = Math.min(2.4F, 0.38F + impact.data.radius() * 0.035F);
        for (int index = 0; index < impact.surfaces.size(); index++) {
            Surface surface = impact.surfaces.get(index);
            // Builds a tangent basis (u, v) on the face, falling back to the X axis when the
            // normal is vertical.
            Vec3 u = surface.normal.cross(new Vec3(0.0, 1.0, 0.0));
            if (u.lengthSqr() < 0.001) {
                u = new Vec3(1.0, 0.0, 0.0);
            }
            u = u.normalize();
            Vec3 v = surface.normal.cross(u).normalize();
            Vec3 p = surface.point;
            // Dark scorch disc
            for (int segment = 0; segment < 8; segment++) {
                double a = segment * Math.PI / 4.0;
                double b = (segment + 1) * Math.PI / 4.0;
                Vec3 first = p.add(u.scale(Math.cos(a) * size)).add(v.scale(Math.sin(a) * size * 0.65));
                Vec3 second = p.add(u.scale(Math.cos(b) * size)).add(v.scale(Math.sin(b) * size * 0.65));
                FlameVfxRenderer.vertex(out, matrix, p, 0x160F16, fade * 0.45F);
                FlameVfxRenderer.vertex(out, matrix, first, 0x160F16, fade * 0.12F);
                FlameVfxRenderer.vertex(out, matrix, second, 0x160F16, fade * 0.12F);
                FlameVfxRenderer.vertex(out, matrix, p, 0x160F16, fade * 0.45F);
            }

            // The crack steps from p - u·size across to p + u·size. The factor segment / 2.5 - 1
            // gives -0.6, -0.2, 0.2, 0.6 and 1.0, and each step is offset sideways along v by a
            // sine term.
            Vec3 last = p.subtract(u.scale(size));
            int tint = ChargedFlameShape.mix(0x24162B, impact.kind.color(), heat);
            for (int segment = 1; segment <= 5; segment++) {
                Vec3 next = p.add(u.scale(size * (segment / 2.5 - 1.0)))
                        .add(v.scale(Math.sin(segment * 2.1 + index) * size * 0.21));
                bounded.line(last, next, 0.02F + size * 0.023F, tint, fade * (0.25F + heat * 0.50F));
                last = next;
            }

            // Every fourth surface gets a small flickering flame while any heat remains.
            if (index % 4 == 0 && heat > 0.01F) {
                float flicker = 0.7F + 0.3F * Mth.sin(age * 0.24F + index);
                Vec3 tip = p.add(surface.normal.scale(size * (0.5 + flicker)));
                bounded.line(p, tip, size * 0.120F, impact.kind.color(), fade * heat * 0.48F);
                bounded.core(tip, size * 0.080F, ChargedFlameShape.coreColor(impact.kind, heat), fade * heat * 0.60F);
            }
        }
    }

    /** Brief screen flash tinted by the flame, scaled by distance, facing and the
     * screen effect setting. */
    @SubscribeEvent
    public static void flash(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        use(mc.level);
        // No flash is drawn while the GUI is hidden or when there is no player.
        if (world == null || mc.player == null || mc.options.hideGui) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The screen effect setting scales the flash, and a value of 0 turns it off.
        float option = ((Double) mc.options.screenEffectScale().get()).floatValue();
        if (option <= 0.0F) {
            return;
        }
        float brightest = 0.0F;
        int color = 0xFFF3DD;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        for (Impact impact : IMPACTS.values()) {
            float age = impact.age(partial);
            // Only impacts in their first 5 ticks count.
            if (age < 0.0F || age >= 5.0F) {
                continue;
            }
            float distance = (float) eye.distanceTo(impact.data.center());
            // Full strength inside the radius, fading out over 32 blocks beyond it
            float weight = Mth.clamp(1.0F - Math.max(0.0F, distance - impact.data.radius()) / 32.0F, 0.0F, 1.0F);
            // Facing away from an impact outside its radius dims the flash
            Vec3 incoming = impact.data.center().subtract(eye);
            // Facing away from an impact outside its radius cuts the weight to 10%.
            if (distance > impact.data.radius() && incoming.lengthSqr() > 0.001
                    && incoming.normalize().dot(mc.player.getLookAngle()) < 0.0) {
                weight *= 0.1F;
            }
            // The strongest impact decides both the brightness and the tint, which is its flame
            // color mixed 75% toward white.
            float amount = (1.0F - age / 5.0F) * weight * option;
            if (amount > brightest) {
                brightest = amount;
                color = ChargedFlameShape.mix(impact.kind.color(), 0xFFFFFF, 0.75F);
            }
        }
        if (brightest > 0.002F) {
            GuiGraphics graphics = event.getGuiGraphics();
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    ((int) (brightest * 90.0F)) << 24 | color);
        }
    }
}
