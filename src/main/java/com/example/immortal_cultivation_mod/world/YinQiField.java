package com.example.immortal_cultivation_mod.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Yin Qi at a position: the Nether is steeped in it, night adds some, and soul sand, soul soil
 * and bone blocks within 4 blocks add one each (at most 10).
 */
public final class YinQiField {
    private YinQiField() {
    }

    public static int sample(ServerLevel level, BlockPos pos) {
        int value = level.dimension() == Level.NETHER ? 6 : 0;
        // The time wraps to one day. From 13,000 to 23,000 inclusive counts as night and adds 2.
        long time = level.getDayTime() % 24_000L;
        if (time >= 13_000L && time <= 23_000L) value += 2;
        int blocks = 0;
        // The scan covers a 9×7×9 box of 567 blocks on every call.
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-4, -3, -4), pos.offset(4, 3, 4))) {
            BlockState state = level.getBlockState(near);
            if (state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL) || state.is(Blocks.BONE_BLOCK)) blocks++;
        }
        // The most this returns is 6 + 2 + 10 = 18.
        return value + Math.min(10, blocks);
    }
}
