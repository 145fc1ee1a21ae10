/*
 * Restores a player's qi based on how many chunks JindanEntity.generatedChunkCount reports for
 * them, then plays particles and shows the amount on the action bar. cast reads the cultivation
 * attachment and works out the qi cap from the level definition plus the bonus. It writes the new
 * qi back and syncs it to the client before the effects run. It returns false and changes nothing
 * when no chunks are counted or qi is already at the cap.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DongtianJieling {
    private DongtianJieling() {
    }

    public static boolean cast(ServerPlayer player) {
        int generatedChunks = JindanEntity.generatedChunkCount(player);
        if (generatedChunks <= 0) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.dongtian_jieling_no_chunks"), true);
            return false;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The cap is floored at 1, so a level max plus bonus that sums to zero or less still gives
        // a positive base for the percentage below.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        if (data.qi() >= maxQi) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.dongtian_jieling_full"), true);
            return false;
        }

        // 1% of max qi per generated chunk, at least 1, capped at the missing amount
        long recoveredLong = Math.max(1L, (long) maxQi * generatedChunks / 100L);
        // Example: maxQi 500 and 30 chunks gives 500 * 30 / 100 = 150; with qi at 420 only 80 is
        // missing, so 80 is added. The long arithmetic keeps maxQi * chunks from overflowing int
        // before the cap.
        int recovered = (int) Math.min((long) maxQi - data.qi(), recoveredLong);
        if (recovered <= 0) {
            return false;
        }

        ModAttachments.setData(player, data.withQi(data.qi() + recovered));
        // The sync comes after setData so the client receives the updated qi value.
        ServerEvents.syncPlayerData(player);
        spawnParticles(player.serverLevel(), player);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.dongtian_jieling_restored",
                recovered,
                generatedChunks
        ), true);
        return true;
    }

    private static void spawnParticles(ServerLevel level, ServerPlayer player) {
        level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 90,
                0.9, 1.1, 0.9, 0.18);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(), 45,
                0.65, 0.9, 0.65, 0.045);
        level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 0.8, player.getZ(), 120,
                1.1, 0.7, 1.1, 0.20);
    }
}
