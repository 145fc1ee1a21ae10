/*
 * Lets ThoughtControlGuard hide or block mob effects on a living entity. hasEffect reports false
 * and getEffect returns null whenever shouldSuppress accepts the entity and the stored instance.
 * forceAddEffect is cancelled on the server side when resistEffect says so. Both lookups read
 * activeEffects directly rather than calling getEffect, which this same mixin intercepts.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ThoughtControlEffectMixin {
    @Shadow @Final private Map<Holder<MobEffect>, MobEffectInstance> activeEffects;

    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeEffectCheck(
            Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> callback) {
        // The map lookup yields null for an absent effect, and that null is what shouldSuppress
        // receives.
        if (ThoughtControlGuard.shouldSuppress((LivingEntity) (Object) this,
                activeEffects.get(effect))) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "getEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeEffectRead(
            Holder<MobEffect> effect, CallbackInfoReturnable<MobEffectInstance> callback) {
        if (ThoughtControlGuard.shouldSuppress((LivingEntity) (Object) this,
                activeEffects.get(effect))) {
            // Vanilla already returns null for an absent effect, so a suppressed effect looks
            // absent to every caller.
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "forceAddEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeForcedEffect(
            MobEffectInstance instance, Entity source, CallbackInfo callback) {
        LivingEntity living = (LivingEntity) (Object) this;
        // Resistance is decided only on the server; on the client the forced add goes ahead
        // unchanged.
        if (!living.level().isClientSide
                && ThoughtControlGuard.resistEffect(living, instance, source)) {
            callback.cancel();
        }
    }
}
