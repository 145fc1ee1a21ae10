/*
 * Scales incoming damage using the weapon restriction system in three steps. A highest-priority
 * incoming-damage listener records an armor multiplier for each damage container. A low-priority
 * listener raises projectile damage by the weapon's sharpness and armor-breaking counts, then
 * applies the weapon's hit effects. The lowest-priority LivingDamageEvent.Pre listener takes the
 * stored multiplier out of the map and applies it, recomputing the multiplier when none was
 * stored.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class EquipmentRestrictionEvents {
    // Armor multipliers captured on incoming damage, keyed weakly by their damage container.
    private static final Map<DamageContainer, Float> ARMOR_DEFENSE = Collections.synchronizedMap(new WeakHashMap<>());

    private EquipmentRestrictionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureArmorDefense(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        ARMOR_DEFENSE.put(
                event.getContainer(),
                WeaponRestrictionSystem.armorDamageMultiplier(event.getEntity(), event.getSource())
        );
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onProjectileDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide || !event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
            return;
        }

        ItemStack weapon = event.getSource().getWeaponItem();
        if (weapon == null || !WeaponRestrictionSystem.isWeapon(weapon)) {
            return;
        }

        // Counts act as percentages. For example, sharpness 10 turns 10 damage into 11, and armor
        // breaking 5 then gives 11.55 against an armored target.
        float damage = event.getAmount();
        damage *= 1.0F + WeaponRestrictionSystem.effectiveCount(
                weapon,
                WeaponRestrictionSystem.RestrictionType.SHARPNESS) / 100.0F;

        // Armor Breaking range attacks are effective only when armor can actually be breached.
        if (event.getEntity().getArmorCoverPercentage() > 0.0F) {
            damage *= 1.0F + WeaponRestrictionSystem.effectiveCount(
                    weapon,
                    WeaponRestrictionSystem.RestrictionType.ARMOR_BREAKING) / 100.0F;
        }

        event.setAmount(damage);
        WeaponRestrictionSystem.applyWeaponHitEffects(weapon, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArmorDamage(LivingDamageEvent.Pre event) {
        // The entry is removed before the early return, so a client-side or zero-damage hit still
        // drops its stored value. A missing entry falls back to computing the multiplier now.
        Float defense = ARMOR_DEFENSE.remove(event.getContainer());
        if (event.getEntity().level().isClientSide || event.getNewDamage() <= 0.0F) {
            return;
        }
        float multiplier = defense != null
                ? defense
                : WeaponRestrictionSystem.armorDamageMultiplier(event.getEntity(), event.getSource());
        event.setNewDamage(event.getNewDamage() * multiplier);
    }
}
