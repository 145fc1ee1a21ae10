/*
 * Declares the mod's menu types in a deferred register keyed by name. Each holder is resolved once
 * the register is attached to the event bus through register, and the menus use the holders' get
 * to name their own type.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The menu types of the mod; the client pairs each with its screen in ModClientModBusEvents.
 */
public class ModScreens {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "immortal_cultivation_mod");

    /**
     * MenuType takes a factory of (container id, player inventory), which matches the client
     * constructors of these menus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DebugWeaponEditorMenu>> DEBUG_WEAPON_EDITOR = MENUS.register("debug_weapon_editor",
            () -> new MenuType<>(DebugWeaponEditorMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<QiPouchMenu>> QI_POUCH = MENUS.register("qi_pouch",
            () -> new MenuType<>(QiPouchMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<DingMenu>> DING = MENUS.register("ding",
            () -> new MenuType<>(DingMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<RestrictionTableMenu>> RESTRICTION_TABLE = MENUS.register("restriction_table",
            () -> new MenuType<>(RestrictionTableMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<TalismanDrawingMenu>> TALISMAN_DRAWING = MENUS.register("talisman_drawing",
            () -> new MenuType<>(TalismanDrawingMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * IMenuTypeExtension.create takes a factory that also receives the RegistryFriendlyByteBuf,
     * which matches MedicineDrawerMenu's client constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MedicineDrawerMenu>> MEDICINE_DRAWER = MENUS.register("medicine_drawer",
            () -> IMenuTypeExtension.create(MedicineDrawerMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<LingzhouCoreMenu>> LINGZHOU_CORE = MENUS.register("lingzhou_core",
            () -> new MenuType<>(LingzhouCoreMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<CenterFuelMenu>> CENTER_FUEL = MENUS.register("center_fuel",
            () -> IMenuTypeExtension.create(CenterFuelMenu::new));

    /**
     * Attaches the register to the given bus; the holders above can only be read through get after
     * registration has run.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
