/*
 * Decides on each drawString call, for plain strings and formatted sequences, whether a drop
 * shadow is drawn. Both hooks rewrite the dropShadow argument at the method head and delegate to
 * one rule. That rule looks at the currently open screen and the text color. Patchouli book
 * screens, this mod's own screens and all other contexts get different results.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.screen.NpcDataScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphics.class)
public abstract class GuiGraphicsMixin {
    /**
     * Screens are matched by the prefix of their fully qualified class name, so subpackages match
     * too.
     */
    private static final String MOD_SCREEN_PACKAGE =
            "com.example.immortal_cultivation_mod.screen.";
    private static final String PATCHOULI_BOOK_SCREEN_PACKAGE =
            "vazkii.patchouli.client.book.gui.";

    @ModifyVariable(method = "drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;FFIZ)I",
            at = @At("HEAD"), argsOnly = true)
    private boolean immortalCultivation$applyStringShadow(boolean dropShadow, Font font, String text,
                                                          float x, float y, int color) {
        return useDropShadow(dropShadow, color);
    }

    @ModifyVariable(method = "drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;FFIZ)I",
            at = @At("HEAD"), argsOnly = true)
    private boolean immortalCultivation$applyFormattedShadow(boolean dropShadow, Font font,
                                                             FormattedCharSequence text,
                                                             float x, float y, int color) {
        return useDropShadow(dropShadow, color);
    }

    /**
     * The Patchouli check runs first, so white text in a book is not forced to have a shadow that
     * was not requested.
     */
    private static boolean useDropShadow(boolean requested, int color) {
        Screen screen = Minecraft.getInstance().screen;

        if (isPatchouliBookScreen(screen)) {
            // In Patchouli books only light text keeps the requested shadow.
            return requested && !isDarkText(color);
        }

        // Outside Patchouli books, white text always gets a shadow, even when none was requested.
        if (isWhiteText(color)) return true;
        // Otherwise the requested shadow is kept when no screen is open, on NpcDataScreen, and on
        // screens outside this mod's screen package. Other screens of this mod lose it.
        return requested && (screen == null || screen instanceof NpcDataScreen
                || !screen.getClass().getName().startsWith(MOD_SCREEN_PACKAGE));
    }

    private static boolean isPatchouliBookScreen(Screen screen) {
        return screen != null
                && screen.getClass().getName().startsWith(PATCHOULI_BOOK_SCREEN_PACKAGE);
    }

    private static boolean isDarkText(int color) {
        // Alpha is masked off. For example, 0x404040 gives 64*3 + 64*6 + 64 = 640, which counts as
        // dark, while 0xA0A0A0 gives 1600, which counts as light.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Weighted brightness below half of the maximum counts as dark.
        return red * 3 + green * 6 + blue < 1280;
    }

    private static boolean isWhiteText(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Every channel must be at least 210, so 0xE0E0E0 counts as white but 0xFFFFCF does not,
        // because its blue is 207.
        return red >= 210 && green >= 210 && blue >= 210;
    }
}
