// Stand-in for Minecraft's StructurePiece: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    private Direction orientation;
    private Rotation rotation = Rotation.NONE;
    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) { this.type = type; this.genDepth = genDepth; this.boundingBox = boundingBox; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public Direction getOrientation() { return orientation; }
    /**
     * Only the direction is stored, and the rotation stays NONE. Minecraft's setter also sets the
     * rotation and mirror from the direction.
     */
    public void setOrientation(Direction orientation) { this.orientation = orientation; }
    public Rotation getRotation() { return rotation; }
    public StructurePieceType getType() { return type; }
    public int getGenDepth() { return genDepth; }
    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }
}
