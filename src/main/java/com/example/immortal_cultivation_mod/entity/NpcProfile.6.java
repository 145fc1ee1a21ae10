package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcProfile {
    private static final Map<String, List<QuestDef>> IDENTITY_QUESTS = createIdentityQuests();

    private record NpcTradePrice(String currencyItemId, int price) {
    }

    public record TradeOffer(
            int inventorySlot,
            String currencyItemId,
            int price,
            String resultItemId,
            int resultCount,
            int availableCount
    ) {
    }

    private enum SocialAction {
        PRAISE(65),
        JOKE(55),
        INSULT(60),
        THREATEN(45);

        private final int baseChance;

        SocialAction(int baseChance) {
            this.baseChance = baseChance;
        }

        private int baseChance() {
            return baseChance;
        }
    }

    private record RelationshipBaseline(
            int friendship,
            int trust,
            int affection,
            int hatred,
            boolean custom
    ) {
        private static final RelationshipBaseline NORMAL = new RelationshipBaseline(0, 0, 0, 0, false);
    }


    private record QuestDef(String id, String requiredItemId, int requiredCount, String rewardItemId, int rewardCount) {
    }

    public static boolean shouldAttackPlayer(PathfinderMob mob, ServerPlayer player) {
            CompoundTag relation = relationship(mob, player);
            // Operator precedence splits this into four alternatives: the living-corpse check only
            // applies to non-fanren NPCs and only when the player is unmasked, while high hatred,
            // a permanent-enemy flag or an unexpired retaliation window each trigger an attack on
            // their own, regardless of archetype or disguise.
            return !"fanren".equals(archetypeOf(mob))
                && CultivationAccessoryItem.isLivingCorpse(player)
                && !DisguiseMaskItem.isWearing(player)
                || relation.getInt("Hatred") >= 100
                || relation.getBoolean("PermanentEnemy")
                || relation.getLong("RetaliateUntil") > mob.level().getGameTime();
            }

    public static void rememberPlayer(PathfinderMob mob, Player player) {
            ensure(mob, archetypeOf(mob));
            CompoundTag profile = profile(mob);
            CompoundTag knownPlayers = profile.getCompound("KnownPlayers");
            String key = player.getUUID().toString();
            CompoundTag memory = knownPlayers.getCompound(key);
            boolean firstMeeting = !memory.contains("MeetCount");
            memory.putString("Name", player.getName().getString());
            memory.putLong("LastMetGameTime", mob.level().getGameTime());
            // MeetCount starts at 1 on the first meeting because a missing int reads as 0, and its
            // absence is what marks a first meeting above.
            memory.putInt("MeetCount", memory.getInt("MeetCount") + 1);
            knownPlayers.put(key, memory);
            profile.put("KnownPlayers", knownPlayers);
            CompoundTag relation = relationship(mob, player);
            // The first-meeting trust of 1 only replaces a plain baseline; an identity-specific
            // baseline keeps its own trust value.
            if (firstMeeting && !relation.getBoolean("IdentityRelationshipBaseline")) {
            relation.putInt("Trust", 1);
            }
            saveRelationship(mob, player, relation);
            }

    private static CompoundTag relationship(PathfinderMob mob, Player player) {
        CompoundTag relationships = profile(mob).getCompound("Relationships");
        String key = player.getUUID().toString();
        CompoundTag relation = relationships.getCompound(key);
        // Relationship tags are created lazily on first lookup, seeded from the NPC and player
        // identities; the player's identity is ensured here, so the first lookup may assign one.
        if (!relation.contains("Initialized")) {
        RelationshipBaseline baseline = initialRelationship(
                normalizeIdentity(profile(mob).getString("Identity")),
                IdentityItems.ensurePlayerIdentity(player)
        );
        relation.putBoolean("Initialized", true);
        relation.putInt("Friendship", baseline.friendship());
        relation.putInt("Trust", baseline.trust());
        relation.putInt("Affection", baseline.affection());
        relation.putInt("Hatred", baseline.hatred());
        relation.putBoolean("IdentityRelationshipBaseline", baseline.custom());
        relation.putInt("Fear", 0);
        relation.putInt("Grudge", 0);
        relation.putInt("QuestState", 0);
        }
        return relation;
    }

    /**
     * Checks run in priority order: an evil cultivator on either side wins first, then the
     * player's identity (royal, clan heir, demonic), and only then the NPC's identity. For example
     * a royal player meeting a wanted NPC gets trust 5, affection 10, hatred -5, not the wanted
     * baseline.
     */
    private static RelationshipBaseline initialRelationship(String npcIdentity, String playerIdentity) {
        String npc = normalizeIdentity(npcIdentity);
        String player = normalizeIdentity(playerIdentity);
        if ("evil_cultivator".equals(npc) || "evil_cultivator".equals(player)) {
        return new RelationshipBaseline(0, -10, -10, 50, true);
        }
        if ("royal".equals(player)) {
        return "royal".equals(npc)
                ? RelationshipBaseline.NORMAL
                : new RelationshipBaseline(0, 5, 10, -5, true);
        }
        if ("clan_heir".equals(player)) {
        if ("clan_heir".equals(npc)) {
            return RelationshipBaseline.NORMAL;
        }
        if ("royal".equals(npc)) {
            return new RelationshipBaseline(0, 0, -5, 5, true);
        }
        return new RelationshipBaseline(0, 3, 5, -3, true);
        }
        if ("demonic_cultivator".equals(player)) {
        return new RelationshipBaseline(0, -10, -10, 50, true);
        }
        return switch (npc) {
        case "royal" -> "royal".equals(player)
                ? RelationshipBaseline.NORMAL
                : new RelationshipBaseline(0, -5, -10, 5, true);
        case "clan_heir" -> "clan_heir".equals(player)
                ? RelationshipBaseline.NORMAL
                : "royal".equals(player)
                ? new RelationshipBaseline(0, 0, 5, -5, true)
                : new RelationshipBaseline(0, -5, -10, 5, true);
        // A wanted NPC is hostile to everyone, slightly less to another wanted player: hatred 50
        // instead of 100, and a hatred of 100 alone makes shouldAttackPlayer true.
        case "wanted" -> "wanted".equals(player)
                ? new RelationshipBaseline(0, -30, -10, 50, true)
                : new RelationshipBaseline(0, -50, -10, 100, true);
        case "demonic_cultivator" -> new RelationshipBaseline(0, -10, -10, 50, true);
        default -> RelationshipBaseline.NORMAL;
        };
    }

    /**
     * The relationship tag is written back into the profile explicitly, so callers must call this
     * after editing a tag returned by relationship, or the change may not persist.
     */
    private static void saveRelationship(PathfinderMob mob, Player player, CompoundTag relation) {
            CompoundTag relationships = profile(mob).getCompound("Relationships");
            relationships.put(player.getUUID().toString(), relation);
            profile(mob).put("Relationships", relationships);
            }

    private static void changeRelationship(
            PathfinderMob mob,
            Player player,
            int friendship,
            int trust,
            int affection,
            int hatred
    ) {
            CompoundTag relation = relationship(mob, player);
            applyRelationshipDelta(relation, friendship, trust, affection, hatred);
            saveRelationship(mob, player, relation);
            }

    /**
     * Each stat is clamped independently to the range -100 to 100 after adding its delta, so a
     * delta of +30 on a value of 90 stores 100.
     */
    private static void applyRelationshipDelta(
            CompoundTag relation,
            int friendship,
            int trust,
            int affection,
            int hatred
    ) {
            relation.putInt("Friendship", clampRelation(relation.getInt("Friendship") + friendship));
            relation.putInt("Trust", clampRelation(relation.getInt("Trust") + trust));
            relation.putInt("Affection", clampRelation(relation.getInt("Affection") + affection));
            relation.putInt("Hatred", clampRelation(relation.getInt("Hatred") + hatred));
            }

    private static int clampRelation(int value) {
            return Mth.clamp(value, -100, 100);
            }

    public static void sendProfile(PathfinderMob mob, ServerPlayer player, boolean openMenu, String statusKey) {
            sendProfile(mob, player, openMenu, statusKey, false);
            }

    public static void openDebugRelationship(PathfinderMob mob, ServerPlayer player) {
            if (!player.hasPermissions(2) || mob.distanceToSqr(player) > 16.0D * 16.0D) {
            return;
            }
            sendProfile(mob, player, false, "", true);
            }


    /**
     * Only an operator with permission level 2, within 16 blocks and holding the debug stat editor
     * in either hand can edit stats; any other stat name is ignored.
     */
    private static void adjustDebugRelationship(PathfinderMob mob, ServerPlayer player, String stat, int delta) {
            if (!player.hasPermissions(2)
                || mob.distanceToSqr(player) > 16.0D * 16.0D
                || (!player.getMainHandItem().is(ModItems.DEBUG_STAT_EDITOR.get())
                && !player.getOffhandItem().is(ModItems.DEBUG_STAT_EDITOR.get()))) {
            return;
            }
            String key = switch (stat) {
            case "FRIENDSHIP" -> "Friendship";
            case "TRUST" -> "Trust";
            case "AFFECTION" -> "Affection";
            case "HATRED" -> "Hatred";
            default -> "";
            };
            if (key.isEmpty()) {
            return;
            }
            CompoundTag relation = relationship(mob, player);
            // The delta is clamped before it is added, so an extreme delta cannot overflow the int
            // sum before the final clamp.
            relation.putInt(key, clampRelation(relation.getInt(key) + Mth.clamp(delta, -100, 100)));
            saveRelationship(mob, player, relation);
            sendProfile(mob, player, false, "", true);
            }

    /**
     * The menu payload is rebuilt from scratch on every send, so the client always receives a full
     * snapshot rather than partial updates.
     */
    private static void sendProfile(
            PathfinderMob mob,
            ServerPlayer player,
            boolean openMenu,
            String statusKey,
            boolean debugRelationship
    ) {
            ensure(mob, archetypeOf(mob));
            CompoundTag profile = profile(mob);
            CompoundTag relation = relationship(mob, player);
            QuestDef quest = quest(mob);
            // A quest in progress is tied to the quest id recorded when it started; if the NPC's
            // funded quest has changed since, the player's state is reset so progress never counts
            // toward a different quest.
            if (relation.getInt("QuestState") != 0 && !quest.id().equals(relation.getString("QuestId"))) {
            relation.putInt("QuestState", 0);
            relation.remove("QuestId");
            saveRelationship(mob, player, relation);
            }
            ModAttachments.CultivationData playerData = ModAttachments.getData(player);
            CompoundTag data = new CompoundTag();
            data.putInt("EntityId", mob.getId());
            data.putBoolean("OpenMenu", openMenu);
            data.putBoolean("DebugRelationship", debugRelationship);
            data.putString("StatusKey", statusKey == null ? "" : statusKey);
            data.putString("Archetype", archetypeOf(mob));
            data.putString("Name", name(mob, archetypeOf(mob)));
            data.putString("Identity", profile.getString("Identity"));
            data.putString("Personality", profile.getString("Personality"));
            data.putString("Realm", profile.getString("Realm"));
            data.putString("BodyType", profile.getString("BodyType"));
            data.putString("Gender", profile.getString("Gender"));
            data.putInt("Age", profile.getInt("Age"));
            data.putInt("Reputation", profile.getInt("Reputation"));
            data.putInt("Qi", profile.getInt("Qi"));
            data.putInt("MaxQi", profile.getInt("MaxQi"));
            data.putInt("Thoughts", profile.getInt("Thoughts"));
            // Thoughts are always reported against a fixed maximum of 100.
            data.putInt("MaxThoughts", 100);
            data.putLong("CultivationProgress", profile.getLong("CultivationProgress"));
            data.putFloat("Health", mob.getHealth());
            data.putFloat("MaxHealth", mob.getMaxHealth());
            data.putFloat("Attack", (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
            data.putFloat("Armor", (float) mob.getAttributeValue(Attributes.ARMOR));
            data.put("SpiritRoots", profile.getList("SpiritRoots", 8).copy());
            data.putString("Method", profile.getString("Method"));
            data.put("Spells", profile.getList("Spells", 8).copy());
            data.put("PlayerSpells", stringList(playerData.knownSpells()));
            data.putString("PlayerMethod", playerData.activeCultivationMethod());
            data.put("PlayerMethods", stringList(learnedMethodIds(playerData)));
            data.putInt("Friendship", relation.getInt("Friendship"));
            data.putInt("Trust", relation.getInt("Trust"));
            data.putInt("Affection", relation.getInt("Affection"));
            data.putInt("Hatred", relation.getInt("Hatred"));
            // Success chances are only computed for operators; everyone else receives -1, which
            // the client can treat as hidden.
            boolean canUseDebugEye = player.hasPermissions(2);
            data.putInt("PraiseChance", canUseDebugEye ? socialSuccessChance(mob, player, SocialAction.PRAISE) : -1);
            data.putInt("JokeChance", canUseDebugEye ? socialSuccessChance(mob, player, SocialAction.JOKE) : -1);
            // Inventory management needs trust of at least 50 and hatred below 50.
            data.putBoolean("CanManageInventory", relation.getInt("Trust") >= 50 && relation.getInt("Hatred") < 50);
            int methodLearningTrust = methodLearningTrustRequired(mob);
            List<String> npcSpells = spellIds(mob, archetypeOf(mob));
            CompoundTag spellTrustRequirements = new CompoundTag();
            for (String spellId : npcSpells) {
            spellTrustRequirements.putInt(spellId, spellLearningTrustRequired(mob, spellId));
            }
            data.put("SpellLearningTrustRequirements", spellTrustRequirements);
            data.putInt("MethodLearningTrustRequired", methodLearningTrust);
            // Teaching is possible when trust meets the method requirement or the requirement of
            // any single spell the NPC knows.
            data.putBoolean("CanTeach", relation.getInt("Trust") >= methodLearningTrust
                || npcSpells.stream().anyMatch(spellId -> relation.getInt("Trust") >= spellLearningTrustRequired(mob, spellId)));
            data.putString("CommandMode", commandMode(profile, player));
            data.putString("QuestId", quest.id());
            data.putInt("QuestState", relation.getInt("QuestState"));
            data.putString("QuestRequiredItem", quest.requiredItemId());
            data.putInt("QuestRequired", quest.requiredCount());
            // Progress is capped at the required count so extra items in the player's inventory
            // never show more than 100%.
            data.putInt("QuestProgress", Math.min(quest.requiredCount(), countItem(player, item(quest.requiredItemId()))));
            data.putString("QuestRewardItem", quest.rewardItemId());
            data.putInt("QuestRewardCount", quest.rewardCount());
            data.putBoolean("QuestRewardAvailable", countInventoryItem(inventory(mob), item(quest.rewardItemId())) >= quest.rewardCount());
            data.put("Family", profile.getList("Family", 8).copy());
            ListTag inventoryData = new ListTag();
            List<ItemStack> inventory = inventory(mob);
            // Empty slots are still sent with only their index so the client keeps slot positions
            // aligned with the NPC inventory.
            for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            CompoundTag slot = new CompoundTag();
            slot.putInt("Slot", i);
            if (!stack.isEmpty()) {
                slot.putString("Item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                slot.putInt("Count", stack.getCount());
            }
            inventoryData.add(slot);
            }
            data.put("Inventory", inventoryData);
            ListTag tradeData = new ListTag();
            List<TradeOffer> offers = tradeOffers(mob, player);
            for (int i = 0; i < offers.size(); i++) {
            TradeOffer offer = offers.get(i);
            CompoundTag encoded = new CompoundTag();
            // OfferIndex is the position in this list, while InventorySlot is the NPC inventory
            // slot, so the two differ when earlier slots are skipped.
            encoded.putInt("OfferIndex", i);
            encoded.putInt("InventorySlot", offer.inventorySlot());
            encoded.putString("CurrencyItem", offer.currencyItemId());
            encoded.putInt("Price", offer.price());
            encoded.putString("ResultItem", offer.resultItemId());
            encoded.putInt("ResultCount", offer.resultCount());
            encoded.putInt("AvailableCount", offer.availableCount());
            tradeData.add(encoded);
            }
            data.put("TradeOffers", tradeData);
            PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundNpcProfilePayload(data));
            }

    /**
     * Staying takes precedence over following when both refer to this player.
     */
    private static String commandMode(CompoundTag profile, Player player) {
            if (profile.getBoolean("StayHere") && profile.hasUUID("CommandOwner")
                && profile.getUUID("CommandOwner").equals(player.getUUID())) {
            return "staying";
            }
            if (profile.hasUUID("FollowingPlayer") && profile.getUUID("FollowingPlayer").equals(player.getUUID())) {
            return "following";
            }
            return "none";
            }

    /**
     * This overload passes Integer.MAX_VALUE as trust, so high-trust items are always listed
     * regardless of any player's relationship.
     */
    public static List<TradeOffer> tradeOffers(PathfinderMob mob) {
        return tradeOffers(mob, Integer.MAX_VALUE);
    }

    private static List<TradeOffer> tradeOffers(PathfinderMob mob, ServerPlayer player) {
return tradeOffers(mob, relationshipValue(mob, player, "Trust"));
}

/**
 * One offer is made per non-empty slot, selling a single item per trade; currency items,
 * identity-protected items, and high-trust items when trust is below 50 are skipped. The returned
 * list cannot be modified.
 */
private static List<TradeOffer> tradeOffers(PathfinderMob mob, int trust) {
            List<ItemStack> inventory = inventory(mob);
            List<TradeOffer> offers = new ArrayList<>();
            for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.get(slot);
            if (stack.isEmpty() || isCurrencyItem(stack.getItem()) || isIdentityProtectedTradeItem(mob, stack)
                || requiresHighTrustTrade(stack) && trust < 50) {
                continue;
            }
            String resultId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        NpcTradePrice tradePrice = tradePriceFor(mob, stack);
                    offers.add(new TradeOffer(
                    slot,
                        tradePrice.currencyItemId(),
                        tradePrice.price(),
                    resultId,
                    1,
                    stack.getCount()
                    ));
            }
            return List.copyOf(offers);
            }

    private static boolean requiresHighTrustTrade(ItemStack stack) {
    return stack.is(ModItems.ZHENHUN_BELL_YUJIAN.get())
        || stack.is(ModItems.YINHUN_GONG_YUJIAN.get())
        || stack.is(ModItems.FOG_REVEALING_MIRROR_YUJIAN.get())
        || stack.is(ModItems.YINYANG_COMPASS_YUJIAN.get())
        || stack.is(ModItems.YUANHUN_BOTTLE_YUJIAN.get());
    }

    /**
     * Each identity keeps the items tied to that identity out of trade; unknown identities protect
     * nothing.
     */
    private static boolean isIdentityProtectedTradeItem(PathfinderMob mob, ItemStack stack) {
            String identity = normalizeIdentity(profile(mob).getString("Identity"));
            return switch (identity) {
            case "body_cultivator" -> stack.is(ModItems.BODY_TEMPERING_PILL.get()) || stack.is(ModItems.HEAVY_IRON_BRACER.get());
            case "wanted" -> stack.is(ModItems.DISGUISE_MASK.get());
            case "sword_cultivator" -> stack.is(ModItems.FLYING_SWORD.get()) || stack.is(ModItems.SWORD_CASE.get());
            case "saber_cultivator" -> stack.is(ModItems.DAO.get());
            case "demonic_cultivator" -> isCultivationMethod(stack);
            case "artifact_cultivator" -> stack.is(ModBlocks.CU_TIE_XIAODING.get().asItem()) || stack.is(ModBlocks.QINGTONG_YINHUO_DING.get().asItem());
            case "corpse_cultivator" -> stack.is(ModItems.COFFIN.get())
                || stack.is(ModItems.CORPSE_REFINING_SECRET.get())
                || stack.is(ModItems.ZHENHUN_BELL.get())
                || stack.is(ModItems.YINHUN_GONG.get());
            case "royal" -> stack.is(ModItems.ROYAL_TOKEN.get())
                || stack.is(ModItems.PROTECTIVE_JADE_PENDANT.get())
                || isCultivationMethod(stack);
            case "clan_heir" -> stack.is(ModItems.FAMILY_TOKEN.get());
            default -> false;
            };
}

/**
 * A cultivation method is recognised only by belonging to this mod's namespace and having an id
 * ending in _method.
 */
private static boolean isCultivationMethod(ItemStack stack) {
ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
    return key != null && "immortal_cultivation_mod".equals(key.getNamespace())
        && key.getPath().endsWith("_method");
}

private static QuestDef quest(PathfinderMob mob) {
        // Picks one of the quests the NPC can pay for, seeded by its UUID and identity.
            List<QuestDef> quests = questPool(mob);
        List<ItemStack> inventory = inventory(mob);
        List<QuestDef> fundedQuests = quests.stream()
            .filter(quest -> countInventoryItem(inventory, item(quest.rewardItemId())) >= quest.rewardCount())
            .toList();
        // When the NPC cannot fund any reward, the first quest in the pool is still shown; the
        // client learns this through QuestRewardAvailable being false rather than through a
        // missing quest.
        if (fundedQuests.isEmpty()) {
        return quests.getFirst();
        }
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        // The seed mixes the UUID hash with the identity so the same NPC keeps picking the same
        // quest while its stock and identity stay the same, and floorMod keeps the index
        // non-negative even when the XOR result is negative.
        int seed = Integer.rotateLeft(mob.getUUID().hashCode(), 13) ^ identity.hashCode();
        return fundedQuests.get(Math.floorMod(seed, fundedQuests.size()));
            }

/**
 * Fanren always use the single village supplies quest; sword and saber cultivators get weapon-care
 * quests; any identity without its own pool falls back to the wandering cultivator pool.
 */
private static List<QuestDef> questPool(PathfinderMob mob) {
if ("fanren".equals(archetypeOf(mob))) {
    return List.of(new QuestDef(
        "fanren_village_supplies",
        "minecraft:wheat",
        12,
        "immortal_cultivation_mod:copper_coin",
        6
    ));
}
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        if ("sword_cultivator".equals(identity) || "saber_cultivator".equals(identity)) {
        return weaponCareQuestPool(mob, identity);
        }
        return IDENTITY_QUESTS.getOrDefault(identity, IDENTITY_QUESTS.get("wandering_cultivator"));
            }


}
