/*
 * Gives the seven star sword an item model property holding the stack's SevenStarPattern charges.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.SevenStarPattern;

import net.minecraft.client.renderer.item.ItemProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HigherWeaponItemProperties {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after the client setup event, which
        // is dispatched in parallel.
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.SEVEN_STAR_SWORD.get(),
                HigherWeaponItem.id("stars"),
                (stack, level, entity, seed) -> SevenStarPattern.charges(stack)));
    }
}
