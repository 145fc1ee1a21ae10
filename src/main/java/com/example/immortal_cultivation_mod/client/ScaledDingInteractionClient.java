/*
 * Intercepts use-item key presses when the player's look ray hits a scaled ding no farther away
 * than the vanilla target. In that case it cancels vanilla handling, swings the hand and sends the
 * server the block position and exact hit point. register must be called once to install the
 * listener, and repeated calls do nothing.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ScaledDingInteractionSupport;
import com.example.immortal_cultivation_mod.network.ScaledDingInteractionPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ScaledDingInteractionClient {
    private static boolean registered;

    private ScaledDingInteractionClient() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        registered = true;
        NeoForge.EVENT_BUS.addListener(ScaledDingInteractionClient::onInteractionKey);
    }

    /**
     * Attack and pick presses pass through, and so does any press while a screen is open or
     * without a connection.
     */
    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player == null
                || minecraft.level == null
                || minecraft.getConnection() == null
                || minecraft.screen != null) {
            return;
        }

        Vec3 start = minecraft.player.getEyePosition();
        Vec3 end = start.add(
                minecraft.player.getLookAngle().scale(minecraft.player.blockInteractionRange())
        );

        double maximumDistanceSquared = start.distanceToSqr(end);

        HitResult vanillaHit = minecraft.hitResult;

        // The search is limited to the vanilla hit distance plus a tiny epsilon, so a scaled ding
        // wins ties and nearer hits but never hits behind the vanilla target.
        if (vanillaHit != null && vanillaHit.getType() != HitResult.Type.MISS) {
            double vanillaDistance = start.distanceToSqr(vanillaHit.getLocation());
            maximumDistanceSquared = Math.min(maximumDistanceSquared, vanillaDistance + 1.0E-6D);
        }

        BlockHitResult scaledHit = ScaledDingInteractionSupport.findNearestScaledDing(
                minecraft.level,
                start,
                end,
                CollisionContext.of(minecraft.player),
                maximumDistanceSquared
        );

        if (scaledHit == null) {
            return;
        }

        // Cancelling the event stops the vanilla use action, and ThoughtInputGuard is also marked
        // as having handled it.
        event.setCanceled(true);
        ThoughtInputGuard.handled(event);
        event.setSwingHand(true);

        Vec3 location = scaledHit.getLocation();

        PacketDistributor.sendToServer(
                new ScaledDingInteractionPayloads.ServerboundUseScaledDingPayload(
                        scaledHit.getBlockPos(),
                        location.x,
                        location.y,
                        location.z
                )
        );
    }
}
