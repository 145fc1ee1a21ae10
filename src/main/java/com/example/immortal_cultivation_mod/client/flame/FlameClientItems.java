/*
 * Registers two model predicates on the flame vessel item during client setup. "filled" reads 1
 * when FlameVesselItem.flame returns a kind and 0 otherwise. "flame_kind" reads that kind's
 * modelIndex, or 0 when the vessel is empty.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Spiritual Flame client-side item predicates. Kept off the common setup path so
 *  a dedicated server never touches client item-property registries. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlameClientItems {
    private FlameClientItems() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registrations on the main thread after the possibly parallel setup
        // handlers have run.
        event.enqueueWork(() -> {
            ItemProperties.register(ModItems.FLAME_VESSEL.get(),
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "filled"),
                    (stack, level, entity, seed) -> FlameVesselItem.flame(stack) == null ? 0.0F : 1.0F);
            ItemProperties.register(ModItems.FLAME_VESSEL.get(),
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "flame_kind"),
                    (stack, level, entity, seed) -> {
                        FlameKind kind = FlameVesselItem.flame(stack);
                        // An empty vessel also reads 0 here, so a model cannot tell empty from a
                        // kind whose modelIndex is 0 without also checking "filled".
                        return kind == null ? 0.0F : kind.modelIndex();
                    });
        });
    }
}
