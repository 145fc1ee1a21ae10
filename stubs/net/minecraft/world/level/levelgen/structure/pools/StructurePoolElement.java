// Stand-in for Minecraft's StructurePoolElement: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    private StructureTemplatePool.Projection projection;
    protected StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) { return projection -> new SinglePoolElement(ResourceLocation.parse(id), projection); }
    public StructureTemplatePool.Projection getProjection() { return projection; }
    public int getGroundLevelDelta() { return 1; }
    public abstract Vec3i getSize(StructureTemplateManager manager, Rotation rotation);
    public abstract BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation);
}
