/*
 * Keeps a player's outer-system state as a compound under one root key in the player's persistent
 * data, and manages the Curios "system" slot and the system item equipped in it. read and save
 * both work on copies, so callers edit a detached tag that only takes effect once passed to save.
 * copy carries that tag from one player object to another. ensureSlot needs to run before equip,
 * because equip only places an item when the "system" handler already has a slot and slot 0 is
 * empty. type prefers the equipped item's type over the stored one.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class OuterSystemData {
    public static final String ROOT_TAG = "ImmortalCultivationOuterSystem";
    public static final String EVER_BOUND = "EverBound";
    public static final String DESTROYED = "Destroyed";
    public static final String TYPE = "Type";
    public static final String PREVIOUS_TYPE = "PreviousType";
    public static final String DEBUG_TYPE = "DebugType";
    public static final String BOOT_SHOWN = "BootShown";
    public static final String QUEST = "Quest";

    /**
     * Id of the permanent modifier that adds one "system" slot; ensureSlot and removeSlot check
     * for this id first, so calling either twice adds or removes it only once.
     */
    private static final ResourceLocation SYSTEM_SLOT_MODIFIER = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "outer_system_slot"
    );

    private OuterSystemData() {
    }

    /**
     * Returns a copy, or a new empty tag when nothing is stored, so edits to the result change
     * nothing until passed to save.
     */
    public static CompoundTag read(Player player) {
        return player.getPersistentData().contains(ROOT_TAG)
                ? player.getPersistentData().getCompound(ROOT_TAG).copy()
                : new CompoundTag();
    }

    public static void save(Player player, CompoundTag state) {
        player.getPersistentData().put(ROOT_TAG, state.copy());
    }

    /**
     * Copies only when the original has the root tag; otherwise the replacement keeps whatever it
     * already had.
     */
    public static void copy(Player original, Player replacement) {
        if (original.getPersistentData().contains(ROOT_TAG)) {
            replacement.getPersistentData().put(
                    ROOT_TAG,
                    original.getPersistentData().getCompound(ROOT_TAG).copy()
            );
        }
    }

    /**
     * Takes the first system item across all curios and keeps it only if that match sits in the
     * "system" slot; a first match in any other slot type yields empty.
     */
    public static Optional<ItemStack> equipped(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.findFirstCurio(ModItems.SYSTEM.get()))
                .filter(result -> "system".equals(result.slotContext().identifier()))
                .map(SlotResult::stack);
    }

    public static void ensureSlot(Player player) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            boolean present = handler.getModifiers().get("system").stream()
                    .anyMatch(modifier -> SYSTEM_SLOT_MODIFIER.equals(modifier.id()));
            if (!present) {
                handler.addPermanentSlotModifier(
                        "system",
                        SYSTEM_SLOT_MODIFIER,
                        1.0,
                        AttributeModifier.Operation.ADD_VALUE
                );
                // processSlots applies the new modifier so the handler's slot count reflects it.
                handler.processSlots();
            }
        });
    }

    public static boolean equip(Player player, ItemStack stack) {
        // One-element array lets the lambda pass the result back out.
        boolean[] equipped = {false};
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.getStacksHandler("system").ifPresent(stacks -> {
            // Fills only slot 0, and only when that slot exists and is empty, placing a copy with
            // a count of one; any other case returns false.
            if (stacks.getStacks().getSlots() > 0 && stacks.getStacks().getStackInSlot(0).isEmpty()) {
                handler.setEquippedCurio("system", 0, stack.copyWithCount(1));
                equipped[0] = true;
            }
        }));
        return equipped[0];
    }

    public static void removeEquipped(Player player) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.getStacksHandler("system").ifPresent(stacks -> {
            // Clears every slot holding the system item, not just slot 0.
            for (int i = 0; i < stacks.getStacks().getSlots(); i++) {
                if (stacks.getStacks().getStackInSlot(i).is(ModItems.SYSTEM.get())) {
                    handler.setEquippedCurio("system", i, ItemStack.EMPTY);
                }
            }
        }));
    }

    public static void removeSlot(Player player) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            boolean present = handler.getModifiers().get("system").stream()
                    .anyMatch(modifier -> SYSTEM_SLOT_MODIFIER.equals(modifier.id()));
            if (present) {
                handler.removeSlotModifier("system", SYSTEM_SLOT_MODIFIER);
                handler.processSlots();
            }
        });
    }

    /**
     * The equipped item's type wins; without one, the stored TYPE string is resolved, and byId
     * turns an empty or unknown string into KILL_GROWTH.
     */
    public static OuterSystemType type(Player player) {
        Optional<ItemStack> equipped = equipped(player);
        if (equipped.isPresent()) {
            return OuterSystemItem.getType(equipped.get());
        }
        return OuterSystemType.byId(read(player).getString(TYPE));
    }
}
