/*
 * Makes throwing knives that also act as bundles: one knife stack of count 1 carries up to five
 * more knives as saved item stacks in a list inside its custom data. Throwing (use or throwHeavy)
 * pops the most recently stored knife, or the carrier itself, and spawns a ThrowingKnifeEntity
 * with it. Right-clicking one knife onto another in an inventory moves a knife into the bundle.
 * Older stacks with a plain count above one are folded into the list by normalizeLegacyStack
 * before most reads and writes. getStoredKnives and setStoredKnives are the only paths to the
 * list, and each returns or writes a fresh copy.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * The item's max stack size is 1, so any count above one is treated as a legacy stack and folded
 * into the stored list.
 */
public class ThrowingKnifeItem extends Item {
    /**
     * Total knives including the carrier, so the stored list itself holds at most five entries.
     */
    public static final int MAX_KNIVES_PER_STACK = 6;
    private static final String STACKED_KNIVES_TAG = "ImmortalCultivationStackedThrowingKnives";

    public ThrowingKnifeItem(Properties properties) {
        // Attack attributes are derived from the iron tier with a bonus of 1.0 and a speed
        // modifier of -2.2.
        super(properties.stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 1.0F, -2.2F)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without throwing, and the server performs the actual throw.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }
        // This fails when the hand holds something else, the knife item is on cooldown, or no
        // knife could be taken.
        if (player instanceof ServerPlayer serverPlayer && throwFromHand(serverPlayer, hand, false)) {
            WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.KNIFE);
            // The hand is read again because takeKnife may have shrunk the last knife to an empty
            // stack.
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }
        return InteractionResultHolder.fail(stack);
    }

    /**
     * A heavy throw always uses the main hand, flies faster, plays at a lower pitch and triggers a
     * longer cooldown than a normal throw.
     */
    public static boolean throwHeavy(ServerPlayer player) {
        return throwFromHand(player, InteractionHand.MAIN_HAND, true);
    }

    private static boolean throwFromHand(ServerPlayer player, InteractionHand hand, boolean heavy) {
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof ThrowingKnifeItem)
                || player.getCooldowns().isOnCooldown(ModItems.THROWING_KNIFE.get())) {
            return false;
        }

        // In creative mode a copy of the top knife is thrown and the bundle is left untouched;
        // otherwise a knife is actually removed.
        ItemStack thrownStack = player.getAbilities().instabuild
                ? copyKnifeForThrow(held, player.registryAccess())
                : takeKnife(held, player.registryAccess());
        if (thrownStack.isEmpty()) {
            return false;
        }

        ThrowingKnifeEntity projectile = new ThrowingKnifeEntity(player.serverLevel(), player, thrownStack, heavy);
        projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, heavy ? 2.8F : 2.25F, 0.0F);
        player.serverLevel().addFreshEntity(projectile);
        player.serverLevel().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 0.85F, heavy ? 0.82F : 1.15F);
        // Only survival throws change the inventory, so only they mark it as changed.
        if (!player.getAbilities().instabuild) {
            player.getInventory().setChanged();
        }
        // The cooldown is 10 ticks for a heavy throw and 4 ticks for a normal one.
        player.getCooldowns().addCooldown(ModItems.THROWING_KNIFE.get(), heavy ? 10 : 4);
        return true;
    }

    /**
     * Handles right-clicking a carried knife onto a knife in a slot by moving one knife from the
     * cursor into the slot's bundle.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack knife, ItemStack carried, Slot slot,
                                            ClickAction action, Player player, SlotAccess carriedAccess) {
        if (action != ClickAction.SECONDARY || !(carried.getItem() instanceof ThrowingKnifeItem)) {
            return false;
        }

        normalizeLegacyStack(knife, player.registryAccess());
        normalizeLegacyStack(carried, player.registryAccess());
        // Returning true even when the bundle is full consumes the click, so the default swap of
        // cursor and slot does not happen.
        if (knifeCount(knife) >= MAX_KNIVES_PER_STACK) {
            return true;
        }

        // takeKnife changes carried in place, possibly to empty, so the cursor is set again
        // afterwards to publish that change.
        ItemStack stored = takeKnife(carried, player.registryAccess());
        if (!stored.isEmpty()) {
            List<ItemStack> knives = getStoredKnives(knife, player.registryAccess());
            knives.add(stored);
            setStoredKnives(knife, knives, player.registryAccess());
            carriedAccess.set(carried);
            slot.setChanged();
        }
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // Runs every tick on both sides, so legacy stacks are converted as soon as they sit in an
        // inventory.
        normalizeLegacyStack(stack, level.registryAccess());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int count = knifeCount(stack);
        // A lone knife gets no tooltip line, and bundles show "count of maximum".
        if (count > 1) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.throwing_knife_bundle",
                    count, MAX_KNIVES_PER_STACK));
        }
    }

    /**
     * The result is the carrier plus the stored entries, capped at six and never below one for a
     * knife stack. For example, a count-1 stack with 3 stored gives min(6, 1 + 3) = 4, and a
     * legacy count-4 stack with no list also gives 4.
     */
    public static int knifeCount(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ThrowingKnifeItem)) {
            return 0;
        }
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int stored = root.contains(STACKED_KNIVES_TAG, Tag.TAG_LIST)
                ? root.getList(STACKED_KNIVES_TAG, Tag.TAG_COMPOUND).size()
                : 0;
        return Math.min(MAX_KNIVES_PER_STACK, Math.max(1, stack.getCount()) + stored);
    }

    /**
     * Exactly one knife is added regardless of the count on knife, and the knife argument is not
     * modified. It returns false for non-knife or empty input, or when the bundle is already full.
     */
    public static boolean tryStoreKnife(ItemStack bundle, ItemStack knife, HolderLookup.Provider registries) {
        if (bundle.isEmpty() || !(bundle.getItem() instanceof ThrowingKnifeItem)
                || knife.isEmpty() || !(knife.getItem() instanceof ThrowingKnifeItem)) {
            return false;
        }
        normalizeLegacyStack(bundle, registries);
        if (knifeCount(bundle) >= MAX_KNIVES_PER_STACK) {
            return false;
        }
        List<ItemStack> stored = getStoredKnives(bundle, registries);
        stored.add(standaloneKnife(knife));
        setStoredKnives(bundle, stored, registries);
        return true;
    }

    /**
     * Stored knives come out last-in, first-out. When the list is empty, the carrier itself is
     * copied before shrink(1), because after the shrink a count-1 stack would be empty and copying
     * it would yield nothing.
     */
    private static ItemStack takeKnife(ItemStack bundle, HolderLookup.Provider registries) {
        if (bundle.isEmpty() || !(bundle.getItem() instanceof ThrowingKnifeItem)) {
            return ItemStack.EMPTY;
        }
        normalizeLegacyStack(bundle, registries);
        List<ItemStack> stored = getStoredKnives(bundle, registries);
        if (!stored.isEmpty()) {
            ItemStack knife = stored.remove(stored.size() - 1);
            setStoredKnives(bundle, stored, registries);
            return standaloneKnife(knife);
        }
        ItemStack knife = standaloneKnife(bundle);
        bundle.shrink(1);
        return knife;
    }

    /**
     * Mirrors takeKnife's choice of knife without mutating anything, for use in creative mode.
     */
    private static ItemStack copyKnifeForThrow(ItemStack bundle, HolderLookup.Provider registries) {
        List<ItemStack> stored = getStoredKnives(bundle, registries);
        return stored.isEmpty() ? standaloneKnife(bundle) : standaloneKnife(stored.get(stored.size() - 1));
    }

    // Converts a plain stack with count > 1 into a single knife holding the extras in its custom data.
    private static void normalizeLegacyStack(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ThrowingKnifeItem) || stack.getCount() <= 1) {
            return;
        }

        // The extras are limited by both the legacy count and the room left in the list. For
        // example, with count 3 and 1 already stored: extras = min(2, 5) = 2, capacity = 6 - 1 - 1
        // = 4, so 2 copies are added, giving 1 + 3 = 4 knives.
        int legacyExtras = Math.min(stack.getCount() - 1, MAX_KNIVES_PER_STACK - 1);
        // Each added copy is a standalone knife taken from this stack, so the copies never carry a
        // list of their own.
        ItemStack template = standaloneKnife(stack);
        List<ItemStack> stored = getStoredKnives(stack, registries);
        int capacity = MAX_KNIVES_PER_STACK - 1 - stored.size();
        for (int index = 0; index < Math.min(legacyExtras, capacity); index++) {
            stored.add(template.copy());
        }
        stack.setCount(1);
        setStoredKnives(stack, stored, registries);
    }

    /**
     * Entries that do not parse to a throwing knife (including failed parses, which are empty) are
     * skipped, and at most five are read. The returned list is a new mutable copy, and edits to it
     * persist only through setStoredKnives.
     */
    private static List<ItemStack> getStoredKnives(ItemStack bundle, HolderLookup.Provider registries) {
        CompoundTag root = bundle.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = root.getList(STACKED_KNIVES_TAG, Tag.TAG_COMPOUND);
        List<ItemStack> knives = new ArrayList<>(list.size());
        for (int index = 0; index < list.size() && knives.size() < MAX_KNIVES_PER_STACK - 1; index++) {
            ItemStack knife = ItemStack.parseOptional(registries, list.getCompound(index));
            if (knife.getItem() instanceof ThrowingKnifeItem) {
                knives.add(standaloneKnife(knife));
            }
        }
        return knives;
    }

    /**
     * Writes at most five non-empty knives, each stripped of its own list. It removes the list
     * key, and then the whole custom data component, when nothing is left, so an emptied bundle
     * carries no leftover data.
     */
    private static void setStoredKnives(ItemStack bundle, List<ItemStack> knives, HolderLookup.Provider registries) {
        CompoundTag root = bundle.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        for (ItemStack knife : knives) {
            if (list.size() >= MAX_KNIVES_PER_STACK - 1) {
                break;
            }
            if (!knife.isEmpty() && knife.getItem() instanceof ThrowingKnifeItem) {
                list.add(standaloneKnife(knife).saveOptional(registries));
            }
        }
        if (list.isEmpty()) {
            root.remove(STACKED_KNIVES_TAG);
        } else {
            root.put(STACKED_KNIVES_TAG, list);
        }
        if (root.isEmpty()) {
            bundle.remove(DataComponents.CUSTOM_DATA);
        } else {
            bundle.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
    }

    /**
     * Returns a count-1 copy without the stored-knife list while keeping any other custom data, so
     * knives never nest inside stored knives.
     */
    private static ItemStack standaloneKnife(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack knife = stack.copyWithCount(1);
        CompoundTag root = knife.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.remove(STACKED_KNIVES_TAG);
        if (root.isEmpty()) {
            knife.remove(DataComponents.CUSTOM_DATA);
        } else {
            knife.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return knife;
    }
}
