/*
 * Static helpers for a seven-star sword effect. One group reads the stack's star charges, caps
 * them at COUNT and reports them to the player on the action bar. The other gives each star's
 * ground position around a centre and its fall timing. Star i starts falling at age i·INTERVAL and
 * lands DESCENT ticks later.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SevenStarPattern {
    public static final int COUNT = 7;
    public static final int DESCENT = 10;
    public static final int INTERVAL = 6;
    public static final int FINISH = 52;
    public static final int LIFETIME = 62;

    // Horizontal (x, z) offsets of each star from the pattern centre.
    private static final double[][] POINTS = {
            {-1.00, 0.40}, {-0.65, 0.05}, {-0.25, -0.20}, {0.10, -0.75},
            {0.85, -0.85}, {1.05, -0.10}, {0.35, 0.15}
    };

    private SevenStarPattern() {
    }

    public static int charges(ItemStack stack) {
        // Clamps the raw "Stars" value into 0..COUNT, so negative or oversized stored values never
        // leak out.
        return Math.clamp(HigherWeaponItem.data(stack).getInt("Stars"), 0, COUNT);
    }

    public static Component tooltip(ItemStack stack) {
        return Component.translatable("tooltip.immortal_cultivation_mod.seven_star_sword.stars", charges(stack))
                .withStyle(ChatFormatting.GOLD);
    }

    public static void showCharges(ServerPlayer player, ItemStack stack) {
        player.displayClientMessage(tooltip(stack), true);
    }

    /**
     * Returns true silently when enough charges are stored. Otherwise it shows the current and
     * required counts on the action bar and returns false.
     */
    public static boolean requireCharges(ServerPlayer player, ItemStack stack, int requiredCharges) {
        if (charges(stack) >= requiredCharges) return true;
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.seven_star.need_charges",
                charges(stack), requiredCharges).withStyle(ChatFormatting.GOLD), true);
        return false;
    }

    /**
     * index must be 0..6, one per POINTS row; the y coordinate is kept from centre.
     */
    public static Vec3 point(Vec3 centre, int index) {
        return centre.add(POINTS[index][0], 0.0, POINTS[index][1]);
    }

    /**
     * Example: star 0 lands at tick 10 and star 6 at 10 + 6·6 = 46.
     */
    public static int impactTick(int index) {
        return DESCENT + index * INTERVAL;
    }

    /**
     * Fraction 0..1 of a star's fall. Example: age 13 for star 1 gives (13 − 6) / 10 = 0.7. The
     * result stays 0 before the start and 1 after landing.
     */
    public static double progress(double effectAge, int index) {
        return Math.clamp((effectAge - index * INTERVAL) / DESCENT, 0.0, 1.0);
    }
}
