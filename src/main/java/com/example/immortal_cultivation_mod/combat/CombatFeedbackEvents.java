/*
 * Turns server-side combat and movement into visual feedback payloads for nearby players: damage,
 * shield blocks, shield breaks, dashes, instant travel and hard landings. Damage events are
 * classified by injuryFlags into element and status bits, placed with incomingDirection and
 * contactPoint, and passed to send, which limits payloads per entity and per level each game tick.
 * Per-entity State, held in a weakly keyed map, carries both the rate-limit counters and the
 * movement tracking that tickMovement updates every tick to detect landings and end dashes.
 * hurtWithFlags passes caller-chosen element bits to injuryFlags through a thread-local that is
 * set only while its nested hurt call runs.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CrimsonFlameFireballEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FrostCryProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ThunderRockProjectileEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatFeedbackEvents {
    /**
     * Weakly keyed by entity, so an entry goes away once nothing else holds the entity; one State
     * serves both send's rate limiting and tickMovement's landing and dash tracking.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * One Budget per level; it caps the total payloads sent from that level within a single game
     * tick.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * Tag recorded by hurtWithFlags; injuryFlags applies its flags only when both target and
     * source are the very same objects (identity comparison).
     */
    private record TypedDamage(LivingEntity target, DamageSource source, int flags) {
    }

    /**
     * Thread-local, so the tag is seen only by injuryFlags calls made on the same thread while
     * hurtWithFlags is running target.hurt.
     */
    private static final ThreadLocal<TypedDamage> TYPED_DAMAGE = new ThreadLocal<>();

    /**
     * Shared cap across all entities in one level; once 128 payloads have gone out in a tick, send
     * refuses the rest until the game time changes.
     */
    private static final int MAX_EVENTS_PER_WORLD_TICK = 128;

    /**
     * tick is the game time that count belongs to; Long.MIN_VALUE never equals a real game time,
     * so the first use always resets the count.
     */
    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int count;
    }

    /**
     * packetTick, packets and kinds drive send's per-tick limits, with kinds a bitmask of Kind
     * ordinals already sent this tick; the movement fields feed tickMovement; emitted and
     * lastFlags are only read back by emittedCount and lastInjuryFlags.
     */
    private static final class State {
        long packetTick = Long.MIN_VALUE;
        int packets;
        int kinds;
        long movementTick = Long.MIN_VALUE;
        Vec3 previous;
        Vec3 previousStep = Vec3.ZERO;
        Vec3 dashDirection = Vec3.ZERO;
        float dashIntensity;
        long dashUntil;
        ResourceLocation dimension;
        boolean onGround;
        double peakY;
        double downwardSpeed;
        int airTicks;
        boolean dash;
        int emitted;
        int lastFlags;
    }

    private CombatFeedbackEvents() {
    }

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, ignored -> new State());
    }

    /**
     * LOWEST priority runs after other handlers have had a chance to cancel the block or change
     * it; feedback is sent only for a block that stood and prevented more than zero damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shieldBlock(LivingShieldBlockEvent event) {
        if (!event.isCanceled() && event.getBlocked() && event.getBlockedDamage() > 0.0f) {
            blocked(event.getEntity(), event.getDamageSource(), event.getBlockedDamage());
        }
    }

    /**
     * Post event with LOWEST priority, so the final damage after all changes is used; client
     * levels, zero and non-finite damage send nothing, and flags of 0 mean the damage type matched
     * none of the categories injuryFlags knows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel) || !Float.isFinite(event.getNewDamage())
                || event.getNewDamage() <= 0.0f) {
            return;
        }
        DamageSource source = event.getSource();
        int flags = injuryFlags(target, source);
        if (flags == 0) {
            return;
        }
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.HIT, contactPoint(target, source, direction), direction,
                CombatFeedbackProfile.hitIntensity(event.getNewDamage(), target.getMaxHealth()), flags);
    }

    /**
     * Element bits come first from damage types, projectile classes and any hurtWithFlags tag;
     * PHYSICAL is added only when no element was found, so an attack classed as a projectile whose
     * direct entity is a FireballProjectileEntity yields FIRE alone. AURA is independent. The
     * status bits (frozen, burning, low qi) are added only when something already set a flag, so
     * they decorate a recognised hit and never make an unrecognised one produce feedback.
     */
    public static int injuryFlags(LivingEntity target, DamageSource source) {
        int flags = 0;
        if (source.is(DamageTypeTags.IS_FIRE)) {
            flags |= CombatFeedbackPayloads.FIRE;
        }
        if (source.is(DamageTypes.FREEZE)) {
            flags |= CombatFeedbackPayloads.FROST;
        }
        if (source.is(DamageTypes.LIGHTNING_BOLT)) {
            flags |= CombatFeedbackPayloads.LIGHTNING;
        }
        flags |= spellInjuryFlags(source);
        TypedDamage typed = TYPED_DAMAGE.get();
        if (typed != null && typed.target == target && typed.source == source) {
            flags |= typed.flags;
        }
        boolean physical = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypeTags.IS_PROJECTILE);
        if (physical && flags == 0) {
            flags |= CombatFeedbackPayloads.PHYSICAL;
        }
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypeTags.IS_EXPLOSION)) {
            flags |= CombatFeedbackPayloads.AURA;
        }
        if (flags != 0 && (target.hasEffect(ModEffects.FROZEN) || target.hasEffect(ModEffects.FROZEN_QI))) {
            flags |= CombatFeedbackPayloads.FROST;
        }
        if (flags != 0 && (target.hasEffect(ModEffects.QI_FIRE_BURN) || target.hasEffect(ModEffects.EMBER_BURN))) {
            flags |= CombatFeedbackPayloads.FIRE;
        }
        if (flags != 0 && lowQi(target)) {
            flags |= CombatFeedbackPayloads.LOW_QI;
        }
        return flags;
    }

    /**
     * Known projectile and area classes map straight to one element and return at once; other
     * spell entities are looked up by spell id. The ternary chain yields null for any other direct
     * entity, including a null one, and that ends in 0.
     */
    private static int spellInjuryFlags(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof LightningProjectileEntity || direct instanceof ThunderRockProjectileEntity) {
            return CombatFeedbackPayloads.LIGHTNING;
        }
        if (direct instanceof FireballProjectileEntity
                || direct instanceof IgniteFlareProjectileEntity
                || direct instanceof FireballTalismanProjectileEntity
                || direct instanceof CrimsonFlameFireballEntity
                || direct instanceof XinliaoFireballEntity) {
            return CombatFeedbackPayloads.FIRE;
        }
        if (direct instanceof FrostCryProjectileEntity) {
            return CombatFeedbackPayloads.FROST;
        }
        if (direct instanceof MethodTechniqueAreaEntity method
                && method.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN) {
            return CombatFeedbackPayloads.FROST;
        }
        if (direct instanceof CultivationBeastProjectileEntity beast
                && beast.projectileKind() == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER) {
            return CombatFeedbackPayloads.FIRE;
        }
        // An area entity uses its kind's enum name in lower case as the spell id, so those
        // constants must match registered spell ids; Locale.ROOT keeps the lowering independent of
        // the server's locale.
        String spellId = direct instanceof SpellTriggerProjectileEntity trigger ? trigger.spellId()
                : direct instanceof ElementalTechniqueProjectileEntity projectile ? projectile.spellId()
                : direct instanceof ElementalTechniqueAreaEntity area
                        ? area.kind().name().toLowerCase(java.util.Locale.ROOT) : null;
        ModSpells.SpellDef spell = spellId == null ? null : ModSpells.get(spellId);
        if (spell == null) {
            return 0;
        }
        // The element string is comma-separated; each trimmed token is matched against three
        // element names for FIRE, FROST and LIGHTNING, unknown tokens add nothing, and a string
        // listing two known names sets both bits.
        int result = 0;
        for (String element : spell.element().split(",")) {
            result |= switch (element.trim()) {
                case "火" -> CombatFeedbackPayloads.FIRE;
                case "冰" -> CombatFeedbackPayloads.FROST;
                case "雷" -> CombatFeedbackPayloads.LIGHTNING;
                default -> 0;
            };
        }
        return result;
    }

    /**
     * Deals damage while tagging it with the given element flags, which injuryFlags picks up
     * for the same target and source.
     */
    public static boolean hurtWithFlags(LivingEntity target, DamageSource source, float damage, int flags) {
        // The previous tag is kept so a nested hurtWithFlags call puts the outer tag back
        // afterwards, and the finally block restores it even when hurt throws. The mask limits
        // callers to FIRE, FROST, LIGHTNING and AURA, so they cannot set PHYSICAL, LOW_QI or
        // SPATIAL this way.
        TypedDamage previous = TYPED_DAMAGE.get();
        TYPED_DAMAGE.set(new TypedDamage(target, source, flags & (CombatFeedbackPayloads.FIRE | CombatFeedbackPayloads.FROST | CombatFeedbackPayloads.LIGHTNING | CombatFeedbackPayloads.AURA)));
        try {
            return target.hurt(source, damage);
        } finally {
            if (previous == null) {
                TYPED_DAMAGE.remove();
            } else {
                TYPED_DAMAGE.set(previous);
            }
        }
    }

    /**
     * Low means below 15% of the maximum. For a player the maximum is the realm's maxQi plus the
     * bonus, held to at least 1, so with a maximum of 1000 any qi under 150 counts. A maximum of 1
     * or less never counts, and mortal players and NPCs are never low.
     */
    private static boolean lowQi(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            var data = ModAttachments.getData(player);
            if (com.example.immortal_cultivation_mod.attachment.CultivationLevels.isMortal(data.cultivationLevel())) {
                return false;
            }
            long maximum = Math.max(1L, (long) com.example.immortal_cultivation_mod.attachment.CultivationLevels
                    .getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
            return maximum > 1L && data.qi() < maximum * 0.15;
        }
        if (target instanceof CultivationNpc npc
                && !com.example.immortal_cultivation_mod.attachment.CultivationLevels.isMortal(
                        npc.npcRealm())) {
            int maximum = npc.npcMaxQi();
            return maximum > 1 && npc.npcQi() < maximum * 0.15;
        }
        return false;
    }

    /**
     * Sources are tried in order: the velocity of a weapon qi slash, then any moving projectile,
     * then the line from the attack origin to the target's centre, and finally the reverse of the
     * target's look vector, as if struck from the front. The 0.0001 squared-length threshold, a
     * speed of 0.01 blocks per tick, avoids normalising near-zero vectors.
     */
    public static Vec3 incomingDirection(LivingEntity target, DamageSource source) {
        if (source != null && source.getDirectEntity() instanceof WeaponQiSlashEntity slash
                && slash.getDeltaMovement().lengthSqr() > 0.0001) {
            return slash.getDeltaMovement().normalize();
        }
        if (source != null && source.getDirectEntity() instanceof Projectile projectile
                && projectile.getDeltaMovement().lengthSqr() > 0.0001) {
            return projectile.getDeltaMovement().normalize();
        }
        Vec3 sourcePosition = attackOrigin(source);
        if (sourcePosition != null) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(sourcePosition);
            if (offset.lengthSqr() > 0.0001) {
                return offset.normalize();
            }
        }
        return target.getLookAngle().reverse();
    }

    /**
     * When the attack origin lies outside the box, the segment from origin to centre is clipped
     * against the box grown by 0.035 to find the surface point, falling back to the centre if it
     * misses. Otherwise the point is moved back from the centre against the direction by 48% of
     * the width: for a width of 0.6, that is 0.288 blocks toward the attacker.
     */
    public static Vec3 contactPoint(LivingEntity target, DamageSource source, Vec3 direction) {
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 from = attackOrigin(source);
        if (from != null && !target.getBoundingBox().contains(from)) {
            return target.getBoundingBox().inflate(0.035).clip(from, center).orElse(center);
        }
        return center.subtract(direction.scale(target.getBbWidth() * 0.48));
    }

    /**
     * A living direct attacker with no source position, or one placed at its own feet, is moved to
     * 0.3 below eye level, so the hit starts near weapon height rather than the ground.
     */
    private static Vec3 attackOrigin(DamageSource source) {
        if (source == null) {
            return null;
        }
        Vec3 position = source.getSourcePosition();
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && (position == null || position.distanceToSqr(attacker.position()) < 0.0001)) {
            return attacker.getEyePosition().add(0.0, -0.3, 0.0);
        }
        return position;
    }

    /**
     * Intensity scales with the prevented damage relative to the target's maximum health; no
     * element flags are sent for a block.
     */
    public static void blocked(LivingEntity target, DamageSource source, float preventedDamage) {
        if (!Float.isFinite(preventedDamage) || preventedDamage <= 0.0f) {
            return;
        }
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.BLOCK, contactPoint(target, source, direction), direction,
                CombatFeedbackProfile.hitIntensity(preventedDamage, target.getMaxHealth()), 0);
    }

    /**
     * Intensity is held to at least 0.45 so even a weak break stays visible, and it always carries
     * AURA.
     */
    public static void shieldBreak(LivingEntity target, DamageSource source, float force) {
        if (force <= 0.0f) {
            return;
        }
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.SHIELD_BREAK, contactPoint(target, source, direction), direction,
                Math.max(0.45f, CombatFeedbackProfile.hitIntensity(force, target.getMaxHealth())),
                CombatFeedbackPayloads.AURA);
    }

    /**
     * When the entity has never been tracked, movement state is seeded here so its next tick is
     * not treated as a discontinuity. Intensity is clamped to 0.15 to 1 and duration to 2 to 30
     * ticks; dashUntil is an absolute game time that tickMovement compares against.
     */
    public static void dashStarted(LivingEntity entity, Vec3 direction, float intensity, int maximumTicks) {
        if (!(entity.level() instanceof ServerLevel level) || direction.lengthSqr() < 0.0001) {
            return;
        }
        State state = state(entity);
        if (state.previous == null) {
            state.previous = entity.position();
            state.dimension = level.dimension().location();
            state.onGround = entity.onGround();
            state.peakY = entity.getY();
        }
        state.dash = true;
        state.dashDirection = direction.normalize();
        state.dashIntensity = Mth.clamp(intensity, 0.15f, 1.0f);
        state.dashUntil = level.getGameTime() + Mth.clamp(maximumTicks, 2, 30);
        send(entity, CombatFeedbackPayloads.Kind.DASH_START, entity.position(), state.dashDirection,
                state.dashIntensity, 0);
    }

    /**
     * Sends only while a dash is active, so repeated stop calls send nothing after the first.
     */
    public static void dashStopped(LivingEntity entity) {
        State state = STATES.get(entity);
        if (state == null || !state.dash) {
            return;
        }
        state.dash = false;
        send(entity, CombatFeedbackPayloads.Kind.DASH_STOP, entity.position(), state.dashDirection,
                state.dashIntensity, 0);
    }

    public static void dashTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity) {
        dashTravel(entity, start, end, intensity, 0);
    }

    public static void spatialTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity) {
        dashTravel(entity, start, end, intensity, CombatFeedbackPayloads.SPATIAL);
    }

    /**
     * Moves shorter than 0.4 blocks (0.16 squared) are ignored. Start and stop are different
     * kinds, so both can pass send's per-kind filter in the same tick. Movement state is then
     * moved to the end point so the next tick neither sees a jump nor measures a fall from the
     * starting height.
     */
    private static void dashTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity, int flags) {
        if (start.distanceToSqr(end) < 0.16 || !(entity.level() instanceof ServerLevel)) {
            return;
        }
        Vec3 direction = end.subtract(start).normalize();
        send(entity, CombatFeedbackPayloads.Kind.DASH_START, start, direction, intensity, flags);
        send(entity, CombatFeedbackPayloads.Kind.DASH_STOP, end, direction, intensity, flags);
        State state = state(entity);
        state.previous = end;
        state.previousStep = Vec3.ZERO;
        state.airTicks = 0;
        state.downwardSpeed = 0.0;
        state.peakY = end.y;
    }

    /**
     * Runs after every entity tick; only living entities on a server level are tracked.
     */
    @SubscribeEvent
    public static void movement(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && living.level() instanceof ServerLevel) {
            tickMovement(living);
        }
    }

    /**
     * The movementTick guard makes a second call in the same game tick do nothing. A gap of more
     * than 3 ticks since the last update marks the state stale.
     */
    static void tickMovement(LivingEntity entity) {
        ServerLevel level = (ServerLevel) entity.level();
        State state = state(entity);
        long now = level.getGameTime();
        if (state.movementTick == now) {
            return;
        }
        boolean stale = state.movementTick != Long.MIN_VALUE && now - state.movementTick > 3L;
        state.movementTick = now;
        Vec3 position = entity.position();
        Vec3 step = state.previous == null ? Vec3.ZERO : position.subtract(state.previous);
        boolean skip = !entity.isAlive() || entity.isPassenger() || entity.isInWaterOrBubble()
                || entity.isInLava() || entity.isSpectator();
        // A discontinuity is a first sample, a dimension change, a step over 8 blocks, or a step
        // over 3 blocks that differs from the previous step by over 3 blocks. The last case
        // catches sudden jumps while letting steady fast motion through.
        boolean discontinuity = stale || state.previous == null
                || state.dimension == null || !state.dimension.equals(level.dimension().location())
                || step.lengthSqr() > 64.0
                || (step.lengthSqr() > 9.0 && step.subtract(state.previousStep).lengthSqr() > 9.0);
        if (!skip && !discontinuity) {
            // On leaving the ground the peak starts from the last grounded height. downwardSpeed
            // keeps the larger of the per-tick positional drop and the downward velocity seen
            // during the flight.
            if (!entity.onGround()) {
                if (state.onGround) {
                    state.peakY = state.previous.y;
                    state.airTicks = 0;
                    state.downwardSpeed = 0.0;
                }
                state.airTicks++;
                state.peakY = Math.max(state.peakY, position.y);
                state.downwardSpeed = Math.max(state.downwardSpeed,
                        Math.max(state.previous.y - position.y, -entity.getDeltaMovement().y));
            } else if (!state.onGround) {
                // The fall height is the peak minus the landing y: a peak of 70 and a landing at
                // 62 gives 8. A crater is dug only if the LANDING payload was actually sent and
                // the intensity counts as heavy.
                float intensity = CombatFeedbackProfile.landingIntensity(state.peakY - position.y,
                        state.downwardSpeed, state.airTicks);
                if (intensity > 0.0f && send(entity, CombatFeedbackPayloads.Kind.LANDING, position,
                        new Vec3(0.0, -1.0, 0.0), intensity, 0)
                        && CombatFeedbackProfile.heavy(intensity)) {
                    landingCrater(entity, position, intensity);
                }
                state.airTicks = 0;
                state.downwardSpeed = 0.0;
                state.peakY = position.y;
            }
            // The dash ends when its time runs out, on a horizontal collision, or once the squared
            // speed falls below 0.025, about 0.16 blocks per tick.
            if (state.dash && (now >= state.dashUntil || entity.horizontalCollision
                    || entity.getDeltaMovement().lengthSqr() < 0.025)) {
                dashStopped(entity);
            }
        } else {
            // Skipped or discontinuous ticks reset air tracking and clear the dash without sending
            // DASH_STOP.
            state.airTicks = 0;
            state.downwardSpeed = 0.0;
            state.peakY = position.y;
            state.dash = false;
        }
        state.onGround = entity.onGround();
        state.previous = position;
        // After a discontinuity or skip the stored step is zero, so the next tick's sudden-jump
        // test compares against no motion.
        state.previousStep = discontinuity || skip ? Vec3.ZERO : step;
        state.dimension = level.dimension().location();
    }

    /**
     * Players never dig craters, and the companion block-breaking setting must allow it. The floor
     * is the block 0.15 below the landing point; only a 5 by 5 square on that single layer is
     * considered, and at most 18 blocks are removed.
     */
    public static int landingCrater(LivingEntity entity, Vec3 center, float intensity) {
        if (entity instanceof Player) {
            return 0;
        }
        if (!BlockBreakingSettings.enabled(entity, BlockBreakingSettings.Category.COMPANIONS)) {
            return 0;
        }
        if (!(entity.level() instanceof ServerLevel level) || !CombatFeedbackProfile.heavy(intensity)) {
            return 0;
        }
        int removed = 0;
        BlockPos floor = BlockPos.containing(center.x, center.y - 0.15, center.z);
        // With intensity 1.0 the radius is 2.55, or 6.5 squared, and the irregular factor scales
        // that by 0.82 to 1.18. Corner cells at distance squared 8 exceed even the largest 7.67,
        // so they stay.
        double radius = 1.1 + intensity * 1.45;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos pos = floor.offset(x, 0, z);
                // The per-position seed gives each block a fixed jitter, so the crater edge is
                // ragged but the same for a given position.
                double irregular = 0.82 + ((Mth.getSeed(pos) >>> 4) & 255L) / 255.0 * 0.36;
                if (x * x + z * z > radius * radius * irregular || removed >= 18) {
                    continue;
                }
                BlockState block = level.getBlockState(pos);
                // Unbreakable blocks (negative destroy speed), blocks harder than 3.0, block
                // entities and anything holding fluid are left alone.
                if (block.getDestroySpeed(level, pos) < 0.0f || block.getDestroySpeed(level, pos) > 3.0f
                        || block.hasBlockEntity() || !block.getFluidState().isEmpty()) {
                    continue;
                }
                // Counted only when the break reports success under the companion source context.
                if (BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMPANIONS,
                        entity, () -> SpellDestruction.breakBlock(
                                level, pos, false, entity))) {
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Returns true when the payload passes every limit, even if no player was near enough to
     * receive it. Per entity, each Kind may be sent once per tick and at most 4 payloads in total;
     * the level budget is checked next, and counters are updated only after all checks pass.
     */
    static boolean send(LivingEntity entity, CombatFeedbackPayloads.Kind kind, Vec3 position,
            Vec3 direction, float intensity, int flags) {
        if (!(entity.level() instanceof ServerLevel level) || intensity <= 0.0f || !Float.isFinite(intensity)) {
            return false;
        }
        State state = state(entity);
        long now = level.getGameTime();
        if (state.packetTick != now) {
            state.packetTick = now;
            state.packets = 0;
            state.kinds = 0;
        }
        // One bit per Kind ordinal in an int, so this relies on Kind having fewer than 32
        // constants.
        int bit = 1 << kind.ordinal();
        if ((state.kinds & bit) != 0 || state.packets >= 4) {
            return false;
        }
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        if (budget.tick != now) {
            budget.tick = now;
            budget.count = 0;
        }
        if (budget.count >= MAX_EVENTS_PER_WORLD_TICK) {
            return false;
        }
        state.kinds |= bit;
        state.packets++;
        state.emitted++;
        budget.count++;
        state.lastFlags = flags;
        // The seed mixes the position's block seed, game time, entity id and kind, so the same
        // event gives the same value on every receiving client.
        CombatFeedbackPayloads.Effect payload = new CombatFeedbackPayloads.Effect(level.dimension().location(),
                kind, entity.getId(), position, direction, intensity, flags,
                (int) (Mth.getSeed(BlockPos.containing(position)) ^ now * 1664525L
                        ^ entity.getId() * 1013904223L ^ kind.ordinal()));
        // Recipients are players tracking the chunk that contains the effect position, further
        // filtered to within 64 blocks of it.
        for (ServerPlayer viewer : level.getChunkSource().chunkMap.getPlayers(
                new ChunkPos(BlockPos.containing(position)), false)) {
            if (viewer.distanceToSqr(position) <= 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
        return true;
    }

    /**
     * Returns 0 for an entity with no state yet.
     */
    static int emittedCount(LivingEntity entity) {
        State state = STATES.get(entity);
        return state == null ? 0 : state.emitted;
    }

    /**
     * Returns the flags of the last payload accepted by send for this entity, or 0 when untracked.
     */
    static int lastInjuryFlags(LivingEntity entity) {
        State state = STATES.get(entity);
        return state == null ? 0 : state.lastFlags;
    }

    /**
     * Clearing both maps on server stop leaves no entity or level state behind, so a later server
     * in the same process starts with empty budgets.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
        BUDGETS.clear();
    }
}
