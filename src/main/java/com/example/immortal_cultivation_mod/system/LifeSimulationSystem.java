/*
 * Simulates a mortal life for each player as an NBT compound stored under the outer-system data,
 * and client action strings drive it. handleAction sends each request to a handler, and every
 * handler takes a normalized copy through read, changes it and writes it back through save.
 * Attempts come back day by day through ensureDay. A life moves forward year by year, but stops
 * whenever a pending CurrentEvent exists, until chooseEvent resolves that event. When a life
 * really ends, finishLife scores it, grants insight and builds inheritance rewards, and
 * claimInheritance applies one of them to the real player's cultivation data or inventory. Insight
 * buys upgrades, and copyMeta carries those upgrades into later lives.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static methods and no fields that change, so all state lives in the player's NBT and
 * nothing is kept between calls.
 */
public final class LifeSimulationSystem {
    /**
     * Key of the life compound inside the outer-system data. Every other key in this class is a
     * child of that compound.
     */
    private static final String ROOT = "LifeSimulation";
    private static final String ATTEMPTS = "Attempts";
    private static final String LAST_ATTEMPT_DAY = "LastAttemptDay";
    private static final String INSIGHT = "Insight";
    private static final String HISTORY = "History";
    private static final String RELATIONSHIPS = "Relationships";
    private static final String FLAGS = "Flags";
    private static final String UPGRADES = "Upgrades";
    private static final String CURRENT_EVENT = "CurrentEvent";
    private static final String REWARDS = "InheritanceRewards";
    private static final String ENDINGS = "EndingCollection";
    /**
     * The highest number of stored attempts. setAttempts clamps to it, and ensureDay caps
     * regeneration at it.
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Number of overworld days between each regenerated attempt. ensureDay and the
     * DaysUntilAttempt field sent to the client both measure against it.
     */
    private static final int ATTEMPT_INTERVAL_DAYS = 1;
    /**
     * addLog drops the oldest entries once history passes this size. The client view is trimmed
     * further, to 120 entries.
     */
    private static final int MAX_HISTORY = 240;
    /**
     * Action points given at birth and reset at the start of every simulated year. Each activity
     * or relationship action spends one of them.
     */
    private static final int YEARLY_ACTIONS = 3;

    private static final String SIMULATION_INVENTORY = "Inventory";
    private static final String DISCOVERED_SPELLS = "DiscoveredSpells";
    private static final String LEARNED_METHODS = "LearnedMethods";
    private static final String ACTIVE_METHOD = "ActiveMethod";
    private static final String QUEST_PROGRESS = "QuestProgress";
    private static final String LAST_EXPLORE_QUEST = "LastExploreQuest";
    private static final String LAST_SECT_QUEST = "LastSectQuest";

    /**
     * Surname pool. Each entry is a single character, and updateRelationships depends on that when
     * it takes the first character of Name as a newborn child's surname.
     */
    private static final String[] SURNAMES = {
            "林", "沈", "顾", "陆", "苏", "江", "叶", "楚", "白", "萧", "韩", "秦", "宁", "谢", "温", "柳"
    };
    private static final String[] MALE_NAMES = {
            "云川", "清玄", "长风", "景行", "知远", "怀瑾", "星河", "明渊"
    };
    private static final String[] FEMALE_NAMES = {
            "清月", "若兰", "青璃", "灵犀", "疏影", "映雪", "云舒", "婉宁"
    };
    /**
     * pick draws a birthplace id from this list. It is stored as text only and used nowhere else
     * in this class.
     */
    private static final String[] BIRTHPLACES = {
            "greenstone_village", "cloudriver_town", "northwild_farm",
            "redleaf_city", "whitewater_hamlet", "mistmountain_pass"
    };
    /**
     * Family ids. generateBirth picks starting wealth and Medical/Alchemy bonuses by them, and
     * seedFamilyInventory picks starting items by them, so all three switches must keep the same
     * ids.
     */
    private static final String[] FAMILIES = {
            "poor_herbalists", "tenant_farmers", "village_smiths",
            "small_merchants", "fallen_clan", "wandering_healers"
    };

    private LifeSimulationSystem() {
    }

    /**
     * Calls ensureDay first, so attempts regenerated since the last anchor day are counted before
     * the stored value is read.
     */
    public static int attempts(ServerPlayer player) {
        ensureDay(player);
        return read(player).getInt(ATTEMPTS);
    }

    /**
     * Clamps to 0..MAX_ATTEMPTS and re-anchors LastAttemptDay to today, which also restarts the
     * regeneration timer. For example, setAttempts(player, 5) stores and returns 3.
     */
    public static int setAttempts(ServerPlayer player, int amount) {
        CompoundTag life = read(player);
        int clamped = Mth.clamp(amount, 0, MAX_ATTEMPTS);
        life.putInt(ATTEMPTS, clamped);
        life.putLong(LAST_ATTEMPT_DAY, currentDay(player));
        save(player, life);
        return clamped;
    }

    /**
     * Reads through attempts(), which regenerates first, and then sets the sum. For example, 2
     * attempts with delta -5 gives -3, which is clamped and stored as 0.
     */
    public static int adjustAttempts(ServerPlayer player, int delta) {
        return setAttempts(player, attempts(player) + delta);
    }

    /**
     * Works on the raw outer compound instead of read(), so no normalization happens here. The
     * life copy is written back only when a field actually changed, which avoids a save on every
     * query.
     */
    public static void ensureDay(ServerPlayer player) {
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag life = outer.getCompound(ROOT).copy();
        long day = currentDay(player);
        boolean changed = false;
        // A player with no anchor day yet starts counting from today and is guaranteed at least
        // one attempt.
        if (!life.contains(LAST_ATTEMPT_DAY)) {
            life.putLong(LAST_ATTEMPT_DAY, day);
            life.putInt(ATTEMPTS, Math.max(1, life.getInt(ATTEMPTS)));
            changed = true;
        } else {
            long previous = life.getLong(LAST_ATTEMPT_DAY);
            // The day count went backwards, for example because world time was set back. Only the
            // anchor is moved, and nothing is granted, so rewinding cannot farm attempts.
            if (day < previous) {
                life.putLong(LAST_ATTEMPT_DAY, day);
                changed = true;
            } else if (day - previous >= ATTEMPT_INTERVAL_DAYS) {
                long grants = (day - previous) / ATTEMPT_INTERVAL_DAYS;
                life.putInt(ATTEMPTS, Math.min(MAX_ATTEMPTS,
                        life.getInt(ATTEMPTS) + (int) Math.min(MAX_ATTEMPTS, grants)));
                life.putLong(LAST_ATTEMPT_DAY, previous + grants * ATTEMPT_INTERVAL_DAYS);
                changed = true;
            }
        }
        // Clamps the stored count on every call, even when no day passed, so a value edited out of
        // range is corrected the next time it is read.
        int attempts = Mth.clamp(life.getInt(ATTEMPTS), 0, MAX_ATTEMPTS);
        if (attempts != life.getInt(ATTEMPTS)) {
            life.putInt(ATTEMPTS, attempts);
            changed = true;
        }
        if (changed) {
            outer.put(ROOT, life);
            OuterSystemData.save(player, outer);
        }
    }

    /**
     * Entry point for client requests. The request is ignored unless the player has the
     * life-simulation outer system equipped. The whole string is lowercased, including payloads
     * after the prefix, so any choice, reward or upgrade id compared against a payload must be
     * lowercase to match.
     */
    public static void handleAction(ServerPlayer player, String rawAction) {
        if (!isActiveSystem(player) || rawAction == null) {
            return;
        }
        String action = rawAction.trim().toLowerCase(Locale.ROOT);
        if (action.equals("start")) {
            startLife(player);
        } else if (action.equals("reroll")) {
            rerollBirth(player);
        } else if (action.equals("advance")) {
            advanceYears(player, 1);
        } else if (action.equals("advance_5")) {
            advanceYears(player, 5);
        } else if (action.equals("settle")) {
            settleLife(player);
        } else if (action.startsWith("choice:")) {
            // Each prefixed action passes only the text after its prefix to the handler. For
            // example, "choice:attempt" passes "attempt".
            chooseEvent(player, action.substring("choice:".length()));
        } else if (action.startsWith("activity:")) {
            performActivity(player, action.substring("activity:".length()));
        } else if (action.startsWith("relationship:")) {
            relationshipAction(player, action.substring("relationship:".length()));
        } else if (action.startsWith("inherit:")) {
            claimInheritance(player, action.substring("inherit:".length()));
        } else if (action.startsWith("upgrade:")) {
            buyUpgrade(player, action.substring("upgrade:".length()));
        } else if (action.startsWith("map:")) {
            // Map actions need a generated, living, unfinished life. The world-map handler changes
            // the copy in place, and the copy is saved only when it reports a change. Its
            // randomness comes from yearlyRandom, so it depends on the current life state.
            CompoundTag life = read(player);
            if (life.getBoolean("Active") && life.getBoolean("Alive") && !life.getBoolean("Finished")
                    && LifeSimulationWorldMap.handleAction(player, life,
                    action.substring("map:".length()), yearlyRandom(life))) {
                save(player, life);
            }
        }
    }

    /**
     * Builds the client view from a copy, so trimming history to 120 entries and adding derived
     * fields never touches the stored life.
     */
    public static void writeClientState(ServerPlayer player, CompoundTag result) {
        ensureDay(player);
        CompoundTag life = read(player);
        CompoundTag client = life.copy();
        trimHistory(client, 120);
        // Derived values come from the simulated realm index. cultivationLevel clamps that index,
        // so a realm out of range still yields a valid level definition.
        client.putLong("CultivationProgressRequired",
                cultivationRequired(life.getInt("Realm")));
        CultivationLevels.LevelDef simulatedLevel =
                cultivationLevel(life.getInt("Realm"));
        client.putInt("RealmMaxHp", simulatedLevel.maxHp());
        client.putInt("RealmMaxQi", simulatedLevel.maxQi());
        client.putInt("RealmMaxAge", simulatedLevel.maxAge());
        // Days left until the next attempt, floored at 0. With a one-day interval, this is 1 on
        // the anchor day and 0 from the next day on.
        client.putLong("DaysUntilAttempt", Math.max(0,
                ATTEMPT_INTERVAL_DAYS - (currentDay(player) - life.getLong(LAST_ATTEMPT_DAY))));
        result.put(ROOT, client);
    }

    /**
     * Starts a new life only when an attempt is available and no life is active. A finished life
     * stays Active until a reward is claimed, so a reward must be claimed before the next life can
     * start.
     */
    private static void startLife(ServerPlayer player) {
        ensureDay(player);
        CompoundTag previous = read(player);
        if (previous.getInt(ATTEMPTS) <= 0 || previous.getBoolean("Active")) {
            return;
        }
        // The reduced count is computed first because generateBirth copies the old attempt count
        // through copyMeta. It is then overwritten on the new compound.
        int attempts = previous.getInt(ATTEMPTS) - 1;
        // Mixes the player's random, the high bits of the player's UUID and the game time, so
        // births differ between players and between ticks.
        long seed = player.getRandom().nextLong() ^ player.getUUID().getMostSignificantBits()
                ^ player.serverLevel().getGameTime();
        CompoundTag life = generateBirth(previous, seed);
        life.putInt(ATTEMPTS, attempts);
        save(player, life);
        DaoGuidanceObservations.record(player, "life_started");
    }

    /**
     * A single reroll is allowed, only at age 0 of a living active life, and it costs 30 insight.
     * No attempt is consumed, and the existing attempt count is carried over.
     */
    private static void rerollBirth(ServerPlayer player) {
        CompoundTag current = read(player);
        if (!current.getBoolean("Active") || !current.getBoolean("Alive")
                || current.getInt("Age") != 0 || current.getBoolean("BirthRerolled")
                || current.getInt(INSIGHT) < 30) {
            return;
        }
        int insight = current.getInt(INSIGHT) - 30;
        int attempts = current.getInt(ATTEMPTS);
        // Derives a new seed from the old seed, a fixed constant and the game time, so the
        // rerolled birth differs from the first one.
        long seed = current.getLong("Seed") ^ 0x6a09e667f3bcc909L ^ player.serverLevel().getGameTime();
        CompoundTag rerolled = generateBirth(current, seed);
        // generateBirth copied the insight and attempts from before the cost was paid, so the
        // reduced insight and the unchanged attempts are written back here. BirthRerolled blocks
        // any second reroll.
        rerolled.putInt(INSIGHT, insight);
        rerolled.putInt(ATTEMPTS, attempts);
        rerolled.putBoolean("BirthRerolled", true);
        save(player, rerolled);
    }

    /**
     * Ends a living life at the player's request. The Name check requires that a birth has
     * actually been generated.
     */
    private static void settleLife(ServerPlayer player) {
        CompoundTag life = read(player);
        if (!life.contains("Name", Tag.TAG_STRING)
                || !life.getBoolean("Active") || !life.getBoolean("Alive")
                || life.getBoolean("Finished")) {
            return;
        }
        // The manual_settlement cause skips the fate_not_end revival in finishLife and selects the
        // manual settlement log entry.
        finishLife(player, life, "manual_settlement");
        DaoGuidanceObservations.record(player, "life_settled");
        // Clears any unfinished journey and pending arrival, so a settled life keeps no open map
        // travel.
        CompoundTag map = life.getCompound("WorldMap");
        map.remove("ActiveJourney");
        map.remove("PendingArrival");
        life.put("WorldMap", map);
        save(player, life);
    }

    /**
     * Builds a fresh life on top of the kept meta fields. Every random draw comes from one seeded
     * source in a fixed order, so one seed always reproduces the same birth. Adding, removing or
     * reordering draws changes the births produced for existing seeds.
     */
    private static CompoundTag generateBirth(CompoundTag previous, long seed) {
        CompoundTag life = copyMeta(previous);
        RandomSource random = RandomSource.create(seed);
        String gender = random.nextBoolean() ? "male" : "female";
        String surname = pick(random, SURNAMES);
        String givenName = pick(random, "male".equals(gender) ? MALE_NAMES : FEMALE_NAMES);
        int health = attribute(random);
        int mentality = attribute(random);
        int comprehension = attribute(random);
        int charisma = attribute(random);
        int luck = attribute(random);
        String family = pick(random, FAMILIES);
        // nextInt(min, max) excludes max. For example, tenant farmers start with 8..69 wealth, and
        // small merchants start with 280..619.
        long wealth = switch (family) {
            case "fallen_clan" -> random.nextInt(120, 360);
            case "small_merchants" -> random.nextInt(280, 620);
            case "poor_herbalists", "tenant_farmers" -> random.nextInt(8, 70);
            default -> random.nextInt(50, 210);
        };
        // Upgrade checks read the UPGRADES list that copyMeta already copied into the new
        // compound. previous_luck adds 10 comprehension, capped at 100.
        if (hasUpgrade(life, "previous_luck")) {
            comprehension = Math.min(100, comprehension + 10);
        }
        if (hasUpgrade(life, "family_blessing")) {
            // family_blessing sets a minimum of 300 starting wealth, whatever family was picked.
            wealth = Math.max(wealth, 300);
        }
        life.putBoolean("Active", true);
        life.putBoolean("Alive", true);
        life.putBoolean("Finished", false);
        life.putBoolean("RewardClaimed", false);
        life.putBoolean("BirthRerolled", false);
        // SimulationId comes from UUID.randomUUID, not from the seed, so a reroll with the same
        // seed still gets a new id.
        life.putUUID("SimulationId", java.util.UUID.randomUUID());
        life.putLong("Seed", seed);
        life.putString("Name", surname + givenName);
        life.putString("Gender", gender);
        life.putString("Birthplace", pick(random, BIRTHPLACES));
        life.putString("Family", family);
        // The father shares the child's surname. The mother's surname is drawn separately, so it
        // may differ.
        life.putString("Father", surname + pick(random, MALE_NAMES));
        life.putString("Mother", pick(random, SURNAMES) + pick(random, FEMALE_NAMES));
        // Gives a 58% chance of a sibling. The sibling's given name is drawn from either pool and
        // the sibling shares the family surname.
        life.putBoolean("HasSibling", random.nextFloat() < 0.58F);
        if (life.getBoolean("HasSibling")) {
            life.putString("Sibling", surname + pick(random, random.nextBoolean() ? MALE_NAMES : FEMALE_NAMES));
        }
        life.putInt("Age", 0);
        life.putInt("Health", health);
        life.putInt("Mentality", mentality);
        life.putInt("Comprehension", comprehension);
        life.putInt("Charisma", charisma);
        life.putInt("Luck", luck);
        life.putBoolean("LuckRevealed", false);
        life.putInt("Morality", 0);
        life.putInt("Reputation", 0);
        life.putLong("Wealth", wealth);
        life.putInt("Realm", 0);
        life.putInt("HighestRealm", 0);
        life.putLong("CultivationProgress", 0L);
        life.putBoolean("UsesExactProgress", true);
        life.putInt("CultivationStability", 50);
        life.putInt("Combat", 5);
        // Wandering healers start with 25 Medical instead of 5, and poor herbalists start with 15
        // Alchemy instead of 0.
        life.putInt("Medical", family.equals("wandering_healers") ? 25 : 5);
        life.putInt("Alchemy", family.equals("poor_herbalists") ? 15 : 0);
        life.putString(ACTIVE_METHOD, "");
        life.put(DISCOVERED_SPELLS, new ListTag());
        life.put(LEARNED_METHODS, new ListTag());
        life.put(SIMULATION_INVENTORY, new ListTag());
        // Runs after the inventory list is created, because addSimulationItem appends to that
        // list.
        seedFamilyInventory(life, family, random);
        // Root potential is 0..100. fate_retention raises it to the best potential kept from
        // earlier lives.
        int rootPotential = random.nextInt(0, 101);
        if (hasUpgrade(life, "fate_retention")) {
            rootPotential = Math.max(rootPotential, life.getInt("RetainedRootPotential"));
        }
        life.putInt("SpiritualRootPotential", rootPotential);
        life.putString("SpiritualRoot", "untested");
        // For example, health 60 gives a lifespan of 52 + 30 + (8..23), which is 90..105 years.
        life.putInt("MaximumLifespan", 52 + health / 2 + random.nextInt(8, 24));
        life.putInt("AnnualActionPoints", YEARLY_ACTIONS);
        life.putString("Occupation", "child");
        life.putString("Sect", "none");
        life.put(HISTORY, new ListTag());
        life.put(RELATIONSHIPS, initialRelationships(life, random));
        life.put(FLAGS, new ListTag());
        life.put(QUEST_PROGRESS, new CompoundTag());
        life.remove(CURRENT_EVENT);
        life.remove(REWARDS);
        // The world map is initialized before the birth log entry, so that entry is written after
        // the map state exists.
        LifeSimulationWorldMap.initialize(life);
        addLog(life, "life.immortal_cultivation_mod.log.birth");
        return life;
    }

    /**
     * Copies only the fields that survive from one life to the next: attempts, anchor day,
     * insight, upgrades, collected endings and retained root potential. Every other field of the
     * previous life is dropped.
     */
    private static CompoundTag copyMeta(CompoundTag source) {
        CompoundTag result = new CompoundTag();
        result.putInt(ATTEMPTS, source.getInt(ATTEMPTS));
        result.putLong(LAST_ATTEMPT_DAY, source.getLong(LAST_ATTEMPT_DAY));
        result.putInt(INSIGHT, source.getInt(INSIGHT));
        result.put(UPGRADES, source.getList(UPGRADES, Tag.TAG_STRING).copy());
        result.put(ENDINGS, source.getList(ENDINGS, Tag.TAG_STRING).copy());
        result.putInt("RetainedRootPotential", source.getInt("RetainedRootPotential"));
        return result;
    }

    /**
     * Parents start at ages 22..38 and 20..36 and with high affinity. A sibling, if present, is a
     * newborn of age 0.
     */
    private static ListTag initialRelationships(CompoundTag life, RandomSource random) {
        ListTag list = new ListTag();
        list.add(person(life.getString("Father"), "father", random.nextInt(22, 39),
                random.nextInt(70, 96), "steady", "family_trade"));
        list.add(person(life.getString("Mother"), "mother", random.nextInt(20, 37),
                random.nextInt(78, 100), "kind", "family_trade"));
        if (life.getBoolean("HasSibling")) {
            list.add(person(life.getString("Sibling"), "sibling", 0,
                    random.nextInt(58, 90), random.nextBoolean() ? "cheerful" : "proud", "child"));
        }
        return list;
    }

    /**
     * Each person's Id is random. Health is 65 + floorMod(name hash, 31), which falls in 65..95
     * for the same name every time, and floorMod keeps negative hash values in range.
     */
    private static CompoundTag person(String name, String relation, int age, int affinity,
                                      String personality, String occupation) {
        CompoundTag person = new CompoundTag();
        person.putUUID("Id", java.util.UUID.randomUUID());
        person.putString("Name", name);
        person.putString("Relation", relation);
        person.putInt("Age", age);
        person.putInt("Health", 65 + Math.floorMod(name.hashCode(), 31));
        person.putInt("Affinity", affinity);
        person.putString("Personality", personality);
        person.putString("Occupation", occupation);
        person.putInt("Realm", 0);
        person.putBoolean("Alive", true);
        return person;
    }

    /**
     * Advances one year or five. Five years need the continuous_memory upgrade. The loop stops
     * early when a year reports that something needs attention or when advancing is no longer
     * allowed, and the life is saved once at the end.
     */
    private static void advanceYears(ServerPlayer player, int requestedYears) {
        CompoundTag life = read(player);
        if (!canAdvance(life)) {
            return;
        }
        // Any request above one year becomes five, so the action strings can only ask for those
        // two step sizes.
        int years = requestedYears <= 1 ? 1 : 5;
        if (years > 1 && !hasUpgrade(life, "continuous_memory")) {
            return;
        }
        for (int i = 0; i < years && canAdvance(life); i++) {
            if (advanceOneYear(player, life)) {
                break;
            }
        }
        save(player, life);
    }

    /**
     * Returns true when a multi-year advance should stop. The order matters: age and action
     * points, map, money, relationships, aging and passive cultivation all run before the death,
     * root-test, breakthrough and event checks, so those checks see the updated values.
     */
    private static boolean advanceOneYear(ServerPlayer player, CompoundTag life) {
        int age = life.getInt("Age") + 1;
        life.putInt("Age", age);
        life.putInt("AnnualActionPoints", YEARLY_ACTIONS);
        // Drawn after Age is incremented, so each year gets its own random sequence even when the
        // rest of the state is unchanged.
        RandomSource random = yearlyRandom(life);
        LifeSimulationWorldMap.advanceYear(life, random);
        applyIncomeAndExpenses(life, random);
        boolean importantRelationshipChange = updateRelationships(life, random);
        applyAging(life, random);
        applyPassiveCultivation(life, random);
        // During a journey, the year only moves the journey forward and then stops. Death,
        // root-test, breakthrough and event checks are skipped that year.
        if (LifeSimulationWorldMap.hasActiveJourney(life)) {
            LifeSimulationWorldMap.progressJourney(life);
            return true;
        }
        // Death comes from zero health or from an age strictly past the lifespan, so a character
        // at exactly MaximumLifespan survives that year.
        if (life.getInt("Health") <= 0 || age > life.getInt("MaximumLifespan")) {
            finishLife(player, life, "natural_death");
            return true;
        }
        // When mentality is at zero, each year carries a 20% chance that the life ends with the
        // broken_heart cause.
        if (life.getInt("Mentality") <= 0 && random.nextFloat() < 0.20F) {
            finishLife(player, life, "broken_heart");
            return true;
        }
        // The root test is required from age 10 on, until the root_tested flag is set. It stops
        // advancing until the player chooses.
        if (!hasFlag(life, "root_tested") && age >= 10) {
            setRootTestEvent(life);
            return true;
        }
        if (isReadyForBreakthrough(life)) {
            setBreakthroughEvent(life);
            return true;
        }
        // Gives a 52% chance to roll for a data-driven event. If no event fits the life, the year
        // is logged as quiet.
        if (random.nextFloat() < 0.52F) {
            LifeSimulationEvents.Definition event = LifeSimulationEvents.select(
                    player.server.getResourceManager(), life, random);
            if (event != null) {
                // applyEvent returns true only when it stored a pending choice. An event without
                // available choices is logged and the year continues.
                if (applyEvent(life, event)) {
                    return true;
                }
            } else {
                addLog(life, "life.immortal_cultivation_mod.log.quiet_year");
            }
        } else {
            addLog(life, "life.immortal_cultivation_mod.log.quiet_year");
        }
        // With no pending event, the advance stops only if a relative died or a child was born
        // this year.
        return importantRelationshipChange;
    }

    /**
     * Income depends on occupation. Anyone without a listed occupation earns 25 from age 16 on,
     * and living costs of 20..39 also start at 16. For example, a 30-year-old merchant nets
     * 91..110. Wealth never goes below 0.
     */
    private static void applyIncomeAndExpenses(CompoundTag life, RandomSource random) {
        long income = switch (life.getString("Occupation")) {
            case "merchant" -> 130L;
            case "smith" -> 95L;
            case "physician" -> 110L;
            case "herbalist" -> 70L;
            case "sect_disciple" -> 55L;
            case "sect_elder" -> 280L;
            default -> life.getInt("Age") >= 16 ? 25L : 0L;
        };
        long expenses = life.getInt("Age") >= 16 ? 20L + random.nextInt(20) : 0L;
        life.putLong("Wealth", Math.max(0L, life.getLong("Wealth") + income - expenses));
    }

    /**
     * Ages every living relative by one year, and each has a 22% chance to lose 1 affinity.
     * Relatives with a realm can die past age 120, others past 68, with an 8% chance each year.
     * Each death takes 16 mentality.
     */
    private static boolean updateRelationships(CompoundTag life, RandomSource random) {
        ListTag relationships = life.getList(RELATIONSHIPS, Tag.TAG_COMPOUND);
        boolean important = false;
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.getCompound(i);
            if (!person.getBoolean("Alive")) {
                continue;
            }
            person.putInt("Age", person.getInt("Age") + 1);
            person.putInt("Affinity", Mth.clamp(person.getInt("Affinity")
                    - (random.nextFloat() < 0.22F ? 1 : 0), -100, 100));
            int deathAge = person.getInt("Realm") > 0 ? 120 : 68;
            if (person.getInt("Age") > deathAge && random.nextFloat() < 0.08F) {
                person.putBoolean("Alive", false);
                life.putInt("Mentality", clampAttribute(life.getInt("Mentality") - 16));
                addLog(life, "life.immortal_cultivation_mod.log.relationship_death");
                important = true;
            }
        }
        // A child can be born only at age 18 or older, with a living dao_companion and fewer than
        // three children in the list (dead children count too), with an 8% chance per year.
        if (life.getInt("Age") >= 18 && hasLivingRelation(relationships, "dao_companion")
                && countRelations(relationships, "child") < 3 && random.nextFloat() < 0.08F) {
            // The surname is the first character of the life's Name, so it matches the
            // single-character surname pool. A random surname is used if Name is empty.
            String surname = life.getString("Name").isEmpty() ? pick(random, SURNAMES)
                    : life.getString("Name").substring(0, 1);
            boolean male = random.nextBoolean();
            relationships.add(person(surname + pick(random, male ? MALE_NAMES : FEMALE_NAMES),
                    "child", 0, 78, random.nextBoolean() ? "cheerful" : "steady", "child"));
            addLog(life, "life.immortal_cultivation_mod.log.child_birth");
            important = true;
        }
        // Putting the list back stores it even when getList returned a new empty list because no
        // list existed. Otherwise the changes were already made in place on the stored list.
        life.put(RELATIONSHIPS, relationships);
        return important;
    }

    /**
     * After 70% of the lifespan, health drops by 1..4 every year. Before that, there is a 24%
     * chance of gaining 1. For example, with a lifespan of 90, decline starts at age 64, because
     * 63 is not greater than 63.0. Math.max(1, ...) keeps the threshold positive when the lifespan
     * is missing.
     */
    private static void applyAging(CompoundTag life, RandomSource random) {
        int age = life.getInt("Age");
        int maximum = Math.max(1, life.getInt("MaximumLifespan"));
        if (age > maximum * 0.70F) {
            life.putInt("Health", clampAttribute(life.getInt("Health") - random.nextInt(1, 5)));
        } else if (random.nextFloat() < 0.24F) {
            life.putInt("Health", clampAttribute(life.getInt("Health") + 1));
        }
        // Any character still listed as a child becomes a laborer at 16, and the work activity can
        // later turn a laborer into a job with higher income.
        if (age >= 16 && "child".equals(life.getString("Occupation"))) {
            life.putString("Occupation", "laborer");
        }
    }

    /**
     * Mortals gain nothing. A cultivator gains 90 + 2*comprehension + (0..79) basis points, plus
     * 120 for a sect disciple. For example, comprehension 50 gives 190..269 basis points, or
     * 1.9%..2.69% of the realm's requirement.
     */
    private static void applyPassiveCultivation(CompoundTag life, RandomSource random) {
        if (life.getInt("Realm") <= 0) {
            return;
        }
        int basisPoints = 90 + life.getInt("Comprehension") * 2
                + random.nextInt(80);
        if ("sect_disciple".equals(life.getString("Occupation"))) {
            basisPoints += 120;
        }
        addCultivationBasisPoints(life, basisPoints);
    }

    /**
     * The event's own effects are applied right away, whatever is chosen. Only choices whose
     * availability test passes for this life are offered. With none available, the event is logged
     * and false is returned.
     */
    private static boolean applyEvent(CompoundTag life, LifeSimulationEvents.Definition event) {
        for (String effect : event.effects()) {
            applyEffect(life, effect);
        }
        List<LifeSimulationEvents.Choice> available = event.choices().stream()
                .filter(option -> option.available(life)).toList();
        if (available.isEmpty()) {
            addLog(life, event.textKey());
            return false;
        }
        CompoundTag current = new CompoundTag();
        current.putString("Id", event.id().toString());
        current.putString("TextKey", event.textKey());
        ListTag choices = new ListTag();
        for (LifeSimulationEvents.Choice definition : available) {
            CompoundTag choice = new CompoundTag();
            choice.putString("Id", definition.id());
            choice.putString("TextKey", definition.textKey());
            choice.putString("ResultKey", definition.resultKey());
            choice.put("Effects", stringList(definition.effects()));
            // The danger_sense upgrade adds an estimated danger level to each offered choice,
            // which the client can show.
            if (hasUpgrade(life, "danger_sense")) {
                choice.putInt("Danger", estimateDanger(definition.effects()));
            }
            choices.add(choice);
        }
        current.put("Choices", choices);
        life.put(CURRENT_EVENT, current);
        return true;
    }

    /**
     * Builds the fixed root-test event. Each choice carries a single root_test: effect, and
     * chooseEvent sends those effects to resolveRootTest instead of applyEffect.
     */
    private static void setRootTestEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.putString("Id", "root_test");
        event.putString("TextKey", "life.immortal_cultivation_mod.event.root_test");
        ListTag choices = new ListTag();
        choices.add(choice("join_sect", "life.immortal_cultivation_mod.choice.join_sect",
                "life.immortal_cultivation_mod.result.join_sect",
                List.of("root_test:join_sect")));
        choices.add(choice("stay_home", "life.immortal_cultivation_mod.choice.stay_home",
                "life.immortal_cultivation_mod.result.stay_home",
                List.of("root_test:stay_home")));
        choices.add(choice("seek_master", "life.immortal_cultivation_mod.choice.seek_master",
                "life.immortal_cultivation_mod.result.seek_master",
                List.of("root_test:seek_master")));
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
    }

    /**
     * Builds the fixed breakthrough event. Its breakthrough: effects go to resolveBreakthrough,
     * with the attempt, prepare and help routes.
     */
    private static void setBreakthroughEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.putString("Id", "breakthrough");
        event.putString("TextKey", "life.immortal_cultivation_mod.event.breakthrough");
        ListTag choices = new ListTag();
        choices.add(choice("attempt", "life.immortal_cultivation_mod.choice.breakthrough_attempt",
                "life.immortal_cultivation_mod.result.breakthrough_attempt",
                List.of("breakthrough:attempt")));
        choices.add(choice("prepare", "life.immortal_cultivation_mod.choice.breakthrough_prepare",
                "life.immortal_cultivation_mod.result.breakthrough_prepare",
                List.of("breakthrough:prepare")));
        choices.add(choice("seek_help", "life.immortal_cultivation_mod.choice.breakthrough_help",
                "life.immortal_cultivation_mod.result.breakthrough_help",
                List.of("breakthrough:help")));
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
    }

    /**
     * Builds the sect mission board. The first three choices carry mission: effects, which
     * resolveSectMission turns into a follow-up event. The records choice uses plain numeric
     * effects instead.
     */
    private static void setSectMissionEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.putString("Id", "sect_mission_board");
        event.putString("TextKey", "life.immortal_cultivation_mod.event.sect_mission_board");
        ListTag choices = new ListTag();
        choices.add(choice("patrol", "life.immortal_cultivation_mod.choice.mission_patrol",
                "life.immortal_cultivation_mod.result.mission_patrol_accept",
                List.of("mission:patrol")));
        choices.add(choice("escort", "life.immortal_cultivation_mod.choice.mission_escort",
                "life.immortal_cultivation_mod.result.mission_escort_accept",
                List.of("mission:escort")));
        choices.add(choice("hunt", "life.immortal_cultivation_mod.choice.mission_hunt",
                "life.immortal_cultivation_mod.result.mission_hunt_accept",
                List.of("mission:hunt")));
        choices.add(choice("records", "life.immortal_cultivation_mod.choice.mission_records",
                "life.immortal_cultivation_mod.result.mission_records",
                List.of("reputation+2", "wealth+60", "comprehension+1")));
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
    }

    /**
     * Replaces the pending event with a follow-up event for the chosen route. An unknown route
     * returns before storing anything, so the mission chain ends without a follow-up.
     */
    private static void resolveSectMission(CompoundTag life, String route) {
        CompoundTag event = new CompoundTag();
        event.putString("Id", "sect_mission_" + route);
        event.putString("TextKey", "life.immortal_cultivation_mod.event.sect_mission_" + route);
        ListTag choices = new ListTag();
        switch (route) {
            case "patrol" -> {
                // Item effects have the form item:<namespace>:<path>:<count>. applyEffect splits
                // them at the last colon.
                choices.add(choice("follow_tracks", "life.immortal_cultivation_mod.choice.mission_follow_tracks",
                        "life.immortal_cultivation_mod.result.mission_follow_tracks",
                        List.of("health-5", "combat+8", "reputation+7", "wealth+150",
                                "item:immortal_cultivation_mod:spirit_stone:8")));
                choices.add(choice("guard_village", "life.immortal_cultivation_mod.choice.mission_guard_village",
                        "life.immortal_cultivation_mod.result.mission_guard_village",
                        List.of("morality+6", "reputation+5", "wealth+90", "friend:village_friend")));
                choices.add(choice("report_tracks", "life.immortal_cultivation_mod.choice.mission_report_tracks",
                        "life.immortal_cultivation_mod.result.mission_report_tracks",
                        List.of("reputation+3", "comprehension+2", "wealth+70")));
            }
            case "escort" -> {
                choices.add(choice("mountain_pass", "life.immortal_cultivation_mod.choice.mission_mountain_pass",
                        "life.immortal_cultivation_mod.result.mission_mountain_pass",
                        List.of("health-8", "combat+6", "wealth+220", "reputation+6",
                                "item:immortal_cultivation_mod:medium_spirit_stone:2")));
                choices.add(choice("river_road", "life.immortal_cultivation_mod.choice.mission_river_road",
                        "life.immortal_cultivation_mod.result.mission_river_road",
                        List.of("mentality-2", "wealth+150", "reputation+4",
                                "item:immortal_cultivation_mod:spirit_stone:10")));
                choices.add(choice("negotiate", "life.immortal_cultivation_mod.choice.mission_negotiate",
                        "life.immortal_cultivation_mod.result.mission_negotiate",
                        List.of("charisma+4", "reputation+7", "wealth+180")));
            }
            case "hunt" -> {
                choices.add(choice("direct_hunt", "life.immortal_cultivation_mod.choice.mission_direct_hunt",
                        "life.immortal_cultivation_mod.result.mission_direct_hunt",
                        List.of("health-12", "combat+12", "cultivation+500", "wealth+260",
                                "item:immortal_cultivation_mod:low_qi_recovery_pill:2")));
                choices.add(choice("set_trap", "life.immortal_cultivation_mod.choice.mission_set_trap",
                        "life.immortal_cultivation_mod.result.mission_set_trap",
                        List.of("comprehension+4", "combat+6", "reputation+8", "wealth+230")));
                choices.add(choice("request_support", "life.immortal_cultivation_mod.choice.mission_request_support",
                        "life.immortal_cultivation_mod.result.mission_request_support",
                        List.of("reputation+4", "wealth+120", "friend:sect_companion")));
            }
            default -> {
                return;
            }
        }
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
    }

    /**
     * Builds a fixed exploration crossroads event. Its choices use only plain effects, so choosing
     * one ends the event without a follow-up.
     */
    private static void setExplorationEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.putString("Id", "yearly_exploration");
        event.putString("TextKey", "life.immortal_cultivation_mod.event.exploration_crossroads");
        ListTag choices = new ListTag();
        choices.add(choice("herb_valley", "life.immortal_cultivation_mod.choice.explore_herb_valley",
                "life.immortal_cultivation_mod.result.explore_herb_valley",
                List.of("health+2", "alchemy+3", "wealth+55", "item:immortal_cultivation_mod:bigu_pill:2")));
        choices.add(choice("sealed_cave", "life.immortal_cultivation_mod.choice.explore_sealed_cave",
                "life.immortal_cultivation_mod.result.explore_sealed_cave",
                List.of("health-9", "cultivation+600", "combat+5", "item:immortal_cultivation_mod:spirit_stone:14")));
        choices.add(choice("traveling_caravan", "life.immortal_cultivation_mod.choice.explore_caravan",
                "life.immortal_cultivation_mod.result.explore_caravan",
                List.of("charisma+3", "wealth+120", "friend:caravan_friend")));
        choices.add(choice("return_home", "life.immortal_cultivation_mod.choice.explore_return",
                "life.immortal_cultivation_mod.result.explore_return",
                List.of("mentality+3", "luck+1")));
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
    }

    /**
     * Builds a choice without a NextNode. chooseEvent then treats it as a leaf that does not
     * advance any quest.
     */
    private static CompoundTag choice(String id, String textKey, String resultKey,
                                      List<String> effects) {
        CompoundTag choice = new CompoundTag();
        choice.putString("Id", id);
        choice.putString("TextKey", textKey);
        choice.putString("ResultKey", resultKey);
        choice.put("Effects", stringList(effects));
        return choice;
    }

    /**
     * Resolves a pending choice. An unknown choice id leaves the event pending and saves nothing.
     * The event is removed before effects run, so a mission: effect can install its own follow-up
     * event, and finishLife can clear it again.
     */
    private static void chooseEvent(ServerPlayer player, String choiceId) {
        CompoundTag life = read(player);
        if (!life.getBoolean("Active") || !life.getBoolean("Alive")
                || !life.contains(CURRENT_EVENT, Tag.TAG_COMPOUND)) {
            return;
        }
        // Quest fields are read from this copy before the removal below. They are empty strings
        // for events that are not quests.
        CompoundTag event = life.getCompound(CURRENT_EVENT).copy();
        ListTag choices = event.getList("Choices", Tag.TAG_COMPOUND);
        CompoundTag selected = null;
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag candidate = choices.getCompound(i);
            if (candidate.getString("Id").equals(choiceId)) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) {
            return;
        }
        String questId = event.getString("QuestId");
        String questNode = event.getString("QuestNode");
        String nextNode = selected.getString("NextNode");
        life.remove(CURRENT_EVENT);
        DaoGuidanceObservations.record(player, "life_choice");
        DaoGuidanceObservations.record(player, "life_event");
        // Routed prefixes are stripped by fixed lengths that match their text: breakthrough: is 13
        // characters, root_test: is 10 and mission: is 8. Any other effect goes through
        // applyEffect.
        for (String effect : readStrings(selected.getList("Effects", Tag.TAG_STRING))) {
            if (effect.startsWith("breakthrough:")) {
                resolveBreakthrough(player, life, effect.substring(13));
            } else if (effect.startsWith("root_test:")) {
                resolveRootTest(life, effect.substring(10));
            } else if (effect.startsWith("mission:")) {
                resolveSectMission(life, effect.substring(8));
            } else {
                applyEffect(life, effect);
            }
        }
        // The result text is logged only if the character survived the effects, so a fatal choice
        // logs only the death.
        if (life.getBoolean("Alive")) {
            addLog(life, selected.getString("ResultKey"));
        }
        // Quest choices are always added to the path. The next node opens only while the character
        // is alive. If that node is missing or has no available choices, no event is set, while
        // QuestProgress still names nextNode as the current node.
        if (!questId.isBlank()) {
            recordQuestChoice(life, questId, questNode,
                    selected.getString("Id"), nextNode);
            if (life.getBoolean("Alive") && !nextNode.isBlank()) {
                LifeSimulationQuests.Definition quest = LifeSimulationQuests.find(
                        player.server.getResourceManager(), questId);
                if (quest != null) {
                    openQuestNode(life, quest, nextNode);
                }
            }
        }
        // Health loss from any effect is settled here. finishLife may still revive the character
        // once through fate_not_end.
        if (life.getInt("Health") <= 0) {
            finishLife(player, life, "event_death");
        }
        save(player, life);
    }

    /**
     * Maps potential to a root grade. For example, 60 is dual and 15 is pseudo, while below 15
     * gives none and no realm. In that case the chosen route makes no difference, although the
     * flag is still set and luck is revealed.
     */
    private static void resolveRootTest(CompoundTag life, String route) {
        int potential = life.getInt("SpiritualRootPotential");
        String root = potential >= 90 ? "heavenly" : potential >= 72 ? "single"
                : potential >= 52 ? "dual" : potential >= 30 ? "triple"
                : potential >= 15 ? "pseudo" : "none";
        life.putString("SpiritualRoot", root);
        life.putBoolean("LuckRevealed", true);
        setFlag(life, "root_tested");
        if (potential >= 15) {
            life.putInt("Realm", 1);
            life.putInt("HighestRealm", Math.max(1, life.getInt("HighestRealm")));
            // Entering realm 1 raises the lifespan to at least that level's maximum age but never
            // lowers it.
            life.putInt("MaximumLifespan", Math.max(life.getInt("MaximumLifespan"),
                    cultivationLevel(1).maxAge()));
            // Starting progress is (250 + 8*potential) basis points of the realm-1 requirement.
            // For example, potential 60 gives 730 basis points, which is 7.3%.
            life.putLong("CultivationProgress",
                    cultivationRequired(1) * (250L + potential * 8L) / 10_000L);
            learnMethod(life, "basic_breathing");
            discoverCoreSpells(life, 1);
            // join_sect sets a sect, the disciple occupation, 5 reputation and 12 spirit stones.
            // seek_master gives 500 basis points and a second method. stay_home gets only the
            // common setup above.
            if ("join_sect".equals(route)) {
                life.putString("Sect", "azure_cloud_sect");
                life.putString("Occupation", "sect_disciple");
                life.putInt("Reputation", life.getInt("Reputation") + 5);
                addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 12);
            } else if ("seek_master".equals(route)) {
                life.putString("Occupation", "wandering_cultivator");
                addCultivationBasisPoints(life, 500);
                learnMethod(life, "clear_heart");
            }
        }
    }

    /**
     * prepare and help set progress to 92% or 95% of the requirement. Since isReadyForBreakthrough
     * needs 100%, the breakthrough event returns only after more progress builds up.
     */
    private static void resolveBreakthrough(ServerPlayer player, CompoundTag life, String route) {
        if ("prepare".equals(route)) {
            life.putLong("CultivationProgress",
                    cultivationRequired(life.getInt("Realm")) * 92L / 100L);
            life.putInt("CultivationStability",
                    Mth.clamp(life.getInt("CultivationStability") + 10, 0, 100));
            return;
        }
        // Paying 150 wealth for +18 stability happens only when the character can afford it. The
        // progress reset to 95% applies either way.
        if ("help".equals(route)) {
            if (life.getLong("Wealth") >= 150L) {
                life.putLong("Wealth", life.getLong("Wealth") - 150L);
                life.putInt("CultivationStability",
                        Mth.clamp(life.getInt("CultivationStability") + 18, 0, 100));
            }
            life.putLong("CultivationProgress",
                    cultivationRequired(life.getInt("Realm")) * 95L / 100L);
            return;
        }
        // Success chance comes from several stats. For example, comprehension 60, health 70, luck
        // 50 and stability 50 give 0.18+0.21+0.105+0.05+0.075, which is 0.62. The result is
        // clamped to 0.12..0.92.
        RandomSource random = yearlyRandom(life);
        float chance = 0.18F + life.getInt("Comprehension") * 0.0035F
                + life.getInt("Health") * 0.0015F + life.getInt("Luck") * 0.0010F
                + life.getInt("CultivationStability") * 0.0015F;
        chance = Mth.clamp(chance, 0.12F, 0.92F);
        if (random.nextFloat() <= chance) {
            // Realm is capped at 27. isReadyForBreakthrough also stops offering breakthroughs at
            // the last level index.
            int realm = Math.min(27, life.getInt("Realm") + 1);
            life.putInt("Realm", realm);
            life.putInt("HighestRealm", Math.max(realm, life.getInt("HighestRealm")));
            // Success resets progress and sets stability to 48, then grants new spells, a suitable
            // method and supplies.
            life.putLong("CultivationProgress", 0L);
            life.putInt("CultivationStability", 48);
            life.putInt("MaximumLifespan", Math.max(life.getInt("MaximumLifespan"),
                    cultivationLevel(realm).maxAge()));
            discoverCoreSpells(life, realm);
            discoverSpell(life, random);
            ensureMethodForRealm(life, random);
            grantBreakthroughSupplies(life, realm);
            addLog(life, "life.immortal_cultivation_mod.log.breakthrough_success");
        } else {
            // Failure deals 12..33 damage and costs 8 mentality. Progress drops to 62%, and
            // stability drops by 16 but not below 5. A failure that kills ends the life with the
            // cause that selects the failed_breakthrough ending.
            int damage = random.nextInt(12, 34);
            life.putInt("Health", clampAttribute(life.getInt("Health") - damage));
            life.putInt("Mentality", clampAttribute(life.getInt("Mentality") - 8));
            life.putLong("CultivationProgress",
                    cultivationRequired(life.getInt("Realm")) * 62L / 100L);
            life.putInt("CultivationStability",
                    Math.max(5, life.getInt("CultivationStability") - 16));
            addLog(life, "life.immortal_cultivation_mod.log.breakthrough_failure");
            if (life.getInt("Health") <= 0) {
                finishLife(player, life, "breakthrough_death");
            }
        }
    }

    /**
     * Picks one random spell whose required stage is between 1 and the current realm, that is not
     * innate and not already known. If none is eligible, nothing happens.
     */
    private static void discoverSpell(CompoundTag life, RandomSource random) {
        int realm = life.getInt("Realm");
        ListTag known = life.getList(DISCOVERED_SPELLS, Tag.TAG_STRING);
        List<ModSpells.SpellDef> eligible = ModSpells.all().stream()
                .filter(candidate -> {
                    int required = CultivationLevels.getStageIndex(candidate.requiredLevel());
                    return required > 0 && required <= realm
                            && !ModSpells.innateSpellIds().contains(candidate.id())
                            && !contains(known, candidate.id());
                }).toList();
        if (eligible.isEmpty()) {
            return;
        }
        String spell = eligible.get(random.nextInt(eligible.size())).id();
        learnSpell(life, spell);
    }

    /**
     * Learns each of the three foundation spells whose required stage is at or below the realm,
     * plus regeneration once the named stage is reached.
     */
    private static void discoverCoreSpells(CompoundTag life, int realm) {
        String[] foundation = {"qi_gathering", "wind_step", "fireball"};
        for (String spellId : foundation) {
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            if (spell != null && CultivationLevels.getStageIndex(spell.requiredLevel()) <= realm) {
                learnSpell(life, spellId);
            }
        }
        if (realm >= CultivationLevels.getStageIndex("练气中期")) {
            learnSpell(life, "regeneration");
        }
    }

    /**
     * Ignores blank ids and ids the spell registry does not know. Spells already known are not
     * added twice.
     */
    private static void learnSpell(CompoundTag life, String spellId) {
        if (spellId == null || spellId.isBlank() || ModSpells.get(spellId) == null) {
            return;
        }
        ListTag known = life.getList(DISCOVERED_SPELLS, Tag.TAG_STRING);
        if (!contains(known, spellId)) {
            known.add(StringTag.valueOf(spellId));
            life.put(DISCOVERED_SPELLS, known);
        }
    }

    /**
     * Adds the method if the registry knows it. The method becomes active when none is active or
     * when its limit stage is higher than the active method's, so a weaker method never replaces a
     * stronger one.
     */
    private static void learnMethod(CompoundTag life, String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) {
            return;
        }
        ListTag known = life.getList(LEARNED_METHODS, Tag.TAG_STRING);
        if (!contains(known, methodId)) {
            known.add(StringTag.valueOf(methodId));
            life.put(LEARNED_METHODS, known);
        }
        String active = life.getString(ACTIVE_METHOD);
        CultivationMethods.MethodDef activeMethod = CultivationMethods.get(active);
        if (activeMethod == null || CultivationLevels.getStageIndex(activeMethod.limitLevel())
                < CultivationLevels.getStageIndex(method.limitLevel())) {
            life.putString(ACTIVE_METHOD, methodId);
        }
    }

    /**
     * Keeps the active method while its limit covers the realm. Otherwise it learns a random
     * method that covers the realm, preferring the tier rules of methodForSimulatedRealm and
     * falling back to any covering method. If none covers the realm, nothing changes.
     */
    private static void ensureMethodForRealm(CompoundTag life, RandomSource random) {
        int realm = life.getInt("Realm");
        CultivationMethods.MethodDef current = CultivationMethods.get(life.getString(ACTIVE_METHOD));
        if (current != null && CultivationLevels.getStageIndex(current.limitLevel()) >= realm) {
            return;
        }
        List<CultivationMethods.MethodDef> candidates = CultivationMethods.allMethods().stream()
                .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= realm)
                .filter(method -> methodForSimulatedRealm(method, realm)).toList();
        if (candidates.isEmpty()) {
            candidates = CultivationMethods.allMethods().stream()
                    .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= realm).toList();
        }
        if (!candidates.isEmpty()) {
            learnMethod(life, candidates.get(random.nextInt(candidates.size())).id());
        }
    }

    /**
     * Realms 1..6 allow only the two starter methods, realms 7..12 allow methods with limits in
     * 9..15, and higher realms allow any method whose limit reaches the realm.
     */
    private static boolean methodForSimulatedRealm(CultivationMethods.MethodDef method, int realm) {
        int limit = CultivationLevels.getStageIndex(method.limitLevel());
        if (realm <= 6) {
            return "basic_breathing".equals(method.id()) || "clear_heart".equals(method.id());
        }
        if (realm <= 12) {
            return limit >= 9 && limit <= 15;
        }
        return limit >= realm;
    }

    /**
     * major = (realm-1)/3 + 1. For example, realm 4 gives 2, which means medium stones and middle
     * pills. Realm 10 gives 4, which means medium stones with high pills. Realm 13 gives 5, which
     * means high stones and high pills.
     */
    private static void grantBreakthroughSupplies(CompoundTag life, int realm) {
        int major = Math.max(1, (realm - 1) / 3 + 1);
        if (major >= 5) {
            addSimulationItem(life, "immortal_cultivation_mod:high_spirit_stone", 2);
        } else if (major >= 2) {
            addSimulationItem(life, "immortal_cultivation_mod:medium_spirit_stone", 3);
        } else {
            addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 8);
        }
        String pill = major >= 4 ? "immortal_cultivation_mod:high_qi_recovery_pill"
                : major >= 2 ? "immortal_cultivation_mod:middle_qi_recovery_pill"
                : "immortal_cultivation_mod:low_qi_recovery_pill";
        addSimulationItem(life, pill, 2);
    }

    /**
     * Needs an action point and no blocking event or map state. An invalid activity returns before
     * save, so the copy and any changes to it are thrown away and no point is spent.
     */
    private static void performActivity(ServerPlayer player, String activity) {
        CompoundTag life = read(player);
        if (!canAct(life)) {
            return;
        }
        // The seed depends on action points and history length, and both change after each
        // activity, so successive activities in one year draw different values.
        RandomSource random = yearlyRandom(life);
        boolean valid = true;
        switch (activity) {
            case "study" -> {
                addAttribute(life, "Comprehension", random.nextInt(2, 6));
                addAttribute(life, "Mentality", -1);
            }
            case "exercise" -> {
                addAttribute(life, "Health", random.nextInt(2, 6));
                life.putInt("Combat", life.getInt("Combat") + random.nextInt(2, 5));
            }
            case "work" -> {
                if (life.getInt("Age") < 12) {
                    valid = false;
                } else {
                    life.putLong("Wealth", life.getLong("Wealth") + 45L + random.nextInt(0, 96));
                    // A laborer aged 16 or older who works gets a random job with a higher income.
                    // Other occupations keep their job.
                    if (life.getInt("Age") >= 16 && "laborer".equals(life.getString("Occupation"))) {
                        String[] jobs = {"herbalist", "merchant", "physician", "smith"};
                        life.putString("Occupation", pick(random, jobs));
                    }
                }
            }
            case "socialize" -> {
                addAttribute(life, "Charisma", random.nextInt(2, 5));
                addAttribute(life, "Mentality", 3);
                improveAllRelationships(life, 2);
                maybeAddFriend(life, random);
            }
            case "family" -> {
                addAttribute(life, "Mentality", 5);
                improveAllRelationships(life, 3);
            }
            case "rest" -> {
                addAttribute(life, "Health", 6);
                addAttribute(life, "Mentality", 6);
            }
            case "cultivate" -> {
                if (life.getInt("Realm") <= 0) {
                    valid = false;
                } else {
                    int gain = 650 + life.getInt("Comprehension") * 8
                            + random.nextInt(300);
                    addCultivationBasisPoints(life, gain);
                    addAttribute(life, "Mentality", -2);
                    life.putInt("CultivationStability", Mth.clamp(
                            life.getInt("CultivationStability") + 2, 0, 100));
                }
            }
            case "practice" -> {
                if (life.getInt("Realm") <= 0) {
                    valid = false;
                } else {
                    life.putInt("Combat", life.getInt("Combat") + random.nextInt(4, 10));
                    addAttribute(life, "Health", -2);
                }
            }
            // Explore is valid only if a quest was found and its start node opened. Otherwise no
            // point is spent.
            case "explore" -> valid = setRandomQuestEvent(player, life, random,
                    LifeSimulationQuests.Pool.EXPLORE);
            case "sect_mission" -> {
                if ("none".equals(life.getString("Sect"))) {
                    valid = false;
                } else {
                    valid = setRandomQuestEvent(player, life, random,
                            LifeSimulationQuests.Pool.SECT);
                }
            }
            case "seclusion" -> {
                if (life.getInt("Realm") <= 0) {
                    valid = false;
                } else {
                    addCultivationBasisPoints(life, 1_100 + life.getInt("Comprehension") * 10);
                    addAttribute(life, "Mentality", -5);
                    improveAllRelationships(life, -3);
                }
            }
            default -> valid = false;
        }
        if (!valid) {
            return;
        }
        // A point is spent and a log entry is written whose key ends with the activity name, so
        // each valid activity needs a matching translation key.
        life.putInt("AnnualActionPoints", life.getInt("AnnualActionPoints") - 1);
        addLog(life, "life.immortal_cultivation_mod.activity." + activity);
        if (life.getInt("Health") <= 0) {
            finishLife(player, life, "activity_death");
        } else if (!life.contains(CURRENT_EVENT, Tag.TAG_COMPOUND) && isReadyForBreakthrough(life)) {
            setBreakthroughEvent(life);
        }
        save(player, life);
    }

    /**
     * Selects a quest from the pool and passes the id of the last quest taken from that pool. Each
     * pool remembers its own last quest.
     */
    private static boolean setRandomQuestEvent(ServerPlayer player, CompoundTag life,
                                               RandomSource random,
                                               LifeSimulationQuests.Pool pool) {
        String previousKey = pool == LifeSimulationQuests.Pool.EXPLORE
                ? LAST_EXPLORE_QUEST : LAST_SECT_QUEST;
        LifeSimulationQuests.Definition quest = LifeSimulationQuests.select(
                player.server.getResourceManager(), pool, life, random,
                life.getString(previousKey));
        if (quest == null) {
            return false;
        }
        if (!openQuestNode(life, quest, quest.startNode())) {
            return false;
        }
        // getCompound returns the stored event compound, so this marker is written straight into
        // the pending event that openQuestNode just stored.
        life.getCompound(CURRENT_EVENT).putBoolean("RandomlyAssignedQuest", true);
        life.putString(previousKey, quest.id().toString());
        return true;
    }

    /**
     * Also callable from elsewhere in the package. Returns false without changing anything when
     * the node is missing or none of its choices is available. Otherwise it stores the node as the
     * pending event, records progress and logs the node text.
     */
    static boolean openQuestNode(CompoundTag life, LifeSimulationQuests.Definition quest,
                                 String nodeId) {
        LifeSimulationQuests.Node node = quest.node(nodeId);
        if (node == null) {
            return false;
        }
        List<LifeSimulationQuests.Choice> available = node.choices().stream()
                .filter(option -> option.available(life)).toList();
        if (available.isEmpty()) {
            return false;
        }
        CompoundTag event = new CompoundTag();
        // The event id joins the quest id and the node id with a colon. The separate QuestId and
        // QuestNode fields are the ones chooseEvent reads.
        event.putString("Id", quest.id() + ":" + node.id());
        event.putString("TextKey", node.textKey());
        event.putBoolean("QuestGraph", true);
        event.putString("QuestId", quest.id().toString());
        event.putString("QuestNode", node.id());
        event.putString("QuestPool", quest.pool().name().toLowerCase(Locale.ROOT));
        ListTag choices = new ListTag();
        for (LifeSimulationQuests.Choice definition : available) {
            CompoundTag choice = new CompoundTag();
            choice.putString("Id", definition.id());
            choice.putString("TextKey", definition.textKey());
            choice.putString("ResultKey", definition.resultKey());
            choice.putString("NextNode", definition.nextNode());
            choice.put("Effects", stringList(definition.effects()));
            if (hasUpgrade(life, "danger_sense")) {
                choice.putInt("Danger", estimateDanger(definition.effects()));
            }
            choices.add(choice);
        }
        event.put("Choices", choices);
        life.put(CURRENT_EVENT, event);
        // Marks the quest as started and points CurrentNode at this node, keeping any earlier Path
        // entries in the existing per-quest state.
        CompoundTag progress = life.getCompound(QUEST_PROGRESS);
        CompoundTag questState = progress.getCompound(quest.id().toString());
        questState.putBoolean("Started", true);
        questState.putString("CurrentNode", node.id());
        progress.put(quest.id().toString(), questState);
        life.put(QUEST_PROGRESS, progress);
        addLog(life, node.textKey());
        return true;
    }

    /**
     * Appends "node:choice" to the quest path. A blank next node marks the quest completed and
     * drops CurrentNode. Otherwise the path moves on to the next node.
     */
    private static void recordQuestChoice(CompoundTag life, String questId,
                                          String nodeId, String choiceId,
                                          String nextNode) {
        CompoundTag progress = life.getCompound(QUEST_PROGRESS);
        CompoundTag questState = progress.getCompound(questId);
        ListTag path = questState.getList("Path", Tag.TAG_STRING);
        path.add(StringTag.valueOf(nodeId + ":" + choiceId));
        questState.put("Path", path);
        if (nextNode.isBlank()) {
            questState.putBoolean("Completed", true);
            questState.remove("CurrentNode");
        } else {
            questState.putString("CurrentNode", nextNode);
        }
        progress.put(questId, questState);
        life.put(QUEST_PROGRESS, progress);
    }

    /**
     * The payload is "<index>:<action>", for example "2:gift". The index counts every entry in the
     * relationship list, dead relatives included, so client and server must share the same order.
     */
    private static void relationshipAction(ServerPlayer player, String payload) {
        String[] parts = payload.split(":", 2);
        if (parts.length != 2) {
            return;
        }
        int index;
        try {
            index = Integer.parseInt(parts[0]);
        } catch (NumberFormatException ignored) {
            return;
        }
        CompoundTag life = read(player);
        if (!canAct(life)) {
            return;
        }
        ListTag relationships = life.getList(RELATIONSHIPS, Tag.TAG_COMPOUND);
        if (index < 0 || index >= relationships.size()) {
            return;
        }
        CompoundTag person = relationships.getCompound(index);
        if (!person.getBoolean("Alive")) {
            return;
        }
        switch (parts[1]) {
            case "talk" -> person.putInt("Affinity", Mth.clamp(person.getInt("Affinity") + 4, -100, 100));
            // A gift needs 50 wealth. Without it, the method returns before anything changes and
            // no action point is spent.
            case "gift" -> {
                if (life.getLong("Wealth") < 50L) {
                    return;
                }
                life.putLong("Wealth", life.getLong("Wealth") - 50L);
                person.putInt("Affinity", Mth.clamp(person.getInt("Affinity") + 9, -100, 100));
            }
            case "help" -> {
                person.putInt("Affinity", Mth.clamp(person.getInt("Affinity") + 7, -100, 100));
                life.putInt("Morality", Mth.clamp(life.getInt("Morality") + 3, -100, 100));
            }
            default -> {
                return;
            }
        }
        // Writes the person back, saves and spends one action point. Affinity stays within
        // -100..100.
        relationships.set(index, person);
        life.put(RELATIONSHIPS, relationships);
        life.putInt("AnnualActionPoints", life.getInt("AnnualActionPoints") - 1);
        addLog(life, "life.immortal_cultivation_mod.log.relationship_action");
        save(player, life);
    }

    /**
     * Ending twice has no effect because of the Finished check. fate_not_end revives the character
     * once, on any death other than a natural death or a manual settlement.
     */
    private static void finishLife(ServerPlayer player, CompoundTag life, String cause) {
        if (life.getBoolean("Finished")) {
            return;
        }
        boolean manualSettlement = "manual_settlement".equals(cause);
        if (!manualSettlement
                && !"natural_death".equals(cause)
                && hasUpgrade(life, "fate_not_end")
                && !hasFlag(life, "fate_not_end_used")) {
            // The revival keeps at least 12 health and takes 15 mentality (leaving at least 1). It
            // clears the pending event and marks the upgrade as used for this life.
            life.putBoolean("Alive", true);
            life.putInt("Health", Math.max(12, life.getInt("Health")));
            life.putInt("Mentality", Math.max(1, life.getInt("Mentality") - 15));
            life.remove(CURRENT_EVENT);
            setFlag(life, "fate_not_end_used");
            addLog(life, "life.immortal_cultivation_mod.log.fate_saved");
            return;
        }
        life.putBoolean("Alive", false);
        life.putBoolean("Finished", true);
        life.putString("DeathCause", cause);
        String ending = ending(life, cause);
        life.putString("Ending", ending);
        // Score adds weighted age, highest realm, wealth, positive reputation and positive
        // morality. For example, age 60, realm 3, wealth 1000, reputation 20 and morality 10 give
        // 1200+3300+200+360+100, which is 5160.
        long score = Math.max(0L, life.getInt("Age") * 20L + life.getInt("HighestRealm") * 1_100L
                + life.getLong("Wealth") / 5L + Math.max(0, life.getInt("Reputation")) * 18L
                + Math.max(0, life.getInt("Morality")) * 10L);
        life.putLong("Score", score);
        // Insight is score/650 + 8, clamped to 8..160. For example, 5160 gives 7 + 8, which is 15.
        int insight = Mth.clamp((int) (score / 650L) + 8, 8, 160);
        life.putInt("InsightEarned", insight);
        life.putInt(INSIGHT, life.getInt(INSIGHT) + insight);
        ListTag endings = life.getList(ENDINGS, Tag.TAG_STRING);
        if (!contains(endings, ending)) {
            endings.add(StringTag.valueOf(ending));
            life.put(ENDINGS, endings);
        }
        // The retained potential keeps the best root potential across lives, which fate_retention
        // reads at the next birth.
        life.putInt("RetainedRootPotential", Math.max(life.getInt("RetainedRootPotential"),
                life.getInt("SpiritualRootPotential")));
        // Rewards are built after Score is stored, because their random seed is derived from the
        // seed and the score.
        life.put(REWARDS, generateInheritanceRewards(player, life));
        life.remove(CURRENT_EVENT);
        addLog(life, manualSettlement
                ? "life.immortal_cultivation_mod.log.manual_settlement"
                : "life.immortal_cultivation_mod.log.death");
    }

    /**
     * The same life always yields the same rewards: progress of 2..8%, a spell (or a larger
     * materials bundle), materials, and a fortune blessing if inheritance_expansion was bought.
     */
    private static ListTag generateInheritanceRewards(ServerPlayer player, CompoundTag life) {
        RandomSource random = RandomSource.create(life.getLong("Seed") ^ life.getLong("Score")
                ^ 0xa54ff53a5f1d36f1L);
        ListTag rewards = new ListTag();
        CompoundTag progress = new CompoundTag();
        progress.putString("Id", "progress");
        progress.putInt("Percent", random.nextInt(2, 9));
        rewards.add(progress);
        CompoundTag spell = new CompoundTag();
        spell.putString("Id", "spell");
        String spellId = eligibleRewardSpell(player, life, random);
        spell.putString("Spell", spellId);
        // When no spell qualifies, the entry is renamed materials_bonus with bundle 2, and its
        // Spell field stays blank.
        if (spellId.isBlank()) {
            spell.putString("Id", "materials_bonus");
            spell.putInt("Bundle", 2);
        }
        rewards.add(spell);
        CompoundTag materials = new CompoundTag();
        materials.putString("Id", "materials");
        materials.putInt("Bundle", 1);
        rewards.add(materials);
        if (hasUpgrade(life, "inheritance_expansion")) {
            CompoundTag blessing = new CompoundTag();
            blessing.putString("Id", "blessing");
            blessing.putString("Blessing", "fortune");
            rewards.add(blessing);
        }
        return rewards;
    }

    /**
     * Eligibility uses the player's real cultivation stage, not the simulated realm. Spells
     * discovered in this life come first. Otherwise any non-innate spell at stage 1..real stage
     * qualifies, and a blank id means nothing fits.
     */
    private static String eligibleRewardSpell(ServerPlayer player, CompoundTag life,
                                              RandomSource random) {
        int realStage = CultivationLevels.getStageIndex(
                ModAttachments.getData(player).cultivationLevel());
        List<String> discovered = readStrings(life.getList(DISCOVERED_SPELLS, Tag.TAG_STRING));
        List<String> eligible = discovered.stream().filter(id -> {
            ModSpells.SpellDef spell = ModSpells.get(id);
            return spell != null && CultivationLevels.getStageIndex(spell.requiredLevel()) <= realStage;
        }).toList();
        if (eligible.isEmpty()) {
            eligible = ModSpells.all().stream()
                    .filter(spell -> !ModSpells.innateSpellIds().contains(spell.id()))
                    .filter(spell -> {
                        int required = CultivationLevels.getStageIndex(spell.requiredLevel());
                        return required > 0 && required <= realStage;
                    }).map(ModSpells.SpellDef::id).toList();
        }
        return eligible.isEmpty() ? "" : eligible.get(random.nextInt(eligible.size()));
    }

    /**
     * Exactly one reward can be claimed per finished life. Claiming it also clears Active, which
     * is what lets startLife begin the next life. An id that is not among the rewards changes
     * nothing.
     */
    private static void claimInheritance(ServerPlayer player, String rewardId) {
        CompoundTag life = read(player);
        if (!life.getBoolean("Finished") || life.getBoolean("RewardClaimed")) {
            return;
        }
        ListTag rewards = life.getList(REWARDS, Tag.TAG_COMPOUND);
        CompoundTag selected = null;
        for (int i = 0; i < rewards.size(); i++) {
            CompoundTag reward = rewards.getCompound(i);
            if (reward.getString("Id").equals(rewardId)) {
                selected = reward;
                break;
            }
        }
        if (selected == null) {
            return;
        }
        switch (rewardId) {
            case "progress" -> grantProgress(player, selected.getInt("Percent"));
            case "spell" -> grantSpell(player, selected.getString("Spell"));
            case "materials", "materials_bonus" -> grantMaterials(player, selected.getInt("Bundle"));
            case "blessing" -> grantBlessing(player);
            default -> {
                return;
            }
        }
        life.putBoolean("RewardClaimed", true);
        DaoGuidanceObservations.record(player, "life_finished");
        life.putBoolean("Active", false);
        save(player, life);
    }

    /**
     * Gives 2..8% of the total qi needed for the player's real current level, at least 1, and
     * never goes past that total. For example, a requirement of 10000 at 5% gives 500. A player
     * already at the cap receives one materials bundle instead.
     */
    private static void grantProgress(ServerPlayer player, int percent) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        long required = Math.max(1, CultivationLevels.getTotalQiNeeded(data.cultivationLevel()));
        long gain = Math.max(1, required * Mth.clamp(percent, 2, 8) / 100L);
        long updatedProgress = Math.min(required, data.cultivationProgress() + gain);
        if (updatedProgress <= data.cultivationProgress()) {
            grantMaterials(player, 1);
            return;
        }
        ModAttachments.setData(player, data.withCultivationProgress(updatedProgress));
        ServerEvents.syncPlayerData(player);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.life.inheritance.progress",
                updatedProgress - data.cultivationProgress()), false);
    }

    /**
     * An unknown spell turns into a bundle of 2 materials. A spell the player already knows gains
     * 100 proficiency and notifies the ring item of the change. Otherwise the spell is added to
     * the player's known list.
     */
    private static void grantSpell(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null) {
            grantMaterials(player, 2);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(spellId)) {
            int previous = data.spellProficiency(spellId);
            ModAttachments.CultivationData updated = data.withAddedSpellProficiency(spellId, 100);
            ModAttachments.setData(player, updated);
            com.example.immortal_cultivation_mod.item.MysteriousRingItem.onSpellProficiencyIncreased(player, previous, updated.spellProficiency(spellId));
            ServerEvents.syncPlayerData(player);
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.life.inheritance.proficiency",
                    spell.name(), updated.spellProficiency(spellId) - previous), false);
            return;
        }
        ArrayList<String> known = new ArrayList<>(data.knownSpells());
        known.add(spellId);
        ModAttachments.setData(player, data.withKnownSpells(List.copyOf(known)));
        ServerEvents.syncPlayerData(player);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.life.inheritance.spell", spell.name()), false);
    }

    /**
     * Item tier and count follow the player's real realm index. With bundle 1, realms 0..1 get 18
     * spirit stones, realms 2..4 get 7 medium stones and realm 5 or higher gets 4 high stones.
     */
    private static void grantMaterials(ServerPlayer player, int bundle) {
        int realm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        Item item;
        int count;
        if (realm >= 5) {
            item = ModItems.HIGH_SPIRIT_STONE.get();
            count = 2 + bundle * 2;
        } else if (realm >= 2) {
            item = ModItems.MEDIUM_SPIRIT_STONE.get();
            count = 4 + bundle * 3;
        } else {
            item = ModItems.SPIRIT_STONE.get();
            count = 12 + bundle * 6;
        }
        ItemStack stack = new ItemStack(item, count);
        // The name is captured before adding, since adding to the inventory can consume the stack.
        // Whatever does not fit is dropped at the player's feet.
        Component itemName = stack.getHoverName().copy();
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.life.inheritance.materials", itemName, count), false);
    }

    /**
     * Stores an expiry time 24,000 ticks after the current game time in the player's persistent
     * data. A later claim overwrites the earlier expiry instead of extending it.
     */
    private static void grantBlessing(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putLong("LifeSimulationBlessingUntil", player.serverLevel().getGameTime() + 24_000L);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.life.blessing"), true);
    }

    /**
     * Costs are fixed per upgrade id. An unknown id, too little insight or an upgrade already
     * owned leaves everything unchanged.
     */
    private static void buyUpgrade(ServerPlayer player, String id) {
        int cost = switch (id) {
            case "danger_sense" -> 40;
            case "previous_luck" -> 60;
            case "family_blessing" -> 50;
            case "continuous_memory" -> 80;
            case "inheritance_expansion" -> 100;
            case "fate_not_end" -> 120;
            case "fate_retention" -> 140;
            default -> -1;
        };
        CompoundTag life = read(player);
        if (cost < 0 || life.getInt(INSIGHT) < cost || hasUpgrade(life, id)) {
            return;
        }
        life.putInt(INSIGHT, life.getInt(INSIGHT) - cost);
        ListTag upgrades = life.getList(UPGRADES, Tag.TAG_STRING);
        upgrades.add(StringTag.valueOf(id));
        life.put(UPGRADES, upgrades);
        save(player, life);
    }

    /**
     * Evaluates one condition string. A blank condition is true. Keyword and prefix forms are
     * checked first, then comparisons such as "age>=16". Unknown forms are false.
     */
    static boolean matchesCondition(CompoundTag life, String rawCondition) {
        if (rawCondition == null || rawCondition.isBlank()) {
            return true;
        }
        String condition = rawCondition.trim().toLowerCase(Locale.ROOT);
        if (condition.equals("alive")) {
            return life.getBoolean("Alive");
        }
        if (condition.equals("spiritual_root")) {
            return life.getInt("Realm") > 0;
        }
        if (condition.startsWith("flag:")) {
            return hasFlag(life, condition.substring(5));
        }
        if (condition.startsWith("!flag:")) {
            return !hasFlag(life, condition.substring(6));
        }
        if (condition.startsWith("occupation:")) {
            return life.getString("Occupation").equals(condition.substring(11));
        }
        if (condition.startsWith("sect:")) {
            return life.getString("Sect").equals(condition.substring(5));
        }
        // Two-character operators come first, so "age>=16" splits at ">=" instead of at ">" with
        // "=16" left over. at<=0 skips operators that are missing or have no field name before
        // them.
        String[] operators = {">=", "<=", ">", "<", "="};
        for (String operator : operators) {
            int at = condition.indexOf(operator);
            if (at <= 0) {
                continue;
            }
            String field = condition.substring(0, at);
            int expected;
            try {
                // A number that cannot be parsed after the first matching operator makes the whole
                // condition false, with no retry using the other operators.
                expected = Integer.parseInt(condition.substring(at + operator.length()));
            } catch (NumberFormatException ignored) {
                return false;
            }
            int actual = numericField(life, field);
            return switch (operator) {
                case ">=" -> actual >= expected;
                case "<=" -> actual <= expected;
                case ">" -> actual > expected;
                case "<" -> actual < expected;
                default -> actual == expected;
            };
        }
        return false;
    }

    /**
     * Maps lowercase condition names to stored values. Any other name reads as 0, so comparisons
     * on unknown fields compare against zero.
     */
    private static int numericField(CompoundTag life, String field) {
        return switch (field) {
            case "age" -> life.getInt("Age");
            case "health" -> life.getInt("Health");
            case "mentality" -> life.getInt("Mentality");
            case "comprehension" -> life.getInt("Comprehension");
            case "charisma" -> life.getInt("Charisma");
            case "luck" -> life.getInt("Luck");
            case "morality" -> life.getInt("Morality");
            case "reputation" -> life.getInt("Reputation");
            case "realm" -> life.getInt("Realm");
            case "medical" -> life.getInt("Medical");
            case "combat" -> life.getInt("Combat");
            default -> 0;
        };
    }

    /**
     * Also callable from elsewhere in the package. The world map gets the first chance to use an
     * effect. Then text commands with a prefix are handled, and then numeric "field+n" or
     * "field-n" forms. Text that matches nothing is ignored.
     */
    static void applyEffect(CompoundTag life, String rawEffect) {
        if (rawEffect == null || rawEffect.isBlank()) {
            return;
        }
        String effect = rawEffect.trim();
        if (LifeSimulationWorldMap.applyEventEffect(life, effect)) {
            return;
        }
        if (effect.startsWith("set_flag:")) {
            setFlag(life, effect.substring(9));
            return;
        }
        if (effect.startsWith("reveal_luck")) {
            life.putBoolean("LuckRevealed", true);
            return;
        }
        if (effect.startsWith("occupation:")) {
            life.putString("Occupation", effect.substring(11));
            return;
        }
        if (effect.startsWith("sect:")) {
            life.putString("Sect", effect.substring(5));
            return;
        }
        if (effect.startsWith("friend:")) {
            addGeneratedRelationship(life, effect.substring(7));
            return;
        }
        if (effect.startsWith("spell:")) {
            learnSpell(life, effect.substring(6));
            return;
        }
        if (effect.startsWith("method:")) {
            learnMethod(life, effect.substring(7));
            return;
        }
        if (effect.startsWith("item:")) {
            // Splits at the last colon, so ids with a namespace survive. For example,
            // "item:immortal_cultivation_mod:spirit_stone:8" adds 8 of
            // "immortal_cultivation_mod:spirit_stone". A count that is not a number is ignored
            // without error.
            String payload = effect.substring(5);
            int separator = payload.lastIndexOf(':');
            if (separator > 0) {
                try {
                    addSimulationItem(life, payload.substring(0, separator),
                            Integer.parseInt(payload.substring(separator + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        String[] fields = {
                "health", "mentality", "comprehension", "charisma", "luck",
                "morality", "reputation", "wealth", "cultivation", "medical",
                "alchemy", "combat", "lifespan"
        };
        // The first field name the effect starts with wins. The rest must parse as an int, and
        // Integer.parseInt accepts a leading sign, so "wealth+60" gives +60 and "health-5" gives
        // -5.
        for (String field : fields) {
            if (!effect.toLowerCase(Locale.ROOT).startsWith(field)) {
                continue;
            }
            String deltaText = effect.substring(field.length());
            int delta;
            try {
                delta = Integer.parseInt(deltaText);
            } catch (NumberFormatException ignored) {
                return;
            }
            applyNumericEffect(life, field, delta);
            return;
        }
    }

    /**
     * Adds up every "health-n" amount and maps the total to a level from 0 to 3. For example,
     * health-12 gives 2, and health-8 with health-9 totals 17 and gives 3.
     */
    private static int estimateDanger(List<String> effects) {
        int healthLoss = 0;
        for (String effect : effects) {
            if (effect.startsWith("health-")) {
                try {
                    healthLoss += Integer.parseInt(effect.substring(7));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return healthLoss >= 15 ? 3 : healthLoss >= 7 ? 2 : healthLoss > 0 ? 1 : 0;
    }

    /**
     * Each field keeps its own range. The five attributes go through addAttribute, morality stays
     * within -100..100, and reputation, wealth and skills never go below 0. Lifespan cannot drop
     * below age+1, so a lifespan effect cannot end the life by itself.
     */
    private static void applyNumericEffect(CompoundTag life, String field, int delta) {
        switch (field) {
            case "health" -> addAttribute(life, "Health", delta);
            case "mentality" -> addAttribute(life, "Mentality", delta);
            case "comprehension" -> addAttribute(life, "Comprehension", delta);
            case "charisma" -> addAttribute(life, "Charisma", delta);
            case "luck" -> addAttribute(life, "Luck", delta);
            case "morality" -> life.putInt("Morality", Mth.clamp(life.getInt("Morality") + delta, -100, 100));
            case "reputation" -> life.putInt("Reputation", Math.max(0, life.getInt("Reputation") + delta));
            case "wealth" -> life.putLong("Wealth", Math.max(0L, life.getLong("Wealth") + delta));
            case "cultivation" -> addCultivationBasisPoints(life, delta);
            case "medical" -> life.putInt("Medical", Math.max(0, life.getInt("Medical") + delta));
            case "alchemy" -> life.putInt("Alchemy", Math.max(0, life.getInt("Alchemy") + delta));
            case "combat" -> life.putInt("Combat", Math.max(0, life.getInt("Combat") + delta));
            case "lifespan" -> life.putInt("MaximumLifespan", Math.max(life.getInt("Age") + 1,
                    life.getInt("MaximumLifespan") + delta));
            default -> {
            }
        }
    }

    /**
     * Gives a 28% chance of a new friend with a random name, an age within two years of the
     * character's, and affinity 45.
     */
    private static void maybeAddFriend(CompoundTag life, RandomSource random) {
        if (random.nextFloat() >= 0.28F) {
            return;
        }
        String gender = random.nextBoolean() ? "male" : "female";
        String name = pick(random, SURNAMES) + pick(random, "male".equals(gender) ? MALE_NAMES : FEMALE_NAMES);
        ListTag relationships = life.getList(RELATIONSHIPS, Tag.TAG_COMPOUND);
        relationships.add(person(name, "friend", life.getInt("Age") + random.nextInt(-2, 3),
                45, random.nextBoolean() ? "cheerful" : "steady", "traveler"));
        life.put(RELATIONSHIPS, relationships);
    }

    /**
     * Uses yearlyRandom, so two such effects applied in the same state produce the same name.
     * Given names come only from the male pool, and age is at least 8.
     */
    private static void addGeneratedRelationship(CompoundTag life, String relation) {
        RandomSource random = yearlyRandom(life);
        String name = pick(random, SURNAMES) + pick(random, MALE_NAMES);
        ListTag relationships = life.getList(RELATIONSHIPS, Tag.TAG_COMPOUND);
        relationships.add(person(name, relation, Math.max(8, life.getInt("Age") + random.nextInt(-4, 8)),
                38, "mysterious", "cultivator"));
        life.put(RELATIONSHIPS, relationships);
    }

    /**
     * Only living relatives change, and negative amounts lower affinity, within -100..100.
     */
    private static void improveAllRelationships(CompoundTag life, int amount) {
        ListTag relationships = life.getList(RELATIONSHIPS, Tag.TAG_COMPOUND);
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.getCompound(i);
            if (person.getBoolean("Alive")) {
                person.putInt("Affinity", Mth.clamp(person.getInt("Affinity") + amount, -100, 100));
            }
        }
        life.put(RELATIONSHIPS, relationships);
    }

    /**
     * Looks only at living people, so a dead dao companion no longer allows children.
     */
    private static boolean hasLivingRelation(ListTag relationships, String relation) {
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.getCompound(i);
            if (person.getBoolean("Alive") && relation.equals(person.getString("Relation"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts dead relatives too, so a child that died still counts toward the limit of three
     * children.
     */
    private static int countRelations(ListTag relationships, String relation) {
        int count = 0;
        for (int i = 0; i < relationships.size(); i++) {
            if (relation.equals(relationships.getCompound(i).getString("Relation"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first match wins, so order sets priority. For example, morality -80 with highest realm
     * 12 ends as demonic_lord, not renowned_cultivator.
     */
    private static String ending(CompoundTag life, String cause) {
        if ("breakthrough_death".equals(cause)) {
            return "failed_breakthrough";
        }
        if (life.getInt("Morality") <= -70) {
            return "demonic_lord";
        }
        if (life.getInt("HighestRealm") >= 10) {
            return "renowned_cultivator";
        }
        if (life.getInt("Reputation") >= 80) {
            return "world_famous";
        }
        if (life.getLong("Wealth") >= 8_000L) {
            return "merchant_lord";
        }
        if (life.getInt("Age") >= life.getInt("MaximumLifespan") - 2) {
            return "peaceful_old_age";
        }
        return life.getInt("HighestRealm") > 0 ? "wandering_cultivator" : "ordinary_life";
    }

    /**
     * Clamps the index into the level list, so a bad or missing realm still resolves to the first
     * or last level.
     */
    private static CultivationLevels.LevelDef cultivationLevel(int realmIndex) {
        List<String> levels = CultivationLevels.allLevels();
        int safeIndex = Mth.clamp(realmIndex, 0, levels.size() - 1);
        return CultivationLevels.getLevelDef(levels.get(safeIndex));
    }

    /**
     * At least 1, so a level that defines zero qi still needs some progress, and basis-point math
     * yields a positive step.
     */
    private static long cultivationRequired(int realmIndex) {
        return Math.max(1, cultivationLevel(realmIndex).qiNeeded());
    }

    /**
     * Never true for mortals or at the last level index. Progress reaching the requirement is what
     * opens the breakthrough event.
     */
    private static boolean isReadyForBreakthrough(CompoundTag life) {
        int realm = life.getInt("Realm");
        return realm > 0 && realm < CultivationLevels.allLevels().size() - 1
                && life.getLong("CultivationProgress") >= cultivationRequired(realm);
    }

    // basisPoints are ten-thousandths of the current realm's requirement.
    private static void addCultivationBasisPoints(CompoundTag life, int basisPoints) {
        // Mortals gain nothing. Each step moves progress by at least 1, and the result is clamped
        // to 0..required, so any extra above the requirement is lost. For example, a requirement
        // of 50,000 with 190 basis points gives 950.
        if (life.getInt("Realm") <= 0 || basisPoints == 0) {
            return;
        }
        long required = cultivationRequired(life.getInt("Realm"));
        long magnitude = Math.max(1,
                required * Math.abs((long) basisPoints) / 10_000L);
        long delta = basisPoints < 0 ? -magnitude : magnitude;
        life.putLong("CultivationProgress",
                Math.max(0, Math.min(required, life.getLong("CultivationProgress") + delta)));
    }

    /**
     * Every family gets 2..5 bread, and each family id then adds its own starting goods.
     */
    private static void seedFamilyInventory(CompoundTag life, String family, RandomSource random) {
        addSimulationItem(life, "minecraft:bread", 2 + random.nextInt(4));
        switch (family) {
            case "poor_herbalists" -> {
                addSimulationItem(life, "minecraft:wheat", 8 + random.nextInt(9));
                addSimulationItem(life, "immortal_cultivation_mod:bigu_pill", 2);
            }
            case "tenant_farmers" -> {
                addSimulationItem(life, "minecraft:wheat", 16 + random.nextInt(17));
                addSimulationItem(life, "immortal_cultivation_mod:nuomi_seed", 4);
            }
            case "village_smiths" -> {
                addSimulationItem(life, "minecraft:iron_ingot", 4 + random.nextInt(5));
                addSimulationItem(life, "minecraft:copper_ingot", 6 + random.nextInt(7));
            }
            case "small_merchants" -> addSimulationItem(life,
                    "immortal_cultivation_mod:copper_coin", 24);
            case "fallen_clan" -> {
                addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 3);
                addSimulationItem(life, "immortal_cultivation_mod:low_qi_recovery_pill", 1);
            }
            case "wandering_healers" -> {
                addSimulationItem(life, "minecraft:honey_bottle", 3);
                addSimulationItem(life, "immortal_cultivation_mod:low_qi_recovery_pill", 2);
            }
            default -> {
            }
        }
    }

    /**
     * Also callable from elsewhere in the package. Blank ids and amounts of zero or less are
     * ignored. An existing entry with the same id is increased, capped at 999,999. Otherwise a new
     * entry is appended.
     */
    static void addSimulationItem(CompoundTag life, String itemId, int amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0) {
            return;
        }
        ListTag inventory = life.getList(SIMULATION_INVENTORY, Tag.TAG_COMPOUND);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag entry = inventory.getCompound(i);
            if (itemId.equals(entry.getString("Id"))) {
                entry.putInt("Count", Math.min(999_999, entry.getInt("Count") + amount));
                inventory.set(i, entry);
                life.put(SIMULATION_INVENTORY, inventory);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("Id", itemId);
        entry.putInt("Count", amount);
        inventory.add(entry);
        life.put(SIMULATION_INVENTORY, inventory);
    }

    /**
     * Runs on every read. It fills in missing collections so later code can append without null
     * checks.
     */
    private static void normalizeLifeState(CompoundTag life) {
        if (!life.contains(SIMULATION_INVENTORY, Tag.TAG_LIST)) {
            life.put(SIMULATION_INVENTORY, new ListTag());
        }
        if (!life.contains(DISCOVERED_SPELLS, Tag.TAG_LIST)) {
            life.put(DISCOVERED_SPELLS, new ListTag());
        }
        if (!life.contains(LEARNED_METHODS, Tag.TAG_LIST)) {
            life.put(LEARNED_METHODS, new ListTag());
        }
        if (!life.contains(ACTIVE_METHOD, Tag.TAG_STRING)) {
            life.putString(ACTIVE_METHOD, "");
        }
        if (!life.contains(QUEST_PROGRESS, Tag.TAG_COMPOUND)) {
            life.put(QUEST_PROGRESS, new CompoundTag());
        }
        // Older lives stored progress in basis points. This converts such a value to an absolute
        // amount once. For example, 5000 against a requirement of 20,000 gives 10,000.
        if (life.getBoolean("Active") && !life.getBoolean("UsesExactProgress")) {
            long legacy = Math.max(0L, life.getLong("CultivationProgress"));
            long required = cultivationRequired(life.getInt("Realm"));
            life.putLong("CultivationProgress", Math.min(required, required * legacy / 10_000L));
            life.putBoolean("UsesExactProgress", true);
        }
        // A cultivator without an active method gets the starter method and the core spells for
        // the realm.
        if (life.getInt("Realm") > 0 && life.getString(ACTIVE_METHOD).isBlank()) {
            learnMethod(life, "basic_breathing");
            discoverCoreSpells(life, life.getInt("Realm"));
        }
        if (life.getBoolean("Active")) {
            LifeSimulationWorldMap.normalize(life);
        }
    }

    /**
     * Advancing needs an active, living, unfinished life with no pending event and no map state
     * blocking the year.
     */
    private static boolean canAdvance(CompoundTag life) {
        return life.getBoolean("Active") && life.getBoolean("Alive")
                && !life.getBoolean("Finished") && !life.contains(CURRENT_EVENT, Tag.TAG_COMPOUND)
                && !LifeSimulationWorldMap.blocksYearAdvance(life);
    }

    /**
     * Acting adds to canAdvance a check that the map allows activities and that at least one
     * action point is left.
     */
    private static boolean canAct(CompoundTag life) {
        return canAdvance(life) && !LifeSimulationWorldMap.blocksActivities(life)
                && life.getInt("AnnualActionPoints") > 0;
    }

    /**
     * Needs both an equipped outer system and the life-simulation type.
     */
    private static boolean isActiveSystem(ServerPlayer player) {
        return OuterSystemData.equipped(player).isPresent()
                && OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION;
    }

    /**
     * Returns a normalized copy. Changes persist only through save, and a handler that returns
     * early leaves the stored data untouched.
     */
    private static CompoundTag read(ServerPlayer player) {
        CompoundTag life = OuterSystemData.read(player).getCompound(ROOT).copy();
        normalizeLifeState(life);
        return life;
    }

    /**
     * Replaces the whole life compound in the outer data and saves it.
     */
    private static void save(ServerPlayer player, CompoundTag life) {
        CompoundTag outer = OuterSystemData.read(player);
        outer.put(ROOT, life);
        OuterSystemData.save(player, outer);
    }

    /**
     * Whole overworld days since world start, counted as day time divided by the 24,000 ticks in a
     * day.
     */
    private static long currentDay(ServerPlayer player) {
        return player.server.overworld().getDayTime() / 24_000L;
    }

    /**
     * Builds its seed from the life seed, age, history length and action points. The same state
     * always gives the same sequence, and any log entry or spent point changes it.
     */
    private static RandomSource yearlyRandom(CompoundTag life) {
        long seed = life.getLong("Seed") ^ ((long) life.getInt("Age") << 32)
                ^ life.getList(HISTORY, Tag.TAG_COMPOUND).size() * 0x9e3779b97f4a7c15L
                ^ life.getInt("AnnualActionPoints") * 0xc2b2ae3d27d4eb4fL;
        return RandomSource.create(seed);
    }

    /**
     * Averages two draws from 31..90, so attributes fall in 31..90 and cluster near the middle.
     */
    private static int attribute(RandomSource random) {
        return Mth.clamp((random.nextInt(31, 91) + random.nextInt(31, 91)) / 2, 1, 100);
    }

    private static int clampAttribute(int value) {
        return Mth.clamp(value, 0, 100);
    }

    /**
     * Health and mentality may reach 0, which the death and broken-heart checks look for. Other
     * attributes stay at 1 or more, and all stay at 100 or less.
     */
    private static void addAttribute(CompoundTag life, String key, int amount) {
        int minimum = "Health".equals(key) || "Mentality".equals(key) ? 0 : 1;
        life.putInt(key, Mth.clamp(life.getInt(key) + amount, minimum, 100));
    }

    /**
     * Also callable from elsewhere in the package. Each entry is stamped with the current age, and
     * the oldest entries are removed once history passes MAX_HISTORY.
     */
    static void addLog(CompoundTag life, String translationKey) {
        ListTag history = life.getList(HISTORY, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.putInt("Age", life.getInt("Age"));
        entry.putString("Key", translationKey);
        history.add(entry);
        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        life.put(HISTORY, history);
    }

    /**
     * Works on a copy of the list, so trimming the client view leaves the list in the source
     * compound as it was.
     */
    private static void trimHistory(CompoundTag life, int maximum) {
        ListTag history = life.getList(HISTORY, Tag.TAG_COMPOUND).copy();
        while (history.size() > maximum) {
            history.remove(0);
        }
        life.put(HISTORY, history);
    }

    private static void setFlag(CompoundTag life, String flag) {
        ListTag flags = life.getList(FLAGS, Tag.TAG_STRING);
        if (!contains(flags, flag)) {
            flags.add(StringTag.valueOf(flag));
            life.put(FLAGS, flags);
        }
    }

    private static boolean hasFlag(CompoundTag life, String flag) {
        return contains(life.getList(FLAGS, Tag.TAG_STRING), flag);
    }

    private static boolean hasUpgrade(CompoundTag life, String upgrade) {
        return contains(life.getList(UPGRADES, Tag.TAG_STRING), upgrade);
    }

    /**
     * A linear scan by string equality. The lists here stay small.
     */
    private static boolean contains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private static ListTag stringList(List<String> values) {
        ListTag result = new ListTag();
        for (String value : values) {
            result.add(StringTag.valueOf(value));
        }
        return result;
    }

    private static List<String> readStrings(ListTag values) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            result.add(values.getString(i));
        }
        return result;
    }

    /**
     * Uniform choice from the array. Every array passed in this class is non-empty.
     */
    private static <T> T pick(RandomSource random, T[] values) {
        return values[random.nextInt(values.length)];
    }
}
