// Stand-in for Minecraft's BiomeGenerationSettings: only what this project calls, with plain behaviour.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final List<HolderSet<PlacedFeature>> features = new ArrayList<>();
    public List<HolderSet<PlacedFeature>> features() { return features; }
}
