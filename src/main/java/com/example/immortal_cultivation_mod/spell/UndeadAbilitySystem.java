/*
 * Runs the undead abilities for living-corpse players and undead mobs, keeping all per-entity
 * state as keys in each entity's persistent NBT under one prefix. Players enter through
 * castPlayerAbility, and mobs pick an ability in chooseAbility, called from tickUndead. Either
 * path applies an instant effect or calls startCast; after that, tickCast freezes the caster every
 * tick and calls resolveCast when the channel ends. Resolved casts leave timed state (domains,
 * buffs, cages, delayed damage, healing over time) that tickOngoing and tickEntityState advance
 * each tick. The combat hooks (adjustIncomingDamage, adjustOutgoingDamage, healingMultiplier,
 * adjustQiRegen, adjustKnockback) read the same keys to change the numbers while those states are
 * active.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.TemporaryTerrainEntity;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import org.joml.Vector3f;

public final class UndeadAbilitySystem {
    /**
     * Set on summoned zombies and shadow copies. suppressDrops reads TAG_NO_LOOT, and
     * chooseAbility skips SUMMON for any mob carrying TAG_NO_SUMMON, so a summon cannot start
     * SUMMON through the mob AI path.
     */
    public static final String TAG_NO_LOOT = "icmUndeadAbilityNoLoot";
    public static final String TAG_NO_SUMMON = "icmUndeadAbilityNoSummon";

    /**
     * All state keys below share this prefix. Cooldowns add "cooldown." plus the ability id, and
     * domains are built by domainKey, so every ability timer is a plain long in the entity's
     * persistent data, compared against level game time.
     */
    private static final String TAG_PREFIX = "icmUndeadAbility.";
    /**
     * Cast channel state. TAG_CAST holds the active ability id, and blank means idle. TAG_CAST_END
     * is the game time the channel resolves, TAG_CAST_TARGET is the target UUID, and
     * TAG_CAST_NEXT_PULSE is the next LIFE_DRAIN pulse. startCast writes all four and clearCast
     * removes all four, so they must stay consistent.
     */
    private static final String TAG_CAST = TAG_PREFIX + "cast";
    private static final String TAG_CAST_END = TAG_PREFIX + "castEnd";
    private static final String TAG_CAST_TARGET = TAG_PREFIX + "castTarget";
    private static final String TAG_CAST_NEXT_PULSE = TAG_PREFIX + "castNextPulse";
    /**
     * Game time at which a mob first had a valid combat target. chooseAbility measures combat time
     * from it, and tickUndead removes it when no valid target remains, so the clock restarts for
     * each fight.
     */
    private static final String TAG_COMBAT_START = TAG_PREFIX + "combatStart";
    /**
     * Hardened state. UNTIL drives damage reduction, freezing and zero knockback. VFX_ACTIVE lets
     * tickUndead play the release effect exactly once after UNTIL passes. COUNTER_UNTIL opens a
     * 64-tick window in which the next direct melee hit is boosted and then consumed.
     */
    private static final String TAG_JIANGSHEN_UNTIL = TAG_PREFIX + "jiangshenUntil";
    private static final String TAG_JIANGSHEN_VFX_ACTIVE = TAG_PREFIX + "jiangshenVfxActive";
    private static final String TAG_JIANGSHEN_COUNTER_UNTIL = TAG_PREFIX + "jiangshenCounterUntil";
    /**
     * Short window after SHADOW_ESCAPE in which adjustIncomingDamage returns zero for every hit.
     */
    private static final String TAG_TRAVEL_INVULN_UNTIL = TAG_PREFIX + "travelInvulnUntil";
    /**
     * Pounce state. UNTIL bounds the homing flight, HIT prevents a second impact in the same
     * pounce, and TARGET is the UUID the flight steers toward.
     */
    private static final String TAG_POUNCE_UNTIL = TAG_PREFIX + "pounceUntil";
    private static final String TAG_POUNCE_HIT = TAG_PREFIX + "pounceHit";
    private static final String TAG_POUNCE_TARGET = TAG_PREFIX + "pounceTarget";
    /**
     * Bone growth state. UNTIL ends the buff, PAID makes the end-of-buff health cost and cleanup
     * run once, SHIELD is the remaining absorb pool, and SHIELD_MAX is the pool size sent to the
     * player shield display.
     */
    private static final String TAG_BONE_GROWTH_UNTIL = TAG_PREFIX + "boneGrowthUntil";
    private static final String TAG_BONE_GROWTH_PAID = TAG_PREFIX + "boneGrowthPaid";
    private static final String TAG_BONE_GROWTH_SHIELD = TAG_PREFIX + "boneGrowthShield";
    private static final String TAG_BONE_GROWTH_SHIELD_MAX = TAG_PREFIX + "boneGrowthShieldMax";
    /**
     * Source name under which the bone-growth shield is registered with PlayerShieldManager, so
     * set and clear address the same entry.
     */
    private static final String BONE_GROWTH_SHIELD_SOURCE = "undead_bone_growth";
    private static final String TAG_FIRE_CLAWS_UNTIL = TAG_PREFIX + "fireClawsUntil";
    /**
     * Healing over time: UNTIL is the end time, NEXT is the next pulse time, and AMOUNT is the
     * health restored per pulse.
     */
    private static final String TAG_HOT_UNTIL = TAG_PREFIX + "hotUntil";
    private static final String TAG_HOT_NEXT = TAG_PREFIX + "hotNext";
    private static final String TAG_HOT_AMOUNT = TAG_PREFIX + "hotAmount";
    /**
     * Absolute game time at which a summoned zombie is removed with an ash effect by tickUndead.
     */
    private static final String TAG_SUMMON_EXPIRES = TAG_PREFIX + "summonExpires";
    /**
     * Shadow copy state: the copy flag, expiry time, owner UUID and fixed horizontal offset that
     * tickCopy uses to keep the copy beside its owner.
     */
    private static final String TAG_COPY_EXPIRES = TAG_PREFIX + "copyExpires";
    private static final String TAG_COPY = TAG_PREFIX + "copy";
    private static final String TAG_COPY_OWNER = TAG_PREFIX + "copyOwner";
    private static final String TAG_COPY_OFFSET_X = TAG_PREFIX + "copyOffsetX";
    private static final String TAG_COPY_OFFSET_Z = TAG_PREFIX + "copyOffsetZ";
    /**
     * Melee multiplier granted by friendly domain pulses. Each pulse sets UNTIL 30 ticks ahead, so
     * the bonus lapses soon after leaving the domain.
     */
    private static final String TAG_DOMAIN_DAMAGE_UNTIL = TAG_PREFIX + "domainDamageUntil";
    private static final String TAG_DOMAIN_DAMAGE_MULTIPLIER = TAG_PREFIX + "domainDamageMultiplier";
    /**
     * Immortal bones state. Damage deferred during the buff accumulates in BONE_DELAYED_DAMAGE.
     * After the buff ends, tickTimedBuffs schedules it, and tickEntityState pays it out once per
     * second until BONE_DELAYED_UNTIL.
     */
    private static final String TAG_IMMORTAL_BONES_UNTIL = TAG_PREFIX + "immortalBonesUntil";
    private static final String TAG_IMMORTAL_BONES_VFX_ACTIVE = TAG_PREFIX + "immortalBonesVfxActive";
    private static final String TAG_BONE_DELAYED_DAMAGE = TAG_PREFIX + "boneDelayedDamage";
    private static final String TAG_BONE_DELAYED_UNTIL = TAG_PREFIX + "boneDelayedUntil";
    private static final String TAG_BONE_DELAYED_NEXT = TAG_PREFIX + "boneDelayedNext";
    /**
     * Bone unity state: end time and the damage reduction fraction applied by
     * adjustIncomingDamage.
     */
    private static final String TAG_BONE_UNITY_UNTIL = TAG_PREFIX + "boneUnityUntil";
    private static final String TAG_BONE_UNITY_ARMOR = TAG_PREFIX + "boneUnityArmor";
    /**
     * Bone prison state on a victim: end time and the cage centre that enforceBoneCage pulls the
     * victim back toward.
     */
    private static final String TAG_CAGE_UNTIL = TAG_PREFIX + "cageUntil";
    private static final String TAG_CAGE_X = TAG_PREFIX + "cageX";
    private static final String TAG_CAGE_Y = TAG_PREFIX + "cageY";
    private static final String TAG_CAGE_Z = TAG_PREFIX + "cageZ";
    /**
     * Healing and qi regeneration penalties on a victim, each a fraction with its own expiry.
     * markPenalty keeps the strongest active value.
     */
    private static final String TAG_HEAL_PENALTY_UNTIL = TAG_PREFIX + "healPenaltyUntil";
    private static final String TAG_HEAL_PENALTY = TAG_PREFIX + "healPenalty";
    private static final String TAG_QI_PENALTY_UNTIL = TAG_PREFIX + "qiPenaltyUntil";
    private static final String TAG_QI_PENALTY = TAG_PREFIX + "qiPenalty";
    /**
     * Marker stamped on victims of the element domain for 30 ticks per pulse.
     */
    private static final String TAG_ELEMENT_DOMAIN_UNTIL = TAG_PREFIX + "elementDomainUntil";
    /**
     * Set only while abilityDamage calls hurt, so adjustOutgoingDamage passes ability hits through
     * unmodified instead of treating them as melee or zeroing them during a cast.
     */
    private static final String TAG_ABILITY_DAMAGE = TAG_PREFIX + "dealingAbilityDamage";
    /**
     * Game time of the last hit judged dangerous by isDangerousIncoming. tickCast cancels
     * LIFE_DRAIN within 10 ticks after it.
     */
    private static final String TAG_LAST_MAJOR_STAGGER = TAG_PREFIX + "lastMajorStagger";
    /**
     * True while a player's CORRUPT_FIELD domain is switched on. A second cast removes it, and
     * tickDomain stops the domain whenever it is missing.
     */
    private static final String TAG_CORRUPT_FIELD_TOGGLE = TAG_PREFIX + "corruptFieldToggle";

    /**
     * Ability ids as stored in cast state, cooldown keys and domain keys. Raw input is reduced to
     * this form by normalizeAbilityId before any comparison.
     */
    private static final String BREATH = "shiqi_tuxi";
    private static final String POUNCE = "shiying_pusha";
    private static final String ROAR = "shihou";
    private static final String CORRUPT_FIELD = "fudi_shiyu";
    private static final String DEVOUR_CORPSE = "tunshi_huisheng";
    private static final String SHADOW_ESCAPE = "yinshi_dun";
    private static final String BONE_GROWTH = "shigu_baosheng";
    private static final String FIRE_CLAWS = "shihuo_fuzhao";
    private static final String SUMMON = "zhaoshi";
    private static final String MASS_DEVOUR = "wanshi_guiqi";
    private static final String FUSHI_DOMAIN = "shiyu_tianmu";
    private static final String LIFE_DRAIN = "shesheng_duoxue";
    private static final String SHADOW_COPIES = "shiying_fenshen";
    private static final String EARTH_CORRUPTION = "dimai_shihua";
    private static final String IMMORTAL_BONES = "bumie_gushen";
    private static final String BONE_PRISON = "guyu_fengshen";
    private static final String BONE_RESHAPE = "shigu_zaishu";
    private static final String BONE_UNITY = "wangu_guiyi";
    private static final String HANBA_DOMAIN = "chidi_qianli";
    private static final String BLOOD_DROUGHT = "fenxue_hanqi";
    private static final String ELEMENT_DOMAIN = "tianhan_lingyu";
    private static final String BA_FIRE_BURST = "bahuo_linshi";

    /**
     * Recognised ids in ascending grudge tier, matching requiredGrudge. tickCast drops a stored
     * cast whose id is not listed, and accelerateCooldowns walks this list.
     */
    private static final List<String> ABILITY_IDS = List.of(
            BREATH, POUNCE, ROAR, CORRUPT_FIELD, DEVOUR_CORPSE, SHADOW_ESCAPE,
            BONE_GROWTH, FIRE_CLAWS, SUMMON, MASS_DEVOUR, FUSHI_DOMAIN, LIFE_DRAIN,
            SHADOW_COPIES, EARTH_CORRUPTION, IMMORTAL_BONES, BONE_PRISON, BONE_RESHAPE, BONE_UNITY,
            HANBA_DOMAIN, BLOOD_DROUGHT, ELEMENT_DOMAIN, BA_FIRE_BURST);

    /**
     * Dust colours given as RGB fractions in 0 to 1, followed by particle scale.
     */
    private static final DustParticleOptions CORPSE_GREEN =
            new DustParticleOptions(new Vector3f(0.11F, 0.35F, 0.13F), 0.9F);
    private static final DustParticleOptions SICK_GREEN =
            new DustParticleOptions(new Vector3f(0.34F, 0.55F, 0.12F), 0.72F);
    private static final DustParticleOptions CORPSE_BLACK =
            new DustParticleOptions(new Vector3f(0.035F, 0.045F, 0.04F), 1.0F);
    private static final DustParticleOptions CORPSE_RED =
            new DustParticleOptions(new Vector3f(0.34F, 0.035F, 0.025F), 0.9F);
    private static final DustParticleOptions BONE_WHITE =
            new DustParticleOptions(new Vector3f(0.78F, 0.76F, 0.65F), 0.9F);
    private static final DustParticleOptions DROUGHT_RED =
            new DustParticleOptions(new Vector3f(0.72F, 0.12F, 0.025F), 1.1F);

    /**
     * Fixed modifier ids let updateModifier find, replace or remove the bone growth reach and
     * speed modifiers instead of stacking duplicates each tick.
     */
    private static final ResourceLocation BONE_GROWTH_REACH_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "bone_growth_reach");
    private static final ResourceLocation BONE_GROWTH_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "bone_growth_speed");

    private UndeadAbilitySystem() {}

    /**
     * Returns the shared List.of instance, which is immutable, so callers cannot change the
     * recognised set.
     */
    public static List<String> playerAbilityIds() {
        return ABILITY_IDS;
    }

    /**
     * Normalizes first, so "MODID:Shiqi_Tuxi " and "shiqi_tuxi" are treated alike, and null never
     * matches.
     */
    public static boolean isPlayerAbility(String rawId) {
        return ABILITY_IDS.contains(normalizeAbilityId(rawId));
    }

    /**
     * Returns true for BREATH, POUNCE, ROAR, FIRE_CLAWS, SUMMON, LIFE_DRAIN, BONE_PRISON and
     * BA_FIRE_BURST after normalizing, and false for every other or unknown id.
     */
    public static boolean requiresPlayerPreparation(String rawId) {
        return switch (normalizeAbilityId(rawId)) {
            case BREATH, POUNCE, ROAR, FIRE_CLAWS, SUMMON,
                    LIFE_DRAIN, BONE_PRISON, BA_FIRE_BURST -> true;
            default -> false;
        };
    }

    /**
     * Requires living-corpse status, a recognised id and enough grudge. For example, grudge 600
     * unlocks BREATH (100), POUNCE and ROAR (500) but not CORRUPT_FIELD (2500).
     */
    public static boolean canPlayerUseAbility(boolean livingCorpse, long grudge, String rawId) {
        String id = normalizeAbilityId(rawId);
        return livingCorpse && ABILITY_IDS.contains(id) && grudge >= requiredGrudge(id);
    }

    /**
     * Reads living-corpse status and grudge from UndeadControl. A null player is rejected before
     * either lookup.
     */
    public static boolean canPlayerUseAbility(Player player, String rawId) {
        return player != null && canPlayerUseAbility(
                UndeadControl.hasUndeadPowers(player), UndeadControl.grudge(player), rawId);
    }

    /**
     * Player cooldowns in ticks, 20 per second, so BREATH's 160 is 8 seconds. CORRUPT_FIELD has
     * none because a second cast toggles it off instead of recasting it. Unknown ids also get 0,
     * but castPlayerAbility rejects them earlier.
     */
    public static int playerAbilityCooldownTicks(String rawId) {
        return switch (normalizeAbilityId(rawId)) {
            case BREATH -> 160;
            case POUNCE -> 140;
            case ROAR -> 260;
            case SHADOW_ESCAPE -> 240;
            case DEVOUR_CORPSE -> 500;
            case MASS_DEVOUR -> 800;
            case FUSHI_DOMAIN -> 900;
            case LIFE_DRAIN -> 400;
            case SHADOW_COPIES -> 600;
            case EARTH_CORRUPTION -> 1000;
            case BONE_GROWTH -> 480;
            case FIRE_CLAWS -> 340;
            case SUMMON -> 700;
            case IMMORTAL_BONES -> 800;
            case BONE_PRISON -> 560;
            case BONE_RESHAPE -> 1200;
            case BONE_UNITY -> 1400;
            case HANBA_DOMAIN -> 1800;
            case BLOOD_DROUGHT -> 480;
            case ELEMENT_DOMAIN -> 1200;
            case BA_FIRE_BURST -> 900;
            case CORRUPT_FIELD -> 0;
            default -> 0;
        };
    }

    /**
     * Each tier costs five times the previous one: 100, 500, 2500, and so on up to 7,812,500.
     * Unknown ids need Long.MAX_VALUE, which no grudge value can reach.
     */
    private static long requiredGrudge(String id) {
        return switch (id) {
            case BREATH -> 100L;
            case POUNCE, ROAR -> 500L;
            case CORRUPT_FIELD, DEVOUR_CORPSE -> 2500L;
            case SHADOW_ESCAPE, BONE_GROWTH, FIRE_CLAWS, SUMMON -> 12500L;
            case MASS_DEVOUR -> 62500L;
            case FUSHI_DOMAIN, LIFE_DRAIN, SHADOW_COPIES, EARTH_CORRUPTION -> 312500L;
            case IMMORTAL_BONES, BONE_PRISON, BONE_RESHAPE, BONE_UNITY -> 1562500L;
            case HANBA_DOMAIN, BLOOD_DROUGHT, ELEMENT_DOMAIN, BA_FIRE_BURST -> 7812500L;
            default -> Long.MAX_VALUE;
        };
    }

    /**
     * Trims, lower-cases with the root locale, and drops any namespace before the first colon. For
     * example, " Foo:Shihou" becomes "shihou". Null becomes an empty id that matches no ability.
     */
    private static String normalizeAbilityId(String rawId) {
        if (rawId == null) return "";
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        int namespace = id.indexOf(':');
        return namespace >= 0 ? id.substring(namespace + 1) : id;
    }

    /**
     * Picks the closest living enemy whose inflated hitbox is hit by the player's look ray,
     * scanning every entity in the level. Candidates must be pickable, not spectators, valid
     * enemies and in line of sight.
     */
    private static LivingEntity findPlayerTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDistanceSqr = Double.MAX_VALUE;

        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!(entity instanceof LivingEntity living) || !entity.isPickable() || entity.isSpectator()
                    || !validEnemy(player, living) || !player.hasLineOfSight(living)) {
                continue;
            }

            // The hitbox is grown by the pick radius plus 0.25, which makes small or fast targets
            // easier to select.
            AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius() + 0.25);
            Vec3 toCenter = bounds.getCenter().subtract(eye);
            double projection = toCenter.dot(look);
            // The projection is the distance along the look ray to the box centre. A value of zero
            // or less means the target is behind the player. A squared projection at or beyond the
            // current best hit means this box cannot be nearer, so it is skipped before the
            // costlier clip test.
            if (projection <= 0.0 || projection * projection >= bestDistanceSqr) {
                continue;
            }

            // The ray is extended past the box centre by the entity's width and height plus one
            // block, so the clip reaches through the whole inflated box.
            double reach = projection + entity.getBbWidth() + entity.getBbHeight() + 1.0;
            Vec3 rayEnd = eye.add(look.scale(reach));
            Optional<Vec3> hit = bounds.clip(eye, rayEnd);
            if (hit.isPresent()) {
                double hitDistanceSqr = eye.distanceToSqr(hit.get());
                if (hitDistanceSqr < bestDistanceSqr) {
                    bestDistanceSqr = hitDistanceSqr;
                    best = living;
                }
            }
        }
        return best;
    }

    /**
     * The cooldown comes from the player table rather than the per-case values used by mobs.
     * Unknown ids are rejected without touching cast state.
     */
    private static boolean beginPlayerCast(ServerPlayer player, String id, int ticks, LivingEntity target, long now) {
        int cooldown = playerAbilityCooldownTicks(id);
        if (!ABILITY_IDS.contains(id)) return false;
        startCast(player, id, ticks, target, now, cooldown);
        return true;
    }

    /**
     * Returns true when the ability was accepted, meaning it either took effect at once or began a
     * channel. Returns false if the player lacks grudge or living-corpse status, is sealed or
     * dead, is already channelling, the cooldown is running, or a required target or corpse is
     * missing.
     */
    public static boolean castPlayerAbility(ServerPlayer player, String rawId) {
        String id = normalizeAbilityId(rawId);
        if (!canPlayerUseAbility(player, id) || UndeadControl.isSealed(player) || !player.isAlive()) return false;
        // Only one channel at a time; a non-blank TAG_CAST means a cast is still pending
        // resolution.
        if (!player.getPersistentData().getString(TAG_CAST).isBlank()) return false;

        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Switching an active CORRUPT_FIELD off is checked before the cooldown, so it always
        // succeeds even while the ability is on cooldown.
        if (CORRUPT_FIELD.equals(id) && player.getPersistentData().getBoolean(TAG_CORRUPT_FIELD_TOGGLE)) {
            stopDomain(player, CORRUPT_FIELD);
            player.getPersistentData().remove(TAG_CORRUPT_FIELD_TOGGLE);
            return true;
        }

        // The cooldown check happens before the target search, so an ability on cooldown never
        // scans the level for targets.
        if (!ready(player, id, now)) return false;
        // The target is looked up for every ability, but only the target-based cases below use it,
        // and they fail with false when it is null.
        LivingEntity target = findPlayerTarget(player);

        return switch (id) {
            case BREATH -> beginPlayerCast(player, id, 12, null, now);
            case POUNCE -> target != null && beginPlayerCast(player, id, 7, target, now);
            case ROAR -> beginPlayerCast(player, id, 16, null, now);
            case CORRUPT_FIELD -> beginPlayerCast(player, id, 20, null, now);
            case DEVOUR_CORPSE -> corpseCount(level, player.position(), 8.0) > 0
                    && beginPlayerCast(player, id, 30, null, now);
            // SHADOW_ESCAPE, FIRE_CLAWS and IMMORTAL_BONES take effect immediately and set their
            // own cooldowns instead of going through startCast. SHADOW_COPIES does the same but
            // also needs a target.
            case SHADOW_ESCAPE -> {
                castShadowEscape(level, player, target, now);
                yield true;
            }
            case BONE_GROWTH -> beginPlayerCast(player, id, 20, null, now);
            case FIRE_CLAWS -> {
                activateFireClaws(level, player, now);
                yield true;
            }
            case SUMMON -> target != null && beginPlayerCast(player, id, 40, target, now);
            case MASS_DEVOUR -> corpseCount(level, player.position(), 16.0) > 0
                    && beginPlayerCast(player, id, 40, null, now);
            case FUSHI_DOMAIN -> beginPlayerCast(player, id, 40, null, now);
            case LIFE_DRAIN -> target != null && beginPlayerCast(player, id, 60, target, now);
            case SHADOW_COPIES -> {
                if (target == null) yield false;
                castShadowCopies(level, player, target, now);
                yield true;
            }
            case EARTH_CORRUPTION -> beginPlayerCast(player, id, 20, null, now);
            case IMMORTAL_BONES -> {
                activateImmortalBones(level, player, now);
                yield true;
            }
            case BONE_PRISON -> target != null && beginPlayerCast(player, id, 24, target, now);
            // BONE_RESHAPE is allowed only at or below half health. For example, with 400 max
            // health the player needs 200 or less.
            case BONE_RESHAPE -> player.getHealth() <= player.getMaxHealth() * 0.5F
                    && beginPlayerCast(player, id, 50, null, now);
            case BONE_UNITY -> corpseCount(level, player.position(), 24.0) > 0
                    && beginPlayerCast(player, id, 32, null, now);
            // HANBA_DOMAIN is gated by the drought-domain setting both here and again in
            // resolveCast, because the setting can change during the 60-tick channel.
            case HANBA_DOMAIN -> UndeadControl.isDroughtDomainEnabled(player)
                    && beginPlayerCast(player, id, 60, null, now);
            case BLOOD_DROUGHT -> beginPlayerCast(player, id, 8, null, now);
            case ELEMENT_DOMAIN -> beginPlayerCast(player, id, 20, null, now);
            case BA_FIRE_BURST -> target != null && beginPlayerCast(player, id, 40, target, now);
            default -> false;
        };
    }

    /**
     * Handles state that can sit on any living entity, including victims: the bone cage, delayed
     * bone damage and SHIDU particles. It uses the same game-time comparisons as the rest of the
     * file and does nothing on the client side.
     */
    public static void tickEntityState(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = entity.getPersistentData();

        if (data.getLong(TAG_CAGE_UNTIL) > now) {
            enforceBoneCage(level, entity, data);
        }
        // Delayed bone damage is paid in roughly equal slices once per second. The pending amount
        // is split over the seconds left, and whatever remains is dealt when one second or less is
        // left.
        if (data.getLong(TAG_BONE_DELAYED_UNTIL) > now
                && data.getFloat(TAG_BONE_DELAYED_DAMAGE) > 0.0F
                && now >= data.getLong(TAG_BONE_DELAYED_NEXT)) {
            float pending = data.getFloat(TAG_BONE_DELAYED_DAMAGE);
            // For example, 100 pending with 160 ticks left gives perSecond 8 and a hit of 12.5.
            // Twenty ticks later, 87.5 pending with 140 ticks left gives 7 and again 12.5. At 20
            // ticks or fewer, perSecond is clamped to 1 and the whole remainder lands.
            long remainingTicks = Math.max(1L, data.getLong(TAG_BONE_DELAYED_UNTIL) - now);
            float perSecond = Math.max(1.0F, remainingTicks / 20.0F);
            float hit = Math.min(pending, pending / perSecond);
            // The reduced pending amount and the next payout time are written before hurt is
            // called, so a reentrant tick during the hurt cannot pay the same slice twice.
            data.putFloat(TAG_BONE_DELAYED_DAMAGE, Math.max(0.0F, pending - hit));
            data.putLong(TAG_BONE_DELAYED_NEXT, now + 20L);
            entity.hurt(entity.damageSources().magic(), hit);
            level.sendParticles(BONE_WHITE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                    entity.getZ(), 12, 0.30, 0.50, 0.30, 0.01);
        }
        // Poisoned entities emit a small green puff every 8 ticks.
        if (entity.hasEffect(ModEffects.SHIDU) && entity.tickCount % 8 == 0) {
            level.sendParticles(CORPSE_GREEN, entity.getX(), entity.getY() + entity.getBbHeight() * 0.65,
                    entity.getZ(), 2, 0.20, 0.25, 0.20, 0.005);
        }
    }

    /**
     * Per-tick driver for undead entities. Shadow copies are handled separately and stop there.
     * Summons expire, then ongoing effects advance, then a pending cast is channelled. Only mobs
     * that are neither casting nor hardened go on to choose an ability. Sealed entities skip
     * everything here.
     */
    public static void tickUndead(LivingEntity undead) {
        if (!(undead.level() instanceof ServerLevel level)) return;
        if (UndeadControl.isSealed(undead)) return;
        long now = level.getGameTime();
        CompoundTag data = undead.getPersistentData();

        // Copies never cast, channel or choose abilities; tickCopy owns their whole behaviour.
        if (data.getBoolean(TAG_COPY)) {
            tickCopy(level, undead, now);
            return;
        }

        // Plays the hardened release effect once, on the first tick after the hardened window has
        // passed.
        if (data.getBoolean(TAG_JIANGSHEN_VFX_ACTIVE) && data.getLong(TAG_JIANGSHEN_UNTIL) <= now) {
            data.remove(TAG_JIANGSHEN_VFX_ACTIVE);
            UndeadAbilityVfx.hardenedRelease(level, undead);
        }
        // Summons carry an absolute expiry time, and the ash effect runs before discard so its
        // position is still valid.
        if (data.getLong(TAG_SUMMON_EXPIRES) > 0L && now >= data.getLong(TAG_SUMMON_EXPIRES)) {
            ashDisappear(level, undead);
            undead.discard();
            return;
        }

        // Ongoing effects run before the cast check so that domains, pounce flight and buffs keep
        // ticking while the entity channels or stands hardened.
        tickOngoing(level, undead, now);
        if (tickCast(level, undead, now)) return;

        // While hardened, the entity is held in place and does nothing else that tick.
        if (data.getLong(TAG_JIANGSHEN_UNTIL) > now) {
            freeze(undead);
            jiangshenParticles(level, undead);
            return;
        }

        // Players choose abilities through castPlayerAbility, so only the shared state above
        // applies to them.
        if (undead instanceof Player) return;
        if (!(undead instanceof Mob mob)) return;
        LivingEntity target = combatTarget(mob);
        if (target == null) {
            data.remove(TAG_COMBAT_START);
            return;
        }
        // Records the start of combat only once per engagement, so combat time keeps growing until
        // the target is lost.
        if (!data.contains(TAG_COMBAT_START)) data.putLong(TAG_COMBAT_START, now);
        // Chooses an ability every 10 ticks, offset by entity id so that many undead do not all
        // decide on the same tick.
        if ((undead.tickCount + undead.getId()) % 10 == 0) {
            chooseAbility(level, mob, target, now);
        }
    }

    /**
     * Changes damage taken by an entity with undead powers, in priority order. Travel
     * invulnerability and copies take nothing. Immortal bones defers part of the hit, and
     * hardening cuts it to 40 percent. Bone growth and bone unity reduce it and stack with each
     * other. Non-undead targets and non-positive amounts pass through unchanged.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0F || !UndeadControl.hasUndeadPowers(target)) return amount;
        long now = target.level().getGameTime();
        CompoundTag data = target.getPersistentData();

        // A dangerous hit interrupts the corpse-devouring, draining and reshaping channels and
        // records the stagger time that tickCast checks for LIFE_DRAIN. Other channels continue.
        if (isDangerousIncoming(target, source, amount)) {
            data.putLong(TAG_LAST_MAJOR_STAGGER, now);
            String cast = data.getString(TAG_CAST);
            if (DEVOUR_CORPSE.equals(cast) || MASS_DEVOUR.equals(cast)
                    || LIFE_DRAIN.equals(cast) || BONE_RESHAPE.equals(cast)) {
                clearCast(data);
            }
        }

        // Any hit removes a shadow copy outright, and the hit itself is zeroed.
        if (data.getLong(TAG_TRAVEL_INVULN_UNTIL) > now || data.getBoolean(TAG_COPY)) {
            if (data.getBoolean(TAG_COPY) && target.level() instanceof ServerLevel serverLevel) {
                ashDisappear(serverLevel, target);
                target.discard();
            }
            return 0.0F;
        }

        // Thirty percent goes through now, and 40 percent of the other 70 percent is queued as
        // delayed damage. For example, a 100 hit deals 30 now and adds 28 to the pending pool,
        // which tickTimedBuffs schedules after the buff ends.
        if (data.getLong(TAG_IMMORTAL_BONES_UNTIL) > now) {
            float stored = amount * 0.70F;
            data.putFloat(TAG_BONE_DELAYED_DAMAGE, data.getFloat(TAG_BONE_DELAYED_DAMAGE) + stored * 0.40F);
            if (target.level() instanceof ServerLevel serverLevel) {
                UndeadAbilityVfx.immortalBoneImpact(serverLevel, target, source.getSourcePosition());
            }
            return amount - stored;
        }

        // While already hardened, every hit is cut to 40 percent.
        if (data.getLong(TAG_JIANGSHEN_UNTIL) > now) {
            if (target.level() instanceof ServerLevel serverLevel) {
                UndeadAbilityVfx.hardenedImpact(serverLevel, target, source.getSourcePosition());
            }
            return amount * 0.40F;
        }
        // Auto-hardening requires the rank check to pass, the "jiangshen" cooldown to be ready,
        // and the hit to be dangerous. It lasts 24 ticks, opens a 64-tick counter window, cancels
        // any cast, and goes on a 280-tick cooldown. The triggering hit already gets the 40
        // percent rate.
        if (UndeadControl.isAtLeastRank(target, "白僵")
                && ready(target, "jiangshen", now) && isDangerousIncoming(target, source, amount)) {
            setCooldown(target, "jiangshen", now, 280L);
            data.putLong(TAG_JIANGSHEN_UNTIL, now + 24L);
            data.putLong(TAG_JIANGSHEN_COUNTER_UNTIL, now + 64L);
            data.putBoolean(TAG_JIANGSHEN_VFX_ACTIVE, true);
            clearCast(data);
            if (target.level() instanceof ServerLevel serverLevel) {
                jiangshenStartParticles(serverLevel, target);
            }
            return amount * 0.40F;
        }

        // Bone growth first cuts the hit by 15 percent and then drains the shield. For example,
        // 100 becomes 85; with a 30-point shield, 55 gets through.
        if (data.getLong(TAG_BONE_GROWTH_UNTIL) > now) {
            amount *= 0.85F;
            amount = absorbBoneGrowthShield(target, amount);
            if (target.level() instanceof ServerLevel serverLevel) {
                UndeadAbilityVfx.boneGrowthImpact(serverLevel, target);
            }
        }
        // Bone unity armor is clamped to at most 75 percent. consumeManyCorpses caps it at 0.36,
        // which turns a 100 hit into 64.
        if (data.getLong(TAG_BONE_UNITY_UNTIL) > now) {
            amount *= 1.0F - Mth.clamp(data.getFloat(TAG_BONE_UNITY_ARMOR), 0.0F, 0.75F);
        }
        return amount;
    }

    /**
     * Changes damage dealt by an entity with undead powers. Ability damage passes through
     * unchanged. Any hit made while hardened or casting is zeroed. Only direct melee gets the
     * counter, bone growth, domain and fire claw bonuses, which multiply first and then add.
     */
    public static float adjustOutgoingDamage(LivingEntity attacker, LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0F || !UndeadControl.hasUndeadPowers(attacker)) return amount;
        CompoundTag data = attacker.getPersistentData();
        long now = attacker.level().getGameTime();
        // The ability flag is checked before the cast check, so pulses such as LIFE_DRAIN, which
        // hurt while TAG_CAST is still set, are not zeroed.
        if (data.getBoolean(TAG_ABILITY_DAMAGE)) return amount;
        // Ordinary hits made while hardened or channelling deal nothing.
        if (data.getLong(TAG_JIANGSHEN_UNTIL) > now || !data.getString(TAG_CAST).isBlank()) return 0.0F;

        if (!isDirectMelee(source, attacker)) return amount;

        // The counter bonus is consumed by the first melee hit in the window and briefly applies
        // DINGSHEN to the target.
        if (data.getLong(TAG_JIANGSHEN_COUNTER_UNTIL) > now) {
            amount *= 1.5F;
            data.remove(TAG_JIANGSHEN_COUNTER_UNTIL);
            target.addEffect(new MobEffectInstance(ModEffects.DINGSHEN, 10, 0, false, true, true), attacker);
        }
        // Bone growth adds 25 percent and a small horizontal shove. The shove is skipped when the
        // two positions nearly coincide, which keeps the normalize away from a zero vector.
        if (data.getLong(TAG_BONE_GROWTH_UNTIL) > now) {
            amount *= 1.25F;
            Vec3 push = target.position().subtract(attacker.position());
            if (push.horizontalDistanceSqr() > 1.0E-4) {
                push = push.normalize();
                target.push(push.x * 0.35, 0.08, push.z * 0.35);
                target.hurtMarked = true;
            }
        }
        // The multiplier is floored at 1, so a stale or missing value never lowers damage.
        if (data.getLong(TAG_DOMAIN_DAMAGE_UNTIL) > now) {
            amount *= Math.max(1.0F, data.getFloat(TAG_DOMAIN_DAMAGE_MULTIPLIER));
        }
        // Fire claws add a flat 120 after all multipliers. For example, a 10 hit with counter,
        // bone growth and a 1.2 domain gives 10 × 1.5 × 1.25 × 1.2 = 22.5, plus 120 = 142.5.
        if (data.getLong(TAG_FIRE_CLAWS_UNTIL) > now) {
            amount += 120.0F;
            target.addEffect(new MobEffectInstance(ModEffects.CORPSE_FIRE, 80, 0, false, true, true), attacker);
            if (attacker.level() instanceof ServerLevel serverLevel) {
                UndeadAbilityVfx.fireClawHit(serverLevel, attacker, target);
            }
        }
        return amount;
    }

    /**
     * Takes damage out of the shield pool first and returns what is left. The key is removed when
     * the pool reaches zero, and player displays are resynced on every absorb.
     */
    private static float absorbBoneGrowthShield(LivingEntity damaged, float incomingDamage) {
        if (incomingDamage <= 0.0F) return incomingDamage;
        CompoundTag data = damaged.getPersistentData();
        float shield = Math.max(0.0F, data.getFloat(TAG_BONE_GROWTH_SHIELD));
        if (shield <= 0.0F) return incomingDamage;

        float absorbed = Math.min(incomingDamage, shield);
        shield -= absorbed;
        if (shield > 0.0F) {
            data.putFloat(TAG_BONE_GROWTH_SHIELD, shield);
        } else {
            data.remove(TAG_BONE_GROWTH_SHIELD);
        }
        syncBoneGrowthShield(damaged);
        return incomingDamage - absorbed;
    }

    /**
     * Only server players have a shield display. The max is raised to at least the current value,
     * so the display never shows more shield than its capacity.
     */
    private static void syncBoneGrowthShield(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag data = entity.getPersistentData();
        float shield = Math.max(0.0F, data.getFloat(TAG_BONE_GROWTH_SHIELD));
        float maxShield = Math.max(shield, data.getFloat(TAG_BONE_GROWTH_SHIELD_MAX));
        if (shield > 0.0F && maxShield > 0.0F) {
            PlayerShieldManager.set(player, BONE_GROWTH_SHIELD_SOURCE, shield, maxShield);
        } else {
            PlayerShieldManager.clear(player, BONE_GROWTH_SHIELD_SOURCE);
        }
    }

    /**
     * Counts only mob or player attack damage delivered directly by the attacker itself, so
     * projectiles and indirect sources are excluded.
     */
    public static boolean isDirectMelee(DamageSource source, LivingEntity attacker) {
        return source.getDirectEntity() == attacker
                && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.PLAYER_ATTACK));
    }

    /**
     * A melee hit counts as undead-qi melee only when the attacker has undead powers and passes
     * the 飞僵 rank check.
     */
    public static boolean isUndeadQiMelee(DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker)) return false;
        return UndeadControl.hasUndeadPowers(attacker) && UndeadControl.isAtLeastRank(attacker, "飞僵")
                && isDirectMelee(source, attacker);
    }

    /**
     * Takes the strongest single reduction instead of multiplying them. For example, SHIDU (0.85)
     * with BA_FIRE (0.50) gives 0.50, and an active 0.60 penalty gives 0.40. Expired penalty keys
     * are cleaned up as a side effect.
     */
    public static float healingMultiplier(LivingEntity target) {
        float multiplier = 1.0F;
        if (target.hasEffect(ModEffects.SHIDU)) multiplier = Math.min(multiplier, 0.85F);
        if (target.hasEffect(ModEffects.CORPSE_FIRE)) multiplier = Math.min(multiplier, 0.70F);
        if (target.hasEffect(ModEffects.BA_FIRE)) multiplier = Math.min(multiplier, 0.50F);
        CompoundTag data = target.getPersistentData();
        if (data.getLong(TAG_HEAL_PENALTY_UNTIL) > target.level().getGameTime()) {
            multiplier = Math.min(multiplier, 1.0F - data.getFloat(TAG_HEAL_PENALTY));
        } else {
            data.remove(TAG_HEAL_PENALTY);
            data.remove(TAG_HEAL_PENALTY_UNTIL);
        }
        return Mth.clamp(multiplier, 0.0F, 1.0F);
    }

    /**
     * Unlike healing, qi factors multiply together. For example, 100 regen with SHIDU and
     * stagnation gives 0.9 × 0.7 = 0.63; adding a 0.35 qi penalty gives 0.4095, which floors to
     * 40.
     */
    public static int adjustQiRegen(LivingEntity target, int vanillaAmount) {
        float multiplier = 1.0F;
        if (target.hasEffect(ModEffects.SHIDU)) multiplier *= 0.90F;
        if (target.hasEffect(ModEffects.MERIDIAN_CORPSE_STAGNATION)) multiplier *= 0.70F;
        CompoundTag data = target.getPersistentData();
        if (data.getLong(TAG_QI_PENALTY_UNTIL) > target.level().getGameTime()) {
            multiplier *= 1.0F - data.getFloat(TAG_QI_PENALTY);
        } else {
            data.remove(TAG_QI_PENALTY);
            data.remove(TAG_QI_PENALTY_UNTIL);
        }
        return Math.max(0, Mth.floor(vanillaAmount * multiplier));
    }

    /**
     * Penalties multiply, so all three effects give 0.85 × 0.85 × 0.75, about 0.54 of normal
     * charge speed.
     */
    public static float spellChargeSpeedMultiplier(LivingEntity target) {
        float penalty = 1.0F;
        if (target.hasEffect(ModEffects.JINGSHI)) penalty *= 0.85F;
        if (target.hasEffect(ModEffects.MERIDIAN_CORPSE_STAGNATION)) penalty *= 0.85F;
        if (target.hasEffect(ModEffects.CORPSE_MIGHT)) penalty *= 0.75F;
        return penalty;
    }

    /**
     * Hardened entities ignore knockback completely, and pouncing entities take half, so the
     * pounce is not knocked off course.
     */
    public static void adjustKnockback(LivingEntity target, LivingKnockBackEvent event) {
        long now = target.level().getGameTime();
        if (target.getPersistentData().getLong(TAG_JIANGSHEN_UNTIL) > now) {
            event.setStrength(0.0F);
        } else if (target.getPersistentData().getLong(TAG_POUNCE_UNTIL) > now) {
            event.setStrength(event.getStrength() * 0.50F);
        }
    }

    /**
     * Loot is suppressed for entities flagged no-loot and for every shadow copy.
     */
    public static boolean suppressDrops(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_NO_LOOT)
                || entity.getPersistentData().getBoolean(TAG_COPY);
    }

    /**
     * Priority list for mob abilities. Higher ranks are checked first, and within a rank the first
     * ready option whose distance, health or corpse condition holds starts and returns. At most
     * one ability begins per call, and cooldowns come from the literal values passed to startCast.
     */
    private static void chooseAbility(ServerLevel level, Mob undead, LivingEntity target, long now) {
        double distance = undead.distanceTo(target);
        int enemyCount = enemies(level, undead, 10.0).size();
        long combatTime = now - undead.getPersistentData().getLong(TAG_COMBAT_START);

        // Top-rank options. BLOOD_DROUGHT fires when below 75 percent health or on a 35 percent
        // roll. HANBA_DOMAIN needs two or more enemies within 10 blocks, or at least 100 ticks of
        // combat.
        if (UndeadControl.isAtLeastRank(undead, "旱魃")) {
            if (distance <= 12.0 && ready(undead, BLOOD_DROUGHT, now)
                    && (undead.getHealth() < undead.getMaxHealth() * 0.75F || undead.getRandom().nextFloat() < 0.35F)) {
                startCast(undead, BLOOD_DROUGHT, 8, target, now, 480L);
                return;
            }
            if (distance <= 30.0 && ready(undead, BA_FIRE_BURST, now)) {
                startCast(undead, BA_FIRE_BURST, 40, target, now, 900L);
                return;
            }
            if (UndeadControl.isDroughtDomainEnabled(undead) && ready(undead, HANBA_DOMAIN, now)
                    && (enemyCount >= 2 || combatTime >= 100L)) {
                startCast(undead, HANBA_DOMAIN, 60, target, now, 1800L);
                return;
            }
            if (ready(undead, ELEMENT_DOMAIN, now) && distance <= 30.0) {
                startCast(undead, ELEMENT_DOMAIN, 20, target, now, 1200L);
                return;
            }
        }
        // Bone options are ordered by urgency: reshape at or below 50 percent health, unity at or
        // below 72 percent with a corpse within 24 blocks, prison within 18 blocks, and immortal
        // bones at or below 70 percent.
        if (UndeadControl.isAtLeastRank(undead, "不化骨")) {
            if (undead.getHealth() <= undead.getMaxHealth() * 0.50F && ready(undead, BONE_RESHAPE, now)) {
                startCast(undead, BONE_RESHAPE, 50, target, now, 1200L);
                return;
            }
            if (undead.getHealth() <= undead.getMaxHealth() * 0.72F && ready(undead, BONE_UNITY, now)
                    && corpseCount(level, undead.position(), 24.0) > 0) {
                startCast(undead, BONE_UNITY, 32, target, now, 1400L);
                return;
            }
            if (distance <= 18.0 && ready(undead, BONE_PRISON, now)) {
                startCast(undead, BONE_PRISON, 24, target, now, 560L);
                return;
            }
            if (undead.getHealth() <= undead.getMaxHealth() * 0.70F && ready(undead, IMMORTAL_BONES, now)) {
                activateImmortalBones(level, undead, now);
                return;
            }
        }
        // LIFE_DRAIN needs a range of 4 to 14 blocks. EARTH_CORRUPTION waits for 140 ticks of
        // combat. Shadow copies are the fallback at or below 65 percent health.
        if (UndeadControl.isAtLeastRank(undead, "伏尸")) {
            if (distance >= 4.0 && distance <= 14.0 && ready(undead, LIFE_DRAIN, now)) {
                startCast(undead, LIFE_DRAIN, 60, target, now, 400L);
                return;
            }
            if (ready(undead, FUSHI_DOMAIN, now) && (enemyCount >= 2 || combatTime >= 100L)) {
                startCast(undead, FUSHI_DOMAIN, 40, target, now, 900L);
                return;
            }
            if (ready(undead, EARTH_CORRUPTION, now) && combatTime >= 140L) {
                startCast(undead, EARTH_CORRUPTION, 20, target, now, 1000L);
                return;
            }
            if (undead.getHealth() <= undead.getMaxHealth() * 0.65F && ready(undead, SHADOW_COPIES, now)) {
                castShadowCopies(level, undead, target, now);
                return;
            }
        }
        // MASS_DEVOUR needs health at or below 60 percent and at least one usable corpse within 16
        // blocks.
        if (UndeadControl.isAtLeastRank(undead, "游尸")
                && undead.getHealth() <= undead.getMaxHealth() * 0.60F
                && ready(undead, MASS_DEVOUR, now) && corpseCount(level, undead.position(), 16.0) > 0) {
            startCast(undead, MASS_DEVOUR, 40, target, now, 800L);
            return;
        }
        // SHADOW_ESCAPE triggers when the target is over 8 blocks away or three or more enemies
        // are within 10 blocks.
        if (UndeadControl.isAtLeastRank(undead, "飞僵")) {
            if (undead.getHealth() <= undead.getMaxHealth() * 0.60F && ready(undead, SUMMON, now)
                    && !undead.getPersistentData().getBoolean(TAG_NO_SUMMON)) {
                startCast(undead, SUMMON, 40, target, now, 700L);
                return;
            }
            if (distance <= 3.5 && ready(undead, FIRE_CLAWS, now)) {
                activateFireClaws(level, undead, now);
                return;
            }
            if (distance <= 5.0 && undead.getHealth() <= undead.getMaxHealth() * 0.70F && ready(undead, BONE_GROWTH, now)) {
                startCast(undead, BONE_GROWTH, 20, target, now, 480L);
                return;
            }
            if ((distance > 8.0 || enemyCount >= 3) && ready(undead, SHADOW_ESCAPE, now)) {
                castShadowEscape(level, undead, target, now);
                return;
            }
        }
        // CORRUPT_FIELD waits for 120 ticks of combat, is used within 6 blocks, and is not recast
        // while the mob's own field is still running.
        if (UndeadControl.isAtLeastRank(undead, "跳僵")) {
            if (undead.getHealth() <= undead.getMaxHealth() * 0.50F && ready(undead, DEVOUR_CORPSE, now)
                    && corpseCount(level, undead.position(), 8.0) > 0) {
                startCast(undead, DEVOUR_CORPSE, 30, target, now, 500L);
                return;
            }
            // CORRUPT_FIELD has no cooldown for mobs, so the running-domain check is what prevents
            // an immediate recast.
            if (combatTime >= 120L && distance <= 6.0 && ready(undead, CORRUPT_FIELD, now)
                    && undead.getPersistentData().getLong(domainKey(CORRUPT_FIELD, "until")) <= now) {
                startCast(undead, CORRUPT_FIELD, 20, target, now, 0L);
                return;
            }
        }
        // ROAR is held for crowds or for a target player who is preparing a spell. POUNCE is used
        // in the 5 to 9 block band.
        if (UndeadControl.isAtLeastRank(undead, "黑僵")) {
            boolean enemyCasting = target instanceof ServerPlayer player && CombatStateManager.isPreparingSpell(player);
            if (distance <= 6.0 && ready(undead, ROAR, now) && (enemyCount >= 2 || enemyCasting)) {
                startCast(undead, ROAR, 16, target, now, 260L);
                return;
            }
            if (distance >= 5.0 && distance <= 9.0 && ready(undead, POUNCE, now)) {
                startCast(undead, POUNCE, 7, target, now, 140L);
                return;
            }
        }
        // The lowest-rank fallback is BREATH at 2 to 5 blocks, and only with line of sight.
        if (UndeadControl.isAtLeastRank(undead, "白僵") && distance >= 2.0 && distance <= 5.0
                && undead.hasLineOfSight(target) && ready(undead, BREATH, now)) {
            startCast(undead, BREATH, 12, target, now, 160L);
        }
    }

    /**
     * Advances each timed effect the entity may own. Every domain is ticked, and tickDomain
     * returns at once for those not active.
     */
    private static void tickOngoing(ServerLevel level, LivingEntity entity, long now) {
        CompoundTag data = entity.getPersistentData();
        tickPounce(level, entity, now, data);
        tickHealingOverTime(level, entity, now, data);
        tickTimedBuffs(level, entity, now, data);
        tickDomain(level, entity, CORRUPT_FIELD, 5.0, now);
        tickDomain(level, entity, FUSHI_DOMAIN, 18.0, now);
        tickDomain(level, entity, EARTH_CORRUPTION, 20.0, now);
        tickDomain(level, entity, HANBA_DOMAIN, 40.0, now);
        tickDomain(level, entity, BLOOD_DROUGHT, 12.0, now);
        tickDomain(level, entity, ELEMENT_DOMAIN, 30.0, now);
    }

    /**
     * Channels the stored cast for one tick and returns true while the caster is busy. Invalid ids
     * or lost targets clear the cast and return false, so the normal AI resumes on the same tick.
     */
    private static boolean tickCast(ServerLevel level, LivingEntity caster, long now) {
        CompoundTag data = caster.getPersistentData();
        String cast = data.getString(TAG_CAST);
        if (cast.isBlank()) return false;
        // A stored id not in ABILITY_IDS is discarded instead of resolved.
        if (!ABILITY_IDS.contains(cast)) {
            clearCast(data);
            return false;
        }
        LivingEntity target = castTarget(level, data);
        // Target-bound casts end silently when the target dies, becomes allied or changes sides.
        // Their cooldown has already been spent in startCast.
        if (requiresLivingTarget(cast) && !validEnemy(caster, target)) {
            clearCast(data);
            return false;
        }
        if (LIFE_DRAIN.equals(cast)) {
            // LIFE_DRAIN breaks when line of sight is lost or when a dangerous hit landed within
            // the last 10 ticks.
            if (target == null || !caster.hasLineOfSight(target)
                    || data.getLong(TAG_LAST_MAJOR_STAGGER) > 0L && data.getLong(TAG_LAST_MAJOR_STAGGER) + 10L >= now) {
                clearCast(data);
                return false;
            }
            // Each pulse, 20 ticks apart, deals 350, heals 175 and applies a 30 percent healing
            // penalty for 100 ticks. The heal and penalty happen only if the hurt succeeded. The
            // 60-tick channel therefore pulses at most three times.
            if (now >= data.getLong(TAG_CAST_NEXT_PULSE)) {
                if (abilityDamage(caster, target, 350.0F)) {
                    heal(caster, 175.0F);
                    markPenalty(target, 0.30F, 0.0F, now + 100L);
                }
                drainStreamParticles(level, target, caster);
                data.putLong(TAG_CAST_NEXT_PULSE, now + 20L);
            }
        }
        // Corpse channels redraw their streams every 4 ticks, capped to the same nearest corpses
        // that resolveCast will consume.
        if ((DEVOUR_CORPSE.equals(cast) || MASS_DEVOUR.equals(cast) || BONE_UNITY.equals(cast))
                && caster.tickCount % 4 == 0) {
            // The radius is 8 for DEVOUR_CORPSE, 24 for BONE_UNITY and 16 for MASS_DEVOUR. These
            // match the radii used when the cast resolves.
            double radius = DEVOUR_CORPSE.equals(cast) ? 8.0 : BONE_UNITY.equals(cast) ? 24.0 : 16.0;
            List<CultivatorCorpseEntity> corpses = usableCorpses(level, caster.position(), radius);
            int limit = DEVOUR_CORPSE.equals(cast) ? corpses.size() : BONE_UNITY.equals(cast) ? 12 : 8;
            if (corpses.size() > limit) corpses = new ArrayList<>(corpses.subList(0, limit));
            UndeadAbilityVfx.corpseChannel(level, corpses, caster, BONE_UNITY.equals(cast));
        }
        // Freezing every channel tick stops pathing and horizontal drift for the whole cast.
        freeze(caster);
        castTelegraph(level, caster, target, cast, data.getLong(TAG_CAST_END) - now);
        // Still channelling until TAG_CAST_END; the remaining ticks go to the telegraph effect.
        if (now < data.getLong(TAG_CAST_END)) return true;

        // The cast is cleared before resolving, so the resolved effect sees an idle caster and any
        // cast it starts is not overwritten.
        clearCast(data);
        resolveCast(level, caster, target, cast, now);
        return true;
    }

    /**
     * Stores the channel, charges the cooldown at the start, and schedules the first LIFE_DRAIN
     * pulse 20 ticks out. Any previous target UUID is removed when no target is given.
     */
    private static void startCast(LivingEntity caster, String id, int duration, LivingEntity target,
                                  long now, long cooldown) {
        CompoundTag data = caster.getPersistentData();
        data.putString(TAG_CAST, id);
        data.putLong(TAG_CAST_END, now + duration);
        data.putLong(TAG_CAST_NEXT_PULSE, now + 20L);
        if (target != null) data.putUUID(TAG_CAST_TARGET, target.getUUID());
        else data.remove(TAG_CAST_TARGET);
        setCooldown(caster, id, now, cooldown);
        // Stopping navigation prevents the mob from walking out of its channel before freeze takes
        // over on the next tick.
        if (caster instanceof Mob mob) mob.getNavigation().stop();
    }

    private static void clearCast(CompoundTag data) {
        data.remove(TAG_CAST);
        data.remove(TAG_CAST_END);
        data.remove(TAG_CAST_TARGET);
        data.remove(TAG_CAST_NEXT_PULSE);
    }

    /**
     * Resolves the stored UUID in this level only. A target that has left or unloaded resolves to
     * null.
     */
    private static LivingEntity castTarget(ServerLevel level, CompoundTag data) {
        if (!data.hasUUID(TAG_CAST_TARGET)) return null;
        Entity entity = level.getEntity(data.getUUID(TAG_CAST_TARGET));
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * These casts are cancelled in tickCast if their target stops being a valid enemy.
     */
    private static boolean requiresLivingTarget(String cast) {
        return POUNCE.equals(cast) || LIFE_DRAIN.equals(cast)
                || BONE_PRISON.equals(cast) || BA_FIRE_BURST.equals(cast);
    }

    /**
     * Applies the finished channel. Any cast id without a case here does nothing.
     */
    private static void resolveCast(ServerLevel level, LivingEntity caster, LivingEntity target, String cast, long now) {
        switch (cast) {
            case BREATH -> castCorpseBreath(level, caster);
            case POUNCE -> beginPounce(level, caster, target, now);
            case ROAR -> castCorpseRoar(level, caster, 6.0, 45.0F, false, now);
            // Players get an open-ended field that follows them and toggles off on recast. Mobs
            // get a fixed 160-tick field at the spot where they cast.
            case CORRUPT_FIELD -> {
                abilityDamageArea(level, caster, caster.position(), 5.0, 60.0F, false);
                if (caster instanceof ServerPlayer) {
                    caster.getPersistentData().putBoolean(TAG_CORRUPT_FIELD_TOGGLE, true);
                    startDomain(caster, CORRUPT_FIELD, caster.position(), Long.MAX_VALUE);
                } else {
                    startDomain(caster, CORRUPT_FIELD, caster.position(), now + 160L);
                }
            }
            // Devour consumes every usable corpse within 8 blocks, while the many-corpse variants
            // cap the count.
            case DEVOUR_CORPSE -> consumeCorpsesInRadius(level, caster, now);
            case BONE_GROWTH -> activateBoneGrowth(level, caster, now);
            case SUMMON -> summonZombies(level, caster, target, now);
            case MASS_DEVOUR -> consumeManyCorpses(level, caster, 16.0, 8, 0.03F, now, false);
            case FUSHI_DOMAIN -> {
                abilityDamageArea(level, caster, caster.position(), 18.0, 1400.0F, false);
                startDomain(caster, FUSHI_DOMAIN, caster.position(), now + 240L);
                temporarilyCorruptTerrain(level, caster, caster.position(), 18, FUSHI_DOMAIN, 240);
            }
            case EARTH_CORRUPTION -> {
                startDomain(caster, EARTH_CORRUPTION, caster.position(), now + 300L);
                temporarilyCorruptTerrain(level, caster, caster.position(), 20, EARTH_CORRUPTION, 300);
            }
            case BONE_PRISON -> castBonePrison(level, caster, target, now);
            case BONE_RESHAPE -> castBoneReshape(level, caster);
            case BONE_UNITY -> consumeManyCorpses(level, caster, 24.0, 12, 0.04F, now, true);
            case HANBA_DOMAIN -> {
                if (UndeadControl.isDroughtDomainEnabled(caster)) {
                    // The drought domain opens with a 40-block burst of 10,000,000 damage before
                    // starting its 400-tick field. Both are skipped if the setting was turned off
                    // during the channel.
                    abilityDamageArea(level, caster, caster.position(), 40.0, 10_000_000.0F, false);
                    startDomain(caster, HANBA_DOMAIN, caster.position(), now + 400L);
                }
            }
            case BLOOD_DROUGHT -> startDomain(caster, BLOOD_DROUGHT, caster.position(), now + 120L);
            case ELEMENT_DOMAIN -> startDomain(caster, ELEMENT_DOMAIN, caster.position(), now + 300L);
            case BA_FIRE_BURST -> castBaFire(level, caster, target, now);
            default -> {}
        }
    }

    private static void castTelegraph(ServerLevel level, LivingEntity caster, LivingEntity target,
                                      String cast, long remaining) {
        UndeadAbilityVfx.castTelegraph(level, caster, target, cast, remaining);
    }

    /**
     * Deals magic damage on the attacker's behalf and returns whether hurt accepted it. Callers
     * use that result to decide whether follow-up effects apply. Invalid targets and non-positive
     * amounts return false without hurting.
     */
    private static boolean abilityDamage(LivingEntity attacker, LivingEntity target, float amount) {
        if (!validEnemy(attacker, target) || amount <= 0.0F) return false;
        CompoundTag data = attacker.getPersistentData();
        // The flag makes adjustOutgoingDamage return this amount unchanged. The finally block
        // clears it even if hurt throws, which keeps later melee hits from being treated as
        // ability damage.
        data.putBoolean(TAG_ABILITY_DAMAGE, true);
        try {
            return target.hurt(attacker.damageSources().indirectMagic(attacker, attacker), amount);
        } finally {
            data.remove(TAG_ABILITY_DAMAGE);
        }
    }

    /**
     * Hits every valid enemy in line of sight within 5 blocks and a 70-degree cone from just below
     * the eyes. Each hit deals 18 and applies SHIDU for 100 ticks.
     */
    private static void castCorpseBreath(ServerLevel level, LivingEntity caster) {
        Vec3 origin = caster.getEyePosition().add(0.0, -0.18, 0.0);
        Vec3 direction = caster.getLookAngle().normalize();
        for (LivingEntity target : coneTargets(level, caster, origin, direction, 5.0, 70.0)) {
            if (abilityDamage(caster, target, 18.0F)) {
                target.addEffect(new MobEffectInstance(ModEffects.SHIDU, 100, 0, false, true, true), caster);
                UndeadAbilityVfx.corpseBreathHit(level, target, caster);
            }
        }
        UndeadAbilityVfx.corpseBreath(level, caster);
    }

    /**
     * Launches the caster toward the target's eyes, with at least 0.28 upward speed so it leaves
     * the ground. tickPounce then steers the flight and applies the impact.
     */
    private static void beginPounce(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 toTarget = target.getEyePosition().subtract(caster.position()).normalize();
        caster.setDeltaMovement(toTarget.x * 1.15, Math.max(0.28, toTarget.y * 0.55 + 0.22), toTarget.z * 1.15);
        CombatFeedbackEvents.dashStarted(caster, toTarget, 0.5F, 16);
        caster.hurtMarked = true;
        CompoundTag data = caster.getPersistentData();
        // A player's pounce window scales with distance. At 7 blocks it is 7 / 0.7 + 6 = 16 ticks,
        // with a minimum of 10. Mobs always get 10.
        if (caster instanceof ServerPlayer) {
            double effectiveSpeed = 0.7;
            double duration = caster.distanceTo(target) / effectiveSpeed + 6.0;
            data.putLong(TAG_POUNCE_UNTIL, now + Math.max(10L, Mth.ceil(duration)));
        } else {
            data.putLong(TAG_POUNCE_UNTIL, now + 10L);
        }
        data.putUUID(TAG_POUNCE_TARGET, target.getUUID());
        data.putBoolean(TAG_POUNCE_HIT, false);
        UndeadAbilityVfx.pounceStart(level, caster);
    }

    /**
     * Damages and pushes enemies in a sphere, interrupts player spell preparation, and applies
     * JINGSHI or CORPSE_MIGHT plus a brief DAZE. Effects are skipped for targets the damage did
     * not land on.
     */
    private static void castCorpseRoar(ServerLevel level, LivingEntity caster, double radius, float damage,
                                       boolean mighty, long now) {
        for (LivingEntity target : enemies(level, caster, radius)) {
            if (!abilityDamage(caster, target, damage)) continue;
            Vec3 push = target.position().subtract(caster.position()).normalize();
            target.push(push.x * (mighty ? 1.0 : 0.65), 0.22, push.z * (mighty ? 1.0 : 0.65));
            target.hurtMarked = true;
            if (target instanceof ServerPlayer affected) CombatStateManager.interruptSpellPreparation(affected);
            target.addEffect(new MobEffectInstance(mighty ? ModEffects.CORPSE_MIGHT : ModEffects.JINGSHI,
                    mighty ? 100 : 60, 0, false, true, true), caster);
            target.addEffect(new MobEffectInstance(ModEffects.DAZE, mighty ? 12 : 8, 0, false, false, true), caster);
        }
        // A normal roar also points every undead mob within 20 blocks at the roaring mob's current
        // target, provided that target is a valid enemy for the ally.
        if (!mighty) {
            for (Mob ally : level.getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(20.0),
                    other -> other != caster && UndeadControl.hasUndeadPowers(other))) {
                LivingEntity enemy = caster instanceof Mob mob ? mob.getTarget() : null;
                if (validEnemy(ally, enemy)) ally.setTarget(enemy);
            }
        }
        UndeadAbilityVfx.roar(level, caster, radius, mighty);
    }

    /**
     * Teleports the caster, with a short invulnerability window, to a spot behind the target, or
     * 10 blocks ahead when there is no target. If no open spot is found, only a 20-tick retry
     * cooldown is set instead of the full 240.
     */
    private static void castShadowEscape(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        Vec3 from = caster.position();
        // "Behind" means two blocks opposite the target's look direction.
        Vec3 preferred = target == null ? caster.position().add(caster.getLookAngle().normalize().scale(10.0))
                : target.position().subtract(target.getLookAngle().scale(2.0));
        Vec3 to = findTeleportDestination(level, caster, preferred, 10.0);
        // findTeleportDestination returns the start position when nothing fits, which this
        // distance check detects.
        if (to.distanceToSqr(from) < 0.01) {
            setCooldown(caster, SHADOW_ESCAPE, now, 20L);
            return;
        }
        UndeadAbilityVfx.shadowTrail(level, from, to);
        caster.teleportTo(to.x, to.y, to.z);
        CombatFeedbackEvents.spatialTravel(caster, from, to, 0.65F);
        // Five ticks of zero damage cover the arrival. Removing slowness lets the escape also
        // break a slow.
        caster.getPersistentData().putLong(TAG_TRAVEL_INVULN_UNTIL, now + 5L);
        caster.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        setCooldown(caster, SHADOW_ESCAPE, now, 240L);
    }

    /**
     * Starts a 160-tick buff: a shield of 15 percent max health, plus 0.75 reach and minus 10
     * percent speed. The health cost and cleanup are charged later by tickTimedBuffs.
     */
    private static void activateBoneGrowth(ServerLevel level, LivingEntity caster, long now) {
        CompoundTag data = caster.getPersistentData();
        data.putLong(TAG_BONE_GROWTH_UNTIL, now + 160L);
        data.putBoolean(TAG_BONE_GROWTH_PAID, false);
        // The shield never starts below 1. For example, 200 max health gives a 30-point shield.
        float shield = Math.max(1.0F, caster.getMaxHealth() * 0.15F);
        data.putFloat(TAG_BONE_GROWTH_SHIELD, shield);
        data.putFloat(TAG_BONE_GROWTH_SHIELD_MAX, shield);
        syncBoneGrowthShield(caster);
        updateModifier(caster, Attributes.ENTITY_INTERACTION_RANGE, BONE_GROWTH_REACH_MODIFIER,
                0.75, AttributeModifier.Operation.ADD_VALUE);
        updateModifier(caster, Attributes.MOVEMENT_SPEED, BONE_GROWTH_SPEED_MODIFIER,
                -0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        UndeadAbilityVfx.boneGrowth(level, caster);
    }

    /**
     * Fire claws last 200 ticks and reset their own 340-tick cooldown, because this path bypasses
     * startCast.
     */
    private static void activateFireClaws(ServerLevel level, LivingEntity caster, long now) {
        caster.getPersistentData().putLong(TAG_FIRE_CLAWS_UNTIL, now + 200L);
        setCooldown(caster, FIRE_CLAWS, now, 340L);
        UndeadAbilityVfx.fireClaws(level, caster, true);
    }

    /**
     * Spawns three zombies 120 degrees apart at radius 2.2. The first two get the lower realm, and
     * the third is upgraded when grudge is at least 40,000 and a 30 percent roll succeeds. The
     * zombies drop no loot, cannot summon, and vanish after 600 ticks.
     */
    private static void summonZombies(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        boolean elite = UndeadControl.grudge(caster) >= 40_000L && caster.getRandom().nextFloat() < 0.30F;
        String[] realms = {"练气前期", "练气前期", elite ? "筑基后期" : "练气后期"};
        List<Zombie> summons = new ArrayList<>(realms.length);
        for (int i = 0; i < realms.length; i++) {
            // i = 0, 1, 2 gives angles 0, 2π/3 and 4π/3 around the caster.
            double angle = Math.PI * 2.0 * i / realms.length;
            Vec3 position = caster.position().add(Math.cos(angle) * 2.2, 0.0, Math.sin(angle) * 2.2);
            Zombie zombie = EntityType.ZOMBIE.create(level);
            if (zombie == null) continue;
            zombie.moveTo(position.x, position.y, position.z, caster.getYRot(), 0.0F);
            UndeadControl.initializeNpcSummon(zombie, caster, realms[i], target);
            zombie.getPersistentData().putBoolean(TAG_NO_LOOT, true);
            zombie.getPersistentData().putBoolean(TAG_NO_SUMMON, true);
            zombie.getPersistentData().putLong(TAG_SUMMON_EXPIRES, now + 600L);
            level.addFreshEntity(zombie);
            summons.add(zombie);
            UndeadAbilityVfx.summonSeal(level, position, i);
        }
        UndeadAbilityVfx.summonConnection(level, caster, summons);
    }

    /**
     * Consumes every usable corpse within 8 blocks for an immediate 15 percent heal, 2 percent per
     * second over time, and 120 ticks of speed and haste. With no corpse, nothing happens.
     */
    private static void consumeCorpsesInRadius(ServerLevel level, LivingEntity caster, long now) {
        List<CultivatorCorpseEntity> corpses = usableCorpses(level, caster.position(), 8.0);
        if (corpses.isEmpty()) return;
        corpseStreams(level, corpses, caster, false);
        for (CultivatorCorpseEntity corpse : corpses) corpse.discard();
        heal(caster, caster.getMaxHealth() * 0.15F);
        CompoundTag data = caster.getPersistentData();
        // With the end at +100 and the first pulse at +20, pulses land at +20, +40, +60 and +80.
        // That is four pulses, 8 percent of max health in total.
        data.putLong(TAG_HOT_UNTIL, now + 100L);
        data.putLong(TAG_HOT_NEXT, now + 20L);
        data.putFloat(TAG_HOT_AMOUNT, caster.getMaxHealth() * 0.02F);
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 0, false, false, true));
        caster.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 120, 0, false, false, true));
    }

    /**
     * Consumes the nearest corpses up to the limit and heals per corpse consumed. MASS_DEVOUR
     * heals up to 8 × 3 = 24 percent, and BONE_UNITY up to 12 × 4 = 48 percent. Bone unity also
     * grants 200 ticks of damage reduction.
     */
    private static void consumeManyCorpses(ServerLevel level, LivingEntity caster, double radius,
                                           int limit, float healRatioPerCorpse, long now, boolean bonePlate) {
        List<CultivatorCorpseEntity> corpses = usableCorpses(level, caster.position(), radius);
        if (corpses.size() > limit) corpses = new ArrayList<>(corpses.subList(0, limit));
        if (corpses.isEmpty()) return;
        corpseStreams(level, corpses, caster, bonePlate);
        int consumed = corpses.size();
        for (CultivatorCorpseEntity corpse : corpses) corpse.discard();
        heal(caster, caster.getMaxHealth() * healRatioPerCorpse * consumed);
        if (bonePlate) {
            CompoundTag data = caster.getPersistentData();
            data.putLong(TAG_BONE_UNITY_UNTIL, now + 200L);
            // Armor is 3 percent per corpse, capped at 0.36, which twelve corpses reach exactly.
            data.putFloat(TAG_BONE_UNITY_ARMOR, Math.min(0.36F, consumed * 0.03F));
        }
    }

    /**
     * Spawns up to three 1-health, AI-less zombie copies around the caster that follow it and
     * vanish when hit or after 160 ticks. Mobs within 18 blocks that were targeting the caster
     * switch to a random copy.
     */
    private static void castShadowCopies(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        setCooldown(caster, SHADOW_COPIES, now, 600L);
        List<Zombie> copies = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // The base angles are 120 degrees apart, with up to 0.35 radians of random rotation so
            // the ring is not always oriented the same way.
            double angle = Math.PI * 2.0 * i / 3.0 + caster.getRandom().nextDouble() * 0.35;
            double offsetX = Math.cos(angle) * 1.8;
            double offsetZ = Math.sin(angle) * 1.8;
            Vec3 position = caster.position().add(offsetX, 0.0, offsetZ);
            Zombie copy = EntityType.ZOMBIE.create(level);
            if (copy == null) continue;
            copy.moveTo(position.x, position.y, position.z, caster.getYRot(), caster.getXRot());
            UndeadControl.initializeNpcSummon(copy, caster, UndeadControl.levelFor(caster), target);
            copy.getPersistentData().putBoolean(TAG_COPY, true);
            copy.getPersistentData().putBoolean(TAG_NO_LOOT, true);
            copy.getPersistentData().putBoolean(TAG_NO_SUMMON, true);
            copy.getPersistentData().putLong(TAG_COPY_EXPIRES, now + 160L);
            copy.getPersistentData().putUUID(TAG_COPY_OWNER, caster.getUUID());
            copy.getPersistentData().putDouble(TAG_COPY_OFFSET_X, offsetX);
            copy.getPersistentData().putDouble(TAG_COPY_OFFSET_Z, offsetZ);
            // One health and no AI keep the copies purely decoy; adjustIncomingDamage discards
            // them on any hit anyway.
            copy.setHealth(1.0F);
            copy.setNoAi(true);
            level.addFreshEntity(copy);
            copies.add(copy);
            UndeadAbilityVfx.shadowCopy(level, position, copy.getBbHeight());
        }
        UndeadAbilityVfx.shadowCopy(level, caster.position(), caster.getBbHeight());
        // Retargeting happens only if at least one copy spawned, which keeps nextInt from being
        // called with zero.
        if (!copies.isEmpty()) {
            for (Mob enemy : level.getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(18.0),
                    mob -> mob.getTarget() == caster)) {
                enemy.setTarget(copies.get(enemy.getRandom().nextInt(copies.size())));
            }
        }
    }

    /**
     * Starts 120 ticks of damage deferral and resets the pending pool to zero, so earlier deferred
     * damage is not carried into this activation.
     */
    private static void activateImmortalBones(ServerLevel level, LivingEntity caster, long now) {
        CompoundTag data = caster.getPersistentData();
        data.putLong(TAG_IMMORTAL_BONES_UNTIL, now + 120L);
        data.putBoolean(TAG_IMMORTAL_BONES_VFX_ACTIVE, true);
        data.putFloat(TAG_BONE_DELAYED_DAMAGE, 0.0F);
        setCooldown(caster, IMMORTAL_BONES, now, 800L);
        UndeadAbilityVfx.immortalBones(level, caster);
    }

    /**
     * Hits every valid enemy within 5 blocks of the target's position for 500,000 and cages each
     * one there for 60 ticks. The cage centre is the target's position at resolve time, not each
     * victim's.
     */
    private static void castBonePrison(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 center = target.position();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(5.0), enemy -> validEnemy(caster, enemy))) {
            abilityDamage(caster, victim, 500_000.0F);
            CompoundTag data = victim.getPersistentData();
            data.putLong(TAG_CAGE_UNTIL, now + 60L);
            data.putDouble(TAG_CAGE_X, center.x);
            data.putDouble(TAG_CAGE_Y, center.y);
            data.putDouble(TAG_CAGE_Z, center.z);
        }
        UndeadAbilityVfx.bonePrison(level, center);
    }

    /**
     * Heals 35 percent of max health and strips slowness and weakness.
     */
    private static void castBoneReshape(ServerLevel level, LivingEntity caster) {
        heal(caster, caster.getMaxHealth() * 0.35F);
        caster.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        caster.removeEffect(MobEffects.WEAKNESS);
        UndeadAbilityVfx.boneReshape(level, caster);
    }

    /**
     * Enemies within 4 blocks of the target's position take 4,500,000, and those up to 12 blocks
     * away take 2,500,000. Successful hits add 120 ticks of BA_FIRE and a 50 percent healing
     * penalty.
     */
    private static void castBaFire(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 center = target.position();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(12.0), enemy -> validEnemy(caster, enemy))) {
            double distance = victim.position().distanceTo(center);
            float damage = distance <= 4.0 ? 4_500_000.0F : 2_500_000.0F;
            if (abilityDamage(caster, victim, damage)) {
                victim.addEffect(new MobEffectInstance(ModEffects.BA_FIRE, 120, 0, false, true, true), caster);
                markPenalty(victim, 0.50F, 0.0F, now + 120L);
            }
        }
        UndeadAbilityVfx.baFire(level, center, 12.0);
    }

    /**
     * Advances a pounce. It clears state once the window passes, draws the trail, re-aims the
     * caster at the target each tick until contact, and applies the hit once.
     */
    private static void tickPounce(ServerLevel level, LivingEntity caster, long now, CompoundTag data) {
        long until = data.getLong(TAG_POUNCE_UNTIL);
        if (until <= 0L) return;
        // The window end is inclusive, so state is removed only on the first tick after it.
        if (now > until) {
            data.remove(TAG_POUNCE_UNTIL);
            data.remove(TAG_POUNCE_TARGET);
            data.remove(TAG_POUNCE_HIT);
            return;
        }
        UndeadAbilityVfx.pounceTrail(level, caster);

        // After the hit, or without a valid target, the caster keeps its momentum and only the
        // trail continues.
        if (!data.hasUUID(TAG_POUNCE_TARGET) || data.getBoolean(TAG_POUNCE_HIT)) return;
        Entity raw = level.getEntity(data.getUUID(TAG_POUNCE_TARGET));
        if (!(raw instanceof LivingEntity target) || !validEnemy(caster, target)) return;
        // Steering keeps horizontal speed at 1.15 toward the target's eyes but never lowers the
        // current upward speed, so the arc is not cut short.
        Vec3 toward = target.getEyePosition().subtract(caster.getEyePosition());
        if (toward.lengthSqr() > 0.01) {
            Vec3 direction = toward.normalize();
            Vec3 velocity = caster.getDeltaMovement();
            caster.setDeltaMovement(direction.x * 1.15, Math.max(velocity.y, direction.y * 0.45), direction.z * 1.15);
            caster.hurtMarked = true;
        }
        // Contact counts when the caster's box, grown by 0.55, touches the target, or when they
        // are within 1.55 blocks. The hit flag is set first, so a failed hurt is still not
        // retried.
        if (caster.getBoundingBox().inflate(0.55).intersects(target.getBoundingBox())
                || caster.distanceTo(target) <= 1.55) {
            data.putBoolean(TAG_POUNCE_HIT, true);
            if (abilityDamage(caster, target, 45.0F)) {
                Vec3 kick = target.position().subtract(caster.position()).normalize();
                target.push(kick.x * 0.72, 0.28, kick.z * 0.72);
                target.addEffect(new MobEffectInstance(ModEffects.DAZE, 8, 0, false, false, true), caster);
                target.hurtMarked = true;
            }
            UndeadAbilityVfx.pounceImpact(level, target.position());
        }
    }

    /** A living-corpse player is healed only through its undead abilities. */
    private static void heal(LivingEntity entity, float amount) {
        if (entity instanceof ServerPlayer player) CultivationAccessoryItem.healLivingCorpseFromUndeadAbility(player, amount);
        else entity.heal(amount);
    }

    /**
     * Runs one pulse per 20 ticks while the window is open. The amount was fixed when the heal
     * over time was granted.
     */
    private static void tickHealingOverTime(ServerLevel level, LivingEntity entity, long now, CompoundTag data) {
        if (data.getLong(TAG_HOT_UNTIL) <= now || now < data.getLong(TAG_HOT_NEXT)) return;
        heal(entity, data.getFloat(TAG_HOT_AMOUNT));
        data.putLong(TAG_HOT_NEXT, now + 20L);
        UndeadAbilityVfx.healingPulse(level, entity);
    }

    /**
     * Keeps bone growth modifiers applied during the buff and charges its end cost once. It also
     * plays fire claw and immortal bones effects and turns finished immortal bones into scheduled
     * delayed damage.
     */
    private static void tickTimedBuffs(ServerLevel level, LivingEntity entity, long now, CompoundTag data) {
        long boneGrowthUntil = data.getLong(TAG_BONE_GROWTH_UNTIL);
        // The modifiers are reapplied every tick. updateModifier leaves them alone when unchanged,
        // and because they are transient, this also restores them if they were lost.
        if (boneGrowthUntil > now) {
            updateModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, BONE_GROWTH_REACH_MODIFIER,
                    0.75, AttributeModifier.Operation.ADD_VALUE);
            updateModifier(entity, Attributes.MOVEMENT_SPEED, BONE_GROWTH_SPEED_MODIFIER,
                    -0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            if (entity.tickCount % 4 == 0) {
                level.sendParticles(BONE_WHITE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                        entity.getZ(), 5, 0.38, 0.55, 0.38, 0.01);
            }
        } else if (boneGrowthUntil > 0L && !data.getBoolean(TAG_BONE_GROWTH_PAID)) {
            // PAID guards the end branch, so the cost and cleanup run once per activation until
            // activateBoneGrowth resets it.
            data.putBoolean(TAG_BONE_GROWTH_PAID, true);
            data.remove(TAG_BONE_GROWTH_SHIELD);
            data.remove(TAG_BONE_GROWTH_SHIELD_MAX);
            syncBoneGrowthShield(entity);
            updateModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, BONE_GROWTH_REACH_MODIFIER,
                    0.0, AttributeModifier.Operation.ADD_VALUE);
            updateModifier(entity, Attributes.MOVEMENT_SPEED, BONE_GROWTH_SPEED_MODIFIER,
                    0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // The end cost is 5 percent of max health and cannot drop health below 1. For example,
            // 200 max and 50 current leaves 40.
            entity.setHealth(Math.max(1.0F, entity.getHealth() - entity.getMaxHealth() * 0.05F));
            UndeadAbilityVfx.boneGrowthEnd(level, entity);
        }
        // Resync the remaining shield for players once per second.
        if (boneGrowthUntil > now && entity instanceof ServerPlayer && entity.tickCount % 20 == 0) {
            syncBoneGrowthShield(entity);
        }
        if (data.getLong(TAG_FIRE_CLAWS_UNTIL) > now && entity.tickCount % 3 == 0) {
            UndeadAbilityVfx.fireClaws(level, entity, false);
        }
        // When immortal bones ends, its end effect plays once, and any pending damage is spread
        // over the next 160 ticks unless a payout is already running. The UNTIL key is then
        // removed so this branch does not run again.
        long immortalBonesUntil = data.getLong(TAG_IMMORTAL_BONES_UNTIL);
        if (immortalBonesUntil > now && entity.tickCount % 4 == 0) {
            level.sendParticles(BONE_WHITE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.52,
                    entity.getZ(), 8, 0.35, 0.65, 0.35, 0.005);
        } else if (immortalBonesUntil > 0L && immortalBonesUntil <= now) {
            if (data.getBoolean(TAG_IMMORTAL_BONES_VFX_ACTIVE)) {
                data.remove(TAG_IMMORTAL_BONES_VFX_ACTIVE);
                UndeadAbilityVfx.immortalBonesEnd(level, entity);
            }
            // A payout already in progress keeps its schedule, and new damage simply joins the
            // pool it is paying out.
            if (data.getFloat(TAG_BONE_DELAYED_DAMAGE) > 0.0F
                    && data.getLong(TAG_BONE_DELAYED_UNTIL) <= now) {
                data.putLong(TAG_BONE_DELAYED_UNTIL, now + 160L);
                data.putLong(TAG_BONE_DELAYED_NEXT, now + 20L);
            }
            data.remove(TAG_IMMORTAL_BONES_UNTIL);
        }
    }

    /**
     * Records the domain's end time and centre. The next pulse is set to the current time, so
     * damage and buffs apply on the first tickDomain after the start.
     */
    private static void startDomain(LivingEntity caster, String domain, Vec3 center, long until) {
        CompoundTag data = caster.getPersistentData();
        data.putLong(domainKey(domain, "until"), until);
        data.putDouble(domainKey(domain, "x"), center.x);
        data.putDouble(domainKey(domain, "y"), center.y);
        data.putDouble(domainKey(domain, "z"), center.z);
        data.putLong(domainKey(domain, "next"), caster.level().getGameTime());
    }

    /**
     * Removes all five keys of a domain, which makes tickDomain treat it as inactive.
     */
    private static void stopDomain(LivingEntity caster, String domain) {
        CompoundTag data = caster.getPersistentData();
        data.remove(domainKey(domain, "until"));
        data.remove(domainKey(domain, "x"));
        data.remove(domainKey(domain, "y"));
        data.remove(domainKey(domain, "z"));
        data.remove(domainKey(domain, "next"));
    }

    /**
     * Produces keys such as TAG_PREFIX + "domain.fudi_shiyu.until", giving each domain its own key
     * set.
     */
    private static String domainKey(String prefix, String suffix) {
        return TAG_PREFIX + "domain." + prefix + "." + suffix;
    }

    /**
     * Runs an active domain. It draws particles, and every 20 ticks it applies friendly effects to
     * the caster and any undead, and hostile effects to valid enemies, within a sphere of the
     * given radius around the stored centre.
     */
    private static void tickDomain(ServerLevel level, LivingEntity caster, String domain,
                                   double radius, long now) {
        CompoundTag casterData = caster.getPersistentData();
        long until = casterData.getLong(domainKey(domain, "until"));
        if (until <= now) return;
        // The drought domain stops as soon as the setting is disabled, even partway through.
        if (HANBA_DOMAIN.equals(domain) && !UndeadControl.isDroughtDomainEnabled(caster)) {
            stopDomain(caster, domain);
            return;
        }
        Vec3 center;
        // A player's field follows the player and updates its stored centre each tick. It stops
        // when the toggle is gone or the player can no longer use the ability, for example after
        // losing grudge or living-corpse status.
        if (CORRUPT_FIELD.equals(domain) && caster instanceof ServerPlayer player) {
            if (!casterData.getBoolean(TAG_CORRUPT_FIELD_TOGGLE)
                    || !canPlayerUseAbility(player, CORRUPT_FIELD)) {
                casterData.remove(TAG_CORRUPT_FIELD_TOGGLE);
                stopDomain(caster, domain);
                return;
            }
            center = caster.position();
            casterData.putDouble(domainKey(domain, "x"), center.x);
            casterData.putDouble(domainKey(domain, "y"), center.y);
            casterData.putDouble(domainKey(domain, "z"), center.z);
        } else {
            center = new Vec3(casterData.getDouble(domainKey(domain, "x")),
                    casterData.getDouble(domainKey(domain, "y")),
                    casterData.getDouble(domainKey(domain, "z")));
        }
        // Particles are drawn every 5 ticks, offset by entity id so that several domains do not
        // all draw on the same tick.
        if ((caster.tickCount + caster.getId()) % 5 == 0) {
            domainParticles(level, domain, center, radius, caster.getRandom());
        }
        // Effects pulse once per 20 ticks. "next" gates this independently of the particle
        // cadence.
        if (now < casterData.getLong(domainKey(domain, "next"))) return;
        casterData.putLong(domainKey(domain, "next"), now + 20L);
        // The drought pulse also calls the drought helper on the surrounding area at the domain's
        // integer radius.
        if (HANBA_DOMAIN.equals(domain)) {
            UndeadControl.dryDroughtDomainPulse(level, center, (int) radius, now, caster);
        }

        // The box query is narrowed to a true sphere by the squared-distance check.
        List<LivingEntity> affected = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                entity -> entity.isAlive() && entity.position().distanceToSqr(center) <= radius * radius);
        // The caster and every entity with undead powers count as friends here, including undead
        // with other owners. Anything else must pass validEnemy to be harmed.
        for (LivingEntity target : affected) {
            if (target == caster || UndeadControl.hasUndeadPowers(target)) {
                applyFriendlyDomain(domain, target, now);
            } else if (validEnemy(caster, target)) {
                applyHostileDomain(level, domain, caster, target, now);
            }
        }
    }

    /**
     * Swaps natural ground in a disc for domain blocks for a limited time, when undead domain
     * block changes are enabled. Each column contributes at most one block, and all swaps go to
     * TemporaryTerrainEntity, which replaces and later restores them.
     */
    private static void temporarilyCorruptTerrain(ServerLevel level, LivingEntity caster, Vec3 center,
                                                  int radius, String domain, int ticks) {
        if (!BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.UNDEAD_DOMAINS)) return;
        Map<BlockPos, BlockState> changes = new LinkedHashMap<>();
        int centerX = Mth.floor(center.x);
        int centerY = Mth.floor(center.y);
        int centerZ = Mth.floor(center.z);
        int radiusSqr = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radiusSqr) continue;
                int worldX = centerX + x;
                int worldZ = centerZ + z;
                // Scans from 3 above to 12 below the centre height and stops at the first natural
                // surface block with a replaceable block above it, so only the exposed top layer
                // changes.
                for (int y = centerY + 3; y >= centerY - 12; y--) {
                    cursor.set(worldX, y, worldZ);
                    BlockState surface = level.getBlockState(cursor);
                    if (!isNaturalDomainSurface(surface)
                            || !level.getBlockState(cursor.above()).canBeReplaced()) continue;
                    // Mixes the column coordinates into a value from 0 to 6, so the block pattern
                    // is fixed for a given column. For FUSHI_DOMAIN, 0 gives sculk, 1 to 2 soul
                    // sand, and 3 to 6 soul soil. For other domains, 0 to 1 gives sculk, 2 to 3
                    // mud, and 4 to 6 rooted dirt.
                    int variation = Math.floorMod(worldX * 73_428_767 ^ worldZ * 91_293_121, 7);
                    BlockState replacement = FUSHI_DOMAIN.equals(domain)
                            ? variation == 0 ? Blocks.SCULK.defaultBlockState()
                            : variation <= 2 ? Blocks.SOUL_SAND.defaultBlockState()
                            : Blocks.SOUL_SOIL.defaultBlockState()
                            : variation <= 1 ? Blocks.SCULK.defaultBlockState()
                            : variation <= 3 ? Blocks.MUD.defaultBlockState()
                            : Blocks.ROOTED_DIRT.defaultBlockState();
                    // The position is copied because the mutable cursor is reused for every probe.
                    // LinkedHashMap keeps the scan order for replacement.
                    changes.put(cursor.immutable(), replacement);
                    break;
                }
            }
        }
        // Runs the replacement under the undead-domain category with the caster as source, so
        // block-breaking rules can attribute the change.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.UNDEAD_DOMAINS, caster,
                () -> TemporaryTerrainEntity.replaceAndRestore(level, changes, ticks));
    }

    /**
     * Only dirt-like, overworld stone, sand and a few listed natural blocks are treated as ground
     * that may be corrupted.
     */
    private static boolean isNaturalDomainSurface(BlockState state) {
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MUD)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.SNOW_BLOCK);
    }

    /**
     * Per-pulse ally effects. Each buff lasts 30 ticks and is renewed every 20 ticks, so it stays
     * on while the target is in range. FUSHI_DOMAIN also cuts 3 ticks off each running cooldown
     * per pulse.
     */
    private static void applyFriendlyDomain(String domain, LivingEntity target, long now) {
        CompoundTag data = target.getPersistentData();
        switch (domain) {
            case CORRUPT_FIELD -> {
                heal(target, 20.0F);
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 30, 0, false, false, false));
            }
            case FUSHI_DOMAIN -> {
                heal(target, 100.0F);
                data.putLong(TAG_DOMAIN_DAMAGE_UNTIL, now + 30L);
                data.putFloat(TAG_DOMAIN_DAMAGE_MULTIPLIER, 1.20F);
                accelerateCooldowns(target, 3L, now);
            }
            case EARTH_CORRUPTION -> {
                heal(target, 100.0F);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 0, false, false, false));
                data.putLong(TAG_DOMAIN_DAMAGE_UNTIL, now + 30L);
                data.putFloat(TAG_DOMAIN_DAMAGE_MULTIPLIER, 1.25F);
            }
            default -> {}
        }
        if (target.level() instanceof ServerLevel level) {
            UndeadAbilityVfx.domainAllyPulse(level, target);
        }
    }

    /**
     * Per-pulse enemy effects. Damage goes through abilityDamage, and penalties last 30 ticks, so
     * they lapse shortly after leaving the domain. Fire-element cultivators take 350,000 instead
     * of 500,000 in the drought domain. The element domain drains 2 percent of maximum qi from
     * water or ice users.
     */
    private static void applyHostileDomain(ServerLevel level, String domain, LivingEntity caster,
                                           LivingEntity target, long now) {
        switch (domain) {
            case CORRUPT_FIELD -> {
                abilityDamage(caster, target, 12.0F);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, false, true),
                        caster);
                markPenalty(target, 0.25F, 0.20F, now + 30L);
            }
            case FUSHI_DOMAIN -> {
                abilityDamage(caster, target, 120.0F);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, false, true),
                        caster);
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 35, 0, false, false, true), caster);
                markPenalty(target, 0.40F, 0.35F, now + 30L);
            }
            case EARTH_CORRUPTION -> {
                markPenalty(target, 0.30F, 0.25F, now + 30L);
                level.sendParticles(CORPSE_GREEN, target.getX(), target.getY() + 0.15, target.getZ(),
                        7, 0.35, 0.08, 0.35, 0.01);
            }
            case HANBA_DOMAIN -> {
                float damage = usesMethodElement(target, "火") ? 350_000.0F : 500_000.0F;
                abilityDamage(caster, target, damage);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, false, true),
                        caster);
                target.removeEffect(ModEffects.DAMP);
                target.removeEffect(ModEffects.FROZEN);
                markPenalty(target, 0.50F, 0.0F, now + 30L);
            }
            case BLOOD_DROUGHT -> {
                abilityDamage(caster, target, 500_000.0F);
                target.removeEffect(ModEffects.DAMP);
                drainQi(target, 0.05F, false);
                markPenalty(target, 0.60F, 0.0F, now + 30L);
            }
            case ELEMENT_DOMAIN -> {
                target.getPersistentData().putLong(TAG_ELEMENT_DOMAIN_UNTIL, now + 30L);
                markPenalty(target, 0.30F, 0.0F, now + 30L);
                if (usesMethodElement(target, "水") || usesMethodElement(target, "冰")) {
                    drainQi(target, 0.02F, true);
                }
            }
            default -> {}
        }
        UndeadAbilityVfx.domainVictim(level, domain, target);
    }

    private static void domainParticles(ServerLevel level, String domain, Vec3 center,
                                        double radius, RandomSource random) {
        UndeadAbilityVfx.domain(level, domain, center, radius);
    }

    /**
     * Shortens each running ability cooldown by the given ticks without pushing it before now.
     * Expired cooldowns are left alone. For example, 10 ticks remaining drops to 7.
     */
    private static void accelerateCooldowns(LivingEntity entity, long ticks, long now) {
        CompoundTag data = entity.getPersistentData();
        for (String id : ABILITY_IDS) {
            String key = TAG_PREFIX + "cooldown." + id;
            long until = data.getLong(key);
            if (until > now) data.putLong(key, Math.max(now, until - ticks));
        }
    }

    /**
     * Merges a new penalty with the existing one. The strength becomes the larger of the active
     * value and the new value, and the expiry becomes the later of the two. A value from an
     * expired penalty is ignored, and a zero penalty leaves its key untouched.
     */
    private static void markPenalty(LivingEntity target, float healingPenalty, float qiPenalty, long until) {
        CompoundTag data = target.getPersistentData();
        long now = target.level().getGameTime();
        if (healingPenalty > 0.0F) {
            float current = data.getLong(TAG_HEAL_PENALTY_UNTIL) > now
                    ? data.getFloat(TAG_HEAL_PENALTY) : 0.0F;
            data.putFloat(TAG_HEAL_PENALTY, Math.max(current, healingPenalty));
            data.putLong(TAG_HEAL_PENALTY_UNTIL, Math.max(data.getLong(TAG_HEAL_PENALTY_UNTIL), until));
        }
        if (qiPenalty > 0.0F) {
            float current = data.getLong(TAG_QI_PENALTY_UNTIL) > now
                    ? data.getFloat(TAG_QI_PENALTY) : 0.0F;
            data.putFloat(TAG_QI_PENALTY, Math.max(current, qiPenalty));
            data.putLong(TAG_QI_PENALTY_UNTIL, Math.max(data.getLong(TAG_QI_PENALTY_UNTIL), until));
        }
    }

    /**
     * Removes a fraction of current qi, or of maximum qi when maxQi is true. Player capacity is
     * the level's base maximum plus bonus. Cultivation NPCs go through NpcProfile, and other
     * entities are unaffected.
     */
    private static void drainQi(LivingEntity target, float ratio, boolean maxQi) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int capacity = Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            int amount = Math.max(0, Mth.floor((maxQi ? capacity : data.qi()) * ratio));
            ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - amount)));
        } else if (target instanceof PathfinderMob mob && target instanceof CultivationNpc npc) {
            String npcType = npc.npcArchetype();
            int capacity = maxQi ? NpcProfile.maxQi(mob, npcType) : NpcProfile.qi(mob, npcType);
            NpcProfile.drainQi(mob, npcType, Math.max(0, Mth.floor(capacity * ratio)));
        }
    }

    /**
     * Looks up the entity's active cultivation method and tests whether its comma-separated
     * element list contains the element after trimming. Entities without a known method, or with
     * no elements, return false.
     */
    private static boolean usesMethodElement(LivingEntity entity, String element) {
        String methodId = "";
        if (entity instanceof ServerPlayer player) {
            methodId = ModAttachments.getData(player).activeCultivationMethod();
        } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            methodId = NpcProfile.methodId(mob, npc.npcArchetype());
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null || method.element() == null) return false;
        for (String candidate : method.element().split(",")) {
            if (element.equals(candidate.trim())) return true;
        }
        return false;
    }

    private static int realmIndex(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            return CultivationLevels.getRealmIndex(NpcProfile.realm(mob, npc.npcArchetype()));
        }
        if (UndeadControl.hasUndeadPowers(entity)) {
            return CultivationLevels.getRealmIndex(UndeadControl.levelFor(entity));
        }
        return 0;
    }

    /**
     * Valid enemies within a true sphere around the caster's position. The box query alone would
     * include corners.
     */
    private static List<LivingEntity> enemies(ServerLevel level, LivingEntity caster, double radius) {
        return level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius),
                target -> validEnemy(caster, target)
                        && caster.position().distanceToSqr(target.position()) <= radius * radius);
    }

    /**
     * The cone test compares the cosine of the angle to the eyes with the cosine of half the cone
     * width; 70 degrees gives cos 35°, about 0.82. Targets almost exactly at the origin are
     * excluded so normalize is never applied to a zero vector.
     */
    private static List<LivingEntity> coneTargets(ServerLevel level, LivingEntity caster, Vec3 origin,
                                                  Vec3 direction, double range, double degrees) {
        double required = Math.cos(Math.toRadians(degrees * 0.5));
        return level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(range),
                target -> {
                    if (!validEnemy(caster, target) || !caster.hasLineOfSight(target)) return false;
                    Vec3 toTarget = target.getEyePosition().subtract(origin);
                    return toTarget.lengthSqr() <= range * range
                            && toTarget.lengthSqr() > 1.0E-3
                            && toTarget.normalize().dot(direction) >= required;
                });
    }

    /**
     * Damages living entities in a sphere around a centre, never the caster. With includeUndead
     * false, only valid enemies are hit.
     */
    private static void abilityDamageArea(ServerLevel level, LivingEntity caster, Vec3 center,
                                          double radius, float amount, boolean includeUndead) {
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                entity -> entity.isAlive()
                        && entity != caster
                        && entity.position().distanceToSqr(center) <= radius * radius
                        && (includeUndead || validEnemy(caster, entity)))) {
            abilityDamage(caster, target, amount);
        }
    }

    /**
     * Returns living, unraised corpses within the sphere, sorted nearest first. This ordering is
     * why callers can take the first N to consume the closest corpses.
     */
    private static List<CultivatorCorpseEntity> usableCorpses(ServerLevel level, Vec3 center, double radius) {
        List<CultivatorCorpseEntity> corpses = level.getEntitiesOfClass(CultivatorCorpseEntity.class,
                new AABB(center, center).inflate(radius),
                corpse -> corpse.isAlive() && !corpse.isRaised()
                        && corpse.position().distanceToSqr(center) <= radius * radius);
        corpses.sort(Comparator.comparingDouble(corpse -> corpse.position().distanceToSqr(center)));
        return corpses;
    }

    private static int corpseCount(ServerLevel level, Vec3 center, double radius) {
        return usableCorpses(level, center, radius).size();
    }

    private static void corpseStreams(ServerLevel level, List<CultivatorCorpseEntity> corpses,
                                      LivingEntity caster, boolean bonePlate) {
        UndeadAbilityVfx.corpseStreams(level, corpses, caster, bonePlate);
    }

    private static void drainStreamParticles(ServerLevel level, LivingEntity source, LivingEntity caster) {
        UndeadAbilityVfx.drainStream(level, source, caster);
    }

    /**
     * Tries the preferred point first, then twelve points around the start. Each point is checked
     * at five heights from 2 above to 2 below, and the first spot with two air blocks over solid
     * ground, an allowed path and no collision is returned. If none qualifies, the start position
     * is returned.
     */
    private static Vec3 findTeleportDestination(ServerLevel level, LivingEntity caster,
                                                Vec3 preferred, double horizontalRange) {
        Vec3 start = caster.position();
        List<Vec3> candidates = new ArrayList<>();
        candidates.add(preferred);
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0;
            // The distance cycles through 45, 65 and 85 percent of the range; with range 10 that
            // is 4.5, 6.5 and 8.5 blocks.
            double distance = horizontalRange * (0.45 + (i % 3) * 0.20);
            candidates.add(start.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance));
        }
        for (Vec3 candidate : candidates) {
            BlockPos ground = BlockPos.containing(candidate);
            for (int y = 2; y >= -2; y--) {
                BlockPos feet = ground.offset(0, y, 0);
                Vec3 destination = Vec3.atBottomCenterOf(feet);
                // A spot needs air at the feet and head and a non-air block below, so the caster
                // never lands mid-air or inside blocks.
                if (!level.getBlockState(feet).isAir()
                        || !level.getBlockState(feet.above()).isAir()
                        || level.getBlockState(feet.below()).isAir()
                        || !shadowPathAllowed(level, start, destination)) continue;
                // The final check moves the caster's real bounding box to the spot, which catches
                // tall or wide entities that the two-block test misses.
                if (level.noCollision(caster, caster.getBoundingBox().move(
                        destination.subtract(caster.position())))) {
                    return destination;
                }
            }
        }
        // Returning the start signals failure; castShadowEscape checks for this by distance.
        return start;
    }

    /**
     * Samples the straight line at five probes per block. The path is allowed if at most one
     * distinct block column blocks feet or body height, so a one-block-thick wall can be passed
     * but two separate obstructions cannot. A move of 10 blocks uses 49 interior probes.
     */
    private static boolean shadowPathAllowed(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        int steps = Math.max(1, Mth.ceil(delta.length() * 5.0));
        int coarseObstructionColumns = 0;
        int lastBlockingX = Integer.MIN_VALUE;
        int lastBlockingZ = Integer.MIN_VALUE;
        for (int i = 1; i < steps; i++) {
            Vec3 probe = start.add(delta.scale(i / (double) steps));
            BlockPos feet = BlockPos.containing(probe.x, probe.y + 0.1, probe.z);
            boolean feetBlocked = !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty();
            boolean bodyBlocked = !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
            if ((feetBlocked || bodyBlocked)
                    && (feet.getX() != lastBlockingX || feet.getZ() != lastBlockingZ)) {
                lastBlockingX = feet.getX();
                lastBlockingZ = feet.getZ();
                coarseObstructionColumns++;
                if (coarseObstructionColumns > 1) return false;
            }
        }
        return true;
    }

    private static void shadowTrail(ServerLevel level, Vec3 from, Vec3 to) {
        UndeadAbilityVfx.shadowTrail(level, from, to);
    }

    private static void sphereBurst(ServerLevel level, Vec3 center, double radius,
                                    ParticleOptions options, int points) {
        for (int i = 0; i < points; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / points;
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = Math.PI * (3.0 - Math.sqrt(5.0)) * i;
            level.sendParticles(options,
                    center.x + Math.cos(angle) * ring * radius,
                    center.y + y * radius,
                    center.z + Math.sin(angle) * ring * radius,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Keeps a caged entity within the cage. Beyond 4.35 blocks horizontally, it is teleported back
     * to 4.25 from the centre and kept no lower than the cage floor. Its horizontal speed is cut
     * to a quarter each tick. The ring is redrawn every 5 ticks.
     */
    private static void enforceBoneCage(ServerLevel level, LivingEntity target, CompoundTag data) {
        Vec3 center = new Vec3(data.getDouble(TAG_CAGE_X), data.getDouble(TAG_CAGE_Y), data.getDouble(TAG_CAGE_Z));
        Vec3 offset = target.position().subtract(center);
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        if (horizontal > 4.35) {
            Vec3 inward = new Vec3(offset.x, 0.0, offset.z).normalize().scale(4.25);
            target.teleportTo(center.x + inward.x, Math.max(center.y, target.getY()), center.z + inward.z);
        }
        Vec3 movement = target.getDeltaMovement();
        target.setDeltaMovement(movement.x * 0.25, movement.y, movement.z * 0.25);
        if (target.tickCount % 5 == 0) {
            ring(level, center.add(0.0, 0.15, 0.0), BONE_WHITE, 4.7, 18, 0.0);
        }
    }

    /**
     * Keeps a copy harmless and beside its owner. It expires on time, has zero attack and no AI,
     * and moves to the owner's position plus its fixed offset when that spot is free. It copies
     * the owner's facing and never moves by itself.
     */
    private static void tickCopy(ServerLevel level, LivingEntity copy, long now) {
        if (now >= copy.getPersistentData().getLong(TAG_COPY_EXPIRES)) {
            ashDisappear(level, copy);
            copy.discard();
            return;
        }
        AttributeInstance attack = copy.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(0.0);
        if (copy instanceof Mob mob) mob.setNoAi(true);

        CompoundTag data = copy.getPersistentData();
        if (data.hasUUID(TAG_COPY_OWNER)) {
            Entity ownerEntity = level.getEntity(data.getUUID(TAG_COPY_OWNER));
            if (ownerEntity instanceof LivingEntity owner && owner.isAlive()) {
                Vec3 followPosition = owner.position().add(
                        data.getDouble(TAG_COPY_OFFSET_X), 0.0, data.getDouble(TAG_COPY_OFFSET_Z));
                AABB movedBounds = copy.getBoundingBox().move(followPosition.subtract(copy.position()));
                // If the follow spot collides, the copy stays put for that tick, but it still
                // turns to match the owner.
                if (level.noCollision(copy, movedBounds)) {
                    copy.teleportTo(followPosition.x, followPosition.y, followPosition.z);
                }
                copy.setYRot(owner.getYRot());
                copy.setXRot(owner.getXRot());
                copy.setYBodyRot(owner.yBodyRot);
                copy.setYHeadRot(owner.yHeadRot);
            }
        }
        copy.setDeltaMovement(Vec3.ZERO);
        if (copy.tickCount % 4 == 0) {
            level.sendParticles(CORPSE_BLACK, copy.getX(), copy.getY() + copy.getBbHeight() * 0.5,
                    copy.getZ(), 3, 0.25, 0.45, 0.25, 0.0);
        }
    }

    /**
     * Uses the mob's current target, falling back to whatever last hurt it. Either one must pass
     * validEnemy, otherwise the result is null.
     */
    private static LivingEntity combatTarget(Mob mob) {
        LivingEntity target = mob.getTarget();
        if (validEnemy(mob, target)) return target;
        target = mob.getLastHurtByMob();
        return validEnemy(mob, target) ? target : null;
    }

    /**
     * Excludes null, dead, self, allied and undead-powered targets, and the origin's own owner.
     * Two entities with the same "icmUndeadOwner" are also never enemies, so an owner's summons do
     * not fight each other.
     */
    private static boolean validEnemy(LivingEntity origin, LivingEntity target) {
        if (target == null || !target.isAlive() || target == origin
                || origin.isAlliedTo(target) || UndeadControl.hasUndeadPowers(target)) {
            return false;
        }
        CompoundTag data = origin.getPersistentData();
        if (data.hasUUID("icmUndeadOwner")
                && data.getUUID("icmUndeadOwner").equals(target.getUUID())) {
            return false;
        }
        CompoundTag targetData = target.getPersistentData();
        return !data.hasUUID("icmUndeadOwner") || !targetData.hasUUID("icmUndeadOwner")
                || !data.getUUID("icmUndeadOwner").equals(targetData.getUUID("icmUndeadOwner"));
    }

    /**
     * Cooldown keys hold the game time at which the ability becomes ready. A missing key reads as
     * 0, which means ready.
     */
    private static boolean ready(LivingEntity entity, String id, long now) {
        return entity.getPersistentData().getLong(TAG_PREFIX + "cooldown." + id) <= now;
    }

    private static void setCooldown(LivingEntity entity, String id, long now, long duration) {
        entity.getPersistentData().putLong(TAG_PREFIX + "cooldown." + id, now + duration);
    }

    /**
     * Sets a transient modifier idempotently. An equal amount is left in place, a different one is
     * replaced, and an amount near zero just removes the modifier. Entities without the attribute
     * are skipped.
     */
    private static void updateModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id, double amount,
                                       AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        if (current != null && Math.abs(current.amount() - amount) < 1.0E-4) return;
        if (current != null) instance.removeModifier(id);
        if (Math.abs(amount) > 1.0E-4) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * A hit is dangerous when it is at least the larger of 8 and 8 percent of max health, for
     * example 40 for a 500-health entity. Any projectile hit also counts.
     */
    private static boolean isDangerousIncoming(LivingEntity entity, DamageSource source, float amount) {
        return amount >= Math.max(8.0F, entity.getMaxHealth() * 0.08F)
                || source.getDirectEntity() instanceof Projectile;
    }

    /**
     * Stops pathing and horizontal motion but keeps downward speed, so a frozen entity still falls
     * and never rises. hurtMarked pushes the new velocity to clients.
     */
    private static void freeze(LivingEntity entity) {
        if (entity instanceof Mob mob) mob.getNavigation().stop();
        Vec3 movement = entity.getDeltaMovement();
        entity.setDeltaMovement(0.0, Math.min(movement.y, 0.0), 0.0);
        entity.hurtMarked = true;
    }

    private static void ashDisappear(ServerLevel level, LivingEntity entity) {
        level.sendParticles(ParticleTypes.ASH, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(), 24, 0.35, 0.55, 0.35, 0.025);
        UndeadAbilityVfx.ashDisappear(level, entity);
    }

    private static void jiangshenStartParticles(ServerLevel level, LivingEntity entity) {
        UndeadAbilityVfx.hardenedShell(level, entity, true);
    }

    private static void jiangshenParticles(ServerLevel level, LivingEntity entity) {
        if (entity.tickCount % 4 == 0) {
            UndeadAbilityVfx.hardenedShell(level, entity, false);
        }
    }

    /**
     * Sends one particle at each of the points spaced evenly around a horizontal circle at the
     * centre's height, with the given vertical speed.
     */
    private static void ring(ServerLevel level, Vec3 center, ParticleOptions options,
                             double radius, int points, double speed) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            level.sendParticles(options, center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 1, 0.0, speed, 0.0, 0.0);
        }
    }
}
