// Stand-in for Minecraft's LevelAccessor: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every default here is a fixed value or a no-op: setBlock, removeBlock and destroyBlock change
 * nothing and return false, getServer and getRandom give null, and time stays zero, unlike a
 * Minecraft level.
 */
public interface LevelAccessor extends EntityGetter, LevelReader {
    default MinecraftServer getServer() { return null; }
    default RandomSource getRandom() { return null; }
    default Difficulty getDifficulty() { return Difficulty.NORMAL; }
    default long getGameTime() { return 0L; }
    default long dayTime() { return 0L; }
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    default boolean removeBlock(BlockPos pos, boolean isMoving) { return false; }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return false; }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return false; }
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
    default void blockUpdated(BlockPos pos, Block block) {}
    default void levelEvent(Player player, int type, BlockPos pos, int data) {}
    default void levelEvent(int type, BlockPos pos, int data) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) {}
    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
