/*
 * Client-side store and renderer for weapon visual effects that arrive as network payloads. The
 * two accept overloads file Effect and SkillEffect records into three capped static lists tied to
 * the current client level. The tick handler drops entries whose game-time age passes their limit.
 * The render handler draws what remains after particles: first the starfall sword models through
 * the item renderer, then ribbon geometry through FilamentVfx.TYPE for skills, qi trails and
 * active effects, in that order. A shared quads counter caps all ribbon geometry at 10000 per
 * frame, and every drawing helper checks or adds to it.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.SevenStarPattern;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads.Effect;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads.SkillEffect;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads.Visual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The handlers are static and registered for the client distribution only, so every list below is
 * per-client state.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class HigherWeaponEffects {
    /**
     * Slam and starfall effects, kept in arrival order; at most 32 are held and the oldest is
     * evicted first.
     */
    private static final ArrayList<Effect> ACTIVE = new ArrayList<>();
    private static final ArrayList<SkillEffect> SKILLS = new ArrayList<>();
    /**
     * Earlier projectile skill effects displaced by a newer update, kept as fading trails for 6
     * ticks; capped at 96 like SKILLS.
     */
    private static final ArrayList<SkillEffect> QI_TRAILS = new ArrayList<>();
    /**
     * Reset at the start of each render pass and increased by every emitted ribbon or blade strip.
     */
    private static int quads;
    /**
     * The level the three lists belong to; null when no level is loaded.
     */
    private static ClientLevel world;

    /**
     * Clears all lists whenever the level changes, including a change to null, so effects are
     * never drawn against another world's game time. With a null level, world becomes null and
     * both tick and render return early.
     */
    private static void use(ClientLevel level) {
        if (world != level) {
            ACTIVE.clear();
            SKILLS.clear();
            QI_TRAILS.clear();
            world = level;
        }
    }

    /**
     * Ignores the effect when no level is loaded or its dimension differs from the client's. For
     * example, a 33rd effect evicts the first one received before being appended.
     */
    public static void accept(Effect effect) {
        var level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(effect.dimension())) return;
        use(level);
        if (ACTIVE.size() >= 32) ACTIVE.removeFirst();
        ACTIVE.add(effect);
    }

    /**
     * Rejects non-finite endpoints or width, because these values feed straight into vertex
     * positions and ring radii.
     */
    public static void accept(SkillEffect effect) {
        var level = Minecraft.getInstance().level;
        if (level == null
                || !level.dimension().location().equals(effect.dimension())
                || !finite(effect.from())
                || !finite(effect.to())
                || !Float.isFinite(effect.width())) return;
        use(level);
        // A non-negative projectileId marks a projectile update. Each older SKILLS entry it
        // replaces is first copied into QI_TRAILS. Then every trail it replaces has its blade mask
        // combined with the new mask through and. Trails left with an empty blade are dropped.
        if (effect.projectileId() >= 0) {
            for (var previous : SKILLS) {
                if (effect.replaces(previous) && previous.start() < effect.start()) {
                    if (QI_TRAILS.size() >= 96) QI_TRAILS.removeFirst();
                    QI_TRAILS.add(previous);
                }
            }
            QI_TRAILS.replaceAll(previous -> effect.replaces(previous)
                    ? new SkillEffect(previous.dimension(), previous.visual(), previous.from(),
                    previous.to(), previous.width(), previous.start(), previous.color(),
                    previous.bladeMask().and(effect.bladeMask()), previous.projectileId())
                    : previous);
            QI_TRAILS.removeIf(SkillEffect::emptyBlade);
        }
        // Replaced entries leave SKILLS for every incoming effect. An incoming effect with an
        // empty blade therefore acts purely as a removal.
        SKILLS.removeIf(effect::replaces);
        if (effect.emptyBlade()) return;
        if (SKILLS.size() >= 96) SKILLS.removeFirst();
        SKILLS.add(effect);
    }

    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Lifetime in ticks, used for expiry in tick, for the age cut-off in render, and as the
     * denominator of progress in drawSkill. Visuals without a listed case, such as STAR, FLAME or
     * HOOK, last 5 ticks.
     */
    private static int lifetime(Visual visual) {
        return switch (visual) {
            case THRUST, CLEAVE, SWEEP, GUST -> 10;
            case THUNDER_SEAL -> 18;
            case SILK -> 24;
            case QI_RISING, QI_FALLING, QI_LEVEL, QI_CONE -> 3;
            case QI_IMPACT -> 7;
            default -> 5;
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        use(Minecraft.getInstance().level);
        if (world == null) return;
        // Starfall lasts 62 ticks and slam 12, matching the fade windows in drawStarfall and
        // drawSlam. The comparison is strict, so an entry survives the tick at which its age
        // equals the limit.
        ACTIVE.removeIf(e -> world.getGameTime() - e.start() > (e.starfall() ? 62 : 12));
        SKILLS.removeIf(e -> world.getGameTime() - e.start() > lifetime(e.visual()));
        QI_TRAILS.removeIf(e -> world.getGameTime() - e.start() > 6L);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage and skips shader-pack shadow passes, so the
        // effects are not rendered a second time into shadow maps.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null
                || ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        // The partial tick makes age continuous between game ticks, so fades and motion
        // interpolate smoothly.
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ItemStack sword = new ItemStack(ModItems.SEVEN_STAR_SWORD.get());
        // Seven swords per starfall descend from 1 + (1 − t²)·6 blocks above their pattern point,
        // where t is the travel progress. At t = 0 a sword sits 7 up, and at t = 0.5 it sits 5.5
        // up. A sword is hidden once t reaches 1. Each one is flipped 180° about Z, doubled in
        // size, drawn at full packed light, and seeded with its index.
        for (Effect effect : ACTIVE) if (effect.starfall()) {
            double age = world.getGameTime() - effect.start() + partial;
            if (age < 0.0 || age > 62.0 || effect.center().distanceToSqr(camera) > 96.0 * 96.0) continue;
            for (int i = 0; i < 7; i++) {
                double travel = SevenStarPattern.progress(age, i);
                if (travel >= 1.0) continue;
                Vec3 position = SevenStarPattern.point(effect.center(), i)
                        .add(0.0, 1.0 + (1.0 - travel * travel) * 6.0, 0.0)
                        .subtract(camera);
                pose.pushPose();
                pose.translate(position.x, position.y, position.z);
                pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
                pose.scale(2.0f, 2.0f, 2.0f);
                mc.getItemRenderer().renderStatic(
                        sword, ItemDisplayContext.FIXED, 0xf000f0, OverlayTexture.NO_OVERLAY,
                        pose, buffers, world, i);
                pose.popPose();
            }
        }
        // Flushes the item models before switching the shared buffer source over to the filament
        // render type.
        buffers.endBatch();
        VertexConsumer out = buffers.getBuffer(FilamentVfx.TYPE);
        Matrix4f matrix = pose.last().pose();
        // Per-frame cap on emitted quads, shared by all effects.
        quads = 0;
        for (var effect : SKILLS) {
            if (quads >= 10000) break;
            // Culls a skill only when both of its endpoints lie more than 96 blocks from the
            // camera.
            if (effect.from().distanceToSqr(camera) > 96 * 96
                    && effect.to().distanceToSqr(camera) > 96 * 96) continue;
            double age = world.getGameTime() - effect.start() + partial;
            if (age < 0.0 || age > lifetime(effect.visual())) continue;
            drawSkill(out, matrix, camera, effect, age);
        }

        // Trails are drawn with age fixed at 1.0, so their centre sits at the to endpoint. Only
        // alpha follows real age: 0.22·(1 − age/6)², which at age 3 gives 0.055.
        for (var effect : QI_TRAILS) {
            double age = world.getGameTime() - effect.start() + partial;
            if (quads >= 10000) break;
            if (age < 0.0 || age >= 6.0 || effect.to().distanceToSqr(camera) > 96.0 * 96.0) continue;
            Vec3 forward = effect.to().subtract(effect.from()).normalize();
            // When from equals to, the normalized direction has no length and the trail is
            // skipped.
            if (forward.lengthSqr() < 0.001) continue;

            drawExternalQi(out, matrix, camera, effect, forward, effect.width(), 1.0,
                    (float) (0.22 * Math.pow(1.0 - age / 6.0, 2.0)));
        }

        // No upper age check is needed here, because tick removes old entries and drawSlam returns
        // once its fade hits zero.
        for (var effect : ACTIVE) {
            if (quads >= 10000) break;
            if (effect.center().distanceToSqr(camera) > 96 * 96) continue;
            double age = world.getGameTime() - effect.start() + partial;
            if (age < 0) continue;
            if (effect.starfall()) drawStarfall(out, matrix, camera, effect.center(), age);
            else drawSlam(out, matrix, camera, effect.center(), age);
        }
        // Flushes only the filament type batched above.
        buffers.endBatch(FilamentVfx.TYPE);
    }

    /**
     * Builds a basis from the endpoints. Forward is the travel direction, side is the horizontal
     * perpendicular (−z, 0, x), and up is forward × side. A vertical forward leaves side empty, so
     * it falls back to +X. Fade is (1 − progress)^0.8, which gives about 0.574 at half-life. Any
     * visual with no case in the switch draws nothing.
     */
    private static void drawSkill(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, SkillEffect effect, double age) {
        Vec3 from = effect.from(), to = effect.to();
        Vec3 forward = to.subtract(from).normalize();
        if (forward.lengthSqr() < 1.0E-3) forward = new Vec3(0, 0, 1);
        var side = new Vec3(-forward.z, 0.0, forward.x).normalize();
        if (side.lengthSqr() < 1.0E-3) side = new Vec3(1, 0, 0);
        var up = forward.cross(side).normalize();
        double width = HigherWeaponPayloads.clampWidth(effect.visual(), effect.width());
        double progress = age / lifetime(effect.visual());
        float fade = (float) Math.pow(1.0 - progress, .8);

        switch (effect.visual()) {
            // A thin bright core and a wider faint halo along the path, plus four spokes of length
            // 0.23 around the tip.
            case STAR -> {
                stroke(out, matrix, camera, from, to, .08, 0xf7dc96, .6f * fade);
                stroke(out, matrix, camera, from, to, .19, 0x728cd3, .18f * fade);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0;
                    var tip = to.add(side.scale(Math.cos(a) * .23)).add(up.scale(Math.sin(a) * .23));
                    stroke(out, matrix, camera, to, tip, .055, 0xf7ead3, .65f * fade);
                }
            }
            // Two crescents sit just behind the tip, the second set 0.14 further back. Each spans
            // −r to r sideways over 20 segments and bows forward along a parabola peaking at 0.55.
            // Stroke width follows sin(tπ), so each crescent tapers to nothing at both ends. At t
            // = 0.25, x is −0.5r and bow is 0.4125.
            case FLAME, FLAME_CHARGED, WIND -> {
                boolean fire = effect.visual() != Visual.WIND;
                int edge = fire ? 0xffa348 : 0xc3efe0, tail = fire ? 0xb9512d : 0x4c9d9b;
                double r = Math.max(.45, width);
                for (int layer = 0; layer < 2; layer++) {
                    var center = to.subtract(forward.scale(.55 + layer * .14));
                    Vec3 last = null;
                    for (int i = 0; i <= 20; i++) {
                        double t = i / 20.0;
                        double x = (t * 2.0 - 1.0) * r;
                        double bow = (1.0 - Math.pow(t * 2.0 - 1.0, 2.0)) * .55;
                        var next = center.add(side.scale(x)).add(forward.scale(bow))
                                .add(up.scale(Math.sin(t * Math.PI) * (fire ? .18 : .08)));
                        if (last != null) {
                            stroke(out, matrix, camera, last, next,
                                    (layer == 0 ? .08 : .17) * Math.sin(t * Math.PI),
                                    layer == 0 ? edge : tail, fade * (layer == 0 ? .60f : .20f));
                        }
                        last = next;
                    }
                }
                stroke(out, matrix, camera, from, to, fire ? .10 : .06, tail, .30f * fade);
            }
            // Two horizontal rings grow from 25% to 100% of the width over the lifetime.
            case GUST -> {
                double r = width * (.25 + .75 * progress);
                ring(out, matrix, camera, from.add(0, .45, 0), r, .10, 0xb4e6d5, .45f * fade);
                ring(out, matrix, camera, from.add(0, .80, 0), r * .9, .05, 0x70aaa5, .30f * fade);
            }
            case QI_RISING, QI_FALLING, QI_LEVEL, QI_CONE, QI_IMPACT ->
                    drawExternalQi(out, matrix, camera, effect, forward, width, age, fade);
            // The radius is clamped to 0.7–1.4. Each square is traced through five corners at
            // 0.68r, the fifth repeating the first so the outline closes. The second square is
            // rotated 45°.
            case THUNDER_SEAL -> {
                var center = from.add(0.0, .035, 0.0);
                double r = Math.min(1.4, Math.max(.7, width));
                ring(out, matrix, camera, center, r, .03, 0x91bbed, .55f * fade);
                ring(out, matrix, camera, center, r * .78, .02, 0xcfceeb, .45f * fade);
                for (int square = 0; square < 2; square++) {
                    Vec3 p = null; for (int i = 0; i <= 4; i++) {
                        double a = i * Math.PI / 2.0 + square * Math.PI / 4.0;
                        var np = center.add(Math.cos(a) * r * .68, 0, Math.sin(a) * r * .68);
                        if (p != null) stroke(out, matrix, camera, p, np, .025, 0xb2caf2, .55f * fade);
                        p = np;
                    }
                }
            }
            // Besides the shaft, an arc running from −0.9 to 1.25π radians in the side/up plane,
            // centred 0.2 below the tip, forms the hook.
            case HOOK -> {
                stroke(out, matrix, camera, from, to, .055, 0x5dbec2, .45f * fade);
                var center = to.subtract(up.scale(.2));
                arc(out, matrix, camera, center, side, up, .28, -.9, Math.PI * 1.25, .035,
                        0xb9ded5, .75f * fade, 14);
                stroke(out, matrix, camera, to.subtract(forward.scale(.35)), to, .075, 0x749b99, .5f * fade);
            }
            // Three cords, offset by 120°, wind 1.5 turns around the path. Their spread is
            // sin(tπ)·0.10, so all cords meet at both endpoints. Three rings are then stacked 0.3
            // apart around the tip.
            case SILK -> {
                for (int cord = 0; cord < 3; cord++) {
                    Vec3 last = from;
                    for (int i = 1; i <= 18; i++) {
                        double t = i / 18.0;
                        double phase = t * Math.PI * 3.0 + cord * Math.PI * 2.0 / 3.0;
                        double spread = Math.sin(t * Math.PI) * .10;
                        var next = from.lerp(to, t)
                                .add(side.scale(Math.sin(phase) * spread))
                                .add(up.scale(Math.cos(phase) * spread));
                        stroke(out, matrix, camera, last, next, .021,
                                cord == 0 ? 0xf2ead8 : 0x94c9cc, .5f * fade);
                        last = next;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ring(out, matrix, camera, to.add(0, (i - 1) * .3, 0),
                            Math.max(.3, width), .025, 0xd9e5dc, .5f * fade);
                }
            }
            // Horizontal arcs at height 0.95 span ±0.95 rad around the flattened forward direction
            // and rotate 0.25 rad over the lifetime. Each inner layer is 0.16 smaller in radius
            // and thinner.
            case CLEAVE -> {
                var center = from.add(0.0, .95, 0.0);
                var horizontal = forward.multiply(1.0, 0.0, 1.0).normalize();
                if (horizontal.lengthSqr() < 1.0E-3) horizontal = new Vec3(0, 0, 1);
                for (int layer = 0; layer < 3; layer++) {
                    double r = width - layer * .16;
                    arc(out, matrix, camera, center, side, horizontal, r, -.95 + progress * .25,
                            .95 + progress * .25, .09 - layer * .018, layer == 0 ? 0xe0ded0 : 0x8ea6a9,
                            fade * (layer == 0 ? .60f : .25f), 20);
                }
            }
            // A central shaft plus mirrored side lines at ±0.11, with short tip barbs starting
            // 0.45 behind the tip.
            case THRUST -> {
                stroke(out, matrix, camera, from, to, .075, 0xb9dfed, .65f * fade);
                for (int i = -1; i <= 1; i += 2) {
                    var offset = side.scale(.11 * i);
                    stroke(out, matrix, camera, from.add(offset), to, .03, 0x809fad, .45f * fade);
                    stroke(out, matrix, camera, to.subtract(forward.scale(.45)).add(offset.scale(2.0)),
                            to, .045, 0xe7eddd, .7f * fade);
                }
            }
            // Two flat XZ arcs covering about 1.8π and 1.55π rotate 2 rad over the lifetime, so
            // the circle never fully closes.
            case SWEEP -> {
                var center = from.add(0.0, .95, 0.0);
                arc(out, matrix, camera, center, new Vec3(1, 0, 0), new Vec3(0, 0, 1), width,
                        progress * 2.0, progress * 2.0 + Math.PI * 1.8, .09, 0xb4d9e8, .5f * fade, 36);
                arc(out, matrix, camera, center.add(0, .1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                        width * .9, progress * 2.0 - .15, progress * 2.0 + Math.PI * 1.55,
                        .035, 0xe4eedb, .5f * fade, 28);
            }
        }
    }

    /**
     * Called from drawSkill with real age in ticks, and from the trail loop with age 1.0. Edge
     * moves each channel two thirds of the way to 255. For example, 0x336699 becomes (51+510)/3 =
     * 187, then 204 and 221, giving 0xbbccdd.
     */
    private static void drawExternalQi(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, SkillEffect effect,
            Vec3 forward, double radius, double age, float fade) {
        var side = ExternalQiVfxShape.right(forward);
        var up = forward.cross(side).normalize();
        int color = effect.color();
        // Each channel moved two thirds of the way toward white.
        int edge = ((((color >> 16) & 0xff) + 510) / 3) << 16
                | ((((color >> 8) & 0xff) + 510) / 3) << 8
                | ((color & 0xff) + 510) / 3;

        // The impact ring expands from 15% to 100% of the radius over the first 4 ticks. Eight
        // rays alternate between 1.3× and 0.8× that size and drift backward 0.03 per tick.
        if (effect.visual() == Visual.QI_IMPACT) {
            Vec3 at = effect.from();
            double expansion = radius * (.15 + .85 * Math.min(1.0, age / 4.0));
            arc(out, matrix, camera, at, side, up, expansion,
                    0.0, Math.PI * 2.0, .035, color, .32f * fade, 20);
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0 + .18;
                var ray = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                stroke(out, matrix, camera,
                        at.add(ray.scale(expansion * .35)),
                        at.add(ray.scale(expansion * (i % 2 == 0 ? 1.3 : .8)))
                                .subtract(forward.scale(age * .03)),
                        .025 + fade * .025, edge, .65f * fade);
            }
            return;
        }

        // The centre slides from the from point to the to point during the first tick, then stays
        // at to.
        Vec3 center = effect.from().lerp(effect.to(), Math.clamp(age, 0.0, 1.0));
        // Three rings step back 0.45 each and shrink by 17% each. Six faint spokes join a point
        // 0.5 ahead of centre to the front rim. Thickness is capped at 0.22.
        if (effect.visual() == Visual.QI_CONE) {
            double thickness = Math.min(.22, .035 + radius * .014);
            for (int ring = 0; ring < 3; ring++) {
                Vec3 at = center.subtract(forward.scale(ring * .45));
                double size = radius * (1.0 - ring * .17);
                arc(out, matrix, camera, at, side, up, size,
                        0.0, Math.PI * 2.0, thickness * (ring == 0 ? 1.0 : .65),
                        ring == 0 ? edge : color, fade * (ring == 0 ? .50f : .16f), 28);
            }
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0;
                Vec3 rim = center.add(side.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius));
                stroke(out, matrix, camera, center.add(forward.scale(.5)), rim,
                        thickness * .45, color, fade * .13f);
            }
            return;
        }

        // Selects the ExternalQiVfxShape axis stage. QI_LEVEL, and any other visual reaching this
        // point, uses stage 2.
        int stage = switch (effect.visual()) {
            case QI_RISING -> 0;
            case QI_FALLING -> 1;
            default -> 2;
        };
        Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
        Vec3 perpendicular = forward.cross(axis).normalize();
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        // There are three passes: a thin bright edge at 0.45 thickness, a main body at 1.0 and an
        // outer layer at 0.8. The second and third passes sit 0.20 per layer further back,
        // weighted by 1 − s² so the offset vanishes where |s| ≥ 1.
        for (int layer = 0; layer < 3; layer++) {
            double layerThickness = thickness * (layer == 0 ? .45 : layer == 1 ? 1.0 : .8);
            int layerColor = layer == 0 ? edge : color;
            float layerAlpha = fade * (layer == 0 ? .60f : .14f);
            int particles = ExternalQiVfxShape.sectionCount(radius);
            // Stops at the quad cap. Sections whose bit is inactive in the blade mask are skipped,
            // which is how masked trails lose individual sections.
            for (int particle = 0; particle < particles && quads < 10000; particle++) {
                if (!effect.bladeMask().active(particle)) continue;
                double start = ExternalQiVfxShape.particleStart(radius, particle);
                double end = ExternalQiVfxShape.particleEnd(radius, particle);
                double startTaper = ExternalQiVfxShape.bladeTaper(radius, start);
                double endTaper = ExternalQiVfxShape.bladeTaper(radius, end);
                var from = ExternalQiVfxShape.crescent(
                        center.subtract(forward.scale(layer * .20 * Math.max(0, 1 - start * start))),
                        forward, axis, radius, start);
                var to = ExternalQiVfxShape.crescent(
                        center.subtract(forward.scale(layer * .20 * Math.max(0, 1 - end * end))),
                        forward, axis, radius, end);
                // Alpha is scaled by 0.6 + 0.4·√taper, so a fully tapered end keeps 60% opacity
                // and an untapered one keeps full opacity.
                quads += FilamentVfx.bladeStrip(out, matrix, from, to, camera, perpendicular,
                        layerThickness * startTaper, layerThickness * endTaper,
                        ((layerColor >> 16) & 0xff) / 255f,
                        ((layerColor >> 8) & 0xff) / 255f,
                        (layerColor & 0xff) / 255f,
                        layerAlpha * (.60f + .40f * (float) Math.sqrt(startTaper)),
                        layerAlpha * (.60f + .40f * (float) Math.sqrt(endTaper)));
            }
        }
        // Five streaks at crescent positions −0.6, −0.3, 0, 0.3 and 0.6 trail behind the blade.
        // Each is as long as the travelled distance, capped at 1.4, and drawn only where the blade
        // mask keeps that section.
        for (int i = -2; i <= 2; i++) {
            double t = i * .30;
            if (!ExternalQiVfxShape.sectionActive(effect.bladeMask(), radius, t)) continue;
            var tip = ExternalQiVfxShape.crescent(center, forward, axis, radius, t);
            stroke(out, matrix, camera, tip.subtract(forward.scale(Math.min(1.4,
                    effect.from().distanceTo(effect.to())))), tip, thickness * .12, color, fade * .18f);
        }
    }

    /**
     * Fade falls linearly to zero at tick 12, while the ring grows to 5 blocks by tick 5. At age
     * 2.5 the radius is 2.5 and fade is about 0.79. Eight cracks of three segments each are
     * jittered by up to ±0.12 rad.
     */
    private static void drawSlam(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center, double age) {
        float fade = (float) Math.max(0, 1 - age / 12.0);
        if (fade <= 0) return;
        var ground = center.add(0, .035, 0);
        double radius = 5.0 * Math.min(1.0, age / 5.0);
        ring(out, matrix, camera, ground, radius, .09, 0xc2a173, .5f * fade);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Vec3 last = ground;
            for (int n = 1; n <= 3; n++) {
                double local = angle + Math.sin(i * 3 + n) * .12;
                var next = ground.add(Math.cos(local) * n * radius / 3.0, 0,
                        Math.sin(local) * n * radius / 3.0);
                stroke(out, matrix, camera, last, next, .035, 0xb49362, .4f * fade);
                last = next;
            }
        }
    }

    /**
     * Fade stays at 1 until age 52, then falls to 0 at 62; at age 57 it is 0.5. The constellation
     * outline visits the pattern points in order and then returns to point 3.
     */
    private static void drawStarfall(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center, double age) {
        float fade = (float) Math.min(1, Math.max(0, (62 - age) / 10));
        var ground = center.add(0, .04, 0);
        ring(out, matrix, camera, ground, 1.8, .035, 0x929ed9, .25f * fade);
        Vec3 last = null;
        for (int i = 0; i <= 7; i++) {
            var point = SevenStarPattern.point(ground, i == 7 ? 3 : i);
            if (last != null) stroke(out, matrix, camera, last, point, .025, 0xe5d59c, .25f * fade);
            last = point;
        }
        for (int i = 0; i < 7; i++) {
            var point = SevenStarPattern.point(center, i).add(0, .12, 0);
            double flight = SevenStarPattern.progress(age, i);
            ring(out, matrix, camera, point, .12, .035, 0xe9d49a, .5f * fade);
            if (flight > 0.0 && flight < 1.0) {
                var tip = point.add(0, (1 - flight * flight) * 6.0, 0);
                // Falling streaks use a constant 0.45 alpha and are not faded.
                stroke(out, matrix, camera, tip, tip.add(0, 1.2, 0), .1, 0xe4d394, .45f);
            }
            // Each point flashes an expanding ring during the 6 ticks after its impact tick.
            double impactAge = age - SevenStarPattern.impactTick(i);
            if (impactAge >= 0 && impactAge < 6) {
                ring(out, matrix, camera, point, .2 + impactAge * .2,
                        .06, 0xe9d49a, (float) (.5 * (1 - impactAge / 6)));
            }
        }
        // The final shockwave grows 2 blocks per tick from age 52, reaching the 5-block cap at
        // 54.5. Its alpha starts at 0.5.
        if (age >= 52) {
            ring(out, matrix, camera, ground, Math.min(5.0, (age - 52) * 2.0),
                    .12, 0xe9deb5, (float) Math.max(0, (62 - age) / 20.0));
        }
    }

    /**
     * A horizontal circle in the XZ plane, drawn as 32 segments.
     */
    private static void ring(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center, double radius,
            double width, int color, float alpha) {
        arc(out, matrix, camera, center, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                radius, 0.0, Math.PI * 2.0, width, color, alpha, 32);
    }

    /**
     * Places each point at centre + x·sin(angle)·r + y·cos(angle)·r, so angle 0 lies along y.
     * segments + 1 points produce segments strokes.
     */
    private static void arc(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center,
            Vec3 x, Vec3 y, double radius, double start, double end,
            double width, int color, float alpha, int segments) {
        Vec3 last = null;
        for (int i = 0; i <= segments; i++) {
            double angle = start + (end - start) * i / segments;
            var next = center.add(x.scale(Math.sin(angle) * radius))
                    .add(y.scale(Math.cos(angle) * radius));
            if (last != null) stroke(out, matrix, camera, last, next, width, color, alpha);
            last = next;
        }
    }

    /**
     * Skips drawing once the cap is reached or when width or alpha is 0.001 or less. Packed
     * 0xRRGGBB colour is split into 0–1 floats, both ends share one alpha, and the ribbon's return
     * value is added to quads.
     */
    private static void stroke(
            VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b,
            double width, int color, float alpha) {
        if (quads >= 10000 || width <= 0.001 || alpha <= 0.001) return;
        quads += FilamentVfx.ribbon(
                out, matrix, a, b, camera, width,
                ((color >> 16) & 0xff) / 255f,
                ((color >> 8) & 0xff) / 255f,
                (color & 0xff) / 255f,
                alpha, alpha);
    }
}
