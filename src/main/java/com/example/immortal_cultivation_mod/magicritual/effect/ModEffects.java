/*
 * Registers the formation status effects in one deferred register that register(eventBus) hooks
 * into mod loading. Bleeding is defined here as a private class, while the fog and inverted
 * control effects have their own classes.
 */
package com.example.immortal_cultivation_mod.magicritual.effect;

import com.example.immortal_cultivation_mod.magicritual.effect.custom.FogEffect;
import com.example.immortal_cultivation_mod.magicritual.effect.custom.InvertedControlEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The status effects of the formation part.
 */
public class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "immortal_cultivation_mod");

    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING = MOB_EFFECTS.register("bleeding", BleedingEffect::new);
    public static final DeferredHolder<MobEffect, FogEffect> FOG = MOB_EFFECTS.register("fog", FogEffect::new);
    public static final DeferredHolder<MobEffect, InvertedControlEffect> INVERTED_CONTROL = MOB_EFFECTS.register("inverted_control",
            () -> new InvertedControlEffect(MobEffectCategory.HARMFUL, 0x8E44AD));

    public static void register(IEventBus eventBus) {
        MOB_EFFECTS.register(eventBus);
    }

    /** Loses one health a second, one more per level, until healed or it runs out. */
    private static final class BleedingEffect extends MobEffect {
        BleedingEffect() {
            super(MobEffectCategory.HARMFUL, 0x8B0000);
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Damage runs on the server only, at 1 plus the amplifier, so amplifier 2 deals 3 per
            // hit. Returning true keeps the effect active.
            if (!entity.level().isClientSide) entity.hurt(entity.damageSources().generic(), 1.0F + amplifier);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Fires when the remaining ticks are a multiple of 20. At 20 ticks a second this gives
            // one hit per second.
            return duration % 20 == 0;
        }
    }
}
