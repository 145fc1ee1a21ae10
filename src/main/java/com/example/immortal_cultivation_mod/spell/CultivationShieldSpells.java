/*
 * Runs four personal shields and one ally-protecting domain shield on the server, and keeps each
 * one's state in static concurrent maps keyed by the owner's UUID. The cast methods charge a cost
 * through pay, store a ShieldState or DomainState, and register a bar with PlayerShieldManager.
 * absorbPersonal and absorbDomain take damage off that capacity. tick handles expiry, per-second
 * sustain costs and the idle particles. interceptProjectile works before any hit lands: it
 * reflects, deflects or slows incoming projectiles in a fixed priority. Every effect is drawn with
 * ServerLevel.sendParticles, and clear drops all shields and the domain for one player.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CrimsonDragonScaleProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 四种元素护盾与原罡护界统一处理个人盾与领域盾。
 */
public final class CultivationShieldSpells {
    /**
     * Source ids for PlayerShieldManager bars. The cast methods pass the same text as literals, so
     * changing a constant without changing the literal leaves the bar unmatched when it is
     * cleared. WIND_SOURCE is also the spell id used for the wind cooldown and for
     * handlesOwnCooldown.
     */
    private static final String EARTH_SOURCE = "xuanyan_huti";
    private static final String WIND_SOURCE = "liufeng_xiejin";
    private static final String BLOOD_SOURCE = "xuesha_hushen";
    private static final String MIRROR_SOURCE = "jingling_fanzhao";
    /**
     * Id of the transient movement-speed modifier. applyEarthSlow looks it up before adding, so
     * the slow is present at most once.
     */
    private static final ResourceLocation EARTH_SLOW =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanyan_huti_slow");
    /**
     * Durations are game ticks. EARTH_DURATION of 500 is 25 seconds at 20 ticks per second.
     * plateCount splits EARTH_CAPACITY into three plates at 33 and 66.
     */
    private static final int EARTH_COST = 120;
    private static final int EARTH_DURATION = 500;
    private static final float EARTH_CAPACITY = 100.0F;
    /**
     * The wind shield costs WIND_ACTIVATION_COST once. tick then charges WIND_SUSTAIN_COST every
     * 20 ticks until the shield is toggled off, drained or unpaid.
     */
    private static final int WIND_ACTIVATION_COST = 180;
    private static final int WIND_SUSTAIN_COST = 15;
    private static final float WIND_CAPACITY = 120.0F;
    /**
     * The blood shield has a fixed cost, but castXueshaHushen picks its capacity from the caster's
     * health ratio.
     */
    private static final int BLOOD_COST = 550;
    /**
     * MIRROR_REFLECTION_COST is charged again by interceptProjectile for each projectile it
     * reflects, on top of the cast cost.
     */
    private static final int MIRROR_COST = 1_200;
    private static final int MIRROR_REFLECTION_COST = 200;
    private static final int MIRROR_DURATION = 400;
    private static final float MIRROR_CAPACITY = 1_000.0F;
    /**
     * Keys written into a projectile's persistent data. The damage scale is multiplied by 0.80 on
     * every reflection and read by reflectedDamage. The last reflector and tick block the same
     * caster from reflecting it again within 10 ticks. The failed-VFX tick limits the failure
     * effect to once per 8 ticks for each projectile.
     */
    private static final String MIRROR_DAMAGE_SCALE = "ImmortalCultivationMirrorDamageScale";
    private static final String MIRROR_LAST_REFLECTOR = "ImmortalCultivationMirrorLastReflector";
    private static final String MIRROR_LAST_REFLECT_TICK = "ImmortalCultivationMirrorLastReflectTick";
    private static final String NPC_OWNED_AT_LAUNCH = "ImmortalCultivationNpcOwnedAtLaunch";
    private static final String MIRROR_FAILED_VFX_UNTIL = "ImmortalCultivationMirrorFailedVfxUntil";
    /**
     * Coloured dust particles: an RGB vector with channels from 0 to 1, then a particle scale.
     */
    private static final DustParticleOptions EARTH_GOLD = new DustParticleOptions(new Vector3f(0.82F, 0.52F, 0.10F), 1.05F);
    private static final DustParticleOptions WIND_PALE = new DustParticleOptions(new Vector3f(0.48F, 0.95F, 0.68F), 0.78F);
    private static final DustParticleOptions BLOOD_DARK = new DustParticleOptions(new Vector3f(0.22F, 0.008F, 0.018F), 1.15F);
    private static final DustParticleOptions BLOOD_BRIGHT = new DustParticleOptions(new Vector3f(0.92F, 0.025F, 0.045F), 0.92F);
    private static final DustParticleOptions MIRROR_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.30F), 0.82F);
    private static final DustParticleOptions MIRROR_WHITE = new DustParticleOptions(new Vector3f(0.92F, 0.97F, 1.0F), 0.68F);
    private static final DustParticleOptions DOMAIN_BLUE = new DustParticleOptions(new Vector3f(0.45F, 0.82F, 1.0F), 0.92F);
    private static final DustParticleOptions DOMAIN_WHITE = new DustParticleOptions(new Vector3f(0.88F, 0.97F, 1.0F), 0.72F);
    /**
     * Active personal shields, one entry per player UUID. The maps are shared across all levels,
     * so every lookup goes through serverPlayer for the level in question.
     */
    private static final Map<UUID, ShieldState> EARTH = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> WIND = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> BLOOD = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> MIRROR = new ConcurrentHashMap<>();
    /**
     * DOMAINS is keyed by caster. PENDING_REFLECTIONS is keyed by projectile UUID and holds
     * projectiles frozen for two ticks before the mirror sends them back. DOMAIN_AFTERIMAGES is
     * keyed by caster and holds the 20-tick ring drawn after a domain collapses.
     */
    private static final Map<UUID, DomainState> DOMAINS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingReflection> PENDING_REFLECTIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, DomainAfterimage> DOMAIN_AFTERIMAGES = new ConcurrentHashMap<>();

    private CultivationShieldSpells() {
    }

    /**
     * Fails without changing anything if the cost cannot be paid. Recasting while the shield is up
     * overwrites the entry, which restores full capacity and restarts the 500-tick timer.
     */
    public static boolean castXuanyanHuti(ServerPlayer player) {
        if (!pay(player, EARTH_COST)) {
            return false;
        }
        long expires = player.serverLevel().getGameTime() + EARTH_DURATION;
        ShieldState state = new ShieldState(
                EARTH_CAPACITY, EARTH_CAPACITY, expires, player.serverLevel().getGameTime(), shieldCenter(player));
        EARTH.put(player.getUUID(), state);
        // The slow is applied at once so that it is present on the cast tick, not only from the
        // next tick.
        applyEarthSlow(player, true);
        PlayerShieldManager.set(player, "xuanyan_huti", EARTH_CAPACITY, EARTH_CAPACITY);
        emitEarthCast(player.serverLevel(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Works as a toggle. Casting while the wind shield is up stops it through stopWind with
     * cooldown and collapse effects, charges nothing and reports success. The Long.MAX_VALUE
     * expiry means only a toggle, unpaid sustain, death, depletion or clear can end it.
     */
    public static boolean castLiufengXiejin(ServerPlayer player) {
        if (WIND.containsKey(player.getUUID())) {
            stopWind(player, true, true);
            return true;
        }
        if (!pay(player, WIND_ACTIVATION_COST)) {
            return false;
        }
        WIND.put(player.getUUID(), new ShieldState(
                WIND_CAPACITY, WIND_CAPACITY, Long.MAX_VALUE, player.serverLevel().getGameTime(), shieldCenter(player)));
        PlayerShieldManager.set(player, "liufeng_xiejin", WIND_CAPACITY, WIND_CAPACITY);
        emitWindCast(player.serverLevel(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static boolean castXueshaHushen(ServerPlayer player) {
        // The capacity is chosen from health before the cost and the health toll apply. For
        // example, 6 of 20 health gives 0.30, which is under 0.40, so the capacity is 650.
        // Math.max(1, maxHealth) keeps the division away from zero.
        float hpRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        float capacity = hpRatio < 0.20F ? 750.0F : hpRatio < 0.40F ? 650.0F : hpRatio <= 0.70F ? 575.0F : 500.0F;
        if (!pay(player, BLOOD_COST)) {
            return false;
        }
        // Costs 5% of current health, with a floor of 0.01 so the cast cannot kill the caster.
        player.setHealth(Math.max(0.01F, player.getHealth() * 0.95F));
        BLOOD.put(player.getUUID(), new ShieldState(
                capacity, capacity, Long.MAX_VALUE, player.serverLevel().getGameTime(), shieldCenter(player)));
        PlayerShieldManager.set(player, "xuesha_hushen", capacity, capacity);
        emitBloodCast(player.serverLevel(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Same pattern as the earth shield with a 400-tick expiry. Recasting also overwrites the entry
     * with full capacity.
     */
    public static boolean castJinglingFanzhao(ServerPlayer player) {
        if (!pay(player, MIRROR_COST)) {
            return false;
        }
        long expires = player.serverLevel().getGameTime() + MIRROR_DURATION;
        MIRROR.put(player.getUUID(), new ShieldState(
                MIRROR_CAPACITY, MIRROR_CAPACITY, expires,
                player.serverLevel().getGameTime(), shieldCenter(player)));
        PlayerShieldManager.set(player, "jingling_fanzhao", MIRROR_CAPACITY, MIRROR_CAPACITY);
        emitMirrorCast(player.serverLevel(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Works as a toggle. Casting again stops the domain with a cooldown but without the collapse
     * burst. Cost, sustain, capacity and radius all come from the caster's cultivation stage
     * through domainStats.
     */
    public static boolean castYuangangHujie(ServerPlayer player) {
        if (DOMAINS.containsKey(player.getUUID())) {
            stopDomain(player, true, false);
            return true;
        }
        DomainStats stats = domainStats(player);
        if (!pay(player, stats.activationCost())) {
            return false;
        }
        DomainState state = new DomainState(stats.capacity(), stats.capacity(),
                stats.radius(), stats.sustainCost(), player.serverLevel().getGameTime());
        DOMAINS.put(player.getUUID(), state);
        // Allies already inside get the domain bar on the cast tick, without waiting for the
        // 10-tick resync in tick.
        syncDomainViewers(player, state);
        emitDomainCast(player.serverLevel(), player, state);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * True for the two toggled spells. Their cooldown is started by stopWind or stopDomain through
     * startExternalSpellCooldown, not when they are cast.
     */
    public static boolean handlesOwnCooldown(String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return WIND_SOURCE.equals(normalized) || "yuangang_hujie".equals(normalized);
    }

    /**
     * Both sides compare the normalized id, so the same spell can be checked under any form that
     * ModSpells.normalizeId accepts.
     */
    public static boolean isSustainedShieldActive(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return WIND_SOURCE.equals(normalized) && WIND.containsKey(player.getUUID())
                || "yuangang_hujie".equals(normalized) && DOMAINS.containsKey(player.getUUID());
    }

    /**
     * True for as long as the player holds an active domain, whatever its remaining capacity.
     */
    public static boolean blocksNaturalQiRegen(Player player) {
        return DOMAINS.containsKey(player.getUUID());
    }

    /**
     * Only projectiles marked by reflectProjectile are scaled, and the stored scale is clamped to
     * the range 0 to 1. After two reflections the scale is 0.8 × 0.8 = 0.64, so 10 damage becomes
     * 6.4.
     */
    public static float reflectedDamage(DamageSource source, float amount) {
        Entity direct = source.getDirectEntity();
        if (direct != null && direct.getPersistentData().contains(MIRROR_DAMAGE_SCALE)) {
            return amount * Mth.clamp(direct.getPersistentData().getFloat(MIRROR_DAMAGE_SCALE), 0.0F, 1.0F);
        }
        return amount;
    }

    /**
     * Only the first domain in map order that covers the target absorbs a hit, because the method
     * returns inside the loop. A domain counts when its caster is alive in this level, the
     * target's mid-height point is inside the radius, the target is an ally, and the attacker is
     * not. Zero or negative damage, and client levels, pass through unchanged.
     */
    public static float absorbDomain(LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F || !(target.level() instanceof ServerLevel level)) {
            return damage;
        }

        for (Map.Entry<UUID, DomainState> entry : DOMAINS.entrySet()) {
            ServerPlayer caster = serverPlayer(level, entry.getKey());
            DomainState state = entry.getValue();
            if (caster == null || !caster.isAlive() || !insideDomain(caster, target, state)) {
                continue;
            }
            if (!isProtectedAlly(caster, target) || isFriendlySource(caster, source)) {
                continue;
            }
            // The multiplier raises the drain on the shield but not the damage blocked. For
            // example, 100 damage at 1.5 against 90 remaining gives 150 pressure, 90 consumed and
            // 60 blocked, so 40 reaches the target. shieldBreakingMultiplier is at least 1, so the
            // division is safe.
            float multiplier = shieldBreakingMultiplier(source);
            float shieldPressure = damage * multiplier;
            float consumed = Math.min(state.remaining, shieldPressure);
            float blockedDamage = consumed / multiplier;
            state.remaining -= consumed;
            Vec3 impact = domainImpactPoint(caster, target, source, state.radius);
            state.recordHit(impact, level.getGameTime());
            // The bar is resynced on every hit so that all viewers see the new remaining value
            // before any collapse clears it.
            syncDomainViewers(caster, state);
            emitDomainImpact(level, caster, impact, state);
            // Depletion collapses the domain with a cooldown and the damaging burst from
            // collapseDomain.
            if (state.remaining <= 0.0F) {
                stopDomain(caster, true, true);
            }
            return Math.max(0.0F, damage - blockedDamage);
        }
        return damage;
    }

    /**
     * Shields drain in the fixed order earth, wind, blood, mirror, and each sees only what the
     * previous one let through. Once damage reaches zero, the later absorb methods return at their
     * damage <= 0 check and are neither drained nor recorded as hit.
     */
    public static float absorbPersonal(ServerPlayer player, DamageSource source, float damage) {
        float remainingDamage = damage;
        remainingDamage = absorbEarth(player, source, remainingDamage);
        remainingDamage = absorbWind(player, source, remainingDamage);
        remainingDamage = absorbBlood(player, source, remainingDamage);
        remainingDamage = absorbMirror(player, source, remainingDamage);
        return remainingDamage;
    }

    /**
     * Only one reduction applies. The earth shield's 0.70 wins over the wind shield's 0.80, and
     * the blood and mirror shields do not affect knockback.
     */
    public static float knockbackMultiplier(ServerPlayer player) {
        if (EARTH.containsKey(player.getUUID())) {
            return 0.70F;
        }
        if (WIND.containsKey(player.getUUID())) {
            return 0.80F;
        }
        return 1.0F;
    }

    /**
     * Expected once per server tick for each player. The afterimage is drawn first so it keeps
     * fading even when the player has no shield. Sustain costs and data syncs key off
     * player.tickCount % 20, and particles off smaller periods.
     */
    public static void tick(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        tickDomainAfterimage(player, now);

        ShieldState earth = EARTH.get(player.getUUID());
        if (earth != null) {
            // Death or reaching expiresAt ends the earth shield quietly, with no shatter feedback.
            if (!player.isAlive() || now >= earth.expiresAt) {
                clearEarth(player, false);
            } else {
                // Reapplied every tick. applyEarthSlow adds the modifier only when it is missing,
                // for example after attributes were rebuilt.
                applyEarthSlow(player, true);
                if (player.tickCount % 3 == 0) {
                    emitEarthShield(player.serverLevel(), player, earth, now);
                }
            }
        } else {
            // Without an earth entry the slow is removed on each tick. This drops a modifier left
            // behind by any path that removed the entry without calling clearEarth.
            applyEarthSlow(player, false);
        }

        ShieldState wind = WIND.get(player.getUUID());
        if (wind != null) {
            // Death ends the wind shield without a cooldown or collapse effect.
            if (!player.isAlive()) {
                stopWind(player, false, false);
            } else if (player.tickCount % 20 == 0
                    && !ServerEvents.spendSustainedQiOrBlood(
                    player, ModAttachments.getData(player), WIND_SUSTAIN_COST)) {
                stopWind(player, true, true);
            } else {
                if (player.tickCount % 2 == 0) {
                    emitWindShield(player.serverLevel(), player, wind, now);
                }
                if (player.tickCount % 20 == 0) {
                    ServerEvents.syncPlayerData(player);
                }
            }
        }

        // The blood shield has no timer. It ends on death, depletion in absorbBlood, or clear.
        ShieldState blood = BLOOD.get(player.getUUID());
        if (blood != null) {
            if (!player.isAlive()) {
                BLOOD.remove(player.getUUID());
                PlayerShieldManager.clear(player, BLOOD_SOURCE);
            } else if (player.tickCount % 3 == 0) {
                emitBloodShield(player.serverLevel(), player, blood, now);
            }
        }

        ShieldState mirror = MIRROR.get(player.getUUID());
        if (mirror != null) {
            // Expired or dead ends the mirror quietly. interceptProjectile also checks expiresAt
            // on its own, because this tick may not yet have run for the caster.
            if (!player.isAlive() || now >= mirror.expiresAt) {
                clearMirror(player, false);
            } else if (player.tickCount % 3 == 0) {
                emitMirrorShield(player.serverLevel(), player, mirror, now);
            }
        }

        DomainState domain = DOMAINS.get(player.getUUID());
        if (domain != null) {
            if (!player.isAlive()) {
                // Death stops the domain without a cooldown or collapse burst.
                stopDomain(player, false, false);
            } else if (player.tickCount % 20 == 0
                    && !ServerEvents.spendSustainedQiOrBlood(
                    player, ModAttachments.getData(player), domain.sustainCost)) {
                stopDomain(player, true, true);
            } else {
                if (player.tickCount % 4 == 0) {
                    emitDomainShield(player.serverLevel(), player, domain, now);
                }
                if (player.tickCount % 10 == 0) {
                    // The resync every 10 ticks gives allies who walk in the domain bar and
                    // removes it from those who walk out.
                    syncDomainViewers(player, domain);
                }
                if (player.tickCount % 20 == 0) {
                    ServerEvents.syncPlayerData(player);
                }
            }
        }
    }

    /**
     * Handles one projectile per call, in strict priority. A frozen pending reflection is held or
     * released first. Otherwise an active mirror may reflect the projectile, then a wind shield
     * may deflect it, and each of those returns once it acts. Last, every domain it is heading
     * into slows it. The domain loop does not return, so several domains can each slow the same
     * projectile.
     */
    public static void interceptProjectile(Projectile projectile) {
        if (!(projectile.level() instanceof ServerLevel level) || !projectile.isAlive()) {
            return;
        }
        // Projectiles of this meteor type are skipped by every shield.
        if (projectile instanceof TianyunFenchengMeteorEntity) {
            return;
        }

        Vec3 velocity = projectile.getDeltaMovement();
        long now = level.getGameTime();
        // Every 64 ticks (now & 63 == 0), entries released more than 20 ticks ago are dropped, for
        // example when the frozen projectile was removed and never ticked again.
        if ((now & 63L) == 0L) {
            PENDING_REFLECTIONS.entrySet().removeIf(entry -> entry.getValue().releaseAt + 20L < now);
        }
        PendingReflection pending = PENDING_REFLECTIONS.get(projectile.getUUID());
        if (pending != null) {
            // During the two-tick hold the projectile is pinned in place each call. hurtMarked
            // makes the server send the new motion to clients so they see it stop.
            if (now < pending.releaseAt) {
                projectile.setDeltaMovement(Vec3.ZERO);
                projectile.hurtMarked = true;
                ServerPlayer reflector = serverPlayer(level, pending.reflectorId);
                if (reflector != null) {
                    emitMirrorSuspension(level, reflector, projectile.position());
                }
                return;
            }
            // On release the incoming velocity is restored first, because reflectProjectile reads
            // it for speed and direction. If the reflector is gone or dead, the projectile simply
            // carries on along its original path.
            PENDING_REFLECTIONS.remove(projectile.getUUID());
            ServerPlayer reflector = serverPlayer(level, pending.reflectorId);
            if (reflector != null && reflector.isAlive()) {
                projectile.setDeltaMovement(pending.incomingVelocity);
                reflectProjectile(projectile, reflector, now, pending.incomingVelocity);
                emitMirrorReflectionSuccess(level, reflector, projectile.position(), pending.originalOwnerId);
            } else {
                projectile.setDeltaMovement(pending.incomingVelocity);
            }
            return;
        }

        // Stationary projectiles cannot be heading into any sphere, so the checks below are
        // skipped.
        if (velocity.lengthSqr() < 1.0E-6) {
            return;
        }

        // A mirror reflects only when it is unexpired, the projectile is hostile and not physical,
        // its path this tick enters the 1.75 sphere, and this caster has not reflected it in the
        // last 10 ticks.
        for (UUID casterId : MIRROR.keySet()) {
            ServerPlayer caster = serverPlayer(level, casterId);
            ShieldState state = MIRROR.get(casterId);
            if (caster == null || state == null || now >= state.expiresAt) {
                continue;
            }
            if (!isEnemyProjectile(caster, projectile) || !isReflectableSpellProjectile(projectile)) {
                continue;
            }
            if (!willEnterSphere(projectile.position(), velocity, shieldCenter(caster), 1.75)
                    || recentlyReflectedBy(projectile, caster, now)) {
                continue;
            }
            Vec3 impact = sphereImpact(caster, projectile.position(), 1.25);
            // Each reflection costs the caster. If they cannot pay, the projectile is not stopped
            // and the loop moves on, so another mirror, a wind shield or a domain may still act on
            // it. The failure effect is limited to once per 8 ticks per projectile.
            if (!ServerEvents.spendSpellQiOrBlood(caster, ModAttachments.getData(caster), MIRROR_REFLECTION_COST)) {
                if (projectile.getPersistentData().getLong(MIRROR_FAILED_VFX_UNTIL) < now) {
                    projectile.getPersistentData().putLong(MIRROR_FAILED_VFX_UNTIL, now + 8L);
                    emitMirrorReflectionFailure(level, caster, impact);
                }
                continue;
            }
            state.recordHit(impact, now);
            Entity oldOwner = projectile.getOwner();
            // The release is two ticks later. The incoming velocity and the old owner are saved so
            // the release step can restore the velocity and draw the line back to the shooter.
            PENDING_REFLECTIONS.put(projectile.getUUID(), new PendingReflection(
                    caster.getUUID(), now + 2L, velocity,
                    oldOwner == null ? null : oldOwner.getUUID()));
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.hurtMarked = true;
            // Resyncs the caster's data after the reflection cost has been spent.
            ServerEvents.syncPlayerData(caster);
            emitMirrorReflectionStart(level, caster, impact);
            return;
        }

        // Deflection chance is 0.80 for physical projectiles, 0 for strong spell projectiles and
        // 0.40 for the rest. Physical is checked first. A failed roll sets no tag, so the roll is
        // made again on each later tick the path still enters the 1.90 sphere. A success sets an
        // 8-tick tag for each caster.
        for (UUID casterId : WIND.keySet()) {
            ServerPlayer caster = serverPlayer(level, casterId);
            if (caster == null || !isEnemyProjectile(caster, projectile)
                    || !willEnterSphere(projectile.position(), velocity, shieldCenter(caster), 1.90)) {
                continue;
            }
            float chance = isPhysicalProjectile(projectile) ? 0.80F
                    : isStrongProjectile(projectile) ? 0.0F : 0.40F;
            String tag = "ImmortalCultivationWindDeflect_" + caster.getUUID();
            if (chance <= 0.0F
                    || projectile.getPersistentData().getLong(tag) >= now
                    || level.random.nextFloat() >= chance) {
                continue;
            }
            Vec3 oldVelocity = projectile.getDeltaMovement();
            Vec3 impact = sphereImpact(caster, projectile.position(), 1.25);
            // The old velocity is read before deflectProjectile replaces it, so the trail can bend
            // from the incoming path to the outgoing one.
            deflectProjectile(projectile, caster);
            projectile.getPersistentData().putLong(tag, now + 8L);
            emitWindDeflection(level, caster, impact, oldVelocity, projectile.getDeltaMovement());
            return;
        }

        for (Map.Entry<UUID, DomainState> entry : DOMAINS.entrySet()) {
            ServerPlayer caster = serverPlayer(level, entry.getKey());
            DomainState state = entry.getValue();
            if (caster == null
                    || !isEnemyProjectile(caster, projectile)
                    || !willEnterSphere(projectile.position(), projectile.getDeltaMovement(),
                    domainCenter(caster), state.radius)) {
                continue;
            }
            // Each domain slows a projectile at most once per 20 ticks, tracked by a tag that
            // includes the caster's UUID. Repeated slows stack: two passes leave a normal
            // projectile at 0.5 × 0.5 = 0.25 of its speed.
            String tag = "ImmortalCultivationYuangangSlow_" + caster.getUUID();
            if (projectile.getPersistentData().getLong(tag) >= now) {
                continue;
            }
            projectile.setDeltaMovement(projectile.getDeltaMovement()
                    .scale(isStrongProjectile(projectile) ? 0.75 : 0.50));
            projectile.hurtMarked = true;
            projectile.getPersistentData().putLong(tag, now + 20L);
            emitDomainProjectileSlow(level, caster, state, projectile);
        }
    }

    /**
     * Removes every personal shield, the slow and the domain for this player without cooldowns or
     * break effects.
     */
    public static void clear(ServerPlayer player) {
        clearEarth(player, false);
        WIND.remove(player.getUUID());
        BLOOD.remove(player.getUUID());
        MIRROR.remove(player.getUUID());
        PlayerShieldManager.clear(player, WIND_SOURCE);
        PlayerShieldManager.clear(player, BLOOD_SOURCE);
        PlayerShieldManager.clear(player, MIRROR_SOURCE);
        stopDomain(player, false, false);
    }

    /**
     * Charges the cost through spendSpellQiOrBlood. On failure it sends the not-enough-qi message
     * and returns false, so the callers leave all state unchanged.
     */
    private static boolean pay(ServerPlayer player, int cost) {
        if (!ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), cost)) {
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }
        return true;
    }

    /**
     * Unlike the other personal shields, the earth shield uses shieldBreakingMultiplier, so heavy
     * attacks and armor-breaking weapons drain it faster. For example, at 70 remaining (3 plates),
     * a 10-damage hit at 1.5 consumes 15, leaving 55 (2 plates). That triggers a one-plate break
     * effect and blocks all 10 damage.
     */
    private static float absorbEarth(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = EARTH.get(player.getUUID());
        if (state == null || damage <= 0.0F) {
            return damage;
        }

        float multiplier = shieldBreakingMultiplier(source);
        float pressure = damage * multiplier;
        float consumed = Math.min(state.remaining, pressure);
        float oldRemaining = state.remaining;
        state.remaining -= consumed;
        float blocked = consumed / multiplier;
        Vec3 impact = impactPoint(player, source, 1.15);
        state.recordHit(impact, player.serverLevel().getGameTime());
        int oldPlates = plateCount(oldRemaining);
        int newPlates = plateCount(state.remaining);
        if (player.level() instanceof ServerLevel level) {
            // Losing the last plate is left to clearEarth below, which plays the final shatter
            // instead of a plate break.
            if (newPlates < oldPlates && newPlates > 0) {
                emitEarthPlateBreak(level, player, impact, oldPlates - newPlates, state.remaining / state.max);
            } else {
                emitEarthHit(level, player, impact, state.remaining / state.max);
            }
        }
        if (state.remaining <= 0.0F) {
            clearEarth(player, true);
        } else {
            PlayerShieldManager.set(player, EARTH_SOURCE, state.remaining, state.max);
        }
        return Math.max(0.0F, damage - blocked);
    }

    /**
     * Uses only directShieldMultiplier. Depletion removes the entry before bloodBurst, so the
     * burst's own effects run with no blood shield registered.
     */
    private static float absorbBlood(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = BLOOD.get(player.getUUID());
        if (state == null || damage <= 0.0F) {
            return damage;
        }
        float multiplier = directShieldMultiplier(source);
        // For example, 30 damage at multiplier 2 against 40 remaining consumes 40 and blocks 20,
        // so 10 passes through. The breaking hit's leftover is returned to the next shield in
        // absorbPersonal.
        float consumed = Math.min(damage * multiplier, state.remaining);
        state.remaining -= consumed;
        Vec3 impact = impactPoint(player, source, 1.15);
        state.recordHit(impact, player.serverLevel().getGameTime());
        emitBloodHit(player.serverLevel(), player, impact, state.remaining / state.max);
        if (state.remaining <= 0.0F) {
            BLOOD.remove(player.getUUID());
            // Break feedback is given the capacity consumed by the final hit, not a fixed amount
            // like the other shields.
            CombatFeedbackEvents.shieldBreak(player, source, consumed);
            PlayerShieldManager.clear(player, BLOOD_SOURCE);
            bloodBurst(player);
        } else {
            PlayerShieldManager.set(player, BLOOD_SOURCE, state.remaining, state.max);
        }
        return Math.max(0.0F, damage - consumed / multiplier);
    }

    /**
     * Same drain rule as the blood shield. The hit effect changes shape depending on whether the
     * direct attacker is a Projectile, and depletion ends the shield through stopWind with a
     * cooldown and collapse.
     */
    private static float absorbWind(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = WIND.get(player.getUUID());
        if (state == null || damage <= 0.0F) {
            return damage;
        }
        float multiplier = directShieldMultiplier(source);
        float consumed = Math.min(damage * multiplier, state.remaining);
        state.remaining -= consumed;
        Vec3 impact = impactPoint(player, source, 1.25);
        state.recordHit(impact, player.serverLevel().getGameTime());
        emitWindHit(player.serverLevel(), player, impact, source.getDirectEntity() instanceof Projectile,
                state.remaining / state.max);
        if (state.remaining <= 0.0F) {
            stopWind(player, true, true);
        } else {
            PlayerShieldManager.set(player, WIND_SOURCE, state.remaining, state.max);
        }
        return Math.max(0.0F, damage - consumed / multiplier);
    }

    /**
     * Same drain rule as the wind shield. Depletion shatters the mirror through clearMirror, which
     * also clears its bar.
     */
    private static float absorbMirror(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = MIRROR.get(player.getUUID());
        if (state == null || damage <= 0.0F) {
            return damage;
        }
        float multiplier = directShieldMultiplier(source);
        float consumed = Math.min(damage * multiplier, state.remaining);
        state.remaining -= consumed;
        Vec3 impact = impactPoint(player, source, 1.25);
        state.recordHit(impact, player.serverLevel().getGameTime());
        emitMirrorHit(player.serverLevel(), player, impact, state.remaining / state.max);
        if (state.remaining <= 0.0F) {
            clearMirror(player, true);
        } else {
            PlayerShieldManager.set(player, MIRROR_SOURCE, state.remaining, state.max);
        }
        return Math.max(0.0F, damage - consumed / multiplier);
    }

    /**
     * General form of the absorb step, taking the shield map, bar source, break action and a
     * single particle burst as parameters. It drains with directShieldMultiplier, and it runs
     * onBreak instead of updating the bar once remaining reaches zero.
     */
    private static float absorbSimple(ServerPlayer player, Map<UUID, ShieldState> shields, String source,
                                      DamageSource damageSource, float damage, Runnable onBreak, ParticleOptions particle) {
        ShieldState state = shields.get(player.getUUID());
        if (state == null || damage <= 0.0F) {
            return damage;
        }
        float multiplier = directShieldMultiplier(damageSource);
        float consumed = Math.min(damage * multiplier, state.remaining);
        state.remaining -= consumed;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(particle, player.getX(), player.getY() + 1.0, player.getZ(),
                    10, 0.75, 0.75, 0.75, 0.025);
        }
        if (state.remaining <= 0.0F) {
            onBreak.run();
        } else {
            PlayerShieldManager.set(player, source, state.remaining, state.max);
        }
        return Math.max(0.0F, damage - consumed / multiplier);
    }

    /**
     * Takes the largest of: 1.5 for a heavy attack (otherwise 1.0), the projectile's own
     * multiplier, and 1.25 when the attacker's main-hand item has an armor-breaking restriction.
     * The result is at least 1.0. For example, an armor-breaking weapon on a normal hit with a
     * direct multiplier of 1.0 gives 1.25.
     */
    private static float shieldBreakingMultiplier(DamageSource source) {
        float multiplier = CombatStateManager.isHeavyAttack(source) ? 1.50F : 1.0F;
        multiplier = Math.max(multiplier, directShieldMultiplier(source));
        if (source.getEntity() instanceof LivingEntity attacker
                && WeaponRestrictionSystem.count(attacker.getMainHandItem(),
                WeaponRestrictionSystem.RestrictionType.ARMOR_BREAKING) > 0) {
            multiplier = Math.max(multiplier, 1.25F);
        }
        return multiplier;
    }

    private static float directShieldMultiplier(DamageSource source) {
        return DefensePiercingProjectile.shieldMultiplier(source);
    }

    /**
     * The slow and the bar are removed whether or not an entry existed. The shatter feedback plays
     * only when asked for and a shield was actually removed.
     */
    private static void clearEarth(ServerPlayer player, boolean shatter) {
        ShieldState removed = EARTH.remove(player.getUUID());
        applyEarthSlow(player, false);
        PlayerShieldManager.clear(player, EARTH_SOURCE);
        if (shatter && removed != null) {
            CombatFeedbackEvents.shieldBreak(player, null, 40.0F);
            emitEarthFinalBreak(player.serverLevel(), player);
        }
    }

    /**
     * The bar is cleared every time. Break feedback and effects play only when shattering a mirror
     * that actually existed.
     */
    private static void clearMirror(ServerPlayer player, boolean shatter) {
        ShieldState removed = MIRROR.remove(player.getUUID());
        PlayerShieldManager.clear(player, MIRROR_SOURCE);
        if (shatter && removed != null) {
            CombatFeedbackEvents.shieldBreak(player, null, 40.0F);
            emitMirrorBreak(player.serverLevel(), player);
        }
    }

    /**
     * Returns early when no wind shield exists, so repeated stops cannot start the cooldown twice.
     */
    private static void stopWind(ServerPlayer player, boolean cooldown, boolean collapse) {
        if (WIND.remove(player.getUUID()) == null) {
            return;
        }
        PlayerShieldManager.clear(player, WIND_SOURCE);
        if (collapse) {
            CombatFeedbackEvents.shieldBreak(player, null, 40.0F);
            emitWindBreak(player.serverLevel(), player);
        }
        if (cooldown) {
            ModPayloads.ModPayloadsHandler.startExternalSpellCooldown(player, WIND_SOURCE);
        }
    }

    /**
     * Clears the allies' bars and resends the ribbon payload with 0 and 1.0, in place of the 10
     * and the radius sent while the domain is up. A collapse adds a 20-tick afterimage at the
     * current domain centre and the damaging burst. The cooldown is optional, as with stopWind.
     */
    private static void stopDomain(ServerPlayer caster, boolean cooldown, boolean collapse) {
        DomainState state = DOMAINS.remove(caster.getUUID());
        if (state == null) {
            return;
        }
        SpellRibbonPayload.send(caster.serverLevel(), "yuangang_hujie", caster.position(),
                net.minecraft.world.phys.Vec3.ZERO, caster.getId(), 0, 1.0F);
        clearDomainViewers(caster, state);
        if (collapse) {
            CombatFeedbackEvents.shieldBreak(caster, null, 200.0F);
            DOMAIN_AFTERIMAGES.put(caster.getUUID(), new DomainAfterimage(
                    domainCenter(caster), state.radius,
                    caster.serverLevel().getGameTime() + 20L, caster.serverLevel().dimension()));
            collapseDomain(caster, state);
        }
        if (cooldown) {
            ModPayloads.ModPayloadsHandler.startExternalSpellCooldown(caster, "yuangang_hujie");
        }
    }

    /**
     * Plays particles, then hits every living non-ally within 4 blocks of the caster's bounding
     * box. Each takes 120 indirect magic damage from the caster and has its casting interrupted.
     */
    private static void bloodBurst(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = shieldCenter(caster);
        emitSphere(level, BLOOD_DARK, center, 0.42, 28, caster.tickCount * 0.12);
        emitBloodSphere(level, caster, 82, 2.15);
        for (int ring = 0; ring < 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? BLOOD_DARK : BLOOD_BRIGHT,
                    caster.position().add(0.0, 0.12 + ring * 0.05, 0.0),
                    1.10 + ring * 0.72, 24 + ring * 4, ring * 0.37);
        }
        level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), center.x, center.y, center.z,
                110, 2.20, 0.75, 2.20, 0.22);
        level.sendParticles(BLOOD_DARK, center.x, center.y, center.z, 72, 1.80, 0.62, 1.80, 0.18);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, caster.getX(), caster.getY() + 1.0,
                caster.getZ(), 24, 1.50, 0.80, 1.50, 0.18);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(4.0), other ->
                        other != caster && other.isAlive() && !isProtectedAlly(caster, other))) {
            Vec3 push = target.position().subtract(caster.position());
            // Targets directly above or below have no horizontal offset to normalize, so they are
            // hurt but not pushed.
            if (push.horizontalDistanceSqr() > 1.0E-6) {
                push = new Vec3(push.x, 0.0, push.z).normalize().scale(1.10);
                target.push(push.x, 0.25, push.z);
                target.hurtMarked = true;
            }
            target.hurt(caster.damageSources().indirectMagic(caster, caster), 120.0F);
            interrupt(target);
        }
    }

    /**
     * The burst reaches two blocks past the domain radius. The bounding-box query is a coarse
     * filter, and the squared-distance check trims it to a sphere around domainCenter.
     */
    private static void collapseDomain(ServerPlayer caster, DomainState state) {
        ServerLevel level = caster.serverLevel();
        double radius = state.radius + 2.0;
        Vec3 center = domainCenter(caster);
        emitDomainSphere(level, caster, state, 120);
        emitSphere(level, DOMAIN_WHITE, center, state.radius * 0.92, 84, caster.tickCount * 0.045);
        for (int ring = 0; ring < 5; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? DOMAIN_WHITE : DOMAIN_BLUE,
                    caster.position().add(0.0, 0.10, 0.0),
                    state.radius * (0.35 + ring * 0.22), 34 + ring * 7, ring * 0.28);
        }
        level.sendParticles(ModParticles.METHOD_QI_NEUTRAL.get(), center.x, center.y, center.z,
                420, state.radius * 0.82, state.radius * 0.62, state.radius * 0.82, 0.32);
        level.sendParticles(DOMAIN_WHITE, center.x, center.y, center.z, 180,
                state.radius * 0.72, state.radius * 0.54, state.radius * 0.72, 0.26);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 120,
                state.radius * 0.70, state.radius * 0.52, state.radius * 0.70, 0.22);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, caster.getX(), caster.getY() + 1.0,
                caster.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        // The damage is 2.5% of maximum capacity, at least 20. Capacities from domainStats give
        // 50, 87.5 and 150.
        float minorDamage = Math.max(20.0F, state.max * 0.025F);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius),
                other -> other != caster && other.isAlive() && !isProtectedAlly(caster, other))) {
            if (target.distanceToSqr(domainCenter(caster)) > radius * radius) {
                continue;
            }
            Vec3 push = target.position().subtract(caster.position());
            if (push.horizontalDistanceSqr() > 1.0E-6) {
                push = new Vec3(push.x, 0.0, push.z).normalize().scale(1.60);
                target.push(push.x, 0.35, push.z);
                target.hurtMarked = true;
            }
            target.hurt(caster.damageSources().indirectMagic(caster, caster), minorDamage);
            interrupt(target);
        }
    }

    /**
     * Players lose their spell preparation, and CultivationNpc instances end their current cast.
     * Other entities are unaffected.
     */
    private static void interrupt(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            CombatStateManager.cancelSpellPreparation(player);
        }
        if (target instanceof CultivationNpc npc) {
            npc.endNpcCast();
        }
    }

    /**
     * The modifier is -0.05 with ADD_MULTIPLIED_TOTAL, which multiplies final speed by 0.95.
     * Calling again with the same flag changes nothing. A missing speed attribute makes this a
     * no-op.
     */
    private static void applyEarthSlow(ServerPlayer player, boolean active) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        AttributeModifier current = speed.getModifier(EARTH_SLOW);
        if (active && current == null) {
            speed.addTransientModifier(new AttributeModifier(EARTH_SLOW, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!active && current != null) {
            speed.removeModifier(EARTH_SLOW);
        }
    }

    /**
     * Picks (activation cost, sustain cost, capacity, radius) by comparing the stage name of the
     * player's cultivation level. Any stage other than the two matched strings gets the largest
     * set.
     */
    private static DomainStats domainStats(ServerPlayer player) {
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(ModAttachments.getData(player).cultivationLevel());
        if ("前期".equals(level.stage())) {
            return new DomainStats(3_000, 180, 2_000.0F, 6.0);
        }
        if ("中期".equals(level.stage())) {
            return new DomainStats(5_000, 300, 3_500.0F, 7.0);
        }
        return new DomainStats(7_500, 500, 6_000.0F, 8.0);
    }

    /**
     * Measures from the target's mid-height to the point one block above the caster's feet, and
     * only within the same level.
     */
    private static boolean insideDomain(ServerPlayer caster, LivingEntity target, DomainState state) {
        return caster.level() == target.level()
                && target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                .distanceToSqr(domainCenter(caster)) <= state.radius * state.radius;
    }

    private static boolean isProtectedAlly(LivingEntity caster, LivingEntity target) {
        return NpcProfile.areCombatAllies(caster, target);
    }

    private static boolean isFriendlySource(ServerPlayer caster, DamageSource source) {
        LivingEntity attacker = NpcProfile.damageAttacker(source);
        return attacker != null && isProtectedAlly(caster, attacker);
    }

    /**
     * A projectile counts as an enemy unless the caster owns it or its owner is a living ally.
     * Ownerless projectiles and projectiles with non-living owners count as enemies.
     */
    private static boolean isEnemyProjectile(ServerPlayer caster, Projectile projectile) {
        Entity owner = projectile.getOwner();
        return owner != caster && (!(owner instanceof LivingEntity living) || !isProtectedAlly(caster, living));
    }

    private static boolean isPhysicalProjectile(Projectile projectile) {
        return projectile instanceof AbstractArrow || projectile instanceof ThrowingKnifeEntity
                || projectile instanceof FlyingNeedleEntity || projectile instanceof FlyingSwordEntity
                || projectile instanceof CrimsonDragonScaleProjectileEntity;
    }

    /**
     * These types are never deflected by the wind shield and are slowed less by a domain (to 0.75
     * instead of 0.50).
     */
    private static boolean isStrongProjectile(Projectile projectile) {
        return projectile instanceof FireballProjectileEntity || projectile instanceof FireballTalismanProjectileEntity
                || projectile instanceof LightBeamProjectileEntity || projectile instanceof LightningProjectileEntity
                || projectile instanceof StarfallProjectileEntity
                || projectile instanceof JinmangChuanshaProjectileEntity;
    }

    /**
     * Anything not physical can be reflected, including the strong projectiles the wind shield
     * ignores.
     */
    private static boolean isReflectableSpellProjectile(Projectile projectile) {
        return !isPhysicalProjectile(projectile);
    }

    /**
     * Requires all three keys to match. A projectile last reflected by another caster, or
     * reflected 10 or more ticks ago, can be reflected again.
     */
    private static boolean recentlyReflectedBy(Projectile projectile, ServerPlayer caster, long now) {
        return projectile.getPersistentData().hasUUID(MIRROR_LAST_REFLECTOR)
                && projectile.getPersistentData().getUUID(MIRROR_LAST_REFLECTOR).equals(caster.getUUID())
                && now - projectile.getPersistentData().getLong(MIRROR_LAST_REFLECT_TICK) < 10L;
    }

    /**
     * Aims at the centre of the old owner while it is alive, and otherwise straight back along the
     * incoming path. Speed is kept with a floor of 0.20. The projectile starts 2 blocks from the
     * shield centre, outside the 1.75 detection sphere, and now belongs to the reflector, so
     * isEnemyProjectile no longer matches it for that caster.
     */
    private static void reflectProjectile(Projectile projectile, ServerPlayer reflector, long now,
                                          Vec3 incomingVelocity) {
        Entity oldOwner = projectile.getOwner();
        double speed = Math.max(0.20, incomingVelocity.length());

        Vec3 direction;
        if (oldOwner != null && oldOwner.isAlive()) {
            direction = oldOwner.getBoundingBox().getCenter()
                    .subtract(shieldCenter(reflector)).normalize();
        } else {
            direction = incomingVelocity.normalize().scale(-1.0);
        }

        Vec3 start = shieldCenter(reflector).add(direction.scale(2.0));
        projectile.setPos(start.x, start.y, start.z);
        projectile.setOwner(reflector);
        /* 反射后不再视为 NPC 发射的弹幕 */
        projectile.getPersistentData().remove(NPC_OWNED_AT_LAUNCH);
        projectile.setDeltaMovement(direction.scale(speed));
        projectile.hurtMarked = true;

        // The scale compounds with each reflection: 1.0, then 0.80, then 0.64. The tick and
        // reflector written next start the 10-tick lockout.
        float previousScale = projectile.getPersistentData().contains(MIRROR_DAMAGE_SCALE)
                ? projectile.getPersistentData().getFloat(MIRROR_DAMAGE_SCALE)
                : 1.0F;
        projectile.getPersistentData().putFloat(MIRROR_DAMAGE_SCALE, previousScale * 0.80F);
        projectile.getPersistentData().putUUID(MIRROR_LAST_REFLECTOR, reflector.getUUID());
        projectile.getPersistentData().putLong(MIRROR_LAST_REFLECT_TICK, now);
    }

    /**
     * Sends the projectile away from the shield centre, turned about 45 degrees to a random side
     * with a slight upward lift. It restarts 2.10 blocks out, just past the 1.90 wind sphere, at
     * 90% of its speed with a floor of 0.15.
     */
    private static void deflectProjectile(Projectile projectile, ServerPlayer caster) {
        Vec3 center = shieldCenter(caster);
        Vec3 away = projectile.position().subtract(center);
        // If the projectile sits exactly at the centre, its reversed motion stands in for the
        // outward direction.
        if (away.lengthSqr() < 1.0E-6) {
            away = projectile.getDeltaMovement().scale(-1.0);
        }
        away = away.normalize();
        Vec3 side = new Vec3(-away.z, 0.15, away.x).normalize();
        if (caster.getRandom().nextBoolean()) {
            side = side.scale(-1.0);
        }
        double speed = Math.max(0.15, projectile.getDeltaMovement().length());
        Vec3 direction = away.scale(0.70).add(side.scale(0.70)).normalize();
        Vec3 start = center.add(direction.scale(2.10));
        projectile.setPos(start.x, start.y, start.z);
        projectile.setDeltaMovement(direction.scale(speed * 0.90));
        projectile.hurtMarked = true;
    }

    /**
     * Treats velocity as one tick's travel and tests the segment from start to start + velocity.
     * Motion away from the centre returns false even when starting inside. For example, start
     * (0,0,-3), velocity (0,0,2) and a sphere of radius 1.75 at the origin give t = 6/4, clamped
     * to 1. The closest point is (0,0,-1), one block from the centre, so the result is true.
     */
    private static boolean willEnterSphere(Vec3 start, Vec3 velocity, Vec3 center, double radius) {
        double lengthSqr = velocity.lengthSqr();
        if (lengthSqr < 1.0E-8 || velocity.dot(center.subtract(start)) <= 0.0) {
            return false;
        }
        double t = Mth.clamp(center.subtract(start).dot(velocity) / lengthSqr, 0.0, 1.0);
        Vec3 closest = start.add(velocity.scale(t));
        return closest.distanceToSqr(center) <= radius * radius
                || start.distanceToSqr(center) <= radius * radius;
    }

    /**
     * Personal shields are centred at 52% of the entity's height. The domain instead uses a fixed
     * point one block above the feet.
     */
    private static Vec3 shieldCenter(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
    }

    private static Vec3 domainCenter(LivingEntity entity) {
        return entity.position().add(0.0, 1.0, 0.0);
    }

    /**
     * For example, 70 remaining gives 3 plates, 50 gives 2, 10 gives 1, and 0 or less gives none.
     */
    private static int plateCount(float remaining) {
        return remaining <= 0.0F ? 0 : remaining <= 33.0F ? 1
                : remaining <= 66.0F ? 2 : 3;
    }

    /**
     * Reports 0 when the player has no earth shield.
     */
    public static int xuanyanPlateCount(UUID playerId) {
        ShieldState state = EARTH.get(playerId);
        return state == null ? 0 : plateCount(state.remaining);
    }

    /**
     * Uses the damage source's position, then the direct attacker's centre, then a point one block
     * behind the target's look direction. The chosen point is projected onto a sphere of the given
     * radius around the shield centre.
     */
    private static Vec3 impactPoint(LivingEntity target, DamageSource source, double radius) {
        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition == null && source.getDirectEntity() != null) {
            sourcePosition = source.getDirectEntity().getBoundingBox().getCenter();
        }
        if (sourcePosition == null) {
            sourcePosition = shieldCenter(target).subtract(target.getLookAngle());
        }
        return sphereImpact(target, sourcePosition, radius);
    }

    /**
     * Same fallback chain as impactPoint, except the final fallback is the protected target's
     * centre. The result is projected onto the domain sphere, so hits appear on the dome's
     * surface.
     */
    private static Vec3 domainImpactPoint(ServerPlayer caster, LivingEntity protectedTarget,
                                          DamageSource source, double radius) {
        Vec3 center = domainCenter(caster);
        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition == null && source.getDirectEntity() != null) {
            sourcePosition = source.getDirectEntity().getBoundingBox().getCenter();
        }
        if (sourcePosition == null) {
            sourcePosition = protectedTarget.getBoundingBox().getCenter();
        }
        Vec3 direction = sourcePosition.subtract(center);
        if (direction.lengthSqr() < 1.0E-6) {
            direction = protectedTarget.getLookAngle();
        }
        return center.add(direction.normalize().scale(radius));
    }

    /**
     * Falls back to the look direction when the source is at the centre, so normalize has a
     * non-zero vector to work on.
     */
    private static Vec3 sphereImpact(LivingEntity target, Vec3 sourcePosition, double radius) {
        Vec3 center = shieldCenter(target);
        Vec3 direction = sourcePosition.subtract(center);
        if (direction.lengthSqr() < 1.0E-6) {
            direction = target.getLookAngle();
        }
        return center.add(direction.normalize().scale(radius));
    }

    /**
     * Draws three rings at the feet and a burst of stone. Three spirals of 13 points each rise
     * 0.15 per point while narrowing from 0.95.
     */
    private static void emitEarthCast(ServerLevel level, ServerPlayer player) {
        Vec3 ground = player.position().add(0.0, 0.08, 0.0);
        for (int ring = 0; ring < 3; ring++) {
            emitHorizontalRing(level, ring == 1 ? EARTH_GOLD : ModParticles.METHOD_QI_EARTH.get(),
                    ground, 0.65 + ring * 0.42, 14 + ring * 4, ring * 0.45);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                player.getX(), player.getY() + 0.15, player.getZ(), 24, 1.15, 0.08, 1.15, 0.22);
        for (int stream = 0; stream < 3; stream++) {
            for (int point = 0; point < 13; point++) {
                double angle = stream * Math.PI * 2.0 / 3.0 + point * 0.58;
                double radius = 0.95 - point * 0.025;
                Vec3 p = player.position().add(Math.cos(angle) * radius, 0.12 + point * 0.15,
                        Math.sin(angle) * radius);
                point(level, point % 3 == 0 ? EARTH_GOLD : ModParticles.METHOD_QI_EARTH.get(), p);
            }
        }
    }

    /**
     * The visual centre moves 32% of the way to the player on each draw, and snaps there when more
     * than 4 blocks away (16 squared). A single remaining plate spins at 0.115 per tick, faster
     * than the 0.045 used with more plates.
     */
    private static void emitEarthShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 targetCenter = shieldCenter(player);
        state.visualCenter = state.visualCenter.distanceToSqr(targetCenter) > 16.0
                ? targetCenter
                : state.visualCenter.lerp(targetCenter, 0.32);
        int plates = plateCount(state.remaining);
        double phase = (now - state.startedAt) * (plates == 1 ? 0.115 : 0.045);
        boolean recentHit = now - state.lastHitAt <= 12L;
        for (int plate = 0; plate < plates; plate++) {
            double angle = phase + plate * Math.PI * 2.0 / Math.max(1, plates);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // 最近受击时，第一片护甲转向受击方向。
            if (recentHit && plate == 0) {
                Vec3 hitDirection = state.lastHit.subtract(state.visualCenter);
                hitDirection = new Vec3(hitDirection.x, 0.0, hitDirection.z);
                if (hitDirection.lengthSqr() > 1.0E-5) {
                    radial = hitDirection.normalize();
                }
            }
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            // Plate 0 leans by -0.22, plate 1 stands upright and plate 2 leans by +0.22. A lone
            // plate does not lean.
            double tilt = plates == 1 ? 0.0 : (plate - 1) * 0.22;
            Vec3 up = new Vec3(radial.x * tilt, 1.0, radial.z * tilt).normalize();
            Vec3 center = state.visualCenter.add(radial.scale(1.16))
                    .add(0.0, plate == 1 ? 0.12 : plate == 2 ? -0.08 : 0.0, 0.0);
            for (int x = -3; x <= 3; x++) {
                for (int y = -3; y <= 3; y++) {
                    // Each plate is a diamond of points with |x| + |y| ≤ 5, drawn as a
                    // checkerboard whose parity flips with tickCount so the pattern shimmers.
                    if (Math.abs(x) + Math.abs(y) <= 5 && ((x + y + player.tickCount) & 1) == 0) {
                        Vec3 p = center.add(tangent.scale(x * 0.14)).add(up.scale(y * 0.18));
                        point(level, ModParticles.METHOD_QI_EARTH.get(), p);
                        if ((x == 0 || y == 0) && ((x + y + plate) % 3 == 0)) {
                            point(level, EARTH_GOLD, p.add(radial.scale(0.018)));
                        }
                    }
                }
            }
            // There are 2 crack points above 67% capacity, 4 above 34% and 8 below that.
            int cracks = state.ratio() < 0.34F ? 8 : state.ratio() < 0.67F ? 4 : 2;
            for (int crack = 0; crack < cracks; crack++) {
                double offset = (crack - cracks * 0.5) * 0.095;
                point(level, EARTH_GOLD, center.add(tangent.scale(offset))
                        .add(up.scale(Math.sin(crack * 1.7) * 0.34)));
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.STONE.defaultBlockState()), center.x, center.y - 0.45, center.z,
                    plates == 1 ? 4 : 2, 0.36, 0.05, 0.36, 0.015);
        }
    }

    private static void emitEarthHit(ServerLevel level, ServerPlayer player, Vec3 impact, float ratio) {
        emitOrientedRing(level, EARTH_GOLD, impact, impact.subtract(shieldCenter(player)), 0.34, 12);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                impact.x, impact.y, impact.z, ratio < 0.35F ? 13 : 7, 0.22, 0.25, 0.22, 0.12);
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), impact.x, impact.y, impact.z,
                8, 0.20, 0.20, 0.20, 0.06);
    }

    /**
     * Stone fragments scale with plates lost, 24 per plate, on top of the ordinary hit effect.
     */
    private static void emitEarthPlateBreak(ServerLevel level, ServerPlayer player, Vec3 impact,
                                            int broken, float ratio) {
        emitEarthHit(level, player, impact, ratio);
        emitEarthShatter(level, impact, 24 * Math.max(1, broken));
        emitOrientedRing(level, ModParticles.METHOD_QI_EARTH.get(), impact,
                impact.subtract(shieldCenter(player)), 0.68, 18);
    }

    private static void emitEarthFinalBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        emitEarthShatter(level, center, 62);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.STONE.defaultBlockState()), center.x, center.y, center.z,
                36, 1.25, 0.85, 1.25, 0.12);
        level.sendParticles(EARTH_GOLD, center.x, center.y, center.z, 42, 1.10, 0.80, 1.10, 0.08);
    }

    /**
     * Five stacked rings, 0.27 apart and centred on the shield, widen slightly from 0.75.
     */
    private static void emitWindCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        level.sendParticles(ModParticles.METHOD_QI_WIND.get(), center.x, center.y, center.z,
                34, 1.00, 0.90, 1.00, 0.10);
        for (int ring = 0; ring < 5; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(),
                    center.add(0.0, (ring - 2) * 0.27, 0.0), 0.75 + ring * 0.09, 17, ring * 0.7);
        }
        level.sendParticles(ParticleTypes.GUST, center.x, center.y, center.z, 5, 0.55, 0.65, 0.55, 0.05);
    }

    private static void emitWindShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float ratio = state.ratio();
        // 护盾低于四分之一时，轮廓与气流变稀。
        if (ratio >= 0.25F || (now & 3L) != 0L) {
            emitSphere(level, WIND_PALE, center, 1.28, ratio < 0.25F ? 7 : 12, now * 0.075);
        }
        // Streams circle the centre at slightly different speeds. Below a quarter of capacity, one
        // stream in four is skipped on a rotating two-tick schedule.
        int streams = ratio < 0.25F ? 3 : 5;
        for (int stream = 0; stream < streams; stream++) {
            if (ratio < 0.25F && ((now / 2L + stream) % 4L == 0L)) {
                continue;
            }
            for (int pointIndex = 0; pointIndex < 5; pointIndex++) {
                double angle = now * (0.16 + stream * 0.008)
                        + stream * Math.PI * 2.0 / streams + pointIndex * 0.28;
                double y = center.y - 0.68 + ((pointIndex + stream * 2) % 6) * 0.27;
                double radius = 1.02 + 0.10 * Math.sin(now * 0.08 + stream);
                Vec3 p = new Vec3(center.x + Math.cos(angle) * radius, y,
                        center.z + Math.sin(angle) * radius);
                point(level, pointIndex == 2 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(), p);
            }
        }
        // Leaf and dirt debris are added every 6 game ticks.
        if (now % 6L == 0L) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.OAK_LEAVES.defaultBlockState()), center.x, center.y, center.z,
                    2, 1.05, 0.65, 1.05, 0.08);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.DIRT.defaultBlockState()), center.x, center.y, center.z,
                    2, 1.15, 0.45, 1.15, 0.09);
        }
    }

    /**
     * A direct Projectile hit draws a smaller, denser ring with gusts. Other hits draw a wider
     * ring with poofs.
     */
    private static void emitWindHit(ServerLevel level, ServerPlayer player, Vec3 impact,
                                    boolean projectile, float ratio) {
        Vec3 normal = impact.subtract(shieldCenter(player));
        emitOrientedRing(level, WIND_PALE, impact, normal, projectile ? 0.48 : 0.64, projectile ? 15 : 10);
        emitCrescent(level, ModParticles.METHOD_QI_WIND.get(), impact, normal, 0.72, 12);
        level.sendParticles(projectile ? ParticleTypes.GUST : ParticleTypes.POOF,
                impact.x, impact.y, impact.z, projectile ? 4 : 9, 0.24, 0.22, 0.24, 0.08);
        if (ratio < 0.25F) {
            level.sendParticles(WIND_PALE, impact.x, impact.y, impact.z,
                    12, 0.48, 0.42, 0.48, 0.10);
        }
    }

    /**
     * The trail is a quadratic curve. It starts 1.35 blocks back along the incoming path, ends
     * 1.55 out along the outgoing one, and is bent sideways by a control point 0.48 blocks off the
     * impact. A second curve through the impact point itself is layered on top.
     */
    private static void emitWindDeflection(ServerLevel level, ServerPlayer caster, Vec3 impact,
                                           Vec3 incoming, Vec3 outgoing) {
        Vec3 in = incoming.lengthSqr() < 1.0E-6 ? caster.getLookAngle() : incoming.normalize();
        Vec3 out = outgoing.lengthSqr() < 1.0E-6 ? in.scale(-1.0) : outgoing.normalize();
        Vec3 start = impact.subtract(in.scale(1.35));
        Vec3 end = impact.add(out.scale(1.55));
        Vec3 control = impact.add(new Vec3(-in.z, 0.18, in.x).normalize().scale(0.48));
        emitBezier(level, ModParticles.METHOD_QI_WIND.get(), start, control, end, 13);
        emitBezier(level, WIND_PALE, start, impact, end, 9);
        emitOrientedRing(level, WIND_PALE, impact, incoming, 0.42, 13);
        level.sendParticles(ParticleTypes.GUST, impact.x, impact.y, impact.z,
                3, 0.18, 0.18, 0.18, 0.03);
    }

    private static void emitWindBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        for (int ring = 0; ring < 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(),
                    center.add(0.0, (ring - 1.5) * 0.33, 0.0), 1.25 + ring * 0.32, 22, ring * 0.50);
        }
        emitWindBurst(level, player, 54);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.DIRT.defaultBlockState()), center.x, center.y, center.z,
                28, 1.8, 0.35, 1.8, 0.18);
    }

    /**
     * A bright cross is drawn on the chest at 64% of the player's height.
     */
    private static void emitBloodCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        level.sendParticles(BLOOD_DARK, center.x, center.y, center.z,
                36, 0.45, 0.85, 0.45, 0.05);
        level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), center.x, center.y, center.z,
                46, 0.68, 0.90, 0.68, 0.07);
        Vec3 chest = player.position().add(0.0, player.getBbHeight() * 0.64, 0.0);
        emitLine(level, BLOOD_BRIGHT, chest.add(-0.28, 0.0, 0.0), chest.add(0.28, 0.0, 0.0), 0.08);
        emitLine(level, BLOOD_BRIGHT, chest.add(0.0, -0.42, 0.0), chest.add(0.0, 0.45, 0.0), 0.09);
        emitBloodSphere(level, player, 28, 1.10);
    }

    /**
     * The display grows denser and darker as health falls. Below 35% shield, particles leak from
     * the last hit point, or from a fixed side point if none is recorded. Below 20% health, a
     * brighter shell pulses for 3 of every 12 ticks.
     */
    private static void emitBloodShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float hpRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        float shieldRatio = state.ratio();
        int density = hpRatio < 0.20F ? 25 : hpRatio < 0.40F ? 20 : 15;
        emitSphere(level, hpRatio < 0.40F ? BLOOD_DARK : ModParticles.METHOD_QI_BLOOD.get(),
                center, 1.07, density, now * 0.09);
        int veins = hpRatio < 0.40F ? 4 : 2;
        for (int vein = 0; vein < veins; vein++) {
            double angle = now * (0.04 + vein * 0.008) + vein * 2.1;
            Vec3 start = center.add(Math.cos(angle) * 1.02, -0.65 + vein * 0.34, Math.sin(angle) * 1.02);
            Vec3 end = center.add(Math.cos(angle + 0.65) * 1.02, 0.52 - vein * 0.12,
                    Math.sin(angle + 0.65) * 1.02);
            emitLine(level, vein % 2 == 0 ? BLOOD_BRIGHT : BLOOD_DARK, start, end, 0.24);
        }
        if (shieldRatio < 0.35F) {
            Vec3 leak = state.lastHitAt == Long.MIN_VALUE ? center.add(1.05, 0.0, 0.0) : state.lastHit;
            level.sendParticles(BLOOD_BRIGHT, leak.x, leak.y, leak.z,
                    5, 0.22, 0.30, 0.22, 0.08);
        }
        if (hpRatio < 0.20F && (now % 12L) < 3L) {
            emitSphere(level, BLOOD_BRIGHT, center, 1.22, 22, now * 0.12);
            level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), center.x, center.y, center.z,
                    10, 0.75, 0.65, 0.75, 0.08);
        }
    }

    private static void emitBloodHit(ServerLevel level, ServerPlayer player, Vec3 impact, float ratio) {
        Vec3 normal = impact.subtract(shieldCenter(player));
        emitOrientedRing(level, BLOOD_BRIGHT, impact, normal, 0.46, 15);
        level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), impact.x, impact.y, impact.z,
                16, 0.42, 0.34, 0.42, 0.12);
        level.sendParticles(BLOOD_DARK, impact.x, impact.y, impact.z,
                ratio < 0.35F ? 18 : 9, 0.35, 0.30, 0.35, 0.08);
    }

    /**
     * Twelve fragments circle the player, with gold lines joining each fragment to the one before
     * it (11 lines).
     */
    private static void emitMirrorCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        Vec3 previous = null;
        for (int fragment = 0; fragment < 12; fragment++) {
            double angle = fragment * Math.PI * 2.0 / 12.0;
            Vec3 p = center.add(Math.cos(angle) * 1.28, Math.sin(angle * 2.0) * 0.58,
                    Math.sin(angle) * 1.28);
            level.sendParticles(fragment % 2 == 0 ? MIRROR_WHITE : ModParticles.METHOD_QI_LIGHT.get(),
                    p.x, p.y, p.z, 3, 0.08, 0.08, 0.08, 0.025);
            if (previous != null) {
                emitLine(level, MIRROR_GOLD, previous, p, 0.20);
            }
            previous = p;
        }
        emitSphere(level, MIRROR_WHITE, center, 1.24, 34, player.tickCount * 0.04);
    }

    private static void emitMirrorShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float ratio = state.ratio();
        // 护盾低于四分之一时，轮廓每六刻少绘一次。
        if (ratio >= 0.25F || (now % 6L) != 0L) {
            emitSphere(level, MIRROR_WHITE, center, 1.25, ratio < 0.25F ? 8 : 13, now * 0.035);
        }
        for (int fragment = 0; fragment < 5; fragment++) {
            double angle = now * 0.035 + fragment * Math.PI * 2.0 / 5.0;
            Vec3 p = center.add(Math.cos(angle) * 1.42, Math.sin(angle * 1.7 + fragment) * 0.66,
                    Math.sin(angle) * 1.42);
            point(level, fragment % 2 == 0 ? MIRROR_GOLD : ModParticles.METHOD_QI_LIGHT.get(), p);
        }
        // The crack count is (1 - ratio) × 9, capped at 7. At half capacity that is 4.5, truncated
        // to 4.
        int cracks = Math.min(7, Math.max(0, (int) ((1.0F - ratio) * 9.0F)));
        Vec3 crackCenter = state.lastHitAt == Long.MIN_VALUE ? center.add(1.24, 0.0, 0.0) : state.lastHit;
        Vec3 normal = crackCenter.subtract(center);
        Vec3[] basis = planeBasis(normal);
        for (int crack = 0; crack < cracks; crack++) {
            // Spacing cracks by 2.399 radians, about the golden angle, spreads them around the hit
            // without lining up.
            double angle = crack * 2.399 + now * 0.006;
            Vec3 end = crackCenter.add(basis[0].scale(Math.cos(angle) * (0.22 + crack * 0.025)))
                    .add(basis[1].scale(Math.sin(angle) * (0.22 + crack * 0.025)));
            emitLine(level, crack % 2 == 0 ? MIRROR_WHITE : MIRROR_GOLD, crackCenter, end, 0.10);
        }
        if (ratio < 0.25F && (now & 3L) == 0L) {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    7, 1.15, 0.80, 1.15, 0.03);
        }
    }

    private static void emitMirrorHit(ServerLevel level, ServerPlayer player, Vec3 impact, float ratio) {
        Vec3 normal = impact.subtract(shieldCenter(player));
        emitOrientedRing(level, MIRROR_WHITE, impact, normal, 0.48, 16);
        emitOrientedRing(level, MIRROR_GOLD, impact, normal, 0.25, 10);
        Vec3[] basis = planeBasis(normal);
        for (int crack = 0; crack < (ratio < 0.35F ? 7 : 4); crack++) {
            double angle = crack * Math.PI * 2.0 / 7.0;
            Vec3 end = impact.add(basis[0].scale(Math.cos(angle) * 0.52))
                    .add(basis[1].scale(Math.sin(angle) * 0.52));
            emitLine(level, MIRROR_WHITE, impact, end, 0.11);
        }
    }

    private static void emitMirrorReflectionStart(ServerLevel level, ServerPlayer caster, Vec3 impact) {
        Vec3 normal = impact.subtract(shieldCenter(caster));
        emitReflectionSymbol(level, impact, normal, false);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Drawn on every call while the projectile is held frozen.
     */
    private static void emitMirrorSuspension(ServerLevel level, ServerPlayer caster, Vec3 projectilePosition) {
        emitOrientedRing(level, MIRROR_WHITE, projectilePosition,
                projectilePosition.subtract(shieldCenter(caster)), 0.24, 8);
    }

    private static void emitMirrorReflectionSuccess(ServerLevel level, ServerPlayer caster,
                                                    Vec3 projectilePosition, UUID originalOwnerId) {
        level.sendParticles(ParticleTypes.FLASH, projectilePosition.x, projectilePosition.y, projectilePosition.z,
                1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(), projectilePosition.x, projectilePosition.y,
                projectilePosition.z, 34, 0.55, 0.55, 0.55, 0.13);
        level.sendParticles(MIRROR_GOLD, projectilePosition.x, projectilePosition.y, projectilePosition.z,
                20, 0.42, 0.42, 0.42, 0.10);
        // A line back to the original shooter is drawn only if that entity is still present in the
        // level.
        if (originalOwnerId != null) {
            Entity originalOwner = level.getEntity(originalOwnerId);
            if (originalOwner != null) {
                emitLine(level, MIRROR_WHITE, projectilePosition,
                        originalOwner.getBoundingBox().getCenter(), 0.42);
            }
        }
    }

    private static void emitMirrorReflectionFailure(ServerLevel level, ServerPlayer caster, Vec3 impact) {
        Vec3 normal = impact.subtract(shieldCenter(caster));
        emitReflectionSymbol(level, impact, normal, true);
        level.sendParticles(MIRROR_WHITE, impact.x, impact.y, impact.z,
                24, 0.45, 0.45, 0.45, 0.11);
    }

    private static void emitMirrorBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        emitSphere(level, MIRROR_WHITE, center, 1.25, 54, player.tickCount * 0.04);
        level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(), center.x, center.y, center.z,
                180, 1.45, 1.15, 1.45, 0.18);
        level.sendParticles(MIRROR_GOLD, center.x, center.y, center.z,
                96, 1.25, 1.00, 1.25, 0.14);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        for (int ring = 0; ring < 3; ring++) {
            emitHorizontalRing(level, MIRROR_WHITE, center, 0.80 + ring * 0.55, 22, ring * 0.35);
        }
    }

    /**
     * The broken form skips the even rays, leaving 3 of 6, and uses a sparser white outer ring
     * instead of gold.
     */
    private static void emitReflectionSymbol(ServerLevel level, Vec3 center, Vec3 normal, boolean broken) {
        emitOrientedRing(level, broken ? MIRROR_WHITE : MIRROR_GOLD, center, normal, 0.52, broken ? 11 : 18);
        emitOrientedRing(level, MIRROR_WHITE, center, normal, 0.27, 12);
        Vec3[] basis = planeBasis(normal);
        for (int ray = 0; ray < 6; ray++) {
            if (broken && ray % 2 == 0) {
                continue;
            }
            double angle = ray * Math.PI / 3.0;
            Vec3 end = center.add(basis[0].scale(Math.cos(angle) * 0.65))
                    .add(basis[1].scale(Math.sin(angle) * 0.65));
            emitLine(level, broken ? MIRROR_WHITE : MIRROR_GOLD, center, end, 0.14);
        }
    }

    /**
     * The ribbon payload carries 10 and the radius. Four ground rings are drawn at quarter steps
     * of the radius and three nested shells at thirds of it.
     */
    private static void emitDomainCast(ServerLevel level, ServerPlayer caster, DomainState state) {
        Vec3 center = domainCenter(caster);
        SpellRibbonPayload.send(level, "yuangang_hujie", center, new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0),
                caster.getId(), 10, (float) state.radius);
        level.sendParticles(ModParticles.METHOD_QI_NEUTRAL.get(), center.x, center.y, center.z,
                72, 0.80, 1.25, 0.80, 0.16);
        level.sendParticles(DOMAIN_WHITE, center.x, center.y + 1.6, center.z,
                38, 0.18, 1.80, 0.18, 0.08);
        for (int ring = 1; ring <= 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? DOMAIN_BLUE : DOMAIN_WHITE,
                    caster.position().add(0.0, 0.08, 0.0), state.radius * ring / 4.0,
                    18 + ring * 5, ring * 0.42);
        }
        for (int shell = 1; shell <= 3; shell++) {
            emitSphere(level, shell == 3 ? DOMAIN_WHITE : ModParticles.METHOD_QI_NEUTRAL.get(),
                    center, state.radius * shell / 3.0, 20 + shell * 7, shell * 0.55);
        }
    }

    /**
     * Resends the ribbon payload on every draw. A ring sweeps up and down the dome to ±62% of the
     * radius, its width taken from the sphere. For example, radius 6 at height 3.72 gives √(36 −
     * 13.84) ≈ 4.71.
     */
    private static void emitDomainShield(ServerLevel level, ServerPlayer caster, DomainState state, long now) {
        Vec3 center = domainCenter(caster);
        SpellRibbonPayload.send(level, "yuangang_hujie", center, new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0),
                caster.getId(), 10, (float) state.radius);
        float ratio = state.ratio();
        emitDomainSphere(level, caster, state, ratio < 0.15F ? 38 : 24);
        emitHorizontalRing(level, ratio < 0.15F ? DOMAIN_WHITE : DOMAIN_BLUE,
                caster.position().add(0.0, 0.07, 0.0), state.radius, 32, now * 0.025);
        double latitude = Math.sin(now * 0.035) * state.radius * 0.62;
        double latitudeRadius = Math.sqrt(Math.max(0.0, state.radius * state.radius - latitude * latitude));
        emitHorizontalRing(level, DOMAIN_BLUE, center.add(0.0, latitude, 0.0),
                latitudeRadius, 22, -now * 0.03);
        level.sendParticles(ModParticles.METHOD_QI_NEUTRAL.get(), center.x, caster.getY() + 0.20,
                center.z, 8, state.radius * 0.62, 0.08, state.radius * 0.62, 0.04);
        // There are no cracks above 70% capacity, then 2, 5 and 9 as capacity passes 40% and 15%.
        int condition = ratio > 0.70F ? 0 : ratio > 0.40F ? 2 : ratio > 0.15F ? 5 : 9;
        Vec3 crackCenter = state.lastHitAt == Long.MIN_VALUE ? center.add(state.radius, 0.0, 0.0) : state.lastHit;
        Vec3 normal = crackCenter.subtract(center);
        Vec3[] basis = planeBasis(normal);
        for (int crack = 0; crack < condition; crack++) {
            double angle = crack * 2.399 + now * 0.003;
            Vec3 start = crackCenter.add(basis[0].scale(Math.cos(angle) * crack * 0.09))
                    .add(basis[1].scale(Math.sin(angle) * crack * 0.09));
            Vec3 end = start.add(basis[0].scale(Math.cos(angle + 0.70) * (0.35 + crack * 0.05)))
                    .add(basis[1].scale(Math.sin(angle + 0.70) * (0.35 + crack * 0.05)));
            emitLine(level, ratio < 0.15F ? DOMAIN_WHITE : DOMAIN_BLUE, start, end, 0.18);
        }
        if (ratio < 0.40F) {
            level.sendParticles(DOMAIN_BLUE, crackCenter.x, crackCenter.y, crackCenter.z,
                    ratio < 0.15F ? 18 : 7, 0.65, 0.65, 0.65, 0.09);
        }
        // Below 15%, a flickering outer shell and end-rod sparks are shown for 4 of every 8 ticks.
        if (ratio < 0.15F && (now % 8L) < 4L) {
            emitSphere(level, DOMAIN_WHITE, center, state.radius + 0.10 * Math.sin(now), 28, now * 0.08);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 13, state.radius * 0.75, state.radius * 0.55, state.radius * 0.75, 0.08);
        }
    }

    /**
     * Rings are drawn where the projectile meets the dome and around the projectile. Three short
     * lines trail behind it against its motion.
     */
    private static void emitDomainProjectileSlow(ServerLevel level, ServerPlayer caster, DomainState state, Projectile projectile) {
        Vec3 impact = sphereImpact(caster, projectile.position(), state.radius);
        Vec3 normal = projectile.getDeltaMovement().lengthSqr() < 1.0E-6
                ? impact.subtract(domainCenter(caster)) : projectile.getDeltaMovement();
        emitOrientedRing(level, DOMAIN_BLUE, impact, normal, 0.72, 18);
        emitOrientedRing(level, DOMAIN_WHITE, projectile.position(), normal, 0.30, 11);
        Vec3 direction = normal.normalize();
        for (int stream = 0; stream < 3; stream++) {
            Vec3 start = projectile.position().subtract(direction.scale(0.35 + stream * 0.20));
            Vec3 end = projectile.position().subtract(direction.scale(1.15 + stream * 0.25));
            emitLine(level, stream == 1 ? DOMAIN_WHITE : DOMAIN_BLUE, start, end, 0.16);
        }
    }

    private static void emitDomainImpact(ServerLevel level, ServerPlayer caster, Vec3 hit, DomainState state) {
        float ratio = state.ratio();
        Vec3 normal = hit.subtract(domainCenter(caster));
        // Below 40% capacity the ring is wider and denser, and below 15% it turns white with
        // end-rod sparks.
        emitOrientedRing(level, ratio < 0.15F ? DOMAIN_WHITE : DOMAIN_BLUE, hit, normal, ratio < 0.40F ? 1.25 : 0.85, ratio < 0.40F ? 24 : 17);
        level.sendParticles(ratio < 0.15F ? ParticleTypes.END_ROD : ModParticles.METHOD_QI_NEUTRAL.get(),
                hit.x, hit.y, hit.z, ratio < 0.15F ? 26 : 12, 0.55, 0.65, 0.55, 0.08);
        if (ratio < 0.70F) {
            Vec3[] basis = planeBasis(normal);
            for (int crack = 0; crack < (ratio < 0.40F ? 7 : 3); crack++) {
                double angle = crack * 2.1;
                Vec3 end = hit.add(basis[0].scale(Math.cos(angle) * 0.95)).add(basis[1].scale(Math.sin(angle) * 0.95));
                emitLine(level, DOMAIN_WHITE, hit, end, 0.17);
            }
        }
    }

    /**
     * Drawn only while the caster is ticked and still in the dimension where the domain collapsed.
     * Leaving that dimension or passing the expiry drops the entry.
     */
    private static void tickDomainAfterimage(ServerPlayer caster, long now) {
        DomainAfterimage afterimage = DOMAIN_AFTERIMAGES.get(caster.getUUID());
        if (afterimage == null) {
            return;
        }
        if (now >= afterimage.expiresAt || !caster.serverLevel().dimension().equals(afterimage.dimension)) {
            DOMAIN_AFTERIMAGES.remove(caster.getUUID());
            return;
        }
        if ((now & 1L) != 0L) {
            // 余波持续一秒，隔一刻绘制一次。
            return;
        }
        // fade falls from 1 to 0 over the 20 ticks. The ring switches from white to blue below
        // 0.45 and shrinks slightly as it fades. The ring and 8 spokes sit 0.92 below the stored
        // centre, near the caster's feet.
        float fade = (afterimage.expiresAt - now) / 20.0F;
        emitHorizontalRing(caster.serverLevel(), fade > 0.45F ? DOMAIN_WHITE : DOMAIN_BLUE,
                afterimage.center.add(0.0, -0.92, 0.0), afterimage.radius * (0.96 + fade * 0.04), 34, now * 0.018);
        for (int spoke = 0; spoke < 8; spoke++) {
            double angle = spoke * Math.PI / 4.0 + now * 0.004;
            Vec3 end = afterimage.center.add(Math.cos(angle) * afterimage.radius, -0.92, Math.sin(angle) * afterimage.radius);
            emitLine(caster.serverLevel(), DOMAIN_BLUE, afterimage.center.add(0.0, -0.92, 0.0), end, 0.65);
        }
    }

    private static void emitBloodSphere(ServerLevel level, ServerPlayer player, int count, double radius) {
        emitSphere(level, ModParticles.METHOD_QI_BLOOD.get(), shieldCenter(player), radius, count, player.tickCount * 0.055);
    }

    private static void emitDomainSphere(ServerLevel level, ServerPlayer caster, DomainState state, int count) {
        emitSphere(level, ModParticles.METHOD_QI_NEUTRAL.get(), domainCenter(caster), state.radius, count, caster.tickCount * 0.018);
    }

    /**
     * Spreads count points evenly over the sphere. Heights step from near +1 to near -1, and each
     * point turns by the golden angle. phase rotates the whole pattern, and a count of 0 draws
     * nothing.
     */
    private static void emitSphere(ServerLevel level, ParticleOptions particle, Vec3 center,
                                   double radius, int count, double phase) {
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < count; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / count;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = i * goldenAngle + phase;
            point(level, particle, new Vec3(center.x + Math.cos(angle) * horizontal * radius,
                    center.y + y * radius, center.z + Math.sin(angle) * horizontal * radius));
        }
    }

    private static void emitHorizontalRing(ServerLevel level, ParticleOptions particle,
                                           Vec3 center, double radius, int count, double phase) {
        for (int i = 0; i < count; i++) {
            double angle = phase + i * Math.PI * 2.0 / count;
            point(level, particle, center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
        }
    }

    private static void emitOrientedRing(ServerLevel level, ParticleOptions particle, Vec3 center,
                                         Vec3 normal, double radius, int count) {
        Vec3[] basis = planeBasis(normal);
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2.0 / count;
            Vec3 p = center.add(basis[0].scale(Math.cos(angle) * radius))
                    .add(basis[1].scale(Math.sin(angle) * radius));
            point(level, particle, p);
        }
    }

    /**
     * Spans an arc of 1.44π, about 259 degrees, centred on the first basis axis. Math.max(1, count
     * - 1) keeps a single-point crescent from dividing by zero.
     */
    private static void emitCrescent(ServerLevel level, ParticleOptions particle, Vec3 center,
                                     Vec3 normal, double radius, int count) {
        Vec3[] basis = planeBasis(normal);
        for (int i = 0; i < count; i++) {
            double angle = -Math.PI * 0.72 + i * Math.PI * 1.44 / Math.max(1, count - 1);
            Vec3 p = center.add(basis[0].scale(Math.cos(angle) * radius))
                    .add(basis[1].scale(Math.sin(angle) * radius));
            point(level, particle, p);
        }
    }

    /**
     * Returns two unit vectors perpendicular to the normal and to each other. Near-vertical
     * normals use the x axis as a helper so the cross product does not vanish, and a zero normal
     * is treated as +z.
     */
    private static Vec3[] planeBasis(Vec3 normal) {
        Vec3 n = normal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : normal.normalize();
        Vec3 helper = Math.abs(n.y) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 first = n.cross(helper).normalize();
        Vec3 second = n.cross(first).normalize();
        return new Vec3[]{first, second};
    }

    /**
     * Point count is distance / spacing rounded up, kept between 2 and 80, with spacing no smaller
     * than 0.04. The loop includes both ends, so a 1-block line at 0.1 spacing draws 11 particles.
     */
    private static void emitLine(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, double spacing) {
        double distance = start.distanceTo(end);
        int points = Math.max(2, Math.min(80, Mth.ceil(distance / Math.max(0.04, spacing))));
        for (int i = 0; i <= points; i++) {
            point(level, particle, start.lerp(end, i / (double) points));
        }
    }

    /**
     * Quadratic curve through the control point, drawn with points + 1 particles including both
     * ends.
     */
    private static void emitBezier(ServerLevel level, ParticleOptions particle, Vec3 start,
                                   Vec3 control, Vec3 end, int points) {
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double inverse = 1.0 - t;
            Vec3 p = start.scale(inverse * inverse)
                    .add(control.scale(2.0 * inverse * t))
                    .add(end.scale(t * t));
            point(level, particle, p);
        }
    }

    /**
     * One particle with a tiny spread and no speed, so it stays where it was placed.
     */
    private static void point(ServerLevel level, ParticleOptions particle, Vec3 position) {
        level.sendParticles(particle, position.x, position.y, position.z, 1, 0.008, 0.008, 0.008, 0.0);
    }

    private static void emitEarthShatter(ServerLevel level, Vec3 position, int count) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                position.x, position.y, position.z, count, 0.80, 0.80, 0.80, 0.16);
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), position.x, position.y, position.z,
                Math.max(6, count / 2), 0.80, 0.80, 0.80, 0.06);
    }

    private static void emitWindBurst(ServerLevel level, LivingEntity entity, int count) {
        level.sendParticles(ModParticles.METHOD_QI_WIND.get(), entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), count, 0.90, 0.80, 0.90, 0.10);
        level.sendParticles(ParticleTypes.GUST, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(), Math.max(2, count / 8), 0.50, 0.50, 0.50, 0.05);
    }

    /**
     * Gives each ally currently inside the domain the per-caster bar with its current value.
     * Former viewers who left have their bar cleared. The set is then replaced with the current
     * viewers, and the loop runs over a copy so the set is not changed while it is being read.
     */
    private static void syncDomainViewers(ServerPlayer caster, DomainState state) {
        Set<UUID> current = new HashSet<>();
        for (ServerPlayer player : caster.serverLevel().players()) {
            if (insideDomain(caster, player, state) && isProtectedAlly(caster, player)) {
                current.add(player.getUUID());
                PlayerShieldManager.set(player, domainSource(caster), state.remaining, state.max);
            }
        }
        for (UUID oldViewer : new HashSet<>(state.viewers)) {
            if (!current.contains(oldViewer)) {
                ServerPlayer player = serverPlayer(caster.serverLevel(), oldViewer);
                if (player != null) {
                    PlayerShieldManager.clear(player, domainSource(caster));
                }
            }
        }
        state.viewers.clear();
        state.viewers.addAll(current);
    }

    /**
     * Clears the bar for every recorded viewer still found in the caster's level, then forgets
     * them.
     */
    private static void clearDomainViewers(ServerPlayer caster, DomainState state) {
        for (UUID viewer : state.viewers) {
            ServerPlayer player = serverPlayer(caster.serverLevel(), viewer);
            if (player != null) {
                PlayerShieldManager.clear(player, domainSource(caster));
            }
        }
        state.viewers.clear();
    }

    /**
     * The source includes the caster's UUID, so a player inside two domains keeps a separate bar
     * for each.
     */
    private static String domainSource(ServerPlayer caster) {
        return "yuangang_hujie:" + caster.getUUID();
    }

    /**
     * Returns null when no ServerPlayer with that UUID is in this level, for example after logging
     * out or changing dimension.
     */
    private static ServerPlayer serverPlayer(ServerLevel level, UUID playerId) {
        Player player = level.getPlayerByUUID(playerId);
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    /**
     * Mutable state for one personal shield. remaining is drained in place by the absorb methods.
     * visualCenter, startedAt and lastHit drive only the drawing. A lastHitAt of Long.MIN_VALUE
     * means no hit has been recorded yet.
     */
    private static final class ShieldState {
        private float remaining;
        private final float max;
        private final long expiresAt;
        private final long startedAt;
        private net.minecraft.world.phys.Vec3 visualCenter;
        private net.minecraft.world.phys.Vec3 lastHit = net.minecraft.world.phys.Vec3.ZERO;
        private long lastHitAt = Long.MIN_VALUE;

        private ShieldState(float remaining, float max, long expiresAt,
                            long startedAt, net.minecraft.world.phys.Vec3 visualCenter) {
            this.remaining = remaining;
            this.max = max;
            this.expiresAt = expiresAt;
            this.startedAt = startedAt;
            this.visualCenter = visualCenter;
        }

        private void recordHit(net.minecraft.world.phys.Vec3 hit, long gameTime) {
            this.lastHit = hit;
            this.lastHitAt = gameTime;
        }

        /**
         * Returns 0 when max is not positive, and is clamped to the range 0 to 1.
         */
        private float ratio() {
            return max <= 0.0F ? 0.0F : Mth.clamp(remaining / max, 0.0F, 1.0F);
        }
    }

    /**
     * State for one domain. viewers holds the players currently shown its bar, so
     * syncDomainViewers and clearDomainViewers know whose bar to remove.
     */
    private static final class DomainState {
        private float remaining;
        private final float max;
        private final double radius;
        private final int sustainCost;
        private final long startedAt;
        private net.minecraft.world.phys.Vec3 lastHit = net.minecraft.world.phys.Vec3.ZERO;
        private long lastHitAt = Long.MIN_VALUE;
        private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

        private DomainState(float remaining, float max, double radius,
                            int sustainCost, long startedAt) {
            this.remaining = remaining;
            this.max = max;
            this.radius = radius;
            this.sustainCost = sustainCost;
            this.startedAt = startedAt;
        }

        private void recordHit(net.minecraft.world.phys.Vec3 hit, long gameTime) {
            lastHit = hit;
            lastHitAt = gameTime;
        }

        private float ratio() {
            return max <= 0.0F ? 0.0F : Mth.clamp(remaining / max, 0.0F, 1.0F);
        }
    }

    private record DomainStats(int activationCost, int sustainCost, float capacity, double radius) {
    }

    /**
     * originalOwnerId is null when the projectile had no owner at the time it was frozen.
     */
    private record PendingReflection(UUID reflectorId, long releaseAt,
                                     net.minecraft.world.phys.Vec3 incomingVelocity, UUID originalOwnerId) {
    }

    /**
     * Records the dimension so the afterimage stops drawing once the caster is in another one.
     */
    private record DomainAfterimage(net.minecraft.world.phys.Vec3 center, double radius, long expiresAt,
                                    ResourceKey<Level> dimension) {
    }
}
