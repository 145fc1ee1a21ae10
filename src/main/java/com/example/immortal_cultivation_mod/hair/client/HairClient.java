/*
 * Registers the hair feature's client hooks on the mod event bus: the hair menu screen, item
 * tints, a reload listener that drops cached geometry, and a HairLayer on every player renderer.
 * The handlers run when NeoForge fires the matching registration events. The layer handler reaches
 * each renderer's layer list through the mixin accessor.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.mixin.HairLayerAccessor;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HairClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        e.register(HairContent.MENU.get(), (menu, inv, title) -> new HairScreen(menu, inv, title));
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item e) {
        // Each hair item is tinted with the colour stored on its stack, and OR-ing 0xFF000000
        // makes the tint opaque whatever the high byte of that colour is.
        HairContent.HAIR.forEach(item -> e.register((stack, tint) -> 0xFF000000 | HairData.color(stack), item.get()));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // This only clears the cache; HairGeometry rereads models.json lazily on the next render,
        // so changed resources take effect there.
        e.registerReloadListener((ResourceManagerReloadListener) manager -> HairGeometry.reload());
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers e) {
        for (PlayerSkin.Model skin : e.getSkins()) {
            EntityRenderer<? extends Player> renderer = e.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                // The accessor exposes the renderer's own layer list, so inserting into it changes
                // the order in which layers render for that skin model.
                List<RenderLayer<?, ?>> layers = ((HairLayerAccessor) player).hairLayers();
                // Insert the hair layer just before the first armor layer
                int index = 0;
                while (index < layers.size() && !(layers.get(index) instanceof HumanoidArmorLayer)) index++;
                // When no armor layer is found, index equals the list size and the hair layer is
                // appended at the end.
                layers.add(index, new HairLayer(player));
            }
        }
    }
}
