/*
 * Registers one block entity type for each kind of per-block state the mod keeps, and binds each
 * type to the exact blocks that may host it. Each type is built inside a supplier that reads its
 * blocks from ModBlocks with get(). Those calls succeed because NeoForge registers blocks before
 * block entity types. No holder here resolves until register has attached BLOCK_ENTITIES to the
 * mod event bus.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The block entity types of the mod, each bound to the blocks that carry it.
 */
public class ModBlockEntities {
    /**
     * Entries are only created when the registry event fires, so none of the holders below may be
     * read with get() before then.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "immortal_cultivation_mod");

    /**
     * The dunwu stele is the only block that carries this type. The null passed to build is the
     * data-fixer type, so no data fixing applies.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GeoRockBlockEntity>> GEO_ROCK = BLOCK_ENTITIES.register("geo_rock",
            () -> BlockEntityType.Builder.of(GeoRockBlockEntity::new, ModBlocks.DUNWU_STELE.get()).build(null));
    /**
     * All three cauldron blocks share one type; nothing in the type tells them apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DingBlockEntity>> DING = BLOCK_ENTITIES.register("ding",
            () -> BlockEntityType.Builder.of(DingBlockEntity::new, ModBlocks.CU_TIE_XIAODING.get(),
                    ModBlocks.QINGTONG_YINHUO_DING.get(), ModBlocks.CHI_JIN_SANYANG_DING.get()).build(null));
    /**
     * LING_FIRE is listed beside the eight SpiritFlameBlock fires because QiFireBlock also creates
     * a SpiritFlameBlockEntity in newBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpiritFlameBlockEntity>> SPIRIT_FLAME = BLOCK_ENTITIES.register("spirit_flame",
            () -> BlockEntityType.Builder.of(SpiritFlameBlockEntity::new, ModBlocks.LING_FIRE.get(), ModBlocks.CRIMSON_FIRE.get(),
                    ModBlocks.EARTH_FIRE.get(), ModBlocks.WOOD_FIRE.get(), ModBlocks.SOLAR_FIRE.get(), ModBlocks.NETHER_FIRE.get(),
                    ModBlocks.THUNDER_FIRE.get(), ModBlocks.DRAGON_FIRE.get(), ModBlocks.HEAVENLY_FIRE.get()).build(null));
    /**
     * All four core tiers share one type; the tier is set on each LingzhouCoreBlock through its
     * LingzhouTier, not here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LingzhouCoreBlockEntity>> LINGZHOU_CORE = BLOCK_ENTITIES.register("lingzhou_core",
            () -> BlockEntityType.Builder.of(LingzhouCoreBlockEntity::new, ModBlocks.LINGZHOU_CORE_LOW.get(),
                    ModBlocks.LINGZHOU_CORE_MEDIUM.get(), ModBlocks.LINGZHOU_CORE_HIGH.get(), ModBlocks.LINGZHOU_CORE_SECT.get()).build(null));
    /**
     * Bound only to the single restriction table block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RestrictionTableBlockEntity>> RESTRICTION_TABLE = BLOCK_ENTITIES.register("restriction_table",
            () -> BlockEntityType.Builder.of(RestrictionTableBlockEntity::new, ModBlocks.RESTRICTION_TABLE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TalismanDrawingTableBlockEntity>> TALISMAN_DRAWING_TABLE =
            BLOCK_ENTITIES.register("talisman_drawing_table", () -> BlockEntityType.Builder.of(TalismanDrawingTableBlockEntity::new,
                    ModBlocks.TALISMAN_DRAWING_TABLE.get()).build(null));
    /**
     * The small and large cabinets share this type; the size comes from the block's Variant.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MedicineCabinetBlockEntity>> MEDICINE_CABINET = BLOCK_ENTITIES.register("medicine_cabinet",
            () -> BlockEntityType.Builder.of(MedicineCabinetBlockEntity::new, ModBlocks.MEDICINE_CABINET_SMALL.get(),
                    ModBlocks.MEDICINE_CABINET_LARGE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeadSkeletonBlockEntity>> DEAD_SKELETON = BLOCK_ENTITIES.register("dead_skeleton",
            () -> BlockEntityType.Builder.of(DeadSkeletonBlockEntity::new, ModBlocks.DEAD_SKELETON.get()).build(null));

    /**
     * Must be called with the mod event bus during mod construction, before the registry events
     * fire.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
