/*
 * Replaces one block with a given state for a spell caster. The change must pass the category's
 * block-breaking setting and SpellDestruction.canBreakBlock, and when the caster resolves to a
 * player owner it must also pass level.mayInteract and a cancellable NeoForge BreakEvent. The
 * checks and the write run inside BlockBreakingSettings.withSource for the category and caster,
 * and the result is true only when setBlockAndUpdate reports a change.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class TerrainTransforms {
    private TerrainTransforms() {
    }

    public static boolean replace(ServerLevel level, BlockPos position, BlockState newState,
                                  LivingEntity caster, BlockBreakingSettings.Category category) {
        if (!BlockBreakingSettings.enabled(caster, category)) return false;
        return BlockBreakingSettings.withSource(category, caster, () -> {
            if (caster == null || !SpellDestruction.canBreakBlock(level, position, caster)) return false;
            BlockState oldState = level.getBlockState(position);
            // A target that already holds the exact requested state counts as no change and
            // returns false.
            if (oldState == newState) return false;
            ServerPlayer player = BlockBreakingSettings.playerOwner(caster);
            if (player != null) {
                if (!level.mayInteract(player, position)) return false;
                BlockEvent.BreakEvent event =
                        new BlockEvent.BreakEvent(level, position, oldState, player);
                if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
            }
            // Event listeners may have altered the block, so the replacement is dropped unless the
            // state seen before the checks is still in place.
            if (level.getBlockState(position) != oldState) return false;
            return level.setBlockAndUpdate(position, newState);
        });
    }
}
