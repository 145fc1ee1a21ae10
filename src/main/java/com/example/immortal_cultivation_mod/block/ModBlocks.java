/*
 * Declares every block of the mod as a deferred holder and, for most of them, an item under the
 * same id. registerBlock is the common path: it registers the block supplier in BLOCKS, then
 * registers an item in ModItems.ITEMS whose factory calls registered.get(), so the item can only
 * be built after the block registry has fired. Blocks registered directly through BLOCKS.register
 * get no item here, such as the fires, the star mark, the barrier, the nuomi dust and the fortune
 * lamp. ModItems.ITEMS is a separate register and must be attached to the event bus too for those
 * items to exist.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlock;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every block of the mod; the placeable ones also get their item in ModItems.ITEMS, under the same id.
 */
public class ModBlocks {
    /**
     * The DeferredBlock holders it returns are typed, so get() yields the concrete block class
     * without a cast.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("immortal_cultivation_mod");

    /**
     * Ore-like stone: hardness 3 and blast resistance 3, and requiresCorrectToolForDrops means
     * breaking it without a suitable tool yields no drops. Several blocks below repeat these exact
     * properties and differ only by id.
     */
    public static final DeferredBlock<Block> JINGTIE_MOTHERSTONE = registerBlock("jingtie_motherstone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    public static final DeferredBlock<Block> CHITONG_SUI = registerBlock("chitong_sui",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    public static final DeferredBlock<Block> HANPO_JADE = registerBlock("hanpo_jade",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    public static final DeferredBlock<Block> MOXUAN_IRON = registerBlock("moxuan_iron",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    public static final DeferredBlock<Block> YUNWEN_SILVER_CRYSTAL = registerBlock("yunwen_silver_crystal",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    /**
     * lightLevel returns 6 for every state, so this wood block always glows at level 6. It has no
     * tool requirement, unlike the stones.
     */
    public static final DeferredBlock<Block> QIANNIAN_LINGMU_HEART = registerBlock("qiannian_lingmu_heart",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(3.0F).sound(SoundType.WOOD).lightLevel(state -> 6)));
    /**
     * Soft at hardness 0.5, and noOcclusion keeps neighbouring faces from being culled against it.
     */
    public static final DeferredBlock<Block> LIUJIN_SAND = registerBlock("liujin_sand",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND).noOcclusion()));
    /**
     * Hardness 50 with blast resistance 1200 is the same pair vanilla gives obsidian, but no
     * correct-tool requirement is set.
     */
    public static final DeferredBlock<Block> VOID_STONE = registerBlock("void_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).sound(SoundType.STONE)));
    public static final DeferredBlock<Block> BISUI_STONE = registerBlock("bisui_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    public static final DeferredBlock<Block> STAR_DUST_STONE = registerBlock("star_dust_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
    /**
     * Herb blocks have no collision and break instantly. PushReaction.DESTROY makes a piston break
     * the herb instead of moving it. Every herb down to LINGMU uses these identical properties.
     */
    public static final DeferredBlock<CultivationPlantBlock> JINWEN_FRUIT = registerBlock("jinwen_fruit",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> FUGU_TAI = registerBlock("fugu_tai",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> HUANXIA_SI = registerBlock("huanxia_si",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> QINGLING_GRASS = registerBlock("qingling_grass",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> CHIYAN_FLOWER = registerBlock("chiyan_flower",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> NINGLU_ZHI = registerBlock("ninglu_zhi",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> XUANBING_LOTUS = registerBlock("xuanbing_lotus",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> ZIYUN_VINE = registerBlock("ziyun_vine",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> SHIHUN_GRASS = registerBlock("shihun_grass",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> JIUYE_XIANLAN = registerBlock("jiuye_xianlan",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final DeferredBlock<CultivationPlantBlock> LINGMU = registerBlock("lingmu",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * This is the only herb whose properties add randomTicks.
     */
    public static final DeferredBlock<CultivationPlantBlock> NUOMI_PLANT = registerBlock("nuomi_plant",
            () -> new CultivationPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY).randomTicks()));
    /**
     * RotatedPillarBlock gives the log an axis from how it is placed, as vanilla logs have.
     */
    public static final DeferredBlock<RotatedPillarBlock> LINGMU_LOG = registerBlock("lingmu_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)));
    /**
     * randomTicks matches vanilla leaves, whose decay runs on random ticks.
     */
    public static final DeferredBlock<LeavesBlock> LINGMU_LEAVES = registerBlock("lingmu_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()));
    /**
     * The three cauldrons pass GeoRockBlockItem as the item factory to the three-argument
     * registerBlock instead of a plain BlockItem. Hardness is 3.5 and blast resistance 6.
     */
    public static final DeferredBlock<DingBlock> CU_TIE_XIAODING = registerBlock("cu_tie_xiaoding",
            () -> new DingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F, 6.0F).sound(SoundType.METAL).noOcclusion()), GeoRockBlockItem::new);
    public static final DeferredBlock<DingBlock> QINGTONG_YINHUO_DING = registerBlock("qingtong_yinhuo_ding",
            () -> new DingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F, 6.0F).sound(SoundType.METAL).noOcclusion()), GeoRockBlockItem::new);
    public static final DeferredBlock<DingBlock> CHI_JIN_SANYANG_DING = registerBlock("chi_jin_sanyang_ding",
            () -> new DingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F, 6.0F).sound(SoundType.METAL).noOcclusion()), GeoRockBlockItem::new);
    /**
     * Also uses GeoRockBlockItem. It is the only block bound to the GEO_ROCK entity type in
     * ModBlockEntities, and its blast resistance of 1200 matches the void stone's.
     */
    public static final DeferredBlock<DunwuSteleBlock> DUNWU_STELE = registerBlock("dunwu_stele",
            () -> new DunwuSteleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(5.0F, 1200.0F).sound(SoundType.STONE).noOcclusion()), GeoRockBlockItem::new);
    /**
     * noOcclusion on the tables keeps neighbouring faces from being culled against them.
     */
    public static final DeferredBlock<TalismanDrawingTableBlock> TALISMAN_DRAWING_TABLE = registerBlock("talisman_drawing_table",
            () -> new TalismanDrawingTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredBlock<RestrictionTableBlock> RESTRICTION_TABLE = registerBlock("restriction_table",
            () -> new RestrictionTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * Both cabinet sizes are the same class. The Variant argument is the only difference, and both
     * share the MEDICINE_CABINET entity type.
     */
    public static final DeferredBlock<MedicineCabinetBlock> MEDICINE_CABINET_SMALL = registerBlock("medicine_cabinet_small",
            () -> new MedicineCabinetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion(), MedicineCabinetBlock.Variant.SMALL));
    public static final DeferredBlock<MedicineCabinetBlock> MEDICINE_CABINET_LARGE = registerBlock("medicine_cabinet_large",
            () -> new MedicineCabinetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion(), MedicineCabinetBlock.Variant.LARGE));
    /**
     * Uses the bone block sound and is the only block bound to the DEAD_SKELETON entity type.
     */
    public static final DeferredBlock<DeadSkeletonBlock> DEAD_SKELETON = registerBlock("dead_skeleton",
            () -> new DeadSkeletonBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(1.0F).sound(SoundType.BONE_BLOCK).noOcclusion()));
    /**
     * The four cores have identical properties and differ only in the LingzhouTier passed in. That
     * tier is what distinguishes blocks that all share the LINGZHOU_CORE entity type.
     */
    public static final DeferredBlock<LingzhouCoreBlock> LINGZHOU_CORE_LOW = registerBlock("lingzhou_core_low",
            () -> new LingzhouCoreBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion(), LingzhouTier.LOW));
    public static final DeferredBlock<LingzhouCoreBlock> LINGZHOU_CORE_MEDIUM = registerBlock("lingzhou_core_medium",
            () -> new LingzhouCoreBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion(), LingzhouTier.MEDIUM));
    public static final DeferredBlock<LingzhouCoreBlock> LINGZHOU_CORE_HIGH = registerBlock("lingzhou_core_high",
            () -> new LingzhouCoreBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion(), LingzhouTier.HIGH));
    public static final DeferredBlock<LingzhouCoreBlock> LINGZHOU_CORE_SECT = registerBlock("lingzhou_core_sect",
            () -> new LingzhouCoreBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion(), LingzhouTier.SECT));
    /**
     * A plain Block with an item; it has no behaviour beyond its properties.
     */
    public static final DeferredBlock<Block> LINGZHOU_HELM = registerBlock("lingzhou_helm",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    /** Placed by the forged fortune lamp item (ModItems.FORTUNE_LAMP). */
    public static final DeferredBlock<FortuneLampBlock> FORTUNE_LAMP = BLOCKS.register("fortune_lamp",
            () -> new FortuneLampBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.0F).noOcclusion()));
    /**
     * Registered without an item, so it can only appear when code places it. It gives light 10 in
     * every state, has no collision and breaks instantly.
     */
    public static final DeferredBlock<StarMarkBlock> STAR_MARK = BLOCKS.register("star_mark",
            () -> new StarMarkBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().instabreak().lightLevel(state -> 10)));
    /**
     * Strength -1 makes it unbreakable in survival, and 3600000 blast resistance is vanilla
     * bedrock's value. It has no loot table and no item.
     */
    public static final DeferredBlock<Block> SUOKONG_BARRIER = BLOCKS.register("suokong_barrier",
            () -> new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable().noOcclusion()));
    /**
     * Registered without an item; it has no collision and breaks instantly.
     */
    public static final DeferredBlock<Block> NUOMI_DUST = BLOCKS.register("nuomi_dust",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).noCollission().noOcclusion().instabreak()));
    /**
     * Unlike the itemless blocks around it, this one goes through registerBlock and so does get a
     * BlockItem.
     */
    public static final DeferredBlock<Block> MODOU_LINE = registerBlock("modou_line",
            () -> new Block(BlockBehaviour.Properties.of().noCollission().noOcclusion().instabreak()));
    /**
     * Every fire from here on is registered without an item or loot, has no collision, breaks
     * instantly and gives light 15 in every state. LING_FIRE is a QiFireBlock, so it hosts a
     * SpiritFlameBlockEntity and must stay in the SPIRIT_FLAME list in ModBlockEntities.
     */
    public static final DeferredBlock<QiFireBlock> LING_FIRE = BLOCKS.register("ling_fire",
            () -> new QiFireBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable()));
    /**
     * A plain LingFireBlock. Unlike LING_FIRE, it is not among the blocks listed for SPIRIT_FLAME.
     */
    public static final DeferredBlock<LingFireBlock> ZHEN_FIRE = BLOCKS.register("zhen_fire",
            () -> new LingFireBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable()));
    /**
     * Each SpiritFlameBlock is given its FlameKind here, so the id and the kind must stay paired.
     * All eight are listed under SPIRIT_FLAME in ModBlockEntities.
     */
    public static final DeferredBlock<SpiritFlameBlock> CRIMSON_FIRE = BLOCKS.register("crimson_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.CRIMSON));
    public static final DeferredBlock<SpiritFlameBlock> EARTH_FIRE = BLOCKS.register("earth_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.EARTH));
    public static final DeferredBlock<SpiritFlameBlock> WOOD_FIRE = BLOCKS.register("wood_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.WOOD));
    public static final DeferredBlock<SpiritFlameBlock> SOLAR_FIRE = BLOCKS.register("solar_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.SOLAR));
    public static final DeferredBlock<SpiritFlameBlock> NETHER_FIRE = BLOCKS.register("nether_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.NETHER));
    public static final DeferredBlock<SpiritFlameBlock> THUNDER_FIRE = BLOCKS.register("thunder_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.THUNDER));
    public static final DeferredBlock<SpiritFlameBlock> DRAGON_FIRE = BLOCKS.register("dragon_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.DRAGON));
    public static final DeferredBlock<SpiritFlameBlock> HEAVENLY_FIRE = BLOCKS.register("heavenly_fire",
            () -> new SpiritFlameBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable(), FlameKind.HEAVENLY));

    /**
     * The default path: a plain BlockItem is used as the item factory.
     */
    private static <T extends Block> DeferredBlock<T> registerBlock(String name, Supplier<T> block) {
        return registerBlock(name, block, BlockItem::new);
    }

    /**
     * The block is registered first, then an item under the same name. The item supplier captures
     * the holder and calls get() only when the item registry fires, after blocks are registered;
     * evaluating it earlier would fail because the holder is still unbound. Each item factory
     * receives a fresh default Item.Properties.
     */
    private static <T extends Block> DeferredBlock<T> registerBlock(String name, Supplier<T> block,
                                                                     BiFunction<Block, Item.Properties, ? extends BlockItem> item) {
        DeferredBlock<T> registered = BLOCKS.register(name, block);
        ModItems.ITEMS.register(name, () -> item.apply(registered.get(), new Item.Properties()));
        return registered;
    }

    /**
     * Attaches only BLOCKS. The items added in registerBlock live in ModItems.ITEMS and appear
     * only once that register is attached as well.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
