// Stand-in for Minecraft's StructureTemplate: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;
    public Vec3i getSize() { return size; }
    /**
     * Returns the tag untouched, where Minecraft writes the template's size, palette and entities
     * into it.
     */
    public CompoundTag save(CompoundTag tag) { return tag; }
    /**
     * Reads nothing, so the size stays zero and no blocks are stored, unlike Minecraft.
     */
    public void load(CompoundTag tag) {}
    /**
     * Sets raw blocks without processors, block entities or entities, and returns true even when
     * empty, where Minecraft returns false for an empty template.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings, RandomSource random, int flags) {
        for (StructureBlockInfo info : blocks) level.setBlock(calculateRelativePosition(settings, info.pos()).offset(offset), info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), flags);
        return true;
    }
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings, List<StructureBlockInfo> infos, StructureTemplate template) {
        List<StructureBlockInfo> kept = new ArrayList<>(), processed = new ArrayList<>();
        for (StructureBlockInfo info : infos) {
            StructureBlockInfo current = new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(offset), info.state(), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) { current = processor.processBlock(level, offset, pos, info, current, settings); if (current == null) break; }
            if (current != null) { kept.add(info); processed.add(current); }
        }
        for (StructureProcessor processor : settings.getProcessors()) processed = processor.finalizeProcessing(level, offset, pos, kept, processed, settings);
        return processed;
    }
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) { return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot()); }
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z; else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> new BlockPos(x, y, z);
        };
    }
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
