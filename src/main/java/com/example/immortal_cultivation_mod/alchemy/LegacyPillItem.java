package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Base of the older fixed-effect pills; each subclass applies its own effect on use, and the
 * tooltip shows PillData's fixed legacy text.
 */
public class LegacyPillItem extends Item {
    public LegacyPillItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        PillData.tooltip(stack, lines);
    }
}
