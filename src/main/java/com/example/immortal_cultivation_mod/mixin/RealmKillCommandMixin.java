/*
 * Intercepts the kill command before it runs and drops every target for which
 * RealmKillProtection.protects returns true. It reports how many targets were dropped, then runs
 * the original kill on the rest. When no target is protected the injection returns without
 * touching the result, so the command proceeds unchanged.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.combat.RealmKillProtection;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Closes the console/command path around the ordinary direct-damage protection.
 */
@Mixin(KillCommand.class)
public abstract class RealmKillCommandMixin {

    /**
     * The shadow binds to the command's own kill method, so this body never runs. Calling it below
     * re-enters the HEAD injection, but the list it receives has already been filtered by the same
     * check, so the early return below ends that pass.
     */
    @Shadow private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        throw new AssertionError();
    }

    @Inject(
            method = "kill",
            at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$protectHighRealms(
            CommandSourceStack source, Collection<? extends Entity> targets, CallbackInfoReturnable<Integer> result) {
        List<? extends Entity> allowed = targets.stream()
                .filter(entity -> !RealmKillProtection.protects(entity))
                .toList();
        // Example: 5 targets with 2 protected leave 3 allowed, so protectedCount is 2.
        int protectedCount = targets.size() - allowed.size();
        if (protectedCount == 0) return;

        source.sendFailure(Component.translatable(
                "commands.immortal_cultivation_mod.kill.realm_protected", protectedCount));
        // When every target is protected, kill is not called and the command result is 0.
        // Otherwise the count that kill returns for the allowed targets replaces the original
        // call.
        result.setReturnValue(allowed.isEmpty() ? 0 : kill(source, allowed));
    }
}
