package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A pill brewed from one alchemy formula; its doses live in PillData and are applied by
 * AlchemyEffects when eaten.
 */
public class AlchemyPillItem extends Item {
    public final String formula;

    public AlchemyPillItem(String formula) {
        // Loose pills stack to 16; a jade bottle holds 32 of one batch.
        super(new Item.Properties().stacksTo(16));
        this.formula = formula;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only plays the swing; eating is decided on the server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        // A refused pill (cooldown or no effect) is kept.
        if (!AlchemyEffects.consume(player, stack)) return InteractionResultHolder.fail(stack);
        // Creative players keep the pill.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // consume reports use without the success swing.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        PillData.tooltip(stack, lines);
    }
}
