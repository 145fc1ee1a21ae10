// Stand-in for Minecraft's StructureProcessorList: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

public class StructureProcessorList {
    private final List<StructureProcessor> list;
    public StructureProcessorList(List<StructureProcessor> list) { this.list = list; }
    public List<StructureProcessor> list() { return list; }
}
