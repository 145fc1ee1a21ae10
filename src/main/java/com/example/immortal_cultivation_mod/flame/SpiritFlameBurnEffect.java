/*
 * Status effect for special-flame burning: the amplifier stores the flame kind's modelIndex, and
 * kind() maps it back to the kind. ignite and refresh set the entity on fire and keep this effect
 * and QI_FIRE_BURN running. While the effect ticks, ready limits contact damage to once per 20
 * ticks, and vanilla ON_FIRE damage is cancelled for any entity whose amplifier maps to a special
 * kind.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBurnEffect extends MobEffect {
	/**
	 * Persistent-data key holding the game time of the last contact damage.
	 */
	public static final String DAMAGE_TICK = "icmSpiritFlameContactTick";

	public SpiritFlameBurnEffect() {
		super(MobEffectCategory.HARMFUL, 0xFF5A32);
	}

	public static FlameKind kind(LivingEntity entity) {
		var effect = entity.getEffect(ModEffects.SPIRIT_FLAME_BURN);
		if (effect != null) {
			for (FlameKind kind : FlameKind.values()) {
				if (kind.special() && kind.modelIndex() == effect.getAmplifier()) return kind;
			}
		}
		return null;
	}

	public static void ignite(LivingEntity entity, FlameKind kind) {
		if (entity.level().isClientSide || !kind.special()) return;
		refresh(entity, kind);
		// Start the contact-damage cooldown at the moment of ignition.
		entity.getPersistentData().putLong(DAMAGE_TICK, entity.level().getGameTime());
	}

	public static void refresh(LivingEntity entity, FlameKind kind) {
		entity.igniteForSeconds(4);
		var current = entity.getEffect(ModEffects.SPIRIT_FLAME_BURN);
		// Only re-apply when the effect is about to run out or the flame kind changed.
		if (current != null && current.getAmplifier() == kind.modelIndex()
				&& current.getDuration() > 60) return;
		// Removing the effect first lets the new kind's amplifier replace the old one, whether it
		// was higher or lower.
		entity.removeEffect(ModEffects.SPIRIT_FLAME_BURN);
		entity.addEffect(new MobEffectInstance(
				ModEffects.SPIRIT_FLAME_BURN, 80, kind.modelIndex(), false, false, true));
		entity.addEffect(new MobEffectInstance(
				ModEffects.QI_FIRE_BURN, 90, 0, false, false, false));
	}

	public static boolean ready(LivingEntity entity) {
		long now = entity.level().getGameTime();
		CompoundTag data = entity.getPersistentData();
		long last = data.getLong(DAMAGE_TICK);
		// With no stored tick, or a stored tick later than now, damage is allowed; a last tick of
		// 100 blocks damage until tick 120.
		if (data.contains(DAMAGE_TICK) && now >= last && now - last < 20L) return false;
		data.putLong(DAMAGE_TICK, now);
		return true;
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		if (entity.level().isClientSide) return true;
		if (!entity.isAlive() || !entity.isOnFire() || entity.fireImmune()
				|| entity.isSpectator()
				|| entity instanceof Player player && player.isCreative()
				|| entity.hasEffect(MobEffects.FIRE_RESISTANCE)) {
			// Returning false removes the effect, so an extinguished, immune, spectating, creative
			// or fire-resistant entity loses it.
			return false;
		}
		FlameKind kind = kind(entity);
		if (kind == null) return false;
		// inFire is not ON_FIRE damage, so preventDuplicateVanillaBurn leaves it alone.
		if (ready(entity)) entity.hurt(entity.damageSources().inFire(), kind.contactDamagePerSecond());
		return true;
	}

	@SubscribeEvent
	public static void preventDuplicateVanillaBurn(LivingIncomingDamageEvent event) {
		// Without this, the fire from igniteForSeconds would add vanilla burn damage on top of the
		// kind's contact damage.
		if (event.getSource().is(DamageTypes.ON_FIRE) && kind(event.getEntity()) != null) {
			event.setCanceled(true);
		}
	}
}
