/*
 * Turns a back-slot curio into a holder for flying weapons kept in its stack's custom data.
 * Weapons go in by right-clicking one onto the case in an inventory. handleAction then either
 * rotates the main-hand weapon through the stored list, or releases or recalls swords through
 * FlyingSwordEntity. While the case is worn, curioTick runs a once-per-second nurturing step that
 * draws qi from the stored weapons. Once both its time and qi targets are met, it gives the player
 * a stone of that grade. Every read copies the custom data tag, and every write replaces the whole
 * component.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class SwordCaseItem extends Item implements GeoItem, ICurioItem {
    private static final String BACK_ACCESSORY = "back_accessory";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SwordCaseItem(Properties props) {
        // stacksTo(1) keeps each case a single item, so the weapon list in its custom data belongs
        // to one case.
        super(props.stacksTo(1));
    }

    /**
     * True if any slot of the back accessory type holds a sword case. False when the player has no
     * curios inventory or no such slot type.
     */
    public static boolean isEquipped(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(inv -> inv.getStacksHandler(BACK_ACCESSORY))
                .map(h -> {
                    for (int i = 0; i < h.getStacks().getSlots(); i++) {
                        if (h.getStacks().getStackInSlot(i).is(ModItems.SWORD_CASE.get())) return true;
                    }
                    return false;
                }).orElse(false);
    }

    /**
     * Acts only on the first sword case found in the back slots. releaseAll selects release or
     * recall; otherwise the held weapon is cycled. Returns false when no case is equipped.
     */
    public static boolean handleAction(ServerPlayer player, boolean releaseAll) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(inv -> inv.getStacksHandler(BACK_ACCESSORY)
                .map(h -> {
                    for (int i = 0; i < h.getStacks().getSlots(); i++) {
                        ItemStack stack = h.getStacks().getStackInSlot(i);
                        if (!stack.is(ModItems.SWORD_CASE.get())) continue;
                        // The action edits a copy, which is written back with setEquippedCurio
                        // only when it reports a change.
                        ItemStack updated = stack.copy();
                        boolean changed = releaseAll ? releaseOrRecallAll(player, updated) : cycleWeapon(player, updated);
                        if (changed) inv.setEquippedCurio(BACK_ACCESSORY, i, updated);
                        return changed;
                    }
                    return false;
                })).orElse(false);
    }

    /**
     * Treats the stored list as a queue: the first stored weapon goes to the main hand, and any
     * held weapon is appended at the end. Example: stored [A, B] while holding C gives hand A and
     * stored [B, C]. With nothing stored and C held, the hand empties and stored becomes [C]. A
     * held non-weapon blocks the swap.
     */
    private static boolean cycleWeapon(ServerPlayer player, ItemStack caseStack) {
        ItemStack current = player.getMainHandItem();
        if (!current.isEmpty() && !FlyingSwordEntity.isFlyingWeapon(current)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_weapon_only"), true);
            return false;
        }
        List<ItemStack> stored = getStoredWeapons(caseStack, player.registryAccess());
        if (current.isEmpty()) {
            if (stored.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_empty"), true);
                return false;
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, stored.removeFirst());
        } else {
            ItemStack next = stored.isEmpty() ? ItemStack.EMPTY : stored.removeFirst();
            stored.add(current.copy());
            player.setItemInHand(InteractionHand.MAIN_HAND, next);
        }
        setStoredWeapons(caseStack, stored, player.registryAccess());
        // The count shown is how many weapons remain in the case after the swap.
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_cycled", stored.size()), true);
        return true;
    }

    /**
     * An empty case recalls the player's controlled flying swords into itself. Otherwise the
     * stored list goes to FlyingSwordEntity, and as many entries as were released are removed from
     * its front. Example: five stored with three released leaves the last two. Returns false when
     * nothing moved, so the case is not rewritten.
     */
    private static boolean releaseOrRecallAll(ServerPlayer player, ItemStack caseStack) {
        List<ItemStack> stored = getStoredWeapons(caseStack, player.registryAccess());
        if (stored.isEmpty()) {
            List<ItemStack> recalled = FlyingSwordEntity.collectControlledForCase(player);
            if (recalled.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_empty"), true);
                return false;
            }
            setStoredWeapons(caseStack, recalled, player.registryAccess());
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_recalled", recalled.size()), true);
            return true;
        }
        int released = FlyingSwordEntity.releaseControlledFromCase(player, stored);
        if (released <= 0) return false;
        stored.subList(0, released).clear();
        setStoredWeapons(caseStack, stored, player.registryAccess());
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_released", released), true);
        return true;
    }

    /**
     * Inventory hook: a secondary (right) click with a flying weapon on the case stores one item
     * and leaves the rest carried. Other clicks or items return false, so normal slot handling
     * proceeds. This runs on both sides; only the server sends the message.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack caseStack, ItemStack incoming, Slot slot, ClickAction action, Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY || !FlyingSwordEntity.isFlyingWeapon(incoming)) return false;
        List<ItemStack> stored = getStoredWeapons(caseStack, player.registryAccess());
        stored.add(incoming.copyWithCount(1));
        incoming.shrink(1);
        // Puts the shrunk stack back as the carried item; a carried stack of one becomes empty
        // here.
        access.set(incoming);
        setStoredWeapons(caseStack, stored, player.registryAccess());
        slot.setChanged();
        if (!player.level().isClientSide) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_stored", stored.size()), true);
        }
        return true;
    }

    /**
     * Counts raw list entries (NBT type 9 is a list, 10 a compound) without parsing them.
     * getStoredWeapons, by contrast, skips entries that don't parse to a flying weapon.
     */
    public static int storedWeaponCount(ItemStack caseStack) {
        CompoundTag tag = caseStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(STORED_WEAPONS, 9) ? tag.getList(STORED_WEAPONS, 10).size() : 0;
    }

    private static final String STORED_WEAPONS = "immortal_cultivation_mod.sword_case_weapons";
    private static final String NURTURE_TICKS = "immortal_cultivation_mod.sword_case_nurture_ticks";
    private static final String NURTURE_QI = "immortal_cultivation_mod.sword_case_nurture_qi";
    private static final String NURTURE_GRADE = "immortal_cultivation_mod.sword_case_nurture_grade";
    // grade 1-3 = low/middle/high. The qi cost is drawn from the stored weapons.
    private static final int[] NURTURE_TIME = {0, 24000, 72000, 168000};
    private static final double[] NURTURE_QI_REQUIRED = {0, 100, 2500, 25000};
    /**
     * Qi drawn per one-second step: grade 1 fills its 100 qi in 100 steps, grade 3 its 25000 in
     * 1250.
     */
    private static final double[] NURTURE_QI_PER_SECOND = {0, 1, 5, 20};

    @Override
    public void curioTick(SlotContext slot, ItemStack caseStack) {
        // Only a server player nurtures, and only when tickCount is a multiple of 20, so each run
        // stands for 20 ticks.
        if (!(slot.entity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        tickNurturing(player, caseStack);
    }

    /**
     * One nurturing step. An unset grade (0) starts at the highest grade the player and stored
     * weapons allow. A grade in progress pauses while that allowance is below it. Each step draws
     * up to the per-second qi until the target is met, then counts 20 ticks. If a draw finds no
     * qi, the step returns before counting time, so time stalls while qi is short and unavailable.
     */
    private static void tickNurturing(ServerPlayer player, ItemStack caseStack) {
        List<ItemStack> stored = getStoredWeapons(caseStack, player.registryAccess());
        if (stored.isEmpty()) return;
        CompoundTag tag = caseStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Clamped to 0..3 so a bad tag value cannot index past the grade tables.
        int grade = Math.max(0, Math.min(3, tag.getInt(NURTURE_GRADE)));
        int allowed = availableNurtureGrade(player, stored);
        if (grade == 0) grade = allowed;
        if (grade <= 0 || allowed < grade) return;
        int ticks = Math.max(0, tag.getInt(NURTURE_TICKS));
        double stored_qi = Math.max(0.0, tag.getDouble(NURTURE_QI));
        double qiNeeded = Math.max(0.0, NURTURE_QI_REQUIRED[grade] - stored_qi);
        if (qiNeeded > 0.0) {
            // Drawing lowers qi on the stored weapon stacks, so the list is saved back right
            // after.
            double drawn = consumeStoredWeaponQi(stored, Math.min(NURTURE_QI_PER_SECOND[grade], qiNeeded));
            if (drawn <= 0.0) return;
            stored_qi += drawn;
            setStoredWeapons(caseStack, stored, player.registryAccess());
        }
        ticks += 20;
        // Re-read because setStoredWeapons replaced the custom data; reusing the earlier tag would
        // write the pre-draw weapon list back.
        tag = caseStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(NURTURE_GRADE, grade);
        tag.putInt(NURTURE_TICKS, ticks);
        tag.putDouble(NURTURE_QI, stored_qi);
        // The 1e-4 margin absorbs floating-point drift from summed draws. Example for grade 1: qi
        // reaches 100 after 100 steps, but completion still waits until ticks reach 24000.
        if (ticks >= NURTURE_TIME[grade] && !(stored_qi + 1.0e-4 < NURTURE_QI_REQUIRED[grade])) {
            // Only the nurturing keys are cleared, so the weapons stay and the next step starts a
            // fresh cycle.
            tag.remove(NURTURE_GRADE); tag.remove(NURTURE_TICKS); tag.remove(NURTURE_QI);
            caseStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            ItemStack result = new ItemStack(nurturingStone(grade));
            // The name is taken before add, which can shrink the stack to empty.
            Component resultName = result.getHoverName();
            // Whatever the inventory could not take is dropped at the player.
            if (!player.getInventory().add(result) && !result.isEmpty()) player.drop(result, false);
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.sword_case_nurturing_complete", resultName), false);
        } else {
            caseStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * The grade is the lower of two caps. Realm index 3 or more gives 3, index 2 gives 2,
     * otherwise 1. The best stored weapon maps tier 4+ to 3, tier 2–3 to 2, otherwise 1. Example:
     * realm 2 with weapons of tier 1 and 5 gives min(2, 3) = 2. The result is never below 1.
     */
    private static int availableNurtureGrade(ServerPlayer player, List<ItemStack> stored) {
        int realmIndex = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        int playerGrade = realmIndex >= 3 ? 3 : realmIndex >= 2 ? 2 : 1;
        int weaponGrade = 1;
        for (ItemStack stack : stored) {
            int tier = WeaponRestrictionSystem.tier(stack);
            weaponGrade = Math.max(weaponGrade, tier >= 4 ? 3 : tier >= 2 ? 2 : 1);
        }
        return Math.min(playerGrade, weaponGrade);
    }

    /**
     * Draws greedily in list order until the amount is met (within 1e-4) or the weapons run dry,
     * then returns what was taken. Example: asking 5 from weapons holding 3 and 4 takes 3, then 2.
     * It changes the stacks in place, so the caller must save them.
     */
    private static double consumeStoredWeaponQi(List<ItemStack> stored, double amount) {
        double remaining = Math.max(0.0, amount), used = 0.0;
        for (ItemStack stack : stored) {
            if (remaining <= 1.0e-4) break;
            double available = QiInfusedWeapon.getQi(stack);
            double drawn = Math.min(available, remaining);
            if (drawn <= 0.0) continue;
            QiInfusedWeapon.consumeQi(stack, drawn);
            used += drawn;
            remaining -= drawn;
        }
        return used;
    }

    /**
     * Grade 3 or above maps to the high stone, 2 to the middle, and anything else to the low one.
     */
    private static Item nurturingStone(int grade) {
        return grade >= 3 ? ModItems.HIGH_YANGJIAN_STONE.get() :
                grade == 2 ? ModItems.MIDDLE_YANGJIAN_STONE.get() : ModItems.LOW_YANGJIAN_STONE.get();
    }

    /**
     * Returns a fresh mutable list, which callers rely on for removeFirst, add and subList
     * clearing. Entries that don't come back as flying weapons are skipped.
     */
    private static List<ItemStack> getStoredWeapons(ItemStack caseStack, HolderLookup.Provider registries) {
        CompoundTag tag = caseStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = tag.getList(STORED_WEAPONS, 10);
        List<ItemStack> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (FlyingSwordEntity.isFlyingWeapon(stack)) result.add(stack);
        }
        return result;
    }

    /**
     * Each weapon is saved as a single item, and empty or non-weapon stacks are skipped. An empty
     * result removes the key rather than storing an empty list.
     */
    private static void setStoredWeapons(ItemStack caseStack, List<ItemStack> weapons, HolderLookup.Provider registries) {
        CompoundTag tag = caseStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        for (ItemStack stack : weapons) {
            if (!stack.isEmpty() && FlyingSwordEntity.isFlyingWeapon(stack)) list.add(stack.copyWithCount(1).saveOptional(registries));
        }
        if (list.isEmpty()) tag.remove(STORED_WEAPONS);
        else tag.put(STORED_WEAPONS, list);
        caseStack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable(
                "tooltip.immortal_cultivation_mod.sword_case_count", storedWeaponCount(stack)));
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int grade = Math.max(0, Math.min(3, tag.getInt(NURTURE_GRADE)));
        if (grade > 0) {
            int ticks = Math.max(0, tag.getInt(NURTURE_TICKS));
            double qi = Math.max(0.0, tag.getDouble(NURTURE_QI));
            // Integer percentages are capped at 100. Example: grade 1 with 12000 ticks and 37.5 qi
            // shows time 50 and qi floor(37.5) = 37. The grade is at least 1 here, so the divisors
            // never come from the zero slot.
            int timeProgress = Math.min(100, ticks * 100 / NURTURE_TIME[grade]);
            int qiProgress = Math.min(100, (int) Math.floor(qi * 100.0 / NURTURE_QI_REQUIRED[grade]));
            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.sword_case_nurturing",
                    new ItemStack(nurturingStone(grade)).getHoverName(), timeProgress, qiProgress));
        } else {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.sword_case_nurturing_idle"));
        }
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.sword_case_nurturing_cost"));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.sword_case_controls"));
    }

    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Equips only into the back accessory slot type, the same one that isEquipped and
        // handleAction search.
        return BACK_ACCESSORY.equals(slot.identifier());
    }

    /**
     * Left empty, so no animation controllers drive the case's model.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
