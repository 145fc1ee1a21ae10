/*
 * Defines a formula item that stacks to one and keeps the formula id it was built with. Its
 * tooltip puts a usage line first, then the parent's lines, then a hint line last.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingYujianItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class AlchemyFormulaItem extends ForgingYujianItem {
    /**
     * The id passed to the constructor, stored as given with no lookup or check.
     */
    public final String formula;

    public AlchemyFormulaItem(String id) {
        super(new Properties().stacksTo(1));
        formula = id;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("alchemy.formula.use").withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, lines, flag);
        lines.add(Component.translatable("alchemy.extra_hint").withStyle(ChatFormatting.DARK_AQUA));
    }
}
