/*
 * Lets ThoughtInputGuard override the state of every KeyMapping. While keepKeyDown holds for a
 * key, releases through setDown(false) or release() are cancelled and a false isDown reads as
 * true. consumeClick's result is replaced by finishClick's answer. setKey is cancelled when
 * guardUnbind says so.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KeyMapping.class, priority = 500)
public abstract class ThoughtKeyMappingMixin {
    @Inject(method = "setDown", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$resistKeyRelease(boolean down, CallbackInfo callback) {
        // Only releases are checked; setDown(true) always goes through.
        if (!down && ThoughtInputGuard.keepKeyDown((KeyMapping) (Object) this)) {
            callback.cancel();
        }
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$resistForcedRelease(CallbackInfo callback) {
        if (ThoughtInputGuard.keepKeyDown((KeyMapping) (Object) this)) callback.cancel();
    }

    /**
     * This check catches a stored down flag that is false regardless of how it became false, so
     * the key still reads as held.
     */
    @Inject(method = "isDown", at = @At("RETURN"), cancellable = true)
    private void immortalCultivation$resistFalseKeyState(
            CallbackInfoReturnable<Boolean> callback) {
        if (!callback.getReturnValue()
                && ThoughtInputGuard.keepKeyDown((KeyMapping) (Object) this)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "consumeClick", at = @At("RETURN"), cancellable = true)
    private void immortalCultivation$resistLostClick(
            CallbackInfoReturnable<Boolean> callback) {
        // finishClick gets the vanilla result, and its answer, true or false, replaces that result
        // on every call.
        callback.setReturnValue(ThoughtInputGuard.finishClick(
                (KeyMapping) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "setKey", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$resistUnbind(InputConstants.Key key, CallbackInfo callback) {
        // guardUnbind sees the new key before it is stored, so cancelling leaves the old binding
        // in place.
        if (ThoughtInputGuard.guardUnbind((KeyMapping) (Object) this, key)) callback.cancel();
    }
}
