/*
 * Attaches one CultivationData record to each player and defines how that record is saved. Callers
 * follow one order: read the record with getData, derive a changed copy with a with-method, then
 * write it back with setData. Most with-methods go through copy, which loads a mutable Fields
 * object, applies one change and builds a new record. CODEC turns the record into a CompoundTag
 * and back through save and load.
 */
package com.example.immortal_cultivation_mod.attachment;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The player's cultivation attachment: saved with the player and copied to the new player object
 * on respawn, so realm, Qi and learned techniques survive death.
 */
public class ModAttachments {
    /**
     * The namespace literal must match ImmortalCultivationMod.MOD_ID.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "immortal_cultivation_mod");

    /**
     * Because createDefault is the default factory, a player with no stored data gets a fresh
     * mortal record the first time it is read. serialize attaches the codec that persists the
     * record.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CultivationData>> CULTIVATION_DATA =
            ATTACHMENT_TYPES.register("cultivation_data", () -> AttachmentType.builder(CultivationData::createDefault)
                    .serialize(CultivationData.CODEC).copyOnDeath().build());

    /**
     * Called from the mod constructor, so the attachment type exists before players are loaded.
     */
    public static void register(IEventBus bus) {
        ATTACHMENT_TYPES.register(bus);
    }

    /**
     * Never returns null, because the attachment falls back to createDefault.
     */
    public static CultivationData getData(Player player) {
        return player.getData(CULTIVATION_DATA);
    }

    /**
     * Replaces the whole record. A with-method alone does not change the player until its result
     * is passed here.
     */
    public static void setData(Player player, CultivationData data) {
        player.setData(CULTIVATION_DATA, data);
    }

    /**
     * One immutable snapshot of a player's cultivation; every change makes a copy through a
     * with-method and is stored back with setData. Method resources (solar power, momentum, life
     * force) are kept by id in methodResources and read through CultivationMethods.
     */
    public record CultivationData(String cultivationLevel, long cultivationProgress, int qi, int maxQiBonus,
                                  int blood, int thoughts, int luck, int moral, int agePenalty, boolean isMeditating,
                                  String activeCultivationMethod, List<String> knownSpells,
                                  Map<String, Integer> methodProficiencies, Map<String, Integer> spellProficiencies,
                                  List<String> spiritRoots, String spiritRootGrade, String bodyType,
                                  int physicalAttack, int magicAttack, int mentalAttack, int maxHpBonus,
                                  int skillPoints, Map<String, Float> methodResources) {
        /** Thoughts are capped at 100, as for NPCs. */
        private static final int MAX_THOUGHTS = 100;

        /**
         * Decoding runs load and encoding runs save, so the two must use the same tag keys.
         */
        public static final Codec<CultivationData> CODEC = CompoundTag.CODEC.xmap(CultivationData::load, CultivationData::save);

        /** A fresh mortal: full Thoughts, and luck and moral at the neutral 50. */
        public static CultivationData createDefault() {
            // The arguments are, in order: level 凡人, Thoughts 100, luck 50 and moral 50. Every
            // count and bonus is 0, and the method, spirit root grade and body type are empty
            // strings.
            return new CultivationData("凡人", 0L, 0, 0, 0, MAX_THOUGHTS, 50, 50, 0, false, "", List.of(), Map.of(),
                    Map.of(), List.of(), "", "", 0, 0, 0, 0, 0, Map.of());
        }

        public int maxThoughts() {
            return MAX_THOUGHTS;
        }

        public int methodProficiency(String methodId) {
            // An id with no entry reads as 0 proficiency.
            return methodProficiencies.getOrDefault(methodId, 0);
        }

        public int spellProficiency(String spellId) {
            return spellProficiencies.getOrDefault(spellId, 0);
        }

        public CultivationData withCultivationLevel(String level) {
            return copy(c -> c.cultivationLevel = level);
        }

        public CultivationData withCultivationProgress(long progress) {
            return copy(c -> c.cultivationProgress = progress);
        }

        public CultivationData withQi(int value) {
            return copy(c -> c.qi = value);
        }

        public CultivationData withBlood(int value) {
            return copy(c -> c.blood = value);
        }

        public CultivationData withThoughts(int value) {
            return copy(c -> c.thoughts = value);
        }

        /** Luck is clamped to 0..100 when written. */
        public CultivationData withLuck(int value) {
            // For example, withLuck(130) stores 100 and withLuck(-5) stores 0.
            return copy(c -> c.luck = Math.max(0, Math.min(100, value)));
        }

        public CultivationData withAgePenalty(int value) {
            return copy(c -> c.agePenalty = value);
        }

        public CultivationData withMeditating(boolean value) {
            return copy(c -> c.isMeditating = value);
        }

        public CultivationData withActiveCultivationMethod(String methodId) {
            return copy(c -> c.activeCultivationMethod = methodId);
        }

        public CultivationData withKnownSpells(List<String> spells) {
            // List.copyOf makes an unmodifiable snapshot, so the caller's later changes to its own
            // list have no effect here. It throws NullPointerException on a null element.
            return copy(c -> c.knownSpells = List.copyOf(spells));
        }

        public CultivationData withMethodProficiencies(Map<String, Integer> proficiencies) {
            return copy(c -> c.methodProficiencies = Map.copyOf(proficiencies));
        }

        /**
         * merge adds the amount to the stored value: 40 plus 5 gives 45, and a missing key starts
         * at the amount itself. The sum wraps around on int overflow.
         */
        public CultivationData withAddedMethodProficiency(String key, int amount) {
            Map<String, Integer> updated = new HashMap<>(methodProficiencies);
            updated.merge(key, amount, Integer::sum);
            return withMethodProficiencies(updated);
        }

        public CultivationData withAddedSpellProficiency(String spellId, int amount) {
            Map<String, Integer> updated = new HashMap<>(spellProficiencies);
            updated.merge(spellId, amount, Integer::sum);
            // Map.copyOf keeps the stored map unmodifiable, matching the other map fields.
            return copy(c -> c.spellProficiencies = Map.copyOf(updated));
        }

        public CultivationData withSpiritRoots(List<String> roots, String grade) {
            return copy(c -> {
                c.spiritRoots = List.copyOf(roots);
                c.spiritRootGrade = grade;
            });
        }

        /**
         * Built with the full constructor because bodyType is not part of Fields, and copy always
         * carries the old value over.
         */
        public CultivationData withBodyType(String value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, blood, thoughts, luck, moral,
                    agePenalty, isMeditating, activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies,
                    spiritRoots, spiritRootGrade, value, physicalAttack, magicAttack, mentalAttack, maxHpBonus, skillPoints,
                    methodResources);
        }

        public CultivationData withAddedPhysicalAttack(int amount) {
            // The amount is added to the current value, so a negative amount lowers the stat.
            return copy(c -> c.physicalAttack += amount);
        }

        public CultivationData withAddedMaxHpBonus(int amount) {
            return copy(c -> c.maxHpBonus += amount);
        }

        public CultivationData withAddedSkillPoints(int amount) {
            return copy(c -> c.skillPoints += amount);
        }

        /** Debug editor: adds delta to the named attack stat, "physical", "magic" or "mental". */
        public CultivationData debugAdjustStat(String stat, int delta) {
            // Any other stat name returns an unchanged copy. A null name throws, because switching
            // on a null string does.
            return copy(c -> {
                switch (stat) {
                    case "physical" -> c.physicalAttack += delta;
                    case "magic" -> c.magicAttack += delta;
                    case "mental" -> c.mentalAttack += delta;
                    default -> { }
                }
            });
        }

        /**
         * Package-private, so only code in this package, such as the CultivationMethods accessors,
         * can write resources. put overwrites any earlier value under the same key.
         */
        CultivationData withMethodResource(String key, float value) {
            Map<String, Float> updated = new HashMap<>(methodResources);
            updated.put(key, value);
            return copy(c -> c.methodResources = Map.copyOf(updated));
        }

        /**
         * maxQiBonus, moral and bodyType are always taken from this record. No copy-based change
         * can alter them.
         */
        private CultivationData copy(Consumer<Fields> change) {
            Fields c = new Fields(this);
            change.accept(c);
            return new CultivationData(c.cultivationLevel, c.cultivationProgress, c.qi, maxQiBonus, c.blood,
                    c.thoughts, c.luck, moral, c.agePenalty, c.isMeditating, c.activeCultivationMethod,
                    c.knownSpells, c.methodProficiencies, c.spellProficiencies, c.spiritRoots, c.spiritRootGrade,
                    bodyType, c.physicalAttack, c.magicAttack, c.mentalAttack, c.maxHpBonus, c.skillPoints,
                    c.methodResources);
        }

        /** The changeable fields of one copy. */
        private static final class Fields {
            /**
             * These fields are shallow aliases of the source record, so a change must assign a new
             * collection rather than mutate one.
             */
            String cultivationLevel, activeCultivationMethod, spiritRootGrade;
            long cultivationProgress;
            int qi, blood, thoughts, luck, agePenalty, physicalAttack, magicAttack, mentalAttack, maxHpBonus, skillPoints;
            boolean isMeditating;
            List<String> knownSpells, spiritRoots;
            Map<String, Integer> methodProficiencies, spellProficiencies;
            Map<String, Float> methodResources;

            Fields(CultivationData d) {
                cultivationLevel = d.cultivationLevel;
                cultivationProgress = d.cultivationProgress;
                qi = d.qi;
                blood = d.blood;
                thoughts = d.thoughts;
                luck = d.luck;
                agePenalty = d.agePenalty;
                isMeditating = d.isMeditating;
                activeCultivationMethod = d.activeCultivationMethod;
                knownSpells = d.knownSpells;
                methodProficiencies = d.methodProficiencies;
                spellProficiencies = d.spellProficiencies;
                spiritRoots = d.spiritRoots;
                spiritRootGrade = d.spiritRootGrade;
                physicalAttack = d.physicalAttack;
                magicAttack = d.magicAttack;
                mentalAttack = d.mentalAttack;
                maxHpBonus = d.maxHpBonus;
                skillPoints = d.skillPoints;
                methodResources = d.methodResources;
            }
        }

        /**
         * Writes every record field under a fixed key. Any new field needs a key here and a
         * matching read in load.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("CultivationLevel", cultivationLevel);
            tag.putLong("CultivationProgress", cultivationProgress);
            tag.putInt("Qi", qi);
            tag.putInt("MaxQiBonus", maxQiBonus);
            tag.putInt("Blood", blood);
            tag.putInt("Thoughts", thoughts);
            tag.putInt("Luck", luck);
            tag.putInt("Moral", moral);
            tag.putInt("AgePenalty", agePenalty);
            tag.putBoolean("Meditating", isMeditating);
            tag.putString("ActiveCultivationMethod", activeCultivationMethod);
            tag.put("KnownSpells", strings(knownSpells));
            tag.put("MethodProficiencies", ints(methodProficiencies));
            tag.put("SpellProficiencies", ints(spellProficiencies));
            tag.put("SpiritRoots", strings(spiritRoots));
            tag.putString("SpiritRootGrade", spiritRootGrade);
            tag.putString("BodyType", bodyType);
            tag.putInt("PhysicalAttack", physicalAttack);
            tag.putInt("MagicAttack", magicAttack);
            tag.putInt("MentalAttack", mentalAttack);
            tag.putInt("MaxHpBonus", maxHpBonus);
            tag.putInt("SkillPoints", skillPoints);
            CompoundTag resources = new CompoundTag();
            // Each resource is stored as one float entry named by its key.
            methodResources.forEach(resources::putFloat);
            tag.put("MethodResources", resources);
            return tag;
        }

        /** Missing keys take the default, so older saves load with the fields they lack reset. */
        private static CultivationData load(CompoundTag tag) {
            // A missing numeric or string key reads as 0, false or "" from CompoundTag. Only the
            // level, Thoughts, luck and moral check contains, because their defaults differ from
            // those values. For example, a tag without Luck loads 50, not 0. Luck is not clamped
            // on load.
            CultivationData d = createDefault();
            Map<String, Float> resources = new HashMap<>();
            CompoundTag stored = tag.getCompound("MethodResources");
            // A missing MethodResources entry reads as an empty compound, which gives an empty
            // map.
            for (String key : stored.getAllKeys()) resources.put(key, stored.getFloat(key));
            return new CultivationData(tag.contains("CultivationLevel") ? tag.getString("CultivationLevel") : d.cultivationLevel,
                    tag.getLong("CultivationProgress"), tag.getInt("Qi"), tag.getInt("MaxQiBonus"), tag.getInt("Blood"),
                    tag.contains("Thoughts") ? tag.getInt("Thoughts") : d.thoughts,
                    tag.contains("Luck") ? tag.getInt("Luck") : d.luck, tag.contains("Moral") ? tag.getInt("Moral") : d.moral,
                    tag.getInt("AgePenalty"), tag.getBoolean("Meditating"), tag.getString("ActiveCultivationMethod"),
                    strings(tag.getList("KnownSpells", Tag.TAG_STRING)), ints(tag.getCompound("MethodProficiencies")),
                    ints(tag.getCompound("SpellProficiencies")), strings(tag.getList("SpiritRoots", Tag.TAG_STRING)),
                    tag.getString("SpiritRootGrade"), tag.getString("BodyType"), tag.getInt("PhysicalAttack"),
                    tag.getInt("MagicAttack"), tag.getInt("MentalAttack"), tag.getInt("MaxHpBonus"),
                    tag.getInt("SkillPoints"), Map.copyOf(resources));
        }

        private static ListTag strings(List<String> values) {
            ListTag list = new ListTag();
            for (String value : values) list.add(StringTag.valueOf(value));
            return list;
        }

        /**
         * Produces an unmodifiable list of the stored strings in their saved order.
         */
        private static List<String> strings(ListTag list) {
            String[] values = new String[list.size()];
            for (int i = 0; i < values.length; i++) values[i] = list.getString(i);
            return List.of(values);
        }

        private static CompoundTag ints(Map<String, Integer> values) {
            CompoundTag tag = new CompoundTag();
            values.forEach(tag::putInt);
            return tag;
        }

        /**
         * Returns an unmodifiable map, like those the with-methods store.
         */
        private static Map<String, Integer> ints(CompoundTag tag) {
            Map<String, Integer> values = new HashMap<>();
            for (String key : tag.getAllKeys()) values.put(key, tag.getInt(key));
            return Map.copyOf(values);
        }
    }
}
