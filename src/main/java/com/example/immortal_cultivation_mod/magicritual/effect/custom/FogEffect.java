/*
 * Applies the fog status together with a vision effect chosen by distance from a formation center.
 * Both last 60 ticks, about three seconds, so they lapse soon after calls stop.
 */
package com.example.immortal_cultivation_mod.magicritual.effect.custom;

import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * 迷雾状态。
 * Players inside a fog circle lose their sight: blinded in the inner half, darkened near the edge.
 */
public class FogEffect extends MobEffect {
    private static final int DURATION = 60;

    public FogEffect() {
        super(MobEffectCategory.HARMFUL, 0xB4BCC4);
    }

    public static void applyFromCenter(ServerPlayer player, BlockPos center, int radius) {
        player.addEffect(new MobEffectInstance(ModEffects.FOG, DURATION, 0, true, false, true));
        // Measured from the player's position to the block's middle. With radius 9 the cutoff is
        // 4.5 blocks, and exactly 4.5 still counts as inner.
        boolean inner = player.position().distanceTo(Vec3.atCenterOf(center)) <= radius * 0.5D;
        player.addEffect(new MobEffectInstance(inner ? MobEffects.BLINDNESS : MobEffects.DARKNESS, DURATION, 0, true, false, false));
    }
}
