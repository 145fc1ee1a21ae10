/*
 * Turns one silkworm silk into a spirit-guiding thread when the player uses it, at a cost of qi or
 * blood. The work is done only on the server. The player pays the cost through
 * ServerEvents.spendQiOrBlood. The silk's purity is set if needed and then copied to the new
 * thread. After that the silk is used up (unless in creative mode), the thread is handed over or
 * dropped, and player data is synced. The tooltip shows the same cost constant.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Spiritual Silkworm Silk - consumes qi/blood and refines it into a spirit-guiding thread.
 */
public final class SpiritSilkwormSilkItem extends Item {
    /**
     * This cost is both charged in use and shown as the tooltip argument.
     */
    private static final int REFINE_QI_COST = 20;

    public SpiritSilkwormSilkItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client this returns sidedSuccess at once, without charging the player or making
        // anything.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
        // If the cost can't be paid, nothing is used up and the action bar shows a message.
        if (!ServerEvents.spendQiOrBlood(serverPlayer, data, REFINE_QI_COST)) {
            serverPlayer.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"), true);
            return InteractionResultHolder.fail(stack);
        }

        // The seed is the low bits of the UUID XORed with the game time, cut down to an int. For
        // example, low bits 5 and game time 3 give a seed of 6.
        int seed = (int) (serverPlayer.getUUID().getLeastSignificantBits() ^ level.getGameTime());
        // Purity is set on the silk before copyPurity copies it to the thread.
        ForgingSystem.ensurePurity(stack, seed);
        ItemStack refined = new ItemStack(ModItems.SPIRIT_GUIDING_THREAD.get());
        // The copy happens before shrink. A stack whose count reaches zero becomes empty, so
        // copying afterwards could read an empty stack.
        ForgingSystem.copyPurity(stack, refined);

        // Players in creative mode keep their silk.
        if (!serverPlayer.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // add returns false when the thread doesn't fit, so the thread is dropped near the player.
        if (!serverPlayer.getInventory().add(refined)) {
            serverPlayer.drop(refined, false);
        }
        // Sends the changed qi or blood to the client.
        ServerEvents.syncPlayerData(serverPlayer);
        if (level instanceof ServerLevel serverLevel) {
            // Sends 18 enchant particles spread around the player at about chest height.
            serverLevel.sendParticles(ParticleTypes.ENCHANT, serverPlayer.getX(), serverPlayer.getY() + 1.0,
                    serverPlayer.getZ(), 18, 0.35, 0.45, 0.35, 0.08);
        }
        serverPlayer.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spirit_silk.refined"), true);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipLines, TooltipFlag flag) {
        // REFINE_QI_COST is passed as a translation argument, so the tooltip shows 20.
        tooltipLines.add(Component.translatable("tooltip.immortal_cultivation_mod.spirit_silkworm_silk", REFINE_QI_COST)
                .withStyle(ChatFormatting.AQUA));
        super.appendHoverText(stack, context, tooltipLines, flag);
    }
}
