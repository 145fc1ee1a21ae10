// Stand-in for Minecraft's Feature: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;
    public Feature(Codec<FC> configCodec) { this.configCodec = configCodec; }
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
