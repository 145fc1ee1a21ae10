package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcProfile {

    public record TradeOffer(
            int inventorySlot,
            String currencyItemId,
            int price,
            String resultItemId,
            int resultCount,
            int availableCount) {}

    private record QuestDef(
            String id,
            String requiredItemId,
            int requiredCount,
            String rewardItemId,
            int rewardCount) {}

    private static String exchangeTrade(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Hatred") >= 50) {
            return "npc.status.hatred_refusal";
        }
        List<TradeOffer> offers = tradeOffers(mob, player);
        if (index < 0 || index >= offers.size()) {
            return "npc.status.trade_invalid";
        }
        TradeOffer offer = offers.get(index);
        Item currency = item(offer.currencyItemId());
        Item result = item(offer.resultItemId());
        if (currency == Items.AIR || result == Items.AIR) {
            return "npc.status.trade_invalid";
        }
        // The currency check comes before any stock check, so a player who cannot pay is told so
        // even when the item is sold out.
        if (countItem(player, currency) < offer.price()) {
            return "npc.status.trade_missing";
        }
        List<ItemStack> inventory = inventory(mob);
        if (offer.inventorySlot() < 0 || offer.inventorySlot() >= inventory.size()) {
            return "npc.status.trade_sold_out";
        }
        ItemStack stock = inventory.get(offer.inventorySlot());
        if (stock.isEmpty() || stock.getItem() != result || stock.getCount() < offer.resultCount()) {
            return "npc.status.trade_sold_out";
        }
        // Items tied to the NPC's identity are never sold, even when an offer points at their
        // slot.
        if (isIdentityProtectedTradeItem(mob, stock)) {
            return "npc.status.trade_invalid";
        }
        // Creative players receive the goods without paying, but the NPC still gains the currency
        // below.
        if (!player.getAbilities().instabuild) {
            removeItems(player, currency, offer.price());
        }
        ItemStack purchased = stock.copyWithCount(offer.resultCount());
        // The purchased copy is taken before shrinking, because shrinking the stack in place
        // changes the stack that the copy would read its item from.
        stock.shrink(offer.resultCount());
        // An emptied stack is replaced with the shared empty stack so the slot reads as free when
        // inventory is inserted later.
        if (stock.isEmpty()) {
            inventory.set(offer.inventorySlot(), ItemStack.EMPTY);
        }
        // The payment goes into the NPC's inventory. If it does not fit, the result is ignored and
        // the trade still completes.
        insertInventory(inventory, new ItemStack(currency, offer.price()));
        // Inventory changes are written back before the player receives anything, so the NPC's
        // stored stock already reflects the sale.
        writeInventory(mob, profile(mob), inventory);
        giveToPlayer(player, purchased);
        changeRelationship(mob, player, 1, 1, 0, 0);
        return "npc.status.trade_complete";
    }

    private static String acceptQuest(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relationship = relationship(mob, player);
        // Any non-zero state, including a completed quest (2), blocks accepting again.
        if (relationship.getInt("QuestState") != 0) {
            return "npc.status.quest_already_accepted";
        }
        relationship.putInt("QuestState", 1);
        // The quest id is stored so completion can detect that the NPC's quest changed after it
        // was accepted.
        relationship.putString("QuestId", quest(mob).id());
        saveRelationship(mob, player, relationship);
        return "npc.status.quest_accepted";
    }

    private static String completeQuest(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relationship = relationship(mob, player);
        QuestDef quest = quest(mob);
        // An accepted quest that no longer matches the NPC's current quest is discarded.
        if (relationship.getInt("QuestState") != 0 && !quest.id().equals(relationship.getString("QuestId"))) {
            relationship.putInt("QuestState", 0);
            relationship.remove("QuestId");
            saveRelationship(mob, player, relationship);
            return "npc.status.quest_not_accepted";
        }
        // State 0 means not accepted, 1 means accepted, and 2 or more means completed.
        if (relationship.getInt("QuestState") == 0) {
            return "npc.status.quest_not_accepted";
        }
        if (relationship.getInt("QuestState") >= 2) {
            return "npc.status.quest_completed_before";
        }
        Item required = item(quest.requiredItemId());
        if (countItem(player, required) < quest.requiredCount()) {
            return "npc.status.quest_missing_items";
        }
        List<ItemStack> inventory = inventory(mob);
        Item reward = item(quest.rewardItemId());
        // The reward stock is checked before anything is removed, so a failed check leaves both
        // inventories untouched.
        if (countInventoryItem(inventory, reward) < quest.rewardCount()) {
            return "npc.status.quest_reward_unavailable";
        }
        if (!player.getAbilities().instabuild) {
            removeItems(player, required, quest.requiredCount());
        }
        removeInventoryItems(inventory, reward, quest.rewardCount());
        // The handed-in items become part of the NPC's inventory.
        insertInventory(inventory, new ItemStack(required, quest.requiredCount()));
        writeInventory(mob, profile(mob), inventory);
        giveItemsToPlayer(player, reward, quest.rewardCount());
        relationship.putInt("QuestState", 2);
        saveRelationship(mob, player, relationship);
        // Tag type 8 is string tags. Entries have the form "playerUUID:questId".
        ListTag completed = profile(mob).getList("CompletedQuests", 8);
        completed.add(StringTag.valueOf(player.getUUID() + ":" + quest.id()));
        profile(mob).put("CompletedQuests", completed);
        changeRelationship(mob, player, 10, 8, 2, -5);
        addPlayerReputation(player, 5);
        // The luck key combines the NPC's UUID and the quest id, so each NPC quest grants this
        // luck bonus once.
        LuckSystem.rewardOnce(player, "npc_" + mob.getUUID() + "_" + quest.id(), 3);
        return "npc.status.quest_completed";
    }

    private static String followPlayer(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("FollowingPlayer", player.getUUID());
        data.putUUID("CommandOwner", player.getUUID());
        data.putBoolean("StayHere", false);
        return "npc.status.following";
    }

    private static String toggleFollow(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        // Only the player the NPC is currently following can stop the follow. Anyone else takes
        // the follow over instead.
        if (data.hasUUID("FollowingPlayer") && data.getUUID("FollowingPlayer").equals(player.getUUID())) {
            data.remove("FollowingPlayer");
            data.remove("CommandOwner");
            data.putBoolean("StayHere", false);
            mob.getNavigation().stop();
            return "npc.status.not_following";
        }
        return followPlayer(mob, player);
    }

    private static String stayHere(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("CommandOwner", player.getUUID());
        data.remove("FollowingPlayer");
        data.putBoolean("StayHere", true);
        // The current position becomes the anchor that staying keeps the NPC at.
        data.putDouble("StayX", mob.getX());
        data.putDouble("StayY", mob.getY());
        data.putDouble("StayZ", mob.getZ());
        mob.getNavigation().stop();
        return "npc.status.staying";
    }

    private static String moveFreely(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.remove("FollowingPlayer");
        data.remove("CommandOwner");
        data.putBoolean("StayHere", false);
        mob.getNavigation().stop();
        return "npc.status.moving_freely";
    }

    private static String setHome(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("CommandOwner", player.getUUID());
        data.putBoolean("HasHome", true);
        data.putDouble("HomeX", mob.getX());
        data.putDouble("HomeY", mob.getY());
        data.putDouble("HomeZ", mob.getZ());
        return "npc.status.home_set";
    }

    private static String goHome(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        if (!data.getBoolean("HasHome")) {
            return "npc.status.no_home";
        }
        data.putUUID("CommandOwner", player.getUUID());
        data.remove("FollowingPlayer");
        data.putBoolean("StayHere", true);
        // Going home reuses the stay anchor, so the NPC then stays at its home position.
        data.putDouble("StayX", data.getDouble("HomeX"));
        data.putDouble("StayY", data.getDouble("HomeY"));
        data.putDouble("StayZ", data.getDouble("HomeZ"));
        mob.getNavigation().stop();
        return "npc.status.going_home";
    }

    private static int spellLearningTrustRequired(PathfinderMob mob, String spellId) {
        CultivationLevels.LevelDef teacherLevel = CultivationLevels.getLevelDef(profile(mob).getString("Realm"));
        // Teachers in the middle or late stage of their realm ask for a little more trust.
        int stageAdjustment = switch (teacherLevel.stage()) {
            case "中期" -> 2;
            case "后期" -> 5;
            default -> 0;
        };
        // The stage bonus is added to the spell's own requirement, and the result is kept within 0
        // to 100.
        return Mth.clamp(ModSpells.npcLearningTrustRequired(spellId) + stageAdjustment, 0, 100);
    }

    private static int methodLearningTrustRequired(PathfinderMob mob) {
        return learningTrustRequired(profile(mob).getString("Realm"), METHOD_LEARNING_TRUST_BY_REALM);
    }

    private static int learningTrustRequired(String teacherRealm, List<Integer> byRealm) {
        // The realm index is clamped to the table's bounds, so realms beyond the table use its
        // last entry and unknown realms, if the index is negative, use the first.
        int realmIndex = Mth.clamp(CultivationLevels.getRealmIndex(teacherRealm), 0, byRealm.size() - 1);
        CultivationLevels.LevelDef teacherLevel = CultivationLevels.getLevelDef(teacherRealm);
        int stageAdjustment = switch (teacherLevel.stage()) {
            case "中期" -> 2;
            case "后期" -> 5;
            default -> 0;
        };
        // For example, a table value of 20 from a late-stage teacher needs 25 trust. The result is
        // always between 0 and 100.
        return Mth.clamp(byRealm.get(realmIndex) + stageAdjustment, 0, 100);
    }

    private static String learnSpell(PathfinderMob mob, ServerPlayer player, int index) {
        List<String> spells = spellIds(mob, archetypeOf(mob));
        if (index < 0 || index >= spells.size()) {
            return "npc.status.teaching_invalid";
        }
        String spellId = spells.get(index);
        if (relationshipValue(mob, player, "Trust") < spellLearningTrustRequired(mob, spellId)) {
            return "npc.status.teaching_locked";
        }
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null) {
            return "npc.status.teaching_invalid";
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(spellId) || ModSpells.isInnateKnown(spellId, data)) {
            return "npc.status.spell_known";
        }
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
            return "npc.status.realm_too_low";
        }
        // Creative players learn at once. Everyone else gets a learning session that finishes
        // through completeNpcLearning.
        if (player.getAbilities().instabuild) {
            completeNpcLearning(player, mob.getId(), "spell", spellId);
            releaseInteraction(mob);
            return "npc.status.spell_learned";
        }
        ModPayloads.beginNpcLearning(player, mob.getId(), "spell", spellId, profile(mob).getString("Realm"));
        releaseInteraction(mob);
        return "npc.status.learning_started";
    }

    private static String learnMethod(PathfinderMob mob, ServerPlayer player) {
        if (relationshipValue(mob, player, "Trust") < methodLearningTrustRequired(mob)) {
            return "npc.status.teaching_locked";
        }
        String methodId = profile(mob).getString("Method");
        if (methodId.isBlank() || CultivationMethods.get(methodId) == null) {
            return "npc.status.no_method";
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (methodId.equals(data.activeCultivationMethod())) {
            return "npc.status.method_known";
        }
        // A method the player already knows is simply made active again, without a new learning
        // session.
        if (data.methodProficiencies().containsKey(methodId)) {
            ModAttachments.setData(player, data.withActiveCultivationMethod(methodId));
            ServerEvents.syncPlayerData(player);
            return "npc.status.method_learned";
        }
        if (player.getAbilities().instabuild) {
            completeNpcLearning(player, mob.getId(), "method", methodId);
            releaseInteraction(mob);
            return "npc.status.method_learned";
        }
        ModPayloads.beginNpcLearning(player, mob.getId(), "method", methodId, profile(mob).getString("Realm"));
        releaseInteraction(mob);
        return "npc.status.learning_started";
    }

    /**
     * Called when a learning session finishes. Every condition is checked again because trust, the
     * NPC's teachings or the player's data may have changed while learning was underway.
     */
    public static void completeNpcLearning(ServerPlayer player, int entityId, String type, String id) {
        // The entity id is resolved in the player's current level; an id that is missing or not a
        // cultivation NPC does nothing.
        if (!(player.level().getEntity(entityId) instanceof PathfinderMob mob) || !(mob instanceof CultivationNpc)) {
            return;
        }
        ensure(mob, archetypeOf(mob));
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if ("spell".equals(type)) {
            if (relationshipValue(mob, player, "Trust") < spellLearningTrustRequired(mob, id) || !spellIds(mob, archetypeOf(mob)).contains(id)) {
                return;
            }
            ModSpells.SpellDef spell = ModSpells.get(id);
            if (spell == null || data.knownSpells().contains(id)
                    || ModSpells.isInnateKnown(id, data)
                    || !ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                return;
            }
            List<String> known = new ArrayList<>(data.knownSpells());
            known.add(id);
            ModAttachments.setData(player, data.withKnownSpells(known));
            changeRelationship(mob, player, 0, 1, 0, 0);
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.spell_learned", spell.name()));
            ServerEvents.syncPlayerData(player);
        } else if ("method".equals(type)) {
            if (relationshipValue(mob, player, "Trust") < methodLearningTrustRequired(mob)
                    || !id.equals(profile(mob).getString("Method"))
                    || CultivationMethods.get(id) == null) {
                return;
            }
            // The method is recorded with a proficiency entry before being activated, so it stays
            // learned after the player switches away from it.
            ModAttachments.setData(player, rememberMethod(data, id).withActiveCultivationMethod(id));
            changeRelationship(mob, player, 0, 2, 0, 0);
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.method_activated",
                    Component.translatable(CultivationMethods.get(id).nameKey())));
            ServerEvents.syncPlayerData(player);
        }
    }

    private static String teachNpcSpell(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Trust") < 10) {
            return "npc.status.teaching_locked";
        }
        List<String> spells = ModAttachments.getData(player).knownSpells();
        if (index < 0 || index >= spells.size()) {
            return "npc.status.teaching_invalid";
        }
        // The id is normalised before lookup so aliased ids match the NPC's own spell list.
        String spellId = ModSpells.normalizeId(spells.get(index));
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null || !NpcSpellcasting.isNpcSupportedSpell(spellId)) {
            return "npc.status.teaching_invalid";
        }
        if (!ModSpells.meetsRequirement(profile(mob).getString("Realm"), spell)) {
            return "npc.status.realm_too_low";
        }
        List<String> npcSpells = spellIds(mob, archetypeOf(mob));
        if (npcSpells.contains(spellId)) {
            return "npc.status.npc_spell_known";
        }
        // spellIds must return a mutable list, because the new spell is added to it and written
        // back under "Spells".
        npcSpells.add(spellId);
        profile(mob).put("Spells", stringList(npcSpells));
        changeRelationship(mob, player, 2, 2, 0, 0);
        return "npc.status.npc_spell_learned";
    }

    private static String teachNpcMethod(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Trust") < 10) {
            return "npc.status.teaching_locked";
        }
        List<String> methods = learnedMethodIds(ModAttachments.getData(player));
        if (index < 0 || index >= methods.size()) {
            return "npc.status.player_no_method";
        }
        String methodId = methods.get(index);
        CompoundTag data = profile(mob);
        List<String> known = knownMethodIds(data);
        if (known.contains(methodId)) {
            return "npc.status.npc_method_known";
        }
        known.add(methodId);
        data.put("Methods", stringList(known));
        // After learning a new method, the NPC may switch to whichever known method is best.
        chooseBestKnownMethod(data);
        changeRelationship(mob, player, 2, 3, 0, 0);
        return "npc.status.npc_method_learned";
    }

    private static ModAttachments.CultivationData rememberMethod(ModAttachments.CultivationData data,
                                                                 String methodId) {
        if (CultivationMethods.get(methodId) == null) {
            return data;
        }
        HashMap<String, Integer> proficiencies = new HashMap<>(data.methodProficiencies());
        // The previously active method keeps a proficiency entry, so switching to the new one does
        // not forget it.
        if (CultivationMethods.get(data.activeCultivationMethod()) != null) {
            // Existing proficiencies are never overwritten; new entries start at 0.
            proficiencies.putIfAbsent(data.activeCultivationMethod(), 0);
        }
        proficiencies.putIfAbsent(methodId, 0);
        return data.withMethodProficiencies(proficiencies);
    }

    private static List<String> learnedMethodIds(ModAttachments.CultivationData data) {
        List<String> result = new ArrayList<>();
        // The result follows the order of allMethods, so the player's menu index maps onto this
        // list.
        for (CultivationMethods.MethodDef method : CultivationMethods.allMethods()) {
            if (method.id().equals(data.activeCultivationMethod())
                    || data.methodProficiencies().containsKey(method.id())) {
                result.add(method.id());
            }
        }
        return List.copyOf(result);
    }

    private static String depositHeldItem(PathfinderMob mob, ServerPlayer player) {
        if (relationshipValue(mob, player, "Trust") < 50) {
            return "npc.status.inventory_locked";
        }
        ItemStack held = heldStack(player);
        if (held.isEmpty()) {
            return "npc.status.no_held_item";
        }
        List<ItemStack> inventory = inventory(mob);
        // Exactly one item from the held stack is deposited per action.
        ItemStack deposit = held.copyWithCount(1);
        if (!insertInventory(inventory, deposit)) {
            return "npc.status.inventory_full";
        }
        // The held item is shrunk only after the insert succeeds, so a full inventory costs the
        // player nothing.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        writeInventory(mob, profile(mob), inventory);
        return "npc.status.item_deposited";
    }

    private static String withdrawInventoryItem(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Hatred") >= 50) {
            return "npc.status.hatred_refusal";
        }
        if (relationshipValue(mob, player, "Trust") < 50) {
            return "npc.status.inventory_locked";
        }
        // The equipped weapon is synced into the inventory first, so the slot index matches what
        // the player sees.
        syncEquippedCombatWeapon(mob);
        List<ItemStack> inventory = inventory(mob);
        if (index < 0 || index >= inventory.size() || inventory.get(index).isEmpty()) {
            return "npc.status.inventory_empty";
        }
        ItemStack given = inventory.get(index);
        int givenCount = given.getCount();
        // Withdrawing the slot that holds the equipped weapon also unequips it from the main hand.
        boolean equippedWeapon = profile(mob).contains("EquippedCombatWeaponSlot")
                && profile(mob).getInt("EquippedCombatWeaponSlot") == index;
        inventory.set(index, ItemStack.EMPTY);
        writeInventory(mob, profile(mob), inventory);
        if (equippedWeapon) {
            profile(mob).remove("EquippedCombatWeaponSlot");
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        giveToPlayer(player, given);
        // The overused status means this withdrawal pushed the window past its limit and cost
        // trust.
        return recordWithdrawal(mob, player, givenCount) ? "npc.status.inventory_overused" : "npc.status.item_withdrawn";
    }

    // Counts items taken within a 600-tick window; taking 8 or more costs 25 trust and restarts the window.
    private static boolean recordWithdrawal(PathfinderMob mob, ServerPlayer player, int count) {
        CompoundTag relationship = relationship(mob, player);
        long time = mob.level().getGameTime();
        long start = relationship.getLong("WithdrawalWindowStart");
        // A missing start key means no window has begun yet, so getLong's default of 0 is not
        // treated as a real start time.
        if (!relationship.contains("WithdrawalWindowStart") || time - start > 600L) {
            relationship.putLong("WithdrawalWindowStart", time);
            relationship.putInt("WithdrawalItemCount", 0);
        }
        // Each withdrawal counts at least one item even when the count is zero. With a 600-tick
        // window, withdrawing 5 and then 3 items reaches 8 and triggers the penalty.
        int total = relationship.getInt("WithdrawalItemCount") + Math.max(1, count);
        relationship.putInt("WithdrawalItemCount", total);
        boolean fullyUsed = total >= 8;
        // The penalty restarts the window from the current tick, so a second penalty needs another
        // 8 items.
        if (fullyUsed) {
            relationship.putInt("Trust", clampRelation(relationship.getInt("Trust") - 25));
            relationship.putLong("WithdrawalWindowStart", time);
            relationship.putInt("WithdrawalItemCount", 0);
        }
        saveRelationship(mob, player, relationship);
        return fullyUsed;
    }

    public static void recordPlayerAttack(PathfinderMob mob, ServerPlayer player) {
        ensure(mob, archetypeOf(mob));
        // Sparring partners may hit each other freely, so their attacks never count toward
        // retaliation.
        if (isSparPair(mob, player)) {
            return;
        }
        CompoundTag relationship = relationship(mob, player);
        long time = mob.level().getGameTime();
        // Several damage events can land in the same tick; only the first one per tick is counted,
        // so a single swing cannot fill the attack window on its own.
        if (relationship.getLong("LastPlayerAttackTick") == time) {
            return;
        }
        relationship.putLong("LastPlayerAttackTick", time);
        // While retaliation is already active, each new attack extends it to 600 ticks from now
        // and re-targets the player without touching the attack history.
        if (relationship.getLong("RetaliateUntil") > time) {
            relationship.putLong("RetaliateUntil", time + 600L);
            saveRelationship(mob, player, relationship);
            profile(mob).putUUID("RetaliationPlayer", player.getUUID());
            mob.setTarget(player);
            return;
        }
        // Keep only attacks from the last 600 ticks, plus this one.
        long[] raw = relationship.getLongArray("AttackTicks");
        long[] attacks = new long[raw.length + 1];
        int activeAttacks = 0;
        for (long attackTime : raw) {
            if (time - attackTime <= 600L) {
                attacks[activeAttacks++] = attackTime;
            }
        }
        attacks[activeAttacks++] = time;
        if (activeAttacks != attacks.length) {
            attacks = Arrays.copyOf(attacks, activeAttacks);
        }
        relationship.putLongArray("AttackTicks", attacks);
        int trust = relationship.getInt("Trust");
        // Trusted players get leeway before the NPC retaliates: 100 or more trust needs 10 attacks
        // in the window, 50 to 99 needs 3, and anything lower retaliates on the first hit.
        int attacksRequired = trust >= 100 ? 10 : trust >= 50 ? 3 : 1;
        if (activeAttacks >= attacksRequired) {
            // Reaching the threshold starts a 600-tick retaliation and clears every
            // attack-tracking key, so the count starts from zero once retaliation ends.
            relationship.putLong("RetaliateUntil", time + 600L);
            relationship.remove("AttackTicks");
            relationship.remove("AttackCount");
            relationship.remove("AttackWindowStart");
            // An NPC held in an interaction is released and has its AI re-enabled so it can
            // actually fight back.
            if (isInteracting(mob)) {
                releaseInteraction(mob);
            }
            mob.setNoAi(false);
            profile(mob).putUUID("RetaliationPlayer", player.getUUID());
            mob.setTarget(player);
        }
        saveRelationship(mob, player, relationship);
    }

}
