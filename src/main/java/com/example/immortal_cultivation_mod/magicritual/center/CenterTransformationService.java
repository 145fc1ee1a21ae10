/*
 * Runs a dagger activation on a Magic Center block entity. It checks that the center is still
 * blank and that the player may edit it, and claims ownership if the center has none. It then
 * matches the loaded ritual definitions, rechecks the winner on its own, and confirms each pattern
 * position still holds a magic circle block. Only then does it start a pending transformation,
 * clear the pattern blocks to air, complete the transformation and damage the dagger. Every
 * refusal sends an action-bar message, and match failures also mark error positions with red dust.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;

/** Performs the one-shot transformation after a server ritual match. */
public final class CenterTransformationService {
    /**
     * Red dust at scale 1.25 marks positions the matcher reported.
     */
    private static final DustParticleOptions ERROR_PARTICLE =
            new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.08F), 1.25F);

    private CenterTransformationService() {
    }

    public static void activate(ServerPlayer player, BlockPos centerPos, ItemStack dagger) {
        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(centerPos);
        // Returns silently when the position has no Magic Center, for example if it was broken
        // before this ran.
        if (!(blockEntity instanceof MagicCenterBlockEntity center)) {
            return;
        }
        // A center that already has a type cannot be transformed again.
        if (!center.isBlank()) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.center.already_transformed",
                    center.getDisplayName()), true);
            return;
        }
        if (!CenterTargetPolicy.canEdit(center, player)) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.center.not_owner"), true);
            return;
        }
        // Claim an unowned center before any pattern checks, but do not
        // override the owner of an already claimed center.
        if (center.getOwnerUuid() == null) {
            center.setOwnerUuid(player.getUUID());
        }

        // Matched against the whole current definition list, so ambiguity between outputs is
        // detected here.
        CenterRitualMatcher.Result result = CenterRitualMatcher.match(
                level,
                centerPos,
                CenterRitualManager.INSTANCE.definitions()
        );
        if (result.status() != CenterRitualMatcher.Status.SUCCESS || result.match() == null) {
            fail(player, level, result);
            return;
        }
        // Re-check the chosen definition on its own before consuming the pattern.
        CenterRitualMatcher.Match match = result.match();
        // Matching only this definition again confirms it still matches fully in some allowed
        // orientation, and that the output is unchanged.
        CenterRitualMatcher.Result recheck = CenterRitualMatcher.match(
                level,
                centerPos,
                java.util.List.of(match.definition())
        );
        // A failed recheck reports its own status and error positions, not those of the first
        // match.
        if (recheck.status() != CenterRitualMatcher.Status.SUCCESS
                || recheck.match() == null
                || !recheck.match().definition().output().equals(match.definition().output())) {
            fail(player, level, recheck);
            return;
        }
        ResourceLocation output = match.definition().output();
        List<BlockPos> consumed = match.consumedPositions();

        // Refuse if any recorded pattern position is no longer a magic circle block.
        for (BlockPos pattern : consumed) {
            // Every recorded position must be a magic circle block right now. Otherwise nothing is
            // consumed, the center type is not changed, and the dagger is not damaged.
            if (!level.getBlockState(pattern).is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.center.pattern_changed"), true);
                return;
            }
        }

        // The pending transformation starts before any block is removed, so the center already
        // knows its output and positions while the pattern is cleared.
        center.beginPendingTransformation(output, consumed);
        for (BlockPos pattern : consumed) {
            // The particle spread is the vector toward the center scaled by 0.035, so enchant
            // particles drift inward from each pattern block.
            double vx = centerPos.getX() - pattern.getX();
            double vz = centerPos.getZ() - pattern.getZ();
            level.sendParticles(ParticleTypes.ENCHANT,
                    pattern.getX() + 0.5, pattern.getY() + 0.2, pattern.getZ() + 0.5,
                    18, vx * 0.035, 0.08, vz * 0.035, 0.03);
            // Flag 3 both updates neighbors and sends the change to clients.
            level.setBlock(pattern, Blocks.AIR.defaultBlockState(), 3);
        }
        center.completeTransformation(output);
        // Costs one durability from the main hand item, which is assumed to be the dagger passed
        // in.
        dagger.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);

        // A null player plays the sound to everyone nearby, including the activator.
        level.playSound((Player) null, centerPos, SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.BLOCKS, 1.3F, 0.7F);
        level.sendParticles(ParticleTypes.END_ROD,
                centerPos.getX() + 0.5, centerPos.getY() + 0.75, centerPos.getZ() + 0.5,
                70, 0.8, 0.5, 0.8, 0.08);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.center.transformed",
                center.getDisplayName()), true);
        // Both guidance steps are recorded only on a successful transformation.
        DaoGuidanceSystem.record(player, "build_pattern");
        DaoGuidanceSystem.record(player, "activate_formation");
    }

    private static void fail(
            ServerPlayer player,
            ServerLevel level,
            CenterRitualMatcher.Result result
    ) {
        DaoGuidanceSystem.hint(player, "formation_mismatch");
        // NONE and any other status fall back to the no-pattern message, and only AMBIGUOUS and
        // UNLOADED get their own text.
        String key = switch (result.status()) {
            case AMBIGUOUS -> "message.immortal_cultivation_mod.center.ambiguous";
            case UNLOADED -> "message.immortal_cultivation_mod.center.unloaded";
            default -> "message.immortal_cultivation_mod.center.no_pattern";
        };
        player.displayClientMessage(Component.translatable(key), true);
        // AMBIGUOUS results carry no positions, so only NONE and UNLOADED failures show markers,
        // at most 8 of them.
        for (BlockPos error : result.errorPositions()) {
            level.sendParticles(ERROR_PARTICLE,
                    error.getX() + 0.5, error.getY() + 0.35, error.getZ() + 0.5,
                    10, 0.18, 0.18, 0.18, 0.01);
        }
    }
}
