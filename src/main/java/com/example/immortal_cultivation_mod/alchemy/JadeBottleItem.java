/*
 * Defines a bottle that stacks to one and holds up to 32 pills of a single kind in its container
 * component. store writes the contents, contents reads back a copy, and accepts decides whether
 * incoming pills can join what is stored. On the server, using the bottle while sneaking opens a
 * bottle menu bound to the held slot. Otherwise it consumes one stored pill and writes back the
 * smaller stack.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

public final class JadeBottleItem extends Item {
    public static final int CAPACITY = 32;
    public JadeBottleItem() { super(new Properties().stacksTo(1)); }

    /**
     * Returns a copy of the first stored stack, or EMPTY, so changes to the result do not reach
     * the bottle until store is called.
     */
    public static ItemStack contents(ItemStack bottle) {
        return bottle.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .stream().findFirst().map(ItemStack::copy).orElse(ItemStack.EMPTY);
    }

    /**
     * An empty stack removes the component entirely. A non-pill or more than 32 pills throws, so
     * storing 33 fails while storing 32 succeeds.
     */
    public static void store(ItemStack bottle, ItemStack pills) {
        if (!pills.isEmpty() && (!(pills.getItem() instanceof AlchemyPillItem)
                || pills.getCount() > CAPACITY)) {
            throw new IllegalArgumentException("Invalid jade bottle contents");
        }
        if (pills.isEmpty()) bottle.remove(DataComponents.CONTAINER);
        else bottle.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(pills.copy())));
    }

    /**
     * Capacity is not checked here. An empty bottle accepts any pill, and otherwise the item and
     * its components must match, so pills with different data never mix.
     */
    public static boolean accepts(ItemStack existing, ItemStack incoming) {
        return incoming.getItem() instanceof AlchemyPillItem && (existing.isEmpty()
                || ItemStack.isSameItemSameComponents(existing, incoming));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack bottle = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            if (player.isShiftKeyDown()) {
                // Index 40 is the offhand slot, and the main hand uses the selected hotbar index.
                // The slot is also written to the buffer so the client menu binds to the same one.
                int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40;
                server.openMenu(new SimpleMenuProvider((id, inv, p) -> new JadeBottleMenu(id, inv, slot),
                        Component.translatable("item.immortal_cultivation_mod.jade_pill_bottle")),
                        buf -> buf.writeVarInt(slot));
            } else {
                ItemStack pills = contents(bottle);
                // The pill is removed only when consume reports success. Using up the last pill
                // stores an empty stack, which clears the component.
                if (!pills.isEmpty() && AlchemyEffects.consume(server, pills)) {
                    pills.shrink(1);
                    store(bottle, pills);
                    // Marks the inventory changed and broadcasts it, so the client sees the new
                    // pill count.
                    player.getInventory().setChanged();
                    player.inventoryMenu.broadcastChanges();
                }
            }
        }
        return InteractionResultHolder.sidedSuccess(bottle, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        ItemStack pills = contents(stack);
        if (pills.isEmpty()) lines.add(Component.translatable("alchemy.empty").withStyle(ChatFormatting.GRAY));
        else {
            lines.add(pills.getHoverName().copy().append(" ×" + pills.getCount()).withStyle(ChatFormatting.GOLD));
            PillData.tooltip(pills, lines);
        }
        // An empty bottle shows a count of 0 against the capacity of 32.
        lines.add(Component.translatable("alchemy.capacity", pills.getCount(), CAPACITY)
                .withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable("alchemy.bottle.controls").withStyle(ChatFormatting.GRAY));
    }
}
