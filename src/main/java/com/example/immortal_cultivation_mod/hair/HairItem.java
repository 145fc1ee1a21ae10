/*
 * Implements the Curios item for both hair and accessories. The constructor fixes a style index
 * and an accessory flag, and the flag decides which single slot type accepts the item. Each stack
 * holds at most one item. Hair items show their stored color in the tooltip.
 */
package com.example.immortal_cultivation_mod.hair;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/// Curios hair or accessory item. The style is fixed per item; color and helmet mode
/// are kept in the stack's custom data.
public final class HairItem extends Item implements ICurioItem {
    public final int style;
    public final boolean accessory;

    public HairItem(int style, boolean accessory) {
        super(new Item.Properties().stacksTo(1));
        this.style = style;
        this.accessory = accessory;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Hair fits only "hair" and accessories fit only "hair_accessory". Any other slot, such as
        // "head_accessory", is refused.
        return context.identifier().equals(accessory ? "hair_accessory" : "hair");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (!accessory) {
            // Formats the color as six uppercase hex digits, so 0x3C2417 appears as "#3C2417".
            // Accessories get no color line.
            tooltip.add(Component.literal(String.format("#%06X", HairData.color(stack))));
        }
    }
}
