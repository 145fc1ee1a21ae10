/*
 * Game tests for the pill-alchemy feature: herb mixtures brewed by AlchemyChemistry, pill stacks
 * built by PillData, effects AlchemyEffects applies to a player, the jade bottle and its menu, and
 * the forge path from formula slips to pills. Many tests start from two helpers: player gives a
 * fake player a fixed stage and 500 Qi, and batch brews a formula's exact recipe into a stack.
 * Timed effects advance only through explicit tickPlayer loops, so the loop lengths fix the
 * asserted totals. Several tests clear the player's NextCultivationPill persistent key between
 * consumptions, because the bottle test shows a second use is blocked while it is set.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredItem;

@GameTestHolder("immortal_cultivation_alchemy")
@PrefixGameTestTemplate(value = false)
public final class AlchemyGameTests {
    /**
     * Builds a fake server player standing at the centre of relative block 1,1,1 of the test
     * structure. A random UUID keeps players distinct when one test creates two. The attachment is
     * reset to a known state: stage 筑基前期, 500 Qi, zero thoughts and zero cultivation progress.
     * That fixed start is what gives results such as the spell test's 500 minus 90 equals 410.
     * Data is synced right after it is set.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "alchemy-test"));
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        p.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        ModAttachments.setData(p, ModAttachments.getData(p)
                .withCultivationLevel("筑基前期")
                .withQi(500)
                .withThoughts(0)
                .withCultivationProgress(0L));
        ServerEvents.syncPlayerData(p);
        return p;
    }

    /**
     * Brews a formula from exactly its required herb counts, with no additives, and wraps the
     * batch as a pill stack. baseRecipesRetainExactEffects expects such a batch to hold five
     * pills, or six for juling.
     */
    private static ItemStack batch(String id) {
        AlchemyChemistry.Formula f = AlchemyChemistry.formula(id);
        return PillData.create(AlchemyChemistry.brew(f, f.required()));
    }

    /**
     * Checks that additives can only strengthen or lengthen effects a formula already has. Each
     * case starts from a fresh copy of the required map, so earlier additions never carry over.
     * merge adds one herb on top of the recipe's own count, while put sets the herb's count to
     * exactly one.
     */
    @GameTest(template = "fate_test")
    public static void extraHerbsCannotIntroduceNewPillAbilities(GameTestHelper h) {
        AlchemyChemistry.Formula healing = AlchemyChemistry.formula("huichun");
        HashMap<String, Integer> herbs = new HashMap<>(healing.required());
        // Adds one to the existing ninglu_zhi count. The asserts below expect HEALTH to rise above
        // the formula's base amount while QI and DEFENSE stay absent from the batch.
        herbs.merge("ninglu_zhi", 1, Integer::sum);
        AlchemyChemistry.Batch boosted = AlchemyChemistry.brew(healing, herbs);
        h.assertTrue(!boosted.failed()
                        && boosted.effects().get(AlchemyChemistry.Effect.HEALTH).amount()
                        > healing.effects().get(AlchemyChemistry.Effect.HEALTH).amount(),
                "Mixed healing/Qi herb strengthens healing");
        h.assertTrue(!boosted.effects().containsKey(AlchemyChemistry.Effect.QI)
                        && !boosted.effects().containsKey(AlchemyChemistry.Effect.DEFENSE),
                "Unrelated medicinal effects are ignored rather than introduced");

        herbs = new HashMap<>(healing.required());
        herbs.put("lingquan_leaf", 1);
        AlchemyChemistry.Batch failed = AlchemyChemistry.brew(healing, herbs);
        // A failed batch turns into ash through PillData.create, so one incompatible herb costs
        // the whole batch, not only its own effect.
        h.assertTrue(failed.failed()
                        && PillData.create(failed).is(ModItems.ASHES.get()),
                "Qi-only herb in healing pill destroys the whole batch");
        herbs = new HashMap<>(healing.required());
        herbs.put("ningling_flower", 1);
        h.assertTrue(AlchemyChemistry.brew(healing, herbs).failed(),
                "Qi multiplier cannot modify a pill without Qi recovery");

        herbs = new HashMap<>(healing.required());
        herbs.put("catalyst_blossom", 1);
        // catalyst_blossom must push HEALTH's tick count beyond the base 120 ticks. It must not
        // appear as a separate DURATION entry.
        AlchemyChemistry.Batch longer = AlchemyChemistry.brew(healing, herbs);
        h.assertTrue(!longer.failed()
                        && longer.effects().get(AlchemyChemistry.Effect.HEALTH).ticks() > 120
                        && !longer.effects().containsKey(AlchemyChemistry.Effect.DURATION),
                "Duration herb modifies existing healing instead of creating a separate ability");

        // The same rule applies to the Qi-only huiling formula. One extra qingling_grass must
        // leave the batch unfailed and without a CULTIVATION effect.
        AlchemyChemistry.Formula qi = AlchemyChemistry.formula("huiling");
        herbs = new HashMap<>(qi.required());
        herbs.merge("qingling_grass", 1, Integer::sum);
        h.assertTrue(!AlchemyChemistry.brew(qi, herbs).failed()
                        && !AlchemyChemistry.brew(qi, herbs).effects()
                        .containsKey(AlchemyChemistry.Effect.CULTIVATION),
                "Mixed Qi/cultivation herb cannot introduce cultivation to Qi-only pill");

        // Repeats the lingquan_leaf case through the forge. Each required item is added as a
        // one-item stack, then the incompatible leaf, then 64 high spirit stones, which the
        // forge-slip test shows are needed before the materials are accepted. The expected output
        // is five ash, the whole batch yield, rather than a reduced number of pills.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(new ItemStack(
                AlchemyContent.FORMULAS.get("huichun").get()));
        ArrayList<ItemStack> inputs = new ArrayList<>();
        recipe.required().forEach((item, count) -> {
            for (int i = 0; i < count; i++) inputs.add(new ItemStack(item));
        });
        inputs.add(new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                        "lingquan_leaf"))));
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item
                .ModItems.HIGH_SPIRIT_STONE.get(), 64));
        // Every createMold call in this class passes the same 1200.0 and "normal_fire" arguments,
        // so forge outputs can be compared across tests.
        ItemStack output = ForgingSystem.createMold(
                recipe, inputs, 1200.0, "normal_fire");
        h.assertTrue(output.is(ModItems.ASHES.get()) && output.getCount() == 5,
                "Real forge path returns full ash yield for incompatible additives");
        h.succeed();
    }

    /**
     * Verifies that percentage doses scale by the player's actual maximums, and that sub-unit
     * gains add up across ticks instead of being dropped on each tick.
     */
    @GameTest(template = "fate_test")
    public static void percentageRecoveryUsesActualMaximumsAndCarriesFractions(
            GameTestHelper h) {
        FakePlayer p = player(h);
        p.setHealth(4f);
        float maximum = p.getMaxHealth();
        // Hand-built batch: HEALTH Dose(1, 120) is one percent over 120 ticks. Starting from 4 HP,
        // the test expects exactly 4 + maximum * 0.01 after 120 ticks. With a maximum of 20, for
        // instance, that is 4.2, about 0.0017 HP per tick, so it is only reached if each tick's
        // fraction is kept.
        ItemStack custom = PillData.create(new AlchemyChemistry.Batch("huichun", 1,
                Map.of(), Map.of(AlchemyChemistry.Effect.HEALTH,
                new AlchemyChemistry.Dose(1, 120)), 100, 0, "superior", false));
        AlchemyEffects.consume(p, custom);
        for (int i = 0; i < 120; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(Math.abs(p.getHealth() - (4 + maximum * .01)) < .001,
                "One percent restores a fraction of actual cultivation HP: "
                        + p.getHealth() + ", maximum=" + maximum);

        // Clears the pill marker and zeroes Qi and thoughts, so the next dose is measured from
        // nothing.
        p.getPersistentData().remove("NextCultivationPill");
        ModAttachments.setData(p, ModAttachments.getData(p).withQi(0).withThoughts(0));
        custom = PillData.create(new AlchemyChemistry.Batch("qingling", 1, Map.of(),
                Map.of(AlchemyChemistry.Effect.QI, new AlchemyChemistry.Dose(1, 200),
                        AlchemyChemistry.Effect.SENSE,
                        new AlchemyChemistry.Dose(1, 200)),
                100, 0, "superior", false));
        AlchemyEffects.consume(p, custom);
        for (int i = 0; i < 200; i++) AlchemyEffects.tickPlayer(p);
        // maxQi is the stage's maxQi plus the player's maxQiBonus. After 200 ticks the test
        // expects one percent of it by integer division, and likewise one percent of maxThoughts.
        // If maxQi were 1000, 10 Qi would arrive at 0.05 per tick, a total only an accumulating
        // remainder can reach.
        int maxQi = CultivationLevels.getLevelDef(
                ModAttachments.getData(p).cultivationLevel()).maxQi()
                + ModAttachments.getData(p).maxQiBonus();
        h.assertTrue(ModAttachments.getData(p).qi() == maxQi / 100
                        && ModAttachments.getData(p).thoughts()
                        == ModAttachments.getData(p).maxThoughts() / 100,
                "Small percentage recovery accumulates across ticks instead of losing each fraction");
        p.discard();
        h.succeed();
    }

    /**
     * Builds a pill stack by hand in the older layout: CUSTOM_DATA holding
     * CultivationPill.Effects.HEALTH with Amount 12 and Ticks 120, and no DoseVersion key.
     * PillData.effects is expected to read the 12 as 6, and the tooltip line to show "6%".
     */
    @GameTest(template = "fate_test")
    public static void savedFixedDosesMigrateToPercentageTooltips(GameTestHelper h) {
        ItemStack stack = new ItemStack(AlchemyContent.pill("huichun"));
        CompoundTag dose = new CompoundTag();
        dose.putDouble("Amount", 12);
        dose.putInt("Ticks", 120);
        CompoundTag effects = new CompoundTag();
        effects.put("HEALTH", dose);
        CompoundTag data = new CompoundTag();
        data.put("Effects", effects);
        CompoundTag root = new CompoundTag();
        root.put("CultivationPill", data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));

        h.assertTrue(PillData.effects(stack)
                        .get(AlchemyChemistry.Effect.HEALTH).amount() == 6,
                "Old twelve-HP batch migrates through percentage conversion to current six-percent recovery");
        h.assertTrue(PillData.effectLine(AlchemyChemistry.Effect.HEALTH,
                        PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH)).getString()
                        .contains("6%"),
                "Tooltip uses actual percentage unit");
        // A utility effect such as mingmu's NIGHT_VISION must keep amount 100 rather than being
        // rescaled like the recovery doses.
        h.assertTrue(AlchemyChemistry.formula("mingmu").effects()
                        .get(AlchemyChemistry.Effect.NIGHT_VISION).amount() == 100,
                "Existing guaranteed utility effect stays a hundred-percent activation");
        h.succeed();
    }

    /**
     * Saves a stack whose CultivationPill data carries DoseVersion 2 and a QI dose of 62.5 over
     * 300 ticks, then reloads it through ItemStack.save and parseOptional. Reading it must give
     * 6.25 over 300 ticks, so the added potency and the longer duration both survive conversion.
     */
    @GameTest(template = "fate_test")
    public static void savedPillBalancePreservesBonusesAndSurvivesReload(GameTestHelper h) {
        ItemStack stack = batch("huiling");
        // copyTag gives a detached compound. The edits below go into that copy and are written
        // back with CustomData.of. root is then kept as the reference for the unchanged-data
        // check.
        CompoundTag root = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        CompoundTag data = root.getCompound("CultivationPill");
        data.putInt("DoseVersion", 2);
        CompoundTag dose = data.getCompound("Effects").getCompound("QI");
        dose.putDouble("Amount", 62.5);
        dose.putInt("Ticks", 300);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        Tag saved = stack.save(h.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(h.getLevel().registryAccess(),
                (CompoundTag) saved);
        // Three reads in a row guard against conversion being applied again on each read. The
        // amount must stay 6.25, and the stored custom data must still equal root exactly, so
        // reads never write converted values back.
        for (int i = 0; i < 3; i++) {
            AlchemyChemistry.Dose current = PillData.effects(restored)
                    .get(AlchemyChemistry.Effect.QI);
            h.assertTrue(current.amount() == 6.25 && current.ticks() == 300,
                    "Saved potency bonus and extended duration survive balance migration");
            h.assertTrue(restored.get(DataComponents.CUSTOM_DATA)
                            .copyTag().equals(root),
                    "Repeated tooltip reads never compound migration or mutate saved metadata");
        }

        FakePlayer p = player(h);
        ModAttachments.setData(p, ModAttachments.getData(p).withQi(0));
        AlchemyEffects.consume(p, restored);
        for (int i = 0; i < 300; i++) AlchemyEffects.tickPlayer(p);
        // Consuming the reloaded pill for its full 300 ticks must grant floor(maxQi * 0.0625), the
        // 6.25 percent read back. With maxQi 1000 that would be 62.
        h.assertTrue(ModAttachments.getData(p).qi() == (int) Math.floor(
                (CultivationLevels.getLevelDef(
                        ModAttachments.getData(p).cultivationLevel()).maxQi()
                        + ModAttachments.getData(p).maxQiBonus()) * .0625),
                "Saved pill consumption uses rebalanced recovery");
        // A fresh huiling batch reads as 5 and pozhang's NEXT_MELEE stays at 25, so newly brewed
        // data is not converted a second time.
        h.assertTrue(PillData.effects(batch("huiling"))
                        .get(AlchemyChemistry.Effect.QI).amount() == 5,
                "New batches are not migrated again");
        h.assertTrue(PillData.effects(batch("pozhang"))
                        .get(AlchemyChemistry.Effect.NEXT_MELEE).amount() == 25,
                "Unchanged pills retain their power");
        p.discard();
        h.succeed();
    }

    /**
     * Brews every formula from its exact recipe and compares the result with the formula's
     * declared effects. Yield must be 6 for juling and 5 for every other formula.
     */
    @GameTest(template = "fate_test")
    public static void baseRecipesRetainExactEffects(GameTestHelper h) {
        for (AlchemyChemistry.Formula f : AlchemyChemistry.FORMULAS) {
            AlchemyChemistry.Batch b = AlchemyChemistry.brew(f, f.required());
            h.assertTrue(!b.failed(), f.id() + " base recipe must succeed");
            h.assertTrue(b.effects().equals(f.effects()),
                    f.id() + " exact base effects: " + b.effects());
            h.assertTrue(b.count() == (f.id().equals("juling") ? 6 : 5),
                    "Batch yield");
        }
        HashMap<String, Integer> herbs = new HashMap<>(
                AlchemyChemistry.formula("huiling").required());
        herbs.put("ningling_flower", 1);
        // One ningling_flower applies a 25 percent multiplier: 5 percent Qi times 1.25 gives 6.25.
        h.assertTrue(AlchemyChemistry.brew(AlchemyChemistry.formula("huiling"), herbs)
                        .effects().get(AlchemyChemistry.Effect.QI).amount() == 6.25,
                "25 percent multiplier strengthens 5 percent Qi recovery to 6.25 percent");
        // matches rejects a recipe that is short of its herbs (only two qingling_grass). It also
        // rejects an over-limit count (64 qingling_grass with one ninglu_zhi).
        h.assertTrue(!AlchemyChemistry.matches(AlchemyChemistry.formula("qingling"),
                Map.of("qingling_grass", 2)), "Missing ingredients rejected");
        h.assertTrue(!AlchemyChemistry.matches(AlchemyChemistry.formula("qingling"),
                Map.of("qingling_grass", 64, "ninglu_zhi", 1)),
                "Over-limit inputs rejected");
        h.succeed();
    }

    /**
     * Builds a test formula from chiyan's herbs but with six effects of its own, then floods it
     * with 8 chiyan_flower and 8 xuanbing_lotus. put sets those counts to 8 rather than adding to
     * them, so the totals do not depend on the recipe's own amounts. The opposed herbs must turn
     * the batch into five ash. A single ninglu_zhi on the plain recipe must not fail it.
     */
    @GameTest(template = "fate_test")
    public static void conflictsDestroyEntireBatchAndHarmonyRescuesIt(GameTestHelper h) {
        AlchemyChemistry.Formula original = AlchemyChemistry.formula("chiyan");
        AlchemyChemistry.Formula f = new AlchemyChemistry.Formula("chemistry_test",
                original.required(),
                Map.of(AlchemyChemistry.Effect.FIRE_DAMAGE,
                                new AlchemyChemistry.Dose(15, 1200),
                        AlchemyChemistry.Effect.COLD_RESIST,
                                new AlchemyChemistry.Dose(20, 1200),
                        AlchemyChemistry.Effect.FIRE_RESIST,
                                new AlchemyChemistry.Dose(25, 1200),
                        AlchemyChemistry.Effect.CLEAR_MIND,
                                new AlchemyChemistry.Dose(100, 0),
                        AlchemyChemistry.Effect.QI,
                                new AlchemyChemistry.Dose(10, 200),
                        AlchemyChemistry.Effect.HEALTH,
                                new AlchemyChemistry.Dose(20, 200)),
                5, 5, 0);
        HashMap<String, Integer> herbs = new HashMap<>(f.required());
        herbs.put("chiyan_flower", 8);
        herbs.put("xuanbing_lotus", 8);
        AlchemyChemistry.Batch failed = AlchemyChemistry.brew(f, herbs);
        h.assertTrue(failed.failed(), "Strong water/fire conflict fails");
        ItemStack ash = PillData.create(failed);
        h.assertTrue(ash.is(ModItems.ASHES.get()) && ash.getCount() == 5,
                "Whole batch becomes five ash");
        // herbs still holds the failing mixture, so the 3 harmonizing_herb are measured against
        // exactly the batch that just failed. The rescued batch must also report a lower conflict
        // score.
        herbs.put("harmonizing_herb", 3);
        AlchemyChemistry.Batch stable = AlchemyChemistry.brew(f, herbs);
        h.assertTrue(!stable.failed() && stable.conflict() < failed.conflict(),
                "Harmony rescues conflict");
        HashMap<String, Integer> mild = new HashMap<>(f.required());
        mild.put("ninglu_zhi", 1);
        h.assertTrue(!AlchemyChemistry.brew(f, mild).failed(),
                "Small opposing addition does not automatically fail");
        h.succeed();
    }

    /**
     * Two batches brewed from the same recipe must carry equal components and therefore stack. A
     * save and reload must keep both the components and the count of 5.
     */
    @GameTest(template = "fate_test")
    public static void batchDataStacksAndSurvivesSaving(GameTestHelper h) {
        ItemStack a = batch("qingling");
        ItemStack b = batch("qingling");
        h.assertTrue(ItemStack.isSameItemSameComponents(a, b), "Identical batches stack");
        RegistryAccess reg = h.getLevel().registryAccess();
        ItemStack restored = ItemStack.parseOptional(reg, (CompoundTag) a.save(reg));
        h.assertTrue(ItemStack.isSameItemSameComponents(a, restored)
                && restored.getCount() == 5, "Pill data survives save/load");
        HashMap<String, Integer> herbs = new HashMap<>(AlchemyChemistry.formula("qingling").required());
        herbs.put("ningling_flower", 1);
        // One ningling_flower changes the stats but not the item. The improved pills must share
        // the item type while refusing to stack with plain ones.
        ItemStack improved = PillData.create(AlchemyChemistry.brew(
                AlchemyChemistry.formula("qingling"), herbs));
        h.assertTrue(a.getItem() == improved.getItem()
                        && !ItemStack.isSameItemSameComponents(a, improved),
                "Modified stats use same item but separate stack");
        // Three retired registry ids must resolve to the huiling pill item itself.
        for (String id : List.of("low_qi_recovery_pill", "middle_qi_recovery_pill",
                "high_qi_recovery_pill")) {
            h.assertTrue(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                            "immortal_cultivation_mod", id)) == AlchemyContent.pill("huiling"),
                    "Legacy item alias");
        }
        h.succeed();
    }

    /**
     * Two 16-pill stacks fill the bottle's capacity of 32. A third stack of 8 must be left
     * untouched, and the assert checks this through the very same remainder object placed in slot
     * 11.
     */
    @GameTest(template = "fate_test")
    public static void bottleCapacityMatchingAndSaveLoad(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        p.getInventory().setItem(0, bottle);
        // The last constructor argument, 0, is the inventory slot where the bottle was just
        // placed. Later checks read contents from that same bottle object to see the menu's
        // changes.
        JadeBottleMenu m = new JadeBottleMenu(1, p.getInventory(), 0);
        ItemStack pills = batch("qingling");
        p.getInventory().setItem(9, pills.copyWithCount(16));
        p.getInventory().setItem(10, pills.copyWithCount(16));
        ItemStack remainder = pills.copyWithCount(8);
        p.getInventory().setItem(11, remainder);
        // As these tests use the menu, slot 0 shows the bottle's contents, and indices 1 to 3 move
        // the stacks placed in inventory slots 9 to 11.
        m.quickMoveStack(p, 1); m.quickMoveStack(p, 2); m.quickMoveStack(p, 3);
        h.assertTrue(JadeBottleItem.contents(bottle).getCount() == 32
                        && remainder.getCount() == 8,
                "Legal 16-pill stacks fill 32 capacity without losing overflow");
        // mayPlace must reject both a different pill type and the same pill with different stats.
        h.assertTrue(!m.getSlot(0).mayPlace(batch("huichun")), "Different pill rejected");
        HashMap<String, Integer> herbs = new HashMap<>(AlchemyChemistry.formula("qingling").required());
        herbs.put("ningling_flower", 1);
        h.assertTrue(!m.getSlot(0).mayPlace(PillData.create(AlchemyChemistry.brew(
                AlchemyChemistry.formula("qingling"), herbs))), "Different stats rejected");
        // A SWAP click with button 0 targets hotbar index 0, where the bottle itself sits. The
        // bottle object must stay in that slot.
        m.clicked(0, 0, ClickType.SWAP, p);
        h.assertTrue(p.getInventory().getItem(0) == bottle,
                "Held bottle cannot swap into itself");

        // The bottle is saved, reloaded, placed back in slot 0 and opened in a new menu, which
        // must show all 32 pills. A QUICK_MOVE then empties it. The inventory total must be 40,
        // the 32 extracted plus the 8 still in slot 11, with no stack above its maximum size.
        RegistryAccess reg = h.getLevel().registryAccess();
        ItemStack saved = ItemStack.parseOptional(reg, (CompoundTag) bottle.save(reg));
        h.assertTrue(JadeBottleItem.contents(saved).getCount() == 32, "Bottle contents persist");
        p.getInventory().setItem(0, saved);
        m = new JadeBottleMenu(2, p.getInventory(), 0);
        h.assertTrue(JadeBottleItem.contents(saved).getCount() == 32
                        && m.getSlot(0).getItem().getCount() == 32,
                "Opening saved full bottle preserves all 32 pills");
        m.clicked(0, 0, ClickType.QUICK_MOVE, p);
        h.assertTrue(JadeBottleItem.contents(saved).isEmpty(),
                "Extracting saved bottle empties its contents");
        h.assertTrue(p.getInventory().items.stream()
                        .filter(s -> s.is(AlchemyContent.pill("qingling")))
                        .mapToInt(ItemStack::getCount).sum() == 40,
                "No pill duplication or loss");
        h.assertTrue(p.getInventory().items.stream().allMatch(s -> s.isEmpty()
                        || s.getCount() <= s.getMaxStackSize()),
                "Shift extraction creates only legal inventory stacks");
        p.discard();
        h.succeed();
    }

    /**
     * Starts with a bottle holding 32 pills, twice the loose pill stack of 16 that these tests
     * rely on.
     */
    @GameTest(template = "fate_test")
    public static void bottlePickupAndHotbarRespectLoosePillStackLimit(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        JadeBottleItem.store(bottle, batch("qingling").copyWithCount(32));
        p.getInventory().setItem(0, bottle);
        JadeBottleMenu m = new JadeBottleMenu(1, p.getInventory(), 0);

        // A pickup click must carry only 16 on the cursor. A second pickup puts them back,
        // restoring 32.
        m.clicked(0, 0, ClickType.PICKUP, p);
        h.assertTrue(m.getCarried().getCount() == 16
                        && JadeBottleItem.contents(bottle).getCount() == 16,
                "Normal pickup takes 16 and leaves 16 bottled");
        m.clicked(0, 0, ClickType.PICKUP, p);
        h.assertTrue(m.getCarried().isEmpty()
                        && JadeBottleItem.contents(bottle).getCount() == 32,
                "Returning cursor pills restores full bottle without loss");

        // SWAP with button 1 sends 16 pills to the empty hotbar slot 1. Menu index 29 is that
        // hotbar slot (slot 0, then 27 main slots, with hotbar 0 at 28), and quick-moving it
        // refills the bottle to 32.
        m.clicked(0, 1, ClickType.SWAP, p);
        h.assertTrue(p.getInventory().getItem(1).getCount() == 16
                        && JadeBottleItem.contents(bottle).getCount() == 16,
                "Empty hotbar receives 16 and leaves 16 bottled");
        m.quickMoveStack(p, 29);
        h.assertTrue(JadeBottleItem.contents(bottle).getCount() == 32
                        && p.getInventory().getItem(1).isEmpty(),
                "Hotbar pills can refill bottle");
        // With hotbar slot 1 holding 16 and the bottle full, the swap must leave both sides
        // unchanged. The extraction afterwards must total 48: 32 from the bottle plus the 16
        // already in the hotbar.
        p.getInventory().setItem(1, batch("qingling").copyWithCount(16));
        m.clicked(0, 1, ClickType.SWAP, p);
        h.assertTrue(JadeBottleItem.contents(bottle).getCount() == 32
                        && p.getInventory().getItem(1).getCount() == 16,
                "Full bottle cannot swap an oversized stack into occupied hotbar");
        m.clicked(0, 0, ClickType.QUICK_MOVE, p);
        h.assertTrue(p.getInventory().items.stream()
                        .filter(s -> s.is(AlchemyContent.pill("qingling")))
                        .mapToInt(ItemStack::getCount).sum() == 48,
                "Blocked swap and later extraction conserve every pill");
        h.assertTrue(p.getInventory().items.stream().allMatch(s -> s.isEmpty()
                        || s.getCount() <= s.getMaxStackSize()),
                "All extracted pills remain within normal stack limit");
        p.discard();
        h.succeed();
    }

    /**
     * A THROW click with button 1 on the bottle slot must drop only 16 of the 32 pills. Drops are
     * found among item entities within 4 blocks of the player's box, and are discarded so they do
     * not outlive the test.
     */
    @GameTest(template = "fate_test")
    public static void bottleThrowRespectsLoosePillStackLimit(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        JadeBottleItem.store(bottle, batch("qingling").copyWithCount(32));
        p.getInventory().setItem(0, bottle);
        JadeBottleMenu m = new JadeBottleMenu(1, p.getInventory(), 0);
        m.clicked(0, 1, ClickType.THROW, p);
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(
                ItemEntity.class, p.getBoundingBox().inflate(4),
                e -> e.getItem().is(AlchemyContent.pill("qingling")));
        h.assertTrue(JadeBottleItem.contents(bottle).getCount() == 16
                        && drops.stream().mapToInt(e -> e.getItem().getCount()).sum() == 16,
                "Throwing full bottle drops 16 and retains 16");
        h.assertTrue(drops.stream().allMatch(e -> e.getItem().getCount()
                        <= e.getItem().getMaxStackSize()),
                "World drops obey pill stack limit");
        drops.forEach(Entity::discard);
        p.discard();
        h.succeed();
    }

    /**
     * Using a bottle of 24 pills must eat one and keep the bottle at count 1. An immediate second
     * use must change nothing because of the cooldown. Once the NextCultivationPill key is
     * cleared, a bottle holding one pill must end empty but still present.
     */
    @GameTest(template = "fate_test")
    public static void bottleUseConsumesOnlyOneAndRetainsBottle(GameTestHelper h) {
        FakePlayer p = player(h);
        ItemStack bottle = new ItemStack(AlchemyContent.BOTTLE.get());
        ItemStack pills = batch("qingling");
        pills.setCount(24);
        JadeBottleItem.store(bottle, pills);
        p.setItemInHand(InteractionHand.MAIN_HAND, bottle);
        bottle.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND);
        h.assertTrue(bottle.getCount() == 1
                        && JadeBottleItem.contents(bottle).getCount() == 23,
                "24 becomes 23 without consuming bottle");
        bottle.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND);
        h.assertTrue(JadeBottleItem.contents(bottle).getCount() == 23,
                "Cooldown prevents duplicate use");
        p.getPersistentData().remove("NextCultivationPill");
        pills.setCount(1);
        JadeBottleItem.store(bottle, pills);
        bottle.getItem().use(h.getLevel(), p, InteractionHand.MAIN_HAND);
        h.assertTrue(JadeBottleItem.contents(bottle).isEmpty() && bottle.getCount() == 1,
                "Last pill leaves empty bottle");
        p.discard();
        h.succeed();
    }

    /**
     * qingling taken with Qi at zero raises cultivation progress at once by (long)(need * 0.001).
     * Qi then reaches floor(maxQi * 0.015) after 100 ticks and floor(maxQi * 0.03) after 200. With
     * maxQi 1000 that is 15, then 30.
     */
    @GameTest(template = "fate_test")
    public static void timedRecoveryAndBuffExpiry(GameTestHelper h) {
        FakePlayer p = player(h);
        ModAttachments.setData(p, ModAttachments.getData(p).withQi(0));
        h.assertTrue(AlchemyEffects.consume(p, batch("qingling")), "Consume Qingling");
        long need = CultivationLevels.getTotalQiNeeded(
                ModAttachments.getData(p).cultivationLevel());
        int maxQi = CultivationLevels.getLevelDef(
                ModAttachments.getData(p).cultivationLevel()).maxQi()
                + ModAttachments.getData(p).maxQiBonus();
        h.assertTrue(ModAttachments.getData(p).cultivationProgress()
                        == (long) (need * .001),
                "Instant cultivation is 0.1 percent of stage requirement");
        for (int i = 0; i < 100; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(ModAttachments.getData(p).qi() == (int) Math.floor(maxQi * .015),
                "1.5 percent of max Qi at halfway");
        for (int i = 0; i < 100; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(ModAttachments.getData(p).qi() == (int) Math.floor(maxQi * .03),
                "Three percent of max Qi over ten seconds");
        p.getPersistentData().remove("NextCultivationPill");

        // yangshen must restore 5 percent of maxThoughts over 200 ticks, truncated by the int
        // cast.
        AlchemyEffects.consume(p, batch("yangshen"));
        for (int i = 0; i < 200; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(ModAttachments.getData(p).thoughts()
                        == (int) (ModAttachments.getData(p).maxThoughts() * .05),
                "Five percent of mental capacity restored");
        p.getPersistentData().remove("NextCultivationPill");

        // Health starts at 4 so huichun's 6 percent has room to apply. The expected value is
        // capped at the maximum, with a tolerance of 0.002.
        p.setHealth(4f);
        float maxHp = p.getMaxHealth();
        AlchemyEffects.consume(p, batch("huichun"));
        for (int i = 0; i < 120; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(Math.abs(p.getHealth()
                        - Math.min(p.getMaxHealth(), 4 + maxHp * .06)) < .002,
                "Six percent of maximum HP over six seconds: " + p.getHealth());
        p.getPersistentData().remove("NextCultivationPill");

        // juling turns a gain of 100 into 110 while it is active. After 2400 ticks cultivationGain
        // must return 100 again.
        AlchemyEffects.consume(p, batch("juling"));
        h.assertTrue(AlchemyEffects.cultivationGain(p, 100) == 110,
                "Ten-percent cultivation bonus active");
        for (int i = 0; i < 2400; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(AlchemyEffects.cultivationGain(p, 100) == 100,
                "Cultivation bonus expires");
        p.discard();
        h.succeed();
    }

    /**
     * For every formula, the slip must be a ForgingYujianItem whose recipe gives pills directly
     * and needs at most 10 ingredient slots. Herbs alone must fail hasRequiredMaterials, and
     * adding 64 high spirit stones must pass it. createMold must yield formula.yield() pills whose
     * effects equal a plain brew, plus a forging compound containing average_temp.
     */
    @GameTest(template = "fate_test")
    public static void formulasUseForgeSlipsAndKeepPillChemistry(GameTestHelper h) {
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            ItemStack slip = new ItemStack(AlchemyContent.FORMULAS.get(formula.id()).get());
            h.assertTrue(slip.getItem() instanceof ForgingYujianItem,
                    "Formula is a real forge slip");
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(slip);
            h.assertTrue(recipe != null && recipe.directOutput()
                            && recipe.ingredientSlotCount() <= 10,
                    "Recipe fits old crude iron ding");
            ArrayList<ItemStack> inputs = new ArrayList<>();
            recipe.required().forEach((item, count) -> {
                for (int i = 0; i < count; i++) inputs.add(new ItemStack(item));
            });
            h.assertTrue(!ForgingSystem.hasRequiredMaterials(recipe, inputs),
                    "Old spirit-stone requirement applies");
            inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item
                    .ModItems.HIGH_SPIRIT_STONE.get(), 64));
            h.assertTrue(ForgingSystem.hasRequiredMaterials(recipe, inputs),
                    "Base herbs and spirit stones accepted");
            ItemStack output = ForgingSystem.createMold(recipe, inputs,
                    1200.0, "normal_fire");
            h.assertTrue(output.is(AlchemyContent.pill(formula.id()))
                            && output.getCount() == formula.yield(),
                    "Forge produces correct pill batch");
            h.assertTrue(PillData.effects(output)
                            .equals(AlchemyChemistry.brew(formula, formula.required()).effects()),
                    "Forge retains medicinal effects");
            h.assertTrue(HigherWeaponItem.data(output)
                            .getCompound("immortal_cultivation_mod.forging").contains("average_temp"),
                    "Old forge quality and temperature metadata retained");
        }

        // AlchemyMenu button 0 must return false, so that menu cannot produce pills outside the
        // forge. The bottle slip's recipe must output the bottle item.
        FakePlayer p = player(h);
        AlchemyMenu menu = new AlchemyMenu(1, p.getInventory(), p.blockPosition(), "qingling");
        h.assertTrue(!menu.clickMenuButton(p, 0),
                "Old instant furnace menu cannot bypass forging");
        ForgingSystem.ForgingRecipe bottle = ForgingSystem.recipe(
                new ItemStack(AlchemyContent.BOTTLE_SLIP.get()));
        h.assertTrue(bottle != null && ForgingSystem.resultItem(bottle) == AlchemyContent.BOTTLE.get(),
                "Bottle uses old forging system too");
        p.discard();
        h.succeed();
    }

    /**
     * mingmu and bishui each apply their vanilla effect for 3600 ticks, three minutes at 20 ticks
     * per second. Slowness and Weakness are added before dingshen, which must remove both.
     * Weakness added afterwards must not take hold.
     */
    @GameTest(template = "fate_test")
    public static void newProtectionAndPotionEffects(GameTestHelper h) {
        FakePlayer p = player(h);
        h.assertTrue(AlchemyEffects.consume(p, batch("mingmu"))
                        && p.getEffect(MobEffects.NIGHT_VISION).getDuration() == 3600,
                "Night Vision lasts three minutes");
        p.getPersistentData().remove("NextCultivationPill");
        h.assertTrue(AlchemyEffects.consume(p, batch("bishui"))
                        && p.getEffect(MobEffects.WATER_BREATHING).getDuration() == 3600,
                "Water Breathing lasts three minutes");

        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        p.getPersistentData().remove("NextCultivationPill");
        AlchemyEffects.consume(p, batch("dingshen"));
        h.assertTrue(!p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && !p.hasEffect(MobEffects.WEAKNESS), "Steady Mind removes both debuffs");
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
        h.assertTrue(!p.hasEffect(MobEffects.WEAKNESS), "Steady Mind prevents weakness");
        p.getPersistentData().remove("NextCultivationPill");
        // bixie is taken first, then Wither is added; the effect must not appear on the player.
        AlchemyEffects.consume(p, batch("bixie"));
        p.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
        h.assertTrue(!p.hasEffect(MobEffects.WITHER), "Wither Ward prevents wither");

        // A fresh player takes tiegu so that effects from earlier pills cannot touch the result.
        // Amplifiers count from zero, so 2 is Resistance III and 1 is Slowness II, and 900 ticks
        // is 45 seconds.
        FakePlayer bone = player(h);
        AlchemyEffects.consume(bone, batch("tiegu"));
        h.assertTrue(bone.getEffect(MobEffects.DAMAGE_RESISTANCE).getDuration() == 900
                        && bone.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration() == 900
                        && bone.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() == 2
                        && bone.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() == 1,
                "Iron Bone grants Resistance III and Slowness II for 45 seconds");
        p.discard(); bone.discard();
        h.succeed();
    }

    /**
     * xumai arms an emergency heal that fires only when health is strictly below 20 percent: 30
     * percent and exactly 20 percent leave it idle, 19 percent starts it. The triggering tick
     * counts as the first, so the loop from 1 runs the other 899 of 900 ticks. Total healing must
     * be 20 percent of maximum, after which the effect must end. A later drop to 10 percent must
     * not trigger it again.
     */
    @GameTest(template = "fate_test")
    public static void emergencyRegenTriggersOnce(GameTestHelper h) {
        FakePlayer p = player(h);
        AlchemyEffects.consume(p, batch("xumai"));
        float maximum = p.getMaxHealth();
        p.setHealth(maximum * .3f);
        AlchemyEffects.tickPlayer(p);
        h.assertTrue(!AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.HEALTH),
                "Thirty percent health no longer triggers recovery");
        p.setHealth(maximum * .2f);
        AlchemyEffects.tickPlayer(p);
        h.assertTrue(!AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.HEALTH),
                "Exactly twenty percent does not trigger");
        p.setHealth(maximum * .19f);
        float before = p.getHealth();
        AlchemyEffects.tickPlayer(p);
        h.assertTrue(AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.HEALTH),
                "Below twenty percent starts recovery");
        for (int i = 1; i < 900; i++) AlchemyEffects.tickPlayer(p);
        h.assertTrue(Math.abs(p.getHealth() - (before + maximum * .2f)) < .02f
                        && !AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.HEALTH),
                "Recovery totals twenty percent maximum health over exactly 45 seconds");
        p.setHealth(maximum * .1f);
        AlchemyEffects.tickPlayer(p);
        h.assertTrue(!AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.HEALTH),
                "Regen does not trigger twice");
        p.discard();
        h.succeed();
    }

    /**
     * ningqi grants a 0.1 discount on the next spell. A 1000-Qi cast fails with 500 Qi, even at
     * 900, and the charge must stay. A 100-Qi cast then costs 90, leaving 410, and uses the
     * charge, so the next 100-Qi cast leaves 310.
     */
    @GameTest(template = "fate_test")
    public static void qiSpellDiscountIsOneUseAndRequiresPayment(GameTestHelper h) {
        FakePlayer p = player(h);
        AlchemyEffects.consume(p, batch("ningqi"));
        h.assertTrue(AlchemyEffects.spellDiscount(p) == .1,
                "Next spell has 10 percent discount");
        h.assertTrue(!ServerEvents.spendSpellQiOrBlood(p,
                        ModAttachments.getData(p), 1000)
                        && AlchemyEffects.spellDiscount(p) == .1,
                "Failed cast preserves charge");
        h.assertTrue(ServerEvents.spendSpellQiOrBlood(p,
                        ModAttachments.getData(p), 100)
                        && ModAttachments.getData(p).qi() == 410,
                "Next paid spell costs 90 Qi");
        h.assertTrue(AlchemyEffects.spellDiscount(p) == 0, "Charge consumed once");
        h.assertTrue(ServerEvents.spendSpellQiOrBlood(p,
                        ModAttachments.getData(p), 100)
                        && ModAttachments.getData(p).qi() == 310,
                "Later spell costs full Qi");
        p.discard();
        h.succeed();
    }

    /**
     * pozhang arms a bonus for one melee hit. A cow spawned without AI takes a 4-damage player
     * attack, and the 25 percent bonus makes it 5, dropping the cow's 10 HP to 5. The bonus must
     * be gone after that hit.
     */
    @GameTest(template = "fate_test")
    public static void barrierBreakingAffectsOneMeleeHit(GameTestHelper h) {
        FakePlayer p = player(h);
        Cow target = h.spawnWithNoFreeWill(EntityType.COW, new BlockPos(2, 1, 2));
        AlchemyEffects.consume(p, batch("pozhang"));
        h.assertTrue(AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.NEXT_MELEE),
                "Melee bonus armed");
        target.hurt(p.damageSources().playerAttack(p), 4);
        h.assertTrue(!AlchemyEffects.hasActive(p, AlchemyChemistry.Effect.NEXT_MELEE),
                "Bonus consumed by melee hit");
        h.assertTrue(Math.abs(target.getHealth() - 5) < .01,
                "Four-damage hit becomes five damage: " + target.getHealth());
        p.discard(); target.discard();
        h.succeed();
    }

    /**
     * Each legacy slip must map to a direct-output recipe of at most 10 slots. Its herbs alone
     * must fail, and 64 plain SPIRIT_STONE must pass. The forge must output one item of the
     * matching key_pill id, and a key_formula crafting recipe must exist in the recipe manager.
     */
    @GameTest(template = "fate_test")
    public static void legacyPillsUseForgeRecipesAndRetiredItemsMigrate(GameTestHelper h) {
        for (Map.Entry<String, DeferredItem<Item>> entry
                : AlchemyContent.LEGACY_FORMULAS.entrySet()) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(
                    new ItemStack(entry.getValue().get()));
            h.assertTrue(recipe != null && recipe.directOutput()
                            && recipe.ingredientSlotCount() <= 10,
                    "Legacy pill recipe fits ding: " + entry.getKey());
            ArrayList<ItemStack> inputs = new ArrayList<>();
            recipe.required().forEach((item, count) -> {
                for (int i = 0; i < count; i++) inputs.add(new ItemStack(item));
            });
            h.assertTrue(!ForgingSystem.hasRequiredMaterials(recipe, inputs),
                    "Spirit stones still required");
            inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item
                    .ModItems.SPIRIT_STONE.get(), 64));
            h.assertTrue(ForgingSystem.hasRequiredMaterials(recipe, inputs),
                    "Legacy recipe accepts complete ingredients");
            ItemStack output = ForgingSystem.createMold(recipe, inputs,
                    1200.0, "normal_fire");
            Item expected = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", entry.getKey() + "_pill"));
            h.assertTrue(output.is(expected) && output.getCount() == 1,
                    "Existing pill item and behavior preserved");
            ResourceLocation recipeId = ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", entry.getKey() + "_formula");
            h.assertTrue(h.getLevel().getRecipeManager().byKey(recipeId).isPresent(),
                    "Forge slip obtainable by crafting");
        }
        // Retired level-up ids must resolve to the ash item. The three old Qi formula ids must
        // resolve to the current huiling slip.
        for (String old : List.of("small_level_up", "big_level_up")) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", old));
            h.assertTrue(item == ModItems.ASHES.get(), "Removed level-up item becomes ash");
        }
        for (String old : List.of("low_qi_alchemy_formula", "middle_qi_alchemy_formula",
                "high_qi_alchemy_formula")) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", old));
            h.assertTrue(item == AlchemyContent.FORMULAS.get("huiling").get(),
                    "Old recipe maps to current Qi formula");
        }
        h.succeed();
    }
}
