// Stand-in for Minecraft's EmptyPoolElement: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EmptyPoolElement extends StructurePoolElement {
    public static final EmptyPoolElement INSTANCE = new EmptyPoolElement();
    private EmptyPoolElement() { super(StructureTemplatePool.Projection.TERRAIN_MATCHING); }
    @Override public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) { return Vec3i.ZERO; }
    /**
     * Gives a one-block box at pos, where Minecraft's EmptyPoolElement throws
     * IllegalStateException.
     */
    @Override public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) { return new BoundingBox(pos); }
}
