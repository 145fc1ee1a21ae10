/*
 * Every 60 game ticks, this center behaviour strikes nearby hostile living entities with
 * visual-only lightning and magic damage. serverTick ranks the targets by current qi, highest
 * first, and spreads the center's attack count across them in turn. It groups the hits for each
 * target so that strike spawns the bolts, deals the combined damage and plays the particles once
 * per target. The fuel cost is four times the radius-based base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;

public final class ThunderCenterBehavior implements MagicCenterBehavior {

    @Override
    public void serverTick(CenterContext context) {
        // 每 60 tick 触发一次周期雷击
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 60)) {
            return;
        }

        List<LivingEntity> targets = CenterBehaviorUtil.livingEntities(context).stream()
                .filter(target -> CenterBehaviorUtil.hostile(context, target))
                .sorted(Comparator.comparingInt(CenterEffectSupport::currentQi).reversed())
                .toList();
        if (targets.isEmpty()) {
            return;
        }

        // If the attack count is zero or negative, the map stays empty and nothing is struck this
        // cycle.
        int attackCount = context.center().getAttackCount();
        Map<LivingEntity, Integer> hitsByTarget = new LinkedHashMap<>();
        for (int attack = 0; attack < attackCount; attack++) {
            // Attacks wrap round the qi-ranked list, so 5 attacks on 2 targets give the first
            // target 3 hits and the second 2; the LinkedHashMap keeps that ranking order for the
            // strikes.
            LivingEntity target = targets.get(attack % targets.size());
            hitsByTarget.merge(target, 1, Integer::sum);
        }
        for (Map.Entry<LivingEntity, Integer> entry : hitsByTarget.entrySet()) {
            strike(context, entry.getKey(), entry.getValue());
        }
    }

    private static void strike(CenterContext context, LivingEntity target, int hitCount) {
        for (int hit = 0; hit < hitCount; hit++) {
            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(context.level());
            if (lightning != null) {
                lightning.moveTo(target.position());
                lightning.setVisualOnly(true);
                context.level().addFreshEntity(lightning);
            }
        }

        // Each hit deals a flat 20 plus 1% of max health; a target with 200 max health takes 22,
        // rising to 27.5 when it is wet or frozen, and halved if it carries the thunder element.
        float damage = 20.0F + target.getMaxHealth() * 0.01F;
        if (target.isInWaterRainOrBubble()
                || target.getTicksFrozen() > 0
                || target.hasEffect(ModEffects.FROZEN)
                || target.hasEffect(ModEffects.FROZEN_QI)) {
            damage *= 1.25F;
        }
        if (CenterEffectSupport.hasMethodElement(target, "雷")) {
            // 雷属性目标伤害减半
            damage *= 0.5F;
        }

        // All grouped hits land as one hurt call of damage times hitCount, not as separate hits.
        target.hurt(target.damageSources().magic(), damage * hitCount);
        CenterEffectSupport.suppressQiRegeneration(target, 100);
        SpellImpactParticles.lightning(context.level(), target.position());
        context.level().sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.5D,
                target.getZ(),
                Math.min(144, 36 * hitCount),
                0.55D,
                0.8D,
                0.55D,
                0.12D
        );
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 4;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }
}
