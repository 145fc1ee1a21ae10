// Stand-in for Minecraft's StructureTemplatePool: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    public enum Projection { TERRAIN_MATCHING, RIGID }
    private final List<StructurePoolElement> templates = new ArrayList<>();
    public StructureTemplatePool(List<StructurePoolElement> templates) { this.templates.addAll(templates); }
    /**
     * An empty pool gives EmptyPoolElement here; Minecraft indexes the list directly without this
     * check.
     */
    public StructurePoolElement getRandomTemplate(RandomSource random) { return templates.isEmpty() ? EmptyPoolElement.INSTANCE : templates.get(random.nextInt(templates.size())); }
    public int size() { return templates.size(); }
}
