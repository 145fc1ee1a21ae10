/*
 * Passes each partial-tick value from the game timer through
 * TemporalSlowflowClient.quantizePartialTick. That lets the client reshape the interpolation
 * fraction used between ticks.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;

import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DeltaTracker.Timer.class)
public abstract class DeltaTrackerTimerMixin {
    @Inject(method = "getGameTimeDeltaPartialTick", at = @At("RETURN"), cancellable = true)
    private void immortalCultivation$holdTemporalFrames(boolean runsNormally,
                                                        CallbackInfoReturnable<Float> cir) {
        // Hooking at RETURN covers every return path and leaves runsNormally unused, so the
        // quantizer sees only the final value.
        cir.setReturnValue(TemporalSlowflowClient.quantizePartialTick(cir.getReturnValue()));
    }
}
