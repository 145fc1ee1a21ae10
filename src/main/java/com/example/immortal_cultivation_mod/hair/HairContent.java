/*
 * Registers the hair content on the mod's deferred registers and adds it to creative tabs. It
 * registers one hair item per HairStyle constant, five accessory items, the styling table block
 * with its block item, and the table's menu type. The static fields do the registering when the
 * class initializes. The MOD-bus subscriber then adds the items to the accessories tab and the
 * blocks tab.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ModTabs;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/// Registrations for the hairstyle items, the independent accessory items,
/// and the hair styling table with its menu.
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class HairContent {
    /**
     * Each hair item keeps its style constant's ordinal, so HAIR.get(i) is the item for
     * HairStyle.values()[i]. HairData.create depends on this alignment.
     */
    public static final List<DeferredItem<HairItem>> HAIR = Arrays.stream(HairStyle.values())
            .map(style -> ModItems.ITEMS.register(style.id(),
                () -> new HairItem(style.ordinal(), false))).toList();
    public static final List<String> ACCESSORY_IDS =
        List.of("cultivation_hairpin", "hair_ribbon", "hair_crown", "jade_hair_ornament", "decorative_hair_beads");
    /**
     * The range bound has to equal ACCESSORY_IDS.size(). The list position becomes the accessory
     * index, so "hair_ribbon" is accessory 1 and HairData.accessory reports 1 for it.
     */
    public static final List<DeferredItem<HairItem>> ACCESSORIES = IntStream.range(0, 5)
            .mapToObj(style -> ModItems.ITEMS.register(ACCESSORY_IDS.get(style),
                () -> new HairItem(style, true))).toList();

    public static final DeferredBlock<HairStylingTableBlock> TABLE = ModBlocks.BLOCKS.register("hair_styling_table",
            () -> new HairStylingTableBlock(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * TABLE.get() is called inside the supplier, so the block is looked up only when the item is
     * built, not when this field initializes.
     */
    public static final DeferredItem<BlockItem> TABLE_ITEM = ModItems.ITEMS.register("hair_styling_table",
            () -> new BlockItem(TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<MenuType<?>, MenuType<HairMenu>> MENU =
        ModScreens.MENUS.register("hair_styling", () -> new MenuType<>(HairMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * The body is empty. Calling it only forces class initialization, and that runs the
     * registrations above.
     */
    public static void init() {
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Both ifs are checked independently for every tab event. Hair items are added before
        // accessories, each in list order.
        if (event.getTab() == ModTabs.IMMORTAL_ACCESSORIES_TAB.get()) {
            HAIR.forEach(event::accept);
            ACCESSORIES.forEach(event::accept);
        }
        if (event.getTab() == ModTabs.IMMORTAL_BLOCKS_TAB.get()) {
            event.accept(TABLE_ITEM);
        }
    }
}
