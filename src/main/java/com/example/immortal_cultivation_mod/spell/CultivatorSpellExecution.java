/*
 * Casts spells for any living caster on behalf of callers such as players or NPCs, turning a
 * caster and an optional target into spawned spell entities or effects on the caster, and returns
 * whether the cast took effect. Most projectile spells share one path: build the entity, store a
 * charge scale clamped to 1–2 by areaScale, then hand it to launch, which aims along the caster's
 * facing or at the lead point from predictedPosition, runs the caller's hook and adds the entity
 * to the level. Every spell that takes a hook also has an overload passing a no-op hook. The
 * effect helpers work on the caster's status effects, and applyLingbeng stacks build up what
 * releaseLingbeng later spends on an explosion.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.DingshenProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LingzhiBulletProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SlidingWaterProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SmokeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.sound.ModSounds;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CultivatorSpellExecution {
    /**
     * Passed by the short overloads; callers that supply their own hook get the configured entity
     * before it enters the level.
     */
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = projectile -> { };

    private CultivatorSpellExecution() {
    }

    public static boolean fireball(LivingEntity caster, LivingEntity target, float chargeScale) {
        return fireball(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean fireball(LivingEntity caster, LivingEntity target, float chargeScale,
                                   Consumer<Entity> projectileHook) {
        FireballProjectileEntity projectile = new FireballProjectileEntity(caster.level(), caster);
        // Fireball and lightning take the clamped scale through a setter; most other projectiles
        // store it in persistent data instead.
        projectile.setChargeScale(areaScale(chargeScale));
        // The cast sound plays only if the entity was actually added.
        if (!launch(caster, target, projectile, 1.5F, 1.0F, projectileHook)) return false;
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
            ModSounds.FIREBALL_CAST.get(),
            caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
            1.0F, 1.0F);
        return true;
    }

    public static boolean igniteFlare(LivingEntity caster, LivingEntity target, float chargeScale) {
        return igniteFlare(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean igniteFlare(LivingEntity caster, LivingEntity target, float chargeScale,
                                      Consumer<Entity> projectileHook) {
        IgniteFlareProjectileEntity projectile =
            new IgniteFlareProjectileEntity(caster.level(), caster);
        // The clamped scale goes under the ChargeScale key of the entity's persistent data rather
        // than through a setter.
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 1.8F, 0.0F, projectileHook);
    }

    public static boolean lingzhiBullet(LivingEntity caster, LivingEntity target, float chargeScale) {
        return lingzhiBullet(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean lingzhiBullet(LivingEntity caster, LivingEntity target, float chargeScale,
                                        Consumer<Entity> projectileHook) {
        LingzhiBulletProjectileEntity projectile =
            new LingzhiBulletProjectileEntity(caster.level(), caster);
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 2.1F, 0.0F, projectileHook);
    }

    public static boolean jinmangChuansha(LivingEntity caster, LivingEntity target) {
        return jinmangChuansha(caster, target, NO_PROJECTILE_HOOK);
    }

    public static boolean jinmangChuansha(LivingEntity caster, LivingEntity target,
                                          Consumer<Entity> projectileHook) {
        JinmangChuanshaProjectileEntity projectile =
            new JinmangChuanshaProjectileEntity(caster.level(), caster);
        // Launched at 4.5, the fastest speed here, with no spread.
        boolean launched = launch(caster, target, projectile, 4.5F, 0.0F, projectileHook);
        if (launched && caster.level() instanceof ServerLevel level) {
            Vec3 start = caster.getEyePosition();
            // Without a target the spark line runs 24 blocks along the look direction; with one it
            // runs toward the same lead point launch aims at.
            Vec3 desiredEnd = target == null
                ? start.add(caster.getLookAngle().scale(24.0))
                : predictedPosition(caster, target, 0.35);
            Vec3 offset = desiredEnd.subtract(start);
            double length = Math.min(24.0, offset.length());
            // If the end point sits at the eye position, the look direction replaces the zero
            // offset, which cannot be normalised.
            Vec3 direction = offset.lengthSqr() < 1.0E-6
                ? caster.getLookAngle() : offset.normalize();
            // Sparse spark line along the aim, up to 24 blocks, as immediate feedback.
            for (double distance = 0.6; distance <= length; distance += 0.75) {
                Vec3 point = start.add(direction.scale(distance));
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    point.x, point.y, point.z, 1, 0.005, 0.005, 0.005, 0.0);
            }
        }
        return launched;
    }

    public static boolean windBlade(LivingEntity caster, LivingEntity target, float chargeScale) {
        return windBlade(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean windBlade(LivingEntity caster, LivingEntity target, float chargeScale,
                                    Consumer<Entity> projectileHook) {
        WindBladeProjectileEntity projectile = new WindBladeProjectileEntity(caster.level(), caster);
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 1.9F, 0.0F, projectileHook);
    }

    public static boolean slidingWater(LivingEntity caster, LivingEntity target, float chargeScale) {
        return slidingWater(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean slidingWater(LivingEntity caster, LivingEntity target, float chargeScale,
                                       Consumer<Entity> projectileHook) {
        SlidingWaterProjectileEntity projectile =
            new SlidingWaterProjectileEntity(caster.level(), caster);
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 1.6F, 0.0F, projectileHook);
    }

    public static boolean smokeArt(LivingEntity caster, LivingEntity target, float chargeScale) {
        return smokeArt(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean smokeArt(LivingEntity caster, LivingEntity target, float chargeScale,
                                   Consumer<Entity> projectileHook) {
        SmokeProjectileEntity projectile = new SmokeProjectileEntity(caster.level(), caster);
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 1.4F, 0.2F, projectileHook);
    }

    public static boolean dingshen(LivingEntity caster, LivingEntity target, float chargeScale) {
        return dingshen(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean dingshen(LivingEntity caster, LivingEntity target, float chargeScale,
                                   Consumer<Entity> projectileHook) {
        DingshenProjectileEntity projectile = new DingshenProjectileEntity(caster.level(), caster);
        projectile.getPersistentData().putFloat("ChargeScale", areaScale(chargeScale));
        return launch(caster, target, projectile, 1.9F, 0.0F, projectileHook);
    }

    public static boolean lightning(LivingEntity caster, LivingEntity target, boolean greater,
                                    float chargeScale) {
        return lightning(caster, target, greater, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean lightning(LivingEntity caster, LivingEntity target, boolean greater,
                                    float chargeScale, Consumer<Entity> projectileHook) {
        LightningProjectileEntity projectile =
            new LightningProjectileEntity(caster.level(), caster, greater);
        projectile.setChargeScale(areaScale(chargeScale));
        // The greater form flies faster (3.2 against 2.4) and spreads less (0.2 against 0.4).
        boolean launched = launch(caster, target, projectile, greater ? 3.2F : 2.4F,
            greater ? 0.2F : 0.4F, projectileHook);
        if (launched && caster.level() instanceof ServerLevel serverLevel) {
            // The burst appears 0.9 blocks in front of the caster's eyes, only after a successful
            // launch.
            SpellImpactParticles.lightning(serverLevel,
                caster.getEyePosition().add(caster.getLookAngle().scale(0.9)));
        }
        return launched;
    }

    public static boolean zhenshanPalm(LivingEntity caster, float chargeScale) {
        return zhenshanPalm(caster, chargeScale, NO_PROJECTILE_HOOK);
    }

    /**
     * The palm is not aimed or given a speed here; it gets the clamped scale in its constructor,
     * and the hook still runs before it is added.
     */
    public static boolean zhenshanPalm(LivingEntity caster, float chargeScale,
                                       Consumer<Entity> projectileHook) {
        ZhenshanPalmEntity palm =
            new ZhenshanPalmEntity(caster.level(), caster, areaScale(chargeScale));
        projectileHook.accept(palm);
        return caster.level().addFreshEntity(palm);
    }

    public static boolean jinhuoXinliao(LivingEntity caster, LivingEntity target,
                                        float chargeScale) {
        return jinhuoXinliao(caster, target, chargeScale, NO_PROJECTILE_HOOK);
    }

    public static boolean jinhuoXinliao(LivingEntity caster, LivingEntity target,
                                        float chargeScale, Consumer<Entity> projectileHook) {
        XinliaoFireballEntity fireball = new XinliaoFireballEntity(caster.level(), caster, target);
        fireball.setVisualScale(areaScale(chargeScale));
        // The start point is set before launch because launch aims from the entity's current
        // position, 0.25 above the caster's eyes.
        Vec3 origin = caster.getEyePosition().add(0.0, 0.25, 0.0);
        fireball.setPos(origin.x, origin.y, origin.z);
        // Without a target the fireball is spawned motionless at that point instead of being shot
        // along the facing as other spells are.
        if (target == null) {
            fireball.setDeltaMovement(Vec3.ZERO);
            projectileHook.accept(fireball);
            return caster.level().addFreshEntity(fireball);
        }
        return launch(caster, target, fireball, 1.35F, 0.0F, projectileHook);
    }

    public static boolean liuguangJianying(LivingEntity caster, float chargeScale) {
        // The raw charge scale is passed on, unlike the neighbouring delegates, which clamp it
        // first.
        return LiuguangJianying.cast(caster, chargeScale);
    }

    public static boolean suiguiXingyun(LivingEntity caster, LivingEntity target,
                                        float chargeScale) {
        // No caller hook is taken here; the no-op hook is always passed.
        return SuiguiXingyun.cast(caster, target, areaScale(chargeScale), NO_PROJECTILE_HOOK);
    }

    public static boolean lightBeamVolley(LivingEntity caster, LivingEntity target) {
        // The direction is not normalised: with a target it is the full vector from the caster's
        // eyes to the lead point.
        Vec3 direction = target == null ? caster.getLookAngle()
                : predictedPosition(caster, target, 0.35).subtract(caster.getEyePosition());
        return LightBeamAttack.prepareAndFireVolley(caster, direction);
    }

    public static boolean applyRegeneration(LivingEntity caster) {
        // At full health nothing is applied and false is returned, so the caller can treat the
        // cast as not having happened.
        if (caster.getHealth() >= caster.getMaxHealth()) return false;
        caster.addEffect(new MobEffectInstance(MobEffects.HEAL, 20, 0));
        return true;
    }

    public static boolean applyQiGathering(LivingEntity caster) {
        // A caster that already has qi gathering gets false and the running effect is left
        // unchanged.
        if (caster.hasEffect(ModEffects.QI_GATHERING)) return false;
        // Duration -1 makes the effect last until removed; it is hidden from particles but shows
        // an icon.
        caster.addEffect(new MobEffectInstance(
            ModEffects.QI_GATHERING, -1, 0, false, false, true));
        // The enchant burst is shown only for non-player casters.
        if (caster.level() instanceof ServerLevel level && !(caster instanceof ServerPlayer)) {
            level.sendParticles(ParticleTypes.ENCHANT, caster.getX(),
                caster.getY() + caster.getBbHeight() * 0.55, caster.getZ(),
                24, 0.45, 0.5, 0.45, 0.035);
        }
        return true;
    }

    public static boolean applyCleanse(LivingEntity caster) {
        // Harmful effects are first collected into a list and removed afterward, so the
        // active-effect collection is not changed while it is being streamed.
        List<Holder<MobEffect>> harmful = caster.getActiveEffects().stream()
            .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
            .map(MobEffectInstance::getEffect)
            .toList();
        if (harmful.isEmpty()) return false;
        harmful.forEach(caster::removeEffect);
        return true;
    }

    public static boolean applyLingbeng(LivingEntity caster, int durationTicks) {
        MobEffectInstance current = caster.getEffect(ModEffects.LINGBENG);
        // Each cast raises the level by one up to amplifier 9 and adds to the time left: amplifier
        // 2 with 100 ticks left plus a 60-tick cast gives amplifier 3 for 160 ticks; requests
        // under 20 ticks count as 20.
        int amplifier = current == null ? 0 : Math.min(9, current.getAmplifier() + 1);
        int duration = Math.max(20, durationTicks)
            + (current == null ? 0 : current.getDuration());
        caster.addEffect(new MobEffectInstance(ModEffects.LINGBENG, duration,
            amplifier, false, false, true));
        return true;
    }

    public static boolean releaseLingbeng(LivingEntity caster, Vec3 impact) {
        MobEffectInstance lingbeng = caster.getEffect(ModEffects.LINGBENG);
        if (lingbeng == null || !(caster.level() instanceof ServerLevel serverLevel)) return false;
        // Radius grows with stacks: amplifier 0 gives 2 blocks and the cap of 9 gives 11.
        float radius = 2.0F + Math.min(9, lingbeng.getAmplifier());
        // The effect is used up before the explosion, so a second release without new stacks
        // returns false.
        caster.removeEffect(ModEffects.LINGBENG);
        NativeSpellEffects.lingbengExplosion(serverLevel, impact, radius);
        // NPC casters use a damage calculator that limits damage and knockback to their combat
        // enemies; other casters use the plain explosion overload.
        if (caster instanceof CultivationNpc) {
            SpellDestruction.explode(serverLevel, caster, null,
                npcEnemyOnlyExplosion(caster), impact, radius, false,
                Level.ExplosionInteraction.BLOCK);
        } else {
            SpellDestruction.explode(caster.level(), caster, impact.x, impact.y, impact.z,
                radius, Level.ExplosionInteraction.BLOCK);
        }
        return true;
    }

    /**
     * Non-living entities and anything the owner does not count as a combat enemy take no damage
     * and no knockback; enemies get the default knockback.
     */
    private static ExplosionDamageCalculator npcEnemyOnlyExplosion(LivingEntity owner) {
        return new ExplosionDamageCalculator() {
            private boolean canAffect(Entity entity) {
                return entity instanceof LivingEntity target
                    && NpcProfile.isCombatEnemy(owner, target);
            }

            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                return canAffect(entity);
            }

            @Override
            public float getKnockbackMultiplier(Entity entity) {
                return canAffect(entity) ? super.getKnockbackMultiplier(entity) : 0.0F;
            }
        };
    }

    private static boolean launch(LivingEntity caster, LivingEntity target, Projectile projectile,
                                  float speed, float inaccuracy, Consumer<Entity> projectileHook) {
        if (target == null) {
            // Without a target the projectile follows the caster's pitch and yaw with no extra
            // angle offset.
            projectile.shootFromRotation(caster, caster.getXRot(), caster.getYRot(),
                0.0F, speed, inaccuracy);
        } else {
            // Aim at the target's predicted eye position.
            Vec3 aim = predictedPosition(caster, target, 0.35)
                .subtract(projectile.position());
            projectile.shoot(aim.x, aim.y, aim.z, speed, inaccuracy);
        }
        // The hook runs after the velocity is set and before spawning, so it can still change
        // either.
        projectileHook.accept(projectile);
        // The result reports whether the level accepted the entity; a rejected spawn makes the
        // spell report failure.
        return caster.level().addFreshEntity(projectile);
    }

    /**
     * The lead is measured in ticks of the target's current motion: the base plus 0.012 per block
     * of range, capped at 1.25.
     */
    private static Vec3 predictedPosition(LivingEntity caster, LivingEntity target, double lead) {
        double range = Math.sqrt(caster.distanceToSqr(target));
        // At 20 blocks the base 0.35 becomes 0.59, so a target moving 0.3 blocks per tick is led
        // by about 0.18 blocks; the 1.25 cap is reached at 75 blocks.
        lead = Math.min(1.25, lead + range * 0.012);
        return target.getEyePosition().add(target.getDeltaMovement().scale(lead));
    }

    private static float areaScale(float chargeScale) {
        // Charge scales are clamped into 1–2: 0.5 becomes 1 and 3 becomes 2.
        return Math.max(1.0F, Math.min(2.0F, chargeScale));
    }
}
