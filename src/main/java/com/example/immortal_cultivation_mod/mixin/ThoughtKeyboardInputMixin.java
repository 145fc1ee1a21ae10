/*
 * Wraps KeyboardInput.tick. At its start ThoughtInputGuard.keyboardMovement builds a movement
 * snapshot from the tick's sneaking flag and slow factor. At its end restoreMovement receives that
 * snapshot and this input. The per-instance field is overwritten at every tick start, so the end
 * step always uses the current tick's snapshot.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardInput.class, priority = 500)
public abstract class ThoughtKeyboardInputMixin {
    @Unique private ThoughtInputGuard.Movement immortalCultivation$physicalMovement;

    @Inject(method = "tick", at = @At("HEAD"))
    private void immortalCultivation$capturePhysicalInput(
            boolean isSneaking, float slowedValue, CallbackInfo callback) {
        immortalCultivation$physicalMovement =
                ThoughtInputGuard.keyboardMovement(isSneaking, slowedValue);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void immortalCultivation$restoreSuppressedInput(
            boolean isSneaking, float slowedValue, CallbackInfo callback) {
        ThoughtInputGuard.restoreMovement(
                immortalCultivation$physicalMovement, (Input) (Object) this);
    }
}
