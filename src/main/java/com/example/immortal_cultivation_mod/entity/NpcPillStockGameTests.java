/*
 * Game tests for NPC pill stock. The first brews every formula with 48 seeds and checks that each
 * result is a real pill with valid stats, survives an item save and parse, and that the seeds give
 * varied stats. The second checks that four NPC types each get new pills with rolled stats, that a
 * second ensure changes nothing, and that removed pills do not return after a save and reload. The
 * third forces an existing full-inventory NPC through stocking again and checks that a crafted
 * pill and all other items stay as they were.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcPillStockGameTests {
    @GameTest(template = "fate_test")
    public static void everyNewFormulaHasVariedValidSavedStats(GameTestHelper h) {
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            HashSet<String> variants = new HashSet<>();
            // With 48 seeds per formula, more than 20 distinct raw pill tags are required, so the
            // random extras and jitter must actually change the stored stats.
            for (int seed = 0; seed < 48; seed++) {
                ItemStack pill = NpcPillStock.randomBatch(formula, 3,
                        new Random(seed));
                h.assertTrue(pill.getItem() instanceof AlchemyPillItem && pill.getCount() == 3,
                        "NPC batches are real pills, never failed ash");
                CompoundTag data = PillData.raw(pill);
                // A valid pill needs stability of at least 20, a non-empty element set and at
                // least one effect.
                h.assertTrue(data.getDouble("Stability") >= 20
                                && !data.getCompound("Elements").isEmpty()
                                && !PillData.effects(pill).isEmpty(),
                        "Pills carry valid chemistry stats");
                // The stack is saved with the level's registry access and parsed back; equal item
                // and components show the rolled stats survive serialization.
                ItemStack parsed = ItemStack.parseOptional(h.getLevel().registryAccess(),
                        (CompoundTag) pill.saveOptional(h.getLevel().registryAccess()));
                h.assertTrue(ItemStack.isSameItemSameComponents(pill, parsed),
                        "Item serialization preserves rolled stats");
                variants.add(data.toString());
            }
            h.assertTrue(variants.size() > 20,
                    "Independent NPC batches vary for " + formula.id());
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void npcPillStockSurvivesReloadWithoutRefill(GameTestHelper h) {
        for (EntityType<?> type : List.of(ModEntities.FANREN_NPC.get(),
                ModEntities.LIANQI_CULTIVATOR.get(), ModEntities.ZHUJI_CULTIVATOR.get(),
                ModEntities.JINDAN_CULTIVATOR.get())) {
            PathfinderMob npc = (PathfinderMob) type.create(h.getLevel());
            String archetype = ((CultivationNpc) npc).npcArchetype();
            NpcProfile.ensure(npc, archetype);
            List<ItemStack> inventory = NpcProfile.inventory(npc);
            int newPills = 0;
            for (ItemStack stack : inventory) {
                if (stack.getItem() instanceof AlchemyPillItem pill) {
                    h.assertTrue(!PillData.raw(stack).isEmpty(),
                            "NPC alchemy pills have rolled stats");
                    // Huiling is excluded from new stock, so counting only other formulas shows
                    // the tier's fresh batches were actually added.
                    if (!pill.formula.equals("huiling")) newPills++;
                }
            }
            h.assertTrue(newPills > 0, "Each NPC tier receives new pills");

            CompoundTag profile = NpcProfile.cultivationProfile(npc);
            // The copy keeps a fixed snapshot to compare against after the second ensure, which
            // could otherwise change the same list.
            ListTag before = profile.getList("Inventory", 10).copy();
            NpcProfile.ensure(npc, archetype);
            h.assertTrue(before.equals(profile.getList("Inventory", 10)),
                    "Repeated ensure does not reroll or duplicate stock");

            // Clearing every alchemy pill simulates pills that were used or traded before the NPC
            // was saved.
            for (int i = 0; i < inventory.size(); i++) {
                if (inventory.get(i).getItem() instanceof AlchemyPillItem) {
                    inventory.set(i, ItemStack.EMPTY);
                }
            }
            NpcProfile.writeInventory(npc, profile, inventory);
            CompoundTag saved = new CompoundTag();
            NpcProfile.save(npc, saved);
            PathfinderMob loaded = (PathfinderMob) type.create(h.getLevel());
            // Sharing the UUID gives the reloaded NPC the same random seed, so any refill would
            // recreate the same pills; only the saved version key should stop it.
            loaded.setUUID(npc.getUUID());
            NpcProfile.load(loaded, saved);
            NpcProfile.ensure(loaded, archetype);
            h.assertTrue(NpcProfile.inventory(loaded).stream()
                            .noneMatch(s -> s.getItem() instanceof AlchemyPillItem),
                    "Used or traded pills do not respawn after loading");

            npc.discard();
            loaded.discard();
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void existingNpcUpdatePreservesCraftedPillsAndFullInventory(GameTestHelper h) {
        LianqiCultivatorEntity npc = (LianqiCultivatorEntity) ModEntities
                .LIANQI_CULTIVATOR.get().create(h.getLevel());
        NpcProfile.ensure(npc, npc.npcArchetype());
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        ArrayList<ItemStack> inventory = new ArrayList<>(NpcProfile.inventory(npc));
        // Filling every slot with 64 diamonds leaves no empty slot, so ensure has nowhere to place
        // new batches.
        for (int i = 0; i < inventory.size(); i++) inventory.set(i, new ItemStack(Items.DIAMOND, 64));
        ItemStack crafted = NpcPillStock.randomBatch(
                AlchemyChemistry.formula("huichun"), 5, new Random(73));
        inventory.set(0, crafted.copy());
        NpcProfile.writeInventory(npc, profile, inventory);
        // Removing the version key makes ensure run again, as for an NPC saved before stock
        // existed.
        profile.remove(NpcPillStock.VERSION);

        NpcProfile.ensure(npc, npc.npcArchetype());
        List<ItemStack> after = NpcProfile.inventory(npc);
        // The crafted huichun pill already holds pill data, so randomizeUncrafted must skip it and
        // leave both components and the count of 5 unchanged.
        h.assertTrue(ItemStack.isSameItemSameComponents(after.getFirst(), crafted)
                        && after.getFirst().getCount() == 5,
                "Existing crafted pill stats and quantity remain intact");
        for (int i = 1; i < after.size(); i++) {
            h.assertTrue(after.get(i).is(Items.DIAMOND) && after.get(i).getCount() == 64,
                    "Full inventory never loses existing items to new stock");
        }
        npc.discard();
        h.succeed();
    }
}
