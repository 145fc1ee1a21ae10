/*
 * One item class serves three fortune artifacts, with the kind fixed at construction. Only the
 * coin can be worn, and only in the Curios "charm" slot. Mirrors are used in hand on the server to
 * call LuckSystem.inspect on the entity the player looks at within 16 blocks, or on the player
 * when none is found, with the precise flag set for PRECISE_MIRROR. curioTick moves any mirror
 * that still ends up in a curio slot back into the player's inventory.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.fate.FateTechniques;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class FortuneArtifactItem extends Item implements ICurioItem {
    public enum Kind { MIRROR, PRECISE_MIRROR, COIN }

    private final Kind kind;

    public FortuneArtifactItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Every mirror kind is refused, and so is the coin in any slot other than "charm".
        return kind == Kind.COIN && "charm".equals(slotContext.identifier());
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Coins stay equipped, and nothing happens for non-player wearers or on the client,
        // because the inventory moves below need a ServerPlayer.
        if (kind == Kind.COIN || !(slotContext.entity() instanceof ServerPlayer player))
            return;
        // Mirrors are not wearable: push any equipped mirror back into the inventory
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            ICurioStacksHandler handler = inventory.getCurios().get(slotContext.identifier());
            if (handler == null) return;
            // The cosmetic flag selects which stack list the slot index refers to.
            IDynamicStackHandler stacks = slotContext.cosmetic()
                    ? handler.getCosmeticStacks() : handler.getStacks();
            // An index outside the handler's slots is ignored rather than read.
            if (slotContext.index() < 0 || slotContext.index() >= stacks.getSlots()) return;
            ItemStack current = stacks.getStackInSlot(slotContext.index());
            // If the slot no longer holds this item, nothing is removed, so whatever replaced it
            // is left alone.
            if (current.getItem() != this) return;
            // The copy is taken before the slot is emptied, so the returned stack keeps its count
            // and data.
            ItemStack returned = current.copy();
            stacks.setStackInSlot(slotContext.index(), ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(returned);
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level, Player player, InteractionHand hand
    ) {
        // Coins have no use action and pass, so other handlers can act.
        if (kind == Kind.COIN)
            return InteractionResultHolder.pass(player.getItemInHand(hand));
        if (player instanceof ServerPlayer serverPlayer) {
            LivingEntity target = FateTechniques.lookedAt(serverPlayer, 16.0D);
            // A null look target means the player inspects their own luck.
            LuckSystem.inspect(
                    serverPlayer, target == null ? player : target,
                    kind == Kind.PRECISE_MIRROR
            );
            // A 20-tick (one second) cooldown is set on the server only.
            player.getCooldowns().addCooldown(this, 20);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // The key suffix is the lower-cased kind name, for example "precise_mirror".
        tooltip.add(Component
                .translatable("luck.immortal_cultivation_mod.artifact."
                        + kind.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
    }
}
