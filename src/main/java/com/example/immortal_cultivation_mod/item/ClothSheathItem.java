/*
 * Back-slot sheath item that keeps one weapon inside its own custom data and swaps it with the
 * player's main hand. swapWeapon first checks the hand, then finds the player's back_accessory
 * Curios slots. It tries each cloth or rigid sheath there in order, reads and writes the stored
 * weapon through the matching helper, and puts the edited copy back in the slot. The sheath's dye
 * colour lives in the same custom data and drives both its custom model data and the wool texture
 * the armor renderers draw.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class ClothSheathItem extends Item implements GeoItem, ICurioItem {
    /**
     * Curios slot identifier, used both to find sheaths during a swap and to limit where this item
     * may be equipped.
     */
    private static final String BACK_ACCESSORY = "back_accessory";
    private static final String STORED_WEAPON = "immortal_cultivation_mod.cloth_sheath_weapon";
    private static final String SHEATH_COLOR = "immortal_cultivation_mod.cloth_sheath_color";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ClothSheathItem(Properties properties) { super(properties); }

    /**
     * Returns false when the hand holds something that is not a weapon, or when the player has no
     * Curios inventory or no back slot group. An empty hand is allowed so that a stored weapon can
     * be drawn.
     */
    public static boolean swapWeapon(ServerPlayer player) {
        ItemStack hand = player.getMainHandItem();
        if (!hand.isEmpty() && !QiInfusedWeapon.isWeapon(hand)) return false;
        return CuriosApi.getCuriosInventory(player).flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY).map(back ->
                swapWeapon(player, handler, back.getStacks(), hand))).orElse(false);
    }

    private static boolean swapWeapon(
            ServerPlayer player, ICuriosItemHandler curios, IDynamicStackHandler slots, ItemStack hand) {
        boolean emptySheath = false;
        // Slots are tried in index order and the first usable sheath wins, so with two sheaths
        // equipped only the lower slot takes part in a swap.
        for (int i = 0; i < slots.getSlots(); i++) {
            ItemStack sheath = slots.getStackInSlot(i);
            boolean cloth = sheath.is(ModItems.CLOTH_SHEATH.get());
            RigidSheathItem rigid = sheath.getItem() instanceof RigidSheathItem item ? item : null;
            if (!cloth && rigid == null) continue;
            // A rigid sheath may refuse the held weapon. An empty hand is never refused here
            // because it only draws.
            if (!hand.isEmpty() && rigid != null && !rigid.acceptsWeapon(hand)) continue;
            // Works on a copy, so the slot's stack changes only through setEquippedCurio.
            ItemStack working = sheath.copy();
            ItemStack stored = cloth ? getStoredWeapon(working, player.registryAccess())
                    : RigidSheathItem.getStoredWeapon(working, player.registryAccess());
            // An empty hand and an empty sheath leave nothing to swap, so it records that a sheath
            // was found and keeps looking for one that holds a weapon.
            if (hand.isEmpty() && stored.isEmpty()) { emptySheath = true; continue; }
            // Writes the held stack into the sheath. An empty hand clears the stored weapon.
            if (cloth) setStoredWeapon(working, hand, player.registryAccess());
            else RigidSheathItem.setStoredWeapon(working, hand, player.registryAccess());
            curios.setEquippedCurio(BACK_ACCESSORY, i, working);
            // The stored weapon, or EMPTY when sheathing, replaces the hand, so sheathing leaves
            // the hand empty.
            player.setItemInHand(InteractionHand.MAIN_HAND, stored);
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod"
                    + (cloth ? ".cloth_sheath_swapped" : ".rigid_sheath_swapped")), true);
            return true;
        }
        // True here only when the hand was empty and every matching sheath was empty, so the
        // action still counts as handled though nothing moved. False when no sheath fits.
        return emptySheath;
    }

    public static ItemStack getStoredWeapon(
            ItemStack sheath,
            HolderLookup.Provider registries) {
        // copyTag gives a separate tag, so reading never alters the stack. An absent key yields
        // EMPTY.
        CompoundTag tag = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(STORED_WEAPON)
                ? ItemStack.parseOptional(registries, tag.getCompound(STORED_WEAPON))
                : ItemStack.EMPTY;
    }

    private static void setStoredWeapon(
            ItemStack sheath,
            ItemStack weapon,
            HolderLookup.Provider registries) {
        // Edits a copy of the tag and sets the component again. An empty weapon deletes the key
        // instead of storing an empty entry.
        CompoundTag tag = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (weapon.isEmpty()) tag.remove(STORED_WEAPON);
        else tag.put(STORED_WEAPON, weapon.saveOptional(registries));
        sheath.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * True for three listed blades or for any item whose forging data names the recipe "dao".
     * Absent keys read as an empty compound and an empty string, so unforged items fall through to
     * false.
     */
    public static boolean isWideWeapon(ItemStack weapon) {
        if (weapon.is(ModItems.DAO.get()) || weapon.is(ModItems.FLAME_PATTERN_DAO.get())
                || weapon.is(ModItems.BLACK_IRON_GREATSWORD.get())) return true;
        CompoundTag forging = weapon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound("immortal_cultivation_mod.forging");
        return "dao".equals(forging.getString("recipe"));
    }

    public static DyeColor color(ItemStack sheath) {
        CompoundTag tag = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing or unknown colour name falls back to white.
        return DyeColor.byName(tag.getString(SHEATH_COLOR), DyeColor.WHITE);
    }

    public static void setColor(ItemStack sheath, DyeColor color) {
        CompoundTag tag = sheath.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(SHEATH_COLOR, color.getName());
        sheath.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Custom model data is the dye id plus one, so white (id 0) is stored as 1.
        sheath.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(color.getId() + 1));
    }

    public static ResourceLocation woolTexture(ItemStack sheath) {
        // Uses the vanilla wool texture for the sheath colour; red, for example, gives
        // textures/block/red_wool.png.
        return ResourceLocation.withDefaultNamespace("textures/block/" + color(sheath).getName() + "_wool.png");
    }

    @Override public boolean canEquip(SlotContext slot, ItemStack stack) { return BACK_ACCESSORY.equals(slot.identifier()); }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
