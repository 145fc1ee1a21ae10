/*
 * Wraps NeoForge client hooks around input events. The movement input is snapshotted before the
 * movement-input event and passed with the resulting input to ThoughtInputGuard.restoreMovement
 * afterwards. The click-input event result goes to finishInteraction. A mouse press whose pre-hook
 * result is true is turned to false when resist() returns true. remap is false because ClientHooks
 * belongs to NeoForge, not Minecraft.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.InputEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("removal")
@Mixin(value = ClientHooks.class, remap = false, priority = 500)
public abstract class ThoughtClientHooksMixin {
    /**
     * A ThreadLocal carries the snapshot from the HEAD injection to the RETURN injection of the
     * same static call. A plain static field would be shared across threads.
     */
    @Unique private static final ThreadLocal<ThoughtInputGuard.Movement>
            immortalCultivation$movement = new ThreadLocal<>();

    @Inject(method = "onMovementInputUpdate", at = @At("HEAD"))
    private static void immortalCultivation$captureMovement(
            Player player, Input input, CallbackInfo callback) {
        immortalCultivation$movement.set(ThoughtInputGuard.Movement.capture(input));
    }

    @Inject(method = "onMovementInputUpdate", at = @At("RETURN"))
    private static void immortalCultivation$restoreMovement(
            Player player, Input input, CallbackInfo callback) {
        ThoughtInputGuard.Movement before = immortalCultivation$movement.get();
        // The value is removed right after reading, so a stale snapshot cannot reach a later call
        // on this thread.
        immortalCultivation$movement.remove();
        ThoughtInputGuard.restoreMovement(before, input);
    }

    @Inject(method = "onClickInput", at = @At("RETURN"))
    private static void immortalCultivation$restoreInteraction(
            int button, KeyMapping keyMapping, InteractionHand hand,
            CallbackInfoReturnable<InputEvent.InteractionKeyMappingTriggered> callback) {
        ThoughtInputGuard.finishInteraction(callback.getReturnValue());
    }

    @Inject(method = "onMouseButtonPre", at = @At("RETURN"), cancellable = true)
    private static void immortalCultivation$restoreMouse(
            int button, int action, int modifiers,
            CallbackInfoReturnable<Boolean> callback) {
        // Only a press with a true hook result and a true answer from resist() is changed.
        // Releases, repeats and false results pass through unchanged.
        if (callback.getReturnValue() && action == InputConstants.PRESS
                && ThoughtInputGuard.resist()) {
            callback.setReturnValue(false);
        }
    }
}
