// Stand-in for Minecraft's NbtUtils: only what this project calls, with plain behaviour.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    public static CompoundTag writeBlockState(BlockState state) { CompoundTag tag = new CompoundTag(); ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock()); tag.putString("Name", String.valueOf(id)); return tag; }
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) { ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name")); Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id); return block == null ? null : block.defaultBlockState(); }
}
