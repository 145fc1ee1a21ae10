/*
 * Consumable item that moves a player up one cultivation stage on the server. It reads the
 * player's attachment data and asks CultivationLevels for the stage after the current one. A null
 * stage means the top stage is reached, so the use fails with an action-bar message. Otherwise it
 * stores the new stage with qi, progress and meditation reset, adds 10 skill points, syncs the
 * player data, heals the player to full and, outside creative mode, uses up one shard.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class GreatCreationShardItem extends Item {

    public GreatCreationShardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All state changes happen on the server; the client only returns sidedSuccess at the end.
        if (player instanceof ServerPlayer serverPlayer) {
            ModAttachments.CultivationData data =
                    ModAttachments.getData(serverPlayer);
            String next = CultivationLevels.getNextStage(
                    data.cultivationLevel());
            if (next == null) {
                serverPlayer.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod"
                                + ".great_creation_shard.max"
                ), true);
                // On fail the stack is not shrunk, so the shard is kept.
                return InteractionResultHolder.fail(stack);
            }
            // The with-calls rebuild the data record, and setData stores it before syncPlayerData
            // runs, so the sync works from the updated values.
            ModAttachments.setData(serverPlayer, data
                    .withCultivationLevel(next).withQi(0)
                    .withCultivationProgress(0L).withMeditating(false)
                    .withAddedSkillPoints(10));
            ServerEvents.syncPlayerData(serverPlayer);
            serverPlayer.setHealth(serverPlayer.getMaxHealth());
            // Creative-mode players, whose abilities have instabuild set, keep the shard.
            if (!serverPlayer.getAbilities().instabuild) stack.shrink(1);
            // The false flag sends this message to chat rather than the action bar, with the new
            // stage name as its argument.
            serverPlayer.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod"
                            + ".great_creation_shard.used", next
            ), false);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
