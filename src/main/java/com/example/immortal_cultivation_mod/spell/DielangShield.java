package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stacked wave shield (叠浪盾): each activation triples the shield, 12, 36, 108 ..., and its Qi
 * cost grows with it. Damage eats the shield first and only the excess passes through. It shows
 * as the water shield visual, which ends with the shield.
 */
public final class DielangShield {
    /**
     * Both values live in persistent data. STACKS only counts while AMOUNT is above zero, so stale
     * stacks after a broken shield read as 0.
     */
    private static final String AMOUNT = "icmDielangShield";
    private static final String STACKS = "icmDielangShieldStacks";
    private static final float BASE_SHIELD = 12.0F;
    private static final int BASE_COST = 30;
    private static final int MAX_STACKS = 5;

    private DielangShield() {
    }

    public static float remaining(LivingEntity entity) {
        // max keeps a negative stored amount from counting as a shield.
        return Math.max(0.0F, entity.getPersistentData().getFloat(AMOUNT));
    }

    public static boolean hasShield(LivingEntity entity) {
        return remaining(entity) > 0.0F;
    }

    public static int stacks(LivingEntity entity) {
        return hasShield(entity) ? entity.getPersistentData().getInt(STACKS) : 0;
    }

    /** Qi for the next stack: 30, 90, 270 ... */
    public static int nextCost(LivingEntity entity) {
        int stacks = hasShield(entity) ? entity.getPersistentData().getInt(STACKS) : 0;
        // The cost is priced on the stacks already held: 0 gives 30, 1 gives 90, 4 gives 2430.
        // Capping the exponent at MAX_STACKS keeps the power bounded.
        return BASE_COST * (int) Math.pow(3, Math.min(stacks, MAX_STACKS));
    }

    /** Adds a stack, the whole shield becoming 12 × 3^(stacks − 1); false at the stack limit. */
    public static boolean activateNext(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        int stacks = hasShield(entity) ? data.getInt(STACKS) : 0;
        if (stacks >= MAX_STACKS) return false;
        data.putInt(STACKS, stacks + 1);
        // The amount is replaced, not added: the second activation sets 36, not 12 + 36. Damage
        // already absorbed is restored too.
        data.putFloat(AMOUNT, BASE_SHIELD * (float) Math.pow(3, stacks));
        if (entity.level() instanceof ServerLevel level) NativeSpellEffects.waterShield(level, entity, stacks + 1);
        return true;
    }

    /** Returns the damage left after the shield; a broken shield ends. */
    public static float absorb(LivingEntity entity, float damage) {
        float shield = remaining(entity);
        if (shield <= 0.0F || damage <= 0.0F) return damage;
        // This is a strict comparison, so damage equal to the shield breaks it and passes 0
        // through.
        if (damage < shield) {
            entity.getPersistentData().putFloat(AMOUNT, shield - damage);
            return 0.0F;
        }
        clear(entity);
        return damage - shield;
    }

    public static void clear(LivingEntity entity) {
        // The visual is removed only server-side and while a shield is present; the data keys are
        // removed either way.
        if (hasShield(entity) && entity.level() instanceof ServerLevel level) NativeSpellEffects.removeWaterShield(level, entity);
        entity.getPersistentData().remove(AMOUNT);
        entity.getPersistentData().remove(STACKS);
    }
}
