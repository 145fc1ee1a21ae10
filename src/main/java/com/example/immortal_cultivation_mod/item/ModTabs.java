/*
 * Registers eight creative tabs through one deferred register. Each tab is filled by scanning
 * every entry of the mod's two item registers and keeping only the items whose category string
 * equals the tab's own. Builders, icons and display lists are suppliers, so item holders are read
 * only when the game builds the tabs, not when this class loads. category applies its rules in a
 * fixed order and the first match wins: spawn egg type, formation items, talisman types,
 * cultivation and pill paths, the weapon list, block items, and accessories as the fallback. No
 * tab exists until register is given the mod event bus.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The creative tabs of the mod. Each mod item lands in exactly one tab, chosen from its id in
 * category(); CreativeSubtabs then splits each tab by the same ids.
 */
public class ModTabs {
    /**
     * Holds all eight tabs; nothing is created until register(eventBus) attaches this register to
     * the bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "immortal_cultivation_mod");

    /**
     * Exact registry paths without namespace. They are checked only after the magic-circle,
     * talisman, cultivation and pill rules fail, so a listed path ending in _pill or _method would
     * still go to those earlier tabs.
     */
    private static final Set<String> WEAPON_PATHS = Set.of(
            "taomu_sword", "copper_coin_sword", "flying_sword", "dao", "jingtie_spear", "throwing_knife", "flying_needle",
            "tiegu_shan", "fuchen", "whip", "heavy_iron_bracer", "yaoyuan_fist_bone", "shihunfan", "black_iron_jian",
            "black_iron_greatsword", "wind_feather_fan", "thunderwood_sword", "flame_pattern_dao", "seven_star_sword",
            "modou_line", "fog_revealing_mirror", "yinyang_compass", "yuanhun_bottle", "low_yangjian_stone",
            "middle_yangjian_stone", "high_yangjian_stone", "low_sword_grindstone", "middle_sword_grindstone",
            "high_sword_grindstone", "low_saber_grindstone", "middle_saber_grindstone", "high_saber_grindstone",
            "sword_mold", "saber_mold", "spear_mold", "weapon_mold");
    /**
     * Herb paths sent to the pills tab; tested in the same condition as the _pill and _formula
     * suffixes and the jade_pill_bottle prefix.
     */
    private static final Set<String> HERB_PATHS = Set.of("jinwen_fruit", "fugu_tai", "huanxia_si", "lingquan_leaf",
            "ningling_flower", "harmonizing_herb", "catalyst_blossom");

    /**
     * Each icon is a lambda, so the item holder is read only when the tab's icon stack is built,
     * after items are registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_CULTIVATION_TAB = tab("immortal_cultivation_tab",
            () -> ModItems.BASIC_BREATHING_METHOD.get(), "cultivation");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_PILLS_TAB = tab("immortal_pills_tab",
            () -> ModItems.BREAKTHROUGH_PILL.get(), "pills");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_TALISMANS_TAB = tab("immortal_talismans_tab",
            () -> ModItems.ZHENSHI_TALISMAN.get(), "talismans");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_WEAPONS_TAB = tab("immortal_weapons_tab",
            () -> ModItems.FLYING_SWORD.get(), "weapons");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_ACCESSORIES_TAB = tab("immortal_accessories_tab",
            () -> ModItems.STRAW_HAT.get(), "accessories");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_MAGIC_CIRCLE_TAB = tab("immortal_magic_circle_tab",
            () -> com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get(), "magic_circle");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_BLOCKS_TAB = tab("immortal_blocks_tab",
            () -> com.example.immortal_cultivation_mod.block.ModBlocks.TALISMAN_DRAWING_TABLE.get().asItem(), "blocks");
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IMMORTAL_SPAWN_EGGS_TAB = tab("immortal_spawn_eggs_tab",
            () -> ModItems.LIANQI_CULTIVATOR_SPAWN_EGG.get(), "spawn_eggs");

    /**
     * Registers one tab whose title key is creativetab.immortal_cultivation_mod.<id> and whose
     * contents are the items of both registers whose category equals the given string. For
     * example, category "pills" gives every _pill, _formula and jade_pill_bottle path plus the
     * herb list.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> tab(String id, Supplier<Item> icon, String category) {
        return CREATIVE_MODE_TABS.register(id, () -> CreativeModeTab.builder()
                .title(Component.translatable("creativetab.immortal_cultivation_mod." + id))
                .icon(() -> new ItemStack(icon.get()))
                .displayItems((parameters, output) -> {
                    // The main register is scanned before the formation register, so within a tab
                    // the main items come first.
                    accept(ModItems.ITEMS, category, output);
                    accept(com.example.immortal_cultivation_mod.magicritual.item.ModItems.ITEMS, category, output);
                })
                .build());
    }

    private static void accept(DeferredRegister.Items items, String category, CreativeModeTab.Output output) {
        // Plain string equality against category(item), so a category name with no matching return
        // value in category() leaves that tab empty.
        Predicate<Item> inTab = item -> category.equals(category(item));
        items.getEntries().stream().map(holder -> (Item) holder.get()).filter(inTab).forEach(output::accept);
    }

    /** The tab an item belongs in, from its kind and registry path. */
    static String category(Item item) {
        // Registry path without namespace, e.g. "flying_sword"; most of the rules below test this
        // string.
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        // Checked first, so a spawn egg goes to spawn_eggs whatever its path ends with.
        if (item instanceof SpawnEggItem) return "spawn_eggs";
        // Formation items beat every later path rule, so zhenpan_yujian and any path ending in
        // _flag_yujian land here rather than in weapons, even though they end in _yujian.
        if (com.example.immortal_cultivation_mod.magicritual.item.ModItems.isSpiritStone(item)
                || com.example.immortal_cultivation_mod.magicritual.item.ModItems.isFormationFlag(item)
                || path.equals("zhenpan") || path.equals("ritual_dagger") || path.equals("spirit_map")
                || path.equals("spirit_guiding_thread") || path.equals("spirit_storage_crystal")
                || path.equals("spirit_silkworm_silk") || path.equals("zhenpan_yujian") || path.endsWith("_flag_yujian")) {
            return "magic_circle";
        }
        // Type checks come before the suffix rules, so a talisman item whose path ends in _scroll
        // or _formula still lands in talismans.
        if (item instanceof TalismanItem || item instanceof TalismanFormulaItem || item instanceof TalismanMaterialItem) return "talismans";
        // A path such as "x_method" or "x_scroll" returns cultivation here before the pill and
        // weapon rules are tried.
        if (path.endsWith("_method") || path.equals("corpse_refining_secret") || path.endsWith("_scroll")) return "cultivation";
        // The jade_pill_bottle prefix matches any variant after it, so a bottle path ending in
        // _yujian returns pills here and never reaches the weapon rule.
        if (path.endsWith("_pill") || path.endsWith("_formula") || path.startsWith("jade_pill_bottle") || HERB_PATHS.contains(path)) {
            return "pills";
        }
        // Any other _yujian path goes to weapons. For example, "sword_yujian" fails every earlier
        // rule and returns weapons here.
        if (WEAPON_PATHS.contains(path) || (path.endsWith("_yujian") && !path.startsWith("jade_pill_bottle"))) return "weapons";
        // Block items not claimed above go to blocks; anything matching no rule falls through to
        // accessories.
        if (item instanceof BlockItem) return "blocks";
        return "accessories";
    }

    /**
     * Attaches the tab register to the given bus; until this runs, no tab is created.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
