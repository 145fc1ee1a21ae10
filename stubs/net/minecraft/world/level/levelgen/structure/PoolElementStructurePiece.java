// Stand-in for Minecraft's PoolElementStructurePiece: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final LiquidSettings liquidSettings;
    /**
     * The piece type passed up is null, so getType gives null; Minecraft passes the jigsaw piece
     * type here.
     */
    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox boundingBox, LiquidSettings liquidSettings) { super(null, 0, boundingBox); this.element = element; this.position = position; this.groundLevelDelta = groundLevelDelta; this.rotation = rotation; this.liquidSettings = liquidSettings; }
    public StructurePoolElement getElement() { return element; }
    public BlockPos getPosition() { return position; }
    public int getGroundLevelDelta() { return groundLevelDelta; }
    @Override public Rotation getRotation() { return rotation; }
    @Override public void move(int dx, int dy, int dz) { super.move(dx, dy, dz); position = position.offset(dx, dy, dz); }
}
