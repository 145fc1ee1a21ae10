/*
 * Keeps each cultivation NPC's state in one compound tag inside the mob's persistent data, and
 * works on it only through static helpers. That state covers identity, realm, qi, thoughts,
 * methods, spells, a 27-slot inventory, per-player relationship tags, and locks for interaction,
 * sparring, following and staying. ensure builds the tag from the UUID hash on first use, migrates
 * tags with an older ProfileVersion, and is called again by most accessors, so defaults, loadouts,
 * names and prices come out the same for the same NPC. Menu actions arrive through openInteraction
 * and handleAction, which hold a per-player lock, dispatch to social, gift, trade, quest, teaching
 * and inventory handlers, and answer with a full profile snapshot. tickCultivation drives control
 * state every server tick, and qi regeneration, aging and thoughts once a second.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.AttackTalismanItem;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.CultivationItemRarity;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.WantedOrderItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.example.immortal_cultivation_mod.system.SystemShopPrices;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds the cultivation NPC profile in the mob's persistent data under one compound tag, and sets
 * it up or migrates it when the mob is loaded.
 *
 * Static helpers that keep per-NPC state (interaction lock, spar, bonds, dialogue history,
 * inventory) in the profile CompoundTag, so that state lives in the tag's keys and not in fields.
 */
public final class NpcProfile {
    /**
     * Archetype ids that CultivationNpc.npcArchetype() returns; they drive realm, loadout, skin
     * and price defaults. Much of the class compares against the same literals ("fanren", "jindan"
     * and so on) instead of these constants, so changing one spelling means changing both.
     */
    public static final String FANREN = "fanren";
    public static final String LIANQI = "lianqi";
    public static final String ZHUJI = "zhuji";
    public static final String JINDAN = "jindan";

    /**
     * Key of the profile compound in persistent data. profile(), save() and load() write the same
     * key as a literal. PLAYER_REPUTATION_TAG and NPC_OWNED_EFFECT_TAG are built from it and match
     * the literal keys read in playerReputation and markNpcOwnedEffect.
     */
    private static final String TAG = "ImmortalCultivationNpc";
    /**
     * Schema version stamped by ensure on each run. A stored ProfileVersion below it sends the NPC
     * through migrateProfile once and makes applyRealmStats refill health. Inside migrateProfile
     * each step is gated on the old version, so a one-time fix reaches existing NPCs by raising
     * this value together with a new gate.
     */
    private static final int PROFILE_VERSION = 19;
    /**
     * Number of slots in the stored NPC inventory. inventory() returns a list of exactly this size
     * and ignores saved entries whose Slot lies outside 0..26; writeInventory stores at most this
     * many slots.
     */
    private static final int INVENTORY_SIZE = 27;
    /**
     * Trust the NPC must hold toward a player before depositHeldItem and withdrawInventoryItem
     * work and before the menu's CanManageInventory flag is set. High-trust trade items use the
     * same number, written as a literal in tradeOffers.
     */
    private static final int INVENTORY_TRUST_REQUIRED = 50;
    /**
     * Minimum trust for a player to teach the NPC a spell or a method, far below the trust most
     * NPCs ask before teaching the player.
     */
    private static final int NPC_LEARNING_TRUST_REQUIRED = 10;
    /**
     * Chance that randomInventoryDrop yields anything: it returns empty when nextFloat() is 0.65
     * or higher, so about 65 of 100 calls return a copy of a random stored stack.
     */
    private static final float NPC_INVENTORY_DROP_CHANCE = 0.65F;

    /**
     * Salts mixed with the NPC seed in hasRareForgingSlip, one per rare forging slip. Each slip's
     * 2% roll is therefore independent of the others and fixed for a given NPC. Changing a salt
     * changes which existing NPCs receive that slip on later merges.
     */
    private static final long FOG_MIRROR_RECIPE_SALT = 19790416027669074L;
    private static final long YINYANG_COMPASS_RECIPE_SALT = 25131873780977223L;
    private static final long SOUL_BOTTLE_RECIPE_SALT = 23449650837213012L;

    /**
     * Base trust needed to learn an NPC's method, indexed by the NPC's realm index clamped to
     * 0..9, before the stage bonus in learningTrustRequired. Example: a realm index of 3 asks 40,
     * plus 2 or 5 for the middle or late stage.
     */
    private static final List<Integer> METHOD_LEARNING_TRUST_BY_REALM = List.of(0, 20, 30, 40, 50, 60, 70, 80, 90, 100);
    /**
     * Gift quality an NPC expects at each realm index (clamped to 0..9), compared in evaluateGift
     * against SystemShopPrices points. Example: at realm index 2 the expectation is 100, so a
     * 150-point gift is ACCEPTABLE and a 400-point gift EXCELLENT.
     */
    private static final List<Integer> GIFT_EXPECTATION_BY_REALM = List.of(1, 10, 100, 1_000, 10_000, 100_000, 500_000, 1_000_000, 1_500_000, 10_000_000);
    /**
     * Six seconds of game ticks. Each handled action, including the client's HEARTBEAT, moves
     * InteractionTimeout this far ahead. Once game time passes it, tickControlState releases the
     * lock and another player may start talking.
     */
    private static final long INTERACTION_TIMEOUT_TICKS = 20L * 6L;
    /**
     * One minute. After a third insult or a second threat, openInteraction refuses this player
     * until RefuseUntil passes.
     */
    private static final long SOCIAL_REFUSAL_TICKS = 20L * 60L;
    /**
     * One in-game day. If at least this many ticks passed since the last social action,
     * socialCheck drops fatigue and the repeat counter to zero.
     */
    private static final long SOCIAL_CHANCE_RESET_TICKS = 24_000L;
    /**
     * Ticks per in-game day. Aging uses it to turn the overworld day time into whole days, and the
     * daily spar reward uses it to turn game time into a day number.
     */
    private static final long TICKS_PER_INGAME_DAY = 24_000L;
    /**
     * Thought regeneration interval. tickThoughts is only reached on ticks that are multiples of
     * 20, so regeneration lands on ticks that are multiples of 1200, one minute apart.
     */
    private static final int THOUGHT_REGEN_INTERVAL_TICKS = 20 * 60;
    private static final String PLAYER_REPUTATION_TAG = TAG + "Reputation";
    /**
     * Profile key naming the inventory slot that mirrors the weapon in the main hand; the methods
     * that use it spell the same string out directly.
     */
    private static final String EQUIPPED_WEAPON_SLOT_TAG = "EquippedCombatWeaponSlot";
    /**
     * Player persistent-data key holding the chosen gender string. playerGender treats a missing
     * value as male.
     */
    public static final String PLAYER_GENDER_TAG = "ImmortalCultivationPlayerGender";
    /**
     * Player-side half of the spar link: the player stores the NPC UUID under this key while the
     * NPC stores the player under SparPlayer. sparPartner clears this half when the two no longer
     * agree.
     */
    private static final String PLAYER_SPAR_NPC_TAG = "ImmortalCultivationSparNpc";
    /**
     * Relationship key recording the day on which the weapon-care spar reward was last paid;
     * rewardWeaponCareSparVictory uses the literal spelling.
     */
    private static final String WEAPON_CARE_SPAR_REWARD_DAY = "WeaponCareSparRewardDay";
    private static final String NPC_OWNED_EFFECT_TAG = TAG + "OwnedAtLaunch";
    /**
     * Registry ids of the four currency items. They serve as currencies in NPC_TRADE_PRICES, are
     * skipped as trade goods by isCurrencyItem, and carry fixed point values in systemPointPrice.
     */
    private static final String LOW_SPIRIT_STONE = "immortal_cultivation_mod:spirit_stone";
    private static final String MEDIUM_SPIRIT_STONE = "immortal_cultivation_mod:medium_spirit_stone";
    private static final String HIGH_SPIRIT_STONE = "immortal_cultivation_mod:high_spirit_stone";
    private static final String COPPER_COIN = "immortal_cultivation_mod:copper_coin";
    /**
     * Hotelkeeper skin id and kit version. ensureHotelkeeper replaces the whole stored inventory
     * with the hotelkeeper kit whenever the NPC's HotelkeeperKitVersion is lower. Raising the
     * version therefore restocks every hotelkeeper once and discards whatever they held.
     */
    private static final String HOTELKEEPER_SKIN = "hotelkeeper";
    private static final int HOTELKEEPER_KIT_VERSION = 2;
    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    /**
     * Profile keys for the one-time corpse summon and royal pendant; tryUseIdentityCombatAbility
     * and tryUseRoyalPendant use the same spellings directly.
     */
    private static final String CORPSE_SUMMON_USED = "CorpseSummonUsed";
    private static final String CORPSE_SUMMON_UUID = "CorpseSummonUuid";
    private static final String ROYAL_PENDANT_USED = "RoyalPendantUsed";

    /**
     * Identities a cultivator NPC may hold. selectIdentity indexes this list with floorMod(seed /
     * 43, 13), and ensure and migrateProfile replace any stored cultivator identity outside it.
     * Reordering or inserting entries therefore changes which identity new or repaired NPCs get.
     * village_mortal and hotelkeeper are not in the list; ensure assigns them to mortals directly.
     */
    private static final List<String> CULTIVATOR_IDENTITIES = List.of(
            "wandering_cultivator",
            "sword_cultivator",
            "saber_cultivator",
            "demonic_cultivator",
            "artifact_cultivator",
            "corpse_cultivator",
            "body_cultivator",
            "evil_cultivator",
            "talisman_cultivator",
            "formation_cultivator",
            "clan_heir",
            "royal",
            "wanted"
    );

    /**
     * One quest. The player hands over requiredCount of requiredItemId and receives rewardCount of
     * rewardItemId out of the NPC's own inventory. Both ids are registry strings resolved through
     * item(), so an unknown id counts as zero held items.
     */
    private record QuestDef(String id, String requiredItemId, int requiredCount, String rewardItemId, int rewardCount) {
    }

    /**
     * Quest pools keyed by normalized identity. The first entry of each list is the one
     * ensureFirstQuestRewardStock keeps funded.
     */
    private static final Map<String, List<QuestDef>> IDENTITY_QUESTS = createIdentityQuests();

    /**
     * Price of one unit, given as a count of a currency item.
     */
    private record NpcTradePrice(String currencyItemId, int price) {
    }

    /**
     * Reference point for system-point pricing, derived from NPC_TRADE_PRICES. It holds the item
     * level from CultivationItemRarity.giftValue, the group from systemPriceGroup, the price in
     * points, and whether the item belongs to this mod.
     */
    private record SystemPriceBenchmark(int itemLevel, String group, int price, boolean modItem) {
    }

    /**
     * Hand-set unit prices by registry id. For cultivator NPCs, tradePriceFor returns these
     * unchanged. Mortal NPCs keep the number but charge copper coins, so a listing of 3 medium
     * spirit stones costs 3 copper at a mortal's stall. The same table seeds the system-point
     * benchmarks at 1, 10 or 100 points per unit of copper or low, medium or high stone.
     */
    private static final Map<String, NpcTradePrice> NPC_TRADE_PRICES = Map.ofEntries(
            Map.entry("minecraft:bread", new NpcTradePrice(COPPER_COIN, 1)),
            Map.entry("minecraft:wheat", new NpcTradePrice(COPPER_COIN, 1)),
            Map.entry("minecraft:iron_ingot", new NpcTradePrice(COPPER_COIN, 3)),
            Map.entry("minecraft:gold_ingot", new NpcTradePrice(COPPER_COIN, 6)),
            Map.entry("minecraft:emerald", new NpcTradePrice(COPPER_COIN, 8)),
            Map.entry("minecraft:amethyst_shard", new NpcTradePrice(COPPER_COIN, 4)),
            Map.entry("minecraft:blaze_powder", new NpcTradePrice(COPPER_COIN, 8)),
            Map.entry("minecraft:ender_pearl", new NpcTradePrice(COPPER_COIN, 12)),
            Map.entry("minecraft:diamond", new NpcTradePrice(COPPER_COIN, 16)),
            Map.entry("minecraft:ghast_tear", new NpcTradePrice(COPPER_COIN, 20)),
            Map.entry("minecraft:golden_apple", new NpcTradePrice(COPPER_COIN, 32)),
            Map.entry("minecraft:netherite_ingot", new NpcTradePrice(COPPER_COIN, 48)),
            Map.entry("minecraft:nether_star", new NpcTradePrice(COPPER_COIN, 64)),
            Map.entry("minecraft:enchanted_golden_apple", new NpcTradePrice(COPPER_COIN, 128)),
            Map.entry("immortal_cultivation_mod:qingling_grass", new NpcTradePrice(LOW_SPIRIT_STONE, 1)),
            Map.entry("immortal_cultivation_mod:chiyan_flower", new NpcTradePrice(LOW_SPIRIT_STONE, 2)),
            Map.entry("immortal_cultivation_mod:ninglu_zhi", new NpcTradePrice(LOW_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:jinwen_fruit", new NpcTradePrice(LOW_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:xuanbing_lotus", new NpcTradePrice(LOW_SPIRIT_STONE, 6)),
            Map.entry("immortal_cultivation_mod:jingtie_motherstone", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:yunwen_silver_crystal", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:lingjiao_scale", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 5)),
            Map.entry("immortal_cultivation_mod:bigu_pill", new NpcTradePrice(LOW_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:middle_qi_recovery_pill", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 6)),
            Map.entry("immortal_cultivation_mod:high_qi_recovery_pill", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 16)),
            Map.entry("immortal_cultivation_mod:breakthrough_pill", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:blood_qi_pill", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:blood_crystal", new NpcTradePrice(LOW_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:middle_yangjian_stone", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:high_yangjian_stone", new NpcTradePrice(HIGH_SPIRIT_STONE, 5)),
            Map.entry("immortal_cultivation_mod:middle_sword_grindstone", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:high_sword_grindstone", new NpcTradePrice(HIGH_SPIRIT_STONE, 5)),
            Map.entry("immortal_cultivation_mod:middle_saber_grindstone", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 4)),
            Map.entry("immortal_cultivation_mod:high_saber_grindstone", new NpcTradePrice(HIGH_SPIRIT_STONE, 5)),
            Map.entry("immortal_cultivation_mod:zhenshi_talisman", new NpcTradePrice(LOW_SPIRIT_STONE, 32)),
            Map.entry("immortal_cultivation_mod:qi_pouch", new NpcTradePrice(LOW_SPIRIT_STONE, 64)),
            Map.entry("immortal_cultivation_mod:lethal_poison", new NpcTradePrice(LOW_SPIRIT_STONE, 2)),
            Map.entry("immortal_cultivation_mod:wanted_order", new NpcTradePrice(LOW_SPIRIT_STONE, 1)),
            Map.entry("immortal_cultivation_mod:shihunfan", new NpcTradePrice(HIGH_SPIRIT_STONE, 3)),
            Map.entry("immortal_cultivation_mod:fireball_scroll", new NpcTradePrice(LOW_SPIRIT_STONE, 6)),
            Map.entry("immortal_cultivation_mod:kongshi_shu_scroll", new NpcTradePrice(LOW_SPIRIT_STONE, 10)),
            Map.entry("immortal_cultivation_mod:basic_breathing_method", new NpcTradePrice(LOW_SPIRIT_STONE, 10)),
            Map.entry("immortal_cultivation_mod:clear_heart_method", new NpcTradePrice(LOW_SPIRIT_STONE, 10)),
            Map.entry("immortal_cultivation_mod:blood_demon_jindan_method", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 32)),
            Map.entry("immortal_cultivation_mod:pokong_jue_method", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 64)),
            Map.entry("immortal_cultivation_mod:cuigu_lianshen_method", new NpcTradePrice(HIGH_SPIRIT_STONE, 24)),
            Map.entry("immortal_cultivation_mod:feijian_yujian", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 80)),
            Map.entry("immortal_cultivation_mod:dao_yujian", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 80)),
            Map.entry("immortal_cultivation_mod:jingtie_spear_yujian", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 80)),
            Map.entry("immortal_cultivation_mod:sword_mold", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 60)),
            Map.entry("immortal_cultivation_mod:saber_mold", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 60)),
            Map.entry("immortal_cultivation_mod:spear_mold", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 60)),
            Map.entry("immortal_cultivation_mod:flying_sword", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 12)),
            Map.entry("immortal_cultivation_mod:dao", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 12)),
            Map.entry("immortal_cultivation_mod:jingtie_spear", new NpcTradePrice(MEDIUM_SPIRIT_STONE, 16)),
            Map.entry("immortal_cultivation_mod:taomu_sword", new NpcTradePrice(LOW_SPIRIT_STONE, 8)),
            Map.entry("immortal_cultivation_mod:copper_coin_sword", new NpcTradePrice(LOW_SPIRIT_STONE, 10))
    );

    /**
     * Lazily built benchmark list. It is volatile so that the double-checked read in
     * systemPriceBenchmarks sees a fully built list published by another thread.
     */
    private static volatile List<SystemPriceBenchmark> systemPriceBenchmarks;

    /**
     * Skin pools. Cultivator archetypes draw from CULTIVATOR_SKINS and every other archetype from
     * FANREN_SKINS; selectSkin indexes either pool with floorMod(seed / 31, size).
     */
    private static final List<NpcSkinCatalog.Skin> FANREN_SKINS = NpcSkinCatalog.MORTAL_SKINS;
    private static final List<NpcSkinCatalog.Skin> CULTIVATOR_SKINS = NpcSkinCatalog.CULTIVATOR_SKINS;

    /**
     * Surname pool. chineseName takes index floorMod(seed + offset * 31, 16) and defaultFamily
     * takes floorMod(seed, 16). An NPC named with offset 0 therefore shares its surname with its
     * listed father and sibling.
     */
    private static final String[] SURNAMES = {
            "林", "叶", "沈", "韩", "萧", "莫", "秦", "苏", "江", "陆", "顾", "楚", "白", "宁", "温", "谢"
    };
    /**
     * Given-name pool for male names; givenName indexes it with floorMod(seed / 7 + offset * 17,
     * length).
     */
    private static final String[] MALE_GIVEN_NAMES = {
            "清玄", "云舟", "长风", "子衿", "景行", "玄真", "星河", "凌霄", "承岳", "墨尘", "修远", "怀川"
    };
    /**
     * Given-name pool for female names, picked when the normalized gender is female and indexed
     * the same way as the male pool.
     */
    private static final String[] FEMALE_GIVEN_NAMES = {
            "若兰", "明月", "青禾", "雪棠", "怀瑾", "知微", "雨眠", "昭宁", "清漪", "云舒", "灵溪", "含烟"
    };
    /**
     * Personalities stored on the profile. ensure picks floorMod(seed / 13, 6), and
     * normalizePersonality maps any value outside this list to gentle. Each entry has its own
     * branches in the social, flee and chase switches below.
     */
    private static final String[] PERSONALITIES = {"cautious", "proud", "gentle", "wandering", "aggressive", "scholarly"};

    private NpcProfile() {
    }

    /**
     * Only the exact lowercase string female counts as female; an empty, unset or differently
     * spelled value yields male. normalizeGender, used for NPCs, ignores case instead.
     */
    public static String normalizePlayerGender(String gender) {
        return GENDER_FEMALE.equals(gender) ? GENDER_FEMALE : GENDER_MALE;
    }

    /**
     * Reads the player's stored gender. A player who never chose one has an empty string there and
     * is treated as male.
     */
    public static String playerGender(Player player) {
        return normalizePlayerGender(player.getPersistentData().getString(PLAYER_GENDER_TAG));
    }

    /**
     * Overrides the generated profile of an NPC with a fixed name, skin, gender and realm. Whether
     * the stored realm differs decides how much is rebuilt: a new realm re-rolls methods and
     * spells, refills qi and refills health, while the same realm only keeps qi inside the
     * maximum. Repeated calls with the same values therefore leave the loadout, qi and health
     * alone.
     */
    public static void configureFixedCultivator(PathfinderMob mob, String archetype, String fixedName, String fixedSkin, String fixedGender,
            String fixedRealm) {
        // The normal setup runs first, so the profile exists and is migrated before its fields are
        // overwritten.
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        String previousRealm = profile.getString("Realm");
        boolean realmChanged = !fixedRealm.equals(previousRealm);
        profile.putString("Name", fixedName);
        profile.putString("Skin", fixedSkin);
        profile.putString("Gender", normalizeGender(fixedGender));
        profile.putString("Realm", fixedRealm);
        if (realmChanged) {
            // Methods and spells are re-rolled for the new realm, keeping stored spells that are
            // still valid and not among the old fixed defaults.
            migrateNpcLoadout(profile, archetype, mob.getUUID().hashCode());
        }
        int maxQi = CultivationLevels.getLevelDef(fixedRealm).maxQi();
        int currentQi = profile.getInt("Qi");
        profile.putInt("MaxQi", maxQi);
        // Example: moving to a realm with 600 max qi fills qi to 600; staying in a realm with max
        // 600 while holding 800 clamps it to 600.
        profile.putInt("Qi", realmChanged ? maxQi : Mth.clamp(currentQi, 0, maxQi));
        syncMethodSpecialSpells(profile);
        // Wanted NPCs carry a bounty order showing their own name, skin and realm, so the order is
        // rebuilt after those change.
        refreshWantedOrder(mob, profile);
        if (mob instanceof CultivationNpc npc) {
            npc.setNpcSkinId(fixedSkin);
        }
        // Health is refilled only when the realm changed; otherwise applyRealmStats leaves a
        // wounded NPC wounded unless it was already at full health.
        applyRealmStats(mob, fixedRealm, realmChanged);
        mob.setCustomName(Component.literal(fixedName));
        mob.setCustomNameVisible(false);
    }

    /**
     * Keeps the hotelkeeper's look and identity fixed on every call and gives the inn stock once
     * per kit version. writeInventory replaces the whole inventory, so anything stored before a
     * version bump is gone afterwards.
     */
    public static void ensureHotelkeeper(HotelNpcEntity mob) {
        ensure(mob, FANREN);
        CompoundTag profile = profile(mob);
        profile.putString("Skin", HOTELKEEPER_SKIN);
        profile.putString("Gender", GENDER_MALE);
        profile.putString("Identity", "hotelkeeper");
        if (profile.getInt("HotelkeeperKitVersion") < HOTELKEEPER_KIT_VERSION) {
            writeInventory(mob, profile, hotelkeeperInventory(mob.getUUID().hashCode()));
            profile.putInt("HotelkeeperKitVersion", HOTELKEEPER_KIT_VERSION);
        }
        mob.setNpcSkinId(HOTELKEEPER_SKIN);
    }

    /**
     * Idempotent setup that most public accessors call before reading the profile. Mobs that are
     * not CultivationNpc only lose any stray profile. A first call generates everything from the
     * UUID hash, and an older ProfileVersion runs the gated migration. Every call then normalizes
     * thoughts and identity, tops up quest and pill stock on the server, syncs method spells,
     * rebuilds a wanted order, stamps the version and reapplies realm stats. Its work therefore
     * must stay safe to repeat.
     */
    public static void ensure(PathfinderMob mob, String archetype) {
        if (!(mob instanceof CultivationNpc)) {
            clearAccidentalVanillaProfile(mob);
            return;
        }
        CompoundTag profile = profile(mob);
        boolean initialized = profile.getBoolean("Initialized");
        int previousVersion = profile.getInt("ProfileVersion");
        // The seed is the UUID hash, so the same NPC regenerates the same defaults, names and
        // rare-slip rolls on every run, including during later migrations.
        int seed = mob.getUUID().hashCode();
        if (!initialized) {
            // Generation order matters. Method selection weighs the spirit roots, and spell
            // selection is seeded and weighted by realm, identity and the chosen method, so each
            // value must exist before the next one is picked.
            NpcSkinCatalog.Skin skin = selectSkin(archetype, seed);
            String realm = defaultRealm(archetype, seed);
            String identity = selectIdentity(archetype, seed);
            List<String> roots = defaultRoots(archetype);
            String method = selectRandomMethod(archetype, realm, roots, seed);
            List<String> spells = selectRandomSpells(archetype, realm, roots, identity, method, seed);
            int maxQi = CultivationLevels.getLevelDef(realm).maxQi();
            profile.putBoolean("Initialized", true);
            profile.putString("Skin", skin.texture());
            profile.putString("Gender", skin.gender());
            // The given-name list follows the skin's gender, so a skin whose gender is female gets
            // a female given name.
            profile.putString("Name", chineseName(seed, 0, skin.gender()));
            profile.putString("Personality", PERSONALITIES[Math.floorMod(seed / 13, PERSONALITIES.length)]);
            profile.putString("Identity", identity);
            profile.putString("Realm", realm);
            profile.putString("Method", method);
            // Methods lists every method the NPC knows; Method is only the active one. Mortals
            // have an empty method and therefore an empty list.
            profile.put("Methods", stringList(method.isBlank() ? List.of() : List.of(method)));
            profile.putString("BodyType", defaultBodyType(archetype));
            // Age is the remaining lifespan, which tickNpcAge counts down by one per in-game day.
            // A lianqi NPC starts with 60 plus 0 to 29 from the seed.
            profile.putInt("Age", defaultAge(archetype) + Math.floorMod(seed, 30));
            profile.putInt("Reputation", defaultReputation(archetype));
            profile.putInt("Qi", maxQi);
            profile.putInt("MaxQi", maxQi);
            // Thoughts run from 0 to 100; reaching zero dazes the NPC (see tickThoughts and
            // adjustThoughts).
            profile.putInt("Thoughts", 100);
            profile.putLong("CultivationProgress", defaultProgress(archetype));
            profile.put("SpiritRoots", stringList(roots));
            profile.put("Spells", stringList(spells));
            // Empty containers are created up front so that later reads find them attached to the
            // profile instead of getting detached empty tags.
            profile.put("KnownPlayers", new CompoundTag());
            profile.put("Relationships", new CompoundTag());
            profile.put("CompletedQuests", new ListTag());
            profile.put("Family", stringList(defaultFamily(seed)));
            // The default inventory is written first; for wanted NPCs, refreshWantedOrder then
            // adds the bounty order to it.
            writeInventory(mob, profile, defaultInventory(archetype, identity, seed));
            refreshWantedOrder(mob, profile);
        } else if (profile.getInt("ProfileVersion") < PROFILE_VERSION) {
            migrateProfile(mob, profile, archetype, seed);
        }
        // A profile missing Thoughts starts full rather than at the 0 that getInt would return,
        // which would daze the NPC.
        if (!profile.contains("Thoughts")) {
            profile.putInt("Thoughts", 100);
        }
        profile.putInt("Thoughts", Mth.clamp(profile.getInt("Thoughts"), 0, 100));
        // Identity is normalized on every call. Mortals are pinned to hotelkeeper or
        // village_mortal by entity type, and a cultivator whose stored identity is not in
        // CULTIVATOR_IDENTITIES gets a seeded one. Example: seed 860 gives 860 / 43 = 20, and 20
        // mod 13 = 7, the evil_cultivator entry.
        String normalizedIdentity = normalizeIdentity(profile.getString("Identity"));
        if (FANREN.equals(archetype)) {
            normalizedIdentity = mob instanceof HotelNpcEntity ? "hotelkeeper" : "village_mortal";
        } else if (!CULTIVATOR_IDENTITIES.contains(normalizedIdentity)) {
            normalizedIdentity = selectIdentity(archetype, seed);
        }
        profile.putString("Identity", normalizedIdentity);
        // Stock top-ups write the inventory, so they run only on the server.
        if (!mob.level().isClientSide) {
            ensureFirstQuestRewardStock(mob, profile);
            NpcPillStock.ensure(mob, profile, archetype);
        }
        syncMethodSpecialSpells(profile);
        refreshWantedOrder(mob, profile);
        // The version is stamped after migration and normalization, so the migration runs once per
        // version bump.
        profile.putInt("ProfileVersion", PROFILE_VERSION);
        if (!mob.level().isClientSide && mob instanceof CultivationNpc npc) {
            npc.setNpcSkinId(profile.getString("Skin"));
            // Health is refilled to the realm maximum only on first setup or right after a version
            // bump; other calls only set the maximum and cap current health.
            applyRealmStats(mob, profile.getString("Realm"), !initialized || previousVersion < PROFILE_VERSION);
        }
        // A name is applied only when the mob has none, so a custom name set later is kept. The
        // name stays hidden above the head.
        if (!mob.level().isClientSide && !mob.hasCustomName()) {
            mob.setCustomName(Component.literal(profile.getString("Name")));
            mob.setCustomNameVisible(false);
        }
    }

    /**
     * profile() creates an empty tag on any PathfinderMob it is given, so ordinary mobs can end up
     * carrying one. This removes the tag, and clears the custom name too when that name is the one
     * the stray profile generated.
     */
    public static void clearAccidentalVanillaProfile(PathfinderMob mob) {
        if (mob instanceof CultivationNpc) {
            return;
        }
        CompoundTag persistentData = mob.getPersistentData();
        if (!persistentData.contains(TAG)) {
            return;
        }
        CompoundTag accidentalProfile = persistentData.getCompound(TAG);
        String generatedName = accidentalProfile.getString("Name");
        // Only clear the name if it is still the one generated for the stray profile.
        if (!generatedName.isBlank() && mob.hasCustomName() && generatedName.equals(mob.getCustomName().getString())) {
            mob.setCustomName(null);
            mob.setCustomNameVisible(false);
        }
        persistentData.remove(TAG);
    }

    /**
     * One-time upgrade of a profile written by an older schema. Each block is gated on the stored
     * version, so a profile jumps straight to the current shape. Example: a version 10 profile
     * skips the blocks for below 5, 8 and 9. It runs those for below 11, 14, 15 and 19, plus below
     * 16 and below 18 when its identity matches.
     */
    private static void migrateProfile(PathfinderMob mob, CompoundTag tag, String archetype, int profileSeed) {
        int profileVersion = tag.getInt("ProfileVersion");
        // Skins and genders are rerolled from the seed for profiles from before version 5, and
        // also when either key is missing.
        if (!tag.contains("Skin") || !tag.contains("Gender") || profileVersion < 5) {
            NpcSkinCatalog.Skin skin = selectSkin(archetype, profileSeed);
            tag.putString("Skin", skin.texture());
            tag.putString("Gender", skin.gender());
        }
        tag.putString("Gender", normalizeGender(tag.getString("Gender")));
        // Cultivator realms from before version 5 are replaced by the seeded default realm; mortal
        // realms are left as stored.
        if (profileVersion < 5 && !"fanren".equals(archetype)) tag.putString("Realm", defaultRealm(archetype, profileSeed));
        String realm = tag.getString("Realm");
        int maxQi = CultivationLevels.getLevelDef(realm).maxQi();
        // Max qi follows the realm definition, and current qi is clamped into 0..max.
        tag.putInt("MaxQi", maxQi); tag.putInt("Qi", Mth.clamp(tag.getInt("Qi"), 0, maxQi));
        String oldName = tag.getString("Name");
        // The profile name is regenerated when the mob has no custom name, when its custom name
        // equals the stored name, or when the stored name is blank or only Latin letters and
        // spaces. The new name is written as the mob's custom name on the server only.
        boolean vanillaOrGeneric = !mob.hasCustomName() || mob.getName().getString().equals(oldName);
        if (vanillaOrGeneric || oldName.isBlank() || oldName.matches("[A-Za-z ]+")) {
            String newName = chineseName(profileSeed, 0, tag.getString("Gender"));
            tag.putString("Name", newName); if (!mob.level().isClientSide) {
                mob.setCustomName(Component.literal(newName)); mob.setCustomNameVisible(false);
            }
        }
        // Unknown personalities become gentle and unknown identities a seeded cultivator identity;
        // ensure corrects mortal identities again after this returns.
        tag.putString("Personality", normalizePersonality(tag.getString("Personality")));
        String identity = normalizeIdentity(tag.getString("Identity"));
        tag.putString("Identity", CULTIVATOR_IDENTITIES.contains(identity) ? identity : selectIdentity(archetype, profileSeed));
        if (!tag.contains("BodyType")) tag.putString("BodyType", defaultBodyType(archetype));
        // Family entries are rebuilt from the seed when missing or older than version 5.
        if (!tag.contains("Family") || profileVersion < 5) tag.put("Family", stringList(defaultFamily(profileSeed)));
        // Profiles without an inventory get a fresh default one. Those from before version 3 keep
        // their stacks and gain only the default items they have none of.
        if (!tag.contains("Inventory")) {
            writeInventory(mob, tag, defaultInventory(archetype, tag.getString("Identity"), profileSeed));
        } else if (profileVersion < 3) {
            mergeMissingDefaultInventory(mob, tag, archetype);
        }
        // Talisman and formation cultivators from before version 16 receive any default loadout
        // items they lack.
        if (profileVersion < 16 && ("talisman_cultivator".equals(tag.getString("Identity"))
                || "formation_cultivator".equals(tag.getString("Identity")))) {
            mergeMissingDefaultInventory(mob, tag, archetype);
        }
        // Corpse cultivators from before version 18 gain their bell and gong, plus any rare slips
        // their seed grants.
        if (profileVersion < 18 && "corpse_cultivator".equals(tag.getString("Identity"))) {
            mergeMissingCorpseCultivatorItems(mob, tag, profileSeed);
        }
        if (profileVersion < 19) mergeMissingSpecialistForgingSlip(mob, tag, profileSeed);
        // Before version 15 the method and spell loadout is rebuilt. Newer profiles only gain a
        // Methods list if it is missing and then re-pick the best known method.
        if (profileVersion < 15) migrateNpcLoadout(tag, archetype, profileSeed);
        else { ensureKnownMethods(tag); chooseBestKnownMethod(tag); }
        // For profiles before version 8, positive Hatred values are turned negative.
        if (profileVersion < 8) {
            CompoundTag rels = tag.getCompound("Relationships");
            for (String key : rels.getAllKeys()) {
                CompoundTag relation = rels.getCompound(key);
                if (relation.getInt("Hatred") > 0) {
                    relation.putInt("Hatred", -relation.getInt("Hatred"));
                    rels.put(key, relation);
                }
            }
            tag.put("Relationships", rels);
        }
        // Profiles before version 14 have every Hatred value negated. A profile older than 8 goes
        // through both steps, so a stored 30 becomes -30 and then 30 again, while a stored -30
        // becomes 30.
        if (profileVersion < 14) {
            CompoundTag relationships = tag.getCompound("Relationships");
            for (String key : relationships.getAllKeys()) {
                CompoundTag relation = relationships.getCompound(key);
                relation.putInt("Hatred", -relation.getInt("Hatred"));
                relationships.put(key, relation);
            }
            tag.put("Relationships", relationships);
        }
        // Mortals from before version 9 lose their spirit stones for copper and are brought up to
        // at least 24 coins. Example: 5 stones and 10 coins give converted 20; since 10 is under
        // 24, 24 - 10 + 20 = 34 coins are added, for 44 in all. With 30 coins already held, only
        // the 20 converted coins are added.
        if (profileVersion < 9 && "fanren".equals(archetype)) {
            // Mortals trade spirit stones for copper coins at four coins per stone
            List<ItemStack> inventory = inventory(mob);
            int converted = 0;
            for (int slot = 0; slot < inventory.size(); slot++) {
                ItemStack stack = inventory.get(slot);
                if (stack.is(item("immortal_cultivation_mod:spirit_stone"))) {
                    converted += stack.getCount() * 4; inventory.set(slot, ItemStack.EMPTY);
                }
            }
            int copper = countInventoryItem(inventory, item("immortal_cultivation_mod:copper_coin"));
            if (copper < 24) {
                insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:copper_coin"), 24 - copper + converted));
            } else if (converted > 0) {
                insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:copper_coin"), converted));
            }
            writeInventory(mob, tag, inventory);
        }
        // Profiles before version 11 receive any default item they have none of; counts of items
        // already held are not topped up.
        if (profileVersion < 11) mergeMissingDefaultInventory(mob, tag, archetype);
    }



    /**
     * Per-tick driver. ensure runs on both sides every tick, and on the server control state and
     * NpcCultivation.tick follow each tick. Everything after the early return runs on the server
     * once a second, when tickCount is a multiple of 20.
     */
    public static void tickCultivation(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        if (!mob.level().isClientSide) {
            tickControlState(mob);
            NpcCultivation.tick(mob);
        }
        if (mob.level().isClientSide || mob.tickCount % 20 != 0) return;
        CompoundTag tag = profile(mob);
        tickNpcAge(mob, tag);
        // Aging runs before this check because it can kill the NPC; a dead NPC gains no thoughts
        // or qi.
        if (!mob.isAlive()) return;
        tickThoughts(mob, tag);
        chooseBestKnownMethod(tag);
        int maxQi = tag.getInt("MaxQi");
        // Qi regained per second by archetype; any other archetype, mortals included, regains 1.
        int regen = switch (archetype) {
            case "lianqi" -> 3; case "zhuji" -> 8; case "jindan" -> 18; default -> 1;
        };
        // The chain is order-sensitive. The qi-gathering effect replaces the base with 5% of max
        // qi (at least 1), other systems adjust it, and the spirit seal then keeps 30% rounded
        // down. Example: max 400 with gathering gives 20, and sealed that becomes 6; a sealed
        // zhuji base of 8 gives 2.
        if (mob.hasEffect(ModEffects.QI_GATHERING)) regen = Math.max(1, maxQi * 5 / 100);
        regen = CenterEffectSupport.adjustNaturalQiRegen(mob, regen);
        if (mob.hasEffect(ModEffects.SPIRIT_SEAL)) regen = Math.max(0, Mth.floor(regen * 0.30D));
        regen = UndeadAbilitySystem.adjustQiRegen(mob, regen);
        regen = CultivationBestiaryBeastEntity.adjustQiRegeneration(mob, regen);
        // The sum is computed as a long so a large regen cannot overflow before the cap is
        // applied.
        tag.putInt("Qi", (int) Math.min(maxQi, (long) tag.getInt("Qi") + regen));
    }

    static CompoundTag cultivationProfile(PathfinderMob mob) { return profile(mob); }

    /**
     * Progress per second for an NPC cultivating on its own. The realm's total qi requirement is
     * spread over 1200 seconds plus 600 per realm index above 1, then scaled by the method's root
     * multiplier. Example: realm index 3 gives 2400 seconds; a requirement of 48,000 at 100%
     * yields 20 per second, and at 200% yields 40. A method that cannot progress in this realm
     * yields 0.
     */
    static double autonomousProgressPerSecond(CompoundTag tag) {
        String realm = tag.getString("Realm");
        String methodId = tag.getString("Method");
        if (!CultivationMethods.canGainProgress(methodId, realm)) return 0.0D;
        double secondsToRealm = 1200.0D + 600.0D * Math.max(0, CultivationLevels.getRealmIndex(realm) - 1);
        int multiplier = methodMultiplierPercent(CultivationMethods.get(methodId), strings(tag.getList("SpiritRoots", Tag.TAG_STRING)));
        return CultivationLevels.getTotalQiNeeded(realm) / secondsToRealm * multiplier / 100.0D;
    }

    /**
     * Applies a breakthrough once stored progress reaches the realm's requirement. expectedRealm
     * makes the call return false if the realm changed since the caller checked. It also fails at
     * the last stage, when the method cannot progress, or when progress falls short.
     */
    static boolean completeAutonomousBreakthrough(PathfinderMob mob, String expectedRealm) {
        CompoundTag tag = profile(mob);
        String realm = tag.getString("Realm");
        String next = CultivationLevels.getNextStage(realm);
        long required = CultivationLevels.getTotalQiNeeded(realm);
        // All checks run before any write, so a refused breakthrough leaves the profile untouched.
        if (!realm.equals(expectedRealm) || next == null || !CultivationMethods.canGainProgress(tag.getString("Method"), realm)
                || tag.getLong("CultivationProgress") < required) return false;
        CultivationLevels.LevelDef oldDef = CultivationLevels.getLevelDef(realm), newDef = CultivationLevels.getLevelDef(next);
        // Surplus progress carries into the new realm, capped at that realm's own requirement.
        tag.putString("Realm", next); tag.putLong("CultivationProgress", Math.min(CultivationLevels.getTotalQiNeeded(next), tag.getLong("CultivationProgress") - required));
        tag.putInt("MaxQi", newDef.maxQi()); tag.putInt("Qi", newDef.maxQi());
        // Age is remaining lifespan, so the rise in maximum age between the two realms is added;
        // going from a 100-year to a 200-year limit adds 100. The sum is kept within int range.
        tag.putInt("Age", (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tag.getInt("Age")) + Math.max(0, newDef.maxAge() - oldDef.maxAge())));
        chooseBestKnownMethod(tag);
        // Spells rolled for the new realm are added to the existing ones; the set keeps order and
        // drops duplicates.
        LinkedHashSet<String> spells = new LinkedHashSet<>(strings(tag.getList("Spells", Tag.TAG_STRING)));
        spells.addAll(selectRandomSpells(archetypeOf(mob), next, strings(tag.getList("SpiritRoots", Tag.TAG_STRING)), tag.getString("Identity"), tag.getString("Method"), mob.getUUID().hashCode()));
        tag.put("Spells", stringList(List.copyOf(spells)));
        applyRealmStats(mob, next, true);
        AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack base damage is raised to at least 2 plus twice the new stage index; it is never
        // lowered here.
        if (attack != null) attack.setBaseValue(Math.max(attack.getBaseValue(), 2.0D + CultivationLevels.getStageIndex(next) * 2.0D));
        refreshWantedOrder(mob, tag);
        return true;
    }

    /**
     * Runs once a second. Every 1200 ticks thoughts regain 5, up to 100. Emptiness is judged
     * before regeneration, and an empty NPC is dazed for 40 ticks; the daze is renewed each second
     * while thoughts stay at 0.
     */
    private static void tickThoughts(PathfinderMob mob, CompoundTag tag) { int thoughts = Mth.clamp(tag.getInt("Thoughts"), 0, 100); boolean empty = thoughts <= 0; if (mob.tickCount % THOUGHT_REGEN_INTERVAL_TICKS == 0 && thoughts < 100) { int amount = Math.max(1, 5); thoughts = Math.min(100, thoughts + amount); } tag.putInt("Thoughts", thoughts); if (empty) mob.addEffect(new MobEffectInstance(ModEffects.DAZE, 40, 0, false, true, true)); }

    /**
     * Corpse cultivators summon one zombie beside their target, once per NPC. CorpseSummonUsed is
     * set only after the zombie enters the world, so a failed spawn can be retried. Spar partners
     * and dead targets do not trigger it.
     */
    public static boolean tryUseIdentityCombatAbility(PathfinderMob mob) {
        CompoundTag tag = profile(mob); String identity = normalizeIdentity(tag.getString("Identity")); if (!"corpse_cultivator".equals(identity) || tag.getBoolean("CorpseSummonUsed")) return false;
        if (!(mob.getTarget() instanceof LivingEntity target) || !target.isAlive() || isSparPair(mob, target) || !(mob.level() instanceof ServerLevel level)) return false;
        // The zombie stands 1.5 blocks to a random side of the line toward the target. The look
        // direction is used instead when the target is almost straight above or below.
        Zombie zombie = EntityType.ZOMBIE.create(level); if (zombie == null) return false; Vec3 toward = target.position().subtract(mob.position()); if (toward.horizontalDistanceSqr() < 0.01D) toward = mob.getLookAngle(); Vec3 side = new Vec3(-toward.z, 0.0D, toward.x).normalize().scale(mob.getRandom().nextBoolean() ? 1.5D : -1.5D);
        zombie.moveTo(mob.getX() + side.x, mob.getY() + 0.1D, mob.getZ() + side.z, mob.getYRot(), 0.0F); UndeadControl.initializeNpcSummon(zombie, mob, tag.getString("Realm"), target); if (!level.addFreshEntity(zombie)) return false;
        tag.putBoolean("CorpseSummonUsed", true); tag.putUUID("CorpseSummonUuid", zombie.getUUID()); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, zombie.getX(), zombie.getY() + 1.0D, zombie.getZ(), 36, 0.45D, 0.80D, 0.45D, 0.035D); level.sendParticles(ParticleTypes.LARGE_SMOKE, zombie.getX(), zombie.getY() + 0.8D, zombie.getZ(), 18, 0.35D, 0.55D, 0.35D, 0.020D); return true;
    }

    /**
     * Releases every undead that UndeadControl holds for this NPC, keyed by the NPC's UUID.
     */
    public static void releaseCorpseSummon(PathfinderMob mob) { if (mob.level() instanceof ServerLevel level) UndeadControl.releaseNpcSummons(level, mob.getUUID()); }

    /**
     * One-shot life saver for royal NPCs. It consumes one protective pendant from the stored
     * inventory, leaves the NPC at 1 health with its effects cleared, and applies instant health
     * at amplifier 4 with totem particles. It returns false when the identity, an earlier use or a
     * missing pendant rules it out.
     */
    public static boolean tryUseRoyalPendant(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        CompoundTag tag = profile(mob);
        if (!"royal".equals(normalizeIdentity(tag.getString("Identity"))) || tag.getBoolean("RoyalPendantUsed")) return false;
        List<ItemStack> inventory = inventory(mob);
        if (countInventoryItem(inventory, ModItems.PROTECTIVE_JADE_PENDANT.get()) <= 0) return false;
        removeInventoryItems(inventory, ModItems.PROTECTIVE_JADE_PENDANT.get(), 1);
        writeInventory(mob, tag, inventory);
        tag.putBoolean("RoyalPendantUsed", true); mob.setHealth(1.0F); mob.removeAllEffects(); mob.addEffect(new MobEffectInstance(MobEffects.HEAL, 200, 4, false, true, true));
        if (mob.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, mob.getX(), mob.getY() + 1.0D, mob.getZ(), 40, 0.55D, 0.80D, 0.55D, 0.080D);
        return true;
    }

    /**
     * Ages the NPC by whole in-game days measured on the overworld clock. The first call only
     * records the day. Later calls subtract the days elapsed since then from Age; days 10 to 13,
     * for example, take 3 years. When Age reaches 0 the NPC is killed.
     */
    private static void tickNpcAge(PathfinderMob mob, CompoundTag tag) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        long currentDay = level.getServer().overworld().getDayTime() / TICKS_PER_INGAME_DAY;
        if (!tag.contains("LastAgeDay")) { tag.putLong("LastAgeDay", currentDay); return; }
        // If the clock moves backwards, nothing changes until it passes the recorded day again.
        long previousDay = tag.getLong("LastAgeDay"); if (currentDay <= previousDay) return;
        long elapsed = currentDay - previousDay;
        int age = (int) Math.min(Integer.MAX_VALUE, elapsed);
        int remaining = Math.max(0, tag.getInt("Age") - age);
        tag.putInt("Age", remaining); tag.putLong("LastAgeDay", currentDay);
        if (remaining <= 0) mob.hurt(mob.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Server-side behaviour lock with a fixed priority: an active spar, then hostility toward
     * players, then any living target, then the interaction lock, then staying in place, then
     * following. Each branch returns once it has taken control, so a lower branch never overrides
     * a higher one in the same tick.
     */
    private static void tickControlState(PathfinderMob mob) {
        CompoundTag tag = profile(mob);
        if (tag.hasUUID("SparPlayer")) {
            Player partner = mob.level().getPlayerByUUID(tag.getUUID("SparPlayer"));
            // The spar ends as soon as the partner is gone, dead or in another level, or either
            // side is down to 1 health or less, so a spar stops before a kill.
            if (partner == null || !partner.isAlive() || partner.level() != mob.level() || mob.getHealth() <= 1.0F || partner.getHealth() <= 1.0F) { endSpar(mob); return; }
            long now = mob.level().getGameTime(), end = tag.getLong("SparCountdownEnd");
            // During the three-second countdown the NPC holds still, and a new number is sent only
            // when the whole-second value drops. Example: 41 ticks left gives ceil(2.05) = 3, not
            // below the stored 3, so nothing is sent; at 40 ticks, 2 is sent.
            if (end > now) {
                mob.setTarget(null); mob.getNavigation().stop(); Vec3 velocity = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, velocity.y, 0.0D);
                int seconds = Math.max(1, (int) Math.ceil((end - now) / 20.0D));
                if (seconds < tag.getInt("SparCountdownSecond")) {
                    tag.putInt("SparCountdownSecond", seconds);
                    partner.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_countdown", seconds), true);
                }
                return;
            }
            // The go message is sent once, because the countdown keys are removed on the first
            // tick after the countdown ends.
            if (tag.contains("SparCountdownEnd")) {
                tag.remove("SparCountdownEnd"); tag.remove("SparCountdownSecond");
                partner.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_go"), true);
            }
            // Sparring clears any NoAi left over from the interaction lock and aims the NPC at its
            // partner.
            mob.setNoAi(false); mob.setTarget(partner);
            return;
        }
        if (mob.level() instanceof ServerLevel serverLevel) {
            // A retaliation target stays selected while shouldAttackPlayer holds, and the key is
            // dropped once it no longer does.
            if (tag.hasUUID("RetaliationPlayer")) {
                Player retaliationTarget = serverLevel.getPlayerByUUID(tag.getUUID("RetaliationPlayer"));
                if (retaliationTarget instanceof ServerPlayer target && target.isAlive() && shouldAttackPlayer(mob, target)) {
                    mob.setTarget(target);
                } else {
                    tag.remove("RetaliationPlayer");
                }
            }
            // Every 10 ticks the NPC scans every player in its level within 32 blocks (1024
            // squared). It targets the nearest one it must attack: an unmasked living corpse in
            // line of sight (cultivators only), or a player it hates at 100. On equal distances
            // the later player wins, because the test is <=.
            if (mob.tickCount % 10 == 0) {
                ServerPlayer nearest = null;
                double nearestDistance = 1024.0D;
                boolean cultivatorNpc = !"fanren".equals(archetypeOf(mob));
                for (ServerPlayer candidate : serverLevel.players()) {
                    double distance = mob.distanceToSqr(candidate);
                    boolean exposedLivingCorpse = cultivatorNpc
                            && CultivationAccessoryItem.isLivingCorpse(candidate)
                            && !DisguiseMaskItem.isWearing(candidate)
                            && mob.getSensing().hasLineOfSight(candidate);
                    // relationship() on a player never met returns a detached tag, so this scan
                    // records nothing for strangers.
                    if (candidate.isAlive()
                            && distance <= nearestDistance
                            && (exposedLivingCorpse || relationship(mob, candidate).getInt("Hatred") >= 100)) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
                if (nearest != null) {
                    mob.setTarget(nearest);
                }
            }

            // Player targets from any source are dropped unless shouldAttackPlayer allows them;
            // non-player targets fall through to the check below.
            if (mob.getTarget() instanceof ServerPlayer targetPlayer) {
                if (shouldAttackPlayer(mob, targetPlayer)) {
                    return;
                }
                mob.setTarget(null);
            }
        }
        // Any live target keeps the NPC in combat, which suspends the interaction freeze, staying
        // and following.
        if (mob.getTarget() instanceof LivingEntity target && target.isAlive()) return;
        // The interaction lock is released when the player is gone, dead, in another level or past
        // the timeout; otherwise the NPC stands still facing them.
        if (tag.hasUUID("InteractingPlayer")) {
            Player player = mob.level().getPlayerByUUID(tag.getUUID("InteractingPlayer"));
            if (player == null || !player.isAlive() || player.level() != mob.level() || mob.level().getGameTime() > tag.getLong("InteractionTimeout")) {
                releaseInteraction(mob);
            } else {
                mob.getNavigation().stop(); Vec3 velocity = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, velocity.y, 0.0D); mob.lookAt(player, 25.0F, 25.0F);
                return;
            }
        }
        // A staying NPC walks back when more than 1.5 blocks (2.25 squared) from the stay point;
        // otherwise it stops horizontal motion.
        if (tag.getBoolean("StayHere")) {
            double x = tag.getDouble("StayX"), y = tag.getDouble("StayY"), z = tag.getDouble("StayZ");
            double distance = mob.distanceToSqr(x, y, z);
            if (distance > 2.25D) mob.getNavigation().moveTo(x, y, z, 0.9D); else { mob.getNavigation().stop(); Vec3 v = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, v.y, 0.0D); }
            return;
        }
        // Following: beyond 32 blocks the NPC teleports next to its owner; beyond 3.5 blocks
        // (12.25 squared) it paths at 1.08 times its personality chase speed; closer than that it
        // stops. Nothing happens while the owner is offline or dead.
        if (!tag.hasUUID("FollowingPlayer") || !(mob.level() instanceof ServerLevel level)) return;
        Player owner = level.getPlayerByUUID(tag.getUUID("FollowingPlayer"));
        if (owner == null || !owner.isAlive()) return;
        double distance = mob.distanceToSqr(owner);
        if (distance > 1024.0D) { mob.teleportTo(owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D); mob.getNavigation().stop(); }
        else if (distance > 12.25D) { mob.getNavigation().moveTo(owner, 1.08D * chaseSpeedMultiplier(mob)); }
        else { mob.getNavigation().stop(); }
    }

    /**
     * Entry point for opening an NPC's menu. Hatred of 100 or a permanent-enemy mark refuses and
     * turns the NPC on the player; an active RefuseUntil only refuses. Otherwise the lock is
     * taken, the meeting is remembered and the full profile is sent with the menu-open flag.
     */
    public static void openInteraction(PathfinderMob mob, ServerPlayer player) {
        ensure(mob, archetypeOf(mob)); CompoundTag relation = relationship(mob, player); long now = mob.level().getGameTime();
        if (relation.getInt("Hatred") >= 100 || relation.getBoolean("PermanentEnemy") || relation.getLong("RefuseUntil") > now) {
            if (relation.getInt("Hatred") >= 100 || relation.getBoolean("PermanentEnemy")) mob.setTarget(player);
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.npc_refuses_interaction")); return;
        }
        // A lock held by another player who has not timed out shows the busy message instead.
        if (!beginInteraction(mob, player)) { player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.npc.busy")); return; }
        rememberPlayer(mob, player); sendProfile(mob, player, true, "");
    }

/**
 * Social actions with their base success percentage, before socialCheck adds personality,
 * relationship, reputation, fatigue and repeat modifiers.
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
     * Takes the per-NPC interaction lock for this player. Another player's lock blocks until its
     * timeout passes, while the same player can re-enter.
     */
    private static boolean beginInteraction(PathfinderMob mob, ServerPlayer player) {
        CompoundTag tag = profile(mob);
        // The lock of a different player counts only until its timeout; after that this player
        // takes over even before tickControlState clears it.
        if (tag.hasUUID("InteractingPlayer") && !tag.getUUID("InteractingPlayer").equals(player.getUUID())
                && mob.level().getGameTime() <= tag.getLong("InteractionTimeout")) {
            return false;
        }
        tag.putUUID("InteractingPlayer", player.getUUID());
        tag.putLong("InteractionTimeout", mob.level().getGameTime() + INTERACTION_TIMEOUT_TICKS);
        // InteractionForcedNoAi guards the saved NoAi state, so a repeat call does not record the
        // NoAi this method set itself, which releaseInteraction would then restore.
        if (!tag.getBoolean("InteractionForcedNoAi")) {
            tag.putBoolean("InteractionPreviousNoAi", mob.isNoAi());
            tag.putBoolean("InteractionForcedNoAi", true);
        }
        mob.getNavigation().stop();
        mob.setTarget(null);
        mob.setNoAi(true);
        Vec3 movement = mob.getDeltaMovement();
        mob.setDeltaMovement(0.0D, movement.y, 0.0D);
        return true;
    }

    /**
     * Only checks that a lock holder is stored, not whether the lock has timed out;
     * tickControlState clears stale locks.
     */
    public static boolean isInteracting(PathfinderMob mob) {
        return profile(mob).hasUUID("InteractingPlayer");
    }

    /**
     * Dispatches one client menu action. Debug relationship edits bypass the lock but need the
     * editor item. Every other action needs the caller to hold the lock, and to stand within 16
     * blocks (256 squared) or the lock is released. Each handler returns a translation key that is
     * shown as the status.
     */
    public static void handleAction(PathfinderMob mob, ServerPlayer player, String action, int index) {
        ensure(mob, archetypeOf(mob));
        if (action.startsWith("DEBUG_RELATION_")) {
            if (holdsDebugEditor(player)) {
                adjustDebugRelationship(mob, player, action.substring("DEBUG_RELATION_".length()), index);
            }
            return;
        }
        if (!isInteractionOwner(mob, player)) {
            return;
        }
        if (mob.distanceToSqr(player) > 256.0D) {
            releaseInteraction(mob);
            return;
        }
        CompoundTag tag = profile(mob);
        // The timeout is pushed forward before dispatch, so HEARTBEAT alone keeps the menu alive.
        tag.putLong("InteractionTimeout", mob.level().getGameTime() + INTERACTION_TIMEOUT_TICKS);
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
        // Guidance milestones count only successful talks, completed trades and accepted quests.
        if (action.startsWith("TALK_") && !status.isBlank()) {
            DaoGuidanceSystem.record(player, "talk_npc");
        } else if ("TRADE_EXCHANGE".equals(action) && "npc.status.trade_complete".equals(status)) {
            DaoGuidanceSystem.record(player, "trade_npc");
        } else if ("QUEST_ACCEPT".equals(action) && "npc.status.quest_accepted".equals(status)) {
            DaoGuidanceSystem.record(player, "accept_quest");
        }
        // Handlers only set the spar and retaliation flags. The flags are consumed after the
        // profile is sent, so the player sees the result, and the lock is then released before the
        // spar starts or the NPC attacks.
        boolean retaliate = tag.getBoolean("SocialRetaliation");
        tag.remove("SocialRetaliation");
        boolean startSpar = tag.getBoolean("StartSpar");
        tag.remove("StartSpar");
        sendProfile(mob, player, false, status);
        if (startSpar) {
            releaseInteraction(mob);
            beginSpar(mob, player);
        } else if (retaliate) {
            releaseInteraction(mob);
            mob.setTarget(player);
        }
    }

    /**
     * Only flags the spar, which handleAction starts after answering. It refuses when either side
     * is already sparring.
     */
    private static String requestSpar(PathfinderMob mob, ServerPlayer player) {
        if (!isSparring(mob) && sparPartner(player) == null) {
            profile(mob).putBoolean("StartSpar", true);
            return "npc.status.spar_started";
        }
        return "npc.status.spar_busy";
    }

    /**
     * Links both sides and starts a 60-tick countdown shown as 3, 2, 1; tickControlState keeps the
     * NPC still until the countdown ends.
     */
    private static void beginSpar(PathfinderMob mob, ServerPlayer player) {
        CompoundTag tag = profile(mob);
        tag.putUUID("SparPlayer", player.getUUID());
        tag.putLong("SparCountdownEnd", mob.level().getGameTime() + 60L);
        tag.putInt("SparCountdownSecond", 3);
        // The player-side link lets sparPartner resolve the NPC from the player.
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
     * True while the spar this entity belongs to is still counting down, whichever side is passed
     * in.
     */
    public static boolean isSparCountdown(LivingEntity entity) {
        LivingEntity partner = sparPartner(entity);
        PathfinderMob mob = entity instanceof PathfinderMob pathfinder && entity instanceof CultivationNpc ? pathfinder
                : partner instanceof PathfinderMob partnerMob && partner instanceof CultivationNpc ? partnerMob : null;
        return mob != null && profile(mob).getLong("SparCountdownEnd") > mob.level().getGameTime();
    }

    /**
     * Sneak-using the debug editor on an NPC consumes the interaction on both sides. The
     * relationship view opens only on the server, and only for operators close enough.
     */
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
     * Finds the other side of a spar from either the player's or the NPC's stored link and
     * resolves it in the current level. It returns null on the client, with no link, or when the
     * partner is not loaded.
     */
    public static LivingEntity sparPartner(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID partnerId = null;
        // The player side is read from the player's own data; the NPC side is read from the
        // profile.
        if (entity instanceof ServerPlayer player && player.getPersistentData().hasUUID("ImmortalCultivationSparNpc")) {
            partnerId = player.getPersistentData().getUUID("ImmortalCultivationSparNpc");
        } else if (entity instanceof PathfinderMob mob && mob instanceof CultivationNpc && profile(mob).hasUUID("SparPlayer")) {
            partnerId = profile(mob).getUUID("SparPlayer");
        }
        if (partnerId == null) {
            return null;
        }
        Entity partner = level.getEntity(partnerId);
        // A player link whose NPC no longer points back at this player is stale, so it is cleared.
        if (entity instanceof ServerPlayer sparPlayer && partner instanceof PathfinderMob sparMob && sparMob instanceof CultivationNpc
                && !(profile(sparMob).hasUUID("SparPlayer") && profile(sparMob).getUUID("SparPlayer").equals(sparPlayer.getUUID()))) {
            // The stale player link is removed so later checks stop resolving it.
            sparPlayer.getPersistentData().remove("ImmortalCultivationSparNpc");
            return null;
        }
        return partner instanceof LivingEntity living ? living : null;
    }

    public static boolean isSparPair(LivingEntity first, LivingEntity second) {
        LivingEntity partner = sparPartner(first);
        return partner != null && partner.getUUID().equals(second.getUUID());
    }

    /**
     * Called when one side is beaten. The weapon-care reward is paid only when the NPC lost to its
     * own partner, and the spar is ended either way.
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

    /**
     * Daily spar reward from sword and saber cultivators, sized by the NPC's archetype tier. A
     * sword cultivator picks yangjian stone in one of three cases and grindstone otherwise, seeded
     * by both UUIDs and the game day, so the choice is fixed for that pair for the whole day.
     */
    private static void rewardWeaponCareSparVictory(PathfinderMob mob, ServerPlayer player) {
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        String baseRewardId;
        if ("sword_cultivator".equals(identity)) {
            long day = mob.level().getGameTime() / TICKS_PER_INGAME_DAY;
            int choice = Math.floorMod(mob.getUUID().hashCode() ^ player.getUUID().hashCode() ^ Long.hashCode(day), 3);
            baseRewardId = choice == 0 ? "yangjian_stone" : "sword_grindstone";
        } else if ("saber_cultivator".equals(identity)) {
            baseRewardId = "saber_grindstone";
        } else {
            return;
        }
        CompoundTag relation = relationship(mob, player);
        // The day is stored plus one, so that day 0 differs from an unset key, which reads as 0.
        long rewardDay = mob.level().getGameTime() / TICKS_PER_INGAME_DAY + 1L;
        if (relation.getLong("WeaponCareSparRewardDay") == rewardDay) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_weapon_care_reward_cooldown"), false);
            return;
        }
        int tier = weaponCareTier(mob);
        ItemStack reward = new ItemStack(item(tieredItemId(baseRewardId, tier)));
        // An unregistered tiered id resolves to air, in which case nothing is given or recorded.
        if (reward.isEmpty() || reward.is(Items.AIR)) {
            return;
        }
        Component rewardName = reward.getHoverName();
        giveToPlayer(player, reward);
        relation.putLong("WeaponCareSparRewardDay", rewardDay);
        saveRelationship(mob, player, relation);
        // A paid reward also adds 2 friendship, 2 trust and 1 affection.
        changeRelationship(mob, player, 2, 2, 1, 0);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_weapon_care_reward", rewardName), false);
    }

    /**
     * Ends a spar from either side. Both links and the countdown keys are cleared, and both sides
     * are healed to full.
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

    /**
     * When the player is hurt outside a spar, each living NPC within 48 blocks whose dao companion
     * is this player reacts. It breaks off any interaction, regains its AI and targets the
     * attacker; an NPC that is itself the attacker is skipped.
     */
    public static void defendDaoCompanion(ServerPlayer player, LivingEntity attacker) {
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
            // Identity comparison, so a companion that attacked its own player is not turned on
            // itself.
            if (mob == attacker) {
                continue;
            }
            if (isInteracting(mob)) {
                releaseInteraction(mob);
            }
            mob.setNoAi(false);
            mob.setTarget(attacker);
            mob.getNavigation().stop();
        }
    }

    /**
     * Trust of 50 lets the player recruit the NPC. An NPC already in another player's sect
     * refuses; asking again as the same leader succeeds.
     */
    private static String inviteToSect(PathfinderMob mob, ServerPlayer player) {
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
     * At trust 75 the NPC becomes the player's master or disciple. The relationship flags are
     * exclusive, and the profile keeps only one of MasterPlayer and DisciplePlayer, replacing any
     * earlier holder of that role.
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

    /**
     * Needs affection of 50 and different genders; an NPC already bound to another player refuses.
     * Forming the bond sets affection to 100.
     */
    private static String formDaoCompanionBond(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relation = relationship(mob, player);
        if (relation.getInt("Affection") < 50) {
            return "npc.status.dao_companion_relation_required";
        }
        // The NPC's gender is compared with the player's stored gender, so a player who never
        // chose one counts as male.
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
        relation.putInt("Affection", 100);
        saveRelationship(mob, player, relation);
        return "npc.status.dao_companion_formed";
    }

    private static boolean isInteractionOwner(PathfinderMob mob, Player player) {
        CompoundTag tag = profile(mob);
        return tag.hasUUID("InteractingPlayer") && tag.getUUID("InteractingPlayer").equals(player.getUUID());
    }

    /**
     * Drops the lock and restores NoAi as it was before beginInteraction. With nothing saved, the
     * key reads false and AI is switched back on.
     */
    private static void releaseInteraction(PathfinderMob mob) {
        CompoundTag tag = profile(mob);
        boolean previousNoAi = tag.getBoolean("InteractionPreviousNoAi");
        tag.remove("InteractingPlayer");
        tag.remove("InteractionTimeout");
        tag.remove("InteractionPreviousNoAi");
        tag.remove("InteractionForcedNoAi");
        mob.setNoAi(previousNoAi);
    }

    /**
     * Hatred of 50 refuses conversation. A talk adds 1 friendship and 1 trust at most once per 100
     * ticks, so rapid clicking does not farm trust.
     */
    private static String talk(PathfinderMob mob, ServerPlayer player, String topic) {
        CompoundTag relation = relationship(mob, player);
        if (relation.getInt("Hatred") >= 50) {
            return "npc.status.hatred_refusal";
        }
        long now = mob.level().getGameTime();
        // The relation is reloaded after changeRelationship so that the timestamp is written onto
        // the tag that call just saved.
        if (now - relation.getLong("LastTalkTime") >= 100L) {
            changeRelationship(mob, player, 1, 1, 0, 0);
            relation = relationship(mob, player);
            relation.putLong("LastTalkTime", now);
            saveRelationship(mob, player, relation);
        }
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        // With an identity stored, the line comes from the identity set; otherwise it comes from a
        // realm or personality group.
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
        // The last index is stored per topic, so the same line is not said twice in a row.
        String lastTag = "LastIdentityDialogue_" + topic;
        CompoundTag npcProfile = profile(mob);
        int last = npcProfile.contains(lastTag) ? npcProfile.getInt(lastTag) : -1;
        int index = first + mob.getRandom().nextInt(count);
        if (count > 1 && index == last) {
            index = first + Math.floorMod(index - first + 1 + mob.getRandom().nextInt(count - 1), count);
        }
        npcProfile.putInt(lastTag, index);
        // Talisman and formation cultivators reuse the wandering cultivator lines.
        String dialogueIdentity = switch (identity) {
            case "talisman_cultivator", "formation_cultivator" -> "wandering_cultivator";
            default -> identity;
        };
        return "npc.dialogue.identity." + dialogueIdentity + "." + index;
    }

    /**
     * Groups the realm index into dialogue sets. Indexes 5 to 9 share one group, and anything
     * else, including 0, uses the mortal group.
     */
    private static String realmDialogueGroup(PathfinderMob mob) {
        int realmIndex = CultivationLevels.getRealmIndex(profile(mob).getString("Realm"));
        return switch (realmIndex) {
            case 1 -> "lianqi";
            case 2 -> "zhuji";
            case 3 -> "jindan";
            case 4 -> "yuanying";
            case 5, 6, 7, 8, 9 -> "higher";
            default -> "mortal";
        };
    }

    /**
     * Gives one item from the held stack (main hand first, then off hand). Its quality is judged
     * before insertion, it goes into the NPC's inventory, and the tier sets the relationship
     * change. A POOR gift costs 4 friendship and adds 3 hatred; an EXCELLENT one adds 12
     * friendship, 7 trust and 5 affection and removes 4 hatred.
     */
    private static String giveGift(PathfinderMob mob, ServerPlayer player) {
        ItemStack held = heldStack(player);
        if (held.isEmpty()) {
            return "npc.status.no_held_item";
        }
        List<ItemStack> inventory = inventory(mob);
        ItemStack gift = held.copyWithCount(1);
        GiftEvaluation evaluation = evaluateGift(mob, gift);
        // A copy is inserted because insertInventory shrinks the stack it is given.
        if (!insertInventory(inventory, gift.copy())) {
            return "npc.status.inventory_full";
        }
        // Creative players keep the item; the NPC still receives it.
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

    /**
     * Tier thresholds are multiples of the expectation: below it is POOR, below twice it
     * ACCEPTABLE, below four times GOOD, and anything else EXCELLENT. Example: an expectation of
     * 1000 and a quality of 3500 give GOOD.
     */
    private static GiftEvaluation evaluateGift(PathfinderMob mob, ItemStack stack) {
        int quality = giftQuality(stack);
        int expected = giftExpectation(mob);
        GiftTier tier;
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

    /**
     * System shop price of the stack, raised to at least 1 so even worthless items have a quality.
     */
    private static int giftQuality(ItemStack stack) {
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

    /**
     * Resolves a translation key to a random variation.
     * npc.dialogue.* keys pick one of six variants, other keys one of three;
     * variant 0 is the base key itself, the others append ".1", ".2", ...
     */
    private static String randomDialogue(PathfinderMob mob, String baseKey) {
        // Dialogue keys have six variants and status keys three, so both sets of translation
        // entries must exist up to .5 and .2.
        int variants = baseKey.startsWith("npc.dialogue.") ? 6 : 3;
        int variant = mob.getRandom().nextInt(variants);
        return variant == 0 ? baseKey : baseKey + "." + variant;
    }

    /**
     * The realm index is clamped into the table, so negative indexes use the first entry and
     * anything past 9 uses the last.
     */
    private static int giftExpectation(PathfinderMob mob) {
        String realm = profile(mob).getString("Realm");
        int realmIndex = CultivationLevels.getRealmIndex(realm);
        int clamped = Mth.clamp(realmIndex, 0, GIFT_EXPECTATION_BY_REALM.size() - 1);
        return GIFT_EXPECTATION_BY_REALM.get(clamped);
    }private static String performSocialAction(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        // Resolves one social action against this player. It rolls against the computed chance,
        // builds the outcome, then updates fatigue, repeat and per-action counters, fear, grudge
        // and the four relationship values. Fear and grudge stay within 0..100.
        CompoundTag relation = relationship(mob, player);
        SocialCheck check = socialCheck(mob, player, relation, action);
        long gameTime = mob.level().getGameTime();
        String key = action.name().toLowerCase(Locale.ROOT);
        boolean success = mob.getRandom().nextInt(100) < check.chance();
        // Lifetime count of this action by this player. It is only ever incremented, so the insult
        // and threat thresholds below accumulate across days.
        int count = relation.getInt(key + "Count") + 1;

        SocialOutcome outcome = socialOutcome(mob, player, relation, action, success, check, count);
        // Fatigue rises by one per action, up to 8, after socialCheck has decayed it.
        relation.putInt("SocialFatigue", Math.min(8, check.fatigue() + 1));
        relation.putLong("LastSocialTime", gameTime);
        relation.putString("LastSocialAction", key);
        relation.putInt("SocialRepeat", check.repeats());
        relation.putInt(key + "Count", count);
        relation.putInt("Fear", Mth.clamp(relation.getInt("Fear") + outcome.fear(), 0, 100));
        relation.putInt("Grudge", Mth.clamp(relation.getInt("Grudge") + outcome.grudge(), 0, 100));
        applyRelationshipDelta(relation, outcome.friendship(), outcome.trust(), outcome.affection(), outcome.hatred());
        int hatred = relation.getInt("Hatred");

        // A third insult or a second threat refuses this player for a minute.
        if ((action == SocialAction.INSULT && count >= 3) || (action == SocialAction.THREATEN && count >= 2)) relation.putLong("RefuseUntil", gameTime + SOCIAL_REFUSAL_TICKS);
        // An eighth insult, a sixth threat, hatred of 100 or a grudge of 90 marks a permanent
        // enemy, which shouldAttackPlayer then treats as hostile.
        if ((action == SocialAction.INSULT && count >= 8) || (action == SocialAction.THREATEN && count >= 6) || hatred >= 100 || relation.getInt("Grudge") >= 90) relation.putBoolean("PermanentEnemy", true);
        saveRelationship(mob, player, relation);
        // Insults cost allies 3 and threats 5, spread by spreadSocialOffenseToAllies.
        if (action == SocialAction.INSULT || action == SocialAction.THREATEN) spreadSocialOffenseToAllies(mob, player, action == SocialAction.INSULT ? 3 : 5);
        // The retaliation flag is read by handleAction after the status is sent.
        if (outcome.retaliate() || relation.getBoolean("PermanentEnemy")) profile(mob).putBoolean("SocialRetaliation", true);
        return randomDialogue(mob, outcome.statusKey());
    }

    /**
     * Computes the success chance together with the decayed fatigue and repeat counts. Example:
     * PRAISE at 65 to a proud NPC (+25), with neutral relation and reputation, fatigue 2 and one
     * repeat, gives 65 + 25 - 14 - 9 = 67. The result is clamped into 5..95.
     */
    private static SocialCheck socialCheck(PathfinderMob mob, ServerPlayer player, CompoundTag relation, SocialAction action) {
        // Fatigue drops by 1 for each full 1200 ticks since the last social action and resets
        // after a whole day; repeats grow when the same action is used again within that day.
        long delta = Math.max(0L, mob.level().getGameTime() - relation.getLong("LastSocialTime"));
        boolean newDay = delta >= SOCIAL_CHANCE_RESET_TICKS;
        int fatigue = newDay ? 0 : Math.max(0, relation.getInt("SocialFatigue") - (int) (delta / 1_200L));
        String key = action.name().toLowerCase(Locale.ROOT);
        int repeats = !newDay && key.equals(relation.getString("LastSocialAction")) ? relation.getInt("SocialRepeat") + 1 : 0;
        String personality = personality(mob, archetypeOf(mob));
        int chance = action.baseChance() + personalitySocialModifier(personality, action)
                + relationshipSocialModifier(relation, action) + reputationSocialModifier(mob, player, action)
                + (action == SocialAction.THREATEN ? threatPowerModifier(mob, player) : 0)
                - fatigue * 7 - repeats * 9;
        return new SocialCheck(Mth.clamp(chance, 5, 95), fatigue, repeats);
    }


    /**
     * Chance preview for the debug view. It only reads, and relationship() on an unknown player
     * returns a detached tag, so nothing is stored.
     */
    private static int socialSuccessChance(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        return socialCheck(mob, player, relationship(mob, player), action).chance();
    }

    /**
     * Player reputation helps praise and jokes; insults ignore it; threats compare the player's
     * reputation with the NPC's. Example: reputation 40 gives praise +5 and jokes +3, and a threat
     * against an NPC of reputation 18 gives (40 - 18) / 4 = 5.
     */
    private static int reputationSocialModifier(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        int reputation = playerReputation(player);
        return switch (action) {
            case PRAISE -> Mth.clamp(reputation / 8, -12, 12);
            case JOKE -> Mth.clamp(reputation / 12, -8, 8);
            case INSULT -> 0;
            case THREATEN -> {
                int selfReputation = profile(mob).getInt("Reputation");
                yield Mth.clamp((reputation - selfReputation) / 4, -20, 20);
            }
        };
    }

    /**
     * Combines the NPC-social reputation stored on the player with the moral axis centred on 50,
     * clamped to -100..100. Example: moral 80 and social 10 give 40.
     */
    private static int playerReputation(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int socialReputation = data.getInt("ImmortalCultivationNpcReputation");
        int moralAxis = ModAttachments.getData(player).moral() - 50;
        return Mth.clamp(socialReputation + moralAxis, -100, 100);
    }

    private static void addPlayerReputation(ServerPlayer player, int amount) {
        CompoundTag data = player.getPersistentData();
        data.putInt(
                "ImmortalCultivationNpcReputation",
                Mth.clamp(data.getInt("ImmortalCultivationNpcReputation") + amount, -100, 100)
        );
    }

    /**
     * Threat bonus from relative strength: 7 per stage ahead, within ±35, plus a power comparison
     * worth up to ±30. Power is max health plus 8 per attack point plus 4 per armor point.
     * Example: player power 28 against NPC power 80 gives (28 - 80) / 80 * 30 = -19.5, rounded to
     * -19.
     */
    private static int threatPowerModifier(PathfinderMob mob, ServerPlayer player) {
        int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        int npcRealm = CultivationLevels.getStageIndex(profile(mob).getString("Realm"));
        int realmModifier = Mth.clamp((playerRealm - npcRealm) * 7, -35, 35);
        double playerPower = player.getMaxHealth() + player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0 + player.getAttributeValue(Attributes.ARMOR) * 4.0;
        double npcPower = mob.getMaxHealth() + mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0 + mob.getAttributeValue(Attributes.ARMOR) * 4.0;
        double scale = Math.max(1.0, Math.max(playerPower, npcPower));
        int powerModifier = Mth.clamp((int) Math.round((playerPower - npcPower) / scale * 30.0), -30, 30);
        return realmModifier + powerModifier;
    }

    /**
     * Personality shifts the success chance of each action. A proud NPC is easy to praise and to
     * sting with insults but hard to threaten, and a cautious one is easy to threaten. For INSULT,
     * success means the insult lands.
     */
    private static int personalitySocialModifier(String personality, SocialAction action) {
        return switch (action) {
            case PRAISE -> switch (personality) {
                case "proud" -> 25;
                case "gentle" -> 12;
                case "scholarly" -> 6;
                case "aggressive" -> -12;
                case "cautious" -> -6;
                default -> 0;
            };
            case JOKE -> switch (personality) {
                case "wandering" -> 25;
                case "gentle" -> 12;
                case "aggressive" -> 5;
                case "scholarly" -> -15;
                case "cautious" -> -10;
                case "proud" -> -5;
                default -> 0;
            };
            case INSULT -> switch (personality) {
                case "proud" -> 30;
                case "aggressive" -> 22;
                case "gentle" -> 10;
                case "scholarly" -> 5;
                case "cautious" -> -10;
                case "wandering" -> -15;
                default -> 0;
            };
            case THREATEN -> switch (personality) {
                case "cautious" -> 28;
                case "gentle" -> 16;
                case "scholarly" -> 6;
                case "wandering" -> -10;
                case "proud" -> -25;
                case "aggressive" -> -30;
                default -> 0;
            };
        };
    }

    /**
     * Warm relations ease praise and jokes. Hatred, and strong friendship either way, make insults
     * land, and hatred above trust makes threats land. Example: friendship 30, trust 20, affection
     * 10 and no hatred give +6 to praise.
     */
    private static int relationshipSocialModifier(CompoundTag relation, SocialAction action) {
        int friendship = relation.getInt("Friendship");
        int trust = relation.getInt("Trust");
        int affection = relation.getInt("Affection");
        int hatred = relation.getInt("Hatred");
        return switch (action) {
            case PRAISE -> Mth.clamp((friendship + trust + affection - hatred) / 10, -20, 20);
            case JOKE -> Mth.clamp((friendship + trust + affection - hatred) / 10, -20, 20);
            case INSULT -> Mth.clamp((hatred + Math.abs(friendship) / 2) / 7, -10, 20);
            case THREATEN -> Mth.clamp((hatred - trust) / 8, -20, 20);
        };
    }

    /**
     * Outcome fields are, in order, the deltas for friendship, trust, affection, hatred, fear and
     * grudge, then whether the NPC retaliates, then the status key.
     */
    private static SocialOutcome socialOutcome(PathfinderMob mob, ServerPlayer player, CompoundTag relation,
            SocialAction action, boolean success, SocialCheck check, int count) {
        return switch (action) {
            case PRAISE -> success
                    ? new SocialOutcome(4, 2, 1, -1, 0, -1, false, "npc.status.praised")
                    : new SocialOutcome(-1, -1, 0, 1, 0, 1, false, "npc.status.praise_failed");
            case JOKE -> success
                    ? new SocialOutcome(4, 1, 1, -1, 0, -1, false, "npc.status.joke_success")
                    : new SocialOutcome(-2, -1, 0, 1, 0, 1, false, "npc.status.joke_failed");
            case INSULT -> insultOutcome(mob, relation, success, count);
            case THREATEN -> threatOutcome(mob, player, relation, success, check, count);
        };
    }

    /**
     * A landed insult scales with personality anger and how warm the relation was. Example: a
     * proud NPC with warmth 1 takes hatred 7 + 4 + 1 = 12, friendship -11, trust -9, affection -3
     * and grudge 6. It retaliates from the fifth insult, or from the third when proud or
     * aggressive and hatred would reach 40.
     */
    private static SocialOutcome insultOutcome(PathfinderMob mob, CompoundTag relation, boolean success, int count) {
        String personality = personality(mob, archetypeOf(mob));
        int personalityAnger = switch (personality) {
            case "proud" -> 4;
            case "aggressive" -> 3;
            case "cautious", "wandering" -> -2;
            case "gentle", "scholarly" -> -1;
            default -> 0;
        };
        // Warmth is (friendship + trust + affection) / 60, never below 0, so a close friend is
        // hurt more by an insult.
        int warmth = Math.max(0, (relation.getInt("Friendship") + relation.getInt("Trust") + relation.getInt("Affection")) / 60);
        if (!success) return new SocialOutcome(-2, -1, 0, 2, 0, 2, false, "npc.status.insult_ignored");
        int hatred = Mth.clamp(7 + personalityAnger + warmth, 4, 16);
        boolean retaliate = count >= 5 || (count >= 3 && ("proud".equals(personality) || "aggressive".equals(personality)) && relation.getInt("Hatred") + hatred >= 40);
        return new SocialOutcome(-Mth.clamp(6 + personalityAnger + warmth, 3, 15),
                -Mth.clamp(4 + personalityAnger + warmth, 2, 12), -Math.max(1, 2 + warmth),
                hatred, 0, Math.max(3, hatred / 2), retaliate,
                retaliate ? "npc.status.insult_retaliation" : "npc.status.insulted");
    }

    /**
     * A successful threat frightens the NPC: fear is 8, plus 2 per stage the player is ahead, plus
     * 2 per repeat, within 5..30. A failed threat adds 12 hatred and at least 10 grudge.
     */
    private static SocialOutcome threatOutcome(PathfinderMob mob, ServerPlayer player, CompoundTag relation,
            boolean success, SocialCheck check, int count) {
        if (success) {
            int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
            int npcRealm = CultivationLevels.getStageIndex(profile(mob).getString("Realm"));
            int baseFear = Mth.clamp(8 + Math.max(0, playerRealm - npcRealm) * 2 + check.repeats() * 2, 5, 30);
            // The && order means an item is only taken once stored fear plus the new fear reaches
            // 20.
            boolean surrenderItem = relation.getInt("Fear") + baseFear >= 20 && surrenderOneItem(mob, player);
            return new SocialOutcome(-3, -8, -1, 5, baseFear, 3, false,
                    surrenderItem ? "npc.status.threatened_item" : "npc.status.threatened_cowed");
        }
        String personality = personality(mob, archetypeOf(mob));
        // A failed threat brings retaliation from the third threat, or at a chance of 30 or less
        // from a proud or aggressive NPC.
        boolean retaliate = count >= 3 || (check.chance() <= 30 && ("proud".equals(personality) || "aggressive".equals(personality)));
        return new SocialOutcome(-8, -4, -2, 12, -3, 10 + check.repeats() * 2,
                retaliate, retaliate ? "npc.status.threat_retaliation" : "npc.status.threatened");
    }

    /**
     * Takes one item from the first non-empty slot and gives it to the player, dropping it at
     * their feet if their inventory is full.
     */
    private static boolean surrenderOneItem(PathfinderMob mob, ServerPlayer player) {
        List<ItemStack> items = inventory(mob);
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ItemStack one = stack.copyWithCount(1);
            stack.shrink(1);
            if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
            writeInventory(mob, profile(mob), items);
            giveToPlayer(player, one);
            return true;
        }
        return false;
    }

    /**
     * Every CultivationNpc within 24 blocks that counts as a social ally loses friendship by
     * amount, loses trust by half of it and gains hatred by half of it, at least 1 each. Example:
     * an insult (3) costs each ally 3 friendship and 1 trust and adds 1 hatred.
     */
    private static void spreadSocialOffenseToAllies(PathfinderMob mob, ServerPlayer player, int amount) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        for (PathfinderMob ally : level.getEntitiesOfClass(PathfinderMob.class, mob.getBoundingBox().inflate(24.0),
                entity -> entity != mob && entity instanceof CultivationNpc && isSocialAlly(mob, entity))) {
            changeRelationship(ally, player, -amount, -Math.max(1, amount / 2), 0, Math.max(1, amount / 2));
        }
    }

    /**
     * Two entities are combat allies when they are the same entity, allied by team, one owns the
     * other's undead, or the NPC is the player's dao companion, follower or sect member. Between
     * two NPCs, being social allies or sharing a companion or sect leader also counts. The last
     * line swaps the arguments once so that a player and NPC pair is judged from the NPC side. The
     * swapped call cannot swap again, because its second argument is then not an NPC.
     */
    public static boolean areCombatAllies(LivingEntity first, LivingEntity second) {
        if (first == second || first.isAlliedTo(second) || second.isAlliedTo(first)) return true;
        if (UndeadControl.isOwnedByOwnerUuid(first, second.getUUID())
                || UndeadControl.isOwnedByOwnerUuid(second, first.getUUID())) return true;
        if (first instanceof PathfinderMob firstMob && first instanceof CultivationNpc) {
            ensure(firstMob, archetypeOf(firstMob));
            CompoundTag firstProfile = profile(firstMob);
            if (second instanceof Player human && (matchesPlayerBond(firstProfile, "DaoCompanionPlayer", human)
                    || matchesPlayerBond(firstProfile, "FollowingPlayer", human)
                    || matchesPlayerBond(firstProfile, "SectLeader", human))) return true;
            if (second instanceof PathfinderMob secondMob && second instanceof CultivationNpc) {
                ensure(secondMob, archetypeOf(secondMob));
                CompoundTag secondProfile = profile(secondMob);
                return isSocialAlly(firstMob, secondMob) || sameBond(firstProfile, secondProfile, "DaoCompanionPlayer")
                        || sameBond(firstProfile, secondProfile, "SectLeader");
            }
        }
        return second instanceof PathfinderMob && second instanceof CultivationNpc && areCombatAllies(second, first);
    }

    /**
     * Multipart hits are resolved to the parent entity first. Only projectiles from a
     * CultivationNpc aimed at a living target are filtered, down to combat enemies; anything else
     * may hit.
     */
    public static boolean canNpcProjectileHit(Entity projectileOwner, Entity target) {
        target = ModelBonePartEntity.resolveParent(target);
        if (!(projectileOwner instanceof CultivationNpc) || !(projectileOwner instanceof LivingEntity owner)
                || !(target instanceof LivingEntity candidate)) return true;
        return isCombatEnemy(owner, candidate);
    }

    /**
     * Marks an effect fired by an NPC so it can still be recognised after its owner is gone.
     */
    public static void markNpcOwnedEffect(Entity effect, Entity owner) {
        if (effect == null || !(owner instanceof CultivationNpc)) return;
        effect.getPersistentData().putBoolean("ImmortalCultivationNpcOwnedAtLaunch", true);
    }

    /**
     * A marked effect is orphaned once its owner is no longer a living, present CultivationNpc in
     * the same level; unmarked effects are never orphaned.
     */
    public static boolean isOrphanedNpcEffect(Entity effect, Entity owner) {
        if (effect == null || !effect.getPersistentData().getBoolean("ImmortalCultivationNpcOwnedAtLaunch")) return false;
        return !(owner instanceof CultivationNpc) || !(owner instanceof LivingEntity living)
                || !living.isAlive() || living.isRemoved() || living.level() != effect.level();
    }

    /**
     * On the server, marks a projectile launched by an NPC and discards it once it is orphaned.
     * Called at the start of tick, before it can move or hit anything; true when it was discarded.
     */
    public static boolean discardOrphanedNpcEffect(Projectile effect) {
        // Marking runs on every call, so the mark is set on the first tick, while the owner can
        // still be resolved.
        if (effect.level().isClientSide) return false;
        Entity owner = effect.getOwner();
        markNpcOwnedEffect(effect, owner);
        if (!isOrphanedNpcEffect(effect, owner)) return false;
        effect.discard();
        return true;
    }

    /**
     * Orphaned NPC effects never hit; otherwise the projectile rule decides.
     */
    public static boolean canNpcEffectHit(Entity effect, Entity owner, Entity target) {
        if (isOrphanedNpcEffect(effect, owner)) return false;
        return canNpcProjectileHit(owner, target);
    }

    /**
     * The attacker is the source entity when it is living, else the living owner of a direct
     * projectile, else null.
     */
    public static LivingEntity damageAttacker(DamageSource source) {
        if (source.getEntity() instanceof LivingEntity living) return living;
        return source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity living
                ? living : null;
    }

    /**
     * True when an NPC, directly or through its projectile, damages a target it does not count as
     * a combat enemy.
     */
    public static boolean isNonCombatNpcDamage(DamageSource source, LivingEntity target) {
        LivingEntity attacker = damageAttacker(source);
        return attacker instanceof CultivationNpc && !isCombatEnemy(attacker, target);
    }

    /**
     * An NPC fights its target, whoever last hurt it, its spar partner, allies of its target, mobs
     * targeting it or having hurt it, and players that shouldAttackPlayer selects. Allies, itself
     * and dead targets are never enemies.
     */
    public static boolean isCombatEnemy(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive() || areCombatAllies(attacker, target)) return false;
        if (attacker instanceof PathfinderMob npc && attacker instanceof CultivationNpc) {
            LivingEntity npcTarget = npc.getTarget();
            if (target == npcTarget || target == npc.getLastHurtByMob() || isSparPair(attacker, target)) return true;
            if (npcTarget != null && areCombatAllies(npcTarget, target)) return true;
            if (target instanceof Mob targetMob && (targetMob.getTarget() == attacker || targetMob.getLastHurtByMob() == attacker)) return true;
            return target instanceof ServerPlayer player && shouldAttackPlayer(npc, player);
        }
        // Attackers that are not NPCs fall back to the team alliance check.
        return !attacker.isAlliedTo(target);
    }

    private static boolean matchesPlayerBond(CompoundTag profile, String key, Player player) {
        return profile.hasUUID(key) && profile.getUUID(key).equals(player.getUUID());
    }

    private static boolean sameBond(CompoundTag first, CompoundTag second, String key) {
        return first.hasUUID(key) && second.hasUUID(key) && first.getUUID(key).equals(second.getUUID(key));
    }

    /**
     * Two NPCs are social allies when they share a non-blank identity or their names begin with
     * the same character, which for generated names is the surname. ensure runs on the second NPC
     * only.
     */
    private static boolean isSocialAlly(PathfinderMob first, PathfinderMob second) {
        ensure(second, archetypeOf(second));
        String firstIdentity = profile(first).getString("Identity");
        String secondIdentity = profile(second).getString("Identity");
        if (!firstIdentity.isBlank() && firstIdentity.equals(secondIdentity)) return true;
        String firstName = profile(first).getString("Name");
        String secondName = profile(second).getString("Name");
        return !firstName.isBlank() && !secondName.isBlank()
                && firstName.codePointAt(0) == secondName.codePointAt(0);
    }

    /**
     * Result of socialCheck: the clamped chance, plus the decayed fatigue and repeat counts that
     * are written back after the roll.
     */
    private record SocialCheck(int chance, int fatigue, int repeats) {}
    private record SocialOutcome(int friendship, int trust, int affection, int hatred,
            int fear, int grudge, boolean retaliate, String statusKey) {}

    /**
     * One trade line sent to the client: the NPC slot holding the goods, the price, and one unit
     * per exchange. availableCount is the stack size in that slot.
     */
    public record TradeOffer(
            int inventorySlot,
            String currencyItemId,
            int price,
            String resultItemId,
            int resultCount,
            int availableCount) {}

    /**
     * Buys one unit from an offer. Offers are rebuilt at action time from the current inventory
     * and trust, and a hatred of 50 refuses the trade.
     */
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
        if (countItem(player, currency) < offer.price()) {
            return "npc.status.trade_missing";
        }
        List<ItemStack> inventory = inventory(mob);
        if (offer.inventorySlot() < 0 || offer.inventorySlot() >= inventory.size()) {
            return "npc.status.trade_sold_out";
        }
        ItemStack stock = inventory.get(offer.inventorySlot());
        // The slot is checked again for item and count in case the inventory changed after the
        // list was built.
        if (stock.isEmpty() || stock.getItem() != result || stock.getCount() < offer.resultCount()) {
            return "npc.status.trade_sold_out";
        }
        // Identity-protected items are refused here as well as being left out of the offer list.
        if (isIdentityProtectedTradeItem(mob, stock)) {
            return "npc.status.trade_invalid";
        }
        // Creative players pay nothing, but the currency is still added to the NPC's stock below.
        if (!player.getAbilities().instabuild) {
            removeItems(player, currency, offer.price());
        }
        ItemStack purchased = stock.copyWithCount(offer.resultCount());
        stock.shrink(offer.resultCount());
        if (stock.isEmpty()) {
            inventory.set(offer.inventorySlot(), ItemStack.EMPTY);
        }
        // The price goes into the NPC's inventory and can be listed again by other NPC logic, and
        // each completed trade adds 1 friendship and 1 trust.
        insertInventory(inventory, new ItemStack(currency, offer.price()));
        writeInventory(mob, profile(mob), inventory);
        giveToPlayer(player, purchased);
        changeRelationship(mob, player, 1, 1, 0, 0);
        return "npc.status.trade_complete";
    }

    /**
     * QuestState per player: 0 is none, 1 accepted, 2 completed. The id of the accepted quest is
     * stored so a later change in the NPC's current quest can be detected.
     */
    private static String acceptQuest(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relationship = relationship(mob, player);
        if (relationship.getInt("QuestState") != 0) {
            return "npc.status.quest_already_accepted";
        }
        relationship.putInt("QuestState", 1);
        relationship.putString("QuestId", quest(mob).id());
        saveRelationship(mob, player, relationship);
        return "npc.status.quest_accepted";
    }

    /**
     * Hands in an accepted quest. The NPC must still offer the same quest, the player must carry
     * the items and the NPC must hold the reward. State 2 blocks repeating the quest and is
     * cleared only when the NPC's current quest changes.
     */
    private static String completeQuest(PathfinderMob mob, ServerPlayer player) {
        CompoundTag relationship = relationship(mob, player);
        QuestDef quest = quest(mob);
        // An accepted quest that no longer matches the NPC's current quest is discarded.
        if (relationship.getInt("QuestState") != 0 && !quest.id().equals(relationship.getString("QuestId"))) {
            // Resetting here lets the player accept the NPC's new quest.
            relationship.putInt("QuestState", 0);
            relationship.remove("QuestId");
            saveRelationship(mob, player, relationship);
            return "npc.status.quest_not_accepted";
        }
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
        // The reward is checked against NPC stock before anything is taken from the player.
        if (countInventoryItem(inventory, reward) < quest.rewardCount()) {
            return "npc.status.quest_reward_unavailable";
        }
        if (!player.getAbilities().instabuild) {
            removeItems(player, required, quest.requiredCount());
        }
        removeInventoryItems(inventory, reward, quest.rewardCount());
        // The handed-in items go into the NPC's inventory, where they can fund other quests or be
        // sold.
        insertInventory(inventory, new ItemStack(required, quest.requiredCount()));
        writeInventory(mob, profile(mob), inventory);
        giveItemsToPlayer(player, reward, quest.rewardCount());
        relationship.putInt("QuestState", 2);
        saveRelationship(mob, player, relationship);
        // A uuid:questId record is also appended to CompletedQuests on the NPC.
        ListTag completed = profile(mob).getList("CompletedQuests", 8);
        completed.add(StringTag.valueOf(player.getUUID() + ":" + quest.id()));
        profile(mob).put("CompletedQuests", completed);
        changeRelationship(mob, player, 10, 8, 2, -5);
        addPlayerReputation(player, 5);
        // The luck bonus is keyed by NPC and quest id, which LuckSystem.rewardOnce uses to grant
        // it once.
        LuckSystem.rewardOnce(player, "npc_" + mob.getUUID() + "_" + quest.id(), 3);
        return "npc.status.quest_completed";
    }

    /**
     * Following clears staying, and CommandOwner records who gave the last command.
     */
    private static String followPlayer(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("FollowingPlayer", player.getUUID());
        data.putUUID("CommandOwner", player.getUUID());
        data.putBoolean("StayHere", false);
        return "npc.status.following";
    }

    /**
     * Toggles off only for the player already being followed; any other player takes over
     * following.
     */
    private static String toggleFollow(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        if (data.hasUUID("FollowingPlayer") && data.getUUID("FollowingPlayer").equals(player.getUUID())) {
            data.remove("FollowingPlayer");
            data.remove("CommandOwner");
            data.putBoolean("StayHere", false);
            mob.getNavigation().stop();
            return "npc.status.not_following";
        }
        return followPlayer(mob, player);
    }

    /**
     * Stays at the current position; tickControlState walks the NPC back there when it is pushed
     * more than 1.5 blocks away.
     */
    private static String stayHere(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("CommandOwner", player.getUUID());
        data.remove("FollowingPlayer");
        data.putBoolean("StayHere", true);
        data.putDouble("StayX", mob.getX());
        data.putDouble("StayY", mob.getY());
        data.putDouble("StayZ", mob.getZ());
        mob.getNavigation().stop();
        return "npc.status.staying";
    }

    /**
     * Clears following and staying; the saved home is kept.
     */
    private static String moveFreely(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.remove("FollowingPlayer");
        data.remove("CommandOwner");
        data.putBoolean("StayHere", false);
        mob.getNavigation().stop();
        return "npc.status.moving_freely";
    }

    /**
     * Records the home only; movement does not change until goHome.
     */
    private static String setHome(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        data.putUUID("CommandOwner", player.getUUID());
        data.putBoolean("HasHome", true);
        data.putDouble("HomeX", mob.getX());
        data.putDouble("HomeY", mob.getY());
        data.putDouble("HomeZ", mob.getZ());
        return "npc.status.home_set";
    }

    /**
     * Going home reuses stay mode with the home as the stay point, so the NPC walks there and then
     * remains.
     */
    private static String goHome(PathfinderMob mob, ServerPlayer player) {
        CompoundTag data = profile(mob);
        if (!data.getBoolean("HasHome")) {
            return "npc.status.no_home";
        }
        data.putUUID("CommandOwner", player.getUUID());
        data.remove("FollowingPlayer");
        data.putBoolean("StayHere", true);
        data.putDouble("StayX", data.getDouble("HomeX"));
        data.putDouble("StayY", data.getDouble("HomeY"));
        data.putDouble("StayZ", data.getDouble("HomeZ"));
        mob.getNavigation().stop();
        return "npc.status.going_home";
    }

    /**
     * Spell-specific trust from ModSpells plus the teacher's stage bonus, clamped to 0..100.
     */
    private static int spellLearningTrustRequired(PathfinderMob mob, String spellId) {
        CultivationLevels.LevelDef teacherLevel = CultivationLevels.getLevelDef(profile(mob).getString("Realm"));
        // Teachers in the middle or late stage of their realm ask for a little more trust.
        int stageAdjustment = switch (teacherLevel.stage()) {
            case "中期" -> 2;
            case "后期" -> 5;
            default -> 0;
        };
        return Mth.clamp(ModSpells.npcLearningTrustRequired(spellId) + stageAdjustment, 0, 100);
    }

    private static int methodLearningTrustRequired(PathfinderMob mob) {
        return learningTrustRequired(profile(mob).getString("Realm"), METHOD_LEARNING_TRUST_BY_REALM);
    }

    /**
     * Example: a teacher at realm index 3 in the late stage needs 40 + 5 = 45 trust. Indexes
     * beyond the table use its last entry, 100.
     */
    private static int learningTrustRequired(String teacherRealm, List<Integer> byRealm) {
        int realmIndex = Mth.clamp(CultivationLevels.getRealmIndex(teacherRealm), 0, byRealm.size() - 1);
        CultivationLevels.LevelDef teacherLevel = CultivationLevels.getLevelDef(teacherRealm);
        int stageAdjustment = switch (teacherLevel.stage()) {
            case "中期" -> 2;
            case "后期" -> 5;
            default -> 0;
        };
        return Mth.clamp(byRealm.get(realmIndex) + stageAdjustment, 0, 100);
    }

    /**
     * Teaches the spell at index in the NPC's stored spell order, after trust, realm and
     * known-spell checks. The lock is released either way.
     */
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
        // Creative players learn at once; others start a timed learning session on the client
        // through ModPayloads, and completeNpcLearning checks everything again when the session
        // ends.
        if (player.getAbilities().instabuild) {
            completeNpcLearning(player, mob.getId(), "spell", spellId);
            releaseInteraction(mob);
            return "npc.status.spell_learned";
        }
        ModPayloads.beginNpcLearning(player, mob.getId(), "spell", spellId, profile(mob).getString("Realm"));
        releaseInteraction(mob);
        return "npc.status.learning_started";
    }

    /**
     * Teaches the NPC's active method after the trust check.
     */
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
        // A method the player already practised is switched back to active without a lesson.
        if (data.methodProficiencies().containsKey(methodId)) {
            ModAttachments.setData(player, data.withActiveCultivationMethod(methodId));
            ServerEvents.syncPlayerData(player);
            return "npc.status.method_learned";
        }
        // Otherwise learning works as for spells: instant in creative mode, a timed session for
        // everyone else.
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
     * Completes a learning session, looking the NPC up by entity id. Time has passed since the
     * session began, so trust, the NPC's current spells or method, and the player's realm and
     * known spells are all checked again; any failure ends silently. A learned spell adds 1 trust
     * and a method 2.
     */
    public static void completeNpcLearning(ServerPlayer player, int entityId, String type, String id) {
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
            // The previous active method keeps a proficiency entry before the new one becomes
            // active.
            ModAttachments.setData(player, rememberMethod(data, id).withActiveCultivationMethod(id));
            changeRelationship(mob, player, 0, 2, 0, 0);
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.method_activated",
                    Component.translatable(CultivationMethods.get(id).nameKey())));
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * The player teaches one of their known spells, chosen by index in the player's list. The NPC
     * needs trust 10, NPC support for that spell and a realm that meets its requirement; success
     * adds 2 friendship and 2 trust.
     */
    private static String teachNpcSpell(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Trust") < NPC_LEARNING_TRUST_REQUIRED) {
            return "npc.status.teaching_locked";
        }
        List<String> spells = ModAttachments.getData(player).knownSpells();
        if (index < 0 || index >= spells.size()) {
            return "npc.status.teaching_invalid";
        }
        // The id is normalized so aliases match the NPC's stored spells.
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
        npcSpells.add(spellId);
        profile(mob).put("Spells", stringList(npcSpells));
        changeRelationship(mob, player, 2, 2, 0, 0);
        return "npc.status.npc_spell_learned";
    }

    /**
     * The player teaches a method by index into learnedMethodIds, which follows
     * CultivationMethods.allMethods order.
     */
    private static String teachNpcMethod(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Trust") < NPC_LEARNING_TRUST_REQUIRED) {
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
        // The NPC then picks its best known method, which may switch its active method to the one
        // just taught.
        chooseBestKnownMethod(data);
        changeRelationship(mob, player, 2, 3, 0, 0);
        return "npc.status.npc_method_learned";
    }

    /**
     * Gives both the current active method and the new one a proficiency entry, at 0 when none
     * exists, so the old method stays in the learned list after the switch. Existing values are
     * kept.
     */
    private static ModAttachments.CultivationData rememberMethod(ModAttachments.CultivationData data,
                                                                 String methodId) {
        if (CultivationMethods.get(methodId) == null) {
            return data;
        }
        HashMap<String, Integer> proficiencies = new HashMap<>(data.methodProficiencies());
        if (CultivationMethods.get(data.activeCultivationMethod()) != null) {
            proficiencies.putIfAbsent(data.activeCultivationMethod(), 0);
        }
        proficiencies.putIfAbsent(methodId, 0);
        return data.withMethodProficiencies(proficiencies);
    }

    /**
     * Methods the player has learned, in the order of CultivationMethods.allMethods: the active
     * one plus any with a proficiency entry. Indexes sent by the menu refer to this order.
     */
    private static List<String> learnedMethodIds(ModAttachments.CultivationData data) {
        List<String> result = new ArrayList<>();
        for (CultivationMethods.MethodDef method : CultivationMethods.allMethods()) {
            if (method.id().equals(data.activeCultivationMethod())
                    || data.methodProficiencies().containsKey(method.id())) {
                result.add(method.id());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Stores one item from the held stack at trust 50 or more; creative players keep theirs.
     */
    private static String depositHeldItem(PathfinderMob mob, ServerPlayer player) {
        if (relationshipValue(mob, player, "Trust") < INVENTORY_TRUST_REQUIRED) {
            return "npc.status.inventory_locked";
        }
        ItemStack held = heldStack(player);
        if (held.isEmpty()) {
            return "npc.status.no_held_item";
        }
        List<ItemStack> inventory = inventory(mob);
        ItemStack deposit = held.copyWithCount(1);
        if (!insertInventory(inventory, deposit)) {
            return "npc.status.inventory_full";
        }
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        writeInventory(mob, profile(mob), inventory);
        return "npc.status.item_deposited";
    }

    /**
     * Takes the whole stack in one slot. Withdrawals are metered by recordWithdrawal.
     */
    private static String withdrawInventoryItem(PathfinderMob mob, ServerPlayer player, int index) {
        if (relationshipValue(mob, player, "Hatred") >= 50) {
            return "npc.status.hatred_refusal";
        }
        if (relationshipValue(mob, player, "Trust") < INVENTORY_TRUST_REQUIRED) {
            return "npc.status.inventory_locked";
        }
        // The equipped weapon is synced into its slot first, so withdrawing that slot also empties
        // the NPC's main hand.
        syncEquippedCombatWeapon(mob);
        List<ItemStack> inventory = inventory(mob);
        if (index < 0 || index >= inventory.size() || inventory.get(index).isEmpty()) {
            return "npc.status.inventory_empty";
        }
        ItemStack given = inventory.get(index);
        int givenCount = given.getCount();
        // Read before the slot is cleared, because the slot index alone identifies the equipped
        // copy.
        boolean equippedWeapon = profile(mob).contains("EquippedCombatWeaponSlot")
                && profile(mob).getInt("EquippedCombatWeaponSlot") == index;
        inventory.set(index, ItemStack.EMPTY);
        writeInventory(mob, profile(mob), inventory);
        if (equippedWeapon) {
            profile(mob).remove("EquippedCombatWeaponSlot");
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        giveToPlayer(player, given);
        return recordWithdrawal(mob, player, givenCount) ? "npc.status.inventory_overused" : "npc.status.item_withdrawn";
    }

    // Counts items taken within a 600-tick window; taking 8 or more costs 25 trust and restarts the window.
    private static boolean recordWithdrawal(PathfinderMob mob, ServerPlayer player, int count) {
        CompoundTag relationship = relationship(mob, player);
        long time = mob.level().getGameTime();
        long start = relationship.getLong("WithdrawalWindowStart");
        if (!relationship.contains("WithdrawalWindowStart") || time - start > 600L) {
            relationship.putLong("WithdrawalWindowStart", time);
            relationship.putInt("WithdrawalItemCount", 0);
        }
        // Counts items, not actions: a single withdrawal of 16 arrows passes 8 and costs 25 trust
        // at once.
        int total = relationship.getInt("WithdrawalItemCount") + Math.max(1, count);
        relationship.putInt("WithdrawalItemCount", total);
        boolean fullyUsed = total >= 8;
        if (fullyUsed) {
            relationship.putInt("Trust", clampRelation(relationship.getInt("Trust") - 25));
            relationship.putLong("WithdrawalWindowStart", time);
            relationship.putInt("WithdrawalItemCount", 0);
        }
        saveRelationship(mob, player, relationship);
        return fullyUsed;
    }

    /**
     * Turns player hits into retaliation. Hits in the same tick count once, and spar hits never
     * count. During retaliation each hit extends it by 600 ticks.
     */
    public static void recordPlayerAttack(PathfinderMob mob, ServerPlayer player) {
        ensure(mob, archetypeOf(mob));
        if (isSparPair(mob, player)) {
            return;
        }
        CompoundTag relationship = relationship(mob, player);
        long time = mob.level().getGameTime();
        if (relationship.getLong("LastPlayerAttackTick") == time) {
            return;
        }
        relationship.putLong("LastPlayerAttackTick", time);
        if (relationship.getLong("RetaliateUntil") > time) {
            relationship.putLong("RetaliateUntil", time + 600L);
            saveRelationship(mob, player, relationship);
            profile(mob).putUUID("RetaliationPlayer", player.getUUID());
            mob.setTarget(player);
            return;
        }
        // Keep only attacks from the last 600 ticks, plus this one.
        long[] raw = relationship.getLongArray("AttackTicks");
        // The array holds one more than the raw list so the new hit always fits, then it is
        // trimmed to the kept count.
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
        // Hits needed within 600 ticks depend on trust: 1 below 50, 3 from 50, 10 at 100. Reaching
        // the count starts 600 ticks of retaliation and breaks off any interaction.
        int attacksRequired = trust >= 100 ? 10 : trust >= 50 ? 3 : 1;
        if (activeAttacks >= attacksRequired) {
            relationship.putLong("RetaliateUntil", time + 600L);
            // AttackCount and AttackWindowStart are removed together with the hit list.
            relationship.remove("AttackTicks");
            relationship.remove("AttackCount");
            relationship.remove("AttackWindowStart");
            if (isInteracting(mob)) {
                releaseInteraction(mob);
            }
            mob.setNoAi(false);
            profile(mob).putUUID("RetaliationPlayer", player.getUUID());
            mob.setTarget(player);
        }
        saveRelationship(mob, player, relationship);
    }

    /**
     * Starting values for a first meeting. custom marks a baseline taken from identities, which
     * stops rememberPlayer from replacing trust with 1.
     */
    private record RelationshipBaseline(
            int friendship,
            int trust,
            int affection,
            int hatred,
            boolean custom
    ) {
        /**
         * Zero for every value and not custom, so the first-meeting trust of 1 applies.
         */
        private static final RelationshipBaseline NORMAL = new RelationshipBaseline(0, 0, 0, 0, false);
    }

    /**
     * && binds tighter than ||, so the first three conditions form one clause: a cultivator facing
     * an unmasked living corpse. Any one clause is enough: that one, hatred of 100, a
     * permanent-enemy mark, or an active retaliation window.
     */
    public static boolean shouldAttackPlayer(PathfinderMob mob, ServerPlayer player) {
            CompoundTag relation = relationship(mob, player);
            return !"fanren".equals(archetypeOf(mob))
                && CultivationAccessoryItem.isLivingCorpse(player)
                && !DisguiseMaskItem.isWearing(player)
                || relation.getInt("Hatred") >= 100
                || relation.getBoolean("PermanentEnemy")
                || relation.getLong("RetaliateUntil") > mob.level().getGameTime();
            }

    /**
     * Records the player's name, the last meeting time and the meeting count. On a first meeting
     * without an identity baseline, trust is set to 1, overwriting the default 0.
     */
    public static void rememberPlayer(PathfinderMob mob, Player player) {
            ensure(mob, archetypeOf(mob));
            CompoundTag profile = profile(mob);
            CompoundTag knownPlayers = profile.getCompound("KnownPlayers");
            String key = player.getUUID().toString();
            CompoundTag memory = knownPlayers.getCompound(key);
            boolean firstMeeting = !memory.contains("MeetCount");
            memory.putString("Name", player.getName().getString());
            memory.putLong("LastMetGameTime", mob.level().getGameTime());
            memory.putInt("MeetCount", memory.getInt("MeetCount") + 1);
            knownPlayers.put(key, memory);
            profile.put("KnownPlayers", knownPlayers);
            CompoundTag relation = relationship(mob, player);
            if (firstMeeting && !relation.getBoolean("IdentityRelationshipBaseline")) {
            relation.putInt("Trust", 1);
            }
            saveRelationship(mob, player, relation);
            }

    /**
     * Returns this player's relationship tag, filling defaults from both identities the first
     * time. An existing tag is the stored instance, but a new one is detached from the profile
     * until saveRelationship puts it back, so callers that change a relation must save it.
     */
    private static CompoundTag relationship(PathfinderMob mob, Player player) {
        CompoundTag relationships = profile(mob).getCompound("Relationships");
        String key = player.getUUID().toString();
        CompoundTag relation = relationships.getCompound(key);
        // Initialized marks a tag that already has its baseline, so the defaults are applied once.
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
     * Identity baselines, checked in order: an evil cultivator on either side is hostile (hatred
     * 50), then the player's royal, clan heir or demonic identity decides, then the NPC's own.
     * Example: a royal player meeting a wanted NPC gets the royal branch, with trust 5, affection
     * 10 and hatred -5.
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
        // Otherwise the NPC's identity decides: royal and clan heir NPCs are cool toward
        // outsiders, and demonic NPCs are hostile.
        return switch (npc) {
        case "royal" -> "royal".equals(player)
                ? RelationshipBaseline.NORMAL
                : new RelationshipBaseline(0, -5, -10, 5, true);
        case "clan_heir" -> "clan_heir".equals(player)
                ? RelationshipBaseline.NORMAL
                : "royal".equals(player)
                ? new RelationshipBaseline(0, 0, 5, -5, true)
                : new RelationshipBaseline(0, -5, -10, 5, true);
        // Wanted NPCs start at hatred 100 toward anyone not also wanted, which shouldAttackPlayer
        // treats as hostile at once.
        case "wanted" -> "wanted".equals(player)
                ? new RelationshipBaseline(0, -30, -10, 50, true)
                : new RelationshipBaseline(0, -50, -10, 100, true);
        case "demonic_cultivator" -> new RelationshipBaseline(0, -10, -10, 50, true);
        default -> RelationshipBaseline.NORMAL;
        };
    }

    /**
     * Writes the tag back under the player UUID and puts the compound back on the profile,
     * attaching it if it was new.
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
     * Each value is clamped to -100..100 after the delta is added.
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

    /**
     * Operator level 2 and a distance of at most 16 blocks are needed to view relationship values.
     */
    public static void openDebugRelationship(PathfinderMob mob, ServerPlayer player) {
            if (!player.hasPermissions(2) || mob.distanceToSqr(player) > 16.0D * 16.0D) {
            return;
            }
            sendProfile(mob, player, false, "", true);
            }


    /**
     * Debug edit: FRIENDSHIP, TRUST, AFFECTION or HATRED is shifted by a delta clamped to ±100.
     * The player must be an operator within 16 blocks holding the editor in either hand.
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
            relation.putInt(key, clampRelation(relation.getInt(key) + Mth.clamp(delta, -100, 100)));
            saveRelationship(mob, player, relation);
            sendProfile(mob, player, false, "", true);
            }

    /**
     * Builds the full snapshot that the client menu shows and sends it. A stale accepted quest is
     * cleared first, so the menu and completeQuest agree.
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
            // Players without operator rights receive -1 instead of the praise and joke chances.
            boolean canUseDebugEye = player.hasPermissions(2);
            data.putInt("PraiseChance", canUseDebugEye ? socialSuccessChance(mob, player, SocialAction.PRAISE) : -1);
            data.putInt("JokeChance", canUseDebugEye ? socialSuccessChance(mob, player, SocialAction.JOKE) : -1);
            // Inventory management needs trust 50 and hatred below 50, the same limits that
            // withdrawInventoryItem checks.
            data.putBoolean("CanManageInventory", relation.getInt("Trust") >= INVENTORY_TRUST_REQUIRED && relation.getInt("Hatred") < 50);
            int methodLearningTrust = methodLearningTrustRequired(mob);
            List<String> npcSpells = spellIds(mob, archetypeOf(mob));
            CompoundTag spellTrustRequirements = new CompoundTag();
            for (String spellId : npcSpells) {
            spellTrustRequirements.putInt(spellId, spellLearningTrustRequired(mob, spellId));
            }
            data.put("SpellLearningTrustRequirements", spellTrustRequirements);
            data.putInt("MethodLearningTrustRequired", methodLearningTrust);
            // The teach tab opens when trust meets the method requirement or the requirement of
            // any one spell.
            data.putBoolean("CanTeach", relation.getInt("Trust") >= methodLearningTrust
                || npcSpells.stream().anyMatch(spellId -> relation.getInt("Trust") >= spellLearningTrustRequired(mob, spellId)));
            data.putString("CommandMode", commandMode(profile, player));
            data.putString("QuestId", quest.id());
            data.putInt("QuestState", relation.getInt("QuestState"));
            data.putString("QuestRequiredItem", quest.requiredItemId());
            data.putInt("QuestRequired", quest.requiredCount());
            data.putInt("QuestProgress", Math.min(quest.requiredCount(), countItem(player, item(quest.requiredItemId()))));
            data.putString("QuestRewardItem", quest.rewardItemId());
            data.putInt("QuestRewardCount", quest.rewardCount());
            data.putBoolean("QuestRewardAvailable", countInventoryItem(inventory(mob), item(quest.rewardItemId())) >= quest.rewardCount());
            data.put("Family", profile.getList("Family", 8).copy());
            ListTag inventoryData = new ListTag();
            List<ItemStack> inventory = inventory(mob);
            // Every slot is sent, empty ones with only their Slot number, so the client can show
            // the full 27-slot grid.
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
            // OfferIndex is the position TRADE_EXCHANGE sends back; it indexes the list rebuilt at
            // that time.
            ListTag tradeData = new ListTag();
            List<TradeOffer> offers = tradeOffers(mob, player);
            for (int i = 0; i < offers.size(); i++) {
            TradeOffer offer = offers.get(i);
            CompoundTag encoded = new CompoundTag();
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
     * Command mode as seen by this player; staying counts only if this player gave the command.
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
     * Full offer list without trust limits, for callers outside a conversation.
     */
    public static List<TradeOffer> tradeOffers(PathfinderMob mob) {
        return tradeOffers(mob, Integer.MAX_VALUE);
    }

    /**
     * Offers filtered by this player's trust.
     */
    private static List<TradeOffer> tradeOffers(PathfinderMob mob, ServerPlayer player) {
return tradeOffers(mob, relationshipValue(mob, player, "Trust"));
}

/**
 * Lists every stocked slot except currency, identity-protected items and, below trust 50, rare
 * forging slips. Each offer sells one unit at the price from tradePriceFor.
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

    /**
     * Rare forging slips, which are offered only at trust 50 or more.
     */
    private static boolean requiresHighTrustTrade(ItemStack stack) {
    return stack.is(ModItems.ZHENHUN_BELL_YUJIAN.get())
        || stack.is(ModItems.YINHUN_GONG_YUJIAN.get())
        || stack.is(ModItems.FOG_REVEALING_MIRROR_YUJIAN.get())
        || stack.is(ModItems.YINYANG_COMPASS_YUJIAN.get())
        || stack.is(ModItems.YUANHUN_BOTTLE_YUJIAN.get());
    }

    /**
     * Identity items the NPC never sells, such as a sword cultivator's flying sword or a demonic
     * cultivator's method manuals.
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
 * Mod items whose path ends in _method count as cultivation method manuals.
 */
private static boolean isCultivationMethod(ItemStack stack) {
ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
    return key != null && "immortal_cultivation_mod".equals(key.getNamespace())
        && key.getPath().endsWith("_method");
}

private static QuestDef quest(PathfinderMob mob) {
        // Picks one of the quests the NPC can pay for, seeded by its UUID and identity.
            List<QuestDef> quests = questPool(mob);
        // Only quests whose reward the NPC can pay are candidates.
        List<ItemStack> inventory = inventory(mob);
        List<QuestDef> fundedQuests = quests.stream()
            .filter(quest -> countInventoryItem(inventory, item(quest.rewardItemId())) >= quest.rewardCount())
            .toList();
        // With none payable, the first pool entry is shown; ensureFirstQuestRewardStock tries to
        // keep that one funded.
        if (fundedQuests.isEmpty()) {
        return quests.getFirst();
        }
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        // The pick is seeded from the UUID and identity, so it stays stable while the funded set
        // stays the same and can move when stock changes.
        int seed = Integer.rotateLeft(mob.getUUID().hashCode(), 13) ^ identity.hashCode();
        return fundedQuests.get(Math.floorMod(seed, fundedQuests.size()));
            }

/**
 * Mortals share one village quest; sword and saber cultivators get tiered weapon-care quests;
 * other identities use the static table, falling back to the wandering cultivator pool.
 */
private static List<QuestDef> questPool(PathfinderMob mob) {
// The mortal quest asks 12 wheat for 6 copper coins.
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

    /**
     * Weapon-care quests scale with archetype tier. Example at tier 2: nourishment asks 2 yunwen
     * silver crystals for a middle yangjian stone, sharpening asks 2 jingtie motherstones for a
     * middle sword grindstone, and forging asks 4 motherstones for 9 medium spirit stones.
     */
    private static List<QuestDef> weaponCareQuestPool(PathfinderMob npc, String identity) {
        String ns = "immortal_cultivation_mod:";
        int tier = weaponCareTier(npc);
        String reward = tier >= 3 ? "immortal_cultivation_mod:high_spirit_stone"
            : tier == 2 ? "immortal_cultivation_mod:medium_spirit_stone" : "immortal_cultivation_mod:spirit_stone";
        String nourishMaterial = tier >= 3 ? ns + "star_dust_stone"
            : tier == 2 ? ns + "yunwen_silver_crystal" : "minecraft:amethyst_shard";
        int nourishCount = tier >= 3 ? 3 : tier == 2 ? 2 : 4;
        String sharpenMaterial = tier >= 2 ? ns + "jingtie_motherstone" : "minecraft:flint";
        int sharpenCount = tier >= 3 ? 6 : tier == 2 ? 2 : 8;
        if ("sword_cultivator".equals(identity)) {
            return List.of(
                new QuestDef("sword_nourishment", nourishMaterial, nourishCount,
                    tieredItemId("yangjian_stone", tier), 1),
                new QuestDef("sword_sharpening", sharpenMaterial, sharpenCount,
                    tieredItemId("sword_grindstone", tier), 1),
                new QuestDef("sword_forging_materials", ns + "jingtie_motherstone",
                    Math.max(1, tier * 2), reward, tier >= 3 ? 5 : tier == 2 ? 9 : 12)
            );
        }
        return List.of(
            new QuestDef("saber_sharpening", sharpenMaterial, sharpenCount,
                tieredItemId("saber_grindstone", tier), 1),
            new QuestDef("saber_forging_materials", ns + "jingtie_motherstone",
                Math.max(1, tier * 2), reward, tier >= 3 ? 5 : tier == 2 ? 9 : 12),
            new QuestDef("saber_spiritual_tempering", ns + "yunwen_silver_crystal",
                Math.max(1, tier * 2), reward, tier >= 3 ? 6 : tier == 2 ? 11 : 14)
        );
    }

    /**
     * Tier 3 for jindan, 2 for zhuji, and 1 for lianqi, mortals and anything else.
     */
    private static int weaponCareTier(PathfinderMob npc) {
        String archetype = archetypeOf(npc);
        if ("jindan".equals(archetype)) return 3;
        if ("zhuji".equals(archetype)) return 2;
        return 1;
    }

    /**
     * Static quest table; the first entry of each list is the one kept funded.
     */
    private static Map<String, List<QuestDef>> createIdentityQuests() {
        String ns = "immortal_cultivation_mod:";
        String spirit = "immortal_cultivation_mod:spirit_stone";
        String medium = "immortal_cultivation_mod:medium_spirit_stone";
        return Map.ofEntries(
            Map.entry("wandering_cultivator", List.of(
                new QuestDef("wandering_spirit_herb", ns + "qingling_grass", 8, spirit, 11),
                new QuestDef("wandering_alchemy_materials", ns + "chiyan_flower", 4, spirit, 11),
                new QuestDef("wandering_spiritual_medicine", ns + "ninglu_zhi", 3, spirit, 12)
            )),
            Map.entry("sword_cultivator", List.of(
                new QuestDef("sword_nourishment", "minecraft:amethyst_shard", 4, ns + "low_yangjian_stone", 1),
                new QuestDef("sword_sharpening", "minecraft:flint", 8, ns + "low_sword_grindstone", 1),
                new QuestDef("sword_forging_materials", ns + "jingtie_motherstone", 2, spirit, 12)
            )),
            Map.entry("saber_cultivator", List.of(
                new QuestDef("saber_sharpening", "minecraft:flint", 8, ns + "low_saber_grindstone", 1),
                new QuestDef("saber_forging_materials", ns + "jingtie_motherstone", 2, spirit, 12),
                new QuestDef("saber_spiritual_tempering", ns + "yunwen_silver_crystal", 2, spirit, 14)
            )),
            Map.entry("demonic_cultivator", List.of(
                new QuestDef("demonic_blood_crystal", ns + "blood_crystal", 5, spirit, 20),
                new QuestDef("demonic_ritual", ns + "blood_crystal", 8, spirit, 32),
                new QuestDef("demonic_secret_trade", ns + "lethal_poison", 3, spirit, 9)
            )),
            Map.entry("artifact_cultivator", List.of(
                new QuestDef("artifact_refined_iron", ns + "jingtie_motherstone", 3, medium, 12),
                new QuestDef("artifact_cloud_silver", ns + "yunwen_silver_crystal", 3, medium, 16),
                new QuestDef("artifact_spirit_scale", ns + "lingjiao_scale", 2, medium, 14)
            )),
            Map.entry("corpse_cultivator", List.of(
                new QuestDef("corpse_suppress_qi", ns + "zhenshi_talisman", 3, spirit, 30),
                new QuestDef("corpse_ritual", ns + "blood_crystal", 6, spirit, 24),
                new QuestDef("corpse_refining_material", ns + "lethal_poison", 2, spirit, 6)
            )),
            Map.entry("body_cultivator", List.of(
                new QuestDef("body_blood_qi", ns + "blood_qi_pill", 3, medium, 12),
                new QuestDef("body_tempering", ns + "blood_crystal", 6, spirit, 24),
                new QuestDef("body_spiritual_medicine", ns + "jinwen_fruit", 3, spirit, 16)
            )),
            Map.entry("clan_heir", List.of(
                new QuestDef("clan_medicine", ns + "jinwen_fruit", 4, spirit, 22),
                new QuestDef("clan_rare_materials", ns + "lingjiao_scale", 2, medium, 14),
                new QuestDef("clan_commission", ns + "yunwen_silver_crystal", 2, medium, 11)
            )),
            Map.entry("royal", List.of(
                new QuestDef("royal_medicine", ns + "xuanbing_lotus", 3, spirit, 25),
                new QuestDef("royal_treasure", ns + "lingjiao_scale", 2, medium, 15),
                new QuestDef("royal_artifact", ns + "yunwen_silver_crystal", 4, medium, 24)
            )),
            Map.entry("wanted", List.of(
                new QuestDef("wanted_poison", ns + "lethal_poison", 4, spirit, 12),
                new QuestDef("wanted_blood_crystal", ns + "blood_crystal", 8, spirit, 34),
                new QuestDef("wanted_destroy_evidence", ns + "wanted_order", 3, spirit, 5)
            ))
        );
    }

    /**
     * Keeps the first quest's reward in stock, so at least one quest can be paid. Example: a
     * reward of 11 stones with 4 held adds 7.
     */
    private static void ensureFirstQuestRewardStock(PathfinderMob npc, CompoundTag profile) {
        QuestDef firstQuest = questPool(npc).getFirst();
        Item reward = item(firstQuest.rewardItemId());
        if (reward == Items.AIR) return;
        List<ItemStack> inventory = inventory(npc);
        int existing = countInventoryItem(inventory, reward);
        boolean changed = false;
        // Each pass adds up to one stack; the loop stops when a pass adds nothing, such as when
        // the inventory is full.
        while (existing < firstQuest.rewardCount()) {
            int amount = Math.min(firstQuest.rewardCount() - existing, reward.getDefaultMaxStackSize());
            insertInventory(inventory, new ItemStack(reward, amount));
            int updated = countInventoryItem(inventory, reward);
            if (updated <= existing) break;
            existing = updated;
            changed = true;
        }
        if (changed) writeInventory(npc, profile, inventory);
        // QuestRewardStockedId is removed from the profile on every call.
        profile.remove("QuestRewardStockedId");
    }

    /**
     * Copper coins and the three spirit stone grades are currency and are never listed as goods.
     */
    private static boolean isCurrencyItem(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && (
            "immortal_cultivation_mod".equals(id.getNamespace()) && "copper_coin".equals(id.getPath())
                || "immortal_cultivation_mod".equals(id.getNamespace()) && ("spirit_stone".equals(id.getPath()) || "medium_spirit_stone".equals(id.getPath()) || "high_spirit_stone".equals(id.getPath()))
        );
    }

    /**
     * Price for one unit of a stack, in a currency chosen by the listing, the NPC's archetype or
     * the item's rarity.
     */
    private static NpcTradePrice tradePriceFor(PathfinderMob npc, ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        NpcTradePrice listed = id == null ? null : NPC_TRADE_PRICES.get(id.toString());
        // Unlisted mod items use system-shop points, for mortals as well as cultivators.
        if (listed == null && id != null && "immortal_cultivation_mod".equals(id.getNamespace())) {
            return systemShopTradePrice(npc, stack);
        }
        int fallbackPrice;
        if (listed != null) {
            fallbackPrice = listed.price();
        } else {
            // Anything else gets a rarity price from 2 to 16.
            fallbackPrice = switch (CultivationItemRarity.of(stack)) {
                case COMMON -> 2;
                case UNCOMMON -> 4;
                case RARE -> 8;
                case EPIC -> 16;
            };
            // Food is raised to (nutrition + 1) / 3: nutrition 8 gives 9 / 3 = 3, above the common
            // price of 2.
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) {
                fallbackPrice = Math.max(fallbackPrice, Math.max(1, (food.nutrition() + 1) / 3));
            }
        }
        // Mortals always charge copper, clamped to 1..64, even for items listed in stones.
        if ("fanren".equals(archetypeOf(npc))) {
            return new NpcTradePrice("immortal_cultivation_mod:copper_coin", Mth.clamp(fallbackPrice, 1, 64));
        }
        // Cultivators charge a listed price as listed; otherwise they use the currency of the
        // item's rarity with the fallback amount.
        if (listed != null) return listed;
        String currency = switch (CultivationItemRarity.of(stack)) {
            case COMMON -> "immortal_cultivation_mod:copper_coin";
            case UNCOMMON -> "immortal_cultivation_mod:spirit_stone";
            case RARE -> "immortal_cultivation_mod:medium_spirit_stone";
            case EPIC -> "immortal_cultivation_mod:high_spirit_stone";
        };
        return new NpcTradePrice(currency, Mth.clamp(fallbackPrice, 1, 64));
    }

    /**
     * Converts points into the largest stone grade that divides them exactly. Mortals quote the
     * raw points in copper, without the 64 cap used elsewhere.
     */
    private static NpcTradePrice systemShopTradePrice(PathfinderMob npc, ItemStack stack) {
        int points = Math.max(1, SystemShopPrices.price(stack));
        if ("fanren".equals(archetypeOf(npc))) {
            return new NpcTradePrice("immortal_cultivation_mod:copper_coin", points);
        }
        // Example: 2000 points is 2 high stones, 2500 is 25 medium, 30 is 3 low stones, and 37
        // stays 37 copper.
        if (points >= 1000 && points % 1000 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:high_spirit_stone", points / 1000);
        }
        if (points >= 100 && points % 100 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:medium_spirit_stone", points / 100);
        }
        if (points >= 10 && points % 10 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:spirit_stone", points / 10);
        }
        return new NpcTradePrice("immortal_cultivation_mod:copper_coin", points);
    }

    /**
     * System point value of one unit. Currencies have fixed values and vanilla food other than
     * golden apples is 3. Listed items cost their price times the currency's point value, and
     * unlisted items go through the benchmarks and then the rarity gift value.
     */
    public static int systemPointPrice(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return 0;
        String itemId = id.toString();
        if ("immortal_cultivation_mod:spirit_stone".equals(itemId)) return 1;
        if ("immortal_cultivation_mod:medium_spirit_stone".equals(itemId)) return 10;
        if ("immortal_cultivation_mod:high_spirit_stone".equals(itemId)) return 100;
        if ("immortal_cultivation_mod:copper_coin".equals(itemId)) return 1;
        boolean vanilla = "minecraft".equals(id.getNamespace());
        if (vanilla && stack.has(DataComponents.FOOD)
            && !stack.is(Items.GOLDEN_APPLE)
            && !stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
            return 3;
        }
        NpcTradePrice listed = NPC_TRADE_PRICES.get(itemId);
        if (listed != null) {
            int price = listed.price() * systemCurrencyValue(listed.currencyItemId());
            int clamped = Mth.clamp(price, 1, 1_000_000);
            if (!vanilla) return clamped;
            // Vanilla listed items are capped at the discounted price of a comparable mod item.
            // Example: diamonds list at 16 copper, which is 16 points; a comparable benchmark of
            // 10 caps them at 5.
            int comparablePrice = benchmarkSystemPointPrice(stack, id);
            return comparablePrice <= 0 ? clamped : Math.min(clamped, discountedVanillaPrice(comparablePrice));
        }
        // Unlisted items use the benchmark, discounted for vanilla items, with vanilla food kept
        // at 3 or more.
        int benchmarkPrice = benchmarkSystemPointPrice(stack, id);
        if (benchmarkPrice > 0) {
            int price = vanilla ? discountedVanillaPrice(benchmarkPrice) : benchmarkPrice;
            if (vanilla && stack.has(DataComponents.FOOD)) {
                price = Math.max(3, price);
            }
            return price;
        }
        // Last resort: the rarity gift value, discounted for vanilla items.
        int value = Mth.clamp(CultivationItemRarity.giftValue(stack), 1, 1_000_000);
        return vanilla ? discountedVanillaPrice(value) : value;
    }

    /**
     * Half the comparable price, and at least one less than it: 10 gives 5, 3 gives 1, 2 gives 1,
     * and 1 or less gives 1.
     */
    private static int discountedVanillaPrice(int comparableModPrice) {
        if (comparableModPrice <= 1) {
            return 1;
        }
        return Math.max(1, Math.min(comparableModPrice - 1, comparableModPrice / 2));
    }

    // Relaxes the group, exact-level and mod-only constraints in turn until some benchmark matches.
    private static int benchmarkSystemPointPrice(ItemStack stack, ResourceLocation id) {
        // Example order: when no mod item in the same group has exactly this level, the group is
        // dropped first, then exact level is relaxed, and vanilla benchmarks count only once no
        // mod item matches at all.
        int itemLevel = CultivationItemRarity.giftValue(stack);
        String group = systemPriceGroup(stack, id);
        List<SystemPriceBenchmark> benchmarks = systemPriceBenchmarks();
        int price = benchmarkPrice(benchmarks, itemLevel, group, true, true, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, true, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, false, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, false, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, true, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, true, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, false, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, false, false);
        return Mth.clamp(price, 0, 1_000_000);
    }

    // Median price of the benchmarks closest in item level that pass the given filters; 0 if none.
    private static int benchmarkPrice(List<SystemPriceBenchmark> benchmarks, int itemLevel, String group,
                                      boolean sameGroup, boolean exactLevel, boolean modOnly) {
        // Example: nearest prices 4, 10, 12 and 30 give (10 + 12) / 2 = 11; an odd count takes the
        // middle value.
        int nearestDiff = Integer.MAX_VALUE;
        List<Integer> nearestPrices = new ArrayList<>();
        for (SystemPriceBenchmark benchmark : benchmarks) {
            if (modOnly && !benchmark.modItem()) continue;
            if (sameGroup && !group.equals(benchmark.group())) continue;
            int diff = Math.abs(itemLevel - benchmark.itemLevel());
            if (exactLevel && diff != 0) continue;
            // A closer level discards everything collected so far, so only the nearest level's
            // prices remain.
            if (diff < nearestDiff) {
                nearestDiff = diff;
                nearestPrices.clear();
            }
            if (diff == nearestDiff) {
                nearestPrices.add(benchmark.price());
            }
        }
        if (nearestPrices.isEmpty()) return 0;
        nearestPrices.sort(Integer::compareTo);
        int middle = nearestPrices.size() / 2;
        if ((nearestPrices.size() & 1) == 1) {
            return nearestPrices.get(middle);
        }
        return (int) (((long) nearestPrices.get(middle - 1) + (long) nearestPrices.get(middle)) / 2L);
    }

    // Lazily builds the benchmark list from the listed trade prices, once.
    private static List<SystemPriceBenchmark> systemPriceBenchmarks() {
        // Double-checked locking: the volatile read skips the lock once the list is built, and the
        // second check inside the lock stops two threads from both building it.
        List<SystemPriceBenchmark> result = systemPriceBenchmarks;
        if (result != null) {
            return result;
        }
        synchronized (NpcProfile.class) {
            if (systemPriceBenchmarks == null) {
                List<SystemPriceBenchmark> benchmarks = new ArrayList<>();
                for (Map.Entry<String, NpcTradePrice> entry : NPC_TRADE_PRICES.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                    // Table ids that fail to parse or are not registered are skipped.
                    if (id == null) continue;
                    Item item = BuiltInRegistries.ITEM.get(id);
                    if (item == Items.AIR) continue;
                    ItemStack stack = item.getDefaultInstance();
                    NpcTradePrice tradePrice = entry.getValue();
                    int points = Mth.clamp(tradePrice.price() * systemCurrencyValue(tradePrice.currencyItemId()), 1, 1_000_000);
                    benchmarks.add(new SystemPriceBenchmark(
                            CultivationItemRarity.giftValue(stack),
                            systemPriceGroup(stack, id),
                            points,
                            "immortal_cultivation_mod".equals(id.getNamespace())
                    ));
                }
                systemPriceBenchmarks = List.copyOf(benchmarks);
            }
            return systemPriceBenchmarks;
        }
    }

    /**
     * Pill names are checked first, then scrolls, methods and manuals as spells, then block items,
     * then non-armor items without durability as materials; anything left is a weapon.
     */
    private static String systemPriceGroup(ItemStack stack, ResourceLocation id) {
        String path = id.getPath();
        if (isPillPath(path)) {
            return "pill";
        }
        if (path.endsWith("_scroll") || path.endsWith("_method") || path.contains("manual")) {
            return "spell";
        }
        if (stack.getItem() instanceof BlockItem) {
            return "block";
        }
        if (!(stack.getItem() instanceof ArmorItem) && !stack.isDamageableItem()) {
            return "material";
        }
        return "weapon";
    }

    private static boolean isPillPath(String path) {
        return path.equals("pill")
                || path.endsWith("_pill")
                || path.contains("potion")
                || path.contains("elixir");
    }

    /**
     * Points per unit of currency: medium stones are 10, high stones 100, and anything else,
     * copper and low stones included, is 1.
     */
    private static int systemCurrencyValue(String currencyItemId) {
        if ("immortal_cultivation_mod:medium_spirit_stone".equals(currencyItemId)) {
            return 10;
        }
        if ("immortal_cultivation_mod:high_spirit_stone".equals(currencyItemId)) {
            return 100;
        }
        return 1;
    }

    /**
     * Reads the stored inventory into 27 freshly parsed stacks. Changes to the list are not saved
     * until writeInventory writes it back, so a caller that changes it must call writeInventory.
     */
    static List<ItemStack> inventory(PathfinderMob npc) {
        List<ItemStack> items = new ArrayList<>(INVENTORY_SIZE);
        for (int i = 0; i < INVENTORY_SIZE; i++) items.add(ItemStack.EMPTY);
        ListTag list = profile(npc).getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            // Entries outside 0..26 or without a Stack are ignored; a later entry for the same
            // slot overwrites an earlier one.
            if (slot >= 0 && slot < INVENTORY_SIZE && entry.contains("Stack")) {
                items.set(slot, ItemStack.parseOptional(npc.registryAccess(), entry.getCompound("Stack")));
            }
        }
        return items;
    }

    /**
     * Replaces the stored list with the non-empty slots, each tagged with its index.
     */
    static void writeInventory(PathfinderMob npc, CompoundTag profile, List<ItemStack> inventory) {
        ListTag list = new ListTag();
        for (int i = 0; i < Math.min(INVENTORY_SIZE, inventory.size()); i++) {
            ItemStack stack = inventory.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            entry.put("Stack", stack.saveOptional(npc.registryAccess()));
            list.add(entry);
        }
        profile.put("Inventory", list);
    }

    /**
     * Merges the stack into matching partial stacks first, then puts the remainder in the first
     * empty slot. The given stack is shrunk as it merges, so callers pass stacks they do not need
     * afterwards. false means some was left over with no empty slot, but earlier merges stay in
     * the list.
     */
    private static boolean insertInventory(List<ItemStack> inventory, ItemStack stack) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack existing = inventory.get(i);
            // Merging needs the same item and components and room below the existing stack's
            // maximum.
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(move);
                stack.shrink(move);
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).isEmpty()) {
                inventory.set(i, stack.copy());
                return true;
            }
        }
        return false;
    }

    /**
     * Air counts as zero, so an unknown id never matches anything.
     */
    private static int countInventoryItem(List<ItemStack> inventory, Item item) {
        if (item == Items.AIR) return 0;
        int total = 0;
        for (ItemStack stack : inventory) {
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Removes up to count, slot by slot; if fewer are present, all of them are removed.
     */
    private static void removeInventoryItems(List<ItemStack> inventory, Item item, int count) {
        int remaining = count;
        for (int i = 0; i < inventory.size() && remaining > 0; i++) {
            ItemStack stack = inventory.get(i);
            if (stack.is(item)) {
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
                if (stack.isEmpty()) {
                    inventory.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /**
     * Percent roll, with the percentage clamped into 0..100.
     */
    private static boolean chance(Random random, int percent) {
        return random.nextInt(100) < Mth.clamp(percent, 0, 100);
    }

    /**
     * Places the stack in the next slot without merging and returns the following slot; a full
     * list or an empty stack leaves the cursor where it was.
     */
    private static int addInventoryItem(List<ItemStack> inventory, int slot, ItemStack stack) {
        if (slot >= inventory.size() || stack.isEmpty()) {
            return slot;
        }
        inventory.set(slot, stack);
        return slot + 1;
    }

    /**
     * Inn stock seeded from the UUID hash with its own mask. nextInt(a, b) excludes b, so coins
     * run from 24 to 48.
     */
    private static List<ItemStack> hotelkeeperInventory(int seed) {
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.add(ItemStack.EMPTY);
        }
        Random random = new Random(seed ^ 0x484F54454C4CL);
        insertInventory(inventory, new ItemStack(ModItems.COPPER_COIN.get(), random.nextInt(24, 49)));
        insertInventory(inventory, new ItemStack(ModItems.WINE.get(), random.nextInt(10, 17)));
        insertInventory(inventory, new ItemStack(ModItems.STEAMED_BUN.get(), random.nextInt(16, 25)));
        insertInventory(inventory, new ItemStack(ModItems.NOODLE_BOWL.get(), random.nextInt(8, 14)));
        insertInventory(inventory, new ItemStack(ModItems.BRAISED_PORK.get(), random.nextInt(6, 12)));
        insertInventory(inventory, new ItemStack(ModItems.ROAST_DUCK.get(), random.nextInt(4, 10)));
        insertInventory(inventory, new ItemStack(Items.BREAD, random.nextInt(8, 14)));
        insertInventory(inventory, new ItemStack(Items.COOKED_CHICKEN, random.nextInt(6, 11)));
        insertInventory(inventory, new ItemStack(Items.BAKED_POTATO, random.nextInt(8, 15)));
        return inventory;
    }

    /**
     * Identity items on top of the archetype stock. Tier is 1, 2 or 3 for lianqi, zhuji or jindan,
     * with abundance 1, 2 or 4 times. Mortals get nothing here, rare slips roll through their own
     * salts, and seeded weapons, molds and talismans come out the same for a given seed.
     */
    private static void addIdentityLoadout(List<ItemStack> inventory, String archetype, String identity, int seed) {
        if ("fanren".equals(archetype)) return;
        int itemTier = "jindan".equals(archetype) ? 3 : "zhuji".equals(archetype) ? 2 : 1;
        int abundance = itemTier == 3 ? 4 : itemTier == 2 ? 2 : 1;
        String stone = itemTier == 3 ? "immortal_cultivation_mod:high_spirit_stone"
                : itemTier == 2 ? "immortal_cultivation_mod:medium_spirit_stone"
                : "immortal_cultivation_mod:spirit_stone";
        String recoveryPill = tieredItemId("qi_recovery_pill", itemTier);
        String rune = tieredItemId("yangjian_stone", itemTier);
        String swordStone = tieredItemId("sword_grindstone", itemTier);
        String saberStone = tieredItemId("saber_grindstone", itemTier);
        switch (identity) {
        case "wandering_cultivator" -> {
            insertInventory(inventory, new ItemStack(item(stone), 8 * abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:bigu_pill"), 2 * abundance));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod" + (itemTier == 3 ? ":clear_heart_method" : ":basic_breathing_method")), 1));
        }
        case "sword_cultivator" -> {
            insertInventory(inventory, npcForgedWeapon(false, itemTier, seed));
            insertInventory(inventory, new ItemStack(item(rune), 1));
            insertInventory(inventory, new ItemStack(item(swordStone), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "saber_cultivator" -> {
            insertInventory(inventory, npcForgedWeapon(true, itemTier, seed));
            insertInventory(inventory, new ItemStack(item(saberStone), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "demonic_cultivator" -> {
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:blood_crystal"), 3 * abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:blood_demon_jindan_method"), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "evil_cultivator" -> {
            insertInventory(inventory, new ItemStack(Items.BONE, 4 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.YUANHUN_BOTTLE.get(), 1));
            if (hasRareForgingSlip(seed, SOUL_BOTTLE_RECIPE_SALT)) {
                insertInventory(inventory, new ItemStack(ModItems.YUANHUN_BOTTLE_YUJIAN.get(), 1));
            }
            insertInventory(inventory, evilCultivatorBanner(defaultRealm(archetype, seed)));
        }
        case "artifact_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModBlocks.QINGTONG_YINHUO_DING.get().asItem(), 1));
            insertInventory(inventory, new ItemStack(ModBlocks.JINGTIE_MOTHERSTONE.get().asItem(), 3 * abundance));
            insertInventory(inventory, new ItemStack(Items.IRON_INGOT, 8 * abundance));
            insertInventory(inventory, new ItemStack(itemTier == 3 ? ModItems.DAO_YUJIAN.get() : ModItems.FEIJIAN_YUJIAN.get(), 1));
            if (hasRareForgingSlip(seed, FOG_MIRROR_RECIPE_SALT)) {
                insertInventory(inventory, new ItemStack(ModItems.FOG_REVEALING_MIRROR_YUJIAN.get(), 1));
            }
            insertInventory(inventory, npcForgedMold(seed, itemTier));
        }
        case "corpse_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModItems.ZHENSHI_TALISMAN.get(), 2 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.COFFIN.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG.get(), 1));
            if (hasRareCorpseForgingSlip(seed, true)) {
                insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL_YUJIAN.get(), 1));
            }
            if (hasRareCorpseForgingSlip(seed, false)) {
                insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG_YUJIAN.get(), 1));
            }
            insertInventory(inventory, new ItemStack(ModItems.BLOOD_CRYSTAL.get(), 2 * abundance));
            // 约 2% 的尸修额外携带炼尸秘术。
            if (Math.floorMod(seed, 100) < 2) {
                insertInventory(inventory, new ItemStack(ModItems.CORPSE_REFINING_SECRET.get(), 1));
            }
            insertInventory(inventory, new ItemStack(ModItems.KONGSHI_SHU_SCROLL.get(), 1));
        }
        case "body_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModItems.HEAVY_IRON_BRACER.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.BODY_TEMPERING_PILL.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.BLOOD_QI_PILL.get(), abundance));
            // 约 2% 的体修额外携带淬骨炼身功法。
            if (Math.floorMod(seed, 100) < 2) {
                insertInventory(inventory, new ItemStack(ModItems.CUIGU_LIANSHEN_METHOD.get(), 1));
            }
        }
        case "talisman_cultivator" -> {
            // The talisman and formation draws use their own seeded Random, so they are fixed per
            // NPC and tier without consuming the archetype roll sequence.
            Random talismanRandom = new Random((((long) seed) << 32) ^ itemTier ^ 0x46555849554CL);
            insertInventory(inventory, new ItemStack(talismanPaper(itemTier), 16));
            insertInventory(inventory, new ItemStack(talismanInk(itemTier), 16));
            insertInventory(inventory, npcFinishedTalisman(randomAttackTalisman(talismanRandom, itemTier), 16, itemTier));
            insertInventory(inventory, npcFinishedTalisman(randomDefenseTalisman(talismanRandom, itemTier), 8, itemTier));
        }
        case "formation_cultivator" -> {
            Random formationRandom = new Random((((long) seed) << 32) ^ itemTier ^ 0x5A48454E5855L);
            insertInventory(inventory, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get(), 1));
            insertInventory(inventory, new ItemStack(randomFormationFlag(formationRandom), 1));
            if (hasRareForgingSlip(seed, YINYANG_COMPASS_RECIPE_SALT)) {
                insertInventory(inventory, new ItemStack(ModItems.YINYANG_COMPASS_YUJIAN.get(), 1));
            }
            insertInventory(inventory, new ItemStack(item(stone), 16));
            insertInventory(inventory, ServerEvents.createMagicRitualGuide());
            insertInventory(inventory, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.RITUAL_DAGGER.get(), 1));
        }
        case "clan_heir" -> {
            insertInventory(inventory, new ItemStack(item(stone), 16 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.FAMILY_TOKEN.get(), 1));
            insertInventory(inventory, npcForgedWeapon((seed & 1) == 0, itemTier, seed + 31));
            // A separate Random decides the clan heir's pouch, so it comes 60 times in 100 by
            // seed.
            if (chance(new Random(seed + 1997), 60)) {
                insertInventory(inventory, new ItemStack(ModItems.QI_POUCH.get(), 1));
            }
            insertInventory(inventory, new ItemStack(itemTier == 3
                    ? ModItems.POKONG_JUE_METHOD.get() : ModItems.CLEAR_HEART_METHOD.get(), 1));
        }
        case "royal" -> {
            insertInventory(inventory, new ItemStack(ModItems.ROYAL_TOKEN.get(), 1));
            insertInventory(inventory, new ItemStack(Items.GOLD_INGOT, 12 * abundance));
            insertInventory(inventory, new ItemStack(Items.IRON_INGOT, 20 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.HIGH_QI_RECOVERY_PILL.get(), 3 * abundance));
            insertInventory(inventory, npcForgedWeapon((seed & 1) == 0, 3, seed + 73));
            insertInventory(inventory, new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.POKONG_JUE_METHOD.get(), 1));
        }
        case "wanted" -> {
            insertInventory(inventory, new ItemStack(ModItems.DISGUISE_MASK.get(), 1));
            insertInventory(inventory, new ItemStack(Items.GOLD_INGOT, 3 * abundance));
            insertInventory(inventory, new ItemStack(Items.EMERALD, 2 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.LETHAL_POISON.get(), abundance));
            // The generated wanted order carries the seeded name and realm; refreshWantedOrder
            // later replaces it with one built from the current profile.
            insertInventory(inventory, wantedWeapon(seed));
            insertInventory(inventory, WantedOrderItem.create(chineseName(seed, 0, selectSkin(archetype, seed).gender()),
                    selectSkin(archetype, seed).texture(), defaultRealm(archetype, seed), stone,
                    itemTier == 3 ? 16 : itemTier == 2 ? 24 : 32));
        }
        default -> {
        }
        }
    }

    /**
     * Adds default items the NPC has none of, regenerating the default list from the same seed so
     * the rolls match the NPC's own. Counts of items already held are not topped up.
     */
    private static void mergeMissingDefaultInventory(PathfinderMob mob, CompoundTag profile, String archetype) {
        List<ItemStack> inventory = inventory(mob);
        int seed = mob.getUUID().hashCode();
        for (ItemStack defaultStack : defaultInventory(archetype, profile.getString("Identity"), seed)) {
            if (defaultStack.isEmpty() || countInventoryItem(inventory, defaultStack.getItem()) > 0) continue;
            insertInventory(inventory, defaultStack.copy());
        }
        writeInventory(mob, profile, inventory);
    }

    /**
     * Adds a missing bell and gong, plus the rare bell and gong slips when the seed grants them
     * and none is held.
     */
    private static void mergeMissingCorpseCultivatorItems(PathfinderMob mob, CompoundTag profile, int seed) {
        List<ItemStack> inventory = inventory(mob);
        if (countInventoryItem(inventory, ModItems.ZHENHUN_BELL.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL.get(), 1));
        }
        if (countInventoryItem(inventory, ModItems.YINHUN_GONG.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG.get(), 1));
        }
        if (hasRareCorpseForgingSlip(seed, true)
                && countInventoryItem(inventory, ModItems.ZHENHUN_BELL_YUJIAN.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL_YUJIAN.get(), 1));
        }
        if (hasRareCorpseForgingSlip(seed, false)
                && countInventoryItem(inventory, ModItems.YINHUN_GONG_YUJIAN.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG_YUJIAN.get(), 1));
        }
        writeInventory(mob, profile, inventory);
    }

    /**
     * 镇魂铃与阴魂锣的玉简各用独立盐值按 2% 概率决定；同一个 seed 的结果固定不变。
     */
    private static boolean hasRareCorpseForgingSlip(int seed, boolean bell) {
        long salt = bell ? 6505525864259997260L : 6433759615251269452L;
        return hasRareForgingSlip(seed, salt);
    }

    /**
     * 按身份为器修、阵修、恶修补上 2% 概率的专属玉简，已有时不重复添加。
     */
    private static void mergeMissingSpecialistForgingSlip(PathfinderMob mob, CompoundTag profile, int seed) {
        Item slip;
        long salt;
        switch (normalizeIdentity(profile.getString("Identity"))) {
            case "artifact_cultivator" -> {
                slip = ModItems.FOG_REVEALING_MIRROR_YUJIAN.get();
                salt = FOG_MIRROR_RECIPE_SALT;
            }
            case "formation_cultivator" -> {
                slip = ModItems.YINYANG_COMPASS_YUJIAN.get();
                salt = YINYANG_COMPASS_RECIPE_SALT;
            }
            case "evil_cultivator" -> {
                slip = ModItems.YUANHUN_BOTTLE_YUJIAN.get();
                salt = SOUL_BOTTLE_RECIPE_SALT;
            }
            default -> {
                return;
            }
        }
        // Only NPCs whose seed wins the 2% roll get the slip, and one already held is not
        // duplicated.
        if (!hasRareForgingSlip(seed, salt)) return;
        List<ItemStack> inventory = inventory(mob);
        if (countInventoryItem(inventory, slip) == 0) {
            insertInventory(inventory, new ItemStack(slip, 1));
            writeInventory(mob, profile, inventory);
        }
    }

    /**
     * A new Random is seeded with the seed shifted into the high word, XOR the salt. Its first
     * nextInt(100) below 2 is a hit, so each seed and salt pair gives a fixed answer.
     */
    private static boolean hasRareForgingSlip(int seed, long salt) {
        return new Random((((long) seed) << 32) ^ salt).nextInt(100) < 2;
    }

    /**
     * Builds the archetype stock with one seeded Random in a fixed order of calls, then adds the
     * identity loadout. Every chance() and nextInt() consumes the same sequence, so adding,
     * removing or reordering a roll shifts every later roll for all seeds.
     * mergeMissingDefaultInventory would then give existing NPCs items their original rolls never
     * produced.
     */
    private static List<ItemStack> defaultInventory(String archetype, String identity, int seed) {
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.add(ItemStack.EMPTY);
        }
        Random random = new Random(seed);
        int slot = 0;
        switch (archetype) {
        case "lianqi" -> {
            // Each branch writes slots in order; the final roll of a branch does not keep the
            // returned cursor because nothing follows it.
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:spirit_stone"), random.nextInt(8, 17)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(2, 7)));
            if (chance(random, 40)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(1, 4)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:bigu_pill"), random.nextInt(1, 3)));
            if (chance(random, 35)) addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:low_qi_recovery_pill"), 1));
        }
        case "zhuji" -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:medium_spirit_stone"), random.nextInt(4, 8)));
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:spirit_stone"), random.nextInt(16, 33)));
            if (chance(random, 25)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:breakthrough_pill"), 1));
            if (chance(random, 80)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(4, 10)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(2, 7)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:ninglu_zhi"), random.nextInt(1, 4)));
            if (chance(random, 40)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jingtie_motherstone"), random.nextInt(1, 4)));
            if (chance(random, 20)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:lingjiao_scale"), random.nextInt(2, 6)));
        }
        case "jindan" -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:high_spirit_stone"), random.nextInt(2, 5)));
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:medium_spirit_stone"), random.nextInt(8, 18)));
            if (chance(random, 85)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:breakthrough_pill"), random.nextInt(1, 3)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:xuanbing_lotus"), random.nextInt(1, 4)));
            if (chance(random, 70)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jinwen_fruit"), random.nextInt(2, 6)));
            if (chance(random, 60)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:ninglu_zhi"), random.nextInt(2, 6)));
            if (chance(random, 55)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jingtie_motherstone"), random.nextInt(2, 6)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:yunwen_silver_crystal"), random.nextInt(1, 4)));
        }
        default -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:copper_coin"), random.nextInt(24, 49)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(Items.BREAD, random.nextInt(1, 5)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(Items.WHEAT, random.nextInt(2, 8)));
            if (chance(random, 70)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(2, 7)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(1, 4)));
            // 约 3% 的凡人携带一张火球术卷轴。
            if (chance(random, 3)) addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:fireball_scroll"), 1));
        }
        }
        addIdentityLoadout(inventory, archetype, identity, seed);
        return inventory;
    }

    /**
     * Bounty paid for a wanted NPC: an item id and a count.
     */
    private record WantedReward(String itemId, int count) {}

    private static Item talismanPaper(int tier) {
        return switch (tier) {
            case 2 -> ModItems.LINGSANG_TALISMAN_PAPER.get();
            case 3 -> ModItems.RED_VEINED_MULBERRY_PAPER.get();
            default -> ModItems.ORDINARY_YELLOW_TALISMAN_PAPER.get();
        };
    }

    private static Item talismanInk(int tier) {
        return switch (tier) {
            case 2 -> ModItems.SPIRITUAL_CINNABAR_INK.get();
            case 3 -> ModItems.MYSTERIOUS_SPIRIT_INK.get();
            default -> ModItems.MUNDANE_CINNABAR_INK.get();
        };
    }

    /**
     * Pools grow with tier, and list order decides which talisman a seeded roll picks, so
     * reordering changes existing NPCs' stock on later merges.
     */
    private static Item randomAttackTalisman(Random random, int tier) {
        List<Item> pool = new ArrayList<>(List.of(
                ModItems.FIREBALL_TALISMAN.get(),
                ModItems.FENGREN_TALISMAN.get()));
        if (tier >= 2) pool.add(ModItems.XINGHUO_TALISMAN.get());
        if (tier >= 2) pool.add(ModItems.CHANSI_KUN_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.BAOFENG_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.WULEI_XIAOFA_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.HUOYU_FENXIE_TALISMAN.get());
        return pool.get(random.nextInt(pool.size()));
    }

    private static Item randomDefenseTalisman(Random random, int tier) {
        List<Item> pool = new ArrayList<>(List.of(ModItems.LIANSHENG_TALISMAN.get()));
        if (tier >= 2) pool.add(ModItems.BOJIN_HUFU.get());
        if (tier >= 2) pool.add(ModItems.DUANTU_SHENXING_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.BIXIE_ANHUN_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.ZHENRAO_TALISMAN.get());
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * Talisman quality follows the tier: MID at 2, HIGH at 3, LOW otherwise.
     */
    private static ItemStack npcFinishedTalisman(Item item, int count, int tier) {
        ItemStack stack = new ItemStack(item, count);
        TalismanItem.Quality quality = switch (tier) {
            case 2 -> TalismanItem.Quality.MID;
            case 3 -> TalismanItem.Quality.HIGH;
            default -> TalismanItem.Quality.LOW;
        };
        TalismanItem.setQuality(stack, quality);
        return stack;
    }

    private static Item randomFormationFlag(Random random) {
        List<Item> flags = List.of(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.DURATION_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.AMPLIFIER_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_GATHERING_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HASTE_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.QI_RETURN_FLAG.get());
        return flags.get(random.nextInt(flags.size()));
    }

    /**
     * Example: ("sword_grindstone", 2) gives immortal_cultivation_mod:middle_sword_grindstone;
     * tier 3 and above is high, and anything below 2 is low.
     */
    private static String tieredItemId(String suffix, int tier) {
        String prefix = tier >= 3 ? "high" : tier == 2 ? "middle" : "low";
        return "immortal_cultivation_mod:" + prefix + "_" + suffix;
    }

    /**
     * Forges a mold as an NPC would: an even seed gives the saber recipe and an odd one the flying
     * sword. Required materials get seeded purity, then 1 to 2 bonus material kinds (2 to 4 at
     * tier 3) are drawn without repeats, and the temperature falls within ±600 of the recipe
     * average.
     */
    private static ItemStack npcForgedMold(int seed, int tier) {
        boolean saber = (seed & 1) == 0;
        Random random = new Random(seed * 31L + tier * 7919L);
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(
                saber ? "dao" : "flying_sword");
        List<ItemStack> materials = new ArrayList<>();
        for (Map.Entry<Item, Integer> required : recipe.required().entrySet()) {
            ItemStack stack = new ItemStack(required.getKey(), required.getValue());
            ForgingSystem.ensurePurity(stack, random.nextInt());
            materials.add(stack);
        }
        List<ForgingSystem.MaterialDef> bonusPool = new ArrayList<>(ForgingSystem.materials());
        int bonusTypes = tier >= 3 ? 2 + random.nextInt(3) : 1 + random.nextInt(2);
        for (int i = 0; i < bonusTypes && !bonusPool.isEmpty(); i++) {
            ForgingSystem.MaterialDef bonusDef = bonusPool.remove(
                    random.nextInt(bonusPool.size()));
            int count = 1 + random.nextInt(tier >= 3 ? 3 : 2);
            ItemStack bonus = new ItemStack(bonusDef.item(), count);
            ForgingSystem.ensurePurity(bonus, random.nextInt());
            materials.add(bonus);
        }
        double temperature = recipe.averageTemp() + random.nextInt(1201) - 600;
        return ForgingSystem.createMold(recipe, materials, temperature,
                tier >= 3 ? "ling_fire" : "normal_fire");
    }

    /**
     * Forces the seed's low bit so npcForgedMold picks the requested kind; clearing it makes the
     * seed even, which gives a saber. If tempering yields nothing, a plain DAO or FLYING_SWORD is
     * used instead.
     */
    private static ItemStack npcForgedWeapon(boolean saber, int tier, int seed) {
        ItemStack mold = npcForgedMold(saber ? seed & ~1 : seed | 1, tier);
        ItemStack weapon = ForgingSystem.temper(mold);
        return weapon.isEmpty()
                ? new ItemStack(saber ? ModItems.DAO.get() : ModItems.FLYING_SWORD.get())
                : weapon;
    }

    /**
     * Seed mod 4 picks a forged sword, a forged saber, a TAOMU_SWORD or a COPPER_COIN_SWORD for a
     * wanted NPC.
     */
    private static ItemStack wantedWeapon(int seed) {
        return switch (Math.floorMod(seed, 4)) {
            case 0 -> npcForgedWeapon(false, 2, seed + 11);
            case 1 -> npcForgedWeapon(true, 2, seed + 17);
            case 2 -> new ItemStack(ModItems.TAOMU_SWORD.get());
            default -> new ItemStack(ModItems.COPPER_COIN_SWORD.get());
        };
    }

    /**
     * Rebuilds the wanted order from the current profile, replacing the first one found or
     * appending one if none is held. It runs on every ensure, so the order follows name and realm
     * changes.
     */
    private static void refreshWantedOrder(PathfinderMob mob, CompoundTag profile) {
        if (!"wanted".equals(profile.getString("Identity"))) {
            return;
        }
        ItemStack order = createWantedOrder(mob);
        List<ItemStack> inventory = inventory(mob);
        boolean replaced = false;
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).is(ModItems.WANTED_ORDER.get())) {
                inventory.set(i, order.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            insertInventory(inventory, order);
        }
        writeInventory(mob, profile, inventory);
    }

    public static ItemStack createWantedOrder(PathfinderMob mob) {
        CompoundTag profile = profile(mob);
        WantedReward reward = wantedReward(profile.getString("Realm"));
        return WantedOrderItem.create(profile.getString("Name"), profile.getString("Skin"),
                profile.getString("Realm"), reward.itemId(), reward.count());
    }

    /**
     * Pays a wanted NPC's bounty, sized by its realm, to the player.
     */
    public static void grantWantedReward(PathfinderMob mob, ServerPlayer player) {
        if (!(mob instanceof CultivationNpc npc)
                || !"wanted".equals(identity(mob, npc.npcArchetype()))) {
            return;
        }
        WantedReward wantedReward = wantedReward(profile(mob).getString("Realm"));
        ItemStack reward = new ItemStack(item(wantedReward.itemId()), wantedReward.count());
        giveToPlayer(player, reward);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.wanted_reward",
                reward.getCount(), reward.getHoverName()), false);
    }

    /**
     * Bounty by the realm name from the level definition. The five highest names listed give 64
     * high spirit stones; the next three cases give 32 high, 16 high and 24 medium stones; then
     * come 48 low stones. Any realm not listed gives 16 low stones.
     */
    private static WantedReward wantedReward(String realm) {
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(realm);
        return switch (level.realm()) {
            case "渡劫", "大乘", "合体", "炼虚", "化神" ->
                    new WantedReward("immortal_cultivation_mod:high_spirit_stone", 64);
            case "元婴" -> new WantedReward("immortal_cultivation_mod:high_spirit_stone", 32);
            case "金丹" -> new WantedReward("immortal_cultivation_mod:high_spirit_stone", 16);
            case "筑基" -> new WantedReward("immortal_cultivation_mod:medium_spirit_stone", 24);
            case "练气" -> new WantedReward("immortal_cultivation_mod:spirit_stone", 48);
            default -> new WantedReward("immortal_cultivation_mod:spirit_stone", 16);
        };
    }

    /**
     * Picks a random drop: with a 65% chance, a copy of items from a random non-empty slot. The
     * stored inventory is not changed.
     */
    public static ItemStack randomInventoryDrop(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        syncEquippedCombatWeapon(mob);
        if (mob.level().isClientSide || mob.getRandom().nextFloat() >= NPC_INVENTORY_DROP_CHANCE) {
            return ItemStack.EMPTY;
        }
        List<ItemStack> available = inventory(mob).stream()
                .filter(stack -> !stack.isEmpty())
                .toList();
        if (available.isEmpty()) return ItemStack.EMPTY;
        ItemStack source = available.get(mob.getRandom().nextInt(available.size()));
        // Unstackable items drop one; others drop 1 to 3, never more than the stack holds.
        int count = source.getMaxStackSize() == 1
                ? 1 : 1 + mob.getRandom().nextInt(Math.min(3, source.getCount()));
        return source.copyWithCount(count);
    }

    /**
     * The main hand wins when it holds anything.
     */
    private static ItemStack heldStack(ServerPlayer player) {
        return !player.getMainHandItem().isEmpty() ? player.getMainHandItem() : player.getOffhandItem();
    }

    /**
     * Counts the main inventory and the off hand; armor slots are not included.
     */
    private static int countItem(ServerPlayer player, Item item) {
        if (item == Items.AIR) return 0;
        int count = 0;
        for (ItemStack stack : player.getInventory().items) if (stack.is(item)) count += stack.getCount();
        for (ItemStack stack : player.getInventory().offhand) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    /**
     * The copied list holds the same stack objects, so shrinking them changes the player's
     * inventory.
     */
    private static void removeItems(ServerPlayer player, Item item, int count) {
        int remaining = count;
        List<ItemStack> stacks = new ArrayList<>(player.getInventory().items);
        stacks.addAll(player.getInventory().offhand);
        for (ItemStack stack : stacks) {
            if (remaining <= 0) break;
            if (!stack.is(item)) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
    }

    /**
     * Whatever the inventory cannot take is dropped at the player.
     */
    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Splits the count into default-size stacks: 70 coins with a maximum stack of 64 become 64 and
     * 6.
     */
    private static void giveItemsToPlayer(ServerPlayer player, Item item, int count) {
        if (item == Items.AIR || count <= 0) return;
        for (int remaining = count; remaining > 0;) {
            int amount = Math.min(remaining, item.getDefaultMaxStackSize());
            giveToPlayer(player, new ItemStack(item, amount));
            remaining -= amount;
        }
    }

    /**
     * Unparseable ids become air, and unregistered ids resolve to the registry's default, air.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
    }

    /**
     * The held weapon is synced into the inventory first, so the saved copy includes its current
     * state.
     */
    public static void save(PathfinderMob mob, CompoundTag tag) {
        syncEquippedCombatWeapon(mob);
        tag.put("ImmortalCultivationNpc", profile(mob).copy());
    }

    /**
     * Restores the saved profile into persistent data as a copy.
     */
    public static void load(PathfinderMob mob, CompoundTag tag) {
        if (tag.contains("ImmortalCultivationNpc")) mob.getPersistentData().put("ImmortalCultivationNpc", tag.getCompound("ImmortalCultivationNpc").copy());
    }

    /**
     * A custom name wins over the profile name.
     */
    public static String name(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return mob.hasCustomName() ? mob.getName().getString() : profile(mob).getString("Name");
    }

    public static String gender(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return normalizeGender(profile(mob).getString("Gender"));
    }

    public static ResourceLocation skinTexture(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        String skin = mob instanceof CultivationNpc npc ? npc.getNpcSkinId() : "";
        // Skin fallback order: the NPC's synced skin id, then the profile, then a seeded pick.
        if (skin == null || skin.isBlank()) {
            skin = profile(mob).getString("Skin");
        }
        if (skin.isBlank()) {
            skin = selectSkin(archetype, mob.getUUID().hashCode()).texture();
        }
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/entity/" + skin + ".png");
    }

    public static String identity(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Identity");
    }

    public static String personality(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return normalizePersonality(profile(mob).getString("Personality"));
    }

    public static String realm(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Realm");
    }

    public static int qi(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("Qi");
    }

    public static int maxQi(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("MaxQi");
    }

    public static int thoughts(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("Thoughts");
    }

    public static int maxThoughts(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return 100;
    }

    /**
     * Fails without spending when qi is short; negative amounts cost nothing.
     */
    public static boolean spendQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        int cost = Math.max(0, amount);
        int current = profile.getInt("Qi");
        if (current < cost) return false;
        profile.putInt("Qi", current - cost);
        // Spending at least a quarter of max qi breaks the spirit seal: with max 400, a cost of
        // 100 removes it and a cost of 99 does not.
        if (mob.hasEffect(ModEffects.SPIRIT_SEAL)
                && cost * 4 >= Math.max(1, profile.getInt("MaxQi"))) {
            mob.removeEffect(ModEffects.SPIRIT_SEAL);
        }
        return true;
    }

    public static void restoreQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        profile.putInt("Qi", Math.min(profile.getInt("MaxQi"),
                profile.getInt("Qi") + Math.max(0, amount)));
    }

    /**
     * Negative amounts count as zero, and qi stops at 0.
     */
    public static void drainQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        profile.putInt("Qi", Math.max(0, profile.getInt("Qi") - Math.max(0, amount)));
    }

    /**
     * Dropping to 0 dazes the NPC for 40 ticks.
     */
    public static void adjustThoughts(PathfinderMob mob, String archetype, int delta) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        int updated = Mth.clamp(profile.getInt("Thoughts") + delta, 0, 100);
        profile.putInt("Thoughts", updated);
        if (updated <= 0) {
            mob.addEffect(new MobEffectInstance(ModEffects.DAZE,
                    40, 0, false, true, true));
        }
    }

    public static long cultivationProgress(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getLong("CultivationProgress");
    }

    /**
     * Progress is capped at the current realm's total requirement.
     */
    public static void restoreCultivationProgress(PathfinderMob mob, String archetype, long amount) {
        ensure(mob, archetype);
        CompoundTag data = profile(mob);
        long maximum = CultivationLevels.getTotalQiNeeded(data.getString("Realm"));
        data.putLong("CultivationProgress", Math.min(maximum,
                data.getLong("CultivationProgress") + Math.max(0L, amount)));
    }

    public static String spiritRootsDisplay(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return String.join("/", strings(profile(mob).getList("SpiritRoots", Tag.TAG_STRING)));
    }

    public static List<String> spiritRootIds(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return List.copyOf(strings(profile(mob).getList("SpiritRoots", Tag.TAG_STRING)));
    }

    /**
     * Method name for display: the literal None when empty, and the raw id when the method is
     * unknown.
     */
    public static String methodDisplay(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        String method = profile(mob).getString("Method");
        if (method.isBlank()) return "None";
        CultivationMethods.MethodDef def = CultivationMethods.get(method);
        return def == null ? method : Component.translatable(def.nameKey()).getString();
    }

    public static String methodId(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Method");
    }

    public static List<String> spells(PathfinderMob mob, String archetype) {
        List<String> names = new ArrayList<>();
        for (String spellId : spellIds(mob, archetype)) {
            ModSpells.SpellDef def = ModSpells.get(spellId);
            names.add(def == null ? spellId : def.name().getString());
        }
        return names;
    }

    public static List<String> learnedSpellIds(PathfinderMob mob, String archetype) {
        return List.copyOf(spellIds(mob, archetype));
    }

    /**
     * Best stored weapon, returned as a one-unit copy.
     */
    public static ItemStack combatWeapon(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        List<ItemStack> candidates = inventory(mob).stream()
                .filter(NpcProfile::isStoredCombatWeapon)
                .toList();
        if (candidates.isEmpty()) return ItemStack.EMPTY;
        // Sword and saber cultivators prefer their own kind but fall back to anything; body
        // cultivators use only the bracer.
        List<ItemStack> preferred = switch (identity) {
            case "sword_cultivator" -> candidates.stream()
                    .filter(NpcProfile::isSwordWeapon).toList();
            case "saber_cultivator" -> candidates.stream()
                    .filter(NpcProfile::isSaberWeapon).toList();
            case "body_cultivator" -> candidates.stream()
                    .filter(stack -> stack.is(ModItems.HEAVY_IRON_BRACER.get()))
                    .toList();
            default -> candidates;
        };
        // Body cultivators without a bracer fight unarmed instead of
        // falling back to another stored weapon.
        if ("body_cultivator".equals(identity) && preferred.isEmpty()) {
            return ItemStack.EMPTY;
        }
        List<ItemStack> pool = preferred.isEmpty() ? candidates : preferred;
        // The highest base damage wins, with ties broken by registry id so the choice is stable.
        ItemStack best = pool.stream()
                .max(Comparator.comparingDouble(QiInfusedWeapon::baseAttackDamage)
                        .thenComparing(NpcProfile::itemId))
                .orElse(ItemStack.EMPTY);
        if (best.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = best.copy();
        copy.setCount(1);
        return copy;
    }

    /**
     * Equips from storage only when the main hand is empty.
     */
    public static void equipCombatWeapon(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        syncEquippedCombatWeapon(mob);
        ItemStack equipped = mob.getMainHandItem();
        // The main-hand drop chance is set to 0 in every case, since the inventory already holds
        // the stored copy.
        if (!equipped.isEmpty()) {
            mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
            return;
        }
        ItemStack selected = combatWeapon(mob);
        if (!selected.isEmpty()) {
            List<ItemStack> stored = inventory(mob);
            // The slot index is recorded so that syncEquippedCombatWeapon can keep the stored copy
            // in step with the hand.
            int slot = findStoredWeaponSlot(stored, selected);
            if (slot >= 0) {
                profile(mob).putInt("EquippedCombatWeaponSlot", slot);
                mob.setItemSlot(EquipmentSlot.MAINHAND, selected.copy());
            }
        }
        mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

    /**
     * Mirrors the main-hand weapon into its inventory slot so that saving, withdrawing and
     * dropping see its current state.
     */
    static void syncEquippedCombatWeapon(PathfinderMob npc) {
        ItemStack equipped = npc.getMainHandItem();
        CompoundTag profile = profile(npc);
        List<ItemStack> inventory = inventory(npc);

        // Keep the stored inventory copy in step with the weapon currently held in the main hand.
        if (profile.contains("EquippedCombatWeaponSlot")) {
            int slot = profile.getInt("EquippedCombatWeaponSlot");
            if (slot >= 0 && slot < inventory.size()) {
                // An empty hand with a recorded slot clears that slot and forgets it.
                if (equipped.isEmpty()) {
                    inventory.set(slot, ItemStack.EMPTY);
                    writeInventory(npc, profile, inventory);
                    profile.remove("EquippedCombatWeaponSlot");
                    return;
                }
                // A held weapon writes its current state into the slot, keeping the slot's count.
                if (isStoredCombatWeapon(equipped)) {
                    ItemStack live = equipped.copy();
                    live.setCount(Math.max(1, inventory.get(slot).getCount()));
                    inventory.set(slot, live);
                    writeInventory(npc, profile, inventory);
                    return;
                }
            } else {
                profile.remove("EquippedCombatWeaponSlot");
            }
        }

        // A held weapon with no recorded slot is matched to one, preferring the combatWeapon
        // choice and then any stack of the same item; with no match it stays unrecorded.
        if (!equipped.isEmpty() && isStoredCombatWeapon(equipped)) {
            ItemStack preferred = combatWeapon(npc);
            int slot = findStoredWeaponSlot(inventory, preferred);
            if (slot < 0) {
                for (int i = 0; i < inventory.size(); i++) {
                    if (!inventory.get(i).isEmpty() && inventory.get(i).is(equipped.getItem())) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot >= 0) {
                profile.putInt("EquippedCombatWeaponSlot", slot);
                ItemStack live = equipped.copy();
                live.setCount(Math.max(1, inventory.get(slot).getCount()));
                inventory.set(slot, live);
                writeInventory(npc, profile, inventory);
            }
        }
    }

    /**
     * Uses up one unit of the equipped stored item, clears the hand and forgets the slot; false
     * when nothing from storage is equipped.
     */
    static boolean consumeEquippedArtifact(PathfinderMob npc) {
        syncEquippedCombatWeapon(npc);
        CompoundTag profile = profile(npc);
        if (!profile.contains("EquippedCombatWeaponSlot") || npc.getMainHandItem().isEmpty()) {
            return false;
        }

        List<ItemStack> inventory = inventory(npc);
        int slot = profile.getInt("EquippedCombatWeaponSlot");
        if (slot < 0 || slot >= inventory.size() || inventory.get(slot).isEmpty()) {
            return false;
        }

        inventory.get(slot).shrink(1);
        writeInventory(npc, profile, inventory);
        profile.remove("EquippedCombatWeaponSlot");
        npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        return true;
    }

    /**
     * Compares one-unit copies, so stack size does not affect the match.
     */
    private static int findStoredWeaponSlot(List<ItemStack> inventory, ItemStack preferred) {
        if (preferred.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            ItemStack single = stack.copy();
            single.setCount(1);
            if (ItemStack.isSameItemSameComponents(single, preferred)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A stored combat weapon is the soul banner or a qi weapon that is not a digging tool.
     */
    private static boolean isStoredCombatWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.is(ModItems.SHIHUNFAN.get())
                || (QiInfusedWeapon.isWeapon(stack) && !(stack.getItem() instanceof DiggerItem)));
    }

    /**
     * Saber paths are excluded first, so dao never counts as a sword.
     */
    private static boolean isSwordWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return !isSaberWeapon(stack)
                && (path.contains("sword")
                || path.contains("jian")
                || path.contains("feijian"));
    }

    private static boolean isSaberWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.equals("dao") || path.contains("saber") || path.contains("blade");
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Ids are normalized on both sides so that aliases match.
     */
    public static boolean knowsSpell(PathfinderMob mob, String archetype, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return spellIds(mob, archetype).stream().map(ModSpells::normalizeId).anyMatch(normalized::equals);
    }

    /**
     * Evil cultivators fire a soul banner: the held one first, otherwise the first stored banner
     * that fires.
     */
    public static boolean tryUseSoulBanner(PathfinderMob npc, LivingEntity target) {
        if (!"evil_cultivator".equals(identity(npc, archetypeOf(npc)))) {
            return false;
        }
        ItemStack mainHand = npc.getMainHandItem();
        // The held banner's state lives on the hand stack, so nothing is written back here; a
        // stored banner's updated state is saved below.
        if (mainHand.is(ModItems.SHIHUNFAN.get())) {
            return ShihunfanItem.fireNpcBeam(npc, target, mainHand);
        }
        List<ItemStack> inventory = inventory(npc);
        for (ItemStack stack : inventory) {
            if (stack.is(ModItems.SHIHUNFAN.get()) && ShihunfanItem.fireNpcBeam(npc, target, stack)) {
                writeInventory(npc, profile(npc), inventory);
                return true;
            }
        }
        return false;
    }

    public static boolean isTalismanCultivator(PathfinderMob npc) {
        return "talisman_cultivator".equals(identity(npc, archetypeOf(npc)));
    }

    public static boolean tryUseAttackTalisman(PathfinderMob npc, LivingEntity target) {
        return tryUseAttackTalisman(npc, target, false);
    }

    /**
     * Fires the first attack talisman that launches, one unit at a time. Non-talisman cultivators
     * may use this only when emergency is set.
     */
    public static boolean tryUseAttackTalisman(PathfinderMob npc, LivingEntity target, boolean emergency) {
        if (!emergency && !isTalismanCultivator(npc)) {
            return false;
        }
        List<ItemStack> inventory = inventory(npc);
        if (inventory.isEmpty()) {
            return false;
        }
        // Scanning wraps around from a random slot, so which stack is used first varies between
        // calls.
        int start = npc.getRandom().nextInt(inventory.size());
        for (int offset = 0; offset < inventory.size(); offset++) {
            int slot = (start + offset) % inventory.size();
            ItemStack stack = inventory.get(slot);
            if (stack.getItem() instanceof AttackTalismanItem attackTalisman && attackTalisman.launchForNpc(npc, target)) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    inventory.set(slot, ItemStack.EMPTY);
                }
                writeInventory(npc, profile(npc), inventory);
                return true;
            }
        }
        return false;
    }

    /**
     * A mutable copy; changes are saved only by putting the list back.
     */
    private static List<String> spellIds(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return new java.util.ArrayList<>(strings(profile(mob).getList("Spells", Tag.TAG_STRING)));
    }

    public static int relationshipValue(PathfinderMob npc, Player player, String key) {
        ensure(npc, archetypeOf(npc));
        return relationship(npc, player).getInt(key);
    }

    /**
     * Value of the key in the first relationship that has it, in the compound's key order, or 0
     * when none has it. It is not a sum or an average.
     */
    public static int relationshipValue(PathfinderMob npc, String key) {
        ensure(npc, archetypeOf(npc));
        CompoundTag relationships = profile(npc).getCompound("Relationships");
        if (relationships.isEmpty()) {
            return 0;
        }
        for (String playerId : relationships.getAllKeys()) {
            CompoundTag relationship = relationships.getCompound(playerId);
            if (relationship.contains(key)) {
                return relationship.getInt(key);
            }
        }
        return 0;
    }

    /**
     * Health-fraction bonus by personality: +0.12 for cautious and scholarly, -0.08 for aggressive
     * and proud.
     */
    public static float fleeHealthBonus(PathfinderMob npc) {
        return switch (personality(npc, archetypeOf(npc))) {
            case "cautious", "scholarly" -> 0.12F;
            case "aggressive", "proud" -> -0.08F;
            default -> 0.0F;
        };
    }

    /**
     * Chase speed factor by personality, also applied when following a player.
     */
    public static double chaseSpeedMultiplier(PathfinderMob npc) {
        return switch (personality(npc, archetypeOf(npc))) {
            case "aggressive", "proud" -> 1.15;
            case "cautious" -> 0.9;
            default -> 1.0;
        };
    }

    /**
     * Creates and attaches an empty profile when missing; ensure then fills it.
     */
    private static CompoundTag profile(PathfinderMob mob) {
        CompoundTag root = mob.getPersistentData();
        if (!root.contains("ImmortalCultivationNpc")) {
            root.put("ImmortalCultivationNpc", new CompoundTag());
        }
        return root.getCompound("ImmortalCultivationNpc");
    }

    /**
     * Non-NPC mobs count as mortals.
     */
    private static String archetypeOf(PathfinderMob mob) {
        if (mob instanceof CultivationNpc npc) {
            return npc.npcArchetype();
        }
        return "fanren";
    }

    /**
     * Mortals get village_mortal here; ensure assigns hotelkeeper separately.
     */
    private static String selectIdentity(String archetype, int seed) {
        if ("fanren".equals(archetype)) {
            return "village_mortal";
        }
        return CULTIVATOR_IDENTITIES.get(Math.floorMod(seed / 43, CULTIVATOR_IDENTITIES.size()));
    }

    /**
     * Normalizes a stored or displayed identity. It strips the translation prefix, lowercases, and
     * turns spaces and hyphens into underscores, then maps English aliases and escaped non-ASCII
     * labels to canonical ids. Example: "Blade Cultivator" becomes blade_cultivator, then
     * saber_cultivator. wandering_jindan and sect_zhuji pass through unchanged, and anything
     * unknown becomes empty.
     */
    public static String normalizeIdentity(String identity) {
        if (identity == null || identity.isBlank()) {
            return "";
        }
        String raw = identity.trim();
        String translationPrefix = "screen.immortal_cultivation_mod.npc.identity.";
        if (raw.startsWith(translationPrefix)) {
            raw = raw.substring(translationPrefix.length());
        }
        raw = raw.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return switch (raw) {
            case "wandering_cultivator", "wandering", "\u6563\u4fee" -> "wandering_cultivator";
            case "sword_cultivator", "\u5251\u4fee" -> "sword_cultivator";
            case "saber_cultivator", "blade_cultivator", "\u5200\u4fee" -> "saber_cultivator";
            case "artifact_cultivator", "artifact_refiner", "\u5668\u4fee" -> "artifact_cultivator";
            case "talisman_cultivator", "talisman_master", "\u7b26\u4fee" -> "talisman_cultivator";
            case "body_cultivator", "\u4f53\u4fee" -> "body_cultivator";
            case "formation_cultivator", "formation_master", "\u9635\u4fee" -> "formation_cultivator";
            case "clan_heir", "\u4e16\u5bb6\u5b50\u5f1f" -> "clan_heir";
            case "royal", "royalty", "\u7687\u65cf" -> "royal";
            case "wanted", "wanted_criminal", "\u901a\u7f09\u72af" -> "wanted";
            case "evil_cultivator", "\u90aa\u4fee" -> "evil_cultivator";
            case "demonic_cultivator", "\u9b54\u4fee" -> "demonic_cultivator";
            case "corpse_cultivator", "\u5c38\u4fee" -> "corpse_cultivator";
            case "village_mortal", "village_resident", "\u6751\u4e2d\u51e1\u4eba", "\u51e1\u4eba", "mortal" -> "village_mortal";
            case "hotelkeeper", "innkeeper", "\u5ba2\u6808\u638c\u67dc", "\u638c\u67dc" -> "hotelkeeper";
            case "wandering_jindan", "sect_zhuji" -> raw;
            default -> "";
        };
    }

    /**
     * Banner tier is the realm index minus 2, clamped to 0..7, and the banner starts half full of
     * souls.
     */
    private static ItemStack evilCultivatorBanner(String realm) {
        ItemStack banner = new ItemStack(ModItems.SHIHUNFAN.get());
        int tier = Math.max(0, Math.min(7, CultivationLevels.getRealmIndex(realm) - 2));
        WeaponRestrictionSystem.setTier(banner, tier);
        ShihunfanItem.setSoulAmount(banner, ShihunfanItem.maxSoulCapacity(banner) * 0.5D);
        return banner;
    }

    /**
     * Body-type label per archetype, stored on new or migrated profiles.
     */
    private static String defaultBodyType(String archetype) {
        return switch (archetype) {
            case "jindan" -> "\u7384\u7075\u4f53";
            case "zhuji" -> "\u6e05\u7075\u4f53";
            case "lianqi" -> "\u521d\u7075\u4f53";
            default -> "\u51e1\u4f53";
        };
    }

    /**
     * The stage is chosen from floorMod(seed / 97, 3) and joined to the archetype's realm; any
     * other archetype gets one fixed realm without a stage.
     */
    private static String defaultRealm(String archetype, int seed) {
        String stage = switch (Math.floorMod(seed / 97, 3)) {
            case 0 -> "\u524d\u671f";
            case 1 -> "\u4e2d\u671f";
            default -> "\u540e\u671f";
        };
        return switch (archetype) {
            case "jindan" -> "\u91d1\u4e39" + stage;
            case "zhuji" -> "\u7b51\u57fa" + stage;
            case "lianqi" -> "\u7ec3\u6c14" + stage;
            default -> "\u51e1\u4eba";
        };
    }

    /**
     * Base age per archetype; ensure adds 0 to 29 from the seed.
     */
    private static int defaultAge(String archetype) {
        return switch (archetype) {
            case "jindan" -> 230;
            case "zhuji" -> 120;
            case "lianqi" -> 60;
            default -> 24;
        };
    }

    private static int defaultReputation(String archetype) {
        return switch (archetype) {
            case "jindan" -> 45;
            case "zhuji" -> 18;
            case "lianqi" -> 5;
            default -> 0;
        };
    }

    private static long defaultProgress(String archetype) {
        return switch (archetype) {
            case "jindan" -> 50000L;
            case "zhuji" -> 9000L;
            case "lianqi" -> 600L;
            default -> 0L;
        };
    }

    /**
     * Fixed spirit roots per archetype; mortals have none, which makes methodMultiplierPercent
     * give 10 to elemental methods.
     */
    private static List<String> defaultRoots(String archetype) {
        return switch (archetype) {
            case "jindan" -> List.of("\u96f7", "\u98ce");
            case "zhuji" -> List.of("\u706b", "\u6c34");
            case "lianqi" -> List.of("\u91d1", "\u6728");
            default -> List.of();
        };
    }

    /**
     * Old fixed spell lists. migrateNpcLoadout drops these from stored spells so that new random
     * picks replace them.
     */
    private static List<String> legacyDefaultSpells(String archetype) {
        return switch (archetype) {
            case "jindan" -> List.of(
                    "qi_gathering", "regeneration", "yufeng_jue", "yinlei_jue", "zhenshan_palm");
            case "zhuji" -> List.of("qi_gathering", "regeneration", "fireball", "wind_step", "lingbeng");
            case "lianqi" -> List.of("qi_gathering", "regeneration", "fireball", "wind_step");
            default -> List.of();
        };
    }

    /**
     * Rebuilds methods and spells for the current realm. Mortals lose all of them; cultivators
     * keep a valid existing method, add a seeded one, and then take seeded spells.
     */
    private static void migrateNpcLoadout(CompoundTag profile, String archetype, int seed) {
        if ("fanren".equals(archetype)) {
            profile.putString("Method", "");
            profile.put("Methods", new ListTag());
            profile.put("Spells", new ListTag());
            return;
        }

        String realm = profile.getString("Realm");
        List<String> roots = strings(profile.getList("SpiritRoots", Tag.TAG_STRING));
        String generatedMethod = selectRandomMethod(archetype, realm, roots, seed);
        LinkedHashSet<String> methods = new LinkedHashSet<>();
        String existingMethod = profile.getString("Method");
        // An existing clear_heart is not carried over; it returns only if the seeded pick itself
        // falls back to it.
        if (!existingMethod.isBlank() && !"clear_heart".equals(existingMethod)
                && CultivationMethods.get(existingMethod) != null) {
            methods.add(existingMethod);
        }
        if (!generatedMethod.isBlank()) {
            methods.add(generatedMethod);
        }
        profile.put("Methods", stringList(List.copyOf(methods)));
        chooseBestKnownMethod(profile);

        LinkedHashSet<String> spells = new LinkedHashSet<>(selectRandomSpells(
                archetype,
                realm,
                roots,
                normalizeIdentity(profile.getString("Identity")),
                profile.getString("Method"),
                seed));
        // Old spells are kept only if they are not legacy defaults, are NPC-supported and meet the
        // realm.
        List<String> legacy = legacyDefaultSpells(archetype);
        for (String spellId : strings(profile.getList("Spells", Tag.TAG_STRING))) {
            String normalized = ModSpells.normalizeId(spellId);
            ModSpells.SpellDef spell = ModSpells.get(normalized);
            if (!legacy.contains(normalized)
                    && spell != null
                    && NpcSpellcasting.isNpcSupportedSpell(normalized)
                    && ModSpells.meetsRequirement(realm, spell)) {
                spells.add(normalized);
            }
        }
        profile.put("Spells", stringList(List.copyOf(spells)));
        chooseBestKnownMethod(profile);
    }

    /**
     * Seeded weighted pick among methods whose limit stage is not below the current stage. Sorting
     * by id keeps the roll stable whatever the registry order. With no eligible method,
     * clear_heart is returned.
     */
    private static String selectRandomMethod(String archetype, String realm, List<String> roots, int seed) {
        if ("fanren".equals(archetype)) {
            return "";
        }
        int currentStage = CultivationLevels.getStageIndex(realm);

        List<CultivationMethods.MethodDef> methods = CultivationMethods.allMethods().stream()
                .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= currentStage)
                .sorted(Comparator.comparing(CultivationMethods.MethodDef::id))
                .toList();
        if (methods.isEmpty()) {
            return "clear_heart";
        }

        // The seed mixes the UUID hash, the realm hash and a constant, so a change of realm gives
        // a new roll.
        Random random = new Random(((long) seed << 32) ^ realm.hashCode() ^ 0x4e50434d4554484fL);
        int totalWeight = methods.stream().mapToInt(method -> methodSelectionWeight(method, roots)).sum();
        int roll = random.nextInt(Math.max(1, totalWeight));
        for (CultivationMethods.MethodDef method : methods) {
            roll -= methodSelectionWeight(method, roots);
            if (roll < 0) {
                return method.id();
            }
        }
        return methods.getLast().id();
    }

    /**
     * Seeded spell kit: qi_gathering and regeneration when the realm allows them, one movement
     * spell, 2 to 4 attacks (up to 5 for jindan), 1 to 3 extras, and dielang_shield for lianqi and
     * zhuji. Pools are sorted so the same seed gives the same kit, which also needs the order of
     * random calls to stay fixed.
     */
    private static List<String> selectRandomSpells(
            String archetype,
            String realm,
            List<String> roots,
            String identity,
            String method,
            int seed) {
        if ("fanren".equals(archetype)) {
            return List.of();
        }
        String normalizedIdentity = normalizeIdentity(identity);
        String combatRole = npcCombatRole(normalizedIdentity, method);
        Random random = new Random(((long) seed << 32)
                ^ realm.hashCode()
                ^ normalizedIdentity.hashCode()
                ^ Integer.rotateLeft(method.hashCode(), 11)
                ^ Integer.rotateLeft(combatRole.hashCode(), 19)
                ^ 0x4e50435350454c4cL);

        LinkedHashSet<String> selected = new LinkedHashSet<>();
        if (isRealmValidNpcSpell("qi_gathering", realm)) {
            selected.add("qi_gathering");
        }
        if (isRealmValidNpcSpell("regeneration", realm)) {
            selected.add("regeneration");
        }

        List<String> movementPool = NpcSpellcasting.movementSpellIds().stream()
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .sorted()
                .toList();
        String movement = chooseWeightedSpell(
                new java.util.ArrayList<>(movementPool),
                roots,
                normalizedIdentity,
                method,
                combatRole,
                random);
        if (!movement.isBlank()) {
            selected.add(movement);
        }

        List<String> attackPool = NpcSpellcasting.attackSpellIds().stream()
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .sorted()
                .collect(Collectors.toCollection(java.util.ArrayList::new));
        // Attack count starts at 2 and gains one at 55%, one at 25%, and one more at 15% for
        // jindan.
        int attackCount = 2;
        if (random.nextFloat() < 0.55F) {
            attackCount++;
        }
        if (random.nextFloat() < 0.25F) {
            attackCount++;
        }
        if ("jindan".equals(archetype) && random.nextFloat() < 0.15F) {
            attackCount++;
        }
        for (int i = 0; i < attackCount && !attackPool.isEmpty(); i++) {
            String pick = chooseWeightedSpell(
                    attackPool,
                    roots,
                    normalizedIdentity,
                    method,
                    combatRole,
                    random);
            if (pick.isBlank()) {
                break;
            }
            selected.add(pick);
            attackPool.remove(pick);
        }

        // Extras come from every NPC-supported spell the realm allows that is not already chosen.
        List<String> extraPool = ModSpells.all().stream()
                .map(ModSpells.SpellDef::id)
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .filter(NpcSpellcasting::isNpcSupportedSpell)
                .filter(id -> !selected.contains(id))
                .sorted()
                .collect(Collectors.toCollection(java.util.ArrayList::new));
        int extraCount = 1;
        if (random.nextFloat() < 0.60F) {
            extraCount++;
        }
        if (random.nextFloat() < 0.30F) {
            extraCount++;
        }
        for (int i = 0; i < extraCount && !extraPool.isEmpty(); i++) {
            String pick = chooseWeightedSpell(
                    extraPool,
                    roots,
                    normalizedIdentity,
                    method,
                    combatRole,
                    random);
            if (pick.isBlank()) {
                break;
            }
            selected.add(pick);
            extraPool.remove(pick);
        }

        if (("zhuji".equals(archetype) || "lianqi".equals(archetype))
                && isRealmValidNpcSpell("dielang_shield", realm)) {
            selected.add("dielang_shield");
        }
        return List.copyOf(selected);
    }

    /**
     * Roulette-wheel pick: each candidate's weight is subtracted from a roll below the total, and
     * the last candidate is the fallback.
     */
    private static String chooseWeightedSpell(List<String> candidates, List<String> roots,
                                              String identity, String methodId,
                                              String combatRole, Random random) {
        if (candidates.isEmpty()) return "";
        int totalWeight = candidates.stream()
                .mapToInt(id -> spellSelectionWeight(id, roots, identity, methodId, combatRole))
                .sum();
        int roll = random.nextInt(Math.max(1, totalWeight));
        for (String id : candidates) {
            roll -= spellSelectionWeight(id, roots, identity, methodId, combatRole);
            if (roll < 0) return id;
        }
        return candidates.getLast();
    }

    /**
     * Weight of a spell: 6 when its element matches a root, 1 when not, 2 when elementless. Add 5
     * when it matches a specific method element, or 1 under an elementless method, and 3 for
     * fireball, ignite_flare and jinhuo_xinliao under a blood-demon method. Identity and role
     * bonuses follow. Example: if fireball matched a root and the method, a demonic cultivator in
     * the pressure role would weigh it 6 + 5 + 5 + 5 = 21.
     */
    private static int spellSelectionWeight(String spellId, List<String> roots,
                                            String identity, String methodId,
                                            String combatRole) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null) return 1;
        int weight = spell.element().isBlank()
                ? 2
                : SpiritRoots.matchesAny(roots, spell.element()) ? 6 : 1;
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method != null) {
            if (!"any".equals(method.element()) && !"none".equals(method.element())) {
                if (!spell.element().isBlank()
                        && SpiritRoots.matchesAny(
                        List.of(method.element().split(",")),
                        spell.element()
                )) weight += 5;
            } else {
                weight += 1;
            }
            if (method.bloodDemon()
                    && isOneOf(spellId, "fireball", "ignite_flare", "jinhuo_xinliao")) {
                weight += 3;
            }
        }
        weight += identitySpellBonus(identity, spellId);
        weight += roleSpellBonus(combatRole, spellId);
        return Math.max(1, weight);
    }

    /**
     * Combat role: certain methods decide it first, then identity; unknown identities play ranged.
     */
    private static String npcCombatRole(String identity, String methodId) {
        if ("cuigu_lianshen_jue".equals(methodId)) return "brawler";
        if ("pokong_jue".equals(methodId)) return "skirmisher";
        if ("changqing_jue".equals(methodId) || "hanti_bingqin".equals(methodId)
                || "jiuyou_lianshi_jue".equals(methodId)
                || "hanlan_ningyuan_jing".equals(methodId)) return "control";
        if ("xuanyue_suifeng_jue".equals(methodId)) return "defender";
        if ("fentian_life_renewal".equals(methodId) || methodId.startsWith("blood_demon_")) {
            return "pressure";
        }
        return switch (identity) {
            case "body_cultivator" -> "brawler";
            case "formation_cultivator", "corpse_cultivator", "artifact_cultivator" -> "control";
            case "talisman_cultivator" -> "ranged";
            case "sword_cultivator", "wanted" -> "skirmisher";
            case "saber_cultivator", "demonic_cultivator" -> "pressure";
            case "clan_heir", "royal" -> "defender";
            default -> "ranged";
        };
    }

    private static int identitySpellBonus(String identity, String spellId) {
        return switch (identity) {
            case "sword_cultivator" -> isOneOf(spellId, "liuguang_jianying", "wind_blade") ? 7 : 0;
            case "saber_cultivator" -> isOneOf(spellId, "zhenshan_palm", "jinhuo_xinliao",
                    "ignite_flare") ? 7 : 0;
            case "body_cultivator" -> isOneOf(spellId, "lingbeng", "zhenshan_palm",
                    "wind_step") ? 8 : 0;
            case "artifact_cultivator" -> isOneOf(spellId, "light_beam_attack", "lingzhi_bullet",
                    "suigui_xingyun") ? 6 : 0;
            case "corpse_cultivator" -> isOneOf(spellId, "sliding_water", "lingbeng",
                    "suigui_xingyun") ? 6 : 0;
            case "demonic_cultivator", "evil_cultivator" -> isOneOf(
                    spellId, "fireball", "ignite_flare", "yinlei_jue", "jinhuo_xinliao") ? 5 : 0;
            case "wanted" -> isOneOf(spellId, "wind_step", "wind_blade", "liuguang_jianying") ? 5 : 0;
            case "clan_heir", "royal" -> isOneOf(spellId, "dielang_shield", "wulei_zhengfa",
                    "light_beam_attack") ? 4 : 0;
            default -> 0;
        };
    }

    private static int roleSpellBonus(String combatRole, String spellId) {
        return switch (combatRole) {
            case "brawler" -> isOneOf(spellId, "lingbeng", "zhenshan_palm",
                    "wind_step") ? 6 : 0;
            case "pressure" -> isOneOf(spellId, "fireball", "ignite_flare", "jinhuo_xinliao",
                    "yufeng_jue") ? 5 : 0;
            case "skirmisher" -> isOneOf(spellId, "wind_blade", "sliding_water",
                    "liuguang_jianying", "wind_step") ? 5 : 0;
            case "control" -> isOneOf(spellId, "sliding_water", "wulei_zhengfa",
                    "suigui_xingyun", "dielang_shield") ? 5 : 0;
            case "defender" -> isOneOf(spellId, "dielang_shield", "light_beam_attack",
                    "yufeng_jue") ? 5 : 0;
            default -> isOneOf(spellId, "fireball", "lingzhi_bullet",
                    "light_beam_attack", "yinlei_jue") ? 4 : 0;
        };
    }

    private static boolean isOneOf(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    private static boolean isRealmValidNpcSpell(String spellId, String realm) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        return spell != null && ModSpells.meetsRequirement(realm, spell);
    }

    /**
     * This builds Methods from the active Method when the list is missing.
     */
    private static void ensureKnownMethods(CompoundTag profile) {
        if (profile.contains("Methods")) return;
        String activeMethod = profile.getString("Method");
        profile.put("Methods", stringList(
                activeMethod.isBlank() ? List.of() : List.of(activeMethod)
        ));
    }

    private static List<String> knownMethodIds(CompoundTag profile) {
        ensureKnownMethods(profile);
        return new ArrayList<>(strings(profile.getList("Methods", Tag.TAG_STRING)));
    }

    /**
     * Picks the active method among known ones still usable at this stage. If any of them can
     * still gain progress in this realm, only those compete. The highest methodScore wins, and an
     * empty id is stored when none is usable.
     */
    private static void chooseBestKnownMethod(CompoundTag profile) {
        ensureKnownMethods(profile);
        String realm = profile.getString("Realm");
        int currentStage = CultivationLevels.getStageIndex(realm);
        List<String> roots = strings(profile.getList("SpiritRoots", Tag.TAG_STRING));
        List<CultivationMethods.MethodDef> available = knownMethodIds(profile).stream()
                .map(CultivationMethods::get)
                .filter(Objects::nonNull)
                .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= currentStage)
                .toList();
        boolean canTrain = available.stream()
                .anyMatch(method -> CultivationMethods.canGainProgress(method.id(), realm));
        String best = available.stream()
                .filter(method -> !canTrain
                        || CultivationMethods.canGainProgress(method.id(), realm))
                .max(Comparator.comparingInt(method ->
                        methodScore(method, roots, currentStage)))
                .map(CultivationMethods.MethodDef::id)
                .orElse("");
        profile.putString("Method", best);
        syncMethodSpecialSpells(profile);
    }

    /**
     * Adds signature spells for every known method, not just the active one. Nothing is removed.
     */
    private static void syncMethodSpecialSpells(CompoundTag profile) {
        List<String> existing = strings(profile.getList("Spells", Tag.TAG_STRING));
        LinkedHashSet<String> spells = new LinkedHashSet<>(existing);
        for (String methodId : knownMethodIds(profile)) {
            switch (methodId) {
                case "reincarnation_true_art" -> spells.add("absorb_cultivation");
                case "tuntian_demon_art" -> spells.add("tuntian");
                case "pokong_jue" -> spells.add("fengya");
                case "cuigu_lianshen_jue" -> spells.add("cuigu_lianshen");
                case "hanti_bingqin" -> {
                    spells.add("hanjing_suozhua");
                    spells.add("shuangtian_qi");
                    spells.add("suishuang_lingxiao");
                }
                case "xuanyue_suifeng_jue" -> {
                    spells.add("xuanyue_bi");
                    spells.add("jinyan_shengfeng");
                    spells.add("shansuo_zhenyu");
                    spells.add("wanfeng_yuezang");
                }
                case "hanlan_ningyuan_jing" -> {
                    spells.add("dongliu_suo");
                    spells.add("cangyuan_hongliu");
                    spells.add("hanyuan_fengjie");
                }
                case "changqing_jue" -> {
                    spells.add("wanmu_sheng");
                    spells.add("qingteng_fu");
                }
            }
        }
        // A change in size means spells were added or duplicates in the stored list collapsed;
        // either way the list is rewritten.
        if (spells.size() != existing.size()) {
            profile.put("Spells", stringList(List.copyOf(spells)));
        }
    }

    /**
     * Selection weight: rarity 14, 7, 2 or 1 for human, earth, heaven or other tiers, times
     * affinity 3 for elementless methods, 5 when matching a root, 1 otherwise. Example: a human
     * method matching a root weighs 70, and an elementless heaven one weighs 6; the two methods
     * named first always weigh 1.
     */
    private static int methodSelectionWeight(CultivationMethods.MethodDef method,
                                             List<String> roots) {
        if ("cuigu_lianshen_jue".equals(method.id())
                || "jiuyou_lianshi_jue".equals(method.id())) return 1;
        int rarityWeight = switch (method.tier()) {
            case "human" -> 14;
            case "earth" -> 7;
            case "heaven" -> 2;
            default -> 1;
        };
        int affinityWeight = ("any".equals(method.element())
                || "none".equals(method.element()))
                ? 3
                : methodMatchesRoots(method, roots) ? 5 : 1;
        return Math.max(1, rarityWeight * affinityWeight);
    }

    /**
     * The root multiplier dominates (×1000), then tier (×100), then stages left. Blood-demon
     * methods lose 20,000, worth 20 multiplier points, so a 200% blood-demon method scoring
     * 180,000 plus tier still beats a 150% method.
     */
    private static int methodScore(CultivationMethods.MethodDef method, List<String> roots,
                                   int currentStage) {
        int multiplier = methodMultiplierPercent(method, roots);
        int tier = switch (method.tier()) {
            case "earth" -> 1;
            case "heaven" -> 2;
            case "immortal" -> 3;
            case "divine" -> 4;
            default -> 0;
        };
        int remainingStages = Math.max(0,
                CultivationLevels.getStageIndex(method.limitLevel()) - currentStage);
        int bloodPenalty = method.bloodDemon() ? 20_000 : 0;
        return multiplier * 1_000 + tier * 100 + remainingStages - bloodPenalty;
    }

    /**
     * Progress multiplier in percent. Elementless methods go by tier, from 100 to 300. Elemental
     * ones give 200 to an NPC with a single matching root, 100 with any matching root, and 10
     * otherwise.
     */
    private static int methodMultiplierPercent(CultivationMethods.MethodDef method,
                                               List<String> roots) {
        if (method == null) return 0;
        if ("any".equals(method.element()) || "none".equals(method.element())) {
            return switch (method.tier()) {
                case "earth" -> 120;
                case "heaven" -> 150;
                case "immortal" -> 200;
                case "divine" -> 300;
                default -> 100;
            };
        }
        List<String> elements = List.of(method.element().split(","));
        // getFirst runs only after the size check, so an empty root list reaches the anyMatch line
        // and scores 10.
        if (roots.size() == 1 && elements.contains(roots.getFirst())) return 200;
        return roots.stream().anyMatch(elements::contains) ? 100 : 10;
    }

    private static boolean methodMatchesRoots(CultivationMethods.MethodDef method,
                                              List<String> roots) {
        if ("any".equals(method.element()) || "none".equals(method.element())) return true;
        List<String> elements = List.of(method.element().split(","));
        return roots.stream().anyMatch(elements::contains);
    }

    /**
     * Three labelled relatives: a father sharing the family surname, a mother with a separately
     * indexed surname, and a sibling of seeded gender sharing the surname.
     */
    private static List<String> defaultFamily(int seed) {
        String surname = SURNAMES[Math.floorMod(seed, SURNAMES.length)];
        // The sibling's gender comes from floorMod(seed / 43, 2), the same quotient that
        // selectIdentity uses.
        String siblingGender = Math.floorMod(seed / 43, 2) == 0 ? "male" : "female";
        return List.of(
                "父亲·" + surname + givenName(seed, 3, "male"),
                "母亲·" + chineseName(seed, 7, "female"),
                "同辈·" + surname + givenName(seed, 11, siblingGender)
        );
    }

    /**
     * Example: seed 100 with offset 0 picks surname index 100 mod 16 = 4 and given-name index (100
     * / 7) mod 12 = 2.
     */
    private static String chineseName(int seed, int offset, String gender) {
        String surname = SURNAMES[Math.floorMod(seed + offset * 31, SURNAMES.length)];
        return surname + givenName(seed, offset, gender);
    }

    private static String givenName(int seed, int offset, String gender) {
        String[] names = "female".equals(normalizeGender(gender))
                ? FEMALE_GIVEN_NAMES : MALE_GIVEN_NAMES;
        return names[Math.floorMod(seed / 7 + offset * 17, names.length)];
    }

    private static NpcSkinCatalog.Skin selectSkin(String archetype, int seed) {
        List<NpcSkinCatalog.Skin> skins = switch (archetype) {
            case "jindan", "zhuji", "lianqi" -> CULTIVATOR_SKINS;
            default -> FANREN_SKINS;
        };
        return skins.get(Math.floorMod(seed / 31, skins.size()));
    }

    /**
     * Case-insensitive; anything other than female is male.
     */
    private static String normalizeGender(String gender) {
        return "female".equalsIgnoreCase(gender) ? "female" : "male";
    }

    /**
     * Sets max health and armor base values from the realm, after raising the attribute limits.
     * Health is refilled when asked or when the NPC was already full, so a full NPC stays full
     * after a realm rise; otherwise it is only capped at the new maximum.
     */
    private static void applyRealmStats(PathfinderMob mob, String realm, boolean refillHealth) {
        ImmortalCultivationMod.raiseMaxHealthAttributeLimit();
        ImmortalCultivationMod.raiseArmorAttributeLimit();
        CultivationLevels.LevelDef levelDef = CultivationLevels.getLevelDef(realm);
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double targetMaxHealth = levelDef.maxHp();
            float oldMaxHealth = mob.getMaxHealth();
            boolean wasFullHealth = mob.getHealth() >= oldMaxHealth - 0.01F;
            if (Math.abs(maxHealth.getBaseValue() - targetMaxHealth) > 0.01) {
                maxHealth.setBaseValue(targetMaxHealth);
            }
            if (refillHealth || wasFullHealth) {
                mob.setHealth(mob.getMaxHealth());
            } else if (mob.getHealth() > mob.getMaxHealth()) {
                mob.setHealth(mob.getMaxHealth());
            }
        }
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        if (armor != null && Math.abs(armor.getBaseValue() - levelDef.armor()) > 0.01) {
            armor.setBaseValue(levelDef.armor());
        }
    }

    /**
     * Unknown or missing personalities become gentle.
     */
    private static String normalizePersonality(String personality) {
        String normalized = personality == null ? "" : personality.toLowerCase(Locale.ROOT).trim();
        return switch (normalized) {
            case "cautious", "proud", "gentle", "wandering", "aggressive", "scholarly" -> normalized;
            default -> "gentle";
        };
    }

    /**
     * Converts between string lists and NBT string lists, keeping the order of entries.
     */
    private static ListTag stringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        return list;
    }

    private static List<String> strings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }
}
