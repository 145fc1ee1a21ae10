/*
 * Registers every item of the formation part in one deferred item register. It also offers two
 * membership tests that classify an item as fuel or as a formation flag. Plain items here carry
 * only rarity and stack size, while flags and tools use their own item classes. The block items
 * tie to blocks from ModBlocks.
 */
package com.example.immortal_cultivation_mod.magicritual.item;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.item.custom.AmplifierFlagItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.DurationFlagItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.SpiritSilkwormSilkItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The items of the formation part: spirit stones (the fuel), the formation flags and the tools.
 */
public class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("immortal_cultivation_mod");

    /**
     * The spirit stone tiers differ here only by rarity; the infinite one also stacks to a single
     * item.
     */
    public static final DeferredItem<Item> SPIRIT_STONE = ITEMS.register("spirit_stone", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> MEDIUM_SPIRIT_STONE = ITEMS.register("medium_spirit_stone",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> HIGH_SPIRIT_STONE = ITEMS.register("high_spirit_stone",
            () -> new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final DeferredItem<Item> INFINITE_SPIRIT_STONE = ITEMS.register("infinite_spirit_stone",
            () -> new Item(new Item.Properties().rarity(Rarity.EPIC).stacksTo(1)));

    /**
     * The duration and amplifier flags use the one-argument constructors. The next three reuse
     * DurationFlagItem, each with two name strings and a chat colour.
     */
    public static final DeferredItem<DurationFlagItem> DURATION_FLAG = ITEMS.register("duration_flag",
            () -> new DurationFlagItem(new Item.Properties()));
    public static final DeferredItem<AmplifierFlagItem> AMPLIFIER_FLAG = ITEMS.register("amplifier_flag",
            () -> new AmplifierFlagItem(new Item.Properties()));
    public static final DeferredItem<DurationFlagItem> SPIRIT_GATHERING_FLAG = ITEMS.register("spirit_gathering_flag",
            () -> new DurationFlagItem(new Item.Properties(), "spirit_gathering_flag", "spirit_gathering_flag", ChatFormatting.AQUA));
    public static final DeferredItem<DurationFlagItem> HASTE_FLAG = ITEMS.register("haste_flag",
            () -> new DurationFlagItem(new Item.Properties(), "haste_flag", "haste_flag", ChatFormatting.YELLOW));
    public static final DeferredItem<DurationFlagItem> QI_RETURN_FLAG = ITEMS.register("qi_return_flag",
            () -> new DurationFlagItem(new Item.Properties(), "qi_return_flag", "qi_return_flag", ChatFormatting.GREEN));

    /**
     * Stacks to one, like the dagger and the map below.
     */
    public static final DeferredItem<ZhenpanItem> ZHENPAN = ITEMS.register("zhenpan", () -> new ZhenpanItem(new Item.Properties().stacksTo(1)));
    /**
     * A plain item. MagicRitualPayloads checks for it in the hand before it opens the selection
     * screens or places a circle or center.
     */
    public static final DeferredItem<Item> RITUAL_DAGGER = ITEMS.register("ritual_dagger", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SPIRIT_MAP = ITEMS.register("spirit_map", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SPIRIT_GUIDING_THREAD = ITEMS.register("spirit_guiding_thread", () -> new Item(new Item.Properties()));
    public static final DeferredItem<SpiritSilkwormSilkItem> SPIRIT_SILKWORM_SILK = ITEMS.register("spirit_silkworm_silk",
            () -> new SpiritSilkwormSilkItem(new Item.Properties()));
    public static final DeferredItem<Item> SPIRIT_STORAGE_CRYSTAL = ITEMS.register("spirit_storage_crystal", () -> new Item(new Item.Properties()));

    /**
     * Uses its own block item class, unlike the two plain BlockItems below.
     */
    public static final DeferredItem<MagicCenterBlockItem> MAGIC_CENTER_BLOCK = ITEMS.register("magic_center_block",
            () -> new MagicCenterBlockItem(ModBlocks.MAGIC_CENTER_BLOCK.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> SPIRIT_ORE = ITEMS.register("spirit_ore",
            () -> new BlockItem(ModBlocks.SPIRIT_ORE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> SPIRIT_VEIN_CENTER = ITEMS.register("spirit_vein_center",
            () -> new BlockItem(ModBlocks.SPIRIT_VEIN_CENTER.get(), new Item.Properties()));

    /**
     * Compares item identity against all four tiers, so a new tier counts as fuel only once it is
     * listed here.
     */
    public static boolean isSpiritStone(Item item) {
        return item == SPIRIT_STONE.get() || item == MEDIUM_SPIRIT_STONE.get() || item == HIGH_SPIRIT_STONE.get()
                || item == INFINITE_SPIRIT_STONE.get();
    }

    /**
     * Covers all five flag items above; a new flag counts only once it is added here.
     */
    public static boolean isFormationFlag(Item item) {
        return item == DURATION_FLAG.get() || item == AMPLIFIER_FLAG.get() || item == SPIRIT_GATHERING_FLAG.get()
                || item == HASTE_FLAG.get() || item == QI_RETURN_FLAG.get();
    }

    /**
     * Must run during mod setup, before any of the get() calls above are made.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
