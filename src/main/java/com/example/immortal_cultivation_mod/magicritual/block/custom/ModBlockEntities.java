/*
 * Collects the mod's block entity types in one deferred register. Each holder pairs a block entity
 * constructor with the block it is valid on, and that block is looked up only inside the supplier,
 * once registration runs. register(eventBus) has to be wired up during mod setup, because the
 * block entity constructors call get() on these holders.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The block entities of the formation part.
 */
public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "immortal_cultivation_mod");

    /**
     * build(null) gives the type no data fixer. The block passed to of() is the one block on which
     * this entity is accepted.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagicCenterBlockEntity>> MAGIC_CENTER_BE =
            BLOCK_ENTITIES.register("magic_center_be", () -> BlockEntityType.Builder.of(MagicCenterBlockEntity::new,
                    ModBlocks.MAGIC_CENTER_BLOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagicCircleBlockEntity>> MAGIC_CIRCLE_BE =
            BLOCK_ENTITIES.register("magic_circle_be", () -> BlockEntityType.Builder.of(MagicCircleBlockEntity::new,
                    ModBlocks.MAGIC_CIRCLE_BLOCK.get()).build(null));
    /** The fog escape marker is placed only by the fog formation, inside its own circle cells. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FogEscapeBlockEntity>> FOG_ESCAPE_BE =
            BLOCK_ENTITIES.register("fog_escape_be", () -> BlockEntityType.Builder.of(FogEscapeBlockEntity::new,
                    ModBlocks.MAGIC_CIRCLE_BLOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ComboBlockEntity>> COMBO_BE =
            BLOCK_ENTITIES.register("combo_be", () -> BlockEntityType.Builder.of(ComboBlockEntity::new,
                    ModBlocks.COMBO_BLOCK.get()).build(null));
    /**
     * Its block also backs the spirit vein point of interest in ModPoiTypes.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpiritVeinCenterBlockEntity>> SPIRIT_VEIN_CENTER_BE =
            BLOCK_ENTITIES.register("spirit_vein_center_be", () -> BlockEntityType.Builder.of(SpiritVeinCenterBlockEntity::new,
                    ModBlocks.SPIRIT_VEIN_CENTER.get()).build(null));

    /**
     * Attaches the register to the mod event bus; none of the types above exist in the registry
     * until this is called.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
