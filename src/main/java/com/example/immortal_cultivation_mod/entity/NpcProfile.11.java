package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class NpcProfile {
    private static final List<NpcSkinCatalog.Skin> FANREN_SKINS =
            NpcSkinCatalog.MORTAL_SKINS;
    private static final List<NpcSkinCatalog.Skin> CULTIVATOR_SKINS =
            NpcSkinCatalog.CULTIVATOR_SKINS;

    private static final String[] SURNAMES = {
            "林", "叶", "沈", "韩", "萧", "莫", "秦", "苏", "江", "陆", "顾", "楚", "白", "宁", "温", "谢"
    };

    private record SystemPriceBenchmark(
            int itemLevel,
            String group,
            int price,
            boolean modItem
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

    private record SocialCheck(int chance, int fatigue, int repeats) {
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

    private record NpcTradePrice(String currencyItemId, int price) {
    }

    private record SocialOutcome(
            int friendship,
            int trust,
            int affection,
            int hatred,
            int fear,
            int grudge,
            boolean retaliate,
            String statusKey
    ) {
    }

    private record RelationshipBaseline(
            int friendship,
            int trust,
            int affection,
            int hatred,
            boolean custom
    ) {
        private static final RelationshipBaseline NORMAL =
                new RelationshipBaseline(0, 0, 0, 0, false);
    }

    private static String chooseWeightedSpell(List<String> candidates, List<String> roots,
                                              String identity, String methodId,
                                              String combatRole, Random random) {
        if (candidates.isEmpty()) return "";
        int totalWeight = candidates.stream()
                .mapToInt(id -> spellSelectionWeight(id, roots, identity, methodId, combatRole))
                .sum();
        // totalWeight is at least 1 per candidate because spellSelectionWeight floors at 1, so the
        // Math.max guard only matters for an empty sum; the empty list already returned above.
        int roll = random.nextInt(Math.max(1, totalWeight));
        for (String id : candidates) {
            // Subtracting each weight in the same order as the sum picks a spell with probability
            // weight/total. With weights 6, 2, 1 (total 9) a roll of 0–5 picks the first, 6–7 the
            // second, 8 the third.
            roll -= spellSelectionWeight(id, roots, identity, methodId, combatRole);
            if (roll < 0) return id;
        }
        // Reached only if roll never drops below zero, which the summed weights should prevent; it
        // keeps the method total rather than returning an empty id.
        return candidates.getLast();
    }

    private static int spellSelectionWeight(String spellId, List<String> roots,
                                            String identity, String methodId,
                                            String combatRole) {
        // Unknown spell ids still get weight 1 so they stay selectable instead of vanishing from
        // the roll.
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null) return 1;
        // Element-free spells get a neutral 2, spells matching one of the NPC's roots 6, and
        // mismatched elements 1.
        int weight = spell.element().isBlank()
                ? 2
                : SpiritRoots.matchesAny(roots, spell.element()) ? 6 : 1;
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method != null) {
            // A method element may be a comma-separated list; any overlap with the spell element
            // adds 5. "any" and "none" methods instead add a flat 1.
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
        // Floor of 1 keeps every candidate reachable in chooseWeightedSpell and keeps the total
        // positive.
        return Math.max(1, weight);
    }

    /**
     * Method ids are checked before identity, so a known method overrides the identity-based role.
     * methodId must not be null because of startsWith.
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
     * Migrates profiles that only stored a single "Method" string into the "Methods" list; a blank
     * method yields an empty list, never a list holding "".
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
     * Methods whose limit realm is below the current realm are dropped. If any remaining method
     * can still gain progress at this realm, only those compete; otherwise all remaining ones do,
     * so a capped NPC still keeps its best method.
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
        // Stores "" when no known method qualifies.
        profile.putString("Method", best);
        syncMethodSpecialSpells(profile);
    }

    /**
     * A LinkedHashSet keeps the existing spell order and appends method-granted spells without
     * duplicates.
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
        // Since the set starts from the existing list and only grows, a size change means
        // something was added; the tag is rewritten only then. If "Spells" held duplicates, the
        // set is smaller and the list is rewritten deduplicated.
        if (spells.size() != existing.size()) {
            profile.put("Spells", stringList(List.copyOf(spells)));
        }
    }

    private static int methodSelectionWeight(CultivationMethods.MethodDef method,
                                             List<String> roots) {
        // These two methods are forced to the minimum weight whatever their tier or element.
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
        // Rarity times affinity, e.g. a human-tier method matching a root is 14 × 5 = 70, and a
        // heaven-tier mismatch is 2 × 1 = 2.
        return Math.max(1, rarityWeight * affinityWeight);
    }

    /**
     * Multiplier dominates (×1000), then tier (×100), then remaining stages. Remaining stages must
     * stay below 100 for tier to win ties, and tier below 10 for the multiplier to win.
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
        // 20,000 outweighs any multiplier up to 200% (200,000 is not outweighed, but 20 percentage
        // points are), so a blood-demon method loses to any non-blood method with the same or up
        // to 19% lower multiplier.
        int bloodPenalty = method.bloodDemon() ? 20_000 : 0;
        return multiplier * 1_000 + tier * 100 + remainingStages - bloodPenalty;
    }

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
        // A single root inside the method's element list doubles to 200; several roots with any
        // overlap get 100; no overlap gets 10.
        if (roots.size() == 1 && elements.contains(roots.getFirst())) return 200;
        return roots.stream().anyMatch(elements::contains) ? 100 : 10;
    }

    private static boolean methodMatchesRoots(CultivationMethods.MethodDef method,
                                              List<String> roots) {
        if ("any".equals(method.element()) || "none".equals(method.element())) return true;
        List<String> elements = List.of(method.element().split(","));
        return roots.stream().anyMatch(elements::contains);
    }

    private static List<String> defaultFamily(int seed) {
        // floorMod keeps the index non-negative for negative seeds. The father and the
        // same-generation relative share this surname, while the mother's surname comes from
        // chineseName with its own offset.
        String surname = SURNAMES[Math.floorMod(seed, SURNAMES.length)];
        // seed / 43 uses a different slice of the seed than the name and skin picks, so sibling
        // gender does not follow directly from the surname index.
        String siblingGender = Math.floorMod(seed / 43, 2) == 0 ? "male" : "female";
        return List.of(
                "父亲·" + surname + givenName(seed, 3, "male"),
                "母亲·" + chineseName(seed, 7, "female"),
                "同辈·" + surname + givenName(seed, 11, siblingGender)
        );
    }

    private static String chineseName(int seed, int offset, String gender) {
        String surname = SURNAMES[Math.floorMod(seed + offset * 31, SURNAMES.length)];
        return surname + givenName(seed, offset, gender);
    }

    private static String givenName(int seed, int offset, String gender) {
        String[] names = "female".equals(normalizeGender(gender))
                ? FEMALE_GIVEN_NAMES : MALE_GIVEN_NAMES;
        // The seed / 7 plus offset * 17 spread gives each family member a different index from the
        // same seed.
        return names[Math.floorMod(seed / 7 + offset * 17, names.length)];
    }

    private static NpcSkinCatalog.Skin selectSkin(String archetype, int seed) {
        List<NpcSkinCatalog.Skin> skins = switch (archetype) {
            case "jindan", "zhuji", "lianqi" -> CULTIVATOR_SKINS;
            default -> FANREN_SKINS;
        };
        // seed / 31 decouples skin choice from the surname index taken from seed directly. Only
        // "jindan", "zhuji" and "lianqi" use cultivator skins; every other archetype, including
        // unknown ones, falls back to mortal skins.
        return skins.get(Math.floorMod(seed / 31, skins.size()));
    }

    private static String normalizeGender(String gender) {
        return "female".equalsIgnoreCase(gender) ? "female" : "male";
    }

    private static void applyRealmStats(PathfinderMob mob, String realm, boolean refillHealth) {
        // Attribute caps are raised before setting base values so that realm health and armor
        // above the vanilla limits are not clamped.
        ImmortalCultivationMod.raiseMaxHealthAttributeLimit();
        ImmortalCultivationMod.raiseArmorAttributeLimit();
        CultivationLevels.LevelDef levelDef = CultivationLevels.getLevelDef(realm);
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double targetMaxHealth = levelDef.maxHp();
            float oldMaxHealth = mob.getMaxHealth();
            // Fullness is sampled before the max changes, so an NPC at full health stays full
            // after a realm rise. The 0.01 tolerance absorbs float rounding.
            boolean wasFullHealth = mob.getHealth() >= oldMaxHealth - 0.01F;
            // Skips setting an unchanged base value, avoiding needless attribute updates.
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

    private static String normalizePersonality(String personality) {
        // Null, blank or unknown personalities all become "gentle", and matching ignores case and
        // surrounding spaces.
        String normalized = personality == null ? "" : personality.toLowerCase(Locale.ROOT).trim();
        return switch (normalized) {
            case "cautious", "proud", "gentle", "wandering", "aggressive", "scholarly" -> normalized;
            default -> "gentle";
        };
    }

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

    private record WantedReward(String itemId, int count) {
    }

    private record QuestDef(
            String id,
            String requiredItemId,
            int requiredCount,
            String rewardItemId,
            int rewardCount
    ) {
    }
}
