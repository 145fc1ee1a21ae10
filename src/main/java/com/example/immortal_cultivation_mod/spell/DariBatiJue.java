/*
 * Runs the server-side rules of a cultivation method built around a solar power value kept in the
 * player's cultivation data. tick uses tickCount modulo checks, so it expects one call per player
 * tick: it moves solar power toward a sky- and time-driven target, ends timed states, then derives
 * attributes, healing, effects, particles and area actions from solar power and the peak and
 * extreme flags. Timed technique states live in the player's persistent NBT as end game times and
 * charge floats, shared with the other spell classes through the package-visible keys.
 * adjustIncomingDamage and onMeleeDamageApplied are public hooks that scale damage and add on-hit
 * effects from the same values.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** 大日拔体诀：阳力浮体、日阳之力规则与极阳状态。 */
public final class DariBatiJue {
    /**
     * The _UNTIL keys store a game time and a state counts as active while that time is later than
     * level.getGameTime(). The _CHARGE keys store floats that are read when a technique resolves.
     * LEAP_ACTIVE and LEAP_AIRBORNE are booleans.
     */
    static final String YANGYAN_UNTIL = "immortal_cultivation_mod:yangyan_until";
    static final String YANGYAN_CHARGE = "immortal_cultivation_mod:yangyan_charge";
    static final String EXTREME_UNTIL = "immortal_cultivation_mod:jiyang_until";
    static final String LEAP_ACTIVE = "immortal_cultivation_mod:lieyang_leap";
    static final String LEAP_AIRBORNE = "immortal_cultivation_mod:lieyang_airborne";
    static final String LEAP_CHARGE = "immortal_cultivation_mod:lieyang_charge";
    static final String RILUN_HOLD_UNTIL = "immortal_cultivation_mod:rilun_hold_until";
    static final String RILUN_CHARGE = "immortal_cultivation_mod:rilun_charge";

    /**
     * Fixed modifier ids let updateModifier find and replace the same modifier every tick instead
     * of stacking new ones.
     */
    private static final ResourceLocation MAX_HEALTH_MODIFIER = id("dari_bati_max_health");
    private static final ResourceLocation MOVEMENT_MODIFIER = id("dari_bati_movement_speed");
    private static final ResourceLocation KNOCKBACK_MODIFIER = id("dari_bati_knockback_resistance");
    private static final ResourceLocation REACH_MODIFIER = id("dari_bati_reach");
    /**
     * Gold dust is used for the low-power aura and the ground pattern. White dust is used for the
     * hand and eye glints.
     */
    private static final DustParticleOptions SOLAR_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.64F, 0.04F), 1.15F);
    private static final DustParticleOptions SOLAR_WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 0.95F, 0.62F), 1.3F);

    private DariBatiJue() {}

    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean active = CultivationMethods.isDariBatiJue(data.activeCultivationMethod());
        // finishExtreme runs before clearing so its penalty still applies when the method is
        // switched off mid-state. Data is then re-read because finishExtreme stored a new record.
        if (!active) {
            if (isExtreme(player)) {
                finishExtreme(player);
                data = ModAttachments.getData(player);
            }
            clearRuntimeState(player);
            // While the method is inactive, solar power decays by 1 per second, down to 0. For
            // example, 35 drains in 35 seconds.
            if (player.tickCount % 20 == 0 && CultivationMethods.solarPower(data) > 0) {
                ModAttachments.setData(player, CultivationMethods.withSolarPower(
                        data, Math.max(0, CultivationMethods.solarPower(data) - 1)));
            }
            return;
        }

        // Solar power only moves every 5 ticks, so each gain or loss value below is one 5-tick
        // step. At 0.0875 per step that is 0.35 per second.
        if (player.tickCount % 5 == 0) {
            updateSolarPower(player, data);
            data = ModAttachments.getData(player);
        }
        long now = player.serverLevel().getGameTime();
        // The contains check matters: getLong reads an absent key as 0, which is always at or
        // before now and would end an extreme state every tick.
        if (player.getPersistentData().contains(EXTREME_UNTIL)
                && player.getPersistentData().getLong(EXTREME_UNTIL) <= now) {
            finishExtreme(player);
            data = ModAttachments.getData(player);
        }
        float solar = CultivationMethods.solarPower(data);
        boolean peak = isDariLinshen(player, data);
        boolean extreme = isExtreme(player);
        applyAttributes(player, solar, peak, extreme);
        updateBodyMarker(player, solar, peak, extreme);
        // At full solar power, burning is cleared every tick, not only when fire damage arrives.
        if (solar >= 100F) {
            player.clearFire();
            player.setRemainingFireTicks(0);
        }
        // Regeneration runs once per second from 35 solar power, at 0.2% to 0.5% of max health.
        // Peak and extreme override that rate, and extreme is checked last so it wins. Example:
        // max health 40 and solar 60 gives 40 × 0.0038 = 0.152, which Math.max raises to 1.
        if (player.tickCount % 20 == 0 && solar >= 35F
                && player.getHealth() < player.getMaxHealth()) {
            float regen = player.getMaxHealth() * (0.002F + solar / 100F * 0.003F);
            if (peak) regen = player.getMaxHealth() * 0.0075F;
            if (extreme) regen = player.getMaxHealth() * 0.01F;
            player.heal(Math.max(1F, regen));
        }

        tickTechniqueStates(player, solar, peak, extreme);
        emitAura(player, solar, peak, extreme);
        if (solar >= 70F && player.tickCount % 20 == 0) {
            meltNearbySnow(player);
            deterWeakMonsters(player);
        }
        // Projectile burning runs every 3 ticks, with a wider radius while extreme.
        if ((peak || extreme) && player.tickCount % 3 == 0) {
            burnWeakProjectiles(player, extreme ? 4.0D : 2.8D);
        }
    }

    /**
     * The cap comes from the cultivation data and drops to 50 under XUYANG. Proficiency of 1000 or
     * more gains faster and loses slower.
     */
    private static void updateSolarPower(ServerPlayer player, ModAttachments.CultivationData data) {
        float current = CultivationMethods.solarPower(data);
        int proficiency = data.methodProficiency("dari_bati_jue");
        int cap = CultivationMethods.solarPowerCap(data);
        if (player.hasEffect(ModEffects.XUYANG)) cap = Math.min(cap, 50);
        float target = naturalSolarTarget(player, proficiency);
        target = Math.min(cap, target);
        float gainPerTick = proficiency >= 1000 ? 0.110F : 0.0875F;
        float lossPerTick = proficiency >= 1000 ? 0.045F : 0.075F;
        // The value steps toward the target without passing it. When the cap has dropped below the
        // current value, a second loss step is taken. Example: current 80, XUYANG cap 50, loss
        // 0.075: 79.925 is still above 50, so it becomes 79.85.
        float next = current < target ? Math.min(target, current + gainPerTick) : Math.max(target, current - lossPerTick);
        if (next > cap) next = Math.max(cap, next - lossPerTick);
        // Changes under 0.005 are not written, so a value sitting at its target causes no data
        // writes.
        if (Math.abs(next - current) >= 0.005F) {
            ModAttachments.setData(player, CultivationMethods.withSolarPower(data, next));
        }
    }

    /**
     * The target is 0 without skylight or when the block above the player's head has no sky view.
     * Otherwise it follows a sine over the 24000-tick day that is positive for day times 0 to
     * 12000 and peaks at 6000.
     */
    private static float naturalSolarTarget(ServerPlayer player, int proficiency) {
        ServerLevel level = player.serverLevel();
        if (!level.dimensionType().hasSkyLight()
                || !level.canSeeSky(player.blockPosition().above())) {
            return 0F;
        }
        // High proficiency shifts the curve 300 ticks later in the day, so power rises earlier in
        // the morning. floorMod keeps the time in 0–23999.
        long time = Math.floorMod(level.getDayTime() + (proficiency >= 1000 ? 300L : 0L), 24000L);
        double daylight = Math.sin(Math.PI * time / 12000.0D);
        // By day the base runs from 10 at the edges up to 100 at the peak. By night it falls from
        // 10 to 0 at 18000. Example: time 3000 gives sin(π/4) ≈ 0.707, so the base is about 73.6.
        float base = daylight > 0.0D
                ? 10F + 90F * (float) daylight
                : 10F * (1F + (float) daylight);
        float weather = 1F;
        // Thunder is tested before rain because a thundering level is also raining. Continuing the
        // example, rain at low proficiency gives 73.6 × 0.6 ≈ 44.2.
        if (level.isThundering()) weather = proficiency >= 1000 ? 0.55F : 0.30F;
        else if (level.isRaining()) weather = proficiency >= 1000 ? 0.80F : 0.60F;
        return Mth.clamp(base * weather, 0F, 100F);
    }

    /**
     * Peak state needs the method active, proficiency of at least 500, solar power of at least 98,
     * and open sky. The raw day time must be within 600 of 6000, so 5400 to 6600, without the
     * 300-tick shift. Rain is allowed but thunder is not.
     */
    public static boolean isDariLinshen(ServerPlayer player, ModAttachments.CultivationData data) {
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())
                || data.methodProficiency("dari_bati_jue") < 500
                || CultivationMethods.solarPower(data) < 98F
                || !player.serverLevel().dimensionType().hasSkyLight()
                || !player.serverLevel().canSeeSky(player.blockPosition().above())) {
            return false;
        }
        long time = Math.floorMod(player.serverLevel().getDayTime(), 24000L);
        int margin = 600;
        return time >= 6000 - margin && time <= 6000 + margin
                && !player.serverLevel().isThundering();
    }

    /**
     * A missing key reads as 0, so an entity without the entry is never extreme.
     */
    public static boolean isExtreme(LivingEntity entity) {
        return entity.getPersistentData().getLong(EXTREME_UNTIL) > entity.level().getGameTime();
    }

    public static boolean isHoldingSun(LivingEntity entity) {
        return entity.getPersistentData().getLong(RILUN_HOLD_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Non-positive amounts, and players without the method active, are ignored. The sum is clamped
     * to the cap, so a player already above 50 under XUYANG is pulled down to 50 by any gain.
     */
    public static void addSolarPower(ServerPlayer player, float amount) {
        if (amount <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) return;
        int cap = player.hasEffect(ModEffects.XUYANG)
                ? Math.min(50, CultivationMethods.solarPowerCap(data))
                : CultivationMethods.solarPowerCap(data);
        ModAttachments.setData(player, CultivationMethods.withSolarPower(
                data, Math.min(cap, CultivationMethods.solarPower(data) + amount)));
    }

    public static boolean hasYangyan(LivingEntity entity) {
        return entity.getPersistentData().getLong(YANGYAN_UNTIL) > entity.level().getGameTime();
    }

    /**
     * The attacker side runs first, for any target. Player melee from a method user is scaled by
     * physicalDamageMultiplier, and XUYANG cuts the result by 30% whether or not the method is
     * active. The defender side then applies only to a target player with the method active.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0F) return amount;
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        if (attacker instanceof ServerPlayer playerAttacker
                && source.is(DamageTypes.PLAYER_ATTACK)) {
            ModAttachments.CultivationData attackerData = ModAttachments.getData(playerAttacker);
            if (CultivationMethods.isDariBatiJue(attackerData.activeCultivationMethod())) {
                amount *= physicalDamageMultiplier(playerAttacker, attackerData);
            }
            if (playerAttacker.hasEffect(ModEffects.XUYANG)) amount *= 0.7F;
        }

        if (!(target instanceof ServerPlayer player)) return amount;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) return amount;
        float solar = CultivationMethods.solarPower(data);
        boolean peak = isDariLinshen(player, data);
        boolean extreme = isExtreme(player);
        // Full fire resistance returns 0 and skips the defense step. Example at solar 70, not
        // peak: 10 fire damage × (1 − 0.75) = 2.5, then × (1 − 0.35) = 1.625.
        if (source.is(DamageTypeTags.IS_FIRE)) {
            float resistance = fireResistance(solar, peak || extreme);
            if (resistance >= 1F) {
                player.clearFire();
                return 0F;
            }
            amount *= 1F - resistance;
        }
        // Damage that bypasses resistance or invulnerability skips both the defense bonus and the
        // extreme halving. The halving only hits sources that are neither player nor mob melee.
        if (!source.is(DamageTypeTags.BYPASSES_RESISTANCE)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount *= 1F - defenseBonus(solar, peak || extreme);
            if (extreme && !source.is(DamageTypes.PLAYER_ATTACK)
                    && !source.is(DamageTypes.MOB_ATTACK)) {
                amount *= 0.5F;
            }
        }
        return amount;
    }

    /**
     * Extreme and peak use flat multipliers. Otherwise the bonus is piecewise linear and
     * continuous, at 0.10, 0.35 and 0.70 on the 10, 35 and 70 boundaries. Example: solar 85 gives
     * 0.70 + 0.5 × 0.80 = 1.10, so ×2.1.
     */
    private static float physicalDamageMultiplier(ServerPlayer player,
                                                  ModAttachments.CultivationData data) {
        if (isExtreme(player)) return 4F;
        if (isDariLinshen(player, data)) return 3F;
        float solar = CultivationMethods.solarPower(data);
        float bonus;
        if (solar <= 10F) bonus = solar * 0.01F;
        else if (solar <= 35F) bonus = lerp(solar, 10F, 35F, 0.10F, 0.35F);
        else if (solar <= 70F) bonus = lerp(solar, 35F, 70F, 0.35F, 0.70F);
        else bonus = lerp(solar, 70F, 100F, 0.70F, 1.50F);
        return 1F + bonus;
    }

    /**
     * Returns the fraction of damage removed. The caller passes peak or extreme, so either gives a
     * flat 80%. Solar 100 reaches 60%.
     */
    private static float defenseBonus(float solar, boolean peak) {
        if (peak) return 0.80F;
        if (solar <= 10F) return solar * 0.005F;
        if (solar <= 35F) return lerp(solar, 10F, 35F, 0.05F, 0.20F);
        if (solar <= 70F) return lerp(solar, 35F, 70F, 0.20F, 0.35F);
        return lerp(solar, 70F, 100F, 0.35F, 0.60F);
    }

    /**
     * Fire resistance is 0 below 10, reaches 0.25 at 35, and levels off at 0.75 from 70 up to just
     * below 100, because lerp clamps. Full immunity comes only at 100 or in peak or extreme.
     * Example: solar 20 gives 0.10.
     */
    private static float fireResistance(float solar, boolean peak) {
        if (peak || solar >= 100F) return 1F;
        if (solar < 10F) return 0F;
        if (solar <= 35F) return lerp(solar, 10F, 35F, 0F, 0.25F);
        return lerp(solar, 35F, 70F, 0.25F, 0.75F);
    }

    public static void onMeleeDamageApplied(ServerPlayer player, LivingEntity target,
                                            DamageSource source, float damage) {
        // The extra hits below use indirectMagic damage, so they fail this PLAYER_ATTACK check and
        // cannot re-enter these on-hit effects.
        if (damage <= 0F || !source.is(DamageTypes.PLAYER_ATTACK)) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) return;
        float solar = CultivationMethods.solarPower(data);
        ServerLevel level = player.serverLevel();
        Vec3 center = target.getBoundingBox().getCenter();
        if (solar >= 35F) {
            SolarTechniques.emitRing(level, center, 0.8D + solar / 100.0D, 22,
                    ModParticles.METHOD_QI_LIGHT.get());
        }
        if (solar >= 35F) {
            // Vanilla knockback pushes opposite to the given x and z, so passing the negated
            // offset pushes the target away from the player. Strength runs 0.05 at 35, 0.4 at 70
            // and 1.0 at 100. Example: solar 50 gives 0.05 + 0.35 × 15/35 = 0.2.
            Vec3 away = target.position().subtract(player.position());
            double strength = solar <= 70F
                    ? Mth.lerp((solar - 35F) / 35F, 0.05D, 0.4D)
                    : Mth.lerp((solar - 70F) / 30F, 0.4D, 1.0D);
            if (isExtreme(player)) strength = 1.3D;
            target.knockback(strength, -away.x, -away.z);
        }
        // While yangyan is active, each hit adds at least 12 magic damage before the stored charge
        // is applied. Example: damage 40 at solar 100 gives 40 × 0.6 = 24. Burning lasts 2 +
        // solar/25 seconds, so 6 at full power.
        if (hasYangyan(player)) {
            float extra = SpellCharge.damage(Math.max(12F, damage * (0.20F + solar / 250F)),
                    player.getPersistentData().getFloat(YANGYAN_CHARGE));
            target.hurt(player.damageSources().indirectMagic(player, player), extra);
            target.igniteForSeconds(2F + solar / 25F);
            level.sendParticles(ModParticles.METHOD_QI_FIRE.get(), center.x, center.y, center.z,
                    18, 0.35D, 0.45D, 0.35D, 0.08D);
        }
        boolean peak = isDariLinshen(player, data);
        // Heavy attacks in peak or extreme send a shockwave around the target to combat enemies
        // other than the player and the target: 40% of the damage within 3 blocks, or 65% within 5
        // blocks while extreme.
        if ((peak || isExtreme(player)) && CombatStateManager.isHeavyAttack(source)) {
            double radius = isExtreme(player) ? 5.0D : 3.0D;
            float shockDamage = damage * (isExtreme(player) ? 0.65F : 0.40F);
            for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(radius),
                    living -> living != player && living != target
                            && NpcProfile.isCombatEnemy(player, living))) {
                nearby.hurt(player.damageSources().indirectMagic(player, player), shockDamage);
                Vec3 away = nearby.position().subtract(center);
                nearby.knockback(isExtreme(player) ? 1.2D : 0.8D, -away.x, -away.z);
            }
            SolarTechniques.emitRing(level, center, radius, 56, ModParticles.METHOD_QI_FIRE.get());
        }
    }

    /**
     * Speed is a multiplied-total bonus from 0 up to 30% at full power. Example: solar 50 gives
     * lerp(50, 35, 70, 0.15, 0.20) ≈ 0.171. Max health gains nothing below 70 and up to 50% at
     * 100. Knockback resistance reaches a flat +1 above 70.
     */
    private static void applyAttributes(ServerPlayer player, float solar, boolean peak, boolean extreme) {
        double speed = solar <= 10F ? solar * 0.005D
                : solar <= 35F ? lerp(solar, 10F, 35F, 0.05F, 0.15F)
                : solar <= 70F ? lerp(solar, 35F, 70F, 0.15F, 0.20F)
                : lerp(solar, 70F, 100F, 0.20F, 0.30F);
        double health = solar < 70F ? 0D : lerp(solar, 70F, 100F, 0F, 0.50F);
        double knockback = solar <= 10F ? solar * 0.005D
                : solar <= 70F ? lerp(solar, 10F, 70F, 0.05F, 0.40F) : 1D;
        // Peak and extreme override health to +75% and knockback to +1. Only these two states add
        // +1 interaction range.
        if (peak || extreme) {
            health = 0.75D;
            knockback = 1D;
        }
        updateModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_MODIFIER, speed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.MAX_HEALTH, MAX_HEALTH_MODIFIER, health,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_MODIFIER, knockback,
                AttributeModifier.Operation.ADD_VALUE);
        updateModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_MODIFIER,
                peak || extreme ? 1D : 0D, AttributeModifier.Operation.ADD_VALUE);
        // Current health is clamped after the max health modifier shrinks, so health never stays
        // above the new maximum.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Skips work when the existing modifier already has this amount within 1e-4, so the tick loop
     * does not re-add it every tick. An amount near zero removes the modifier. Any other amount
     * replaces it by id as a transient modifier, which is not saved and is rebuilt by tick.
     */
    private static void updateModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id, double amount,
                                       AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001D) return;
        if (Math.abs(amount) <= 0.0001D) {
            if (existing != null) instance.removeModifier(id);
        } else {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * The marker effect is hidden, with amplifier 0 at high power, 1 at peak and 2 at extreme. It
     * is renewed for 40 ticks when missing, when its level changes, or when under 15 ticks remain,
     * so it lasts without a re-add every tick and lapses within 40 ticks once tick stops.
     */
    private static void updateBodyMarker(ServerPlayer player, float solar, boolean peak, boolean extreme) {
        if (solar < 70F && !peak && !extreme) {
            player.removeEffect(ModEffects.SOLAR_BODY);
            return;
        }
        int amplifier = extreme ? 2 : peak ? 1 : 0;
        MobEffectInstance current = player.getEffect(ModEffects.SOLAR_BODY);
        if (current == null || current.getAmplifier() != amplifier || current.getDuration() < 15) {
            player.addEffect(new MobEffectInstance(ModEffects.SOLAR_BODY, 40, amplifier, false, false, false));
        }
    }

    private static void tickTechniqueStates(ServerPlayer player, float solar, boolean peak,
                                            boolean extreme) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (hasYangyan(player) && player.tickCount % 2 == 0) {
            Vec3 hand = player.getEyePosition().add(player.getLookAngle().scale(0.45D))
                    .add(0D, -0.45D, 0D);
            level.sendParticles(ModParticles.METHOD_QI_FIRE.get(), hand.x, hand.y, hand.z, 3,
                    0.16D + solar / 500D, 0.16D, 0.16D, 0.02D);
            level.sendParticles(SOLAR_WHITE, hand.x, hand.y, hand.z, 1, 0.1D, 0.1D, 0.1D, 0D);
        } else if (!hasYangyan(player)) {
            player.getPersistentData().remove(YANGYAN_UNTIL);
            player.getPersistentData().remove(YANGYAN_CHARGE);
        }

        if (player.getPersistentData().getBoolean(LEAP_ACTIVE)) {
            // The airborne flag is set only after the player has left the ground. Landing
            // therefore cannot trigger on the tick the leap starts while still standing.
            if (!player.onGround()) player.getPersistentData().putBoolean(LEAP_AIRBORNE, true);
            Vec3 back = player.position().subtract(player.getDeltaMovement().normalize().scale(0.45D))
                    .add(0D, 0.5D, 0D);
            level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(), back.x, back.y, back.z, 6,
                    0.18D, 0.20D, 0.18D, 0.06D);
            level.sendParticles(ParticleTypes.FLAME, back.x, back.y, back.z, 4,
                    0.16D, 0.16D, 0.16D, 0.035D);
            // Fall distance is reset every tick of the leap, so the landing deals no fall damage.
            player.resetFallDistance();
            if (player.onGround() && player.getPersistentData().getBoolean(LEAP_AIRBORNE)) {
                player.getPersistentData().remove(LEAP_ACTIVE);
                player.getPersistentData().remove(LEAP_AIRBORNE);
                // The charge is read here, before its key is removed on the next line. The radius
                // is 2.5 + solar/50 (4.5 at full power) and the damage is 45 + solar.
                SolarTechniques.landingShockwave(player, 2.5D + solar / 50.0D, 45F + solar,
                        player.getPersistentData().getFloat(LEAP_CHARGE));
                player.getPersistentData().remove(LEAP_CHARGE);
            }
        }

        // tickHeldSun runs every tick while the hold lasts. Afterwards both of its keys are
        // dropped.
        if (player.getPersistentData().getLong(RILUN_HOLD_UNTIL) > now) {
            SolarTechniques.tickHeldSun(player, solar);
        } else {
            player.getPersistentData().remove(RILUN_HOLD_UNTIL);
            player.getPersistentData().remove(RILUN_CHARGE);
        }

        if (extreme) {
            // While extreme, enemies within 1.7 blocks of the player's box take 35 magic damage
            // and 2 seconds of fire every 10 ticks. The halo's last argument grows with tickCount.
            if (player.tickCount % 10 == 0) {
                for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(1.7D),
                        target -> target != player && NpcProfile.isCombatEnemy(player, target))) {
                    enemy.hurt(player.damageSources().indirectMagic(player, player), 35F);
                    enemy.igniteForSeconds(2F);
                }
            }
            if (player.tickCount % 2 == 0) {
                SolarTechniques.emitHalo(level, player.getEyePosition()
                                .add(player.getLookAngle().scale(-0.18D)), player.getLookAngle(),
                        0.85D, 20, player.tickCount * 0.08D);
            }
        }
    }

    private static void emitAura(ServerPlayer player, float solar, boolean peak, boolean extreme) {
        // Below 10 solar power there is no aura. It is emitted every 2 ticks from 70 upward and
        // every 6 ticks below that.
        if (solar < 10F || player.tickCount % (solar >= 70F ? 2 : 6) != 0) return;
        ServerLevel level = player.serverLevel();
        double width = player.getBbWidth() * (extreme ? 1.2D : 0.8D);
        int count = extreme ? 7 : peak ? 5 : solar >= 70F ? 3 : 1;
        level.sendParticles(solar >= 70F ? ModParticles.METHOD_QI_LIGHT.get() : SOLAR_GOLD,
                player.getX(), player.getY() + player.getBbHeight() * 0.55D, player.getZ(),
                count, width, player.getBbHeight() * 0.48D, width, 0.018D);
        if (solar >= 70F && player.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 0.12D,
                    player.getZ(), 2, 0.28D, 0.05D, 0.28D, 0.015D);
        }
        if (solar >= 70F && player.tickCount % 4 == 0) {
            Vec3 look = player.getLookAngle().normalize();
            // Look × up gives a sideways axis. When looking straight up or down the cross product
            // is near zero, so the x axis is used instead.
            Vec3 right = look.cross(new Vec3(0D, 1D, 0D));
            if (right.lengthSqr() < 0.00001D) right = new Vec3(1D, 0D, 0D);
            else right = right.normalize();
            Vec3 eyes = player.getEyePosition().add(look.scale(0.12D));
            for (double side : new double[]{-0.11D, 0.11D}) {
                Vec3 eye = eyes.add(right.scale(side));
                level.sendParticles(SOLAR_WHITE, eye.x, eye.y, eye.z, 1, 0D, 0D, 0D, 0D);
            }
        }
        if ((peak || extreme) && player.isSprinting()) {
            Vec3 velocity = player.getDeltaMovement();
            // The sprint trail sits behind the velocity direction. Near-zero velocity is not
            // normalized and just uses the player position.
            Vec3 trail = player.position().subtract(
                    velocity.lengthSqr() > 0.001D ? velocity.normalize().scale(0.75D) : Vec3.ZERO
            ).add(0D, 0.35D, 0D);
            level.sendParticles(ModParticles.METHOD_QI_FIRE.get(), trail.x, trail.y, trail.z,
                    extreme ? 8 : 4, 0.20D, 0.18D, 0.20D, 0.035D);
        }
        if (extreme && player.onGround() && player.tickCount % 4 == 0) {
            SolarTechniques.emitRing(level, player.position().add(0D, 0.04D, 0D), 0.8D, 18, SOLAR_GOLD);
            // Seven rays of three points each, at 0.55, 1.1 and 1.65 blocks. The angle is offset
            // by the entity id, so each player's pattern is turned differently.
            for (int ray = 0; ray < 7; ray++) {
                double angle = ray * Math.PI * 2D / 7D + player.getId() * 0.17D;
                for (int point = 1; point <= 3; point++) {
                    double distance = point * 0.55D;
                    Vec3 crack = player.position()
                            .add(Math.cos(angle) * distance, 0.045D, Math.sin(angle) * distance);
                    level.sendParticles(SOLAR_GOLD, crack.x, crack.y, crack.z, 1, 0D, 0D, 0D, 0D);
                }
            }
        }
    }

    /**
     * Returns at once when technique block breaking is disabled for this player. It scans a box
     * from x −2..2, y −1..2, z −2..2 around the player, which is 100 positions.
     */
    private static void meltNearbySnow(ServerPlayer player) {
        if (!BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.TECHNIQUES)) return;
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-2, -1, -2),
                center.offset(2, 2, 2))) {
            if (level.getBlockState(cursor).is(Blocks.SNOW)
                    || level.getBlockState(cursor).is(Blocks.SNOW_BLOCK)) {
                // betweenClosed reuses one mutable cursor, so the lambda captures an immutable
                // copy.
                BlockPos pos = cursor.immutable();
                BlockBreakingSettings.runWithSource(
                        BlockBreakingSettings.Category.TECHNIQUES, player,
                        () -> SpellDestruction.breakBlock(level, pos, false, player));
            } else if (level.getBlockState(cursor).is(Blocks.ICE)) {
                TerrainTransforms.replace(level, cursor, Blocks.WATER.defaultBlockState(),
                        player, BlockBreakingSettings.Category.TECHNIQUES);
            }
        }
    }

    /**
     * Only monsters within 6 blocks that target this player and have at most 40 max health are
     * affected. They drop the target, stop pathing and get a 0.12 push away. The push is skipped
     * when both share nearly the same position, to avoid normalizing a near-zero vector.
     */
    private static void deterWeakMonsters(ServerPlayer player) {
        for (Monster monster : player.serverLevel().getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(6D),
                mob -> mob.getTarget() == player && mob.getMaxHealth() <= 40F)) {
            monster.setTarget(null);
            monster.getNavigation().stop();
            Vec3 away = monster.position().subtract(player.position());
            if (away.lengthSqr() > 0.01D) {
                monster.setDeltaMovement(monster.getDeltaMovement()
                        .add(away.normalize().scale(0.12D)));
            }
        }
    }

    /**
     * Only arrows and throwable projectiles are removed. Ones owned by the player or by a
     * non-enemy living owner are kept. Ownerless projectiles fail the instanceof check and are
     * burned.
     */
    private static void burnWeakProjectiles(ServerPlayer player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius);
        for (Projectile projectile : player.serverLevel().getEntitiesOfClass(Projectile.class, area,
                p -> p instanceof AbstractArrow || p instanceof ThrowableProjectile)) {
            if (projectile.getOwner() == player) continue;
            if (projectile.getOwner() instanceof LivingEntity owner
                    && !NpcProfile.isCombatEnemy(player, owner)) continue;
            Vec3 point = projectile.position();
            player.serverLevel().sendParticles(ModParticles.METHOD_QI_FIRE.get(),
                    point.x, point.y, point.z, 8, 0.15D, 0.15D, 0.15D, 0.05D);
            projectile.discard();
        }
    }

    /**
     * The key is removed first so isExtreme is already false. Solar power drops to 20 and qi is
     * halved. XUYANG is shown for 600 ticks, which caps solar power at 50 and cuts outgoing melee
     * by 30%. The changed data is then synced to the client.
     */
    private static void finishExtreme(ServerPlayer player) {
        player.getPersistentData().remove(EXTREME_UNTIL);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        data = CultivationMethods.withSolarPower(data, 20F);
        data = data.withQi(Math.max(0, data.qi() / 2));
        ModAttachments.setData(player, data);
        player.addEffect(new MobEffectInstance(ModEffects.XUYANG, 600, 0, false, true, true));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Each modifier is zeroed, which removes it. Technique keys are dropped. EXTREME_UNTIL is left
     * to finishExtreme. Health is clamped last because removing the max health bonus can leave it
     * above the new maximum.
     */
    private static void clearRuntimeState(ServerPlayer player) {
        updateModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_MODIFIER, 0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.MAX_HEALTH, MAX_HEALTH_MODIFIER, 0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_MODIFIER, 0D,
                AttributeModifier.Operation.ADD_VALUE);
        updateModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_MODIFIER, 0D,
                AttributeModifier.Operation.ADD_VALUE);
        player.removeEffect(ModEffects.SOLAR_BODY);
        player.getPersistentData().remove(YANGYAN_UNTIL);
        player.getPersistentData().remove(YANGYAN_CHARGE);
        player.getPersistentData().remove(RILUN_HOLD_UNTIL);
        player.getPersistentData().remove(RILUN_CHARGE);
        player.getPersistentData().remove(LEAP_ACTIVE);
        player.getPersistentData().remove(LEAP_AIRBORNE);
        player.getPersistentData().remove(LEAP_CHARGE);
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * The fraction is clamped, so inputs outside from..to saturate at low or high. For example,
     * lerp(120, 70, 100, a, b) returns b.
     */
    private static float lerp(float value, float from, float to, float low, float high) {
        return Mth.lerp(Mth.clamp((value - from) / (to - from), 0F, 1F), low, high);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
