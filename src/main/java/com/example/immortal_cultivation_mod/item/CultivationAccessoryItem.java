/*
 * Curios accessories for the cultivation mod and the static helpers that read them: slot matching
 * per Kind, the water pearl's per-second drain, the leaf's proficiency doubling, and the soul
 * anchor pearl's conversion of a player into a living corpse, flagged in persistent data. Blood
 * feeding takes one of two paths chosen by that flag. Blood-demon players add to their blood
 * attachment up to getMaxBlood, while living corpses turn blood into grudge through UndeadControl,
 * with nine blood counting as one crystal worth five. tickPlayer drives the pendant's auto-feed
 * every 20 ticks, and the helpers it calls shrink stacks only outside creative mode.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class CultivationAccessoryItem extends Item implements ICurioItem {
    /**
     * Key of the boolean in the entity's persistent data that marks a living corpse;
     * tryBecomeLivingCorpse sets it and clearLivingCorpse removes it.
     */
    public static final String LIVING_CORPSE_TAG = "icmLivingCorpsePlayer";
    /**
     * Auto-feed runs on ticks where tickCount is a multiple of this, so once a second at 20 ticks
     * per second.
     */
    private static final int AUTO_FEED_INTERVAL = 20;
    /**
     * Value cap for one auto-feed run, 320 × 20 = 6400, counted as blood points for blood demons
     * and as grudge for living corpses.
     */
    private static final int AUTO_FEED_BLOOD_PER_SECOND = 320 * 20;
    /**
     * Nine loose blood items count as one crystal's worth when a living corpse eats blood.
     */
    private static final int BLOOD_ITEMS_PER_CRYSTAL = 9;
    /**
     * Value of one blood crystal; a plain blood item is worth 1.
     */
    private static final int BLOOD_CRYSTAL_GRUDGE = 5;

    /**
     * UUIDs of players whose heal call is running inside healLivingCorpseFromUndeadAbility;
     * blocksHealing lets only these through.
     */
    private static final Set<UUID> ALLOWED_LIVING_CORPSE_HEALING = new HashSet<>();

    /**
     * Decides which slot accepts the item and whether the water pearl's tick effect applies.
     */
    private final Kind kind;

    public CultivationAccessoryItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Accepts only the Curios slot whose identifier equals the kind's slot name, e.g. the
        // shield breaker ring fits only "ring".
        return kind.slot.equals(slotContext.identifier());
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Runs once a second on the server, and only while the wearer is under water.
        if (kind == Kind.WATER_AVOIDING_PEARL
                && slotContext.entity() instanceof ServerPlayer player
                && player.tickCount % 20 == 0
                && player.isUnderWater()) {
            // The 30-tick effect outlasts the 20-tick interval by 10 ticks, so breathing does not
            // lapse between checks.
            player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 30, 0, true, false, true));
            // Each submerged second costs one point of durability; the point that would reach max
            // damage removes the pearl instead.
            int nextDamage = stack.getDamageValue() + 1;
            if (nextDamage >= stack.getMaxDamage()) {
                stack.shrink(1);
            } else {
                stack.setDamageValue(nextDamage);
            }
        }
    }

    /**
     * False when the entity has no Curios inventory.
     */
    public static boolean isEquipped(LivingEntity entity, Item item) {
        return CuriosApi.getCuriosInventory(entity)
                .map(handler -> handler.isEquipped(item))
                .orElse(false);
    }

    public static boolean hasShieldBreaker(LivingEntity entity) {
        return entity != null && isEquipped(entity, ModItems.SHIELD_BREAKER_RING.get());
    }

    /**
     * Returns 2 with the enlightenment leaf equipped and 1 otherwise, and records a leaf
     * observation on every call that doubles.
     */
    public static int proficiencyMultiplier(ServerPlayer player) {
        boolean equipped = isEquipped(player, ModItems.ENLIGHTENMENT_LEAF.get());
        if (equipped) {
            DaoGuidanceObservations.record(player, "leaf_triggered");
        }
        return equipped ? 2 : 1;
    }

    public static boolean isLivingCorpse(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(LIVING_CORPSE_TAG);
    }

    /**
     * Returns true at once if the player is already a living corpse; otherwise it needs a soul
     * anchor pearl in a Curios slot and returns false when none is found.
     */
    public static boolean tryBecomeLivingCorpse(ServerPlayer player) {
        if (isLivingCorpse(player)) {
            return true;
        }
        Optional<SlotResult> pearl = CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.findFirstCurio(ModItems.SOUL_ANCHOR_PEARL.get()));
        if (pearl.isEmpty()) {
            return false;
        }
        // The pearl is used up before the flag is set, so each conversion costs one pearl.
        pearl.get().stack().shrink(1);
        player.getPersistentData().putBoolean(LIVING_CORPSE_TAG, true);
        UndeadControl.initializeLivingCorpsePlayer(player);
        // Clamps health into [1, max health]; a player at 0 health, for example, is raised to 1.
        player.setHealth(Math.max(1.0F, Math.min(player.getMaxHealth(), player.getHealth())));
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static boolean hasSoulAnchorPearl(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.findFirstCurio(ModItems.SOUL_ANCHOR_PEARL.get()))
                .isPresent();
    }

    public static void clearLivingCorpse(ServerPlayer player) {
        UndeadControl.clearLivingCorpsePlayerAbilities(player);
        player.getPersistentData().remove(LIVING_CORPSE_TAG);
    }

    /**
     * True for living corpses unless the heal is made through healLivingCorpseFromUndeadAbility.
     */
    public static boolean blocksHealing(ServerPlayer player) {
        return isLivingCorpse(player) && !ALLOWED_LIVING_CORPSE_HEALING.contains(player.getUUID());
    }

    /**
     * Allows the player only for the duration of heal; the finally block removes the entry even if
     * heal throws, so later heals are blocked again.
     */
    public static void healLivingCorpseFromUndeadAbility(ServerPlayer player, float amount) {
        ALLOWED_LIVING_CORPSE_HEALING.add(player.getUUID());
        try {
            player.heal(amount);
        } finally {
            ALLOWED_LIVING_CORPSE_HEALING.remove(player.getUUID());
        }
    }

    /**
     * Eats blood from a held stack and returns whether anything was used; shiftAll asks for the
     * whole stack instead of one item. Living corpses try UndeadControl first and then fall back
     * to compressing held blood; other players must follow a blood-demon method and be below max
     * blood.
     */
    public static boolean consumeBloodItem(ServerPlayer player, ItemStack stack, int grudgeOrBloodPerItem, boolean shiftAll) {
        if (stack.isEmpty() || grudgeOrBloodPerItem <= 0) {
            return false;
        }
        if (isLivingCorpse(player)) {
            if (UndeadControl.feedLivingCorpsePlayer(player, stack, grudgeOrBloodPerItem, shiftAll)) {
                return true;
            }
            if (!stack.is(ModItems.BLOOD.get())) {
                return false;
            }
            return consumeCompressedHeldBlood(player, stack, shiftAll);
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isBloodDemon(data.activeCultivationMethod())) {
            return false;
        }
        int maxBlood = ServerEvents.getMaxBlood(player);
        if (data.blood() >= maxBlood) {
            return false;
        }
        int requested = shiftAll ? stack.getCount() : 1;
        int perItem = Math.max(1, grudgeOrBloodPerItem);
        // Takes only as many items as the free space needs, rounded up: with max 100, blood 95, 3
        // per item and 10 held, ceil(5 / 3) = 2 items are used.
        int usable = Math.min(requested, Math.max(1, (maxBlood - data.blood() + perItem - 1) / perItem));
        // The gain is capped at the free space, so in that example 6 is cut to 5 and blood lands
        // exactly on max.
        int gained = Math.min(maxBlood - data.blood(), usable * perItem);
        ModAttachments.setData(player, data.withBlood(data.blood() + gained));
        // Creative players gain the blood but keep the items.
        if (!player.getAbilities().instabuild) {
            stack.shrink(usable);
        }
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Pendant auto-feed, run every 20 ticks while the blood fang pendant is worn: living corpses
     * go to autoFeedLivingCorpse, and blood demons take loose blood first, then crystals with the
     * budget that is left.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % AUTO_FEED_INTERVAL != 0 || !isEquipped(player, ModItems.BLOOD_FANG_PENDANT.get())) {
            return;
        }
        if (isLivingCorpse(player)) {
            autoFeedLivingCorpse(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isBloodDemon(data.activeCultivationMethod())) {
            return;
        }
        // The budget is the free blood space, never negative and never above 6400.
        int capacity = Math.max(0, ServerEvents.getMaxBlood(player) - data.blood());
        int budget = Math.min(AUTO_FEED_BLOOD_PER_SECOND, capacity);
        int gained = consumeInventoryBloodValue(player, ModItems.BLOOD.get(), 1, budget);
        // Crystal counts are rounded up and the value is capped, so a leftover budget of 3 takes
        // one crystal and counts 3.
        gained += consumeInventoryBloodValue(player, ModItems.BLOOD_CRYSTAL.get(), BLOOD_CRYSTAL_GRUDGE, budget - gained);
        if (gained > 0) {
            ModAttachments.setData(player, data.withBlood(data.blood() + gained));
            DaoGuidanceObservations.record(player, "pendant_triggered");
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Living-corpse auto-feed in three stages, each sized by what the earlier ones gained: loose
     * blood up to the room below 1000 grudge, then groups of nine inventory blood at 5 each, then
     * crystals. In survival, with grudge 990, 20 blood and no crystals, 10 blood give 10, one
     * group of nine gives 5, and 15 grudge is added.
     */
    private static void autoFeedLivingCorpse(ServerPlayer player) {
        long currentGrudge = UndeadControl.grudge(player);
        int bloodBudget = (int) Math.min(AUTO_FEED_BLOOD_PER_SECOND, Math.max(0L, 1000L - currentGrudge));
        int bloodItems = consumeInventoryBloodValue(player, ModItems.BLOOD.get(), 1, bloodBudget);
        int gained = bloodItems;
        int remaining = AUTO_FEED_BLOOD_PER_SECOND - gained;
        int compressed = consumeCompressedInventoryBlood(player, remaining);
        gained += compressed;
        remaining = AUTO_FEED_BLOOD_PER_SECOND - gained;
        // Rounds the remaining budget down to a multiple of 5 so only whole crystals fit and
        // crystalValue divides evenly in the refund.
        remaining -= remaining % BLOOD_CRYSTAL_GRUDGE;
        int crystalValue = consumeInventoryBloodValue(player, ModItems.BLOOD_CRYSTAL.get(), BLOOD_CRYSTAL_GRUDGE, remaining);
        gained += crystalValue;
        if (gained > 0) {
            if (!UndeadControl.addLivingCorpseGrudge(player, gained)) {
                // A refused add returns the consumed items to the player.
                if (!player.getAbilities().instabuild) {
                    // Loose blood comes back with nine per compressed group (compressed / 5
                    // groups), and crystals come back as crystalValue / 5; in creative nothing was
                    // taken, so nothing is given.
                    QiPouchStorage.giveOrDrop(player, new ItemStack(ModItems.BLOOD.get(),
                            bloodItems + compressed / BLOOD_CRYSTAL_GRUDGE * BLOOD_ITEMS_PER_CRYSTAL));
                    QiPouchStorage.giveOrDrop(player, new ItemStack(ModItems.BLOOD_CRYSTAL.get(), crystalValue / BLOOD_CRYSTAL_GRUDGE));
                }
                return;
            }
            DaoGuidanceObservations.record(player, "pendant_triggered");
        }
    }

    /**
     * Turns a held blood stack into grudge in groups of nine, one group normally or every full
     * group with shiftAll; 20 blood with shiftAll gives 2 groups, 10 grudge and 18 items used.
     * Fewer than nine blood returns false.
     */
    private static boolean consumeCompressedHeldBlood(ServerPlayer player, ItemStack stack, boolean shiftAll) {
        int availableCrystals = stack.getCount() / BLOOD_ITEMS_PER_CRYSTAL;
        int crystalsToConsume = shiftAll ? availableCrystals : Math.min(1, availableCrystals);
        if (crystalsToConsume <= 0) {
            return false;
        }
        // Grudge is added before the stack shrinks, so a refusal leaves the stack untouched.
        if (!UndeadControl.addLivingCorpseGrudge(player, crystalsToConsume * (long) BLOOD_CRYSTAL_GRUDGE)) {
            return false;
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(crystalsToConsume * BLOOD_ITEMS_PER_CRYSTAL);
        }
        return true;
    }

    /**
     * Counts all inventory blood before removing any, so only whole groups of nine are taken;
     * returns 5 per group, with at most valueLimit / 5 groups.
     */
    private static int consumeCompressedInventoryBlood(ServerPlayer player, int valueLimit) {
        int maxCrystals = valueLimit / BLOOD_CRYSTAL_GRUDGE;
        if (maxCrystals <= 0) {
            return 0;
        }
        int availableBlood = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.BLOOD.get())) {
                availableBlood += stack.getCount();
            }
        }
        int crystalsToConsume = Math.min(maxCrystals, availableBlood / BLOOD_ITEMS_PER_CRYSTAL);
        if (crystalsToConsume <= 0) {
            return 0;
        }
        int bloodToConsume = crystalsToConsume * BLOOD_ITEMS_PER_CRYSTAL;
        if (!player.getAbilities().instabuild) {
            for (int slot = 0; slot < player.getInventory().getContainerSize() && bloodToConsume > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(ModItems.BLOOD.get())) {
                    int amount = Math.min(stack.getCount(), bloodToConsume);
                    stack.shrink(amount);
                    bloodToConsume -= amount;
                }
            }
        }
        return crystalsToConsume * BLOOD_CRYSTAL_GRUDGE;
    }

    /**
     * Takes up to ceil(valueLimit / valuePerItem) items of the given kind from inventory slots in
     * order and returns their value capped at valueLimit; creative players are counted but keep
     * their items.
     */
    private static int consumeInventoryBloodValue(ServerPlayer player, Item item, int valuePerItem, int valueLimit) {
        if (valueLimit <= 0 || valuePerItem <= 0) {
            return 0;
        }
        int itemsNeeded = (valueLimit + valuePerItem - 1) / valuePerItem;
        int selected = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            int amount = Math.min(stack.getCount(), itemsNeeded - selected);
            if (amount <= 0) {
                break;
            }
            selected += amount;
            if (!player.getAbilities().instabuild) {
                stack.shrink(amount);
            }
            if (selected >= itemsNeeded) {
                break;
            }
        }
        return Math.min(valueLimit, selected * valuePerItem);
    }

    /**
     * Each accessory kind with the Curios slot identifier it must be worn in.
     */
    public enum Kind {
        WATER_AVOIDING_PEARL("charm"),
        SOUL_ANCHOR_PEARL("charm"),
        SHIELD_BREAKER_RING("ring"),
        BLOOD_FANG_PENDANT("necklace"),
        ENLIGHTENMENT_LEAF("charm");

        private final String slot;

        Kind(String slot) {
            this.slot = slot;
        }
    }
}
