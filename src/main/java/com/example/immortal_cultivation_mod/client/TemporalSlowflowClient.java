/*
 * Drives the client-side visuals for players who have the SHIXU_CHILIU effect, using static state
 * shared by every handler. Each client tick first syncs which players carry the effect into
 * DOMAINS (start tick per caster) and ACTIVE_CENTERS (their positions). While the game is not
 * paused, it then samples affected living entities and projectiles within 30 blocks into trail
 * deques and spawns gold dust motes. The level render stage reads that state to draw the sphere,
 * ground rings and afterimages into one translucent emissive buffer, and the GUI stage tints the
 * screen when the local player is inside another player's field. The public hooks
 * quantizePartialTick, shouldDelayParticle and isLocalPlayerTimeDragged expose the same state to
 * callers outside this class.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-only Shixu Chiliu field and dragged-moment effects. */
public final class TemporalSlowflowClient {
    /**
     * Colour channels are floats in the 0–1 range, used for both vertex colours and dust
     * particles; the PALE_ set is the lighter tone of the same gold.
     */
    private static final float RED = 1.0F;
    private static final float GREEN = 0.79F;
    private static final float BLUE = 0.34F;
    private static final float PALE_RED = 1.0F;
    private static final float PALE_GREEN = 0.93F;
    private static final float PALE_BLUE = 0.68F;
    /**
     * Squared so it can be compared with distanceToSqr without a square root. The 30-block field
     * size also appears as a literal in the bounding-box inflate, the mote spawn radius and the
     * rendered radius, so a change must be made in every one of those places.
     */
    private static final double RADIUS_SQUARED = 30.0 * 30.0;
    /**
     * Casters farther than this from the local player skip the sphere and ring drawing; the check
     * squares it to compare with distanceToSqr.
     */
    private static final double VISIBLE_DISTANCE = 94.0;
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Every piece of geometry in this class goes through this single render type, so a frame's
     * sphere, rings, ribbons and ghosts share one buffer that onRenderLevel flushes once at the
     * end.
     */
    private static final RenderType DOMAIN_RENDER_TYPE = RenderType.entityTranslucentEmissive(WHITE_TEXTURE);
    private static final DustParticleOptions PALE_GOLD_DUST = new DustParticleOptions(
            new Vector3f(RED, PALE_GREEN, PALE_BLUE), 0.75F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(
            new Vector3f(RED, GREEN, BLUE), 0.55F);
    /**
     * Ticks over which fieldScale grows the field from 14% to full radius; ambient motes are also
     * denser during this window.
     */
    private static final int CASTING_TICKS = 20;
    /**
     * Length of the expanding wave window, which opens 4 ticks before casting ends, so the wave
     * runs from age 16 to age 38.
     */
    private static final int EXPANSION_TICKS = 18;
    /**
     * Upper bound on each trail deque; the newest sample sits at the head and the oldest are
     * dropped from the tail.
     */
    private static final int MAX_TRAIL_SAMPLES = 7;
    /**
     * Keyed by caster UUID. The stored start tick is the zero point for every age-based animation,
     * and an entry survives only while its caster keeps the effect, so a recast restarts the
     * animation at age 0.
     */
    private static final Map<UUID, DomainState> DOMAINS = new HashMap<>();
    /**
     * Caster positions rebuilt on every tick by syncDomains; they are tick positions, not
     * interpolated, and are read by isInsideAnyDomain.
     */
    private static final List<Vec3> ACTIVE_CENTERS = new ArrayList<>();
    /**
     * Keyed by entity network id. Ids are only meaningful within one level, which is why clear()
     * empties these maps whenever there is no world.
     */
    private static final Map<Integer, LivingTrail> LIVING_TRAILS = new HashMap<>();
    private static final Map<Integer, ProjectileTrail> PROJECTILE_TRAILS = new HashMap<>();

    private TemporalSlowflowClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(TemporalSlowflowClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(TemporalSlowflowClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(TemporalSlowflowClient::onRenderGui);
    }

    /**
     * Domains are synced even while paused, so effect changes still reach the renderer. Trails and
     * particles are not advanced while paused, and their age checks are based on game time, so the
     * trails hold their state until the game resumes.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Dropping everything when no world is loaded stops UUIDs and entity ids from one
            // world from matching different entities in the next.
            clear();
            return;
        }
        syncDomains(minecraft.level);
        if (minecraft.isPaused()) {
            return;
        }
        updateDraggedEntities(minecraft.level);
        spawnAmbientTimeMotes(minecraft.level);
    }

    private static void clear() {
        DOMAINS.clear();
        ACTIVE_CENTERS.clear();
        LIVING_TRAILS.clear();
        PROJECTILE_TRAILS.clear();
    }

    /**
     * Rebuilds the caster set from the effect itself. computeIfAbsent keeps an existing start
     * tick, so the age keeps counting across ticks. removeIf then discards casters who lost the
     * effect or left the level.
     */
    private static void syncDomains(ClientLevel level) {
        Set<UUID> activeCasters = new HashSet<>();
        ACTIVE_CENTERS.clear();
        long gameTime = level.getGameTime();
        for (var caster : level.players()) {
            if (!caster.hasEffect(ModEffects.SHIXU_CHILIU)) {
                continue;
            }
            activeCasters.add(caster.getUUID());
            ACTIVE_CENTERS.add(caster.position());
            DOMAINS.computeIfAbsent(caster.getUUID(), ignored -> new DomainState(gameTime));
        }
        DOMAINS.keySet().removeIf(id -> !activeCasters.contains(id));
    }

    /**
     * For each active caster this scans a 30-block box and then filters by true spherical
     * distance. Each surviving entity is recorded into its trail, and both trail maps are pruned
     * afterwards. Recording the same entity twice in one tick (when it is in two fields) adds no
     * second sample, because its position and yaw are unchanged.
     */
    private static void updateDraggedEntities(ClientLevel level) {
        long gameTime = level.getGameTime();
        Set<Integer> seenLiving = new HashSet<>();
        Set<Integer> seenProjectiles = new HashSet<>();

        for (var caster : activeCasters(level)) {
            // inflate gives a cube reaching 30 blocks past the caster's hitbox; the predicate's
            // RADIUS_SQUARED check then trims the cube's corners.
            AABB area = caster.getBoundingBox().inflate(30.0);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area, living ->
                    living.isAlive() && living.distanceToSqr(caster) <= RADIUS_SQUARED && isAffectedEnemy(caster, living))) {
                seenLiving.add(living.getId());
                LIVING_TRAILS.computeIfAbsent(living.getId(), ignored -> new LivingTrail()).record(living, gameTime);
                // Each entity gets body motes once every 9 ticks, staggered by id. For example, id
                // 4 fires at gameTime 5, 14, 23 because (5 + 4) mod 9 = 0. floorMod keeps the
                // result non-negative even if the int cast of gameTime wraps.
                if (Math.floorMod((int) gameTime + living.getId(), 9) == 0) {
                    spawnBodyTimeMotes(level, living);
                }
            }

            for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, projectile ->
                    !projectile.isRemoved()
                            && projectile.distanceToSqr(caster) <= RADIUS_SQUARED
                            && isAffectedProjectile(caster, projectile))) {
                seenProjectiles.add(projectile.getId());
                ProjectileTrail trail = PROJECTILE_TRAILS.computeIfAbsent(projectile.getId(), ignored -> new ProjectileTrail());
                // The ripple fires only on the tick a projectile goes from outside to inside. The
                // flag is cleared in the pruning loop below whenever the projectile was not seen,
                // so each re-entry ripples again.
                if (!trail.inside) {
                    spawnProjectileEntryRipple(level, projectile);
                }
                trail.record(projectile, gameTime);
                trail.inside = true;
                spawnProjectileGhostTrail(level, projectile, trail);
            }
        }

        Iterator<Map.Entry<Integer, LivingTrail>> livingIterator = LIVING_TRAILS.entrySet().iterator();
        while (livingIterator.hasNext()) {
            Map.Entry<Integer, LivingTrail> entry = livingIterator.next();
            // Unseen living trails are kept for 8 ticks so their afterimages can linger briefly.
            // The renderer itself stops drawing a trail 3 ticks after it was last seen.
            if (!seenLiving.contains(entry.getKey()) && gameTime - entry.getValue().lastSeen > 8L) {
                livingIterator.remove();
            }
        }
        Iterator<Map.Entry<Integer, ProjectileTrail>> projectileIterator = PROJECTILE_TRAILS.entrySet().iterator();
        while (projectileIterator.hasNext()) {
            Map.Entry<Integer, ProjectileTrail> entry = projectileIterator.next();
            ProjectileTrail trail = entry.getValue();
            // Projectiles not found this tick lose their inside flag straight away, but their
            // samples are kept until 8 ticks pass, the same as living trails.
            if (!seenProjectiles.contains(entry.getKey())) {
                trail.inside = false;
            }
            if (gameTime - trail.lastSeen > 8L) {
                projectileIterator.remove();
            }
        }
    }

    /**
     * Requires both a DOMAINS entry and the live effect, so a player who gains the effect after
     * this tick's sync is ignored until the next sync gives them a start tick.
     */
    private static List<Player> activeCasters(ClientLevel level) {
        List<Player> result = new ArrayList<>();
        for (var player : level.players()) {
            if (DOMAINS.containsKey(player.getUUID()) && player.hasEffect(ModEffects.SHIXU_CHILIU)) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Exclusions run first: the caster, allies, tamables owned by the caster, and undead that
     * UndeadControl reports as the caster's. Players then count unless they are spectators. After
     * that, any Enemy, any mob targeting the caster, or anything in recent combat with the caster
     * in either direction counts. For example, a cow the caster just hit is affected, because
     * caster.getLastHurtMob() returns it.
     */
    private static boolean isAffectedEnemy(Player caster, LivingEntity living) {
        if (living == caster || caster.isAlliedTo(living)) {
            return false;
        }
        if (living instanceof TamableAnimal animal && caster.getUUID().equals(animal.getOwnerUUID())) {
            return false;
        }
        if (UndeadControl.isOwnedByPlayer(living, caster)) {
            return false;
        }
        if (living instanceof Player player) {
            return !player.isSpectator();
        }
        if (living instanceof Enemy) {
            return true;
        }
        if (living instanceof Mob mob && mob.getTarget() == caster) {
            return true;
        }
        return living.getLastHurtByMob() == caster || caster.getLastHurtMob() == living;
    }

    /**
     * Projectiles with no owner or a non-living owner are always affected unless that owner is
     * allied. Living owners go through the same enemy rules as bodies, so a skeleton's arrow is
     * slowed but the caster's own arrow is not.
     */
    private static boolean isAffectedProjectile(Player caster, Projectile projectile) {
        Entity owner = projectile.getOwner();
        if (owner == caster || (owner != null && caster.isAlliedTo(owner))) {
            return false;
        }
        return !(owner instanceof LivingEntity livingOwner) || isAffectedEnemy(caster, livingOwner);
    }

    private static void spawnAmbientTimeMotes(ClientLevel level) {
        long gameTime = level.getGameTime();
        RandomSource random = level.random;
        for (var caster : activeCasters(level)) {
            DomainState domain = DOMAINS.get(caster.getUUID());
            if (domain == null) {
                continue;
            }
            float age = gameTime - domain.startTick;
            // 7 motes per tick while casting, then 4 and 2 on alternating even and odd ticks.
            int particles = age < CASTING_TICKS ? 7 : gameTime % 2L == 0L ? 4 : 2;
            // Motes spawn over the field's current grown radius, so early on they stay near the
            // caster (4.2 blocks at age 0).
            float scale = fieldScale(age);
            double spawnRadius = 30.0 * scale;
            for (int i = 0; i < particles; i++) {
                double angle = random.nextDouble() * (Mth.PI * 2.0F);
                // Taking the square root of a uniform value spreads the points evenly over the
                // disk's area rather than crowding them toward the centre.
                double distance = Math.sqrt(random.nextDouble()) * spawnRadius;
                double height = -0.25 + random.nextDouble() * 6.5;
                double x = caster.getX() + Math.cos(angle) * distance;
                double z = caster.getZ() + Math.sin(angle) * distance;
                // Every fifth mote, with the choice rotating each tick, drifts inward along its
                // radius; the rest drift slightly outward.
                double pull = Math.floorMod(i + (int) gameTime, 5) == 0 ? -0.008 : 0.002;
                level.addParticle(
                        i % 3 == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                        x,
                        caster.getY() + height,
                        z,
                        Math.cos(angle) * pull,
                        random.nextDouble() * 0.003,
                        Math.sin(angle) * pull);
            }

            // This window lines up with the expanding wave drawn in renderDomain. warningProgress
            // is (age − 16) / 22, so age 16 gives 0, age 27 gives 0.5 (smoothed radius 15 blocks),
            // and age 38 gives 1 (30 blocks). The 12 motes rotate at 0.035 radians per tick.
            if (age >= 16.0F && age <= 38.0F) {
                float warningProgress = Mth.clamp((age - CASTING_TICKS + 4.0F) / (EXPANSION_TICKS + 4.0F), 0.0F, 1.0F);
                double warningRadius = 30.0 * smoothStep(warningProgress);
                for (int i = 0; i < 12; i++) {
                    double angle = Mth.PI * 2.0F * i / 12.0 + gameTime * 0.035;
                    double x = caster.getX() + Math.cos(angle) * warningRadius;
                    double z = caster.getZ() + Math.sin(angle) * warningRadius;
                    level.addParticle(PALE_GOLD_DUST, x, caster.getY() + 0.08, z, 0.0, 0.001, 0.0);
                }
            }
        }
    }

    private static void spawnBodyTimeMotes(ClientLevel level, LivingEntity living) {
        // The per-id multiplier gives each entity its own starting phase, and the game-time term
        // turns the three motes slowly around the body.
        double offset = living.getId() * 1.618 + level.getGameTime() * 0.11;
        // A floor of 0.35 blocks keeps motes outside very thin hitboxes.
        double radius = Math.max(0.35, living.getBbWidth() * 0.72);
        for (int i = 0; i < 3; i++) {
            double angle = offset + Mth.PI * 2.0F * i / 3.0;
            // The first mote sits at 12% of body height and the other two at 52%.
            double y = living.getY() + living.getBbHeight() * (i == 0 ? 0.12 : 0.52);
            level.addParticle(
                    i == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                    living.getX() + Math.cos(angle) * radius,
                    y,
                    living.getZ() + Math.sin(angle) * radius,
                    0.0,
                    0.001,
                    0.0);
        }
    }

    /**
     * Spawns a ring of 16 motes with radius 0.55 in the plane perpendicular to the flight
     * direction, each drifting outward.
     */
    private static void spawnProjectileEntryRipple(ClientLevel level, Projectile projectile) {
        Vec3 motion = projectile.getDeltaMovement();
        // A nearly stationary projectile falls back to +Z so that normalize has a direction to
        // work with.
        if (motion.lengthSqr() < 1.0E-5) {
            motion = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 forward = motion.normalize();
        Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
        // Motion that is straight up or down is parallel to the Y axis, so the cross product
        // collapses to zero; the X axis is used instead.
        if (side.lengthSqr() < 1.0E-5) {
            side = forward.cross(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.normalize();
        Vec3 up = forward.cross(side).normalize();
        Vec3 center = projectile.position();
        for (int i = 0; i < 16; i++) {
            double angle = Mth.PI * 2.0F * i / 16.0;
            Vec3 offset = side.scale(Math.cos(angle) * 0.55).add(up.scale(Math.sin(angle) * 0.55));
            Vec3 waveSpawn = center.add(offset);
            level.addParticle(PALE_GOLD_DUST, waveSpawn.x, waveSpawn.y, waveSpawn.z,
                    offset.x * 0.015, offset.y * 0.015, offset.z * 0.015);
        }
    }

    private static void spawnProjectileGhostTrail(ClientLevel level, Projectile projectile, ProjectileTrail trail) {
        // Fires on half the ticks, with the phase set by id, and drops dust at the three newest
        // samples; the newest one gets the pale colour.
        if (Math.floorMod(projectile.tickCount + projectile.getId(), 2) != 0) {
            return;
        }
        int count = 0;
        for (Vec3 sample : trail.samples) {
            if (++count > 3) {
                break;
            }
            level.addParticle(count == 1 ? PALE_GOLD_DUST : GOLD_DUST,
                    sample.x, sample.y + projectile.getBbHeight() * 0.5, sample.z,
                    0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws once per frame at the after-particles stage. It is skipped whenever
     * ShaderPackCompatibility reports a shadow pass, so the field is only drawn into the normal
     * view.
     */
    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        // Returns early with no buffer fetched when there are no domains. This also skips
        // afterimages for entities still held in the trail maps.
        if (minecraft.level == null || minecraft.player == null || DOMAINS.isEmpty()) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        var bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer vc = bufferSource.getBuffer(DOMAIN_RENDER_TYPE);
        for (var caster : activeCasters(minecraft.level)) {
            // Distance culling only applies to the field itself; afterimages below are drawn for
            // every tracked entity.
            if (caster.distanceToSqr(minecraft.player) > VISIBLE_DISTANCE * VISIBLE_DISTANCE) {
                continue;
            }
            DomainState domain = DOMAINS.get(caster.getUUID());
            if (domain == null) {
                continue;
            }
            Vec3 center = interpolatedPosition(caster, partialTick);
            // Adding the partial tick gives a fractional age, so age-driven animation moves
            // between ticks.
            float age = minecraft.level.getGameTime() + partialTick - domain.startTick;
            renderDomain(poseStack, vc, center, cameraPosition, age);
        }
        renderLivingAfterimages(minecraft.level, poseStack, vc, camera, cameraPosition, partialTick);
        renderProjectileAfterimages(minecraft.level, poseStack, vc, camera, cameraPosition);

        // Render everything with one continuous translucent emissive buffer.
        bufferSource.endBatch(DOMAIN_RENDER_TYPE);
    }

    /**
     * Draws two layers. The first is centred 1 block above the caster's feet: the translucent
     * shells, meridian strips and sweeping horizontal rings. The second sits 0.055 blocks above
     * the feet: the ground rings, clock marks, casting marks and expanding wave. Both are
     * camera-relative translations.
     */
    private static void renderDomain(
            PoseStack poseStack, VertexConsumer vc, Vec3 center, Vec3 cameraPos, float age) {
        float scale = fieldScale(age);
        float visualRadius = 30.0F * scale;
        float t = age;

        // Translucent sphere around the caster with sweeping interior rings.
        poseStack.pushPose();
        poseStack.translate(center.x - cameraPos.x, center.y + 1.0 - cameraPos.y, center.z - cameraPos.z);
        // fieldEnvelope fades the bubble in between age 7 and 21. clockBeat changes only every 4
        // ticks and stays between 0.64 and 1.0, which gives the sphere a stepped, ticking
        // brightness.
        float fieldEnvelope = Mth.clamp((age - 7.0F) / 14.0F, 0.0F, 1.0F);
        float clockBeat = 0.82F + 0.18F * Mth.sin(Mth.floor(t / 4.0F) * 0.73F);
        renderSphereShell(poseStack, vc, visualRadius, PALE_RED, PALE_GREEN, PALE_BLUE,
                0.032F * fieldEnvelope * clockBeat);
        // A second shell 1.2% larger in the saturated colour gives the surface a faint edge.
        renderSphereShell(poseStack, vc, visualRadius * 1.012F, RED, GREEN, BLUE,
                0.012F * fieldEnvelope * clockBeat);
        renderTemporalMeridians(poseStack, vc, visualRadius, t, 0.115F * fieldEnvelope * clockBeat);
        Matrix4f meshMatrix = poseStack.last().pose();
        // Three rings sweep from the bottom to the top of the sphere once every 74 ticks, each
        // lagging 5 ticks behind the previous one. The ring radius is the sphere's cross-section
        // at that height. For example, with radius 30 and progress 0.25, echoY is −15 and the ring
        // radius is √(900 − 225) ≈ 25.98. Rings under 0.3 near the poles are skipped.
        for (int echo = 0; echo < 3; echo++) {
            float echoT = t - echo * 5.0F;
            float progress = Mth.frac(Math.max(0.0F, echoT) / 74.0F);
            float echoY = -visualRadius + progress * visualRadius * 2.0F;
            float d = visualRadius * visualRadius - echoY * echoY;
            float echoRadius = Mth.sqrt(Math.max(0.0F, d));
            if (echoRadius > 0.3F) {
                renderHorizontalRing(vc, meshMatrix, echoRadius, echoY, 0.06F - echo * 0.012F,
                        irregularAngle(t - echo * 3.0F, 7 + echo), 48, echo == 0 ? RED : PALE_RED,
                        echo == 0 ? GREEN : PALE_GREEN, echo == 0 ? BLUE : PALE_BLUE,
                        (0.11F - echo * 0.028F) * fieldEnvelope);
            }
        }
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(center.x - cameraPos.x, center.y + 0.055 - cameraPos.y,
                center.z - cameraPos.z);
        Matrix4f pose = poseStack.last().pose();
        // Ground rings fade in over the first 10 ticks, faster than the bubble.
        float groundFade = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        // Four concentric broken rings sit at 30%, 55%, 79% and 100% of the radius. Each has its
        // own irregularAngle seed, so they step around at different rates.
        renderBrokenRing(vc, pose, visualRadius * 0.30F, 0.055F, irregularAngle(t, 0), 48, RED, GREEN, BLUE,
                0.22F * groundFade, 0);
        renderBrokenRing(vc, pose, visualRadius * 0.55F, 0.060F, irregularAngle(t, 1), 56, RED, PALE_GREEN,
                PALE_BLUE, 0.17F * groundFade, 1);
        renderBrokenRing(vc, pose, visualRadius * 0.79F, 0.070F, irregularAngle(t, 2), 64, RED, GREEN, BLUE,
                0.14F * groundFade, 2);
        renderBrokenRing(vc, pose, visualRadius, 0.095F, irregularAngle(t, 3), 72, RED, PALE_GREEN,
                PALE_BLUE, 0.30F * groundFade, 3);
        renderClockMarks(vc, pose, visualRadius, irregularAngle(t, 4), groundFade);

        // Three fainter echo rings are nudged up to about 0.15 blocks sideways in a slowly
        // rotating direction. Each is lifted a further 0.0015 blocks so the layers do not sit in
        // exactly the same plane.
        for (int echo = 1; echo <= 3; echo++) {
            poseStack.pushPose();
            float echoAngle = t * 0.013F + echo * 2.21F;
            float echoBack = 0.045F + echo * 0.035F;
            poseStack.translate(Mth.cos(echoAngle) * echoBack, echo * 0.0015F, Mth.sin(echoAngle) * echoBack);
            Matrix4f echoPose = poseStack.last().pose();
            renderBrokenRing(vc, echoPose, visualRadius * (0.43F + echo * 0.115F), 0.045F,
                    irregularAngle(t - echo * 4.0F, 10 + echo), 52 + echo * 4, RED, PALE_GREEN, PALE_BLUE,
                    (0.085F - echo * 0.015F) * groundFade, 8 + echo);
            poseStack.popPose();
        }

        if (age < CASTING_TICKS + 7.0F) {
            // gather peaks at 1 at age 20 and falls linearly over 21 ticks on either side. For
            // example, age 10 gives 1 − 10/21 ≈ 0.52. The marks are only drawn while age is below
            // 27.
            float gather = 1.0F - Mth.clamp(Math.abs(age - CASTING_TICKS) / (CASTING_TICKS + 1.0F), 0.0F, 1.0F);
            renderRadialMark(vc, pose, visualRadius * 0.08F, visualRadius * 0.48F,
                    irregularAngle(t, 18), 0.12F, RED, PALE_GREEN, PALE_BLUE,
                    0.36F * gather);
            renderRadialMark(vc, pose, visualRadius * 0.10F, visualRadius * 0.34F,
                    irregularAngle(t, 19) + 118.0F, 0.075F, RED, GREEN, BLUE, 0.27F * gather);
        }

        // This matches warningProgress in spawnAmbientTimeMotes, so the ground wave and the mote
        // ring grow together from 0 to 30 blocks between age 16 and 38. Both the width and the
        // alpha shrink as the wave eases out.
        float expansionAge = (age - CASTING_TICKS + 4.0F) / (EXPANSION_TICKS + 4.0F);
        if (expansionAge >= 0.0F && expansionAge <= 1.0F) {
            float eased = smoothStep(expansionAge);
            float expandingRadius = 30.0F * eased;
            renderHorizontalRing(vc, pose, expandingRadius, 0.025F, 0.20F + 0.18F * (1.0F - eased), 0.0F, 80,
                    RED, PALE_GREEN, PALE_BLUE, 0.68F * (1.0F - eased));
            renderHorizontalRing(vc, pose, expandingRadius * 0.965F, 0.040F, 0.07F, 0.0F, 72, RED, GREEN, BLUE,
                    0.24F * (1.0F - eased));
        }
        poseStack.popPose();
    }

    /**
     * The deque is copied to a list for indexed access. Index 0 is skipped because the newest
     * sample is roughly where the live entity already stands. Up to three older samples are drawn
     * with falling alpha, followed by a pulsing foot ring and, while the entity is swinging, an
     * attack echo.
     */
    private static void renderLivingAfterimages(ClientLevel level, PoseStack poseStack, VertexConsumer vc,
            Camera camera, Vec3 cameraPos, float partialTick) {
        long gameTime = level.getGameTime();
        for (var entry : LIVING_TRAILS.entrySet()) {
            Entity raw = level.getEntity(entry.getKey());
            // Trails last seen more than 3 ticks ago are not drawn, even though the map keeps them
            // for 8 ticks.
            if (!(raw instanceof LivingEntity living) || raw.isRemoved()
                    || gameTime - entry.getValue().lastSeen > 3L) {
                continue;
            }
            List<LivingSample> samples = new ArrayList<>(entry.getValue().samples);
            int rendered = 0;
            for (int i = 1; i < samples.size() && rendered < 3; i++, rendered++) {
                LivingSample sample = samples.get(i);
                float alpha = switch (rendered) {
                    case 0 -> 0.075F;
                    case 1 -> 0.047F;
                    default -> 0.027F;
                };
                Vec3 renderOffset = sample.position.subtract(cameraPos);
                renderGhostSilhouette(poseStack, vc, camera, renderOffset, living.getBbWidth(),
                        living.getBbHeight(), sample.yaw, alpha);
            }

            Vec3 current = interpolatedPosition(living, partialTick);
            poseStack.pushPose();
            poseStack.translate(current.x - cameraPos.x, current.y + 0.025 - cameraPos.y,
                    current.z - cameraPos.z);
            Matrix4f pose = poseStack.last().pose();
            // The pulse is offset by id so neighbouring entities do not flash in step; it ranges
            // from 0.015 to 0.065.
            float markFade = 0.04F + 0.025F * Mth.sin((gameTime + living.getId()) * 0.31F);
            renderBrokenRing(vc, pose, Math.max(0.42F, living.getBbWidth() * 0.75F), 0.035F,
                    irregularAngle(gameTime, living.getId()), 24, RED, GREEN, BLUE, markFade, living.getId());
            if (living.getAttackAnim(partialTick) > 0.04F) {
                float attackProgress = living.getAttackAnim(partialTick);
                renderAttackEcho(vc, pose, living, attackProgress);
            }
            poseStack.popPose();
        }
    }

    /**
     * Projectiles get a ribbon along their recent path plus up to three camera-facing squares. The
     * squares start at the newest sample and grow larger and fainter toward older ones.
     */
    private static void renderProjectileAfterimages(ClientLevel level, PoseStack poseStack, VertexConsumer vc,
            Camera camera, Vec3 cameraPos) {
        long gameTime = level.getGameTime();
        for (var entry : PROJECTILE_TRAILS.entrySet()) {
            Entity raw = level.getEntity(entry.getKey());
            ProjectileTrail trail = entry.getValue();
            if (!(raw instanceof Projectile projectile) || raw.isRemoved()
                    || gameTime - trail.lastSeen > 4L) {
                continue;
            }
            List<Vec3> samples = new ArrayList<>(trail.samples);
            // A pale ribbon behind the flight path makes fast projectiles readable.
            renderProjectileRibbon(poseStack, vc, samples, cameraPos, projectile.getBbHeight());
            int rendered = 0;
            for (Vec3 sample : samples) {
                if (rendered >= 3) {
                    break;
                }
                float alpha = 0.16F - rendered * 0.042F;
                renderProjectileGhost(poseStack, vc, camera,
                        sample.add(0.0, projectile.getBbHeight() * 0.5, 0.0).subtract(cameraPos),
                        0.11F + rendered * 0.025F, alpha);
                rendered++;
            }
        }
    }

    /** Draws a faint camera-facing afterimage of an entity with a ground arc at its feet. */
    private static void renderGhostSilhouette(PoseStack poseStack, VertexConsumer vc, Camera camera,
            Vec3 worldPosition, float width, float height, float yaw, float alpha) {
        poseStack.pushPose();
        poseStack.translate(worldPosition.x, worldPosition.y, worldPosition.z);
        Matrix4f ground = poseStack.last().pose();
        // The ground arc spans 64 degrees centred on −yaw, at the sample's foot height.
        renderArc(vc, ground, Math.max(0.34F, width * 0.54F), 0.025F, 0.030F,
                -yaw - 32.0F, -yaw + 32.0F, 10, PALE_RED, PALE_GREEN, PALE_BLUE, alpha * 1.45F);
        // After the camera rotation, the quads below lie in a plane facing the viewer. The upper
        // body covers 34–79% of the height, two lower panels cover 8–34% with a 0.05-block gap
        // between them, and a narrow quad covers the top 80–100%.
        poseStack.mulPose(camera.rotation());
        Matrix4f pose = poseStack.last().pose();
        float shoulder = Math.max(0.12F, width * 0.34F);
        float legs = shoulder * 0.42F;
        float bodyBottom = height * 0.34F;
        float bodyTop = height * 0.79F;
        quad(vc, pose, -shoulder, bodyBottom, shoulder, bodyTop, PALE_RED, PALE_GREEN, PALE_BLUE, alpha);
        quad(vc, pose, -shoulder, height * 0.08F, -0.025F, bodyBottom, RED, GREEN, BLUE, alpha * 0.82F);
        quad(vc, pose, 0.025F, height * 0.08F, shoulder, bodyBottom, RED, GREEN, BLUE, alpha * 0.82F);
        quad(vc, pose, -legs, height * 0.80F, legs, height, PALE_RED, PALE_GREEN, PALE_BLUE, alpha * 0.90F);
        poseStack.popPose();
    }

    private static void renderProjectileRibbon(PoseStack poseStack, VertexConsumer vc, List<Vec3> samples,
            Vec3 cameraPos, float height) {
        // At least two samples are needed to form a segment.
        if (samples.size() < 2) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        // At most 5 segments are drawn, starting from the newest sample. Each one is 0.012 blocks
        // wider and 0.021 less opaque than the one before, and its far end fades to 45% of its
        // near alpha.
        int segments = Math.min(5, samples.size() - 1);
        for (int i = 0; i < segments; i++) {
            Vec3 startWorld = samples.get(i).add(0.0, height * 0.5, 0.0);
            Vec3 endWorld = samples.get(i + 1).add(0.0, height * 0.5, 0.0);
            Vec3 segment = endWorld.subtract(startWorld);
            if (segment.lengthSqr() < 1.0E-6) {
                continue;
            }
            Vec3 middle = startWorld.add(endWorld).scale(0.5);
            // Crossing the segment with the direction to the camera gives a side vector
            // perpendicular to both, which makes the strip face the viewer. Segments pointing
            // straight at the camera fall back to the world up axis, and any segment that is still
            // degenerate is skipped.
            Vec3 side = segment.cross(cameraPos.subtract(middle));
            if (side.lengthSqr() < 1.0E-6) {
                side = segment.cross(new Vec3(0.0, 1.0, 0.0));
            }
            if (side.lengthSqr() < 1.0E-6) {
                continue;
            }
            double width = 0.055 + i * 0.012;
            side = side.normalize().scale(width);
            Vec3 start = startWorld.subtract(cameraPos);
            Vec3 end = endWorld.subtract(cameraPos);
            float alpha = 0.15F - i * 0.021F;
            trailVertex(vc, pose, start.add(side), 0.0F, 0.0F, alpha);
            trailVertex(vc, pose, start.subtract(side), 1.0F, 0.0F, alpha);
            trailVertex(vc, pose, end.subtract(side), 1.0F, 1.0F, alpha * 0.45F);
            trailVertex(vc, pose, end.add(side), 0.0F, 1.0F, alpha * 0.45F);
        }
    }

    /**
     * Emits a full-bright, pale-gold vertex for the ribbon; its position is already
     * camera-relative.
     */
    private static void trailVertex(VertexConsumer vc, Matrix4f pose, Vec3 position,
            float u, float v, float alpha) {
        vc.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(PALE_RED, PALE_GREEN, PALE_BLUE, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    private static void renderProjectileGhost(PoseStack poseStack, VertexConsumer vc, Camera camera,
            Vec3 worldPosition, float radius, float alpha) {
        // Draws a square with half-size radius, centred on the offset position and turned to face
        // the camera.
        poseStack.pushPose();
        poseStack.translate(worldPosition.x, worldPosition.y, worldPosition.z);
        poseStack.mulPose(camera.rotation());
        quad(vc, poseStack.last().pose(), -radius, -radius, radius, radius,
                PALE_RED, PALE_GREEN, PALE_BLUE, alpha);
        poseStack.popPose();
    }

    /**
     * Draws three arcs that trail one another through the swing. Each arc lags 0.12 of the
     * animation progress and sits a little wider and higher than the last. For example, attackAnim
     * 0.5 gives delayed values of 0.5, 0.38 and 0.26, so the first arc starts at yaw − 22.5°.
     */
    private static void renderAttackEcho(VertexConsumer vc, Matrix4f pose, LivingEntity living, float attackAnim) {
        float radius = Math.max(0.7F, living.getBbWidth() * 0.95F);
        // Turns the entity's yRot into the degree angle that renderArc measures around the ring.
        float yaw = -living.getYRot() + 90.0F;
        for (int i = 0; i < 3; i++) {
            float delayed = Mth.clamp(attackAnim - i * 0.12F, 0.0F, 1.0F);
            float start = yaw - 70.0F + delayed * 95.0F - i * 8.0F;
            renderArc(vc, pose, radius + i * 0.06F, living.getBbHeight() * (0.50F + i * 0.035F),
                    0.035F, start, start + 92.0F, 18, PALE_RED, PALE_GREEN, PALE_BLUE,
                    0.09F - i * 0.020F);
        }
    }

    /**
     * Draws only while isLocalPlayerTimeDragged holds. The colours are ARGB ints with small alpha
     * bytes, so every layer stays faint.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isLocalPlayerTimeDragged()) {
            return;
        }
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();

        // Tint the screen and sweep a thin band while the local player's time is dragged.
        graphics.fill(0, 0, width, height, 0x071F1707);
        // The band moves down 17 GUI pixels per tick and wraps at the screen height. Math.max
        // guards floorMod against a zero-height window. For example, gameTime 10 gives 170 on a
        // 240-pixel screen.
        int streak = Math.floorMod((int) (gameTime * 17L), Math.max(1, height));
        graphics.fill(0, streak, width, Math.min(height, streak + 2), 0x10F6D776);
        // Edge bars flash only on every seventh tick.
        if (gameTime % 7L == 0L) {
            graphics.fill(0, 0, 3, height, 0x12F6D776);
            graphics.fill(width - 3, 0, width, height, 0x0CC49339);
        }
    }

    /**
     * Quantises Vanilla's interpolation factor while the local player is dragged so renderables visibly move
     * in intervals instead of following the client's render-frame alpha. This is presentation only.
     */
    public static float quantizePartialTick(float partialTick) {
        if (!isLocalPlayerTimeDragged()) {
            return partialTick;
        }
        partialTick = Mth.clamp(partialTick, 0.0F, 1.0F);
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Uses a 7-tick cycle. In phases other than 2 and 6, the factor stays at 0 until the
        // frame's partialTick reaches that phase's release point, then jumps to the release point
        // and never to 1. For example, in phase 1, 0.5 returns 0 and 0.7 returns 0.68.
        int phase = Math.floorMod((int) gameTime, 7);
        // Phases 2 and 6 hold the pose for the whole tick.
        if (phase == 2 || phase == 6) {
            return 0.0F;
        }
        float releasePoint = switch (phase) {
            case 1 -> 0.68F;
            case 0, 4 -> 0.90F;
            default -> 0.79F;
        };
        return partialTick < releasePoint ? 0.0F : releasePoint;
    }

    /** Staggers already-authored particle draw calls rather than creating a second time-dilation timeline. */
    public static boolean shouldDelayParticle(Particle particle) {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        // Only particles within 30 blocks of a caster position from the last tick are affected.
        if (minecraft.level == null || DOMAINS.isEmpty() || !isInsideAnyDomain(particle.getPos())) {
            return false;
        }
        // Each particle gets a fixed divisor from 2 to 5 and a phase from its identity hash, and
        // is allowed to draw only on ticks where gameTime mod divisor equals that phase. For
        // example, identity 13 gives divisor 3 and phase (13 >>> 3) mod 3 = 1, so it draws on
        // ticks 1, 4, 7 and is delayed on the others.
        int identity = System.identityHashCode(particle);
        int divisor = 2 + Math.floorMod(identity, 4);
        int phase = Math.floorMod(identity >>> 3, divisor);
        return Math.floorMod((int) minecraft.level.getGameTime(), divisor) != phase;
    }

    /**
     * True when any other non-allied player with the effect is within 30 blocks of a non-spectator
     * local player. It reads the effect directly rather than DOMAINS, so it does not wait for the
     * next tick sync.
     */
    public static boolean isLocalPlayerTimeDragged() {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.player.isSpectator()) {
            return false;
        }
        var localPlayer = minecraft.player;
        for (var caster : minecraft.level.players()) {
            if (caster == localPlayer || !caster.hasEffect(ModEffects.SHIXU_CHILIU) || caster.isAlliedTo(localPlayer)) {
                continue;
            }
            if (caster.distanceToSqr(localPlayer) <= RADIUS_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks against ACTIVE_CENTERS, so it reflects caster positions as of the last client tick.
     */
    private static boolean isInsideAnyDomain(Vec3 position) {
        for (Vec3 center : ACTIVE_CENTERS) {
            if (center.distanceToSqr(position) <= RADIUS_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blends the previous-tick and current positions so the drawing follows the entity between
     * ticks.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    private static float fieldScale(float age) {
        // For example, age 10 gives progress 0.5, smoothStep 0.5, and a scale of 0.14 + 0.43 =
        // 0.57, i.e. a radius of 17.1 blocks.
        float progress = Mth.clamp(age / CASTING_TICKS, 0.0F, 1.0F);
        return 0.14F + 0.86F * smoothStep(progress);
    }

    /**
     * Classic 3v² − 2v³ easing, with the input clamped first so out-of-range ages stay at 0 or 1.
     */
    private static float smoothStep(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Returns a stepped angle in degrees rather than a smooth one. The interval is 3 to 8 ticks,
     * depending on the seed (seed 0 gives 3, seed 1 gives 8). When (step + seed) is divisible by
     * 9, that step flips to −0.55 times its value. For example, seed 0 at t = 10 gives step 3 and
     * 7.2°, while step 9 gives −11.88°.
     */
    private static float irregularAngle(float time, int seed) {
        int interval = 3 + Math.floorMod(seed * 5, 6);
        int step = Mth.floor((time + seed * 1.7F) / interval);
        float direction = Math.floorMod(step + seed, 9) == 0 ? -0.55F : 1.0F;
        return step * (2.4F + seed * 0.31F) * direction;
    }

    /**
     * A latitude–longitude sphere of 48 × 24 quads, running from the south pole to the north pole,
     * with UVs spread across the whole texture.
     */
    private static void renderSphereShell(PoseStack poseStack, VertexConsumer vc, float radius,
            float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.last().pose();
        int slices = 48;
        int stacks = 24;
        for (int stack = 0; stack < stacks; stack++) {
            float lat0 = (float) (-Math.PI / 2.0 + Math.PI * stack / stacks);
            float lat1 = (float) (-Math.PI / 2.0 + Math.PI * (stack + 1) / stacks);
            float v0 = (float) stack / stacks;
            float v1 = (float) (stack + 1) / stacks;
            for (int slice = 0; slice < slices; slice++) {
                float lon0 = Mth.PI * 2.0F * slice / slices;
                float lon1 = Mth.PI * 2.0F * (slice + 1) / slices;
                float u0 = (float) slice / slices;
                float u1 = (float) (slice + 1) / slices;
                sphereVertex(vc, pose, radius, lat0, lon0, u0, v0, red, green, blue, alpha);
                sphereVertex(vc, pose, radius, lat1, lon0, u0, v1, red, green, blue, alpha);
                sphereVertex(vc, pose, radius, lat1, lon1, u1, v1, red, green, blue, alpha);
                sphereVertex(vc, pose, radius, lat0, lon1, u1, v0, red, green, blue, alpha);
            }
        }
    }

    /** Small, sparse, irregular panels make the bubble read as a fractured field of stopped time. */
    private static void renderTemporalMeridians(PoseStack poseStack, VertexConsumer vc, float radius,
            float time, float alpha) {
        // Strips sit at 12 longitudes and turn by irregularAngle with seed 21. Latitude rows 1 to
        // 22 are used, leaving out the polar rows. The skip pattern removes 5 of every 13 residues
        // and shifts every 4 ticks. Each strip covers 72% of its row. halfWidth is in radians and
        // capped at 0.012, so at radius 30 it is 0.0025 radians and the strip is about 0.15 blocks
        // wide.
        if (radius <= 0.01F || alpha <= 0.001F) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        int slices = 12;
        int stacks = 24;
        int phase = Mth.floor(time / 4.0F);
        float rotation = irregularAngle(time, 21) * Mth.DEG_TO_RAD;
        float halfWidth = Math.min(0.012F, 0.075F / radius);
        for (int slice = 0; slice < slices; slice++) {
            float longitude = rotation + Mth.PI * 2.0F * slice / slices;
            for (int stack = 1; stack < stacks - 1; stack++) {
                if (Math.floorMod(stack * 5 + slice * 7 + phase, 13) < 5) {
                    continue;
                }
                float lat0 = (float) (-Math.PI / 2.0 + Math.PI * stack / stacks);
                float lat1 = (float) (-Math.PI / 2.0 + Math.PI * (stack + 0.72F) / stacks);
                // The per-cell alpha varies between 14% and 82% of the input. The two right-hand
                // vertices use the saturated colour at 72%, which gives each strip a colour
                // gradient.
                float localAlpha = alpha * (0.48F + 0.34F * Mth.sin(stack * 1.73F + slice * 0.91F));
                sphereVertex(vc, pose, radius, lat0, longitude - halfWidth, 0.0F, 0.0F,
                        PALE_RED, PALE_GREEN, PALE_BLUE, localAlpha);
                sphereVertex(vc, pose, radius, lat1, longitude - halfWidth, 0.0F, 1.0F,
                        PALE_RED, PALE_GREEN, PALE_BLUE, localAlpha);
                sphereVertex(vc, pose, radius, lat1, longitude + halfWidth, 1.0F, 1.0F,
                        RED, GREEN, BLUE, localAlpha * 0.72F);
                sphereVertex(vc, pose, radius, lat0, longitude + halfWidth, 1.0F, 0.0F,
                        RED, GREEN, BLUE, localAlpha * 0.72F);
            }
        }
    }

    /**
     * Converts latitude and longitude into Cartesian coordinates and uses the normalised position
     * as the normal. The radius must be non-zero; in this class it is at least 4.2 at age 0.
     */
    private static void sphereVertex(VertexConsumer vc, Matrix4f pose, float radius, float lat, float lon,
            float u, float v, float red, float green, float blue, float alpha) {
        float cosLat = Mth.cos(lat);
        float x = radius * cosLat * Mth.cos(lon);
        float y = radius * Mth.sin(lat);
        float z = radius * cosLat * Mth.sin(lon);
        vc.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(x / radius, y / radius, z / radius);
    }

    private static void renderBrokenRing(VertexConsumer vc, Matrix4f pose, float center, float width,
            float rotation, int count, float red, float green, float blue, float alpha, int seed) {
        for (int i = 0; i < count; i++) {
            // Because 7 and 17 share no factor, each run of 17 consecutive indices skips exactly
            // three segments; the seed shifts which ones. Each kept segment fills 78% of its slot,
            // which leaves small gaps everywhere.
            if (Math.floorMod(i * 7 + seed * 5, 17) < 3) {
                continue;
            }
            float start = rotation + 360.0F * i / count;
            float end = rotation + 360.0F * (i + 0.78F) / count;
            renderArc(vc, pose, center, 0.0F, width, start, end, 1, red, green, blue, alpha);
        }
    }

    private static void renderClockMarks(VertexConsumer vc, Matrix4f pose, float radius, float rotation,
            float alpha) {
        // Places 24 marks 15° apart. Every sixth mark is the longest (0.95 blocks inward), widest
        // and brightest, and every third mark is medium (0.62).
        for (int i = 0; i < 24; i++) {
            float angle = rotation + i * 15.0F;
            float outerTick = i % 6 == 0 ? 0.95F : i % 3 == 0 ? 0.62F : 0.36F;
            renderRadialMark(vc, pose, radius - outerTick, radius + 0.10F, angle,
                    i % 6 == 0 ? 0.095F : 0.055F, PALE_RED, PALE_GREEN, PALE_BLUE,
                    alpha * (i % 6 == 0 ? 0.34F : 0.20F));
        }
    }

    private static void renderHorizontalRing(VertexConsumer vc, Matrix4f pose, float center, float y,
            float width, float startDegrees, int segments, float red, float green, float blue, float alpha) {
        renderArc(vc, pose, center, y, width, startDegrees, startDegrees + 360.0F, segments, red, green, blue, alpha);
    }

    /**
     * Builds the arc from a strip of quads between the inner and outer radii at height y. Clamping
     * the inner radius at 0 stops a ring narrower than its width from turning inside out.
     */
    private static void renderArc(VertexConsumer vc, Matrix4f pose, float center, float y, float width,
            float startDegrees, float endDegrees, int segments, float red, float green, float blue, float alpha) {
        float inner = Math.max(0.0F, center - width * 0.5F);
        float outer = center + width * 0.5F;
        for (int i = 0; i < segments; i++) {
            float u0 = (float) i / segments;
            float u1 = (float) (i + 1) / segments;
            float angle0 = Mth.DEG_TO_RAD * Mth.lerp(u0, startDegrees, endDegrees);
            float angle1 = Mth.DEG_TO_RAD * Mth.lerp(u1, startDegrees, endDegrees);
            ringVertex(vc, pose, inner, angle0, y, 0.0F, 0.0F, red, green, blue, alpha);
            ringVertex(vc, pose, outer, angle0, y, 0.0F, 1.0F, red, green, blue, alpha);
            ringVertex(vc, pose, outer, angle1, y, 1.0F, 1.0F, red, green, blue, alpha);
            ringVertex(vc, pose, inner, angle1, y, 1.0F, 0.0F, red, green, blue, alpha);
        }
    }

    private static void renderRadialMark(VertexConsumer vc, Matrix4f pose, float inner, float outer,
            float angleDegrees, float width, float red, float green, float blue, float alpha) {
        // The side vector is perpendicular to the radial direction in the XZ plane, so the mark is
        // a flat strip running from inner to outer and width across.
        float angle = angleDegrees * Mth.DEG_TO_RAD;
        float sideX = -Mth.sin(angle) * width * 0.5F;
        float sideZ = Mth.cos(angle) * width * 0.5F;
        float innerX = Mth.cos(angle) * inner;
        float innerZ = Mth.sin(angle) * inner;
        float outerX = Mth.cos(angle) * outer;
        float outerZ = Mth.sin(angle) * outer;
        flatVertex(vc, pose, innerX + sideX, 0.002F, innerZ + sideZ, 0.0F, 0.0F, red, green, blue, alpha);
        flatVertex(vc, pose, outerX + sideX, 0.002F, outerZ + sideZ, 0.0F, 1.0F, red, green, blue, alpha);
        flatVertex(vc, pose, outerX - sideX, 0.002F, outerZ - sideZ, 1.0F, 1.0F, red, green, blue, alpha);
        flatVertex(vc, pose, innerX - sideX, 0.002F, innerZ - sideZ, 1.0F, 0.0F, red, green, blue, alpha);
    }

    private static void ringVertex(VertexConsumer vc, Matrix4f pose, float radius, float angle,
            float y, float u, float v, float red, float green, float blue, float alpha) {
        float x = Mth.cos(angle) * radius;
        float z = Mth.sin(angle) * radius;
        flatVertex(vc, pose, x, y, z, u, v, red, green, blue, alpha);
    }

    /**
     * A horizontal vertex with an upward normal, full brightness and no overlay.
     */
    private static void flatVertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
            float u, float v, float red, float green, float blue, float alpha) {
        vc.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * A rectangle in the pose's XY plane, emitted in corner order (min,min), (max,min), (max,max),
     * (min,max).
     */
    private static void quad(VertexConsumer vc, Matrix4f pose, float minX, float minY, float maxX, float maxY,
            float red, float green, float blue, float alpha) {
        billboardVertex(vc, pose, minX, minY, 0.0F, 0.0F, red, green, blue, alpha);
        billboardVertex(vc, pose, maxX, minY, 1.0F, 0.0F, red, green, blue, alpha);
        billboardVertex(vc, pose, maxX, maxY, 1.0F, 1.0F, red, green, blue, alpha);
        billboardVertex(vc, pose, minX, maxY, 0.0F, 1.0F, red, green, blue, alpha);
    }

    private static void billboardVertex(VertexConsumer vc, Matrix4f pose, float x, float y,
            float u, float v, float red, float green, float blue, float alpha) {
        vc.addVertex(pose, x, y, 0.0F)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * Holds only the game tick at which syncDomains first saw the caster with the effect.
     */
    private static final class DomainState {
        private final long startTick;

        private DomainState(long startTick) {
            this.startTick = startTick;
        }
    }

    /**
     * Samples are kept newest first. lastSeen is refreshed on every record, even when no new
     * sample is added.
     */
    private static final class LivingTrail {
        private final ArrayDeque<LivingSample> samples = new ArrayDeque<>();
        private long lastSeen;

        private void record(LivingEntity living, long gameTime) {
            LivingSample newest = samples.peekFirst();
            Vec3 current = living.position();
            // A new sample is added only after a move of more than 0.05 blocks (the square root of
            // 0.0025) or a turn of more than 2°. An entity standing still therefore keeps its
            // older samples rather than filling the deque with duplicates.
            boolean movedEnough = newest == null || newest.position.distanceToSqr(current) > 0.0025;
            boolean turnedEnough = newest == null || Math.abs(Mth.wrapDegrees(living.getYRot() - newest.yaw)) > 2.0F;
            if (movedEnough || turnedEnough) {
                samples.addFirst(new LivingSample(current, living.getYRot()));
            }
            while (samples.size() > MAX_TRAIL_SAMPLES) {
                samples.removeLast();
            }
            lastSeen = gameTime;
        }
    }

    private record LivingSample(Vec3 position, float yaw) {
    }

    /**
     * inside is set and cleared by updateDraggedEntities so the entry ripple plays once per entry;
     * the rest mirrors LivingTrail.
     */
    private static final class ProjectileTrail {
        private final ArrayDeque<Vec3> samples = new ArrayDeque<>();
        private long lastSeen;
        private boolean inside;

        private void record(Projectile projectile, long gameTime) {
            Vec3 current = projectile.position();
            // On the first record it seeds 5 points going backwards along the incoming direction.
            // The spacing is the speed clamped to 0.28–0.72. For example, a speed of 1.5 places
            // points 0, 0.72, 1.44, 2.16 and 2.88 blocks behind. The fallbacks are motion, then
            // the offset from the previous position, then the look direction scaled to 0.35.
            if (samples.isEmpty()) {
                Vec3 direction = projectile.getDeltaMovement();
                if (direction.lengthSqr() < 1.0E-5) {
                    direction = current.subtract(projectile.xo, projectile.yo, projectile.zo);
                }
                if (direction.lengthSqr() < 1.0E-5) {
                    direction = projectile.getLookAngle().scale(0.35);
                }
                // Seed several real points along the incoming path, so high-speed projectiles do not appear
                // as a single dot during the first rendered frame inside the field.
                Vec3 step = direction.normalize().scale(Mth.clamp(direction.length(), 0.28, 0.72));
                for (int i = 0; i < 5; i++) {
                    samples.addLast(current.subtract(step.scale(i)));
                }
            } else if (samples.peekFirst().distanceToSqr(current) > 0.0025) {
                samples.addFirst(current);
            }
            while (samples.size() > MAX_TRAIL_SAMPLES) {
                samples.removeLast();
            }
            lastSeen = gameTime;
        }
    }
}
