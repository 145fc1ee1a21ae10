/*
 * Replaces the status-effect icons of spirit flame burn and qi fire burn. The mod event bus calls
 * register, which attaches one instance to both effects; the game then asks it whether each effect
 * instance shows and has it draw the icon. Textures come from a table of flame seed images built
 * once in the static block and indexed by model index. Spirit flame burn picks its image by
 * amplifier, and qi fire switches to the dragon image when amplified.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.flame.FlameKind;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client icon renderer for the flame burn effects, drawing flame seed
 * textures in place of the default effect icons.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlameBurnIcons implements IClientMobEffectExtensions {
    /**
     * Slots are indexed by FlameKind.modelIndex(); only special kinds fill theirs.
     */
    private static final ResourceLocation[] FLAMES = new ResourceLocation[9];
    private static final ResourceLocation QI_FIRE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "textures/mob_effect/qi_fire_burn.png");

    static {
        // Locale.ROOT keeps the lowercase texture path independent of the user's language
        // settings.
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) {
                continue;
            }
            FLAMES[kind.modelIndex()] = ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod",
                    "textures/item/flame_seed_" + kind.name().toLowerCase(Locale.ROOT) + ".png");
        }
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerMobEffect(new FlameBurnIcons(),
                ModEffects.SPIRIT_FLAME_BURN, ModEffects.QI_FIRE_BURN);
    }

    @Override
    public boolean isVisibleInInventory(MobEffectInstance instance) {
        return visible(instance);
    }

    @Override
    public boolean isVisibleInGui(MobEffectInstance instance) {
        return visible(instance);
    }

    /** Hides qi fire when its icon is off, or when a plain one would duplicate a spirit flame burn. */
    private static boolean visible(MobEffectInstance instance) {
        if (instance.is(ModEffects.QI_FIRE_BURN) && !instance.showIcon()) {
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // Qi fire also shows when amplified, when no local player exists yet, or when the player
        // lacks spirit flame burn; any other effect passes.
        return !instance.is(ModEffects.QI_FIRE_BURN) || instance.getAmplifier() > 0
                || player == null || !player.hasEffect(ModEffects.SPIRIT_FLAME_BURN);
    }

    @Override
    public boolean renderInventoryIcon(MobEffectInstance instance,
                                       EffectRenderingInventoryScreen<?> screen,
                                       GuiGraphics graphics,
                                       int x, int y, int blitOffset) {
        // Returning true skips the default icon; the inventory offset of 7 down and the HUD offset
        // of 3,3 place the 18-pixel image inside each slot.
        draw(instance, graphics, x, y + 7, 1.0F);
        return true;
    }

    @Override
    public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics,
                                 int x, int y, float z, float alpha) {
        draw(instance, graphics, x + 3, y + 3, alpha);
        return true;
    }

    private static void draw(MobEffectInstance instance, GuiGraphics graphics, int x, int y, float alpha) {
        ResourceLocation texture = QI_FIRE;
        if (instance.is(ModEffects.SPIRIT_FLAME_BURN)) {
            // The amplifier doubles as the model index: 3 picks FLAMES[3], while 0 or anything 9
            // and above falls back to FLAMES[1].
            int model = instance.getAmplifier();
            texture = model > 0 && model < FLAMES.length
                    ? FLAMES[model] : FLAMES[1];
        } else if (instance.getAmplifier() > 0) {
            texture = FLAMES[FlameKind.DRAGON.modelIndex()];
        }
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        // Scales the whole 128 by 128 texture down to 18 by 18 pixels.
        graphics.blit(texture, x, y, 18, 18, 0.0F, 0.0F, 128, 128, 128, 128);
        // Color is reset to opaque white so the HUD alpha does not tint later drawing.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
