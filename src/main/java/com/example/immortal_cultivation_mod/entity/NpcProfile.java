package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/**
 * Holds the cultivation NPC profile in the mob's persistent data under one compound tag, and sets
 * it up or migrates it when the mob is loaded.
 */
public final class NpcProfile {
    public static final String FANREN = "fanren";
    public static final String LIANQI = "lianqi";
    public static final String ZHUJI = "zhuji";
    public static final String JINDAN = "jindan";

    private static final String TAG = "ImmortalCultivationNpc";
    /**
     * Saved profiles with a lower ProfileVersion go through migrateProfile once and then get this
     * value. Raise it whenever existing NPCs must be brought up to date.
     */
    private static final int PROFILE_VERSION = 19;
    private static final int INVENTORY_SIZE = 27;
    private static final int INVENTORY_TRUST_REQUIRED = 50;
    private static final int NPC_LEARNING_TRUST_REQUIRED = 10;
    private static final float NPC_INVENTORY_DROP_CHANCE = 0.65F;

    private static final long FOG_MIRROR_RECIPE_SALT = 19790416027669074L;
    private static final long YINYANG_COMPASS_RECIPE_SALT = 25131873780977223L;
    private static final long SOUL_BOTTLE_RECIPE_SALT = 23449650837213012L;

    /**
     * There is one entry per realm index, ten in all. Both lists must stay the same length as the
     * realm ladder they are indexed by.
     */
    private static final List<Integer> METHOD_LEARNING_TRUST_BY_REALM = List.of(0, 20, 30, 40, 50, 60, 70, 80, 90, 100);
    private static final List<Integer> GIFT_EXPECTATION_BY_REALM = List.of(1, 10, 100, 1_000, 10_000, 100_000, 500_000, 1_000_000, 1_500_000, 10_000_000);
    /**
     * Durations are in game ticks at 20 per second: 6 seconds here and 60 seconds for a refusal.
     * 24,000 ticks is one in-game day.
     */
    private static final long INTERACTION_TIMEOUT_TICKS = 20L * 6L;
    private static final long SOCIAL_REFUSAL_TICKS = 20L * 60L;
    private static final long SOCIAL_CHANCE_RESET_TICKS = 24_000L;
    private static final long TICKS_PER_INGAME_DAY = 24_000L;
    /**
     * 20 * 60 = 1,200 ticks, which is one real minute.
     */
    private static final int THOUGHT_REGEN_INTERVAL_TICKS = 20 * 60;
    private static final String PLAYER_REPUTATION_TAG = TAG + "Reputation";
    private static final String EQUIPPED_WEAPON_SLOT_TAG = "EquippedCombatWeaponSlot";
    public static final String PLAYER_GENDER_TAG = "ImmortalCultivationPlayerGender";
    private static final String PLAYER_SPAR_NPC_TAG = "ImmortalCultivationSparNpc";
    private static final String WEAPON_CARE_SPAR_REWARD_DAY = "WeaponCareSparRewardDay";
    private static final String NPC_OWNED_EFFECT_TAG = TAG + "OwnedAtLaunch";
    private static final String LOW_SPIRIT_STONE = "immortal_cultivation_mod:spirit_stone";
    private static final String MEDIUM_SPIRIT_STONE = "immortal_cultivation_mod:medium_spirit_stone";
    private static final String HIGH_SPIRIT_STONE = "immortal_cultivation_mod:high_spirit_stone";
    private static final String COPPER_COIN = "immortal_cultivation_mod:copper_coin";
    private static final String HOTELKEEPER_SKIN = "hotelkeeper";
    private static final int HOTELKEEPER_KIT_VERSION = 2;
    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    private static final String CORPSE_SUMMON_USED = "CorpseSummonUsed";
    private static final String CORPSE_SUMMON_UUID = "CorpseSummonUuid";
    private static final String ROYAL_PENDANT_USED = "RoyalPendantUsed";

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

    private record QuestDef(String id, String requiredItemId, int requiredCount, String rewardItemId, int rewardCount) {
    }

    private static final Map<String, List<QuestDef>> IDENTITY_QUESTS = createIdentityQuests();

    private record NpcTradePrice(String currencyItemId, int price) {
    }

    private record SystemPriceBenchmark(int itemLevel, String group, int price, boolean modItem) {
    }

    /**
     * Map.ofEntries throws on a duplicate key when the class initializes, so each item id may
     * appear only once.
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
     * Declared volatile so a list written by one thread is fully visible to others that read it.
     */
    private static volatile List<SystemPriceBenchmark> systemPriceBenchmarks;

    private static final List<NpcSkinCatalog.Skin> FANREN_SKINS = NpcSkinCatalog.MORTAL_SKINS;
    private static final List<NpcSkinCatalog.Skin> CULTIVATOR_SKINS = NpcSkinCatalog.CULTIVATOR_SKINS;

    private static final String[] SURNAMES = {
            "林", "叶", "沈", "韩", "萧", "莫", "秦", "苏", "江", "陆", "顾", "楚", "白", "宁", "温", "谢"
    };
    private static final String[] MALE_GIVEN_NAMES = {
            "清玄", "云舟", "长风", "子衿", "景行", "玄真", "星河", "凌霄", "承岳", "墨尘", "修远", "怀川"
    };
    private static final String[] FEMALE_GIVEN_NAMES = {
            "若兰", "明月", "青禾", "雪棠", "怀瑾", "知微", "雨眠", "昭宁", "清漪", "云舒", "灵溪", "含烟"
    };
    private static final String[] PERSONALITIES = {"cautious", "proud", "gentle", "wandering", "aggressive", "scholarly"};

    private NpcProfile() {
    }

    /**
     * Anything other than exactly "female" becomes male, including an empty string read from a
     * missing tag and null.
     */
    public static String normalizePlayerGender(String gender) {
        return GENDER_FEMALE.equals(gender) ? GENDER_FEMALE : GENDER_MALE;
    }

    public static String playerGender(Player player) {
        return normalizePlayerGender(player.getPersistentData().getString(PLAYER_GENDER_TAG));
    }

    /**
     * Forces a fixed name, skin, gender and realm onto an NPC. It runs ensure first so the profile
     * exists before it is overwritten.
     */
    public static void configureFixedCultivator(PathfinderMob mob, String archetype, String fixedName, String fixedSkin, String fixedGender,
            String fixedRealm) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        String previousRealm = profile.getString("Realm");
        // A profile just created by ensure holds a random realm, so the first call usually counts
        // as a realm change.
        boolean realmChanged = !fixedRealm.equals(previousRealm);
        profile.putString("Name", fixedName);
        profile.putString("Skin", fixedSkin);
        profile.putString("Gender", normalizeGender(fixedGender));
        profile.putString("Realm", fixedRealm);
        // The loadout is rebuilt only when the realm actually changes. Repeated calls with the
        // same realm keep the current inventory.
        if (realmChanged) {
            migrateNpcLoadout(profile, archetype, mob.getUUID().hashCode());
        }
        int maxQi = CultivationLevels.getLevelDef(fixedRealm).maxQi();
        int currentQi = profile.getInt("Qi");
        profile.putInt("MaxQi", maxQi);
        // A new realm starts with full qi. Otherwise the stored qi is kept but clamped, so a
        // lowered maximum, e.g. 500 to 300, leaves qi at no more than 300.
        profile.putInt("Qi", realmChanged ? maxQi : Mth.clamp(currentQi, 0, maxQi));
        syncMethodSpecialSpells(profile);
        refreshWantedOrder(mob, profile);
        if (mob instanceof CultivationNpc npc) {
            npc.setNpcSkinId(fixedSkin);
        }
        // The third argument asks for a full stat refresh only when the realm changed.
        applyRealmStats(mob, fixedRealm, realmChanged);
        mob.setCustomName(Component.literal(fixedName));
        mob.setCustomNameVisible(false);
    }

    /**
     * Forces the hotelkeeper look and identity on every call. The starting inventory is handed out
     * again only when the stored kit version is older.
     */
    public static void ensureHotelkeeper(HotelNpcEntity mob) {
        ensure(mob, FANREN);
        CompoundTag profile = profile(mob);
        profile.putString("Skin", HOTELKEEPER_SKIN);
        profile.putString("Gender", GENDER_MALE);
        profile.putString("Identity", "hotelkeeper");
        // A missing key reads as 0, so new and pre-kit hotelkeepers both receive the kit. Raising
        // HOTELKEEPER_KIT_VERSION restocks every existing hotelkeeper once.
        if (profile.getInt("HotelkeeperKitVersion") < HOTELKEEPER_KIT_VERSION) {
            writeInventory(mob, profile, hotelkeeperInventory(mob.getUUID().hashCode()));
            profile.putInt("HotelkeeperKitVersion", HOTELKEEPER_KIT_VERSION);
        }
        mob.setNpcSkinId(HOTELKEEPER_SKIN);
    }

    /**
     * Creates the profile on first call, migrates older versions, then normalizes fields. Later
     * calls are idempotent apart from the pill and quest stock top-ups.
     */
    public static void ensure(PathfinderMob mob, String archetype) {
        // Mobs that are not cultivation NPCs must not keep a profile, so any stray one is removed
        // instead.
        if (!(mob instanceof CultivationNpc)) {
            clearAccidentalVanillaProfile(mob);
            return;
        }
        CompoundTag profile = profile(mob);
        boolean initialized = profile.getBoolean("Initialized");
        int previousVersion = profile.getInt("ProfileVersion");
        // The UUID hash seeds every random choice, so the same mob always rolls the same name,
        // skin, realm and loadout.
        int seed = mob.getUUID().hashCode();
        if (!initialized) {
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
            profile.putString("Name", chineseName(seed, 0, skin.gender()));
            // floorMod keeps the index non-negative for negative hash codes. seed / 13
            // decorrelates personality from the other seed-based picks.
            profile.putString("Personality", PERSONALITIES[Math.floorMod(seed / 13, PERSONALITIES.length)]);
            profile.putString("Identity", identity);
            profile.putString("Realm", realm);
            profile.putString("Method", method);
            // An archetype with no method stores an empty Methods list rather than a list holding
            // a blank entry.
            profile.put("Methods", stringList(method.isBlank() ? List.of() : List.of(method)));
            profile.putString("BodyType", defaultBodyType(archetype));
            // The age is the archetype base plus 0 to 29 years.
            profile.putInt("Age", defaultAge(archetype) + Math.floorMod(seed, 30));
            profile.putInt("Reputation", defaultReputation(archetype));
            profile.putInt("Qi", maxQi);
            profile.putInt("MaxQi", maxQi);
            profile.putInt("Thoughts", 100);
            profile.putLong("CultivationProgress", defaultProgress(archetype));
            profile.put("SpiritRoots", stringList(roots));
            profile.put("Spells", stringList(spells));
            profile.put("KnownPlayers", new CompoundTag());
            profile.put("Relationships", new CompoundTag());
            profile.put("CompletedQuests", new ListTag());
            profile.put("Family", stringList(defaultFamily(seed)));
            writeInventory(mob, profile, defaultInventory(archetype, identity, seed));
            refreshWantedOrder(mob, profile);
        } else if (profile.getInt("ProfileVersion") < PROFILE_VERSION) {
            migrateProfile(mob, profile, archetype, seed);
        }
        // Profiles saved before thoughts existed start at the full 100.
        if (!profile.contains("Thoughts")) {
            profile.putInt("Thoughts", 100);
        }
        profile.putInt("Thoughts", Mth.clamp(profile.getInt("Thoughts"), 0, 100));
        String normalizedIdentity = normalizeIdentity(profile.getString("Identity"));
        // Mortals always get a fixed identity chosen by entity class. Cultivators with an unknown
        // identity are rerolled from the seed.
        if (FANREN.equals(archetype)) {
            normalizedIdentity = mob instanceof HotelNpcEntity ? "hotelkeeper" : "village_mortal";
        } else if (!CULTIVATOR_IDENTITIES.contains(normalizedIdentity)) {
            normalizedIdentity = selectIdentity(archetype, seed);
        }
        profile.putString("Identity", normalizedIdentity);
        // Stock is generated only on the server, so the client never creates items of its own.
        if (!mob.level().isClientSide) {
            ensureFirstQuestRewardStock(mob, profile);
            NpcPillStock.ensure(mob, profile, archetype);
        }
        syncMethodSpecialSpells(profile);
        refreshWantedOrder(mob, profile);
        // The version is written only after migration and normalization, so an exception earlier
        // leaves the migration to run again next time.
        profile.putInt("ProfileVersion", PROFILE_VERSION);
        if (!mob.level().isClientSide && mob instanceof CultivationNpc npc) {
            npc.setNpcSkinId(profile.getString("Skin"));
            // Stats are reset fully only on creation or migration. Otherwise current values such
            // as health are preserved.
            applyRealmStats(mob, profile.getString("Realm"), !initialized || previousVersion < PROFILE_VERSION);
        }
        // An existing custom name, including one set by a player, is never overwritten.
        if (!mob.level().isClientSide && !mob.hasCustomName()) {
            mob.setCustomName(Component.literal(profile.getString("Name")));
            mob.setCustomNameVisible(false);
        }
    }

    /**
     * Removes a profile that ended up on an ordinary mob. It does nothing for cultivation NPCs or
     * mobs without the tag.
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
        // The tag is removed even when the name was kept because it had been changed.
        persistentData.remove(TAG);
    }

}
