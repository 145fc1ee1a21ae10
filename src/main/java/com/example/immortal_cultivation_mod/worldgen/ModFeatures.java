/*
 * Registers the mod's world-generation types under its own namespace: one feature, two structure
 * types and four structure processor types. Each entry is registered with a factory, so no object
 * is built when the class loads. The objects are built when the registry event fires. Call
 * register with the mod event bus during construction, or none of these entries are added.
 */
package com.example.immortal_cultivation_mod.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The world generation types of the mod: features, structure types and structure processors.
 */
public class ModFeatures {
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.FEATURE, "immortal_cultivation_mod");
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "immortal_cultivation_mod");
    public static final DeferredRegister<StructureProcessorType<?>> PROCESSOR_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "immortal_cultivation_mod");

    /**
     * The void ruin takes no configuration, so it is built with the empty configuration's codec.
     */
    public static final DeferredHolder<Feature<?>, VoidRuinFeature> VOID_RUIN = FEATURES.register("void_ruin",
            () -> new VoidRuinFeature(NoneFeatureConfiguration.CODEC));

    /**
     * There are two lambdas. The outer one is the deferred factory. The inner one implements
     * StructureType's single method, which returns the codec that reads this structure from data.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<BridgeStructure>> BRIDGE = STRUCTURE_TYPES.register("bridge",
            () -> () -> BridgeStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<AbandonedSpiritMineStructure>> ABANDONED_SPIRIT_MINE =
            STRUCTURE_TYPES.register("abandoned_spirit_mine", () -> () -> AbandonedSpiritMineStructure.CODEC);

    /**
     * Processor types follow the same two-lambda pattern. Each name becomes an id under the mod
     * namespace.
     */
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<CaveRailingProcessor>> CAVE_RAILING_PROCESSOR =
            PROCESSOR_TYPES.register("cave_railing_processor", () -> () -> CaveRailingProcessor.CODEC);
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<LongTableConnectionProcessor>> LONG_TABLE_CONNECTION_PROCESSOR =
            PROCESSOR_TYPES.register("long_table_connection_processor", () -> () -> LongTableConnectionProcessor.CODEC);
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<PreserveGroundAirProcessor>> PRESERVE_GROUND_AIR_PROCESSOR =
            PROCESSOR_TYPES.register("preserve_ground_air_processor", () -> () -> PreserveGroundAirProcessor.CODEC);
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<SolidFoundationProcessor>> SOLID_FOUNDATION_PROCESSOR =
            PROCESSOR_TYPES.register("solid_foundation_processor", () -> () -> SolidFoundationProcessor.CODEC);

    /**
     * All three registers must be attached to the same bus before that bus fires its registration
     * events.
     */
    public static void register(IEventBus eventBus) {
        FEATURES.register(eventBus);
        STRUCTURE_TYPES.register(eventBus);
        PROCESSOR_TYPES.register(eventBus);
    }
}
