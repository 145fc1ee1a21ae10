/*
 * Carries out the elder's two possible actions against state kept in RingElderProfiles, and
 * reports the same state back to the model. context and canGift read the per-player relationship
 * tag, where times are overworld ticks. apply changes trust, refusal time, gift cooldown and gift
 * stock, then stores the outcome text as the last outcome and as a lasting memory.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Applies only the two predefined elder actions: refusing rescue and gifting spirit stones. */
final class RingElderActions {
    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    static final long TEN_MINUTES = 12_000L;

    private RingElderActions() {}

    /**
     * Remaining times are shown in seconds. For example, RescueRefusedUntil 13000 at tick 1000
     * gives (12000) / 20 = 600, and a past deadline gives 0.
     */
    static JsonObject context(RingElderProfiles profiles, UUID ring,
            UUID player, long tick) {
        var bond = profiles.relationship(ring, player);
        var facts = new JsonObject();
        facts.addProperty("trust", bond.getInt("Trust"));
        facts.addProperty("rescueRefusalSecondsRemaining",
                Math.max(0L, bond.getLong("RescueRefusedUntil") - tick) / 20L);
        facts.addProperty("giftEligible", canGift(profiles, ring, player, tick));
        facts.addProperty("giftCooldownSecondsRemaining",
                Math.max(0L, bond.getLong("NextChatGiftTick") - tick) / 20L);
        facts.addProperty("onlyGiftItem", "immortal_cultivation_mod:spirit_stone");
        facts.addProperty("lastActualOutcome", bond.getString("LastActionOutcome"));
        return facts;
    }

    /**
     * All four conditions must hold: trust of at least 10, the gift cooldown has passed, no rescue
     * refusal is active, and the elder's spirit stone stock is positive.
     */
    static boolean canGift(RingElderProfiles profiles, UUID ring,
            UUID player, long tick) {
        var bond = profiles.relationship(ring, player);
        return bond.getInt("Trust") >= 10
                && tick >= bond.getLong("NextChatGiftTick")
                && !profiles.rescueRefused(ring, player, tick)
                && profiles.profile(ring).getCompound("GiftStock").getInt("spirit_stone") > 0;
    }

    /** Executes the proposed action; item and quantities are fixed by the server. */
    static String apply(ServerPlayer player, UUID ring,
            RingElderDecision.Action action) {
        var profiles = RingElderProfiles.get(player.server);
        long tick = player.server.overworld().getGameTime();
        var bond = profiles.relationship(ring, player.getUUID());
        String outcome = "";
        if (action == RingElderDecision.Action.REFUSE_RESCUE) {
            // A refusal that is still active is not renewed, so repeating the action neither
            // extends the time nor costs more trust.
            if (!profiles.rescueRefused(ring, player.getUUID(), tick)) {
                bond.putLong("RescueRefusedUntil", tick + TEN_MINUTES);
                // Trust drops by 15 but never below 0.
                bond.putInt("Trust", Math.max(0, bond.getInt("Trust") - 15));
                bond.putInt("Offenses", bond.getInt("Offenses") + 1);
                outcome = "老者动怒：十分钟内不再出手救你。";
            } else outcome = "老者仍在生气，拒绝救援的时限未延长。";
        } else if (action == RingElderDecision.Action.GIFT) {
            // Eligibility is checked again on the server, whatever the model proposed.
            if (!canGift(profiles, ring, player.getUUID(), tick))
                outcome = "老者此次未赠物，需缓和关系或等候片刻。";
            else if (!hasRoom(player, new ItemStack(ModItems.SPIRIT_STONE.get()), 6))
                outcome = "背包已满，此次未领取赠物。";
            else {
                // Up to five stones are reserved from the elder's stock; the count may be lower if
                // less is left.
                int count = profiles.reserveGift(ring, "spirit_stone", 5);
                if (count > 0) {
                    ItemStack gift = new ItemStack(ModItems.SPIRIT_STONE.get(), count);
                    player.getInventory().add(gift);
                    // Only the amount actually inserted into the inventory counts as delivered.
                    profiles.delivered(ring, "spirit_stone", count - gift.getCount());
                    player.inventoryMenu.broadcastChanges();
                    // The cooldown and gift count are updated whenever stones were reserved, even
                    // if the inventory took fewer than that.
                    bond.putLong("NextChatGiftTick", tick + TEN_MINUTES);
                    bond.putInt("ChatGifts", bond.getInt("ChatGifts") + 1);
                    outcome = "已收到老者赠予的灵石：" + (count - gift.getCount()) + "颗。";
                } else outcome = "老者的灵石存量已尽。";
            }
        }
        // An empty outcome, as for the "none" action, leaves saved state unchanged.
        if (!outcome.isEmpty()) {
            bond.putString("LastActionOutcome", outcome);
            profiles.rememberLasting(ring, player.getUUID(), outcome);
            profiles.setDirty();
        }
        return outcome;
    }

    /**
     * Adds up free space across the main inventory list, counting a full stack size for each empty
     * slot and the leftover room in each matching stack. It returns as soon as the total reaches
     * count.
     */
    private static boolean hasRoom(ServerPlayer player, ItemStack gift, int count) {
        int room = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) room += gift.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(stack, gift))
                room += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            if (room >= count) return true;
        }
        return false;
    }
}
