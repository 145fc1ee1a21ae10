/*
 * Deploys a ship entity from a held item, either from a clicked block face or from a use in the
 * air. Both paths work out a spawn point centred on a block and call the shared deploy. deploy
 * takes the structure stored on the stack; if there is none, or it has no blocks, it builds a
 * premade low-tier structure and writes it back. The ship is claimed, turned to the player's yaw
 * and checked for room before it is added to the level. The stack shrinks only after a successful
 * add and only for non-creative users. The glint and tooltip read the same stored structure.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.entity.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipItem extends Item {

    public LingzhouShipItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; the deploy itself runs on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Spawns in the block beside the clicked face, centred on X and Z at its floor: clicking
        // the top of the block at (4,63,-2) gives (4.5,64,-1.5).
        Vec3 position = Vec3.atLowerCornerWithOffset(context.getClickedPos().relative(context.getClickedFace()), 0.5D, 0.0D, 0.5D);
        return deploy(level, context.getPlayer(), context.getItemInHand(), position) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        // Looks up to 20 blocks ahead, ignoring fluids.
        HitResult hit = player.pick(20.0D, 0.0F, false);
        Vec3 position;
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
            position = Vec3.atLowerCornerWithOffset(blockHit.getBlockPos().relative(blockHit.getDirection()), 0.5D, 0.0D, 0.5D);
        } else {
            // With no block hit, aims 7 blocks along the look vector and snaps to the block centre
            // horizontally and the block floor vertically: (10.3,70.8,-3.2) becomes
            // (10.5,70,-3.5).
            Vec3 target = player.getEyePosition().add(player.getLookAngle().scale(7.0D));
            position = new Vec3(Math.floor(target.x) + 0.5D, Math.floor(target.y), Math.floor(target.z) + 0.5D);
        }
        // The cast holds because client-side calls returned above.
        return deploy((ServerLevel) level, player, stack, position)
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.fail(stack);
    }

    private static boolean deploy(ServerLevel level, Player player, ItemStack stack, Vec3 position) {
        CompoundTag structure = LingzhouShipData.structureFromItem(stack);
        if (structure == null || LingzhouShipData.blockCount(structure) == 0) {
            structure = LingzhouShipData.createPremadeLowTier(level);
            // Written back before any later failure, so even a failed deploy leaves the premade
            // structure on the stack.
            LingzhouShipData.setStructureOnItem(stack, structure);
        }
        LingzhouShipEntity ship = ModEntities.LINGZHOU_SHIP.get().create(level);
        if (ship == null) return false;
        ship.setStructure(structure);
        // The player can be null on the useOn path; then nothing is claimed, the yaw is 0, no
        // messages are sent and the stack always shrinks on success.
        if (player instanceof ServerPlayer serverPlayer) {
            ship.claim(serverPlayer);
            if (ship.coreActive()) ship.activateCore(serverPlayer);
        }
        ship.setPos(position);
        ship.setYRot(player == null ? 0F : player.getYRot());
        // Room is checked with the final position and yaw before adding, so a blocked spot leaves
        // the item unspent.
        if (!ship.canOccupy(position, ship.getYRot())) {
            if (player != null) player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.deploy_blocked"), true);
            return false;
        }
        if (!level.addFreshEntity(ship)) {
            if (player != null) player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            return false;
        }
        // Players with instabuild keep the item.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, ship.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 0.9F);
        return true;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows whenever a structure is stored, whatever its block count.
        return LingzhouShipData.structureFromItem(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag structure = LingzhouShipData.structureFromItem(stack);
        if (structure != null) {
            // Tier is read as a raw int from the structure tag, so a missing key shows 0.
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.lingzhou.tier", structure.getInt("Tier")).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.lingzhou.blocks", LingzhouShipData.blockCount(structure)).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.lingzhou.premade").withStyle(ChatFormatting.AQUA));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
