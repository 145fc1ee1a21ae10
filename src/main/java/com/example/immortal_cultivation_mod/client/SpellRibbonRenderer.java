/*
 * Draws client-side spell visuals as camera-facing light ribbons, halos and translucent surfaces.
 * Payloads from the server enter through accept and become timed pulses; the client tick expires
 * pulses, emits particle accents and records recent positions of spell projectiles into short
 * trails. At the AFTER_PARTICLES stage, render draws shapes for spell entities, status effects on
 * living entities and live pulses, with wakes built from the recorded trails. All drawing shares a
 * per-frame quad counter capped near 42000, and patch surfaces gathered during the frame are
 * sorted and flushed before the main batch ends. All state is static and is wiped whenever the
 * client level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;
import com.example.immortal_cultivation_mod.entity.DingshenProjectileEntity;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunDomeEntity;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LingzhiBulletProjectileEntity;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the client event bus, so tick and render are invoked by the game through their
 * SubscribeEvent annotations.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class SpellRibbonRenderer {
    /**
     * The level that the cached trails and pulses belong to, compared by reference in use.
     */
    private static ClientLevel level;
    /**
     * Recent positions per projectile entity id, oldest first, at most 18 points; filled by tick
     * and read by wake.
     */
    private static final Map<Integer, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Insertion-ordered, so pulses render in arrival order; keys are "spell:entityId" or
     * "spell:serial".
     */
    private static final Map<String, Pulse> PULSES = new LinkedHashMap<>();
    /**
     * Gives payloads with a negative entity id a fresh key each time, so they never replace one
     * another.
     */
    private static long serial;

    private SpellRibbonRenderer() {
    }

    /**
     * Clears both maps when the level reference changes, including to or from null, so entity ids
     * from an old world never match entities in a new one. Returns false when there is no level,
     * which every caller treats as "do nothing".
     */
    private static boolean use(ClientLevel current) {
        if (current != level) {
            TRAILS.clear();
            PULSES.clear();
            level = current;
        }
        return current != null;
    }

    public static void accept(SpellRibbonPayload p) {
        // Drops the payload when there is no level, when its dimension differs from the loaded
        // one, or when the spell is neither a known ribbon shape nor "fire_burst" (the && binds
        // tighter than ||).
        if (!use(Minecraft.getInstance().level) || !p.dimension().equals(level.dimension().location()) || !SpellRibbonShapes.SPELLS.contains(p.spell()) && !"fire_burst".equals(p.spell()))
            return;
        // Payloads tied to an entity share one key per spell and entity, so later ones refresh the
        // same pulse.
        String key = p.entityId() >= 0 ? p.spell() + ":" + p.entityId() : p.spell() + ":" + serial++;
        // A non-positive duration cancels the pulse under this key instead of creating one.
        if (p.duration() <= 0) {
            PULSES.remove(key);
            return;
        }
        // Bounds renderer memory; updates to existing pulses are still accepted.
        if (PULSES.size() >= 128 && !PULSES.containsKey(key)) return;
        Pulse old = PULSES.get(key);
        long now = level.getGameTime();
        // An update keeps the original born time so the animation age keeps running, while expiry
        // restarts from now and is capped at 80 ticks, e.g. duration 200 at game time 1000 expires
        // at 1080.
        PULSES.put(key, new Pulse(p, old == null ? now : old.born, now + Math.min(80, p.duration())));
        // The burst fires only when a pulse first appears, not when it is refreshed.
        if (old == null) {
            SpellParticleAccents.burst(p.spell(), p.position(), p.direction(), p.radius());
        }
    }

    /**
     * Maps an entity to its ribbon spell id through an instanceof chain where the first match
     * wins; kind-based entities use their lowercased enum name. Returns null when nothing matches
     * or the id has no shape in SPELLS.
     */
    public static String spell(Entity e) {
        String id = null;
        if (e instanceof ElementalTechniqueAreaEntity a) id = a.kind().name().toLowerCase(Locale.ROOT);
        else if (e instanceof ElementalTechniqueProjectileEntity p) id = p.kind().name().toLowerCase(Locale.ROOT);
        else if (e instanceof SwordTechniqueProjectileEntity s) id = s.kind().name().toLowerCase(Locale.ROOT);
        else if (e instanceof JinmangChuanshaProjectileEntity) id = "jinmang_chuansha";
        else if (e instanceof TianyunFenchengMeteorEntity) id = "tianyun_fencheng";
        else if (e instanceof WindBladeProjectileEntity) id = "wind_blade";
        else if (e instanceof LingzhiBulletProjectileEntity) id = "lingzhi_bullet";
        else if (e instanceof LightBeamProjectileEntity) id = "light_beam_attack";
        else if (e instanceof IgniteFlareProjectileEntity) id = "ignite_flare";
        else if (e instanceof LightningProjectileEntity l) id = l.isGreater() ? "wulei_zhengfa" : "yinlei_jue";
        else if (e instanceof DingshenProjectileEntity) id = "dingshen";
        else if (e instanceof YihenCiProjectileEntity) id = "yihen_ci";
        else if (e instanceof XinliaoFireballEntity) id = "jinhuo_xinliao";
        else if (e instanceof StarfallProjectileEntity) id = "suigui_xingyun";
        else if (e instanceof DuanliuKongdunDomeEntity || e instanceof DuanliuKongdunProjectileEntity) id = "duanliu_kongdun";
        else if (e instanceof YaoguangFlashEntity) id = "yaoguang_shan";
        // Even fixed ids are checked against SPELLS, so an id without a shape yields null.
        return SpellRibbonShapes.SPELLS.contains(id == null ? "" : id) ? id : null;
    }

    /**
     * Runs after each client tick; skipped while paused, so trails and accents freeze with the
     * game.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!use(mc.level) || mc.player == null || mc.isPaused()) return;
        // A pulse is removed once game time reaches its expiry tick.
        PULSES.values().removeIf(v -> v.expires <= level.getGameTime());
        for (Pulse v : PULSES.values()) {
            SpellRibbonPayload p = v.data;
            // Pulses whose entity is missing or dead are skipped here but stay in the map until
            // they expire.
            Entity owner = p.entityId() < 0 ? null : level.getEntity(p.entityId());
            if (p.entityId() >= 0 && (owner == null || !owner.isAlive())) continue;
            // Accents for an attached pulse follow the entity at half its bounding-box height.
            Vec3 anchor = owner == null ? p.position() : owner.position().add(0, owner.getBbHeight() * 0.5, 0);
            SpellParticleAccents.trail(p.spell(), anchor, Vec3.ZERO, p.entityId(), p.radius());
        }
        Set<Integer> active = new HashSet<>();
        for (Entity e : level.entitiesForRendering()) {
            // Only recorded projectiles count toward this cap, so the scan stops after 128 trails
            // have been recorded this tick.
            if (active.size() >= 128) break;
            // 2304 is 48 squared, so accents appear only within 48 blocks of the player.
            if (e.isAlive() && e.distanceToSqr(mc.player) <= 2304) {
                String accentSpell = spell(e);
                // ZhenshanPalmEntity has no mapping in spell(), so it gets accents here but no
                // trail or ribbon shape.
                if (e instanceof ZhenshanPalmEntity) accentSpell = "zhenshan_palm";
                if (accentSpell != null) {
                    SpellParticleAccents.trail(accentSpell, e.position(), e.getDeltaMovement(), e.getId(), 0.5);
                }
            }
            // Trails are kept only for living projectiles within 112 blocks (12544 = 112 squared).
            if (!(e instanceof Projectile) || !e.isAlive() || e.distanceToSqr(mc.player) > 12544) continue;
            if (spell(e) == null) continue;
            active.add(e.getId()); var q = TRAILS.computeIfAbsent(e.getId(), k -> new ArrayDeque<>());
            // A large jump starts a new trail instead of joining the old tail.
            if (!q.isEmpty() && q.getLast().distanceToSqr(e.position()) > 576) q.clear();
            q.addLast(e.position());
            while (q.size() > 18) q.removeFirst();
        }
        // Removes trails of projectiles not seen this tick, so the map never outgrows the active
        // set.
        TRAILS.keySet().retainAll(active);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skipped during the shader-pack shadow pass, so these effects are drawn only in the main
        // pass.
        if (ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!use(mc.level) || mc.player == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffer.getBuffer(FilamentVfx.TYPE);
        var matrix = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        // Resets the shared per-frame quad budget and the surface list before anything is drawn.
        quads = 0; SURFACES.clear();
        for (Entity e : level.entitiesForRendering()) {
            if (quads > 42000) break;
            if (!e.isAlive() || e.position().distanceToSqr(camera) > 12544) continue;
            String id = spell(e); Vec3 pos = e.getPosition(partial); double age = e.tickCount + partial;
            if (id != null) {
                // Entities that are not projectiles face world +Z, since their velocity does not
                // give a heading.
                boolean moving = e instanceof Projectile; Vec3 dir = moving ? e.getDeltaMovement() : new Vec3(0, 0, 1);
                double scale = e instanceof ElementalTechniqueAreaEntity a && a.fullyCharged() ? 1.3 : 1;
                // Small projectiles draw their shapes at a reduced scale.
                if (e instanceof LightningProjectileEntity || e instanceof IgniteFlareProjectileEntity || e instanceof DingshenProjectileEntity) scale = 0.16;
                if (e instanceof DuanliuKongdunProjectileEntity) scale = 0.055;
                // tianfeng_zhui stops drawing from age 44 even though the entity is still alive.
                if (id.equals("tianfeng_zhui") && age >= 44) continue;
                // An impacted meteor switches to the fire_burst shape, with age counted from
                // impact and scale blastRadius/3 but at least 1, e.g. radius 6 gives scale 2.
                if (e instanceof TianyunFenchengMeteorEntity meteor && meteor.impacted()) { id = "fire_burst"; age = meteor.impactAge() + partial; scale = Math.max(1, meteor.blastRadius() / 3f); }
                float intensity = 1;
                // Overrides the 0.16 scale set above for this entity.
                if (e instanceof IgniteFlareProjectileEntity) { scale = 0.10; intensity = 0.45f; }
                // Stretch the warning phase to 20 ticks of animation, then fade out shortly after it.
                if (e instanceof ElementalTechniqueAreaEntity a && id.equals("tianguang_guansha")) {
                    // Worked example: uncharged warning is 20 ticks, so age maps 1:1; charged it
                    // is 30, so age 15 maps to 15*20/30 = 10.
                    double warning = a.fullyCharged() ? 30 : 20;
                    // Intensity stays 1 until 4 ticks past the warning, then drops linearly to 0
                    // over 4 more, e.g. age 26 with warning 20 gives 1-2/4 = 0.5.
                    if (age >= warning) intensity = (float) Mth.clamp(1 - (age - warning - 4) / 4, 0, 1);
                    age = age < warning ? age * 20 / warning : 20 + age - warning;
                }
                Vec3 origin = pos;
                // Shift the fireball's origin down along its local up axis.
                if (e instanceof XinliaoFireballEntity) {
                    Vec3 f = dir.lengthSqr() < 1.0E-5 ? new Vec3(0, 0, 1) : dir.normalize();
                    Vec3 r = (Math.abs(f.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(f)).normalize();
                    // Uses the same frame as draw, where up is forward cross right, and moves the
                    // origin 1.15 blocks times scale against that up axis.
                    origin = pos.subtract(f.cross(r).normalize().scale(1.15 * scale));
                }
                draw(out, matrix, camera, id, origin, dir, age, scale, intensity);
                // Only projectiles get a wake, since only they have recorded trails.
                if (moving) wake(out, matrix, camera, e, pos, id, partial);
            }
            // Status effect shapes are drawn for every living entity, whether or not it also had a
            // spell shape above.
            if (!(e instanceof LivingEntity living)) continue;
            // Dim the camera entity's own effects in first person.
            float opacity = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson() ? 0.23f : 1f;
            // Effect shapes use the entity's age and a fixed +Z facing, at scale 1.
            if (NativeSpellVfx.isMeditating(living)) draw(out, matrix, camera, "meditating", pos, new Vec3(0, 0, 1), age, 1, opacity);
            if (living.hasEffect(ModEffects.DINGSHEN)) draw(out, matrix, camera, "dingshen", pos, new Vec3(0, 0, 1), age, 1, opacity);
            if (living.hasEffect(ModEffects.MULING_SHENGXI)) draw(out, matrix, camera, "muling_shengxi", pos, new Vec3(0, 0, 1), age, 1, opacity);
            if (living.hasEffect(ModEffects.XUE_GUIYUAN_RECOVERY)) draw(out, matrix, camera, "xue_guiyuan_shu", pos, new Vec3(0, 0, 1), age, 1, opacity);
            if (living.hasEffect(ModEffects.SHIXU_CHILIU)) draw(out, matrix, camera, "shixu_chiliu", pos, new Vec3(0, 0, 1), age, 1, opacity);
        }
        for (Pulse v : PULSES.values()) {
            SpellRibbonPayload p = v.data; Entity owner = p.entityId() < 0 ? null : level.getEntity(p.entityId());
            if (p.entityId() >= 0 && (owner == null || !owner.isAlive())) continue;
            // yuangang_hujie is centred at mid height of its entity; other attached pulses sit at
            // the entity's feet.
            Vec3 pos = owner == null ? p.position() : owner.getPosition(partial).add(p.spell().equals("yuangang_hujie") ? new Vec3(0, owner.getBbHeight() * .5, 0) : Vec3.ZERO);
            if (pos.distanceToSqr(camera) > 12544) continue;
            // Age counts from the first payload for this key, so refreshes do not restart the
            // animation.
            double age = level.getGameTime() - v.born + partial;
            // Fades out over the last 5 ticks, e.g. 2.5 ticks left gives 0.5; longer remaining
            // times cap at 1.
            float fade = Math.min(1, (v.expires - level.getGameTime() - partial) / 5);
            // Small ignite flares (radius up to 0.55) are drawn at 45% strength.
            if (p.spell().equals("ignite_flare") && p.radius() <= .55f) fade *= .45f;
            draw(out, matrix, camera, p.spell(), pos, p.direction(), age, p.radius(), fade);
        }
        // Surfaces go out through their own buffer before the ribbon batch is ended.
        flushDetails(matrix, camera);
        buffer.endBatch(FilamentVfx.TYPE);
    }

    private record Pulse(SpellRibbonPayload data, long born, long expires) {
    }

    /**
     * One translucent quad in world coordinates with a packed RGB tint and an unclamped alpha.
     */
    private record Surface(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {}

    /**
     * Filled by patch during a frame, capped at 2048 entries, and emptied by flushDetails.
     */
    private static final List<Surface> SURFACES = new ArrayList<>();

    // Translucent detail surfaces go to a private buffer that depth-tests without writing depth
    // and are drawn back-to-front. Edge ribbons remain in FilamentVfx.
    private static final MultiBufferSource.BufferSource SURFACE_BUFFER = MultiBufferSource.immediate(new ByteBufferBuilder(65536));
    /**
     * Position-color quads with translucent blending, depth testing without depth writes and no
     * face culling, so both sides show.
     */
    private static final RenderType SURFACE_TYPE = RenderType.create(
            "spell_rift_and_shield_surfaces", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            65536, false, true, RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderStateShard.NO_CULL)
            .setOutputState(FilamentVfx.WORLD_TARGET)
            .createCompositeState(false));

    /**
     * Builds an orthonormal frame from the direction and maps shape-local points (x right, y up, z
     * forward) into world space at full scale, while line and mote widths use scale capped at 2.5.
     * SpellRibbonShapes.emit drives the sink: segments and accents become layered ribbons, patches
     * are queued in SURFACES and motes become camera-facing halos.
     */
    public static void draw(VertexConsumer out, Matrix4f matrix, Vec3 camera, String id, Vec3 origin, Vec3 direction, double age, double scale, float opacity) {
        if (quads > 42000) return;
        int color = SpellRibbonShapes.color(id); float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f, b = (color & 255) / 255f;
        Vec3 forward = direction.lengthSqr() < 1.0E-5 ? new Vec3(0, 0, 1) : direction.normalize();
        // When forward is nearly vertical, world X is used as right so the cross product does not
        // collapse to zero.
        Vec3 right = (Math.abs(forward.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(forward)).normalize();
        Vec3 up = forward.cross(right).normalize();
        var particles = Minecraft.getInstance().options.particles().get();
        // The shape detail level follows the particle setting: 12 for minimal, 18 for decreased,
        // 28 otherwise.
        int detail = particles == ParticleStatus.MINIMAL ? 12 : particles == ParticleStatus.DECREASED ? 18 : 28;
        Function<Vec3, Vec3> world = p -> origin.add(right.scale(p.x * scale)).add(up.scale(p.y * scale)).add(forward.scale(p.z * scale));
        // The camera's right and up axes let mote halos face the viewer.
        Vec3 cameraRight = new Vec3(Minecraft.getInstance().gameRenderer.getMainCamera().rotation().transform(new Vector3f(1, 0, 0)));
        Vec3 cameraUp = new Vec3(Minecraft.getInstance().gameRenderer.getMainCamera().rotation().transform(new Vector3f(0, 1, 0)));
        SpellRibbonShapes.emit(id, age, new SpellRibbonShapes.Sink() {
            public void segment(Vec3 a, Vec3 b, double width, float alpha) { light(out, matrix, camera, world.apply(a), world.apply(b), width * Math.min(scale, 2.5), r, g, blue(color), alpha * opacity); }
            public void accent(Vec3 a, Vec3 b, double width, float alpha, int tint) { light(out, matrix, camera, world.apply(a), world.apply(b), width * Math.min(scale, 2.5), ((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, blue(tint), alpha * opacity); }
            public void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int tint, float alpha) { if (SURFACES.size() < 2048) SURFACES.add(new Surface(world.apply(a), world.apply(b), world.apply(c), world.apply(d), tint, alpha * opacity)); }
            public void mote(Vec3 center, double radius, int tint, float alpha) {
                // Each mote is an outer halo four times the size at 16% alpha plus a core whose
                // colour is pulled toward white (0.45 + 0.55 × channel).
                if (quads > 42000) return; Vec3 p = world.apply(center); double size = radius * Math.min(scale, 2.5);
                float red = ((tint >> 16) & 255) / 255f, green = ((tint >> 8) & 255) / 255f, blue = blue(tint);
                quads += FilamentVfx.halo(out, matrix, p, camera, cameraRight, cameraUp, size * 4, red, green, blue, alpha * opacity * .16f);
                quads += FilamentVfx.halo(out, matrix, p, camera, cameraRight, cameraUp, size, .45f + red * .55f, .45f + green * .55f, .45f + blue * .55f, alpha * opacity);
            }
        }, detail);
    }
    private static float blue(int c) { return (c & 255) / 255f; }
    /**
     * Sorts the frame's surfaces farthest first by the distance of their first corner, since
     * without depth writes blending looks right only back to front. Vertices are written relative
     * to the camera.
     */
    public static void flushDetails(Matrix4f matrix, Vec3 camera) {
        if (SURFACES.isEmpty()) return;
        SURFACES.sort(Comparator.<Surface>comparingDouble(s -> s.a.distanceToSqr(camera)).reversed());
        VertexConsumer out = SURFACE_BUFFER.getBuffer(SURFACE_TYPE);
        for (Surface s : SURFACES) for (Vec3 v : List.of(s.a, s.b, s.c, s.d)) {
            Vec3 p = v.subtract(camera);
            out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(((s.color >> 16) & 255) / 255f, ((s.color >> 8) & 255) / 255f, blue(s.color), Mth.clamp(s.alpha, 0, 1));
        }
        SURFACE_BUFFER.endBatch(SURFACE_TYPE);
        SURFACES.clear();
    }
    /**
     * Joins the stored trail points with the current interpolated head and draws three strands.
     * Each strand sways sinusoidally with a drift of 0.11 × (1 − u), where u = i/size, so the sway
     * is largest at the tail and smallest at the head. Width and alpha grow with u, so the tail is
     * thin and faint.
     */
    private static void wake(VertexConsumer out, Matrix4f matrix, Vec3 camera, Entity e, Vec3 head, String id, float partial) {
        ArrayDeque<Vec3> q = TRAILS.get(e.getId()); if (q == null || q.size() < 2) return; List<Vec3> pts = new ArrayList<>(q); pts.add(head);
        int color = SpellRibbonShapes.color(id);
        // Light beams keep only their last three points, giving a short wake.
        if (id.equals("light_beam_attack") && pts.size() > 3) pts = new ArrayList<>(pts.subList(pts.size() - 3, pts.size()));
        float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f, b = (color & 255) / 255f;
        for (int strand = 0; strand < 3; strand++) for (int i = 1; i < pts.size(); i++) {
            // Worked example: with 5 points, i=1 gives u=0.2, so a default wake segment is 0.011
            // wide at alpha 0.14. Strands are phase-offset by 2.1 radians.
            double u = (double) i / pts.size(); double phase = e.tickCount * .17 + strand * 2.1;
            Vec3 drift = new Vec3(Math.sin(phase + i * .4), Math.cos(phase + i * .3), 0).scale(.11 * (1 - u));
            double width = id.equals("light_beam_attack") ? .018 : id.equals("ignite_flare") ? .028 : .055;
            float brightness = id.equals("ignite_flare") ? .3f : .7f;
            light(out, matrix, camera, pts.get(i - 1).add(drift), pts.get(i).add(drift), width * u, r, g, b, (float) (u * brightness));
        }
    }
    /**
     * Quads written this frame: reset in render and checked in draw, mote and light against 42000.
     */
    private static int quads;
    /**
     * Draws each line as three stacked ribbons: outer glow nine times the width at 11% alpha,
     * middle 3.3 times at 36%, and a core pulled toward white at full alpha.
     */
    private static void light(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b, double width, float r, float g, float blue, float alpha) {
        if (quads > 42000) return;
        // Adds the counts returned by FilamentVfx, so the budget follows actual output.
        quads += FilamentVfx.ribbon(out, matrix, a, b, camera, width * 9, r, g, blue, alpha * .11f, alpha * .11f);
        quads += FilamentVfx.ribbon(out, matrix, a, b, camera, width * 3.3, r, g, blue, alpha * .36f, alpha * .36f);
        quads += FilamentVfx.ribbon(out, matrix, a, b, camera, width, .4f + r * .6f, .4f + g * .6f, .4f + blue * .6f, alpha, alpha);
    }
}
