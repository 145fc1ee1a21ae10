/*
 * Decodes an NPC snapshot from a CompoundTag into an immutable record for client screens. Missing
 * keys fall back to NBT defaults such as 0, "", false or an empty list. Inventory entries are
 * padded to a full 27-slot set and sorted. withoutStatus copies the record with its status
 * cleared, and two nested records describe inventory slots and trade offers.
 */
package com.example.immortal_cultivation_mod.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record NpcClientData(int entityId, boolean openMenu, String statusKey,
                            String archetype, String name, String identity, String personality, String realm,
                            String bodyType, String gender, int age, int reputation, int qi, int maxQi, int thoughts, int maxThoughts,
                            long cultivationProgress, float health, float maxHealth, float attack,
                            float armor, List<String> spiritRoots, String method, List<String> spells,
                            List<String> playerSpells, String playerMethod, List<String> playerMethods,
                            int friendship, int trust, int affection, int hatred,
                            int praiseChance, int jokeChance, boolean canManageInventory, boolean canTeach,
                            Map<String, Integer> spellLearningTrustRequirements, int methodLearningTrustRequired,
                            String commandMode, String questId, int questState, String questRequiredItem,
                            int questRequired, int questProgress, String questRewardItem, int questRewardCount,
                            boolean questRewardAvailable, List<NpcTradeOffer> tradeOffers, List<String> family,
                            List<NpcInventorySlot> inventory) {
    /**
     * Lists are read with NBT type ids 10 (compound) and 8 (string). A list stored under another
     * type reads as empty.
     */
    public static NpcClientData from(CompoundTag tag) {
        List<NpcInventorySlot> slots = new ArrayList<>();
        ListTag inventoryTag = tag.getList("Inventory", 10);
        for (int i = 0; i < inventoryTag.size(); i++) {
            CompoundTag item = inventoryTag.getCompound(i);
            // Slot numbers are taken as stored with no range check, so entries outside 0..26 are
            // kept too.
            slots.add(new NpcInventorySlot(item.getInt("Slot"), item.getString("Item"), item.getInt("Count")));
        }
        // Pads with empty slots for every slot number from 0 to 26 that has no stored entry.
        for (int slot = 0; slot < 27; slot++) {
            final int index = slot;
            // For example, stored slots 0 and 5 gain 25 empty entries, giving 27 in total.
            if (slots.stream().noneMatch(s -> s.slot() == index)) {
                slots.add(new NpcInventorySlot(index, "", 0));
            }
        }
        // The sort is stable, so entries that share a slot number keep their stored order.
        slots.sort(Comparator.comparingInt(NpcInventorySlot::slot));

        List<NpcTradeOffer> tradeOffers = new ArrayList<>();
        ListTag tradeTag = tag.getList("TradeOffers", 10);
        for (int i = 0; i < tradeTag.size(); i++) {
            CompoundTag item = tradeTag.getCompound(i);
            tradeOffers.add(new NpcTradeOffer(item.getInt("OfferIndex"), item.getInt("InventorySlot"),
                    item.getString("CurrencyItem"), item.getInt("Price"), item.getString("ResultItem"),
                    item.getInt("ResultCount"), item.getInt("AvailableCount")));
        }
        // Map.copyOf below returns a map with unspecified iteration order, so the insertion order
        // kept here does not reach the record.
        Map<String, Integer> trustRequirements = new LinkedHashMap<>();
        CompoundTag trustRequirementTag = tag.getCompound("SpellLearningTrustRequirements");
        for (String key : trustRequirementTag.getAllKeys()) {
            trustRequirements.put(key, trustRequirementTag.getInt(key));
        }

        // Each list and map passed in is an unmodifiable copy, so the record cannot be changed
        // through them.
        return new NpcClientData(tag.getInt("EntityId"), tag.getBoolean("OpenMenu"), tag.getString("StatusKey"),
                tag.getString("Archetype"),
                tag.getString("Name"), tag.getString("Identity"), tag.getString("Personality"),
                tag.getString("Realm"), tag.getString("BodyType"), tag.getString("Gender"),
                tag.getInt("Age"), tag.getInt("Reputation"), tag.getInt("Qi"), tag.getInt("MaxQi"),
                tag.getInt("Thoughts"), tag.getInt("MaxThoughts"), tag.getLong("CultivationProgress"),
                tag.getFloat("Health"), tag.getFloat("MaxHealth"), tag.getFloat("Attack"),
                tag.getFloat("Armor"), strings(tag.getList("SpiritRoots", 8)), tag.getString("Method"),
                strings(tag.getList("Spells", 8)), strings(tag.getList("PlayerSpells", 8)),
                tag.getString("PlayerMethod"), strings(tag.getList("PlayerMethods", 8)),
                tag.getInt("Friendship"), tag.getInt("Trust"), tag.getInt("Affection"), tag.getInt("Hatred"),
                tag.getInt("PraiseChance"), tag.getInt("JokeChance"), tag.getBoolean("CanManageInventory"),
                tag.getBoolean("CanTeach"), Map.copyOf(trustRequirements),
                tag.getInt("MethodLearningTrustRequired"), tag.getString("CommandMode"), tag.getString("QuestId"),
                tag.getInt("QuestState"), tag.getString("QuestRequiredItem"), tag.getInt("QuestRequired"),
                tag.getInt("QuestProgress"), tag.getString("QuestRewardItem"), tag.getInt("QuestRewardCount"),
                tag.getBoolean("QuestRewardAvailable"), List.copyOf(tradeOffers),
                strings(tag.getList("Family", 8)), List.copyOf(slots));
    }

    /**
     * Returns this same instance when the status is already null or blank. Otherwise it returns a
     * copy with status "" that shares every other list and map.
     */
    public NpcClientData withoutStatus() {
        return statusKey == null || statusKey.isBlank() ? this : new NpcClientData(entityId, openMenu, "",
                archetype, name, identity, personality, realm, bodyType, gender, age, reputation, qi,
                maxQi, thoughts, maxThoughts, cultivationProgress, health, maxHealth, attack, armor,
                spiritRoots, method, spells, playerSpells, playerMethod, playerMethods, friendship, trust,
                affection, hatred, praiseChance, jokeChance, canManageInventory, canTeach,
                spellLearningTrustRequirements, methodLearningTrustRequired, commandMode, questId,
                questState, questRequiredItem, questRequired, questProgress, questRewardItem,
                questRewardCount, questRewardAvailable, tradeOffers, family, inventory);
    }

    /**
     * Expects a string list (type 8); each entry is read by index into an unmodifiable list.
     */
    private static List<String> strings(ListTag tag) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            values.add(tag.getString(i));
        }
        return List.copyOf(values);
    }

    public record NpcInventorySlot(int slot, String itemId, int count) {
        /**
         * Padding entries ("" with count 0) count as empty, as do null item ids and non-positive
         * counts.
         */
        public boolean empty() {
            return itemId == null || itemId.isBlank() || count <= 0;
        }
    }

    /**
     * Fields mirror the OfferIndex, InventorySlot, CurrencyItem, Price, ResultItem, ResultCount
     * and AvailableCount keys read in from.
     */
    public record NpcTradeOffer(int offerIndex, int inventorySlot, String currencyItemId, int price,
                                String resultItemId, int resultCount, int availableCount) {
    }
}
