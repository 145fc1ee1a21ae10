/*
 * Declares the alchemy items, herb blocks and menu types on the mod's deferred registers and keeps
 * maps from formula or plant id to each registered holder. LinkedHashMap keeps each map in
 * registration order. The static block runs the first time the class is touched, and calling the
 * empty init method forces that, so the entries exist before the registers fire. When the item
 * registry is being registered, aliases point old item ids at current items. pill resolves a
 * formula id to the item it brews.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class AlchemyContent
{
    public static final Map<String, DeferredItem<Item>> PILLS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<Item>> LEGACY_FORMULAS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<Item>> FORMULAS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<AlchemyHerbBlock>> PLANT_BLOCKS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<Item>> EXTRA_PLANTS = new LinkedHashMap<>();
    public static final DeferredItem<Item> BOTTLE_SLIP = ModItems.ITEMS.register("jade_pill_bottle_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BOTTLE = ModItems.ITEMS.register("jade_pill_bottle", JadeBottleItem::new);
    /**
     * The client factories read the extra data in a fixed order, a block position then a string
     * for the alchemy menu and a varint for the bottle menu, so whatever opens these menus must
     * write the buffer in that same order.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AlchemyMenu>> MENU = ModScreens.MENUS.register("alchemy",
            () -> IMenuTypeExtension.create((id, inventory, buffer) -> new AlchemyMenu(id, inventory, buffer.readBlockPos(), buffer.readUtf())));
    public static final DeferredHolder<MenuType<?>, MenuType<JadeBottleMenu>> BOTTLE_MENU = ModScreens.MENUS.register("jade_pill_bottle",
            () -> IMenuTypeExtension.create((id, inventory, buffer) -> new JadeBottleMenu(id, inventory, buffer.readVarInt())));

    static
    {
        // Each legacy recipe id becomes an id_formula item that holds one per stack.
        for (String id : AlchemyForgeRecipes.LEGACY_REQUIRED.keySet())
            LEGACY_FORMULAS.put(id, ModItems.ITEMS.register(id + "_formula", () -> new ForgingYujianItem(new Item.Properties().stacksTo(1))));
        for (var formula : AlchemyChemistry.FORMULAS)
        {
            String id = formula.id();
            // huiling gets no pill entry of its own because its pill is the existing qi recovery
            // pill, but it still gets a formula item on the next line like every other formula.
            if (!id.equals("huiling")) PILLS.put(id, ModItems.ITEMS.register(id + "_pill", () -> new AlchemyPillItem(id)));
            FORMULAS.put(id, ModItems.ITEMS.register(id + "_formula", () -> new AlchemyFormulaItem(id)));
        }
        for (String id : List.of("lingquan_leaf", "ningling_flower", "harmonizing_herb", "catalyst_blossom"))
        {
            // Herbs have no collision, break instantly and are destroyed when pushed.
            var block = ModBlocks.BLOCKS.register(id, () -> new AlchemyHerbBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak()
                    .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
            PLANT_BLOCKS.put(id, block);
            // The block item calls block.get() inside its supplier, which only works because the
            // block registry is filled before the item registry.
            EXTRA_PLANTS.put(id, ModItems.ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())));
        }
    }

    public static void init()
    {
    }

    @SubscribeEvent
    public static void aliases(RegisterEvent event)
    {
        // RegisterEvent fires once per registry, so the aliases are added only on the item pass.
        if (!event.getRegistryKey().equals(Registries.ITEM)) return;
        DefaultedRegistry<Item> items = BuiltInRegistries.ITEM;
        items.addAlias(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "medicinal_ash"),
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "ashes"));
        // The three old tiered alchemy formulas all collapse to the single huiling formula, and
        // the old level-up items become ashes.
        for (String old : List.of("low_qi_alchemy_formula", "middle_qi_alchemy_formula", "high_qi_alchemy_formula"))
            items.addAlias(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", old),
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "huiling_formula"));
        for (String old : List.of("small_level_up", "big_level_up"))
            items.addAlias(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", old),
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "ashes"));
        ResourceLocation reference = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "qi_recovery_pill");
        for (String old : List.of("low_qi_recovery_pill", "middle_qi_recovery_pill", "high_qi_recovery_pill"))
            items.addAlias(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", old), reference);
    }

    public static Item pill(String formula)
    {
        // The id must be huiling or a key of PILLS, otherwise the map lookup returns null and the
        // call throws.
        return formula.equals("huiling") ? ModItems.QI_RECOVERY_PILL.get() : PILLS.get(formula).get();
    }
}
