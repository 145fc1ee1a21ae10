/*
 * Wraps ItemStack's damage-and-break method so that when a weapon with a tier above zero is used
 * up, WeaponShardSystem.dropBroken receives a copy of the stack as it was before the damage. The
 * copy is taken first, then the original damage logic runs, and a drop in the stack count
 * afterwards marks the break.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
public abstract class WeaponShardBreakMixin {
    @WrapMethod(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V")
    private void immortalCultivation$shatter(
            int amount, ServerLevel level, LivingEntity activeHolder, Consumer<Item> broken,
            Operation<Void> original) {
        ItemStack stack = (ItemStack) (Object) this;
        // The copy must be taken before the original call, because breaking shrinks this same
        // stack and its former contents are then gone. Stacks that don't qualify get EMPTY as a
        // marker, which skips the check below.
        ItemStack before = WeaponRestrictionSystem.isWeapon(stack)
                && WeaponRestrictionSystem.tier(stack) > 0
                ? stack.copy() : ItemStack.EMPTY;
        original.call(amount, level, activeHolder, broken);
        // A lower count means the item broke, e.g. a count of 1 before and 0 after. Damage that
        // doesn't break the item leaves the count unchanged.
        if (!before.isEmpty() && stack.getCount() < before.getCount()) {
            WeaponShardSystem.dropBroken(before, level, activeHolder);
        }
    }
}
