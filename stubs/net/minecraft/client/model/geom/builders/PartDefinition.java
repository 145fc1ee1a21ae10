// Stand-in for Minecraft's PartDefinition: only what this project calls, with plain behaviour.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    PartDefinition(CubeListBuilder cubes, PartPose partPose) { this.cubes = cubes; this.partPose = partPose; }
    /**
     * Replacing a child here drops the grandchildren of the replaced part, whereas Minecraft
     * copies them onto the new part.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) { PartDefinition d = new PartDefinition(cubes, pose); children.put(name, d); return d; }
    public PartDefinition getChild(String name) { return children.get(name); }
    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((n, d) -> baked.put(n, d.bake(texWidth, texHeight)));
        ModelPart part = new ModelPart(new ArrayList<>(cubes.cubes()), baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
