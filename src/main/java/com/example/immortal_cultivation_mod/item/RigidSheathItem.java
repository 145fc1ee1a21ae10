/*
 * Defines a sword or dao sheath item that can only be equipped in the Curios back_accessory slot
 * and uses a GeckoLib animation cache. It can hold one weapon, kept as a saved ItemStack inside
 * the sheath's custom-data component. acceptsWeapon decides which stacks fit, using item identity
 * or a forging recipe id stored under a mod key. getStoredWeapon and setStoredWeapon read and
 * rewrite that component as a whole.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class RigidSheathItem extends Item implements GeoItem, ICurioItem {
    private static final String BACK_ACCESSORY = "back_accessory";
    private static final String STORED_WEAPON = "immortal_cultivation_mod.rigid_sheath_weapon";

    public enum Kind {
        SWORD,
        DAO
    }

    private final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RigidSheathItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * An empty stack is always accepted so the sheath can be cleared. Otherwise a DAO sheath takes
     * only dao weapons and a SWORD sheath takes only sword weapons.
     */
    public boolean acceptsWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        return kind == Kind.DAO ? isDaoWeapon(stack) : isSwordWeapon(stack);
    }

    public static boolean isDaoWeapon(ItemStack stack) {
        return stack.is(ModItems.DAO.get())
                || stack.is(ModItems.FLAME_PATTERN_DAO.get())
                || "dao".equals(forgingRecipe(stack));
    }

    public static boolean isSwordWeapon(ItemStack stack) {
        return stack.is(ModItems.BLACK_IRON_JIAN.get())
                || stack.is(ModItems.BLACK_IRON_GREATSWORD.get())
                || stack.is(ModItems.THUNDERWOOD_SWORD.get())
                || stack.is(ModItems.SEVEN_STAR_SWORD.get())
                || stack.is(ModItems.FLYING_SWORD.get())
                || stack.is(ModItems.TAOMU_SWORD.get())
                || stack.is(ModItems.COPPER_COIN_SWORD.get())
                || "flying_sword".equals(forgingRecipe(stack));
    }

    /**
     * Returns an empty string when the stack has no forging compound, so neither recipe comparison
     * matches.
     */
    private static String forgingRecipe(ItemStack stack) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains("immortal_cultivation_mod.forging")) {
            return "";
        }
        return root.getCompound("immortal_cultivation_mod.forging").getString("recipe");
    }

    /**
     * A sheath with no stored entry yields ItemStack.EMPTY instead of parsing.
     */
    public static ItemStack getStoredWeapon(ItemStack sheath, HolderLookup.Provider registries) {
        CompoundTag root = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains(STORED_WEAPON)) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(registries, root.getCompound(STORED_WEAPON));
    }

    /**
     * copyTag works on a copy, so the edited tag must be wrapped again and set back on the sheath
     * for the change to take effect. An empty weapon removes the entry instead of saving it.
     */
    static void setStoredWeapon(ItemStack sheath, ItemStack weapon, HolderLookup.Provider registries) {
        CompoundTag root = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (weapon.isEmpty()) {
            root.remove(STORED_WEAPON);
        } else {
            root.put(STORED_WEAPON, weapon.saveOptional(registries));
        }
        sheath.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the slot identifier is checked, not the stack, so any sheath of this class fits
        // that slot.
        return BACK_ACCESSORY.equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
