/*
 * Declares the deferred register for the mod's status effects and one holder per effect; each
 * effect is built from its supplier when the register fires on the mod event bus. Most effects
 * have their own classes. The corpse fire, corpse status and healing holders each reuse one class
 * with different colours and rates. Three nested classes supply the plain, ember-burn and healing
 * behaviours. register must be given the mod event bus so the entries are actually added; until
 * then no holder can be resolved.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every status effect of the mod; callers pass the holders straight to hasEffect/addEffect.
 */
public class ModEffects {
    /**
     * Entries use the mod id as their namespace, so each holder's id is immortal_cultivation_mod
     * plus the name given below. These ids are what active effects are saved under, so renaming
     * one makes saved instances of it unreadable.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "immortal_cultivation_mod");

    public static final DeferredHolder<MobEffect, MobEffect> DAZE = MOB_EFFECTS.register("daze", DazeEffect::new);
    /**
     * The movement speed modifier of -1.0 with ADD_MULTIPLIED_TOTAL multiplies final speed by (1 +
     * -1.0) = 0, so an affected entity cannot walk. The modifier's id ties it to this effect, so
     * it comes off again when the effect ends.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DINGSHEN = MOB_EFFECTS.register("dingshen", () -> new DingshenEffect().addAttributeModifier(
            net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "effect.dingshen"),
            -1.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Holders typed with the concrete effect class let callers reach that class's own members
     * without a cast; holders typed as MobEffect expose only the base type.
     */
    public static final DeferredHolder<MobEffect, EarthEscapeEffect> EARTH_ESCAPE = MOB_EFFECTS.register("earth_escape", EarthEscapeEffect::new);
    public static final DeferredHolder<MobEffect, FengyaEffect> FENGYA = MOB_EFFECTS.register("fengya", FengyaEffect::new);
    public static final DeferredHolder<MobEffect, FrostFlightEffect> FROST_FLIGHT = MOB_EFFECTS.register("frost_flight", FrostFlightEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> FROZEN = MOB_EFFECTS.register("frozen", FrozenEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> FROZEN_QI = MOB_EFFECTS.register("frozen_qi", FrozenQiEffect::new);
    public static final DeferredHolder<MobEffect, LingbengEffect> LINGBENG = MOB_EFFECTS.register("lingbeng", LingbengEffect::new);
    public static final DeferredHolder<MobEffect, NpcWeaponGuardEffect> NPC_WEAPON_GUARD = MOB_EFFECTS.register("npc_weapon_guard", NpcWeaponGuardEffect::new);
    public static final DeferredHolder<MobEffect, QiFireBurnEffect> QI_FIRE_BURN = MOB_EFFECTS.register("qi_fire_burn", QiFireBurnEffect::new);
    public static final DeferredHolder<MobEffect, QiGatheringEffect> QI_GATHERING = MOB_EFFECTS.register("qi_gathering", QiGatheringEffect::new);
    public static final DeferredHolder<MobEffect, ShiduEffect> SHIDU = MOB_EFFECTS.register("shidu", ShiduEffect::new);
    public static final DeferredHolder<MobEffect, ShixuChiliuEffect> SHIXU_CHILIU = MOB_EFFECTS.register("shixu_chiliu", ShixuChiliuEffect::new);
    public static final DeferredHolder<MobEffect, SolarBodyEffect> SOLAR_BODY = MOB_EFFECTS.register("solar_body", SolarBodyEffect::new);
    public static final DeferredHolder<MobEffect, SpellDamageBoostEffect> SPELL_DAMAGE_BOOST = MOB_EFFECTS.register("spell_damage_boost", SpellDamageBoostEffect::new);
    public static final DeferredHolder<MobEffect, SpiritFlameBurnEffect> SPIRIT_FLAME_BURN = MOB_EFFECTS.register("spirit_flame_burn", SpiritFlameBurnEffect::new);
    public static final DeferredHolder<MobEffect, SpiritSealEffect> SPIRIT_SEAL = MOB_EFFECTS.register("spirit_seal", SpiritSealEffect::new);
    public static final DeferredHolder<MobEffect, SpiritSightEffect> SPIRIT_SIGHT = MOB_EFFECTS.register("spirit_sight", SpiritSightEffect::new);
    public static final DeferredHolder<MobEffect, StabilizedEffect> STABILIZED = MOB_EFFECTS.register("stabilized", StabilizedEffect::new);
    public static final DeferredHolder<MobEffect, TechniqueSlowEffect> TECHNIQUE_SLOW = MOB_EFFECTS.register("technique_slow", TechniqueSlowEffect::new);
    public static final DeferredHolder<MobEffect, WeiyaEffect> WEIYA = MOB_EFFECTS.register("weiya", WeiyaEffect::new);
    public static final DeferredHolder<MobEffect, WeiyaSuppressedEffect> WEIYA_SUPPRESSED = MOB_EFFECTS.register("weiya_suppressed", WeiyaSuppressedEffect::new);
    public static final DeferredHolder<MobEffect, WindStepEffect> WIND_STEP = MOB_EFFECTS.register("wind_step", WindStepEffect::new);
    public static final DeferredHolder<MobEffect, XinliaoEffect> XINLIAO = MOB_EFFECTS.register("xinliao", XinliaoEffect::new);
    public static final DeferredHolder<MobEffect, XuyangEffect> XUYANG = MOB_EFFECTS.register("xuyang", XuyangEffect::new);
    public static final DeferredHolder<MobEffect, XuyingTaEffect> XUYING_TA = MOB_EFFECTS.register("xuying_ta", XuyingTaEffect::new);
    public static final DeferredHolder<MobEffect, YufengJueEffect> YUFENG_JUE = MOB_EFFECTS.register("yufeng_jue", YufengJueEffect::new);

    /** Corpse fire burns 20 a second; the drought demon's fire (ba) burns 100 a second. */
    public static final DeferredHolder<MobEffect, CorpseBurnEffect> CORPSE_FIRE = MOB_EFFECTS.register("corpse_fire",
            () -> new CorpseBurnEffect(0x3FAF6A, 20.0F));
    public static final DeferredHolder<MobEffect, CorpseBurnEffect> BA_FIRE = MOB_EFFECTS.register("ba_fire",
            () -> new CorpseBurnEffect(0xD2472A, 100.0F));
    /**
     * Jingshi passes one trailing amount, while corpse might and meridian stagnation pass two.
     * CorpseStatusEffect accepts both forms, and what each amount modifies is decided in that
     * class.
     */
    public static final DeferredHolder<MobEffect, CorpseStatusEffect> JINGSHI = MOB_EFFECTS.register("jingshi",
            () -> new CorpseStatusEffect("jingshi", 0x6E7A5A, -0.30D));
    public static final DeferredHolder<MobEffect, CorpseStatusEffect> CORPSE_MIGHT = MOB_EFFECTS.register("corpse_might",
            () -> new CorpseStatusEffect("corpse_might", 0x4B5A3A, -0.50D, -0.30D));
    public static final DeferredHolder<MobEffect, CorpseStatusEffect> MERIDIAN_CORPSE_STAGNATION =
            MOB_EFFECTS.register("meridian_corpse_stagnation",
                    () -> new CorpseStatusEffect("meridian_corpse_stagnation", 0x5A4A6E, -0.20D, -0.20D));

    public static final DeferredHolder<MobEffect, MobEffect> EMBER_BURN = MOB_EFFECTS.register("ember_burn",
            () -> new EmberBurnEffect(0xF07A2A));
    /**
     * Damp adds no tick behaviour beyond the base MobEffect; it is a harmful effect with only a
     * category and a colour.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DAMP = MOB_EFFECTS.register("damp",
            () -> new PlainEffect(MobEffectCategory.HARMFUL, 0x5A8FD0));
    /** Muling shengxi gives back its 140 over 8 seconds; xue guiyuan the last 100 of its 220 over 5. */
    public static final DeferredHolder<MobEffect, MobEffect> MULING_SHENGXI = MOB_EFFECTS.register("muling_shengxi",
            () -> new HealingEffect(0x6FCF5A, 17.5F));
    /**
     * At amplifier 0, muling shengxi heals 17.5 × 8 = 140 and this effect 20 × 5 = 100, matching
     * the figures above. Each amplifier step adds another full share.
     */
    public static final DeferredHolder<MobEffect, MobEffect> XUE_GUIYUAN_RECOVERY = MOB_EFFECTS.register("xue_guiyuan_recovery",
            () -> new HealingEffect(0xC0392B, 20.0F));

    /**
     * Attaches the register to the mod event bus; no effect holder is bound until this has run.
     */
    public static void register(IEventBus eventBus) {
        MOB_EFFECTS.register(eventBus);
    }

    /**
     * MobEffect's constructor is protected, so a subclass is needed to build an effect from only a
     * category and a colour.
     */
    private static class PlainEffect extends MobEffect {
        PlainEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** Fire damage once a second, one more per level. */
    private static final class EmberBurnEffect extends MobEffect {
        EmberBurnEffect(int color) {
            super(MobEffectCategory.HARMFUL, color);
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Damage is dealt only on the server; both sides return true so the effect stays
            // active. Amplifier 0 deals 1 and amplifier 2 deals 3.
            if (!entity.level().isClientSide) entity.hurt(entity.damageSources().onFire(), 1.0F + amplifier);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Remaining duration counts down by one each tick, so this holds whenever it is a
            // multiple of 20, which is once a second at 20 ticks per second.
            return duration % 20 == 0;
        }
    }

    /** Heals once a second, scaled by level like the casting spell's amplifier. */
    private static final class HealingEffect extends MobEffect {
        /**
         * Health restored per second at amplifier 0; each tick scales it by amplifier + 1.
         */
        private final float healPerSecond;

        HealingEffect(int color, float healPerSecond) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.healPerSecond = healPerSecond;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Healing happens only on the server. At amplifier 1, muling shengxi restores 17.5 × 2
            // = 35 per second.
            if (!entity.level().isClientSide) entity.heal(healPerSecond * (amplifier + 1));
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Uses the same once-a-second cadence as ember burn.
            return duration % 20 == 0;
        }
    }
}
