/*
 * Reads and writes hair state kept in three places: Curios slots on an entity, custom data on hair
 * item stacks, and color palettes in a player's persistent data. The slot accessors take a Curios
 * slot type id such as "hair" or "hair_accessory" and work only on the first slot. The stack
 * accessors fall back to defaults when a key is missing. create writes the same keys that color
 * and helmet read.
 */
package com.example.immortal_cultivation_mod.hair;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/// Equipment and player preference accessors for hair items.
public final class HairData {
    public static final int DEFAULT_COLOR = 0x241713;

    /**
     * Returns null when the entity has no Curios inventory, the slot type is absent, or the slot
     * type has zero slots. Callers must check for null before using the result.
     */
    public static IDynamicStackHandler slot(LivingEntity entity, String id) {
        return CuriosApi.getCuriosInventory(entity).flatMap(h -> h.getStacksHandler(id))
                .map(ICurioStacksHandler::getStacks).filter(stacks -> stacks.getSlots() > 0).orElse(null);
    }

    public static ItemStack equipped(LivingEntity entity, String id) {
        var stacks = slot(entity, id);
        return stacks == null ? ItemStack.EMPTY : stacks.getStackInSlot(0);
    }

    /**
     * Reads the render toggle of slot 0. It is false when there is no Curios inventory, no such
     * slot type, or an empty render list.
     */
    public static boolean visible(LivingEntity entity, String id) {
        return CuriosApi.getCuriosInventory(entity).flatMap(h -> h.getStacksHandler(id))
                .map(h -> !h.getRenders().isEmpty() && h.getRenders().get(0)).orElse(false);
    }

    public static int style(ItemStack stack) {
        // The -1 result covers both accessories and items that are not hair, so it doubles as "no
        // hair"; accessory below is the mirror image.
        return stack.getItem() instanceof HairItem item && !item.accessory ? item.style : -1;
    }

    public static int accessory(ItemStack stack) {
        return stack.getItem() instanceof HairItem item && item.accessory ? item.style : -1;
    }

    public static int color(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The value is masked to 24-bit RGB, so a stored 0xFF3C2417 reads back as 0x3C2417. A
        // stack without the key reports DEFAULT_COLOR.
        return tag.contains("HairColor") ? tag.getInt("HairColor") & 0xFFFFFF : DEFAULT_COLOR;
    }

    public static int helmet(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Helmet mode is clamped to 0–2 and defaults to 1 when it is unset, so a stored 5 reads as
        // 2.
        return tag.contains("HairHelmetMode") ? Math.clamp(tag.getInt("HairHelmetMode"), 0, 2) : 1;
    }

    /**
     * style must be a valid index into both HAIR and HairStyle.values(); otherwise the list or
     * array access throws before any data is written.
     */
    public static ItemStack create(int style, int color, int helmetMode) {
        var stack = new ItemStack(HairContent.HAIR.get(style).get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString("HairStyle", HairStyle.values()[style].id());
            tag.putInt("HairColor", color & 0xFFFFFF);
            tag.putInt("HairHelmetMode", Math.clamp(helmetMode, 0, 2));
        });
        return stack;
    }

    private static CompoundTag preferences(Player player) {
        var root = player.getPersistentData();
        // Creates the compound on first use, so later writes land in the tag the player's
        // persistent data holds.
        if (!root.contains("PlayerPersisted")) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    public static int[] colors(Player player, boolean saved) {
        // Saved and recent colors are separate arrays. getIntArray yields an empty array when
        // nothing has been stored yet.
        return preferences(player).getIntArray(saved ? "HairSavedColors" : "HairRecentColors");
    }

    /**
     * Moves the color to the front and keeps the older entries in order without repeats of it,
     * capped at 8. For example, old [A, B, C] with B gives [B, A, C], and a ninth distinct color
     * pushes out the oldest.
     */
    public static void remember(Player player, int color, boolean saved) {
        var old = colors(player, saved);
        var values = new ArrayList<Integer>();
        values.add(color & 0xFFFFFF);
        for (int value : old) {
            if (value != color && values.size() < 8) {
                values.add(value & 0xFFFFFF);
            }
        }
        preferences(player).putIntArray(saved ? "HairSavedColors" : "HairRecentColors",
            values.stream().mapToInt(Integer::intValue).toArray());
    }
}
