/*
 * Paper or ink ingredient for talisman drawing whose tier is fixed at construction; the static
 * helpers let recipe checks classify any stack, giving false or tier 0 for other item types.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class TalismanMaterialItem extends Item {
    public enum Kind {
        PAPER("paper", 0xD4B15E), INK("ink", 0xA83B2E);
        private final String id; private final int color;
        Kind(String id, int color) { this.id = id; this.color = color; }
    }

    private final Kind kind; private final int tier;

    public TalismanMaterialItem(Properties properties, Kind kind, int tier) {
        // Tier is clamped to 1..5 for paper and 1..8 for ink, e.g. ink built with tier 9 stores 8
        // and paper with tier 0 stores 1.
        super(properties); this.kind = kind; this.tier = Math.max(1, Math.min(kind == Kind.PAPER ? 5 : 8, tier));
    }

    public Kind kind() { return kind; }
    public int tier() { return tier; }
    public static boolean isPaper(ItemStack stack) { return stack.getItem() instanceof TalismanMaterialItem item && item.kind == Kind.PAPER; }
    public static boolean isInk(ItemStack stack) { return stack.getItem() instanceof TalismanMaterialItem item && item.kind == Kind.INK; }
    /**
     * The 0 for non-material stacks lies below every minimum tier in the recipe table.
     */
    public static int tier(ItemStack stack) { return stack.getItem() instanceof TalismanMaterialItem item ? item.tier : 0; }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip key is picked by the kind's id, with the tier as argument and the kind's
        // colour.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman_material." + kind.id, tier).withColor(kind.color));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
