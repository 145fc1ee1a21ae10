/*
 * Cancels first-person hand and arm rendering whenever
 * CultivationFlightTrailRenderer.shouldHidePlayer says the player should be hidden. Both handlers
 * use highest priority, so they run before lower-priority listeners of the same event.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlightTrailVisibility {
    private FlightTrailVisibility() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideHands(RenderHandEvent event) {
        // The hand event is read here for the local player only, and nothing happens while that
        // player is absent.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && CultivationFlightTrailRenderer.shouldHidePlayer(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideArms(RenderArmEvent event) {
        if (CultivationFlightTrailRenderer.shouldHidePlayer(event.getPlayer())) {
            event.setCanceled(true);
        }
    }
}
