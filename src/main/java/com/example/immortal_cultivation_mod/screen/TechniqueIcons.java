/*
 * Picks icon textures for spells and cultivation methods from the mod's own namespace and draws
 * them fitted into a square slot. A spell icon is looked up as a dedicated spell texture first,
 * then as a mob-effect texture whose name may be remapped through a table, and finally falls back
 * to the unknown icon. A method icon is chosen by the first element character found in the
 * method's element string. Drawing reads each texture's real pixel size once and caches it, so
 * non-square art keeps its aspect ratio when centered.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Resolves technique icons from assets plus centers non-square art inside fixed UI slots. */
public final class TechniqueIcons {
    /**
     * Returned by spell when neither the dedicated texture nor the effect texture exists.
     */
    public static final ResourceLocation UNKNOWN_ICON = texture("textures/mob_effect/unknown.png");
    /**
     * Pixel sizes keyed by texture, filled lazily by iconSize and never cleared, so each texture
     * is measured at most once per run.
     */
    private static final Map<ResourceLocation, IconSize> ICON_SIZES = new HashMap<>();

    /**
     * Spell ids whose effect icon has a different name; a spell not listed here uses its own id as
     * the effect texture name.
     */
    private static final Map<String, String> SPELL_EFFECT_ICONS = Map.ofEntries(
            Map.entry("jietian_duoyun_shu", "spirit_seal"),
            Map.entry("bijie_shu", "stabilized"),
            Map.entry("guanyun_shu", "spirit_sight"),
            Map.entry("dingshen", "dishen"),
            Map.entry("suishuang_lingxiao", "frost_flight"),
            Map.entry("hanjing_suozhua", "frozen_qi"),
            Map.entry("shuangtian_qi", "frozen"),
            Map.entry("light_beam_attack", "unknown")
    );

    private TechniqueIcons() {
    }

    /**
     * Each call queries the resource manager again, because resolved locations are not cached
     * here; only the sizes used by blitCentered are.
     */
    public static ResourceLocation spell(ModSpells.SpellDef spell) {
        ResourceLocation dedicated = texture("textures/spell/" + spell.id() + ".png");
        if (Minecraft.getInstance().getResourceManager().getResource(dedicated).isPresent()) return dedicated;
        String effectIcon = SPELL_EFFECT_ICONS.getOrDefault(spell.id(), spell.id());
        ResourceLocation effect = texture("textures/mob_effect/" + effectIcon + ".png");
        return Minecraft.getInstance().getResourceManager().getResource(effect).isPresent() ? effect : UNKNOWN_ICON;
    }

    public static ResourceLocation method(CultivationMethods.MethodDef method) {
        String element = method.element();
        // Characters are tested in this fixed order and the first hit wins, so an element string
        // holding both 金 and 火 gets the metal scroll; a string with none of them gets the generic
        // manual.
        String texture = element.contains("金") ? "scroll_metal"
                : element.contains("木") ? "scroll_wood"
                : element.contains("水") ? "scroll_water"
                : element.contains("火") ? "scroll_fire"
                : element.contains("土") ? "scroll_earth"
                : element.contains("雷") ? "scroll_thunder"
                : element.contains("冰") ? "scroll_ice"
                : element.contains("风") ? "scroll_wind"
                : element.contains("光") ? "scroll_light"
                : element.contains("暗") ? "scroll_dark" : "cultivation_manual";
        return texture("textures/item/" + texture + ".png");
    }

    public static void blitCentered(GuiGraphics graphics, ResourceLocation icon, int x, int y, int slotSize, int maxIconSize) {
        IconSize size = iconSize(icon);
        // Fits the longer side to maxIconSize and may enlarge small art: a 32x16 icon with
        // maxIconSize 16 gets scale 0.5 and draws 16x8, while an 8x8 icon gets scale 2.
        float scale = Math.min((float) maxIconSize / size.width(), (float) maxIconSize / size.height());
        // The minimum of 1 stops a very thin side from rounding to zero pixels.
        int drawWidth = Math.max(1, Math.round(size.width() * scale));
        int drawHeight = Math.max(1, Math.round(size.height() * scale));
        // In a 20-pixel slot, the 16x8 result is offset by 2 and 6; the UV region spans the whole
        // texture, so the full image is stretched into the computed size.
        graphics.blit(icon, x + (slotSize - drawWidth) / 2, y + (slotSize - drawHeight) / 2,
                drawWidth, drawHeight, 0.0F, 0.0F, size.width(), size.height(), size.width(), size.height());
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }

    private static IconSize iconSize(ResourceLocation icon) {
        // A missing resource or an image that fails to decode is recorded as 16x16, and that
        // fallback stays in the cache.
        return ICON_SIZES.computeIfAbsent(icon, key -> Minecraft.getInstance().getResourceManager().getResource(key)
                .map(resource -> {
                    try (var stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
                        return new IconSize(image.getWidth(), image.getHeight());
                    } catch (Exception ignored) {
                        return new IconSize(16, 16);
                    }
                }).orElse(new IconSize(16, 16)));
    }

    private record IconSize(int width, int height) {
    }
}
