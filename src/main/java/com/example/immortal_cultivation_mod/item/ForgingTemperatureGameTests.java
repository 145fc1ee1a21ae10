/*
 * Game tests that pin the forging heat rules: native recipe temperatures, which fire types each
 * recipe accepts, how mold quality and metadata record the heat actually used, and how a real ding
 * forge heats, saves, reloads and completes. Tests that use a forge follow one order: `forge`
 * places stone, a fire block and a fresh ding at `FORGE_POS`, `fill` loads a slip into slot 0 and
 * inputs into slots 1 and up, `startForging` begins the batch, and a `DingMenu` or `heatPulse`
 * calls then read or drive its heat. `reload` rebuilds a ding from its saved tag to check
 * persistence. `Forger` supplies a fake player with enough Qi to pay for pulses.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgingTemperatureGameTests {
    /**
     * Shared by `forge`, `reload` and `Forger`, so every ding in a test sits at this spot, with
     * its fire one block below and stone two below; each `forge` call replaces the previous ding
     * here.
     */
    private static final BlockPos FORGE_POS = new BlockPos(3, 2, 3);

    @GameTest(template = "fate_test")
    public static void nativeWeaponRecipesAndSlipsUseOriginalRealmHeat(GameTestHelper helper) {
        // Every higher weapon spec must have a 4500-degree native recipe, except the seven-star
        // sword at 6500.
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            assertNativeRecipe(helper, spec.id, spec == HigherWeaponSpec.SEVEN_STAR_SWORD ? 6_500 : 4_500);
        }
        // The spirit-fire recipe must accept both spirit fire and true fire.
        helper.assertTrue(ForgingSystem.canUseFire(ForgingSystem.recipeById("shihunfan"), "ling_fire")
                        && ForgingSystem.canUseFire(ForgingSystem.recipeById("shihunfan"), "zhen_fire"),
                "True fire can service older spirit-fire recipes without replacing spirit fire");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void mortalWeaponsPillsAndAccessoriesKeepTheirRecipeHeat(GameTestHelper helper) {
        // Each entry is checked two ways: the recipe's stored `averageTemp` and the target
        // computed with an empty input list must both equal this value.
        Map<String, Integer> temperatures = Map.ofEntries(
                Map.entry("dao", 3_500), Map.entry("flying_sword", 3_500), Map.entry("jingtie_spear", 3_500),
                Map.entry("heavy_iron_bracer", 3_500), Map.entry("throwing_knife", 3_500),
                Map.entry("flying_needle", 3_500), Map.entry("tiegu_shan", 3_500),
                Map.entry("fuchen", 2_200), Map.entry("whip", 2_400), Map.entry("shihunfan", 3_200),
                Map.entry("zhenpan", 1_800), Map.entry("fortune_mirror", 4_800),
                Map.entry("precise_fortune_mirror", 6_400), Map.entry("fortune_guard_coin", 5_200),
                Map.entry("fortune_lamp", 6_000), Map.entry("tribulation_doll", 4_200),
                Map.entry("purified_tribulation_doll", 5_200), Map.entry("jade_pill_bottle", 1_200));
        temperatures.forEach((id, temperature) -> {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            // `recipe != null` comes first so an unknown id fails the assertion instead of
            // throwing on `averageTemp()`.
            helper.assertTrue(recipe != null && recipe.averageTemp() == temperature
                            && ForgingSystem.targetTemperature(recipe, List.of()) == temperature,
                    "Existing recipe heat remains unchanged: " + id);
        });
        // Only the Qi Refining weapons here are checked against ordinary fire; the other entries
        // in the map are not.
        for (String id : List.of("dao", "flying_sword", "jingtie_spear", "heavy_iron_bracer",
                "throwing_knife", "flying_needle", "tiegu_shan", "fuchen", "whip")) {
            helper.assertTrue(ForgingSystem.canUseFire(ForgingSystem.recipeById(id), "normal_fire"),
                    "Ordinary fire still supports the existing Qi Refining weapon recipe: " + id);
        }
        // Pill recipes are looked up under a `legacy_alchemy/` or `alchemy/` prefix; a missing
        // recipe throws here rather than failing the assertion, which still fails the test.
        for (String id : AlchemyForgeRecipes.LEGACY_REQUIRED.keySet()) {
            helper.assertTrue(ForgingSystem.recipeById("legacy_alchemy/" + id).averageTemp() == 1_200,
                    "Legacy pill heat remains 1200: " + id);
        }
        for (AlchemyChemistry.Formula formula : AlchemyChemistry.FORMULAS) {
            helper.assertTrue(ForgingSystem.recipeById("alchemy/" + formula.id()).averageTemp() == 1_200,
                    "Current pill heat remains 1200: " + formula.id());
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void actualMoldsRewardRealmHeatAndPenalizeMortalHeat(GameTestHelper helper) {
        for (String id : List.of("black_iron_jian", "seven_star_sword")) {
            int temperature = "seven_star_sword".equals(id) ? 6_500 : 4_500;
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
            // Both molds use the same full-purity materials, so the only difference between them
            // is the heat passed in.
            List<ItemStack> materials = materials(recipe);
            ItemStack correct = ForgingSystem.createMold(recipe, materials, temperature, "zhen_fire");
            ItemStack tooCold = ForgingSystem.createMold(recipe, materials, 3_500.0, "zhen_fire");

            CompoundTag correctData = data(correct);
            CompoundTag coldData = data(tooCold);
            // `target_temp` stays at the native value in both molds, while `average_temp` records
            // the heat that was actually supplied, 3500 for the cold mold.
            helper.assertTrue(correctData.getInt("target_temp") == temperature
                            && coldData.getInt("target_temp") == temperature
                            && correctData.getDouble("average_temp") == temperature
                            && coldData.getDouble("average_temp") == 3_500,
                    "Actual mold metadata distinguishes native target from the heat used: " + id);
            helper.assertTrue(correctData.getInt("quality") == 100
                            && coldData.getInt("quality") < correctData.getInt("quality"),
                    "Mortal heat cannot earn perfect quality for a higher-realm weapon: " + id);
            // Only the correctly heated mold is tempered, so the weapon should carry quality 100
            // and the native target forward.
            ItemStack weapon = ForgingSystem.temper(correct);
            helper.assertTrue(weapon.is(HigherWeaponRecipes.item(id))
                            && data(weapon).getInt("target_temp") == temperature
                            && data(weapon).getInt("quality") == 100,
                    "Tempering produces the intended weapon and preserves its correct heat quality: " + id);
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void trueFireReachesHigherTargetsWhileQiRefiningFiresStopBelowFoundation(
            GameTestHelper helper) {
        // try-with-resources discards the fake player and closes its channel even when an
        // assertion throws.
        try (Forger fixture = new Forger(helper)) {
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("black_iron_jian");
            for (Block fire : List.of(Blocks.CAMPFIRE, ModBlocks.LING_FIRE.get())) {
                // Neither a campfire nor spirit fire may start a 4500-degree Foundation recipe.
                DingBlockEntity ding = forge(helper, fire);
                fill(ding, recipe, materials(recipe));
                double qiBefore = ModAttachments.getData(fixture.player).qi();
                ding.startForging(fixture.player);

                // A refused start must leave the forge state value `data(4)` at 0 (the same value
                // a completed batch shows later), charge no Qi, and leave the single item in slot
                // 1 unconsumed.
                helper.assertTrue(ding.data(4) == 0
                                && ModAttachments.getData(fixture.player).qi() == qiBefore
                                && ding.getItem(1).getCount() == 1,
                        "Lower fire cannot start a native Foundation weapon or consume its inputs");
            }

            for (String id : List.of("black_iron_jian", "seven_star_sword")) {
                int target = "seven_star_sword".equals(id) ? 6_500 : 4_500;
                // Each pulse adds 250 degrees from 0, so 4500 / 250 = 18 pulses and 6500 / 250 =
                // 26 pulses land exactly on the target.
                int pulses = "seven_star_sword".equals(id) ? 26 : 18;
                DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
                recipe = ForgingSystem.recipeById(id);
                fill(ding, recipe, materials(recipe));
                ding.startForging(fixture.player);
                // The menu is built after `startForging` so it reflects the active batch; each
                // menu in this class gets its own container id.
                DingMenu menu = new DingMenu(0, fixture.player.getInventory(), ding);

                helper.assertTrue(menu.forging() && menu.temperature() == 0
                                && menu.targetTemperature() == target
                                && menu.highTemp() == 10_000 && menu.lowTemp() == 0
                                && menu.fireCost() == 40,
                        "True fire exposes the new range and the native target in the actual forge menu");
                double qiBefore = ModAttachments.getData(fixture.player).qi();
                for (int i = 0; i < pulses; i++) {
                    ding.heatPulse(fixture.player);
                }
                // Each pulse costs 40 Qi with true fire, so the black iron sword should cost 18 ×
                // 40 = 720 Qi and the seven-star sword 26 × 40 = 1040.
                helper.assertTrue(menu.temperature() == target
                                && ModAttachments.getData(fixture.player).qi() == qiBefore - pulses * 40,
                        "True fire reaches the exact target in " + pulses + " paid heat pulses: " + id);

                // Round-trips the active forge through its full saved tag so the reopened menu
                // reads only persisted state.
                CompoundTag saved = ding.saveWithFullMetadata(helper.getLevel().registryAccess());
                DingBlockEntity loaded = reload(helper, saved);
                DingMenu restoredMenu = new DingMenu(1, fixture.player.getInventory(), loaded);
                helper.assertTrue(restoredMenu.forging()
                                && restoredMenu.targetTemperature() == target
                                && restoredMenu.temperature() == target
                                && restoredMenu.highTemp() == 10_000,
                        "A saved active forge and its reopened menu preserve target and current heat");
                // Forty more pulses would add 10000 degrees on top of the target, far past the
                // ceiling, so the reading must stop at exactly 10000.
                for (int i = 0; i < 40; i++) {
                    loaded.heatPulse(fixture.player);
                }
                helper.assertTrue(restoredMenu.temperature() == 10_000,
                        "True fire heat pulses clamp at 10000 instead of exceeding the fire ceiling");
            }

            for (Block fire : List.of(Blocks.CAMPFIRE, ModBlocks.LING_FIRE.get())) {
                // The expected Qi cost per pulse depends on the fire: 20 for spirit fire, 10 for a
                // campfire.
                boolean spirit = fire == ModBlocks.LING_FIRE.get();
                DingBlockEntity ding = forge(helper, fire);
                recipe = ForgingSystem.recipeById("dao");
                fill(ding, recipe, materials(recipe));
                ding.startForging(fixture.player);
                DingMenu menu = new DingMenu(2, fixture.player.getInventory(), ding);

                int low = 0;
                int high = 4_000;
                helper.assertTrue(menu.forging() && menu.lowTemp() == low && menu.highTemp() == high
                                && menu.fireCost() == (spirit ? 20 : 10),
                        "Qi Refining fires start at zero and retain their heat ceilings and Qi costs");
                // One pulse from the low end of 0 should read 250.
                ding.heatPulse(fixture.player);
                helper.assertTrue(menu.temperature() == low + 250,
                        "Both Qi Refining fires can heat their existing 3500-degree weapon recipes");
                // Forty more pulses would add another 10000 degrees, so a reading of exactly 4000
                // shows the Qi Refining ceiling clamps the heat.
                for (int i = 0; i < 40; i++) {
                    ding.heatPulse(fixture.player);
                }
                helper.assertTrue(menu.temperature() == high,
                        "Original fire cannot acquire the true-fire ceiling");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void shardReforgeUsesSerializedNativeWeaponDespiteRestrictionRank(
            GameTestHelper helper) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("weapon_shard_reforge");
        // With no shards, the generic reforge recipe falls back to 3500 degrees.
        helper.assertTrue(recipe.averageTemp() == 3_500, "Generic shard recipe retains its fallback heat");

        for (String id : List.of("black_iron_jian", "seven_star_sword", "whip", "dao")) {
            int expected = switch (id) {
                case "seven_star_sword" -> 6_500;
                case "whip" -> 2_400;
                case "dao" -> 3_500;
                default -> 4_500;
            };
            // Shards from an evolved weapon must resolve to the weapon's own recipe heat, not the
            // generic recipe's.
            ItemStack weapon = evolvedWeapon(helper, id);
            List<ItemStack> shards = WeaponShardSystem.split(weapon, helper.getLevel().registryAccess());
            helper.assertTrue(ForgingSystem.targetTemperature(recipe, shards) == expected,
                    "An evolved weapon retains its original item recipe temperature: " + id);

            // Raising the debug tier to 7 changes how `split` divides the weapon; the assertion
            // below expects exactly 7 shards.
            WeaponRestrictionSystem.debugSetTier(weapon, 7);
            shards = WeaponShardSystem.split(weapon, helper.getLevel().registryAccess());
            ItemStack first = shards.getFirst();
            // Saving and re-parsing the first shard makes it a serialized copy, as a stored shard
            // would be, before its `item` label is changed to the saber.
            first = ItemStack.parse(helper.getLevel().registryAccess(),
                    first.save(helper.getLevel().registryAccess())).orElseThrow();
            CompoundTag payload = WeaponShardSystem.data(first);
            payload.putString("item", "immortal_cultivation_mod:dao");
            setShardData(first, payload);
            shards.set(0, first);

            // The target must still match the original weapon, so the changed `item` label on one
            // shard is ignored in favor of the stored weapon data.
            helper.assertTrue(shards.size() == 7
                            && ForgingSystem.targetTemperature(recipe, shards) == expected,
                    "Debug rank and a changed display label cannot override the serialized native weapon: "
                            + id);
            // A full forge run is done only for the seven-star sword, the one case whose 6500
            // target differs from both fallbacks.
            if ("seven_star_sword".equals(id)) {
                try (Forger fixture = new Forger(helper)) {
                    DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
                    List<ItemStack> inputs = reforgeBatch(shards);
                    helper.assertTrue(WeaponShardSystem.canReforge(inputs),
                            "All serialized shards remain a valid complete set");
                    // A null recipe leaves slot 0 empty, so the forge must recognize the reforge
                    // from the shards and 128 spirit stones alone.
                    fill(ding, null, inputs);
                    ding.startForging(fixture.player);
                    // After the start, `data(4)` must read 1 and `data(1)` must read 6500, the
                    // target taken from the stored weapon.
                    helper.assertTrue(ding.data(4) == 1 && ding.data(1) == 6_500,
                            "An actual automatic reforge resolves 6500 from the stored weapon, not generic recipe heat");
                    CompoundTag saved = ding.saveWithFullMetadata(helper.getLevel().registryAccess());
                    DingBlockEntity loaded = reload(helper, saved);
                    helper.assertTrue(new DingMenu(3, fixture.player.getInventory(), loaded)
                                    .targetTemperature() == 6_500,
                            "Dynamic shard target survives a save and reopened forge menu");
                }
            }
        }

        // Builds a populated shard whose stored weapon id matches no recipe, to exercise the
        // fallback.
        ItemStack unknown = WeaponShardSystem.split(
                evolvedWeapon(helper, "dao"), helper.getLevel().registryAccess()).getFirst();
        CompoundTag payload = WeaponShardSystem.data(unknown);
        payload.getCompound("weapon").putString("id", "immortal_cultivation_mod:unknown_old_weapon");
        setShardData(unknown, payload);
        helper.assertTrue(WeaponShardSystem.populated(unknown)
                        && ForgingSystem.targetTemperature(recipe, List.of(unknown)) == 3_500,
                "Unknown saved weapon types use the safe legacy fallback");

        // The same payload is reused with its weapon id removed, so the second check covers shards
        // that carry no id at all.
        payload.getCompound("weapon").remove("id");
        setShardData(unknown, payload);
        helper.assertTrue(ForgingSystem.targetTemperature(recipe, List.of(unknown)) == 3_500,
                "Old shards lacking an original serialized item id use the legacy fallback");
        helper.succeed();
    }

    /**
     * Not using try-with-resources: the fake player must outlive this method until the delayed
     * tick runs, so the `finally` block in the callback closes it.
     */
    @GameTest(template = "fate_test", timeoutTicks = 50)
    public static void alreadyRunningForgeKeepsSavedTargetThroughCompletion(GameTestHelper helper) {
        Forger fixture = new Forger(helper);
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("black_iron_jian");
        DingBlockEntity ding = forge(helper, ModBlocks.ZHEN_FIRE.get());
        List<ItemStack> inputs = materials(recipe);
        // Full-purity inputs make success certain, so the completion check below cannot fail at
        // random.
        helper.assertTrue(ForgingSystem.forgingSuccessChancePercent(inputs) == 100.0,
                "The saved-batch fixture uses guaranteed-purity inputs rather than a random forge outcome");
        fill(ding, recipe, inputs);
        ding.startForging(fixture.player);
        // The saved tag is edited to model an older batch that is one tick from completion (19 of
        // 20 progress ticks) and running on spirit fire at a 4300 target. It has one recorded
        // sample of 4300, so its average is 4300.
        CompoundTag saved = ding.saveWithFullMetadata(helper.getLevel().registryAccess());
        saved.putInt("targetTemperature", 4_300);
        saved.putString("activeFireType", "ling_fire");
        // The fire block is switched to spirit fire to match the saved `activeFireType`, so the
        // live fire's 4000 ceiling applies during the tick.
        helper.setBlock(FORGE_POS.below(), ModBlocks.LING_FIRE.get());
        saved.putInt("temperature", 4_300);
        saved.putInt("maxProgressTicks", 20);
        saved.putInt("progressTicks", 19);
        saved.putLong("temperatureSamples", 1);
        saved.putLong("temperatureTotal", 4_300);
        DingBlockEntity loaded = reload(helper, saved);
        // Removes the in-world ding at the position so that only the detached reloaded copy
        // advances, through the manual `serverTick` call below.
        helper.getLevel().removeBlockEntity(helper.absolutePos(FORGE_POS));

        helper.assertTrue(new DingMenu(4, fixture.player.getInventory(), loaded).targetTemperature() == 4_300
                        && ForgingSystem.recipeById("black_iron_jian").averageTemp() == 4_500,
                "Loading an old running batch must preserve its saved target even when recipe defaults differ");
        // Delay ranges from 2 to 21 ticks, within the 50-tick timeout; for example, at game time
        // 105 it is 21 − 5 = 16, which places the call at a fixed phase of the 20-tick cycle.
        long delay = 21 - helper.getLevel().getGameTime() % 20;
        helper.runAfterDelay(delay, () -> {
            try {
                DingBlockEntity.serverTick(helper.getLevel(), loaded.getBlockPos(),
                        loaded.getBlockState(), loaded);
                // Slot 31 is read as the output slot; a sword mold there, with `data(4)` back at
                // 0, means the batch finished.
                ItemStack result = loaded.getItem(31);
                helper.assertTrue(result.is(ModItems.SWORD_MOLD.get()) && loaded.data(4) == 0,
                        "A loaded active batch completes through the real forge tick");
                CompoundTag data = data(result);
                // The mold keeps the saved 4300 target and average and earns quality 100.
                // Meanwhile the live heat `data(0)` has been held at or below the spirit-fire
                // ceiling of 4000.
                helper.assertTrue(data.getInt("target_temp") == 4_300
                                && data.getDouble("average_temp") == 4_300
                                && data.getInt("quality") == 100
                                && loaded.data(0) <= 4_000
                                && data.getString("fire").equals("ling_fire"),
                        "Saved target and recorded samples stay unchanged while live heat obeys the actual fire ceiling");
                helper.succeed();
            } finally {
                fixture.close();
            }
        });
    }

    /**
     * Resolves the recipe both by id and through its slip item (`id + "_yujian"`), then checks
     * that both agree on heat and that the recipe produces the weapon.
     */
    private static void assertNativeRecipe(GameTestHelper helper, String id, int temperature) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(id);
        Item slipItem = HigherWeaponRecipes.item(id + "_yujian");
        ForgingSystem.ForgingRecipe slipRecipe = ForgingSystem.recipe(new ItemStack(slipItem));
        helper.assertTrue(recipe != null && slipItem != Items.AIR && slipRecipe != null
                        && recipe.averageTemp() == temperature
                        && slipRecipe.averageTemp() == temperature
                        && ForgingSystem.resultItem(recipe).asItem() == HigherWeaponRecipes.item(id)
                        && ForgingSystem.targetTemperature(recipe, List.of()) == temperature,
                "Native recipe and its registered slip agree on item and realm heat: " + id);

        // The rebuilt recipe passes 1234 as its temperature, yet `averageTemp` must still return
        // the native value, so the heat is resolved from the id rather than taken from the
        // constructor argument.
        ForgingSystem.ForgingRecipe rebuilt = new ForgingSystem.ForgingRecipe(id, recipe.moldItem(), 1_234,
                recipe.required(), recipe.directOutput(), recipe.spiritStoneCount(), recipe.requiredFireType());
        helper.assertTrue(rebuilt.averageTemp() == temperature,
                "Native heat is centralized for reconstructed recipes: " + id);
        helper.assertTrue(ForgingSystem.canUseFire(recipe, "zhen_fire")
                        && !ForgingSystem.canUseFire(recipe, "ling_fire")
                        && !ForgingSystem.canUseFire(recipe, "normal_fire"),
                "Fresh higher-realm weapons require true fire: " + id);
    }

    /**
     * Builds a full set of inputs for a recipe, each tagged with purity 100. Each required count
     * is split into stacks of at most the item's maximum stack size, or single items when the item
     * cannot stack in a forging recipe; for example, 130 units at a maximum of 64 give stacks of
     * 64, 64 and 2. Spirit stones are added in stacks of up to 64.
     */
    private static List<ItemStack> materials(ForgingSystem.ForgingRecipe recipe) {
        ArrayList<ItemStack> result = new ArrayList<>();
        recipe.required().forEach((item, count) -> {
            ItemStack sample = new ItemStack(item);
            int capacity = ForgingSystem.canStackInForgingRecipe(sample) ? sample.getMaxStackSize() : 1;
            for (int remaining = count; remaining > 0; remaining -= capacity) {
                ItemStack stack = new ItemStack(item, Math.min(capacity, remaining));
                CompoundTag data = new CompoundTag();
                data.putInt("immortal_cultivation_mod.purity", 100);
                stack.set(DataComponents.CUSTOM_DATA,
                        CustomData.of(data));
                result.add(stack);
            }
        });
        for (int remaining = recipe.spiritStoneCount(); remaining > 0; remaining -= 64) {
            result.add(new ItemStack(
                    com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                    Math.min(64, remaining)));
        }
        return result;
    }

    /**
     * Clearing the position to air first makes the ding placement create a fresh block entity, so
     * no earlier batch carries over. The fire is placed directly under the ding, on stone.
     */
    private static DingBlockEntity forge(GameTestHelper helper, Block fire) {
        helper.setBlock(FORGE_POS, Blocks.AIR);
        helper.setBlock(FORGE_POS.below().below(), Blocks.STONE);
        helper.setBlock(FORGE_POS.below(), fire);
        helper.setBlock(FORGE_POS, ModBlocks.QINGTONG_YINHUO_DING.get());
        return (DingBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(FORGE_POS));
    }

    /**
     * Throws if the inputs need more slots than the ding has material slots. Each input is copied,
     * so the caller's list can be reused for later forges.
     */
    private static void fill(DingBlockEntity ding, ForgingSystem.ForgingRecipe recipe, List<ItemStack> inputs) {
        if (inputs.size() > ding.materialSlotCount()) {
            throw new AssertionError("Test recipe exceeds physical forge capacity");
        }
        if (recipe != null) {
            ding.setItem(0, new ItemStack(HigherWeaponRecipes.item(recipe.id() + "_yujian")));
        }
        for (int i = 0; i < inputs.size(); i++) {
            ding.setItem(1 + i, inputs.get(i).copy());
        }
    }

    /**
     * Creates a new ding for the same position and block state, loads the saved tag into it, and
     * attaches the level. It is not placed in the world, so it changes only when a test calls it
     * directly.
     */
    private static DingBlockEntity reload(GameTestHelper helper, CompoundTag saved) {
        BlockPos pos = helper.absolutePos(FORGE_POS);
        DingBlockEntity loaded = new DingBlockEntity(pos, helper.getLevel().getBlockState(pos));
        loaded.loadWithComponents(saved, helper.getLevel().registryAccess());
        loaded.setLevel(helper.getLevel());
        return loaded;
    }

    /**
     * Returns the forging sub-tag of a stack's custom data. A stack without custom data yields an
     * empty tag, so its number reads return 0.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound("immortal_cultivation_mod.forging");
    }

    /**
     * Gives the weapon 72 Qi-storage restriction layers and none of the other types, then requires
     * both adding the layers and evolving to succeed.
     */
    private static ItemStack evolvedWeapon(GameTestHelper helper, String id) {
        ItemStack weapon = new ItemStack(HigherWeaponRecipes.item(id));
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        helper.assertTrue(WeaponRestrictionSystem.addRestrictions(weapon, layers)
                        && WeaponRestrictionSystem.evolve(weapon),
                "Prepare a weapon with an actual completed restriction breakthrough: " + id);
        return weapon;
    }

    /**
     * Adds two stacks of 64 high spirit stones after the shards to complete a reforge batch.
     */
    private static List<ItemStack> reforgeBatch(List<ItemStack> shards) {
        ArrayList<ItemStack> result = new ArrayList<>(shards);
        result.add(new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        result.add(new ItemStack(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 64));
        return result;
    }

    /**
     * Replaces only the weapon-shard entry, keeping the stack's other custom data keys.
     */
    private static void setShardData(ItemStack shard, CompoundTag payload) {
        CompoundTag root = shard.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        root.put("immortal_cultivation_mod.weapon_shard", payload);
        shard.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Fake player fixture shared by the forge tests; it stands at the forge and carries 20000 Qi
     * to pay for heat pulses.
     */
    private static final class Forger implements AutoCloseable {
        private final FakePlayer player;
        private final EmbeddedChannel channel;

        private Forger(GameTestHelper helper) {
            player = new FakePlayer(
                    helper.getLevel(), new GameProfile(UUID.randomUUID(), "heat-forger"));
            // Wraps the fake player's connection in an embedded channel; the channel is closed
            // again in `close`.
            channel = new EmbeddedChannel(player.connection.getConnection());
            BlockPos pos = helper.absolutePos(FORGE_POS);
            // Centers the player on the forge column's x and z coordinates.
            player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20_000));
        }

        @Override
        public void close() {
            player.discard();
            channel.close();
        }
    }
}
