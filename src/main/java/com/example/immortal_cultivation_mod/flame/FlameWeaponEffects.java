/*
 * Runs forging hit effects after damage has actually been applied, by listening to
 * LivingDamageEvent.Post and skipping zero or non-finite damage. It finds the weapon stack in
 * order: a stack scoped by hurtWithWeapon for this exact target, the item carried by a needle or
 * knife projectile, or the attacker's main hand for a direct melee hit. When none applies, the
 * effects get an empty stack.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Applies matter-specific flame behavior only after the target has accepted a real hit. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FlameWeaponEffects {
    /**
     * Pairs a weapon stack with the one entity it is hurting.
     */
    private record Hit(ItemStack weapon, Entity target) { }

    /**
     * Per-thread, so scopes on different threads never see each other.
     */
    private static final ThreadLocal<Hit> PROJECTILE_HIT = new ThreadLocal<>();

    private FlameWeaponEffects() { }

    /** Hurts the target while remembering which weapon stack dealt the hit. */
    public static boolean hurtWithWeapon(ItemStack weapon, Entity target, DamageSource source, float amount) {
        // The outer scope is saved and restored in finally, so nested calls unwind correctly even
        // if hurt throws.
        Hit previous = PROJECTILE_HIT.get();
        PROJECTILE_HIT.set(new Hit(weapon, target));
        try {
            return target.hurt(source, amount);
        } finally {
            if (previous == null) PROJECTILE_HIT.remove(); else PROJECTILE_HIT.set(previous);
        }
    }

    @SubscribeEvent
    public static void onAcceptedHit(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Skip client-side, non-finite and zero-damage hits.
        if (target.level().isClientSide || !Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0.0F) return;

        ItemStack weapon = ItemStack.EMPTY;
        Hit scoped = PROJECTILE_HIT.get();
        Entity direct = event.getSource().getDirectEntity();
        // Only the scoped target takes the weapon; other entities hurt during the same call fall
        // through to the later cases.
        if (scoped != null && scoped.target() == target) {
            weapon = scoped.weapon();
        } else if ((direct instanceof FlyingNeedleEntity || direct instanceof ThrowingKnifeEntity)
                && direct instanceof ThrowableItemProjectile projectile) {
            weapon = projectile.getItem();
        } else if (event.getSource().getEntity() instanceof LivingEntity attacker
                && direct == attacker
                && (event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getSource().is(DamageTypes.MOB_ATTACK))) {
            weapon = attacker.getMainHandItem();
        }
        // Receives ItemStack.EMPTY when no case matched.
        ForgingSystem.applyAcceptedWeaponHitEffects(weapon, target);
    }
}
