/*
 * Keeps a spherical barrier around each active forcefield ritual center: entities stay on the side
 * of the sphere they started on, and an attack that crosses it is charged to the center as barrier
 * damage and stopped when the center accepts the charge. serverTick records each center's
 * position, radius and last tick in static per-level tables, prunes stale entries, pushes nearby
 * entities when the radius changes and charges player melee swings that strike the sphere. The
 * static hooks for entity ticks, projectile impacts, attack lines, lightning, damage and
 * explosions read the same tables, so they only act for centers that ran no more than three ticks
 * ago. Collision entries keyed by center and entity remember each entity's side and last position
 * between calls, while melee credits and per-tick damage pulses keep one attack from being charged
 * twice when several hooks see it.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds no instance state: every table is static and keyed by level, so the tick method and the
 * static hooks share one view of all forcefields in a level. Barrier damage is charged through
 * absorbBarrierDamage on the center block entity, and a false result means that field does not
 * stop that attack.
 */
public final class ForcefieldCenterBehavior implements MagicCenterBehavior {
    /**
     * Blue dust particle of scale 1.2 that spawnImpact emits at each impact point.
     */
    private static final DustParticleOptions IMPACT_PARTICLE = new DustParticleOptions(
            new Vector3f(0.2F, 0.65F, 1.0F), 1.2F);

    /**
     * Gap kept between a body and the boundary when it is placed there: boundaryPoint sets it this
     * far inside or outside the effective radius, and the radius sweep uses the same margin, so a
     * freshly placed body does not count as crossing on the next check.
     */
    private static final double CONTACT_EPSILON = 0.055D;
    /**
     * Lower bound for a body's radial support, the bounce speed given to a body that was at rest,
     * and the push a moving wall gives.
     */
    private static final double BASE_PUSH = 0.12D;
    /**
     * Bounce speed factor: a body hitting the wall at 0.4 blocks per tick leaves at 0.6; a body
     * swept by a moving wall leaves at least 1.5 times the radius change.
     */
    private static final double BOUNCE_SPEED_MULTIPLIER = 1.5D;
    /**
     * Margin beyond radius plus body size inside which entities are still examined and their
     * collision entries kept; it also widens the radius-sweep search box.
     */
    private static final double STATE_KEEP_DISTANCE = 4.0D;
    /**
     * Age in game ticks past which a field or collision entry counts as stale: an entry last seen
     * at tick 100 is still used at tick 103 and ignored at 104.
     */
    private static final long STATE_TIMEOUT = 3L;

    /**
     * Per level, the packed block position of each forcefield center mapped to its position,
     * radius and last tick. Only serverTick adds entries; every hook reads this table to find the
     * fields. Weak level keys let a discarded level's tables be collected.
     */
    private static final Map<ServerLevel, Map<Long, FieldState>> FIELDS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Per level, what is remembered about one entity against one center: its last body center, the
     * side it must stay on, the last tick it was seen and its last impact tick for particle
     * throttling.
     */
    private static final Map<ServerLevel, Map<CollisionKey, CollisionState>> COLLISIONS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Per level, the tick a direct melee hit on a center was last counted for an attacker;
     * handleMeleeImpacts ignores that attacker's swings at that center for five ticks after it.
     */
    private static final Map<ServerLevel, Map<CollisionKey, Long>> LAST_MELEE_HITS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Per level, damage a player's swing already charged in handleMeleeImpacts, which
     * interceptDamage spends against the matching melee damage in the same or the next tick
     * instead of charging again.
     */
    private static final Map<ServerLevel, Map<CollisionKey, MeleeCredit>> MELEE_CREDITS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Per level, the damage a center absorbed from one source in one tick, so further hits by the
     * same projectile, bolt or damage source in that tick are charged only for any amount above
     * it.
     */
    private static final Map<ServerLevel, Map<DamagePulseKey, DamagePulseState>> DAMAGE_PULSES_BY_LEVEL = new WeakHashMap<>();

    /**
     * Refreshes this center's entry on every call, so the static hooks treat it as live for up to
     * three ticks afterwards. Then it prunes the tables once a second, pushes entities if the
     * radius changed since the previous tick, and finally charges player swings that hit the
     * sphere.
     */
    @Override
    public void serverTick(CenterContext context) {
        ServerLevel level = context.level();
        long now = level.getGameTime();
        long centerKey = context.pos().asLong();
        double radius = context.center().getRadius();
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, CollisionState> collisions = COLLISIONS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, Long> ritualMeleeHits = LAST_MELEE_HITS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());

        FieldState previous = fields.get(centerKey);
        // True when the center ran on the immediately preceding tick, e.g. last seen 99 and now
        // 100. After any gap this center's collision entries and melee cooldowns are dropped and
        // the sweep starts from the current radius, so a radius changed while the center was idle
        // does not shove entities.
        boolean continuous = previous != null && previous.lastSeen() == now - 1L;
        double sweepStartRadius = continuous ? previous.radius() : radius;
        if (!continuous) {
            purgeCenterState(centerKey, collisions, ritualMeleeHits);
        }
        // Stored before the pruning and the sweep, so this center is never pruned as stale in the
        // same call and the next call starts its sweep from this radius.
        fields.put(centerKey, new FieldState(context.pos().immutable(), radius, now));

        // Every 20 ticks the level's tables are pruned: fields idle for more than three ticks
        // along with their collision and melee entries, collisions and melee cooldowns older than
        // 40 ticks, credits older than two ticks and pulses older than 40 ticks.
        if (now % 20L == 0L) {
            var fieldIterator = fields.entrySet().iterator();
            while (fieldIterator.hasNext()) {
                var entry = fieldIterator.next();
                if (entry.getValue().lastSeen() < now - STATE_TIMEOUT) {
                    fieldIterator.remove();
                    // The idle center's per-entity entries go at once instead of waiting out the
                    // 40-tick age limit.
                    purgeCenterState(entry.getKey(), collisions, ritualMeleeHits);
                }
            }
            collisions.values().removeIf(state -> state.lastSeen() < now - 40L);
            ritualMeleeHits.values().removeIf(lastHit -> lastHit < now - 40L);
            Map<CollisionKey, MeleeCredit> credits = MELEE_CREDITS_BY_LEVEL.get(level);
            if (credits != null) {
                // interceptDamage honours a credit only in its own tick and the next, so anything
                // older than two ticks is no longer needed.
                credits.values().removeIf(credit -> credit.gameTime() < now - 2L);
                // Empty credit and pulse tables are dropped from their level maps;
                // interceptDamage, interceptAttackPath and handleMeleeImpacts create them again on
                // demand.
                if (credits.isEmpty()) {
                    MELEE_CREDITS_BY_LEVEL.remove(level);
                }
            }
            Map<DamagePulseKey, DamagePulseState> pulses = DAMAGE_PULSES_BY_LEVEL.get(level);
            if (pulses != null) {
                pulses.values().removeIf(state -> state.gameTime() < now - 40L);
                if (pulses.isEmpty()) {
                    DAMAGE_PULSES_BY_LEVEL.remove(level);
                }
            }
        }

        // The radius differs from the previous tick's by more than a rounding margin, e.g. 8 to 9,
        // so entities are pushed with the wall. A false result means an attack's charge was
        // refused during the sweep, and this tick's melee check is skipped. The new radius is
        // already stored, so the change is not swept again next tick.
        if (Math.abs(radius - sweepStartRadius) > 1.0E-6D && !sweepRadiusChange(context, sweepStartRadius, radius, collisions)) {
            return;
        }

        // Only evaluate the directly controlled player. NPC/summon attacks reach
        // the ritual through DamageSource interception.
        handleMeleeImpacts(context, ritualMeleeHits);
    }

    /**
     * Hook before an entity moves: checks the movement since its remembered position and the
     * movement it is about to make, and returns true when a forcefield absorbed it as an attack.
     */
    public static boolean enforceEntityPreTick(Entity entity) {
        return enforceEntity(entity, tickPrediction(entity));
    }

    /**
     * Same check after the entity has moved, so a crossing made during the move is corrected in
     * the same tick; its result is not returned.
     */
    public static void enforceEntityPostTick(Entity entity) {
        enforceEntity(entity, tickPrediction(entity));
    }

    /**
     * Treats the step from the projectile's position to its impact point as its move, so a field
     * lying in between is met first; true means a barrier absorbed the projectile.
     */
    public static boolean interceptProjectileImpact(Projectile projectile, Vec3 impactPosition) {
        Vec3 plannedMove = impactPosition.subtract(projectile.position());
        return enforceEntity(projectile, plannedMove);
    }

    /**
     * Public entry for a straight attack line from sourcePosition to targetPosition. Client levels
     * never intercept, and no pulse token is used, so each call is charged in full.
     */
    public static boolean interceptAttackPath(
            Entity sourceEntity, Vec3 sourcePosition, Vec3 targetPosition, float amount) {
        Level sourceLevel = sourceEntity.level();
        if (!(sourceLevel instanceof ServerLevel level)) return false;
        return interceptAttackPath(
                level, sourceEntity, sourcePosition, targetPosition, amount, null);
    }

    /**
     * Traces the bolt from its position to the middle of the target's body. The bolt's UUID is the
     * pulse token, so when one bolt strikes several entities in a tick each field is charged for
     * it only once.
     */
    public static boolean interceptLightningStrike(Entity target, LightningBolt lightning) {
        Level targetLevel = target.level();
        if (!(targetLevel instanceof ServerLevel level)) return false;
        return interceptAttackPath(level, null, lightning.position(),
                collisionBox(target).getCenter(), lightning.getDamage(),
                lightning.getUUID());
    }

    /**
     * Collects every live forcefield whose sphere the segment from eyePosition to reach touches,
     * orders them by how far along the segment the contact lies, and charges the first that
     * accepts. A source inside a sphere is tested for leaving it, one outside for entering or
     * passing through it. Returns true when a field absorbed the attack or had already absorbed
     * this source's pulse this tick.
     */
    private static boolean interceptAttackPath(
            ServerLevel level, Entity source, Vec3 eyePosition, Vec3 reach,
            float attackDamage, Object sourceUuid) {
        // Source and target at the same point give no direction to test, so nothing is
        // intercepted.
        if (eyePosition.distanceToSqr(reach) < 1.0E-8D) return false;
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return false;
        long now = level.getGameTime();
        List<DamageContact> hits = new ArrayList<>();
        for (var entry : fields.entrySet()) {
            FieldState field = entry.getValue();
            // The table only holds positions; the block entity is read again so a center that was
            // removed, turned off or changed type no longer blocks.
            if (field.lastSeen() < now - STATE_TIMEOUT || !level.hasChunkAt(field.pos())) continue;
            if (!(level.getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())
                    || (source != null && mayCross(center, source))) {
                continue;
            }
            Vec3 fieldCenter = Vec3.atCenterOf(field.pos());
            boolean insideCloud = eyePosition.distanceToSqr(fieldCenter)
                    < field.radius() * field.radius();
            Contact contact = findContact(eyePosition, reach, fieldCenter,
                    field.radius(), insideCloud);
            if (contact.hit()) {
                hits.add(new DamageContact(segmentParameter(eyePosition, reach, contact.point()),
                        entry.getKey(), center, contact));
            }
        }
        // Nearest contact first, e.g. parameters 0.3 and 0.7 pick the field at 0.3; equal
        // parameters fall back to the smaller center key, which keeps the choice stable between
        // calls.
        hits.sort(Comparator.comparingDouble(DamageContact::parameter)
                .thenComparingLong(DamageContact::centerKey));
        Map<DamagePulseKey, DamagePulseState> pulses = sourceUuid == null ? null
                : DAMAGE_PULSES_BY_LEVEL
                        .computeIfAbsent(level, ignored -> new HashMap<>());
        for (DamageContact candidate : hits) {
            MagicCenterBlockEntity center = candidate.center();
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            DamagePulseKey pulseKey = sourceUuid == null ? null
                    : new DamagePulseKey(candidate.centerKey(), sourceUuid);
            if (pulseKey != null) {
                DamagePulseState previous = pulses.get(pulseKey);
                // This source was already charged by this field in this tick: report it absorbed
                // without charging again.
                if (previous != null && previous.gameTime() == now) return true;
            }
            // Every hit costs at least 1, e.g. a 0.5 damage attack charges 1.
            float damage = Math.max(1.0F, attackDamage);
            // Refused charge: this field lets the attack through and the next field along the line
            // is tried.
            if (!center.absorbBarrierDamage(damage)) continue;
            if (pulseKey != null) {
                pulses.put(pulseKey, new DamagePulseState(now, damage));
            }
            spawnImpact(level, candidate.contact().point());
            return true;
        }
        return false;
    }

    /**
     * Decides whether a hit on entity is stopped by a forcefield between the damage's source
     * position and the entity's body center, charging the first field along that line. The direct
     * entity decides the crossing rule when it is an absorbable attack, otherwise the causing
     * entity does. Pulses and melee credits keep the same source from being charged twice for one
     * tick's damage.
     */
    public static boolean interceptDamage(LivingEntity entity, DamageSource source, float amount) {
        Level targetLevel = entity.level();
        if (!(targetLevel instanceof ServerLevel level)) return false;
        Vec3 sourcePosition = source.getSourcePosition();
        // Damage without a source position has no line to test and is never intercepted.
        if (sourcePosition == null) return false;
        Entity attackSource = source.getEntity();
        if (attackSource == null) attackSource = source.getDirectEntity();
        Entity directEntity = source.getDirectEntity();
        // A projectile is judged by mayCross through its owner; for a melee or other source the
        // attacker is judged directly.
        Entity policySource = directEntity != null && isAbsorbableAttack(directEntity)
                ? directEntity : attackSource;
        // Self-inflicted damage is never intercepted.
        if (attackSource == entity) return false;
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return false;
        long now = level.getGameTime();
        Vec3 reach = collisionBox(entity).getCenter();
        List<DamageContact> hits = new ArrayList<>();
        for (var entry : fields.entrySet()) {
            FieldState field = entry.getValue();
            if (field.lastSeen() < now - STATE_TIMEOUT || !level.hasChunkAt(field.pos())) continue;
            if (!(level.getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())
                    || (policySource != null && mayCross(center, policySource))) {
                continue;
            }
            Vec3 fieldCenter = Vec3.atCenterOf(field.pos());
            boolean insideCloud = sourcePosition.distanceToSqr(fieldCenter)
                    < field.radius() * field.radius();
            Contact contact = findContact(sourcePosition, reach, fieldCenter,
                    field.radius(), insideCloud);
            if (contact.hit()) {
                hits.add(new DamageContact(segmentParameter(sourcePosition, reach, contact.point()),
                        entry.getKey(), center, contact));
            }
        }
        hits.sort(Comparator.comparingDouble(DamageContact::parameter)
                .thenComparingLong(DamageContact::centerKey));
        // No field lies between source and target: the hit proceeds and no per-level table is
        // created.
        if (hits.isEmpty()) return false;
        Map<CollisionKey, Long> ritualMeleeHits = LAST_MELEE_HITS_BY_LEVEL
                .computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, MeleeCredit> meleeCredits = MELEE_CREDITS_BY_LEVEL
                .computeIfAbsent(level, ignored -> new HashMap<>());
        Map<DamagePulseKey, DamagePulseState> pulses = DAMAGE_PULSES_BY_LEVEL
                .computeIfAbsent(level, ignored -> new HashMap<>());
        // A hand-to-hand hit: a living attacker is also the direct entity, no explicit source
        // position was set, and the type is a player or mob attack. Only such hits can spend melee
        // credits or set the melee cooldown.
        boolean directMelee = attackSource instanceof LivingEntity
                && source.getDirectEntity() == attackSource
                && source.sourcePositionRaw() == null
                && (source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
        // Pulse token: when a separate direct entity such as a projectile exists, its UUID, so all
        // of its hits in a tick share one pulse; otherwise a token that matches only this same
        // DamageSource object with the same direct entity and message id.
        Object sourceUuid = source.getDirectEntity() != null
                && !(attackSource instanceof LivingEntity
                && source.getDirectEntity() == attackSource)
                ? source.getDirectEntity().getUUID()
                : new DamageSourceToken(
                source.getDirectEntity() == null ? null : source.getDirectEntity().getUUID(),
                new DamageSourceIdentity(source), source.getMsgId());
        for (DamageContact candidate : hits) {
            MagicCenterBlockEntity center = candidate.center();
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            // Keyed by the causing entity, the same key handleMeleeImpacts uses for a swing.
            CollisionKey ritualMeleeKey = attackSource == null ? null
                    : new CollisionKey(candidate.centerKey(), attackSource.getUUID());
            DamagePulseKey pulseKey = new DamagePulseKey(candidate.centerKey(), sourceUuid);
            // Charge only the part of this hit's damage that a pulse from the
            // same source has not already absorbed this tick.
            float hitDamage = Math.max(1.0F, FateCombat.barrierDamage(source, amount));
            DamagePulseState pulseState = pulses.get(pulseKey);
            float barrierDamage = hitDamage;
            // Example: a pulse of 6 already taken this tick against a new hit of 4 leaves -2, so
            // the hit is reported absorbed at no cost; a hit of 10 is charged 4.
            if (pulseState != null && pulseState.gameTime() == now) {
                barrierDamage -= pulseState.maxDamage();
            }
            if (barrierDamage <= 0.0001F) return true;

            // A melee credit from the swing check covers damage for one tick.
            boolean spentMeleeCredit = false;
            // Example: a credit of 7 against a charge of 5 spends 5, keeps 2 for the next hit and
            // charges nothing; a credit of 3 against 5 is used up and the remaining 2 is charged.
            if (directMelee && ritualMeleeKey != null) {
                MeleeCredit credit = meleeCredits.get(ritualMeleeKey);
                if (credit != null && now - credit.gameTime() <= 1L) {
                    float spent = Math.min(barrierDamage, credit.remainingDamage());
                    barrierDamage -= spent;
                    float remaining = credit.remainingDamage() - spent;
                    if (remaining > 0.0001F) {
                        meleeCredits.put(ritualMeleeKey,
                                new MeleeCredit(credit.gameTime(), remaining));
                    } else {
                        meleeCredits.remove(ritualMeleeKey);
                    }
                    spentMeleeCredit = barrierDamage <= 0.0001F;
                }
            }
            // When the credit covers the whole hit nothing is charged; otherwise the remainder, at
            // least 1, is charged, and a refusal sends the check to the next field.
            if (!spentMeleeCredit
                    && !center.absorbBarrierDamage(Math.max(1.0F, barrierDamage))) continue;
            // Records this hit's whole damage, not the remainder, so a later hit of up to this
            // size in the same tick costs nothing.
            pulses.put(pulseKey, new DamagePulseState(now, hitDamage));
            if (directMelee && ritualMeleeKey != null) {
                // Starts the five-tick pause in which handleMeleeImpacts does not count another
                // swing by this attacker at this center.
                ritualMeleeHits.put(ritualMeleeKey, now);
            }
            // A hit paid by a credit already had its particles spawned by the swing check.
            if (!spentMeleeCredit) {
                spawnImpact(level, candidate.contact().point());
            }
            return true;
        }
        return false;
    }

    /**
     * Removes blocks touching an active field whose sphere does not contain the
     * explosion center.
     */
    public static void protectBlocksFromExplosion(
            ServerLevel level, Vec3 explosionCenter, List<BlockPos> affectedBlocks) {
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (affectedBlocks.isEmpty() || fields == null || fields.isEmpty()) return;
        long now = level.getGameTime();
        List<ExplosionProtection> zones = new ArrayList<>();
        for (FieldState field : fields.values()) {
            if (field.lastSeen() < now - STATE_TIMEOUT || !level.hasChunkAt(field.pos())) continue;
            if (!(level.getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            // Uses the center's own point and current radius rather than the stored table values.
            Vec3 ritualCenter = center.centerPoint();
            double ritualRadius = center.getRadius();
            double ritualRadiusSquared = ritualRadius * ritualRadius;
            // A field protects blocks only from explosions that start outside or on its sphere; an
            // explosion inside it, e.g. 3 blocks from a center of radius 8, can still break blocks
            // near that field.
            if (explosionCenter.distanceToSqr(ritualCenter) >= ritualRadiusSquared) {
                zones.add(new ExplosionProtection(ritualCenter, ritualRadiusSquared));
            }
        }
        if (zones.isEmpty()) return;
        // A block leaves the list if it touches any protecting sphere.
        affectedBlocks.removeIf(block -> {
            for (ExplosionProtection zone : zones) {
                if (blockIntersectsSphere(block, zone)) return true;
            }
            return false;
        });
    }

    /**
     * Tests a whole block cube against the sphere by clamping the sphere center into the cube,
     * which gives the cube's closest point. Example: center (0.5, 10, 0.5) and block at (0, 5, 0)
     * give closest point (0.5, 6, 0.5), squared distance 16, so a radius of 4 or more protects it.
     */
    private static boolean blockIntersectsSphere(BlockPos pos, ExplosionProtection zone) {
        Vec3 center = zone.center();
        double x = Mth.clamp(center.x, pos.getX(), pos.getX() + 1.0D);
        double y = Mth.clamp(center.y, pos.getY(), pos.getY() + 1.0D);
        double z = Mth.clamp(center.z, pos.getZ(), pos.getZ() + 1.0D);
        return center.distanceToSqr(x, y, z) <= zone.radiusSquared();
    }

    /**
     * Body push and attack absorption for one entity. Absorbable attacks first try the nearest
     * field they cross; then each field is checked for a crossing since the remembered position
     * and for one the coming move would make. Crossed bodies are moved back to the boundary and
     * bounced; an attack moving into the wall is charged and, if accepted, bounced with true
     * returned. Fields found stale or invalid are dropped from the table along the way.
     */
    private static boolean enforceEntity(Entity entity, Vec3 tickMove) {
        Level entityLevel = entity.level();
        if (!(entityLevel instanceof ServerLevel level) || !isRelevant(entity)) return false;
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        // No live fields in the level: drop every companion table for it, so no old collision or
        // pulse entry survives.
        if (fields == null || fields.isEmpty()) {
            FIELDS_BY_LEVEL.remove(level);
            clearCompanionState(level);
            return false;
        }

        long now = level.getGameTime();
        Map<CollisionKey, CollisionState> collisions = COLLISIONS_BY_LEVEL.computeIfAbsent(
                level, ignored -> new HashMap<>());
        Map<CollisionKey, Long> ritualMeleeHits = LAST_MELEE_HITS_BY_LEVEL.computeIfAbsent(
                level, ignored -> new HashMap<>());
        Vec3 currentPosition = forcefieldCenter(entity);
        // Start point used when no position is remembered: the center at the
        // entity's previous-tick position.
        Vec3 freshPreviousPosition = centerPointAt(entity,
                new Vec3(entity.xo, entity.yo, entity.zo));
        // Largest distance from the body center to its box, used for the coarse range test around
        // each field.
        double maximumSupport = radialSupportUpperBound(entity);
        // Attacks are settled against the nearest crossed field across all fields before any
        // single field pushes them.
        if (isAbsorbableAttack(entity) && absorbAtFirstCrossedField(entity, tickMove, fields,
                collisions, currentPosition, freshPreviousPosition, maximumSupport, now)) {
            return true;
        }

        var iterator = fields.entrySet().iterator();
        // Stops once the entity is no longer alive.
        while (iterator.hasNext() && entity.isAlive()) {
            var fieldEntry = iterator.next();
            FieldState field = fieldEntry.getValue();
            if (field.lastSeen() < now - STATE_TIMEOUT) {
                iterator.remove();
                purgeCenterState(fieldEntry.getKey(), collisions, ritualMeleeHits);
                continue;
            }
            CollisionKey key = new CollisionKey(fieldEntry.getKey(), entity.getUUID());
            CollisionState previous = collisions.get(key);
            // An entry seen within three ticks supplies the start of the past movement; otherwise
            // the movement starts at last tick's position.
            boolean rememberedState = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT;
            Vec3 previousPosition = rememberedState
                    ? previous.lastPosition() : freshPreviousPosition;

            Vec3 fieldCenter = Vec3.atCenterOf(field.pos());
            // Coarse range, e.g. radius 8, body bound 1.045 and margin 4 give 13.045; a body whose
            // past and coming moves both stay beyond it is skipped and its entry dropped.
            double interactionRadius = field.radius() + maximumSupport + STATE_KEEP_DISTANCE;
            // Skip fields that neither the past nor the predicted movement comes near.
            if (!intersectsSphere(previousPosition, currentPosition, fieldCenter, interactionRadius)
                    && !intersectsSphere(currentPosition,
                    currentPosition.add(tickMove), fieldCenter, interactionRadius)) {
                collisions.remove(key);
                continue;
            }
            // A field whose chunk is unloaded or whose center is gone, inactive or of another type
            // is removed from the table here; serverTick adds it back if the center runs again.
            if (!level.hasChunkAt(field.pos())
                    || !(level.getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                iterator.remove();
                purgeCenterState(fieldEntry.getKey(), collisions, ritualMeleeHits);
                continue;
            }
            // Entities allowed to cross this field are ignored by it and lose their stored side.
            if (mayCross(center, entity)) {
                collisions.remove(key);
                continue;
            }

            // The side is fixed when an entity first comes near and then reused: a body classified
            // as inside is held in, one classified as outside is held out, until its entry is
            // dropped or expires.
            boolean keepInside = rememberedState
                    ? previous.keepInside()
                    : classifyInitialSide(entity, previousPosition, fieldCenter, field.radius(),
                    fieldEntry.getKey(), collisions, now);
            // Past crossing: the stretch from the remembered position to the current one already
            // ends past the boundary or passed through it.
            Contact bodyHit = findBodyContact(entity, previousPosition, currentPosition, fieldCenter, field.radius(), keepInside);
            // After a past crossing the coming move is tested from the corrected boundary point
            // rather than from the current position beyond it.
            Vec3 predictionStart = bodyHit.hit()
                    ? boundaryPoint(fieldCenter, bodyHit.normal(), bodyHit.radius(), keepInside)
                    : currentPosition;
            Contact predictedHit = findBodyContact(entity, predictionStart, predictionStart.add(tickMove),
                    fieldCenter, field.radius(), keepInside);
            // Only bodies are checked for blocks in the way; attacks keep their predicted contact.
            if (predictedHit.hit() && !isAbsorbableAttack(entity)
                    && !hasClearPath(level, entity, predictionStart, predictedHit.point())) {
                // A block between the body and the predicted contact stops it first.
                predictedHit = Contact.NONE;
            }
            // A crossing that already happened takes precedence over a predicted one.
            Contact hit = bodyHit.hit() ? bodyHit : predictedHit;
            // An attack heading into the wall is charged instead of just pushed; an attack moving
            // away from the wall falls through to the body handling below.
            if (hit.hit() && isAbsorbableAttack(entity)
                    && isMovingIntoWall(entity, tickMove, hit.normal(), keepInside)) {
                // Accepted: the attack is bounced, placed just on its side of the boundary, and
                // the check stops with true. Refused: its entry is dropped and this field lets it
                // pass.
                if (center.absorbBarrierDamage(barrierDamage(entity))) {
                    Vec3 normal = hit.normal();
                    bounceVelocity(entity, tickMove, normal, keepInside, 0.0D);
                    double boundaryRadius = bodyBoundaryRadius(entity, field.radius(),
                            normal, keepInside);
                    Vec3 boundaryCenter = boundaryPoint(fieldCenter, normal, boundaryRadius, keepInside);
                    moveEntityCenter(level, entity, boundaryCenter, fieldCenter);
                    currentPosition = forcefieldCenter(entity);
                    spawnImpact(level, hit.point());
                    collisions.put(key, new CollisionState(currentPosition, keepInside, now, now));
                    return true;
                }
                collisions.remove(key);
                continue;
            }
            // Without a stored entry the last impact tick is set far in the past, so now minus it
            // is well above five without overflowing and the first impact always shows particles.
            long lastImpact = previous == null
                    ? -4611686018427387904L : previous.lastImpact();

            Vec3 normal = hit.normal();
            // Moves the body center back onto the boundary and takes the normal from where it
            // actually ended up, since blocks may have shortened the move.
            if (bodyHit.hit()) {
                Vec3 boundaryCenter = boundaryPoint(fieldCenter, bodyHit.normal(), bodyHit.radius(), keepInside);
                moveEntityCenter(level, entity, boundaryCenter, fieldCenter);
                currentPosition = forcefieldCenter(entity);
                normal = radialDirection(currentPosition, currentPosition, fieldCenter);
            }
            // Any crossing bounces the velocity; tickMove is refreshed so later fields in the loop
            // test the new motion.
            if (hit.hit()) {
                bounceVelocity(entity, tickMove, normal, keepInside, 0.0D);
                tickMove = forcefieldMovement(entity);
                // Impact particles for one entity and field appear at most once every five ticks.
                if (now - lastImpact >= 5L) {
                    spawnImpact(level, hit.point());
                    lastImpact = now;
                }
            }

            double distance = currentPosition.distanceTo(fieldCenter);
            double maximumDistance = radialSupportUpperBound(entity);
            // The entry is kept while the entity is held inside, was just hit or is still near the
            // field; a distant outside entity is forgotten and classified again on its next
            // approach.
            if (keepInside || hit.hit() || distance <= field.radius() + maximumDistance + STATE_KEEP_DISTANCE) {
                collisions.put(key, new CollisionState(currentPosition, keepInside, now, lastImpact));
            } else {
                collisions.remove(key);
            }
        }
        // Every field in the level was removed during the loop, so the level's tables are cleared.
        if (fields.isEmpty()) {
            FIELDS_BY_LEVEL.remove(level);
            clearCompanionState(level);
        }
        return false;
    }

    /**
     * Gathers, for each live field the attack may not cross, a past crossing (phase 0) or, failing
     * that, a predicted one (phase 1), with how far along its segment the contact lies. Past
     * crossings come first, then the nearest contact, then the lower center key. The first field
     * the attack is moving into that accepts the charge bounces it and returns true.
     */
    private static boolean absorbAtFirstCrossedField(
            Entity entity, Vec3 tickMove, Map<Long, FieldState> fields,
            Map<CollisionKey, CollisionState> collisions, Vec3 currentPosition,
            Vec3 freshPreviousPosition, double maximumSupport, long now) {
        List<AttackContact> hits = new ArrayList<>();
        for (var fieldEntry : fields.entrySet()) {
            FieldState field = fieldEntry.getValue();
            if (field.lastSeen() < now - STATE_TIMEOUT
                    || !entity.level().hasChunkAt(field.pos())) continue;
            if (!(entity.level().getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())
                    || mayCross(center, entity)) {
                continue;
            }
            CollisionKey key = new CollisionKey(fieldEntry.getKey(), entity.getUUID());
            CollisionState previous = collisions.get(key);
            boolean rememberedState = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT;
            Vec3 previousPosition = rememberedState
                    ? previous.lastPosition() : freshPreviousPosition;
            Vec3 fieldCenter = Vec3.atCenterOf(field.pos());
            double interactionRadius = field.radius() + maximumSupport + STATE_KEEP_DISTANCE;
            if (!intersectsSphere(previousPosition, currentPosition, fieldCenter, interactionRadius)
                    && !intersectsSphere(currentPosition,
                    currentPosition.add(tickMove), fieldCenter, interactionRadius)) continue;
            boolean keepInside = rememberedState
                    ? previous.keepInside()
                    : classifyInitialSide(entity, previousPosition, fieldCenter,
                    field.radius(), fieldEntry.getKey(), collisions, now);

            Contact pastHit = findBodyContact(entity, previousPosition, currentPosition, fieldCenter,
                    field.radius(), keepInside);
            if (pastHit.hit()) {
                // A field crossed in the past is not tested again with the coming move.
                hits.add(new AttackContact(0,
                        segmentParameter(previousPosition, currentPosition, pastHit.point()),
                        fieldEntry.getKey(), center, key, pastHit, keepInside));
                continue;
            }
            Vec3 futureEnd = currentPosition.add(tickMove);
            Contact futureHit = findBodyContact(entity, currentPosition, futureEnd, fieldCenter,
                    field.radius(), keepInside);
            if (futureHit.hit()) {
                hits.add(new AttackContact(1,
                        segmentParameter(currentPosition, futureEnd, futureHit.point()),
                        fieldEntry.getKey(), center, key, futureHit, keepInside));
            }
        }
        // Example: a predicted contact at 0.1 still ranks after a past crossing at 0.9.
        hits.sort(Comparator.comparingInt(AttackContact::phase)
                .thenComparingDouble(AttackContact::parameter)
                .thenComparingLong(AttackContact::centerKey));
        for (AttackContact candidate : hits) {
            MagicCenterBlockEntity center = candidate.center();
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                collisions.remove(candidate.collisionKey());
                continue;
            }
            // An attack already moving away from this wall is neither charged nor pushed by it.
            if (!isMovingIntoWall(entity, tickMove, candidate.contact().normal(), candidate.keepInside())) {
                continue;
            }
            // Refused: the stored side is dropped and the next field in order is tried.
            if (!center.absorbBarrierDamage(barrierDamage(entity))) {
                collisions.remove(candidate.collisionKey());
                continue;
            }
            // enforceEntity only calls this for entities in a ServerLevel.
            ServerLevel level = (ServerLevel) entity.level();
            Vec3 barrierCenter = center.centerPoint();
            Vec3 normal = candidate.contact().normal();
            bounceVelocity(entity, tickMove, normal, candidate.keepInside(), 0.0D);
            double boundaryRadius = bodyBoundaryRadius(entity, center.getRadius(),
                    normal, candidate.keepInside());
            Vec3 boundaryCenter = boundaryPoint(barrierCenter, normal, boundaryRadius, candidate.keepInside());
            moveEntityCenter(level, entity, boundaryCenter, barrierCenter);
            Vec3 corrected = forcefieldCenter(entity);
            spawnImpact(level, candidate.contact().point());
            collisions.put(candidate.collisionKey(), new CollisionState(
                    corrected, candidate.keepInside(), now, now));
            return true;
        }
        return false;
    }

    /**
     * Where the point projects onto the segment, from 0 at start to 1 at end. Example: start
     * (0,0,0), end (10,0,0), point (4,1,0) gives 0.4. A zero-length segment gives 0, and
     * projections outside the segment are clamped.
     */
    private static double segmentParameter(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 delta = end.subtract(start);
        double lengthSquared = delta.lengthSqr();
        if (lengthSquared < 1.0E-9D) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(delta) / lengthSquared));
    }

    /**
     * Pushes entities the moving wall passes over: outside entities when the sphere grows and
     * inside entities when it shrinks. An entity the wall does not reach only has its side and
     * position refreshed. Returns false as soon as an attack's charge is refused, leaving the
     * remaining entities unmoved for this tick.
     */
    private static boolean sweepRadiusChange(CenterContext context, double oldRadius, double newRadius,
                                             Map<CollisionKey, CollisionState> collisions) {
        ServerLevel level = context.level();
        Vec3 center = context.center().centerPoint();
        double radiusDelta = newRadius - oldRadius;
        double queryRadius = Math.max(oldRadius, newRadius) + STATE_KEEP_DISTANCE;
        // Searches a cube around the center block wide enough for the larger radius plus the keep
        // margin.
        AABB searchBox = new AABB(context.pos()).inflate(queryRadius);
        long now = level.getGameTime();
        long centerKey = context.pos().asLong();
        for (Entity entity : level.getEntities((Entity) null, searchBox, ForcefieldCenterBehavior::isRelevant)) {
            if (mayCross(context.center(), entity)) continue;
            CollisionKey key = new CollisionKey(centerKey, entity.getUUID());
            CollisionState previous = collisions.get(key);
            boolean rememberedState = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT;
            Vec3 position = forcefieldCenter(entity);
            // A newly seen entity is classified against the old radius, the sphere it faced before
            // the change.
            boolean keepInside = rememberedState
                    ? previous.keepInside()
                    : classifyInitialSide(entity, position, center, oldRadius, centerKey, collisions, now);

            Vec3 normal = radialDirection(position, position, center);
            double support = radialSupportUpperBound(entity);
            double distance = position.distanceTo(center);
            double targetDistance = distance;
            boolean entityHit = false;
            // Growing sphere, outside entity. Example: old 8, new 10, body support 0.5, entity at
            // 9: the target is at least 10.5 plus the epsilon and at least 9 plus the growth of 2,
            // so it moves to 11.
            if (radiusDelta > 0.0D && !keepInside) {
                double radialTarget = newRadius + support;
                if (distance < radialTarget + CONTACT_EPSILON) {
                    targetDistance = Math.max(radialTarget + CONTACT_EPSILON, distance + radiusDelta);
                    entityHit = true;
                }
            } else if (radiusDelta < 0.0D && keepInside) {
                double radialTarget = Math.max(0.2D, newRadius - support);
                if (distance > radialTarget - CONTACT_EPSILON) {
                    targetDistance = Math.max(0.2D, Math.min(radialTarget - CONTACT_EPSILON, distance + radiusDelta));
                    entityHit = true;
                }
            }
            // Not reached by the wall: remember its side and position, keeping the earlier impact
            // tick.
            if (!entityHit) {
                collisions.put(key, new CollisionState(
                        position, keepInside, now,
                        previous == null ? -4611686018427387904L : previous.lastImpact()));
                continue;
            }

            // A sudden expansion/contraction is a real collision. Charge first,
            // and if the barrier refuses, do not move the entity at all.
            if (isAbsorbableAttack(entity)
                    && !context.center().absorbBarrierDamage(barrierDamage(entity))) {
                return false;
            }
            // The target lies on the entity's own ray from the center, so only its distance
            // changes.
            Vec3 target = center.add(normal.scale(targetDistance));
            moveEntityCenter(level, entity, target, center);
            Vec3 corrected = forcefieldCenter(entity);
            Vec3 correctedNormal = radialDirection(corrected, corrected, center);
            // The radius change is passed on so bounceVelocity adds a push that matches the wall's
            // speed.
            bounceVelocity(entity, forcefieldMovement(entity), correctedNormal, keepInside, radiusDelta);
            spawnImpact(level, corrected);
            collisions.put(key, new CollisionState(corrected, keepInside, now, now));
        }
        return true;
    }

    /**
     * Charges player swings that strike this center's sphere first. Only main-hand swings in their
     * first three ticks, with a bare hand or a qi weapon, outside the five-tick cooldown, count.
     * The 5.5-block look ray is traced against all fields and this center acts only if it is the
     * nearest unobstructed one, so one swing charges one field. A refused charge ends the scan for
     * this tick.
     */
    private static void handleMeleeImpacts(CenterContext context, Map<CollisionKey, Long> ritualMeleeHits) {
        long now = context.level().getGameTime();
        double radius = context.center().getRadius();
        Vec3 ritualCenter = context.center().centerPoint();
        // Players farther than radius plus 6 are skipped, e.g. beyond 14 blocks from a center of
        // radius 8.
        double scanDistanceSquared = (radius + 6.0D) * (radius + 6.0D);
        for (ServerPlayer player : context.level().players()) {
            if (!player.isAlive() || mayCross(context.center(), player)) continue;
            if (player.position().distanceToSqr(ritualCenter) > scanDistanceSquared) continue;
            CollisionKey key = new CollisionKey(context.pos().asLong(), player.getUUID());
            if (!player.swinging || player.swingTime > 2
                    || player.swingingArm != InteractionHand.MAIN_HAND
                    || !isStandaloneMeleeSwing(player)
                    || now - ritualMeleeHits.getOrDefault(key, -4611686018427387904L) < 5L) continue;

            Vec3 eye = player.getEyePosition();
            double attackReach = 5.5D;
            Vec3 reachEnd = eye.add(player.getLookAngle().scale(attackReach));
            MeleeContact firstHit = findFirstMeleeContact(context.level(), player, eye, reachEnd);
            if (firstHit == null || firstHit.centerKey() != context.pos().asLong()) continue;
            // The cooldown starts before the charge, so it also applies when the barrier refuses.
            ritualMeleeHits.put(key, now);
            float damage = (float) Math.max(1.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
            damage = FateCombat.barrierDamage(
                    player.damageSources().playerAttack(player), damage);
            if (!context.center().absorbBarrierDamage(damage)) return;
            // The charged amount becomes a credit that interceptDamage uses up when the same
            // swing's damage arrives.
            MELEE_CREDITS_BY_LEVEL.computeIfAbsent(context.level(), ignored -> new HashMap<>())
                    .put(key, new MeleeCredit(now, damage));
            spawnImpact(context.level(), firstHit.point());
        }
    }

    /**
     * A swing counts when the main hand is empty or holds a weapon QiInfusedWeapon recognises,
     * except when it holds one of the listed item types or XiujianItem reports the player as
     * equipped.
     */
    private static boolean isStandaloneMeleeSwing(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.getItem() instanceof FuchenItem
                || stack.getItem() instanceof ShihunfanItem
                || stack.getItem() instanceof WhipItem
                || stack.getItem() instanceof ThrowingKnifeItem
                || stack.getItem() instanceof XiujianItem
                || XiujianItem.isEquipped(player)) {
            return false;
        }
        return stack.isEmpty()
                || QiInfusedWeapon.isWeapon(stack);
    }

    /**
     * Returns the nearest field the ray from start to end enters, or exits when start is inside,
     * with no block in between, or null when there is none.
     */
    private static MeleeContact findFirstMeleeContact(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return null;
        long now = level.getGameTime();
        MeleeContact first = null;
        for (var entry : fields.entrySet()) {
            FieldState field = entry.getValue();
            if (field.lastSeen() < now - STATE_TIMEOUT || !level.hasChunkAt(field.pos())) continue;
            if (!(level.getBlockEntity(field.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())
                    || mayCross(center, player)) {
                continue;
            }
            Vec3 fieldCenter = Vec3.atCenterOf(field.pos());
            // NaN means the ray never meets this sphere within its length.
            double parameter = firstSphereIntersectionParameter(start, end, fieldCenter, field.radius());
            if (Double.isNaN(parameter)) continue;
            Vec3 contactPoint = start.add(end.subtract(start).scale(parameter));
            // A block in front of the contact point stops the swing before it reaches the wall.
            if (!hasClearPath(level, player, start, contactPoint)) continue;
            // Keep the nearest contact; ties go to the lower center key.
            if (first == null
                    || parameter < first.parameter() - 1.0E-7D
                    || (Math.abs(parameter - first.parameter()) <= 1.0E-7D
                    && entry.getKey() < first.centerKey())) {
                first = new MeleeContact(parameter, entry.getKey(), contactPoint);
            }
        }
        return first;
    }

    /**
     * Finds where a body path meets a field boundary, with the radius adjusted for the body's
     * size. A body held inside that cannot fit, e.g. support 1.2 in a radius of 1, always counts
     * as touching at its end point. An outside attack that reports its own shape uses its support
     * toward the path's closest point; other bodies use the bounding support, shrinking the radius
     * inside and growing it outside.
     */
    private static Contact findBodyContact(Entity entity, Vec3 start, Vec3 end, Vec3 center,
                                           double radius, boolean keepInside) {
        double maximumSupport = radialSupportUpperBound(entity);
        if (keepInside && maximumSupport >= radius - CONTACT_EPSILON) {
            // The body cannot fit inside the field; report the end point as the contact.
            Vec3 normal = radialDirection(end, start, center);
            return new Contact(true, end, normal, 0.2D);
        }
        if (!keepInside && entity instanceof ForcefieldInterceptable) {
            Vec3 pathPoint = segmentClosestPoint(start, end, center);
            Vec3 normal = radialDirection(pathPoint, start, center);
            return findContact(start, end, center, radius + radialSupport(entity, normal), false);
        }
        return findContact(start, end, center, effectiveRadius(radius, maximumSupport, keepInside), keepInside);
    }

    /**
     * Reports a contact when the path ends on the wrong side, or starts and ends outside yet dips
     * inside, as a fast mover would. Example: from (-10,0,0) to (10,0,0) past a center at the
     * origin with radius 2, both ends are outside but the path passes through, so the contact is
     * at (-2,0,0).
     */
    private static Contact findContact(Vec3 start, Vec3 end, Vec3 center, double targetRadius, boolean keepInside) {
        double startDistanceSquared = start.distanceToSqr(center);
        double endDistanceSquared = end.distanceToSqr(center);
        double radiusSquared = targetRadius * targetRadius;
        boolean endpointViolation = keepInside ? endDistanceSquared > radiusSquared : endDistanceSquared < radiusSquared;
        boolean outerPassThrough = !keepInside && startDistanceSquared >= radiusSquared && endDistanceSquared >= radiusSquared
                && segmentMinimumDistanceSquared(start, end, center) < radiusSquared - 1.0E-8D;
        if (!endpointViolation && !outerPassThrough) return Contact.NONE;

        Vec3 point = sphereImpact(start, end, center, targetRadius);
        // The normal points from the center through the contact point, falling back to the end
        // point.
        Vec3 normal = radialDirection(point, end, center);
        return new Contact(true, point, normal, targetRadius);
    }

    /**
     * Point where the segment first meets the sphere, or its end point when they do not meet
     * within the segment.
     */
    private static Vec3 sphereImpact(Vec3 start, Vec3 end, Vec3 center, double radius) {
        Vec3 delta = end.subtract(start);
        double best = firstSphereIntersectionParameter(start, end, center, radius);
        return Double.isNaN(best) ? end : start.add(delta.scale(best));
    }

    /**
     * Solves |start + t(end - start) - center|² = r² for t as a·t² + b·t + c = 0. The entry root
     * is preferred and the exit root used when the start is inside; roots within a tiny tolerance
     * of 0..1 are clamped. Example: start (-10,0,0), end (10,0,0), r 2: a 400, b -400, c 96, roots
     * 0.4 and 0.6, so 0.4. From the origin to (10,0,0) the roots are -0.2 and 0.2, so 0.2.
     */
    private static double firstSphereIntersectionParameter(Vec3 start, Vec3 end, Vec3 center, double radius) {
        Vec3 delta = end.subtract(start);
        double coeffA = delta.lengthSqr();
        if (coeffA < 1.0E-9D) return Double.NaN;

        Vec3 startOffset = start.subtract(center);
        double coeffB = 2.0D * startOffset.dot(delta);
        double coeffC = startOffset.lengthSqr() - radius * radius;
        double discriminant = coeffB * coeffB - 4.0D * coeffA * coeffC;
        if (discriminant < 0.0D) return Double.NaN;

        double sqrt = Math.sqrt(discriminant);
        double first = (-coeffB - sqrt) / (2.0D * coeffA);
        double second = (-coeffB + sqrt) / (2.0D * coeffA);
        if (first >= -1.0E-7D && first <= 1.0000001D) {
            return Math.max(0.0D, Math.min(1.0D, first));
        }
        if (second >= -1.0E-7D && second <= 1.0000001D) {
            return Math.max(0.0D, Math.min(1.0D, second));
        }
        return Double.NaN;
    }

    /**
     * True when some point of the segment lies within radius of the center, touching included.
     */
    private static boolean intersectsSphere(Vec3 start, Vec3 end, Vec3 center, double radius) {
        return segmentMinimumDistanceSquared(start, end, center) <= radius * radius;
    }

    private static double segmentMinimumDistanceSquared(Vec3 start, Vec3 end, Vec3 point) {
        return segmentClosestPoint(start, end, point).distanceToSqr(point);
    }

    /**
     * Closest point of the segment to point, by clamping the projection onto the segment; a
     * zero-length segment returns start.
     */
    private static Vec3 segmentClosestPoint(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 1.0E-9D) return start;

        double parameter = Math.max(0.0D, Math.min(1.0D,
                point.subtract(start).dot(segment) / lengthSquared));
        return start.add(segment.scale(parameter));
    }

    private static boolean classifySide(Entity entity, Vec3 position, Vec3 center, double radius) {
        // Inside when fully within the radius, outside when fully beyond it;
        // on the boundary, outward radial velocity counts as inside.
        Vec3 normal = radialDirection(position, position, center);
        double support = radialSupport(entity, normal);
        double distance = position.distanceTo(center);
        if (distance < radius - support) return true;
        if (distance > radius + support) return false;
        double radialVelocity = entity.getDeltaMovement().dot(normal);
        if (radialVelocity > 1.0E-4D) return true;
        if (radialVelocity < -1.0E-4D) return false;
        // A body straddling the boundary with no radial motion counts as outside.
        return false;
    }

    /**
     * Side for a newly seen entity. An attack whose owner is in the same level takes the owner's
     * side: the stored side of the owner's root vehicle if fresh, else that root's side computed
     * at its box center. So an arrow shot from inside a field is held inside with its shooter.
     */
    private static boolean classifyInitialSide(Entity entity, Vec3 position, Vec3 center,
                                               double radius, long centerKey,
                                               Map<CollisionKey, CollisionState> collisions, long now) {
        Entity owner = forcefieldOwner(entity);
        if (owner != null && owner.level() == entity.level()) {
            Entity ownerRoot = owner.getRootVehicle();
            CollisionState ownerState = collisions.get(new CollisionKey(centerKey, ownerRoot.getUUID()));
            if (ownerState != null && ownerState.lastSeen() >= now - STATE_TIMEOUT) {
                return ownerState.keepInside();
            }
            return classifySide(ownerRoot, collisionBox(ownerRoot).getCenter(), center, radius);
        }
        return classifySide(entity, position, center, radius);
    }

    /**
     * Distance from the body center to its box edge along normal, at least BASE_PUSH, plus 0.05.
     * Example: a box 0.6 wide and 1.8 tall gives 0.35 sideways and 0.95 straight up or down.
     */
    private static double radialSupport(Entity entity, Vec3 normal) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(BASE_PUSH, interceptable.forcefieldSupport(normal)) + 0.05D;
        }
        AABB box = collisionBox(entity);
        double halfX = box.getXsize() * 0.5D;
        double halfY = box.getYsize() * 0.5D;
        double halfZ = box.getZsize() * 0.5D;
        double support = Math.abs(normal.x) * halfX + Math.abs(normal.y) * halfY + Math.abs(normal.z) * halfZ;
        return Math.max(BASE_PUSH, support) + 0.05D;
    }

    /**
     * Largest such distance in any direction: half the box diagonal plus 0.05. The 0.6 by 1.8 box
     * gives about 1.045.
     */
    private static double radialSupportUpperBound(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(BASE_PUSH, interceptable.forcefieldMaximumSupport()) + 0.05D;
        }
        AABB box = collisionBox(entity);
        double halfX = box.getXsize() * 0.5D;
        double halfY = box.getYsize() * 0.5D;
        double halfZ = box.getZsize() * 0.5D;
        return Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ) + 0.05D;
    }

    /** Grows a vehicle's box by the largest passenger width and height. */
    private static AABB collisionBox(Entity entity) {
        AABB box = entity.getBoundingBox();
        // Example: a vehicle carrying a rider 0.6 wide and 1.8 tall grows 0.6 on each side and 1.8
        // upward, so the ridden group is kept out as one body.
        if (!entity.isVehicle()) return box;
        double footprint = 0.0D;
        double height = 0.0D;
        for (Entity passenger : entity.getIndirectPassengers()) {
            footprint = Math.max(footprint, passenger.getBbWidth());
            height = Math.max(height, passenger.getBbHeight());
        }
        // Passengers with no size leave the box unchanged.
        if (footprint <= 0.0D && height <= 0.0D) return box;
        return new AABB(box.minX - footprint, box.minY, box.minZ - footprint,
                box.maxX + footprint, box.maxY + height, box.maxZ + footprint);
    }

    /**
     * Entities implementing ForcefieldInterceptable report their own center and motion; all others
     * use the grown box and their velocity.
     */
    private static Vec3 forcefieldCenter(Entity entity) {
        return entity instanceof ForcefieldInterceptable interceptable
                ? interceptable.forcefieldCenter() : collisionBox(entity).getCenter();
    }

    private static Vec3 forcefieldMovement(Entity entity) {
        return entity instanceof ForcefieldInterceptable interceptable
                ? interceptable.forcefieldMovement() : entity.getDeltaMovement();
    }

    private static Vec3 tickPrediction(Entity entity) {
        // Absorbable projectiles are checked without a predicted move.
        return entity instanceof Projectile && isAbsorbableAttack(entity)
                ? Vec3.ZERO : forcefieldMovement(entity);
    }

    /**
     * Radius the body center must stay within or beyond. Example: radius 8 with support 1 gives 7
     * inside and 9 outside; the inside value never drops below 0.2.
     */
    private static double effectiveRadius(double radius, double support, boolean keepInside) {
        return keepInside ? Math.max(0.2D, radius - support) : radius + support;
    }

    /**
     * Outside interceptable attacks use the support toward normal, matching how findBodyContact
     * measured them; others use the bounding support.
     */
    private static double bodyBoundaryRadius(Entity entity, double radius, Vec3 normal, boolean keepInside) {
        if (!keepInside && entity instanceof ForcefieldInterceptable) {
            return radius + radialSupport(entity, normal);
        }
        return effectiveRadius(radius, radialSupportUpperBound(entity), keepInside);
    }

    /**
     * Point on the ray from center along normal, CONTACT_EPSILON inside or outside radius; inside
     * points keep at least 0.2 from the center.
     */
    private static Vec3 boundaryPoint(Vec3 center, Vec3 normal, double radius, boolean keepInside) {
        double corrected = keepInside
                ? Math.max(0.2D, radius - CONTACT_EPSILON)
                : radius + CONTACT_EPSILON;
        return center.add(normal.scale(corrected));
    }

    /**
     * Unit vector from center toward sourcePoint, or toward fallbackPoint when sourcePoint sits on
     * the center, or +X when both do.
     */
    private static Vec3 radialDirection(Vec3 sourcePoint, Vec3 fallbackPoint, Vec3 center) {
        Vec3 direction = sourcePoint.subtract(center);
        if (direction.lengthSqr() < 1.0E-8D) {
            direction = fallbackPoint.subtract(center);
        }
        if (direction.lengthSqr() < 1.0E-8D) return new Vec3(1.0D, 0.0D, 0.0D);
        return direction.normalize();
    }

    /**
     * Body center the entity would have with its feet at footPosition, keeping its current offset
     * between feet and center.
     */
    private static Vec3 centerPointAt(Entity entity, Vec3 footPosition) {
        return footPosition.add(forcefieldCenter(entity).subtract(entity.position()));
    }

    /**
     * Moves the entity so its center reaches the target, without moving it
     * into blocks.
     */
    private static void moveEntityCenter(ServerLevel level, Entity entity, Vec3 targetCenter, Vec3 center) {
        Vec3 currentCenter = forcefieldCenter(entity);
        Vec3 requestedMove = targetCenter.subtract(currentCenter);
        Vec3 safeMove = collisionSafeTranslation(level, entity, requestedMove);

        // If the direct move is blocked, try nearby points on the same boundary
        // sphere before accepting a partial stop.
        if (safeMove.distanceToSqr(requestedMove) > 1.0E-6D) {
            Vec3 redirectedMove = findClearBoundaryRoute(
                    level, entity, currentCenter, targetCenter, center);
            if (redirectedMove != null) {
                safeMove = redirectedMove;
            }
        }
        // The move is applied at the feet; players keep their current facing.
        Vec3 candidateFoot = entity.position().add(safeMove);
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(level, candidateFoot.x, candidateFoot.y, candidateFoot.z, player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(candidateFoot.x, candidateFoot.y, candidateFoot.z);
        }
    }

    /**
     * Looks for a clear spot on the same sphere around a blocked target. The normal is tilted 10
     * to 90 degrees in steps of 10 toward four directions, two along a horizontal tangent and two
     * along a tangent perpendicular to both, giving up to 36 candidates. The first whose move from
     * currentCenter is free of blocks over its whole length is returned; null when none is.
     */
    private static Vec3 findClearBoundaryRoute(ServerLevel level, Entity entity,
                                               Vec3 currentCenter, Vec3 targetCenter, Vec3 center) {
        Vec3 normal = radialDirection(targetCenter, currentCenter, center);
        Vec3 tangent = new Vec3(-normal.z, 0.0D, normal.x);
        // A vertical normal has no horizontal tangent, so the X axis is used.
        if (tangent.lengthSqr() < 1.0E-8D) {
            tangent = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            tangent = tangent.normalize();
        }
        Vec3 secondTangent = normal.cross(tangent).normalize();
        double targetRadius = targetCenter.distanceTo(center);
        for (int degrees = 10; degrees <= 90; degrees += 10) {
            double angle = Math.toRadians(degrees);
            double normalScale = Math.cos(angle);
            double tangentScale = Math.sin(angle);
            Vec3[] directions = {
                    normal.scale(normalScale).add(tangent.scale(tangentScale)),
                    normal.scale(normalScale).subtract(tangent.scale(tangentScale)),
                    normal.scale(normalScale).add(secondTangent.scale(tangentScale)),
                    normal.scale(normalScale).subtract(secondTangent.scale(tangentScale))
            };
            for (Vec3 direction : directions) {
                Vec3 candidateCenter = center.add(direction.normalize().scale(targetRadius));
                Vec3 candidateMove = candidateCenter.subtract(currentCenter);
                Vec3 clearMove = collisionSafeTranslation(level, entity, candidateMove);
                if (clearMove.distanceToSqr(candidateMove) <= 1.0E-6D) {
                    return candidateMove;
                }
            }
        }
        return null;
    }

    /**
     * Longest collision-free part of requestedMove, tested in steps of at most 0.125 blocks; e.g.
     * a 0.5 move is tried at 0.125, 0.25, 0.375 and 0.5 and stops before the first step that
     * collides, even if later ones are clear. The box is shrunk slightly so surfaces it already
     * touches do not count.
     */
    private static Vec3 collisionSafeTranslation(ServerLevel level, Entity entity, Vec3 requestedMove) {
        double distance = requestedMove.length();
        if (distance < 1.0E-7D) return requestedMove;

        AABB startBox = collisionBox(entity).deflate(1.0E-5D);
        int steps = Math.max(1, (int) Math.ceil(distance / 0.125D));
        Vec3 safeMove = Vec3.ZERO;
        for (int step = 1; step <= steps; step++) {
            Vec3 candidate = requestedMove.scale(step / (double) steps);
            if (!level.noCollision(entity, startBox.move(candidate))) break;
            safeMove = candidate;
        }
        return safeMove;
    }

    /**
     * For a body held inside, moving outward along normal; for one held outside, moving toward the
     * center. The stored movement is used, or tickMove when the entity is at rest.
     */
    private static boolean isMovingIntoWall(Entity entity, Vec3 tickMove, Vec3 normal, boolean keepInside) {
        Vec3 velocity = forcefieldMovement(entity);
        if (velocity.lengthSqr() < 1.0E-9D) velocity = tickMove;
        double radialVelocity = velocity.dot(normal);
        return keepInside ? radialVelocity > 1.0E-5D : radialVelocity < -1.0E-5D;
    }

    /**
     * Reflects motion into the wall, or pushes the entity along with a moving
     * wall, at a boosted speed.
     */
    private static void bounceVelocity(Entity entity, Vec3 tickMove, Vec3 normal, boolean keepInside, double radiusDelta) {
        Vec3 velocity = forcefieldMovement(entity);
        if (velocity.lengthSqr() < 1.0E-9D) velocity = tickMove;
        double speed = velocity.length();
        double radialVelocity = velocity.dot(normal);
        boolean movingIntoWall = keepInside
                ? radialVelocity > 1.0E-5D : radialVelocity < -1.0E-5D;
        // Only a wall moving toward the body counts: shrinking for a body held inside, growing for
        // one held outside.
        boolean sweptByWall = keepInside
                ? radiusDelta < 0.0D : radiusDelta > 0.0D;
        if (!movingIntoWall && !sweptByWall) return;
        Vec3 reflected;
        // Mirror across the wall: v - 2(v·n)n. Example: (-0.4, 0, 0) against normal (1, 0, 0) from
        // outside becomes (0.4, 0, 0), then is scaled to 0.6.
        if (movingIntoWall) {
            reflected = velocity.subtract(normal.scale(2.0D * radialVelocity));
        } else {
            // Preserve tangent motion and add a separate radial push sized to
            // the wall's movement.
            Vec3 tangential = velocity.subtract(normal.scale(radialVelocity));
            // Example: a radius change of 0.05 still pushes at 0.12; a change of 2 pushes at 2,
            // inward for a shrinking sphere and outward for a growing one.
            double approachSpeed = Math.max(BASE_PUSH, Math.abs(radiusDelta));
            reflected = tangential.add(normal.scale(keepInside
                    ? -approachSpeed : approachSpeed));
        }

        // Resulting speed: 1.5 times the incoming speed, or BASE_PUSH from rest; a moving wall
        // raises it to 1.5 times the radius change, e.g. at least 3 for a change of 2.
        double boostedSpeed = speed > 1.0E-6D ? speed * BOUNCE_SPEED_MULTIPLIER : BASE_PUSH;
        if (sweptByWall) {
            boostedSpeed = Math.max(boostedSpeed, Math.abs(radiusDelta) * BOUNCE_SPEED_MULTIPLIER);
        }
        // A zero result is replaced by a push straight away from the wall.
        if (reflected.lengthSqr() < 1.0E-9D) {
            reflected = normal.scale(keepInside ? -boostedSpeed : boostedSpeed);
        } else {
            reflected = reflected.normalize().scale(boostedSpeed);
        }

        // Interceptable attacks apply the bounce themselves.
        if (entity instanceof ForcefieldInterceptable interceptable) {
            interceptable.forcefieldBounce(reflected);
        } else {
            entity.setDeltaMovement(reflected);
        }
        // Flags the velocity change so the server sends the new motion to clients.
        entity.hurtMarked = true;
        entity.hasImpulse = true;
        // Players additionally receive the motion packet directly.
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    /**
     * True when no block collider lies between start and end, or the first one is hit at or past
     * end; points almost on top of each other always pass.
     */
    private static boolean hasClearPath(ServerLevel level, Entity entity, Vec3 start, Vec3 end) {
        if (start.distanceToSqr(end) < 1.0E-8D) return true;
        HitResult blocker = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return blocker.getType() == HitResult.Type.MISS
                || blocker.getLocation().distanceToSqr(start) + 1.0E-4D >= end.distanceToSqr(start);
    }

    /**
     * Drops collision entries and melee cooldowns for one center across all entities; credits and
     * pulses expire by age instead.
     */
    private static void purgeCenterState(
            long centerKey, Map<CollisionKey, CollisionState> collisions,
            Map<CollisionKey, Long> ritualMeleeHits) {
        collisions.keySet().removeIf(key -> key.centerPosition() == centerKey);
        ritualMeleeHits.keySet().removeIf(key -> key.centerPosition() == centerKey);
    }

    /**
     * Drops every table for the level except the field table, which the callers handle themselves.
     */
    private static void clearCompanionState(ServerLevel level) {
        COLLISIONS_BY_LEVEL.remove(level);
        LAST_MELEE_HITS_BY_LEVEL.remove(level);
        MELEE_CREDITS_BY_LEVEL.remove(level);
        DAMAGE_PULSES_BY_LEVEL.remove(level);
    }

    /**
     * Vehicles may cross only if every passenger may; attacks follow their
     * owner, and other entities their owner if they have one.
     */
    private static boolean mayCross(MagicCenterBlockEntity center, Entity entity) {
        // This projectile type is stopped by every field regardless of owner.
        if (entity instanceof LightningProjectileEntity) return false;
        // Bodies: a ridden vehicle may cross only when every passenger, at any depth, may; an
        // unridden body follows its owner if it has one, else its own rule.
        if (!isAbsorbableAttack(entity)) {
            boolean hasRider = false;
            for (Entity rider : entity.getIndirectPassengers()) {
                hasRider = true;
                if (!CenterTargetPolicy.mayCrossForcefield(center, rider)) return false;
            }
            if (hasRider) return true;
            Entity owner = forcefieldOwner(entity);
            if (owner != null) return CenterTargetPolicy.mayCrossForcefield(center, owner);
            return CenterTargetPolicy.mayCrossForcefield(center, entity);
        }
        // Attacks follow their owner; an attack with no owner never crosses.
        Entity owner = forcefieldOwner(entity);
        return owner != null && CenterTargetPolicy.mayCrossForcefield(center, owner);
    }

    private static boolean isAbsorbableAttack(Entity entity) {
        // Projectiles carrying passengers are pushed like bodies instead of absorbed.
        return entity instanceof ForcefieldInterceptable
                || entity instanceof Projectile && !entity.isVehicle();
    }

    /**
     * Owner from the interceptable interface, or a projectile's shooter; null for anything else.
     */
    private static Entity forcefieldOwner(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return interceptable.forcefieldOwner();
        }
        return entity instanceof Projectile projectile ? projectile.getOwner() : null;
    }

    /**
     * Entities that report pass-through are never handled; passengers are covered by their
     * vehicle's grown box.
     */
    private static boolean isRelevant(Entity entity) {
        if (entity instanceof ForcefieldInterceptable attack
                && attack.forcefieldPassThrough()) return false;
        // Items, orbs, falling blocks, passengers and empty boats or minecarts
        // are ignored.
        return entity.isAlive() && !entity.isPassenger()
                && !(entity instanceof ItemEntity || entity instanceof ExperienceOrb
                || entity instanceof FallingBlockEntity)
                && !(entity instanceof Boat boat && boat.getPassengers().isEmpty())
                && !(entity instanceof AbstractMinecart cart && cart.getPassengers().isEmpty());
    }

    /**
     * Cost of stopping a body or attack, at least 1: the attack's own figure, an arrow's base
     * damage, or four times the speed, e.g. 2 for 0.5 blocks per tick.
     */
    private static float barrierDamage(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(1.0F, interceptable.forcefieldBarrierDamage());
        }
        if (entity instanceof AbstractArrow arrow) {
            return (float) Math.max(1.0D, arrow.getBaseDamage());
        }
        return (float) Math.max(1.0D, entity.getDeltaMovement().length() * 4.0D);
    }

    /**
     * 18 particles spread over a box taller than it is wide around the point.
     */
    private static void spawnImpact(ServerLevel level, Vec3 point) {
        level.sendParticles(IMPACT_PARTICLE, point.x, point.y, point.z, 18, 0.35D, 0.55D, 0.35D, 0.01D);
    }

    /**
     * Fuel per minute is three times the base cost for the current radius.
     */
    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 3;
    }

    /**
     * Both mob settings are offered for this center type.
     */
    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }

    /**
     * A center's block position, radius and the last tick it ran.
     */
    private record FieldState(BlockPos pos, double radius, long lastSeen) {}

    /**
     * keepInside is the side the entity is held on; lastImpact throttles impact particles.
     */
    private record CollisionState(Vec3 lastPosition, boolean keepInside, long lastSeen, long lastImpact) {}

    /**
     * One entity against one center, by packed block position and UUID.
     */
    private record CollisionKey(long centerPosition, UUID entityId) {}

    /**
     * A boundary contact: the point, the normal from the center through it, and the effective
     * radius used, which boundaryPoint reuses to place the body.
     */
    private record Contact(boolean hit, Vec3 point, Vec3 normal, double radius) {
        /**
         * Shared no-contact result.
         */
        private static final Contact NONE = new Contact(false, Vec3.ZERO, Vec3.ZERO, 0.0D);
    }

    /**
     * Fraction along the melee ray, center key and point of the contact.
     */
    private record MeleeContact(double parameter, long centerKey, Vec3 point) {}

    /**
     * phase 0 is a crossing already made and 1 a predicted one; parameter is the fraction along
     * that phase's segment.
     */
    private record AttackContact(int phase, double parameter, long centerKey,
                                 MagicCenterBlockEntity center, CollisionKey collisionKey,
                                 Contact contact, boolean keepInside) {}

    /**
     * One field met on an attack line, with the fraction along it used for ordering.
     */
    private record DamageContact(double parameter, long centerKey,
                                 MagicCenterBlockEntity center, Contact contact) {}
    /**
     * Compares damage sources by identity without holding a strong reference
     * to them.
     */
    private static final class DamageSourceIdentity {
        /**
         * Cleared by the garbage collector once the DamageSource is no longer referenced
         * elsewhere.
         */
        private final WeakReference<DamageSource> source;
        /**
         * Identity hash taken at creation, so it stays the same after the source is collected.
         */
        private final int hash;

        private DamageSourceIdentity(DamageSource source) {
            this.source = new WeakReference<>(source);
            this.hash = System.identityHashCode(source);
        }

        /**
         * Equal only when both still refer to the same live DamageSource object; a cleared
         * reference matches only itself.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof DamageSourceIdentity other)) return false;
            DamageSource thisSource = this.source.get();
            return thisSource != null && thisSource == other.source.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Token for sources without a separate direct entity: the direct entity's UUID if any, the
     * source object's identity and its message id.
     */
    private record DamageSourceToken(
            UUID directEntityId, DamageSourceIdentity identity, String messageId) {}

    /**
     * sourceToken is either a UUID or a DamageSourceToken.
     */
    private record DamagePulseKey(long centerKey, Object sourceToken) {}

    /**
     * Tick of the pulse and the full damage of the hit that set it.
     */
    private record DamagePulseState(long gameTime, float maxDamage) {}

    /**
     * Tick of the swing and how much of its charged damage is still unspent.
     */
    private record MeleeCredit(long gameTime, float remainingDamage) {}

    /**
     * A protecting sphere, with its squared radius for direct comparison with squared distances.
     */
    private record ExplosionProtection(Vec3 center, double radiusSquared) {}
}
