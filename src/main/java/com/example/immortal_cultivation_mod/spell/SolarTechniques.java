/*
 * Implements five solar techniques for players on the cultivation method that
 * CultivationMethods.isDariBatiJue accepts, plus the visual, damage and terrain effects behind
 * them. canCast gates each technique by active method, rounded solar power, the XUYANG effect and,
 * for jiyang_yike, proficiency and isDariLinshen; cast re-checks that gate and then dispatches to
 * one private handler per technique. Buff-like techniques store game-time deadlines and charge
 * values under "immortal_cultivation_mod:" keys in the player's persistent data, which tickHeldSun
 * later reads back. The thrown techniques create a SpellTriggerProjectileEntity, and the public
 * tick, activate and impact methods take that projectile or its impact point to draw flight
 * particles, explode, and run the timed dari_zhen impact sequence. The many emit helpers only send
 * server particles, built from rings, spheres and rays around a centre point.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SolarTechniqueModelEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds only static state and methods, so every caller shares the constant particle options and
 * the explosion calculator.
 */
public final class SolarTechniques {
    /**
     * Compared after Math.round in canCast, so a solar power of 98.5 rounds to 99 and already
     * meets this requirement.
     */
    private static final float EXTREME_YANG_REQUIRED_SOLAR = 99.0F;
    /**
     * The normalized ids this class answers for; isTechnique, canCast and cast all normalize
     * through ModSpells.normalizeId before looking an id up here.
     */
    private static final Set<String> SPELLS = Set.of("yangyan_futi", "dari_zhen", "lieyang_bu", "rilun", "jiyang_yike");
    /**
     * Dust particles take an RGB colour in 0..1 and a size; GOLD is a deeper orange-gold at size
     * 1.35.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.63F, 0.04F), 1.35F);
    /**
     * A paler, larger dust (size 1.65) that marks highlights such as every third point of rings
     * and domes.
     */
    private static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.64F), 1.65F);
    /**
     * Serves as the entity search radius and falloff distance for the dari_zhen explosion and
     * second pulse, and as the outer shock-ring radius.
     */
    private static final double RIYUN_RADIUS = 10.0;
    /**
     * Impact ages 0 through 3 draw the collapsing sun, and the explosion fires at the next age, 4.
     */
    private static final int RIYUN_COLLAPSE_TICKS = 3;
    /**
     * Only impacts whose solar snapshot is at least 99.5 fire a second pulse, and they do it at
     * this age.
     */
    private static final int RIYUN_SECOND_PULSE_TICK = 14;
    /**
     * Entity damage and knockback from the dari_zhen blast come only from explodeRiyun's own loop;
     * this calculator keeps the explosion itself from hurting or pushing any entity.
     */
    private static final ExplosionDamageCalculator RIYUN_TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }

        // Block decisions stay with the default calculator, so only entities are excluded from the
        // blast.
        @Override
        public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
            return super.shouldBlockExplode(explosion, level, pos, state, power);
        }
    };

    /**
     * Static-only holder; no instances are made.
     */
    private SolarTechniques() {
    }

    /**
     * Normalizes before checking, so any id form that ModSpells.normalizeId maps to one of the
     * five ids counts as a solar technique.
     */
    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, so the player sees only
     * that one action-bar message. An id outside SPELLS returns false without any message.
     */
    public static boolean canCast(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized)) return false;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) {
            message(player, "solar_wrong_method");
            return false;
        }
        // Per-technique solar requirements; the thrown dari_zhen needs 50 and the held-or-thrown
        // rilun needs 70.
        float threshold = switch (normalized) {
            case "dari_zhen" -> 50.0F;
            case "lieyang_bu" -> 40.0F;
            case "yangyan_futi" -> 30.0F;
            case "rilun" -> 70.0F;
            case "jiyang_yike" -> EXTREME_YANG_REQUIRED_SOLAR;
            default -> 101.0F;
        };
        float required = threshold;
        // Both sides are rounded to whole numbers, so a solar power of 49.5 rounds to 50 and
        // passes dari_zhen's 50 requirement, while 49.4 rounds to 49 and fails. The message shows
        // the rounded requirement.
        if (Math.round(CultivationMethods.solarPower(data)) < Math.round(required)) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.solar_too_low", Math.round(required)), true);
            return false;
        }
        // XUYANG blocks only dari_zhen, rilun and jiyang_yike; yangyan_futi and lieyang_bu stay
        // castable while it lasts.
        if (player.hasEffect(ModEffects.XUYANG)
                && ("dari_zhen".equals(normalized) || "rilun".equals(normalized) || "jiyang_yike".equals(normalized))) {
            message(player, "solar_exhausted");
            return false;
        }
        // jiyang_yike needs two more conditions, checked only after the solar and XUYANG checks
        // pass: a dari_bati_jue proficiency of at least 1000, and a true result from
        // DariBatiJue.isDariLinshen.
        if ("jiyang_yike".equals(normalized)) {
            if (data.methodProficiency("dari_bati_jue") < 1000) {
                message(player, "solar_requires_perfected");
                return false;
            }
            if (!DariBatiJue.isDariLinshen(player, data)) {
                message(player, "solar_requires_noon");
                return false;
            }
        }
        return true;
    }

    /**
     * Re-runs canCast, so callers need no check of their own. The charge is clamped through
     * SpellCharge.clamp; the solar value passed to the handlers is the raw value, not the 0..100
     * clamp that solarPowerFor applies. The result is the handler's result, which is false when a
     * projectile could not be added.
     */
    public static boolean cast(ServerPlayer player, String spellId, float chargeScale, Consumer<Entity> projectileHook) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!canCast(player, normalized)) return false;
        float charge = SpellCharge.clamp(chargeScale);
        float solar = CultivationMethods.solarPower(ModAttachments.getData(player));
        return switch (normalized) {
            case "yangyan_futi" -> castYangyan(player, solar, charge);
            case "dari_zhen" -> castRiyun(player, solar, charge, projectileHook);
            case "lieyang_bu" -> castLieyangBu(player, solar, charge);
            case "rilun" -> castRilun(player, solar, charge, projectileHook);
            case "jiyang_yike" -> castExtreme(player);
            default -> false;
        };
    }

    /**
     * Only records state and plays effects: a deadline 200 ticks ahead and the charge go into
     * persistent data for later ticks to read. The ring radius grows with solar, for example solar
     * 60 gives 1.1 + 0.4 = 1.5 blocks.
     */
    private static boolean castYangyan(ServerPlayer player, float solar, float charge) {
        ServerLevel level = player.serverLevel();
        player.getPersistentData().putLong("immortal_cultivation_mod:yangyan_until", level.getGameTime() + 200L);
        player.getPersistentData().putFloat("immortal_cultivation_mod:yangyan_charge", charge);
        Vec3 center = player.getBoundingBox().getCenter();
        emitRing(level, center, 1.1 + solar / 150.0, 34, ModParticles.METHOD_QI_FIRE.get());
        level.sendParticles(WHITE_GOLD, center.x, center.y, center.z, 28, 0.48, 0.75, 0.48, 0.06);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 1.35F);
        return true;
    }

    /**
     * Launches the dari_zhen projectile from a point in front of and right of the eyes, the same
     * point tickRiyunCharge draws the charging sun at, so the launch picks up where the charge
     * visuals were.
     */
    private static boolean castRiyun(ServerPlayer player, float solar, float charge, Consumer<Entity> projectileHook) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle().normalize();
        // Crossing world up with the look vector gives a horizontal right-hand direction; looking
        // straight up or down makes it near zero, so the +X fallback keeps the offset defined.
        Vec3 right = new Vec3(0.0, 1.0, 0.0).cross(look);
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 hand = player.getEyePosition().add(look.scale(0.58)).add(right.scale(0.38)).add(0.0, 0.28, 0.0);
        emitRiyunPalmSun(level, hand, look, right, 0.52, player.tickCount * 0.14);
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, player, "dari_zhen", charge);
        projectile.setPos(hand.x, hand.y, hand.z);
        // A full charge throws faster (1.48 against 1.22) with zero inaccuracy, so the projectile
        // flies along the look vector.
        projectile.shoot(look.x, look.y, look.z, SpellCharge.isFull(charge) ? 1.48F : 1.22F, 0.0F);
        // The hook sees the projectile before addFreshEntity, so the caller can adjust or record
        // it before it enters the level.
        projectileHook.accept(projectile);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.25F, 0.72F);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F, 1.65F);
        return level.addFreshEntity(projectile);
    }

    /**
     * Launches the player rather than spawning anything. The speed scales with solar and charge,
     * for example solar 90 gives 1.05 + 1.0 = 2.05, and a full charge raises that to 2.5625.
     */
    private static boolean castLieyangBu(ServerPlayer player, float solar, float charge) {
        Vec3 look = player.getLookAngle().normalize();
        double distanceScale = (1.05 + solar / 90.0) * (SpellCharge.isFull(charge) ? 1.25 : 1.0);
        // The vertical part is lifted by 0.18 and held at 0.28 or more before normalizing, so even
        // looking down sends the player upward.
        Vec3 launch = new Vec3(look.x, Math.max(0.28, look.y + 0.18), look.z).normalize().scale(distanceScale);
        player.setDeltaMovement(launch);
        CombatFeedbackEvents.dashStarted(player, launch, 0.65F, 22);
        // Setting hurtMarked makes the server send the new velocity to the client, which owns
        // player motion.
        player.hurtMarked = true;
        player.resetFallDistance();
        // These flags mark a leap in progress that has not yet left the ground; they and the
        // stored charge are left for later tick logic to read, with landingShockwave as the damage
        // step for a landing.
        player.getPersistentData().putBoolean("immortal_cultivation_mod:lieyang_leap", true);
        player.getPersistentData().putBoolean("immortal_cultivation_mod:lieyang_airborne", false);
        player.getPersistentData().putFloat("immortal_cultivation_mod:lieyang_charge", charge);
        emitRing(player.serverLevel(), player.position().add(0.0, 0.12, 0.0), 1.25, 30, ModParticles.METHOD_QI_LIGHT.get());
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1.0F, 1.45F);
        return true;
    }

    /**
     * Sneaking holds the sun instead of throwing it, with a deadline 300 ticks ahead for a full
     * charge or 200 otherwise.
     */
    private static boolean castRilun(ServerPlayer player, float solar, float charge, Consumer<Entity> projectileHook) {
        if (player.isShiftKeyDown()) {
            player.getPersistentData().putLong("immortal_cultivation_mod:rilun_hold_until", player.serverLevel().getGameTime() + (SpellCharge.isFull(charge) ? 300L : 200L));
            player.getPersistentData().putFloat("immortal_cultivation_mod:rilun_charge", charge);
            SolarTechniqueModelEntity.spawnAttached(player.serverLevel(), player, 0);
            // Runs one held-sun tick at once so the sun's particles appear on the cast tick; its
            // damage pulse fires now only if tickCount is already a multiple of 20.
            tickHeldSun(player, solar);
            return true;
        }
        ServerLevel level = player.serverLevel();
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, player, "rilun", charge);
        Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.85));
        projectile.setPos(start.x, start.y, start.z);
        // A full charge throws faster, 1.05 against 0.82.
        projectile.shoot(player.getLookAngle().x, player.getLookAngle().y, player.getLookAngle().z, SpellCharge.isFull(charge) ? 1.05F : 0.82F, 0.0F);
        projectileHook.accept(projectile);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.1F, 1.55F);
        return level.addFreshEntity(projectile);
    }

    /**
     * Ignores solar and charge: it records a 200-tick deadline, attaches model variant 1, and
     * plays the burst effects.
     */
    private static boolean castExtreme(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.getPersistentData().putLong("immortal_cultivation_mod:jiyang_until", level.getGameTime() + 200L);
        SolarTechniqueModelEntity.spawnAttached(level, player, 1);
        Vec3 center = player.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 3, 0.15, 0.2, 0.15, 0.0);
        level.sendParticles(WHITE_GOLD, center.x, center.y, center.z, 90, 0.75, 1.15, 0.75, 0.16);
        emitRing(level, player.position().add(0.0, 0.1, 0.0), 3.0, 80, ModParticles.METHOD_QI_FIRE.get());
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.5F, 0.75F);
        return true;
    }

    /**
     * Reads the charge that castRilun stored; a missing key reads as 0 and is then clamped.
     * Particles appear every tick, the sphere every other tick, and the damage, night vision and
     * melting step runs once every 20 ticks.
     */
    public static void tickHeldSun(ServerPlayer player, float solar) {
        ServerLevel level = player.serverLevel();
        float charge = SpellCharge.clamp(player.getPersistentData().getFloat("immortal_cultivation_mod:rilun_charge"));
        Vec3 center = player.getEyePosition().add(player.getLookAngle().scale(0.7)).add(0.0, 0.48, 0.0);
        if (player.tickCount % 2 == 0) {
            emitSphere(level, center, 0.42 + solar / 260.0, ModParticles.METHOD_QI_LIGHT.get(), GOLD, player.tickCount * 0.08);
        }
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 3, 0.2, 0.2, 0.2, 0.01);
        if (player.tickCount % 20 != 0) return;
        // Forty ticks of night vision outlasts the 20-tick pulse interval, so the effect does not
        // lapse between pulses while the sun is held.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 40, 0, false, false, true));
        // For example, solar 70 gives 3.5 + 2.0 = 5.5 blocks, and a full charge raises it to 6.6;
        // the melting pass then uses ceil(6.6) = 7.
        double radius = (3.5 + solar / 35.0) * (SpellCharge.isFull(charge) ? 1.20 : 1.0);
        // The search area is a cube around the sun, not a sphere, and keeps only combat enemies
        // other than the holder.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                living -> living != player && NpcProfile.isCombatEnemy(player, living))) {
            // The base is 18 + 0.22 × solar, for example 40 at solar 100, before charge scaling
            // and SpellDamageHelper.
            target.hurt(player.damageSources().indirectMagic(player, player),
                    SpellDamageHelper.damage(player, SpellCharge.damage(18.0F + solar * 0.22F, charge), ModSpells.get("rilun")));
            target.igniteForSeconds(2.0F);
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, true));
        }
        meltSnowAndIce(level, player, BlockPos.containing(center), (int) Math.ceil(radius));
    }

    /**
     * Only draws particles, and only on the server: dari_zhen draws its flight every tick, rilun a
     * sphere on even ticks, and any other id draws nothing.
     */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!(projectile.level() instanceof ServerLevel level)) return;
        if ("dari_zhen".equals(projectile.spellId())) {
            emitRiyunFlight(level, projectile);
            return;
        }
        if (!"rilun".equals(projectile.spellId())) return;
        if (projectile.tickCount % 2 != 0) return;
        Vec3 center = projectile.position();
        emitSphere(level, center, SpellCharge.isFull(projectile.chargeScale()) ? 1.15 : 0.82,
                ModParticles.METHOD_QI_LIGHT.get(), GOLD, projectile.tickCount * 0.13);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 5, 0.24, 0.24, 0.24, 0.02);
    }

    /**
     * Uses solarPowerFor, so non-player casters count as full solar power. dari_zhen explodes at
     * once through explodeRiyun; rilun deals its own area damage; any other id does nothing.
     */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, Vec3 impact, LivingEntity directTarget, float chargeScale) {
        String normalized = ModSpells.normalizeId(spellId);
        float solar = solarPowerFor(caster);
        if ("dari_zhen".equals(normalized)) {
            explodeRiyun(level, caster, impact, solar, chargeScale);
            return;
        }
        if (!"rilun".equals(normalized)) return;
        // For example, solar 100 gives 4 + 2 = 6 blocks, and a full charge raises that to 7.5.
        double radius = (4.0 + solar / 50.0) * (SpellCharge.isFull(chargeScale) ? 1.25 : 1.0);
        // The base is 260 + 3 × solar, which is 560 at solar 100, the same figure
        // triggerBarrierDamage uses for rilun.
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(260.0F + solar * 3.0F, chargeScale), ModSpells.get("rilun"));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(impact, impact).inflate(radius),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            // Fire and knockback apply only when hurt returns true, so targets that reject the
            // damage are neither lit nor pushed.
            if (target.hurt(caster.damageSources().indirectMagic(caster, caster), damage)) {
                target.igniteForSeconds(4.0F + solar / 25.0F);
                Vec3 away = target.position().subtract(impact);
                // LivingEntity.knockback pushes opposite to the direction it is given, so passing
                // the negated offset drives the target away from the impact. The strength is 0.55
                // + solar / 150, about 1.22 at solar 100.
                target.knockback(0.55 + solar / 150.0, -away.x, -away.z);
            }
        }
        SpellImpactParticles.fireExplosion(level, impact, radius);
        emitRing(level, impact.add(0.0, 0.12, 0.0), radius, 80, ModParticles.METHOD_QI_LIGHT.get());
        meltSnowAndIce(level, caster, BlockPos.containing(impact), (int) Math.ceil(radius));
        // Player casts play under the player sound category, and all other casters play under
        // hostile.
        level.playSound(null, BlockPos.containing(impact), SoundEvents.GENERIC_EXPLODE.value(), caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.6F, 1.1F);
    }

    /**
     * Fixed bases that ignore the caster's solar, scaled only by charge; any id other than
     * dari_zhen or rilun yields 0.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        String normalized = ModSpells.normalizeId(spellId);
        if ("dari_zhen".equals(normalized)) return SpellCharge.damage(760.0F, chargeScale);
        return "rilun".equals(normalized) ? SpellCharge.damage(560.0F, chargeScale) : 0.0F;
    }

    /**
     * A non-player caster always gets 100, which puts NPC casts in the highest tier of every 99.5
     * or 70 threshold used by the impact code.
     */
    public static float solarPowerFor(LivingEntity caster) {
        return caster instanceof ServerPlayer player
                ? Mth.clamp(CultivationMethods.solarPower(ModAttachments.getData(player)), 0.0F, 100.0F)
                : 100.0F;
    }

    /**
     * Draws the dari_zhen charging sun while the player holds the cast. It uses the same method,
     * 50-solar and XUYANG conditions as canCast, but compares solar unrounded, and it draws only
     * on even player ticks.
     */
    public static void tickRiyunCharge(ServerPlayer player, long elapsedTicks) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod()) || CultivationMethods.solarPower(data) < 50.0F
                || player.hasEffect(ModEffects.XUYANG)) return;
        if (player.tickCount % 2 != 0) return;
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = new Vec3(0.0, 1.0, 0.0).cross(look);
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 center = player.getEyePosition().add(look.scale(0.58)).add(right.scale(0.38)).add(0.0, 0.28, 0.0);
        // The charge visual grows over 40 ticks: progress 0 gives radius 0.24 and progress 1 (40
        // ticks or more) gives 0.54.
        double progress = Mth.clamp(elapsedTicks / 40.0, 0.0, 1.0);
        double radius = 0.24 + progress * 0.30;
        emitRiyunPalmSun(player.serverLevel(), center, look, right, radius, player.tickCount * (0.12 + progress * 0.08));
        // floorMod is true at elapsed ticks 0, 1, 6, 7, 12, 13 and so on; with the even-tick gate
        // above, the two 8-tick sigils counter-rotate below the palm at most once per six-tick
        // window.
        if (Math.floorMod(elapsedTicks, 6L) <= 1L) {
            emitSolarSigil(player.serverLevel(), center.add(0.0, -0.32, 0.0), 1.08 + progress * 0.22, 0.11, 8);
            emitSolarSigil(player.serverLevel(), center.add(0.0, -0.30, 0.0), 0.72 + progress * 0.16, -0.16, 8);
        }
        // Six rays 60 degrees apart sit in the plane of right and up, rotate with tickCount, and
        // send particles inward toward the palm sun at speed 0.08.
        Vec3 up = right.cross(look).normalize();
        for (int ray = 0; ray < 6; ray++) {
            double angle = Math.PI * ray / 3.0 + player.tickCount * 0.09;
            Vec3 source = center.add(right.scale(Math.cos(angle) * (radius + 0.55)))
                    .add(up.scale(Math.sin(angle) * (radius + 0.55)));
            directed(player.serverLevel(), ray % 2 == 0 ? ModParticles.SOLAR_EMBER.get() : GOLD,
                    source, center.subtract(source).normalize().scale(0.08));
        }
    }

    /**
     * Advances the dari_zhen impact timeline by the projectile's solarImpactTicks age, using the
     * solar power snapshotted on the projectile rather than the caster's current value. The
     * projectile is discarded when it is not on a server, its owner is not a living entity, or its
     * age reaches the solar-based lifetime.
     */
    public static void tickRiyunImpact(SpellTriggerProjectileEntity projectile) {
        if (!(projectile.level() instanceof ServerLevel level)
                || !(projectile.getOwner() instanceof LivingEntity caster)) {
            projectile.discard();
            return;
        }
        int age = projectile.solarImpactTicks();
        Vec3 center = projectile.position();
        float solar = projectile.solarPowerSnapshot();
        float charge = projectile.chargeScale();

        if (age <= RIYUN_COLLAPSE_TICKS) {
            // The sun shrinks linearly to 0.06 over the collapse, for example a full charge gives
            // 0.72 at age 0, 0.50 at age 1 and 0.06 at age 3.
            double radius = Mth.lerp(age / (double) RIYUN_COLLAPSE_TICKS,
                    SpellCharge.isFull(charge) ? 0.72 : 0.58, 0.06);
            emitSphere(level, center, radius, WHITE_GOLD, ModParticles.METHOD_QI_LIGHT.get(),
                    projectile.tickCount * 0.31);
            emitSolarCore(level, center, Math.max(0.16, radius * 1.32), projectile.tickCount * 0.07, 4);
            level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y, center.z, 12,
                    radius, radius, radius, 0.045);
            double ringRadius = radius * 1.55 + 0.08;
            emitOrbitRing(level, WHITE_GOLD, center, new Vec3(0.0, 1.0, 0.0), ringRadius, 16,
                    projectile.tickCount * 0.48);
            emitOrbitRing(level, GOLD, center, new Vec3(1.0, 0.0, 0.0), ringRadius * 0.82, 14,
                    -projectile.tickCount * 0.42);
            emitRiyunInwardCollapse(level, center, age, projectile.tickCount);
            if (age == RIYUN_COLLAPSE_TICKS) {
                level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Returning here keeps the later age % 10 and age % 20 checks from firing at age 0.
            return;
        }

        // The blast runs exactly once, at age 4, one age after the flash that ends the collapse.
        if (age == RIYUN_COLLAPSE_TICKS + 1) {
            explodeRiyun(level, caster, center, solar, charge);
        }
        if (age > RIYUN_COLLAPSE_TICKS + 1 && age <= RIYUN_COLLAPSE_TICKS + 9) {
            // Ages 5 through 12 map to progress 1/8 through 1, so the dome reaches full radius at
            // age 12.
            emitRiyunDomeWave(level, center, solar, (age - RIYUN_COLLAPSE_TICKS - 1) / 8.0);
        }
        // Light pillars fire on even ages from 6 to 18.
        if (age >= RIYUN_COLLAPSE_TICKS + 3 && age <= RIYUN_COLLAPSE_TICKS + 15 && age % 2 == 0) {
            emitRiyunLightPillars(level, center, age);
        }
        if (solar >= 99.5F && age == RIYUN_SECOND_PULSE_TICK) {
            delayedRiyunPulse(level, caster, center, charge);
        }
        // The ground mark is redrawn every 10 ages, first at age 10, and the burn damage runs
        // every 20 ages, first at age 20.
        if (age % 10 == 0) {
            emitRiyunMark(level, center, solar, age);
        }
        if (age % 20 == 0) {
            burnRiyunMark(level, caster, center, solar, charge);
        }
        // Solar of 99.5 or more keeps the mark for 160 ages, 70 or more for 120, and anything
        // lower for 80; emitRiyunMark and emitRiyunGroundFormation use the same tiers.
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        if (age >= lifetime) {
            projectile.discard();
        }
    }

    /**
     * Deals all entity damage itself, then runs a terrain-only explosion and the visuals.
     * solarProgress maps solar 50 to 0 and 100 to 1, and the base damage 200 + 4 × solar is 600 at
     * solar 100.
     */
    private static void explodeRiyun(ServerLevel level, LivingEntity caster, Vec3 center, float solar, float chargeScale) {
        float solarProgress = Mth.clamp((solar - 50.0F) / 50.0F, 0.0F, 1.0F);
        float baseDamage = 200.0F + solar * 4.0F;
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(baseDamage, chargeScale),
                ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(RIYUN_RADIUS),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
            double distance = offset.length();
            // The search box is a cube, so targets in its corners beyond the true radius are
            // skipped here.
            if (distance > RIYUN_RADIUS) continue;
            // Damage falls off linearly from full at the centre to 65% at the edge, for example a
            // target 5 blocks away takes 82.5%.
            float falloff = Mth.lerp((float) (distance / RIYUN_RADIUS), 1.0F, 0.65F);
            if (!target.hurt(caster.damageSources().indirectMagic(caster, caster), damage * falloff)) continue;
            target.igniteForSeconds(solar >= 99.5F ? 9.0F : solar >= 70.0F ? 7.0F : 4.0F);
            Vec3 radial = new Vec3(offset.x, 0.0, offset.z);
            // A target directly above or below the centre has no horizontal offset, so it is
            // pushed along +X instead.
            radial = radial.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : radial.normalize();
            double knockback = 0.95 + solarProgress * 0.95;
            // Keeps a quarter of the target's motion, then adds a horizontal push of 0.95 to 1.9
            // and a lift of 0.30 to 0.55, both scaling with solarProgress.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.25)
                    .add(radial.scale(knockback))
                    .add(0.0, 0.30 + solarProgress * 0.25, 0.0));
            // Both flags make the new motion reach clients, including players, who own their own
            // movement.
            target.hasImpulse = true;
            target.hurtMarked = true;
            // Only targets within 3.25 blocks of the centre are dazed, for 45, 36 or 28 ticks by
            // solar tier.
            if (distance <= 3.25D) {
                target.addEffect(new MobEffectInstance(ModEffects.DAZE, solar >= 99.5F ? 45 : solar >= 70.0F ? 36 : 28,
                        0, false, true, true));
            }
        }
        // For example, solar 80 with a full charge gives 5.75 + 1.25 = 7.0.
        float explosionPower = (solar >= 99.5F ? 7.25F : solar >= 70.0F ? 5.75F : 4.5F)
                + (SpellCharge.isFull(chargeScale) ? 1.25F : 0.0F);
        // Runs the block-breaking explosion under the TECHNIQUES category with the caster as
        // source; entities are untouched by it because of RIYUN_TERRAIN_ONLY.
        BlockBreakingSettings.runWithSource(
                BlockBreakingSettings.Category.TECHNIQUES,
                caster,
                () -> SpellDestruction.explode(level, caster, null,
                RIYUN_TERRAIN_ONLY, center, explosionPower, true, Level.ExplosionInteraction.BLOCK));
        emitRiyunImpact(level, center, solar, chargeScale);
        emitRiyunGroundFormation(level, center, solar);
        // Melts within a fixed 10 blocks, whatever the solar or charge.
        meltSnowAndIce(level, caster, BlockPos.containing(center), 10);
        level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(),
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 2.3F, 0.72F);
        level.playSound(null, BlockPos.containing(center), SoundEvents.LIGHTNING_BOLT_THUNDER,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.25F, 1.55F);
    }

    /**
     * Runs only for impacts whose snapshot solar is 99.5 or more, at age 14. Its base of 290 is
     * scaled only by charge. The push direction comes from foot position while the range check
     * uses the bounding-box centre.
     */
    private static void delayedRiyunPulse(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale) {
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(290.0F, chargeScale),
                ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(RIYUN_RADIUS),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            if (target.getBoundingBox().getCenter().distanceToSqr(center) > RIYUN_RADIUS * RIYUN_RADIUS) continue;
            Vec3 radial = target.position().subtract(center).multiply(1.0, 0.0, 1.0);
            radial = radial.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : radial.normalize();
            target.hurt(caster.damageSources().indirectMagic(caster, caster), damage);
            // Keeps 20% of the target's motion and adds a fixed 2.3 horizontal push and 0.70 lift,
            // stronger than the first blast's maximum of 1.9.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.2)
                    .add(radial.scale(2.3))
                    .add(0.0, 0.70, 0.0));
            target.hasImpulse = true;
            target.hurtMarked = true;
            target.igniteForSeconds(5.0F);
        }
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 0.35, center.z, 3, 0.15, 0.15, 0.15, 0.0);
        emitSolarCore(level, center.add(0.0, 0.35, 0.0), 2.8, 0.18, 8);
        SpellImpactParticles.shockRing(level, center.add(0.0, 0.16, 0.0), WHITE_GOLD, RIYUN_RADIUS, 96, 0.62);
        emitSolarSigil(level, riyunGroundCenter(level, center), -12.0, -0.08, 20);
        emitSolarBurst(level, center.add(0.0, 0.25, 0.0), 56, 1.25);
        // Redraws a full-radius dome with four layers, matching the explosion's entity reach.
        emitRiyunDome(level, center, RIYUN_RADIUS, 4, 1.18);
        emitRiyunLightPillars(level, center, RIYUN_SECOND_PULSE_TICK);
        level.playSound(null, BlockPos.containing(center), SoundEvents.BEACON_DEACTIVATE,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.4F, 1.75F);
    }

    /**
     * Repeats every 20 impact ages. The box extends 2 blocks above and below, and the horizontal
     * check then trims it to a cylinder of radius 6, 5 or 4 by solar tier. The base is 12 + 0.18 ×
     * solar, for example 30 at solar 100.
     */
    private static void burnRiyunMark(ServerLevel level, LivingEntity caster, Vec3 center, float solar, float chargeScale) {
        double radius = solar >= 99.5F ? 6.0 : solar >= 70.0F ? 5.0 : 4.0;
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(12.0F + solar * 0.18F, chargeScale),
                ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, 2.0, radius),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
            if (offset.x * offset.x + offset.z * offset.z <= radius * radius) {
                target.hurt(caster.damageSources().indirectMagic(caster, caster), damage);
                target.igniteForSeconds(2.0F);
            }
        }
    }

    /**
     * Builds the palm sun from three orbit rings, one around each of the look, right and up axes.
     * Each ring is larger than the last and turns at its own rate and direction, with a corona
     * facing along the look direction.
     */
    private static void emitRiyunPalmSun(ServerLevel level, Vec3 center, Vec3 look, Vec3 right,
                                         double radius, double rotation) {
        Vec3 up = right.cross(look);
        // Right crossed with look gives the up axis for the third ring; the world-up fallback
        // covers a degenerate input.
        up = up.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : up.normalize();
        level.sendParticles(WHITE_GOLD, center.x, center.y, center.z, 7,
                radius * 0.22, radius * 0.22, radius * 0.22, 0.0);
        emitSolarCore(level, center, radius * 1.18, rotation * 0.035, 5);
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y, center.z, 9,
                radius * 0.48, radius * 0.48, radius * 0.48, 0.035);
        emitOrbitRing(level, ModParticles.METHOD_QI_LIGHT.get(), center, look,
                radius * 1.25, 12, rotation);
        emitOrbitRing(level, GOLD, center, right, radius * 1.42, 12, -rotation * 0.82);
        emitOrbitRing(level, WHITE_GOLD, center, up, radius * 1.58, 12, rotation * 1.24);
        emitSolarCorona(level, center, look, radius * 1.02, 10, rotation * 0.74);
    }

    /**
     * Draws the dari_zhen projectile each tick, using its motion as the facing axis; a nearly
     * stopped projectile faces +Z. The rings, corona and gust appear only on even ticks.
     */
    private static void emitRiyunFlight(ServerLevel level, SpellTriggerProjectileEntity projectile) {
        Vec3 center = projectile.position();
        Vec3 movement = projectile.getDeltaMovement();
        Vec3 direction = movement.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : movement.normalize();
        double sphereRadius = SpellCharge.isFull(projectile.chargeScale()) ? 0.72 : 0.58;
        emitSolarCore(level, center, sphereRadius * 1.28, projectile.tickCount * 0.045, 4);
        level.sendParticles(WHITE_GOLD, center.x, center.y, center.z, 5, 0.10, 0.10, 0.10, 0.0);
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y, center.z, 8,
                sphereRadius * 0.55, sphereRadius * 0.55, sphereRadius * 0.55, 0.055);
        emitRiyunFlightRibbons(level, center, direction, sphereRadius, projectile.tickCount);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 4,
                0.38, 0.38, 0.38, 0.12);
        if (projectile.tickCount % 2 == 0) {
            emitOrbitRing(level, WHITE_GOLD, center, direction, sphereRadius * 1.24, 14,
                    projectile.tickCount * 0.24);
            emitOrbitRing(level, GOLD, center, direction, sphereRadius * 1.58, 18,
                    -projectile.tickCount * 0.19);
            emitSolarCorona(level, center, direction, sphereRadius * 1.05, 12,
                    projectile.tickCount * 0.31);
            level.sendParticles(ParticleTypes.GUST, center.x, center.y, center.z, 1,
                    sphereRadius, sphereRadius, sphereRadius, 0.02);
        }
    }

    /**
     * scaleBonus is 0, 1 or 2 by solar tier and raises particle counts and sizes, for example
     * white-gold dust goes from 72 at the lowest tier to 108 at the highest.
     */
    private static void emitRiyunImpact(ServerLevel level, Vec3 center, float solar, float chargeScale) {
        int scaleBonus = solar >= 99.5F ? 2 : solar >= 70.0F ? 1 : 0;
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 0.5, center.z,
                4 + scaleBonus, 0.35, 0.35, 0.35, 0.0);
        emitSolarCore(level, center.add(0.0, 0.45, 0.0), 3.2 + scaleBonus * 0.45, 0.22, 8);
        level.sendParticles(WHITE_GOLD, center.x, center.y + 0.45, center.z,
                72 + scaleBonus * 18, 1.15, 1.15, 1.15, 0.18);
        level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(), center.x, center.y + 0.35, center.z,
                94 + scaleBonus * 24, 2.1, 1.8, 2.1, 0.24);
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y + 0.25, center.z,
                108 + scaleBonus * 28, 2.8, 1.5, 2.8, 0.28);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.20, center.z,
                58 + scaleBonus * 18, 3.2, 1.25, 3.2, 0.22);
        emitRiyunDome(level, center, 1.8, 3, solar >= 99.5F ? 1.22 : 1.0);
        emitSolarBurst(level, center.add(0.0, 0.35, 0.0), 72 + scaleBonus * 18, 0.85 + scaleBonus * 0.16);
        emitRiyunDebris(level, center, 46 + scaleBonus * 14);
        // A full charge draws the outer shock ring with 120 points instead of 96.
        SpellImpactParticles.shockRing(level, center.add(0.0, 0.16, 0.0),
                ModParticles.METHOD_QI_LIGHT.get(), RIYUN_RADIUS,
                SpellCharge.isFull(chargeScale) ? 120 : 96, 0.58);
        SpellImpactParticles.shockRing(level, center.add(0.0, 0.08, 0.0), GOLD, 8.2, 72, 0.42);
        // Eighteen rays are spaced 20 degrees apart, at distances that cycle through 1.6, 2.85,
        // 4.1 and 5.35, and launch straight up at speeds of 0.54 to 0.94.
        for (int ray = 0; ray < 18; ray++) {
            double angle = Math.PI * 2.0 * ray / 18.0;
            double distance = 1.6 + (ray % 4) * 1.25;
            Vec3 source = center.add(Math.cos(angle) * distance, 0.18, Math.sin(angle) * distance);
            directed(level, ray % 3 == 0 ? WHITE_GOLD : ModParticles.METHOD_QI_LIGHT.get(), source,
                    new Vec3(0.0, 0.54 + (ray % 5) * 0.10, 0.0));
        }
    }

    /**
     * Spreads 14 points over a sphere with the golden-angle spiral and sends each toward the
     * centre. The shell shrinks from 2.15 at age 0 to 1.25 at age 3 while the inward speed rises
     * from 0.16 to 0.265.
     */
    private static void emitRiyunInwardCollapse(ServerLevel level, Vec3 center, int age, int phase) {
        int points = 14;
        double shellRadius = 2.15 - age * 0.30;
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int pointIndex = 0; pointIndex < points; pointIndex++) {
            // Offsetting by half a step keeps y between 13/14 and -13/14, so no point sits exactly
            // on a pole.
            double y = 1.0 - ((pointIndex + 0.5) * 2.0 / points);
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = goldenAngle * pointIndex + phase * 0.16;
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
            Vec3 source = center.add(direction.scale(shellRadius));
            directed(level, pointIndex % 4 == 0 ? ModParticles.METHOD_QI_LIGHT.get()
                            : ModParticles.SOLAR_EMBER.get(),
                    source, direction.scale(-(0.16 + age * 0.035)));
        }
    }

    /**
     * Eases out quadratically, for example progress 0.5 gives 0.75 and a radius of 7.5; the radius
     * never drops below 1.8.
     */
    private static void emitRiyunDomeWave(ServerLevel level, Vec3 center, float solar, double progress) {
        double clamped = Mth.clamp(progress, 0.0, 1.0);
        double eased = 1.0 - (1.0 - clamped) * (1.0 - clamped);
        emitRiyunDome(level, center, Math.max(1.8, RIYUN_RADIUS * eased), 3,
                solar >= 99.5F ? 1.22 : solar >= 70.0F ? 1.10 : 1.0);
    }

    /**
     * The two large sigils last as long as the impact timeline for the same solar tier; the two
     * with negative size arguments last only 18 and 26 ticks. The small height steps separate the
     * layers.
     */
    private static void emitRiyunGroundFormation(ServerLevel level, Vec3 impact, float solar) {
        Vec3 ground = riyunGroundCenter(level, impact);
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        emitSolarSigil(level, ground, 9.8, 0.012, lifetime);
        emitSolarSigil(level, ground.add(0.0, 0.012, 0.0), 6.4, -0.021, lifetime);
        emitSolarSigil(level, ground.add(0.0, 0.024, 0.0), -10.5, 0.055, 18);
        emitSolarSigil(level, ground.add(0.0, 0.036, 0.0), -13.0, -0.036, 26);
    }

    /**
     * Twelve pillars sit 30 degrees apart, rotated by phase × 0.17, at distances that cycle from
     * 1.2 to 6.15, and rise at speeds of 0.42 to 0.86.
     */
    private static void emitRiyunLightPillars(ServerLevel level, Vec3 impact, int phase) {
        Vec3 ground = riyunGroundCenter(level, impact);
        for (int ray = 0; ray < 12; ray++) {
            double angle = Math.PI * ray / 6.0 + phase * 0.17;
            double distance = 1.2 + (ray % 4) * 1.65;
            Vec3 source = ground.add(Math.cos(angle) * distance, 0.08, Math.sin(angle) * distance);
            directed(level, ray % 3 == 0 ? ModParticles.SOLAR_EMBER.get() : ParticleTypes.END_ROD,
                    source, new Vec3(0.0, 0.42 + (ray % 5) * 0.11, 0.0));
        }
    }

    private static void emitRiyunDebris(ServerLevel level, Vec3 impact, int count) {
        Vec3 ground = riyunGroundCenter(level, impact);
        // Block debris takes the texture of the block under the ground point; when that block is
        // air only the smoke is sent.
        BlockPos groundPos = BlockPos.containing(ground).below();
        BlockState state = level.getBlockState(groundPos);
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    impact.x, ground.y + 0.28, impact.z, count, 3.6, 0.65, 3.6, 0.42);
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, ground.y + 0.65, impact.z,
                18, 2.6, 0.45, 2.6, 0.075);
    }

    /**
     * The y components cycle through -0.08, 0.10, 0.28, 0.46 and 0.64, so the 18 rays fan mostly
     * outward and upward; each third ray is an electric spark.
     */
    private static void emitSolarBurst(ServerLevel level, Vec3 center, int count, double speed) {
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y, center.z,
                count, 0.72, 0.54, 0.72, speed * 0.34);
        for (int ray = 0; ray < 18; ray++) {
            double y = -0.08 + (ray % 5) * 0.18;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = Math.PI * 2.0 * ray / 18.0;
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal).normalize();
            directed(level, ray % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ModParticles.SOLAR_EMBER.get(),
                    center.add(direction.scale(0.35)), direction.scale(speed * (0.62 + (ray % 4) * 0.09)));
        }
    }

    /**
     * Draws a ring of rays in the plane perpendicular to normal; a zero normal falls back to +Z.
     * Even-numbered rays also get a still particle at 1.62 times the radius as a tip.
     */
    private static void emitSolarCorona(ServerLevel level, Vec3 center, Vec3 normal,
                                        double radius, int rays, double rotation) {
        Vec3 axis = normal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : normal.normalize();
        // Swapping the helper to +X when the axis is nearly vertical keeps the cross product from
        // collapsing to zero.
        Vec3 helper = Math.abs(axis.y) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 first = axis.cross(helper).normalize();
        Vec3 second = axis.cross(first).normalize();
        for (int ray = 0; ray < rays; ray++) {
            double angle = Math.PI * 2.0 * ray / rays + rotation;
            Vec3 radial = first.scale(Math.cos(angle)).add(second.scale(Math.sin(angle)));
            Vec3 source = center.add(radial.scale(radius));
            directed(level, ray % 3 == 0 ? WHITE_GOLD : ModParticles.SOLAR_EMBER.get(), source,
                    radial.scale(0.035 + (ray % 4) * 0.008));
            if (ray % 2 == 0) {
                Vec3 tip = center.add(radial.scale(radius * 1.62));
                level.sendParticles(WHITE_GOLD, tip.x, tip.y, tip.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Trails embers behind the projectile every call, and on even phases adds two spiral strands
     * half a turn apart, each of five points stepping 0.30 further back and slightly wider.
     */
    private static void emitRiyunFlightRibbons(ServerLevel level, Vec3 center, Vec3 direction,
                                               double sphereRadius, int phase) {
        Vec3 helper = Math.abs(direction.y) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 side = direction.cross(helper).normalize();
        Vec3 up = direction.cross(side).normalize();
        Vec3 trailCenter = center.subtract(direction.scale(0.48));
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), trailCenter.x, trailCenter.y, trailCenter.z,
                7, 0.22, 0.22, 0.22, 0.05);
        if (phase % 2 != 0) return;
        for (int strand = 0; strand < 2; strand++) {
            for (int pointIndex = 1; pointIndex <= 5; pointIndex++) {
                double angle = phase * 0.34 + strand * Math.PI + pointIndex * 0.78;
                double ribbonRadius = sphereRadius * (0.48 + pointIndex * 0.045);
                Vec3 point = center.subtract(direction.scale(0.18 + pointIndex * 0.30))
                        .add(side.scale(Math.cos(angle) * ribbonRadius))
                        .add(up.scale(Math.sin(angle) * ribbonRadius));
                directed(level, (pointIndex + strand) % 3 == 0 ? WHITE_GOLD
                                : ModParticles.SOLAR_EMBER.get(),
                        point, direction.scale(-0.045));
            }
        }
    }

    // With a count of 0 the offset arguments carry size, spin and lifetime to the particle.
    private static void emitSolarSigil(ServerLevel level, Vec3 center, double size,
                                       double spin, int lifetime) {
        level.sendParticles(ModParticles.SOLAR_SIGIL.get(), center.x, center.y, center.z,
                0, size, spin, lifetime, 1.0);
    }

    /**
     * Packs size, spin and lifetime into the offset arguments in the same way as emitSolarSigil.
     */
    private static void emitSolarCore(ServerLevel level, Vec3 center, double size,
                                      double spin, int lifetime) {
        level.sendParticles(ModParticles.SOLAR_CORE.get(), center.x, center.y, center.z,
                0, size, spin, lifetime, 1.0);
    }

    /**
     * Stacks layers + 1 rings from the base up to the top. The height is flattened to 0.58 ×
     * radius × heightScale, and the points per ring follow cos(elevation) with a floor of 10. For
     * example, 3 layers give 42, 37, 21 and 11 points.
     */
    private static void emitRiyunDome(ServerLevel level, Vec3 center, double radius,
                                      int layers, double heightScale) {
        for (int layerIndex = 0; layerIndex <= layers; layerIndex++) {
            double elevation = (Math.PI / 2.0) * layerIndex / layers;
            double ringRadius = Math.cos(elevation) * radius;
            double y = Math.sin(elevation) * radius * 0.58 * heightScale;
            int points = Math.max(10, (int) Math.ceil(42.0 * Math.max(0.24, Math.cos(elevation))));
            for (int pointIndex = 0; pointIndex < points; pointIndex++) {
                double angle = Math.PI * 2.0 * pointIndex / points + layerIndex * 0.19;
                Vec3 point = center.add(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
                level.sendParticles(((pointIndex + layerIndex) % 3 == 0 ? WHITE_GOLD
                                : ((pointIndex + layerIndex) % 3 == 1 ? ModParticles.METHOD_QI_LIGHT.get()
                                : ModParticles.SOLAR_EMBER.get())),
                        point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Draws a ground ring plus eight spokes of three points each. The ring thins as the timeline
     * ages, for example solar 80 (lifetime 120) at age 60 gives a fade of 0.5 and 14 points; it
     * never drops below 12.
     */
    private static void emitRiyunMark(ServerLevel level, Vec3 impact, float solar, int age) {
        Vec3 center = riyunGroundCenter(level, impact);
        double radius = solar >= 99.5F ? 5.5 : solar >= 70.0F ? 4.8 : 4.0;
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        double progress = age / (double) lifetime;
        double fade = Mth.clamp(1.0 - progress, 0.12, 1.0);
        int ringPoints = Math.max(12, (int) Math.round(28.0 * fade));
        for (int pointIndex = 0; pointIndex < ringPoints; pointIndex++) {
            double angle = Math.PI * 2.0 * pointIndex / ringPoints;
            Vec3 point = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            level.sendParticles(pointIndex % 3 == 0 ? WHITE_GOLD : GOLD,
                    point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        for (int ray = 0; ray < 8; ray++) {
            double angle = Math.PI * ray / 4.0;
            for (int pointIndex = 1; pointIndex <= 3; pointIndex++) {
                double distance = radius * pointIndex / 3.0;
                Vec3 point = center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
                level.sendParticles(ray % 2 == 0 ? ModParticles.METHOD_QI_LIGHT.get() : GOLD,
                        point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Rising embers along the spokes appear only on ages that are multiples of 20, half
            // the times the mark is drawn.
            if (age % 20 == 0) {
                Vec3 ember = center.add(Math.cos(angle) * radius * 0.72, 0.08,
                        Math.sin(angle) * radius * 0.72);
                directed(level, ModParticles.SOLAR_EMBER.get(), ember,
                        new Vec3(Math.cos(angle) * 0.025, 0.11, Math.sin(angle) * 0.025));
            }
        }
    }

    /**
     * Checks the block containing the impact and then up to 12 blocks below it, and returns a
     * point 0.035 above the top face of the first non-air block. If all 13 are air, the result
     * stays at the impact height, raised by 0.035.
     */
    private static Vec3 riyunGroundCenter(ServerLevel level, Vec3 impact) {
        BlockPos cursor = BlockPos.containing(impact).above();
        for (int depth = 0; depth <= 12; depth++) {
            BlockPos below = cursor.below();
            if (!level.getBlockState(below).isAir()) {
                return new Vec3(impact.x, below.getY() + 1.035, impact.z);
            }
            cursor = below;
        }
        return impact.add(0.0, 0.035, 0.0);
    }

    /**
     * Uses the same perpendicular-basis construction as emitSolarCorona, except that a zero normal
     * falls back to +Y.
     */
    private static void emitOrbitRing(ServerLevel level, ParticleOptions particle,
                                      Vec3 center, Vec3 normal, double radius, int points, double rotation) {
        Vec3 axis = normal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
        Vec3 helper = Math.abs(axis.y) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 first = axis.cross(helper).normalize();
        Vec3 second = axis.cross(first).normalize();
        for (int pointIndex = 0; pointIndex < points; pointIndex++) {
            double angle = Math.PI * 2.0 * pointIndex / points + rotation;
            Vec3 point = center.add(first.scale(Math.cos(angle) * radius))
                    .add(second.scale(Math.sin(angle) * radius));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // A count of 0 makes the offset arguments act as the particle's velocity.
    private static void directed(ServerLevel level, ParticleOptions particle,
                                 Vec3 position, Vec3 velocity) {
        level.sendParticles(particle, position.x, position.y, position.z, 0,
                velocity.x, velocity.y, velocity.z, 1.0);
    }

    /**
     * Hits every combat enemy whose box meets the player's box grown by radius, a box and not a
     * circle, with damage scaled through lieyang_bu's spell entry. Knockback is a fixed 0.65 and
     * applies only when hurt succeeds.
     */
    public static void landingShockwave(ServerPlayer player, double radius, float baseDamage, float chargeScale) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        float charge = SpellCharge.clamp(chargeScale);
        float damage = SpellDamageHelper.damage(player, SpellCharge.damage(baseDamage, charge), ModSpells.get("lieyang_bu"));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                living -> living != player && NpcProfile.isCombatEnemy(player, living))) {
            if (target.hurt(player.damageSources().indirectMagic(player, player), damage)) {
                Vec3 away = target.position().subtract(center);
                target.knockback(0.65, -away.x, -away.z);
            }
        }
        emitRing(level, center.add(0.0, 0.10, 0.0), radius, 46, ModParticles.METHOD_QI_FIRE.get());
        level.sendParticles(ParticleTypes.POOF, center.x, center.y + 0.12, center.z, 24, radius * 0.35, 0.16, radius * 0.35, 0.10);
    }

    /**
     * A flat horizontal ring whose points are evenly spaced, starting at +X.
     */
    public static void emitRing(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions particle) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 point = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Draws a ring perpendicular to normal; a zero normal falls back to +Z, and a vertical normal
     * takes +X as its right axis. Every third point is white-gold.
     */
    public static void emitHalo(ServerLevel level, Vec3 center, Vec3 normal, double radius, int points, double rotation) {
        Vec3 forward = normal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : normal.normalize();
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 up = right.cross(forward).normalize();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points + rotation;
            Vec3 point = center.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            level.sendParticles(i % 3 == 0 ? WHITE_GOLD : ModParticles.METHOD_QI_LIGHT.get(), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * A Fibonacci sphere of 28 points with y running from exactly 1 to -1, so both poles are
     * included; the two particle options alternate.
     */
    private static void emitSphere(ServerLevel level, Vec3 center, double radius,
                                   ParticleOptions first,
                                   ParticleOptions second, double rotation) {
        int points = 28;
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < points; i++) {
            double y = 1.0 - ((double) i / (points - 1)) * 2.0;
            double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = goldenAngle * i + rotation;
            Vec3 point = center.add(Math.cos(angle) * ringRadius * radius, y * radius,
                    Math.sin(angle) * ringRadius * radius);
            level.sendParticles(i % 2 == 0 ? first : second, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Does nothing unless block breaking for TECHNIQUES is enabled for this caster. It scans from
     * 1 block below to 2 above the centre and keeps positions whose 3D squared distance is within
     * radius². Snow is broken, and ice or frosted ice becomes water.
     */
    private static void meltSnowAndIce(ServerLevel level, LivingEntity caster, BlockPos center, int radius) {
        if (!BlockBreakingSettings.enabled(
                caster, BlockBreakingSettings.Category.TECHNIQUES)) return;
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-radius, -1, -radius), center.offset(radius, 2, radius))) {
            if (cursor.distSqr(center) > (double) radius * radius) continue;
            if (level.getBlockState(cursor).is(Blocks.SNOW)
                    || level.getBlockState(cursor).is(Blocks.SNOW_BLOCK)) {
                // betweenClosed reuses one mutable position, so the lambda needs its own immutable
                // copy.
                BlockPos pos = cursor.immutable();
                BlockBreakingSettings.runWithSource(
                        BlockBreakingSettings.Category.TECHNIQUES,
                        caster,
                        () -> SpellDestruction.breakBlock(level, pos, false, caster));
            } else if (level.getBlockState(cursor).is(Blocks.ICE)
                    || level.getBlockState(cursor).is(Blocks.FROSTED_ICE)) {
                TerrainTransforms.replace(
                        level, cursor, Blocks.WATER.defaultBlockState(),
                        caster, BlockBreakingSettings.Category.TECHNIQUES);
            }
        }
    }

    /**
     * The true flag shows the translated text on the action bar rather than in chat.
     */
    private static void message(ServerPlayer player, String suffix) {
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod." + suffix), true);
    }
}
