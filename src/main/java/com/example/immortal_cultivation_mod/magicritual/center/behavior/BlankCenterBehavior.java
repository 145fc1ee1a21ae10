/*
 * Once every 20 game ticks, gives each living entity within a sphere around the circle strength,
 * resistance and regeneration, each at a level set by how many passive circles of the matching
 * kind are linked. Candidates are gathered from a box grown by the radius around the block. They
 * are then narrowed to those inside the true sphere and to those CenterTargetPolicy lets receive
 * the benefit. The fuel cost adds 10 per linked passive circle on top of the radius-based base
 * cost, and the passive circle cache is refreshed before the counts are read.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Grants attack, defense and regeneration buffs that stack with the number of passive circles. */
public final class BlankCenterBehavior implements MagicCenterBehavior {
    /**
     * Highest amplifier ever applied; one kind reaches it at five or more circles.
     */
    private static final int MAX_AMPLIFIER = 4;

    @Override
    public void serverTick(CenterContext context) {
        // Effects last 40 ticks, longer than this 20-tick pulse, so a target staying in range
        // keeps them without a gap.
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        MagicCenterBlockEntity center = context.center();
        MagicCenterBlockEntity.CircleCounts counts = center.getPassiveCircleCounts();
        double radius = center.getRadius();
        // The box is grown from the block position, but the distance test below uses centerPoint,
        // so the box only pre-filters and the squared-distance check trims its corners to a
        // sphere.
        AABB area = new AABB(context.pos()).inflate(radius);
        double radiusSquared = radius * radius;
        for (LivingEntity entity : context.level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (entity.position().distanceToSqr(center.centerPoint()) > radiusSquared) {
                continue;
            }
            if (!CenterTargetPolicy.receivesBlankBenefit(center, entity)) {
                continue;
            }
            apply(entity, counts.attack(), MobEffects.DAMAGE_BOOST);
            apply(entity, counts.defense(), MobEffects.DAMAGE_RESISTANCE);
            apply(entity, counts.regeneration(), MobEffects.REGENERATION);
        }
    }

    /**
     * Skips zero or negative counts; otherwise the amplifier is count minus one, capped at
     * MAX_AMPLIFIER, so 3 attack circles give amplifier 2 and 7 give 4; the instance is ambient,
     * hides particles and shows its icon.
     */
    private static void apply(LivingEntity entity, int count, Holder<MobEffect> effect) {
        if (count <= 0) {
            return;
        }
        int amplifier = Math.min(MAX_AMPLIFIER, count - 1);
        entity.addEffect(new MobEffectInstance(effect, 40, amplifier, true, false, true));
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Refreshing first makes the cost follow the current circles; for example 2 attack plus 1
        // regeneration circle adds 30 to the base cost.
        context.center().refreshPassiveCircleCacheIfNeeded(false);
        MagicCenterBlockEntity.CircleCounts counts = context.center().getPassiveCircleCounts();
        return CenterFuelController.baseRadiusCost(context.center().getRadius())
                + (counts.attack() + counts.defense() + counts.regeneration()) * 10;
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
