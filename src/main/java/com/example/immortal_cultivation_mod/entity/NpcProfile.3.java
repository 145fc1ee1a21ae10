package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.system.SystemShopPrices;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers that keep per-NPC state (interaction lock, spar, bonds, dialogue history,
 * inventory) in the profile CompoundTag, so that state lives in the tag's keys and not in fields.
 */
public final class NpcProfile {
/**
 * Social actions with a base success chance, read as a percentage, that performSocialAction starts
 * from.
 */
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

    /**
     * Takes the conversation lock for this player. Another player's lock blocks until its timeout
     * passes, and the same player may always re-enter. Returns false only when someone else holds
     * a live lock.
     */
    private static boolean beginInteraction(PathfinderMob mob, ServerPlayer player) {
        CompoundTag tag = profile(mob);
        // The comparison is inclusive, so the lock still holds on the exact timeout tick and frees
        // on the tick after.
        if (tag.hasUUID("InteractingPlayer") && !tag.getUUID("InteractingPlayer").equals(player.getUUID())
                && mob.level().getGameTime() <= tag.getLong("InteractionTimeout")) {
            return false;
        }
        tag.putUUID("InteractingPlayer", player.getUUID());
        // 120 ticks is about six seconds at 20 ticks per second. handleAction renews it on every
        // message, HEARTBEAT included, so an open screen keeps the lock and an abandoned one
        // lapses.
        tag.putLong("InteractionTimeout", mob.level().getGameTime() + 120L);
        // Save the mob's own NoAi flag only on the first lock. On a re-entry or takeover NoAi is
        // already forced true, and saving it again would lose the real value that
        // releaseInteraction puts back.
        if (!tag.getBoolean("InteractionForcedNoAi")) {
            tag.putBoolean("InteractionPreviousNoAi", mob.isNoAi());
            tag.putBoolean("InteractionForcedNoAi", true);
        }
        mob.getNavigation().stop();
        mob.setTarget(null);
        mob.setNoAi(true);
        Vec3 movement = mob.getDeltaMovement();
        // Stop sideways drift but keep vertical speed, so a mob in the air still falls while it is
        // frozen.
        mob.setDeltaMovement(0.0D, movement.y, 0.0D);
        return true;
    }

    public static boolean isInteracting(PathfinderMob mob) {
        return profile(mob).hasUUID("InteractingPlayer");
    }

    /**
     * Entry point for actions sent by the client. index is the action's argument (a list slot or a
     * spell number) and is ignored by actions that take none.
     */
    public static void handleAction(PathfinderMob mob, ServerPlayer player, String action, int index) {
        ensure(mob, archetypeOf(mob));
        // Debug edits bypass the interaction lock and distance checks. They need only the debug
        // editor in either hand.
        if (action.startsWith("DEBUG_RELATION_")) {
            if (holdsDebugEditor(player)) {
                adjustDebugRelationship(mob, player, action.substring("DEBUG_RELATION_".length()), index);
            }
            return;
        }
        if (!isInteractionOwner(mob, player)) {
            return;
        }
        // 256 is a squared distance, so the limit is 16 blocks. A player who walks off loses the
        // lock.
        if (mob.distanceToSqr(player) > 256.0D) {
            releaseInteraction(mob);
            return;
        }
        CompoundTag tag = profile(mob);
        tag.putLong("InteractionTimeout", mob.level().getGameTime() + 120L);
        if ("HEARTBEAT".equals(action)) {
            return;
        }
        if ("END".equals(action)) {
            releaseInteraction(mob);
            return;
        }
        String status = switch (action) {
            case "TALK_GREET" -> talk(mob, player, "greet");
            case "TALK_REALM" -> talk(mob, player, "realm");
            case "TALK_WORLD" -> talk(mob, player, "world");
            case "INTERACT_GIFT" -> giveGift(mob, player);
            case "INTERACT_PRAISE" -> performSocialAction(mob, player, SocialAction.PRAISE);
            case "INTERACT_JOKE" -> performSocialAction(mob, player, SocialAction.JOKE);
            case "INTERACT_INSULT" -> performSocialAction(mob, player, SocialAction.INSULT);
            case "INTERACT_THREATEN" -> performSocialAction(mob, player, SocialAction.THREATEN);
            case "INTERACT_SPAR" -> requestSpar(mob, player);
            case "INTERACT_INVITE_SECT" -> inviteToSect(mob, player);
            case "INTERACT_MASTER" -> formMasterDiscipleBond(mob, player, true);
            case "INTERACT_DISCIPLE" -> formMasterDiscipleBond(mob, player, false);
            case "INTERACT_DAO_COMPANION" -> formDaoCompanionBond(mob, player);
            case "TRADE_EXCHANGE" -> exchangeTrade(mob, player, index);
            case "QUEST_ACCEPT" -> acceptQuest(mob, player);
            case "QUEST_COMPLETE" -> completeQuest(mob, player);
            case "TOGGLE_FOLLOW" -> toggleFollow(mob, player);
            case "STAY" -> stayHere(mob, player);
            case "MOVE_FREELY" -> moveFreely(mob, player);
            case "SET_HOME" -> setHome(mob, player);
            case "GO_HOME" -> goHome(mob, player);
            case "LEARN_SPELL" -> learnSpell(mob, player, index);
            case "LEARN_METHOD" -> learnMethod(mob, player);
            case "TEACH_NPC_SPELL" -> teachNpcSpell(mob, player, index);
            case "TEACH_NPC_METHOD" -> teachNpcMethod(mob, player, index);
            case "INVENTORY_DEPOSIT" -> depositHeldItem(mob, player);
            case "INVENTORY_WITHDRAW" -> withdrawInventoryItem(mob, player, index);
            default -> "";
        };
        if (action.startsWith("TALK_") && !status.isBlank()) {
            DaoGuidanceSystem.record(player, "talk_npc");
        } else if ("TRADE_EXCHANGE".equals(action) && "npc.status.trade_complete".equals(status)) {
            DaoGuidanceSystem.record(player, "trade_npc");
        } else if ("QUEST_ACCEPT".equals(action) && "npc.status.quest_accepted".equals(status)) {
            DaoGuidanceSystem.record(player, "accept_quest");
        }
        // Read and clear these one-shot flags before sendProfile, so they never carry into a later
        // action.
        boolean retaliate = tag.getBoolean("SocialRetaliation");
        tag.remove("SocialRetaliation");
        boolean startSpar = tag.getBoolean("StartSpar");
        tag.remove("StartSpar");
        sendProfile(mob, player, false, status);
        // The spar starts only after the reply is sent and the lock is freed, because beginSpar
        // turns AI back on and releaseInteraction would otherwise put the frozen NoAi state back
        // over it.
        if (startSpar) {
            releaseInteraction(mob);
            beginSpar(mob, player);
        } else if (retaliate) {
            releaseInteraction(mob);
            mob.setTarget(player);
        }
    }

    /**
     * Only sets a flag here. The actual start happens in handleAction after the status reply. A
     * spar is refused if either side is already in one.
     */
    private static String requestSpar(PathfinderMob mob, ServerPlayer player) {
        if (!isSparring(mob) && sparPartner(player) == null) {
            profile(mob).putBoolean("StartSpar", true);
            return "npc.status.spar_started";
        }
        return "npc.status.spar_busy";
    }

    private static void beginSpar(PathfinderMob mob, ServerPlayer player) {
        CompoundTag tag = profile(mob);
        tag.putUUID("SparPlayer", player.getUUID());
        // 60 ticks is a three-second countdown, which matches the initial second value of 3.
        tag.putLong("SparCountdownEnd", mob.level().getGameTime() + 60L);
        tag.putInt("SparCountdownSecond", 3);
        player.getPersistentData().putUUID("ImmortalCultivationSparNpc", mob.getUUID());
        mob.setNoAi(false);
        mob.setTarget(null);
        mob.getNavigation().stop();
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_countdown", 3), true);
    }

    public static boolean isSparring(PathfinderMob mob) {
        return profile(mob).hasUUID("SparPlayer");
    }

    /**
     * Works from either side of the pair. It finds the NPC as the entity itself or as its spar
     * partner.
     */
    public static boolean isSparCountdown(LivingEntity entity) {
        LivingEntity partner = sparPartner(entity);
        PathfinderMob mob = entity instanceof PathfinderMob pathfinder && entity instanceof CultivationNpc ? pathfinder
                : partner instanceof PathfinderMob partnerMob && partner instanceof CultivationNpc ? partnerMob : null;
        return mob != null && profile(mob).getLong("SparCountdownEnd") > mob.level().getGameTime();
    }

    public static boolean handleDebugEditorInteraction(PathfinderMob mob, Player player, InteractionHand hand) {
        if (player.isShiftKeyDown() && player.getItemInHand(hand).is(ModItems.DEBUG_STAT_EDITOR.get())) {
            if (!player.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
                openDebugRelationship(mob, serverPlayer);
            }
            return true;
        }
        return false;
    }

    private static boolean holdsDebugEditor(Player player) {
        return player.getMainHandItem().is(ModItems.DEBUG_STAT_EDITOR.get())
                || player.getOffhandItem().is(ModItems.DEBUG_STAT_EDITOR.get());
    }

    /**
     * The link is kept on both sides: the NPC profile stores the player, and the player's
     * persistent data stores the NPC. The result is null on the client side or when the partner is
     * not loaded in this level.
     */
    public static LivingEntity sparPartner(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID partnerId = null;
        if (entity instanceof ServerPlayer player && player.getPersistentData().hasUUID("ImmortalCultivationSparNpc")) {
            partnerId = player.getPersistentData().getUUID("ImmortalCultivationSparNpc");
        } else if (entity instanceof PathfinderMob mob && mob instanceof CultivationNpc && profile(mob).hasUUID("SparPlayer")) {
            partnerId = profile(mob).getUUID("SparPlayer");
        }
        if (partnerId == null) {
            return null;
        }
        Entity partner = level.getEntity(partnerId);
        return partner instanceof LivingEntity living ? living : null;
    }

    public static boolean isSparPair(LivingEntity first, LivingEntity second) {
        LivingEntity partner = sparPartner(first);
        return partner != null && partner.getUUID().equals(second.getUUID());
    }

    /**
     * The weapon-care reward goes out only when the NPC is the one defeated and the player is the
     * winner. The spar ends either way.
     */
    public static void finishSpar(LivingEntity defeated, LivingEntity winner) {
        LivingEntity partner = sparPartner(defeated);
        ServerPlayer player = defeated instanceof ServerPlayer serverPlayer ? serverPlayer
                : partner instanceof ServerPlayer partnerPlayer ? partnerPlayer : null;
        PathfinderMob mob = defeated instanceof PathfinderMob pathfinder && defeated instanceof CultivationNpc ? pathfinder
                : partner instanceof PathfinderMob partnerMob && partner instanceof CultivationNpc ? partnerMob : null;
        if (player != null && mob != null && defeated.getUUID().equals(mob.getUUID())
                && winner != null && winner.getUUID().equals(player.getUUID())) {
            rewardWeaponCareSparVictory(mob, player);
        }
        endSpar(defeated);
    }

    private static void rewardWeaponCareSparVictory(PathfinderMob mob, ServerPlayer player) {
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        String baseRewardId;
        if ("sword_cultivator".equals(identity)) {
            // Minecraft days are 24000 ticks. The sword reward choice stays fixed for a given NPC,
            // player and day.
            long day = mob.level().getGameTime() / 24000L;
            int choice = Math.floorMod(mob.getUUID().hashCode() ^ player.getUUID().hashCode() ^ Long.hashCode(day), 3);
            // Choice 0 of 3 gives yangjian_stone and choices 1 and 2 give sword_grindstone, so the
            // odds are roughly one in three and two in three.
            baseRewardId = choice == 0 ? "yangjian_stone" : "sword_grindstone";
        } else if ("saber_cultivator".equals(identity)) {
            baseRewardId = "saber_grindstone";
        } else {
            return;
        }
        CompoundTag relation = relationship(mob, player);
        // Day is stored plus one so that the tag's default of 0 never matches day 0, and the first
        // reward is not blocked by mistake.
        long rewardDay = mob.level().getGameTime() / 24000L + 1L;
        if (relation.getLong("WeaponCareSparRewardDay") == rewardDay) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_weapon_care_reward_cooldown"), false);
            return;
        }
        int tier = weaponCareTier(mob);
        ItemStack reward = new ItemStack(item(tieredItemId(baseRewardId, tier)));
        // An unknown tiered id gives an empty stack. In that case the reward is skipped before the
        // cooldown is recorded.
        if (reward.isEmpty() || reward.is(Items.AIR)) {
            return;
        }
        Component rewardName = reward.getHoverName();
        giveToPlayer(player, reward);
        relation.putLong("WeaponCareSparRewardDay", rewardDay);
        saveRelationship(mob, player, relation);
        changeRelationship(mob, player, 2, 2, 1, 0);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_weapon_care_reward", rewardName), false);
    }

    /**
     * Clears both sides of the spar link and fully heals both participants, whichever side the
     * call starts from.
     */
    public static void endSpar(LivingEntity participant) {
        LivingEntity partner = sparPartner(participant);
        ServerPlayer player = participant instanceof ServerPlayer serverPlayer ? serverPlayer
                : partner instanceof ServerPlayer partnerPlayer ? partnerPlayer : null;
        PathfinderMob mob = participant instanceof PathfinderMob pathfinder && participant instanceof CultivationNpc ? pathfinder
                : partner instanceof PathfinderMob partnerMob && partner instanceof CultivationNpc ? partnerMob : null;
        if (player != null) {
            player.getPersistentData().remove("ImmortalCultivationSparNpc");
            player.setHealth(player.getMaxHealth());
        }
        if (mob != null) {
            profile(mob).remove("SparPlayer");
            profile(mob).remove("SparCountdownEnd");
            profile(mob).remove("SparCountdownSecond");
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.setHealth(mob.getMaxHealth());
        }
        if (player != null && mob != null) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_ended", mob.getName()), false);
        }
    }

    public static void defendDaoCompanion(ServerPlayer player, LivingEntity attacker) {
        // No defence while the player is sparring, so the companion does not join a friendly
        // fight.
        if (!(player.level() instanceof ServerLevel level) || sparPartner(player) != null) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(48.0D);
        for (PathfinderMob mob : level.getEntitiesOfClass(PathfinderMob.class, area,
                candidate -> candidate instanceof CultivationNpc && candidate.isAlive())) {
            CompoundTag npcProfile = profile(mob);
            if (!npcProfile.hasUUID("DaoCompanionPlayer")
                    || !npcProfile.getUUID("DaoCompanionPlayer").equals(player.getUUID())) {
                continue;
            }
            // A companion that is itself the attacker is not turned on itself.
            if (mob == attacker) {
                continue;
            }
            // Release first so NoAi is restored, then force AI on anyway so the companion can
            // fight even if it was NoAi before.
            if (isInteracting(mob)) {
                releaseInteraction(mob);
            }
            mob.setNoAi(false);
            mob.setTarget(attacker);
            mob.getNavigation().stop();
        }
    }

    private static String inviteToSect(PathfinderMob mob, ServerPlayer player) {
        // Requires trust of at least 50. Re-inviting an NPC already in this player's sect succeeds
        // again.
        if (relationshipValue(mob, player, "Trust") < 50) {
            return "npc.status.sect_trust_required";
        }
        CompoundTag npcProfile = profile(mob);
        if (npcProfile.hasUUID("SectLeader") && !npcProfile.getUUID("SectLeader").equals(player.getUUID())) {
            return "npc.status.sect_already_joined";
        }
        npcProfile.putUUID("SectLeader", player.getUUID());
        CompoundTag relation = relationship(mob, player);
        relation.putBoolean("SectMember", true);
        saveRelationship(mob, player, relation);
        return "npc.status.sect_joined";
    }

    /**
     * Requires trust of at least 75. Forming one role clears the opposite role's profile key, so
     * the NPC holds only one of master or disciple toward players at a time.
     */
    private static String formMasterDiscipleBond(PathfinderMob mob, ServerPlayer player, boolean npcIsMaster) {
        if (relationshipValue(mob, player, "Trust") < 75) {
            return "npc.status.master_trust_required";
        }
        CompoundTag relation = relationship(mob, player);
        relation.putBoolean("NpcIsMaster", npcIsMaster);
        relation.putBoolean("NpcIsDisciple", !npcIsMaster);
        saveRelationship(mob, player, relation);
        CompoundTag npcProfile = profile(mob);
        npcProfile.putUUID(npcIsMaster ? "DisciplePlayer" : "MasterPlayer", player.getUUID());
        npcProfile.remove(npcIsMaster ? "MasterPlayer" : "DisciplePlayer");
        return npcIsMaster ? "npc.status.master_formed" : "npc.status.disciple_formed";
    }

    private static String formDaoCompanionBond(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relation = relationship(mob, player);
        if (relation.getInt("Affection") < 50) {
            return "npc.status.dao_companion_relation_required";
        }
        // Requires the NPC's gender to differ from the player's gender.
        if (gender(mob, archetypeOf(mob)).equals(playerGender(player))) {
            return "npc.status.dao_companion_gender_required";
        }
        CompoundTag npcProfile = profile(mob);
        if (npcProfile.hasUUID("DaoCompanionPlayer")
                && !npcProfile.getUUID("DaoCompanionPlayer").equals(player.getUUID())) {
            return "npc.status.dao_companion_taken";
        }
        npcProfile.putUUID("DaoCompanionPlayer", player.getUUID());
        relation.putBoolean("DaoCompanion", true);
        // Affection is set to the maximum of 100 once the bond forms.
        relation.putInt("Affection", 100);
        saveRelationship(mob, player, relation);
        return "npc.status.dao_companion_formed";
    }

    private static boolean isInteractionOwner(PathfinderMob mob, Player player) {
        CompoundTag tag = profile(mob);
        return tag.hasUUID("InteractingPlayer") && tag.getUUID("InteractingPlayer").equals(player.getUUID());
    }

    private static void releaseInteraction(PathfinderMob mob) {
        CompoundTag tag = profile(mob);
        boolean previousNoAi = tag.getBoolean("InteractionPreviousNoAi");
        tag.remove("InteractingPlayer");
        tag.remove("InteractionTimeout");
        tag.remove("InteractionPreviousNoAi");
        tag.remove("InteractionForcedNoAi");
        // If the flag was never saved, getBoolean returns false and AI turns back on.
        mob.setNoAi(previousNoAi);
    }

    private static String talk(PathfinderMob mob, ServerPlayer player, String topic) {
        CompoundTag relation = relationship(mob, player);
        if (relation.getInt("Hatred") >= 50) {
            return "npc.status.hatred_refusal";
        }
        long now = mob.level().getGameTime();
        // Talking raises the relationship once per 100 ticks. Topics within that window give
        // dialogue only. The value is reread after changeRelationship so the timestamp does not
        // overwrite its change.
        if (now - relation.getLong("LastTalkTime") >= 100L) {
            changeRelationship(mob, player, 1, 1, 0, 0);
            relation = relationship(mob, player);
            relation.putLong("LastTalkTime", now);
            saveRelationship(mob, player, relation);
        }
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        if (!identity.isBlank()) {
            return identityDialogue(mob, identity, topic);
        }
        String dialogueKey = "realm".equals(topic)
                ? "npc.dialogue.realm." + realmDialogueGroup(mob)
                : "npc.dialogue." + personality(mob, archetypeOf(mob)) + "." + topic;
        return randomDialogue(mob, dialogueKey);
    }

    private static String identityDialogue(PathfinderMob mob, String identity, String topic) {
        // Dialogue indices per topic: greetings 0-5, realm 6-10, world 11-15.
        int first;
        int count;
        switch (topic) {
            case "realm" -> {
                first = 6;
                count = 5;
            }
            case "world" -> {
                first = 11;
                count = 5;
            }
            default -> {
                first = 0;
                count = 6;
            }
        }
        String lastTag = "LastIdentityDialogue_" + topic;
        CompoundTag npcProfile = profile(mob);
        // -1 means no line has been said yet, which no index can match.
        int last = npcProfile.contains(lastTag) ? npcProfile.getInt(lastTag) : -1;
        int index = first + mob.getRandom().nextInt(count);
        if (count > 1 && index == last) {
            // Rerolls to one of the other count-1 lines with equal chance. With first 6 and count
            // 5, a repeat of 8 moves to 9, 10, 6 or 7.
            index = first + Math.floorMod(index - first + 1 + mob.getRandom().nextInt(count - 1), count);
        }
        npcProfile.putInt(lastTag, index);
        String dialogueIdentity = switch (identity) {
            // These identities share the wandering cultivator's dialogue lines.
            case "talisman_cultivator", "formation_cultivator" -> "wandering_cultivator";
            default -> identity;
        };
        return "npc.dialogue.identity." + dialogueIdentity + "." + index;
    }

    private static String realmDialogueGroup(PathfinderMob mob) {
        int realmIndex = CultivationLevels.getRealmIndex(profile(mob).getString("Realm"));
        return switch (realmIndex) {
            case 1 -> "lianqi";
            case 2 -> "zhuji";
            case 3 -> "jindan";
            case 4 -> "yuanying";
            // Realm indices 5 to 9 share one group. Any other index, 0 or unknown, falls back to
            // mortal.
            case 5, 6, 7, 8, 9 -> "higher";
            default -> "mortal";
        };
    }

    private static String giveGift(PathfinderMob mob, ServerPlayer player) {
        ItemStack held = heldStack(player);
        if (held.isEmpty()) {
            return "npc.status.no_held_item";
        }
        List<ItemStack> inventory = inventory(mob);
        // The gift is evaluated on a single item. The held stack is shrunk only after the insert
        // succeeds, so a full inventory costs nothing, and creative players keep their item.
        ItemStack gift = held.copyWithCount(1);
        GiftEvaluation evaluation = evaluateGift(mob, gift);
        if (!insertInventory(inventory, gift.copy())) {
            return "npc.status.inventory_full";
        }
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        writeInventory(mob, profile(mob), inventory);
        switch (evaluation.tier()) {
            case POOR -> changeRelationship(mob, player, -4, -3, -2, 3);
            case ACCEPTABLE -> changeRelationship(mob, player, 2, 1, 0, -1);
            case GOOD -> changeRelationship(mob, player, 6, 3, 2, -2);
            case EXCELLENT -> changeRelationship(mob, player, 12, 7, 5, -4);
        }
        return randomDialogue(mob, "npc.status.gift_" + evaluation.tier().key());
    }

    private static GiftEvaluation evaluateGift(PathfinderMob mob, ItemStack stack) {
        int quality = giftQuality(stack);
        int expected = giftExpectation(mob);
        GiftTier tier;
        // The thresholds multiply expected by 1, 2 and 4. With expected 10, quality 9 is poor, 10
        // to 19 acceptable, 20 to 39 good and 40 or more excellent. The long multiply avoids int
        // overflow.
        if (quality < expected) {
            tier = GiftTier.POOR;
        } else if (quality < expected * 2L) {
            tier = GiftTier.ACCEPTABLE;
        } else if (quality < expected * 4L) {
            tier = GiftTier.GOOD;
        } else {
            tier = GiftTier.EXCELLENT;
        }
        return new GiftEvaluation(quality, expected, tier);
    }

    private static int giftQuality(ItemStack stack) {
        // Quality is at least 1, so items with no price still count as a minimal gift.
        return Math.max(1, SystemShopPrices.price(stack));
    }

    private record GiftEvaluation(int quality, int expected, GiftTier tier) {
    }

    private enum GiftTier {
        POOR("poor"),
        ACCEPTABLE("acceptable"),
        GOOD("good"),
        EXCELLENT("excellent");

        private final String key;

        GiftTier(String key) {
            this.key = key;
        }

        private String key() {
            return key;
        }
    }
}
