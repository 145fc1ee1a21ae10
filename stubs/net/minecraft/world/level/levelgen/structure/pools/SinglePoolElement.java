// Stand-in for Minecraft's SinglePoolElement: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    protected final ResourceLocation template;
    protected SinglePoolElement(ResourceLocation template, StructureTemplatePool.Projection projection) { super(projection); this.template = template; }
    /**
     * Rotation is ignored in both methods, so the size and box are the unrotated template's;
     * Minecraft rotates them.
     */
    @Override public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) { return manager.getOrCreate(template).getSize(); }
    @Override public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) { Vec3i size = getSize(manager, rotation); return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + Math.max(0, size.getX() - 1), pos.getY() + Math.max(0, size.getY() - 1), pos.getZ() + Math.max(0, size.getZ() - 1)); }
}
