/*
 * Places an X-axis oak log and swaps it for stone through
 * TemporaryTerrainEntity.replaceAndRestore, passing a duration of 100. It then saves that entity,
 * discards it and loads the tag into a new one. Calling cleanupNow on the loaded entity must bring
 * back the exact original state, axis included, so the saved data has to carry the full block
 * state.
 */
package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Terrain a technique replaces for a while comes back as it was once the change expires. */
class TemporaryTerrainTest {
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    @Test
    void replacedLogComesBackWithItsAxisAfterASaveAndLoad() {
        BlockPos pos = new BlockPos(0, 64, 0);
        // Axis X differs from a log's default Y axis, so a restore that kept only the block type
        // would fail the final equality.
        BlockState log = Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        level.setBlock(pos, log, 3);
        TemporaryTerrainEntity placed = TemporaryTerrainEntity.replaceAndRestore(
                level, Map.of(pos, Blocks.STONE.defaultBlockState()), 100);
        assertTrue(level.getBlockState(pos).is(Blocks.STONE));

        // the chunk is saved and loaded again before the change expires
        CompoundTag saved = placed.saveWithoutId(new CompoundTag());
        placed.discard();
        TemporaryTerrainEntity loaded = ModEntities.TEMPORARY_TERRAIN.get().create(level);
        loaded.load(saved);
        // cleanupNow restores the block at once instead of waiting for the duration to run out.
        loaded.cleanupNow();

        // BlockState equality covers the block and every property, so the axis is checked as well.
        assertEquals(log, level.getBlockState(pos));
    }
}
