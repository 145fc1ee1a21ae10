/*
 * Immutable datapack ritual patterns, each a list of block requirements at offsets relative to the
 * activation point.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** One datapack-defined Magic Center pattern. */
public record CenterRitualDefinition(
        ResourceLocation id,
        ResourceLocation output,
        int priority,
        boolean allowRotations,
        boolean allowMirror,
        List<Requirement> pattern
) {
    public CenterRitualDefinition {
        // Copying makes the pattern unmodifiable after parsing, and List.copyOf rejects null
        // elements.
        pattern = List.copyOf(pattern);
    }

    public record Requirement(BlockPos offset, ResourceLocation block, Map<String, String> properties) {
        public Requirement {
            // The property map is copied the same way, so requirements cannot change once built.
            properties = Map.copyOf(properties);
        }
    }
}
