/*
 * Game tests check that the zhen_fire_tinder id is neither a registered item nor a recipe, and
 * that a ZHEN_FIRE block placed on stone stays put without spreading to nearby oak planks. A
 * further test checks that the block disappears at once when the stone beneath it is removed. Each
 * test places its blocks at positions relative to the fate_test template through absolutePos.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class TrueFireGameTests {
    /** The removed tinder must be neither a registered item nor a crafting recipe. */
    @GameTest(template = "fate_test")
    public static void removedTinderHasNoItemOrCraftingRecipe(GameTestHelper helper) {
        // One id is checked in both registries, so the item and the recipe must share this
        // namespace and path for the test to mean anything.
        ResourceLocation tinderId = ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "zhen_fire_tinder");
        helper.assertTrue(!BuiltInRegistries.ITEM.containsKey(tinderId),
                "True Fire Tinder is no longer a registered item");
        helper.assertTrue(helper.getLevel().getRecipeManager().byKey(tinderId).isEmpty(),
                "The removed tinder has no crafting recipe");
        helper.succeed();
    }

    /** Previously placed True Fire must persist without spreading to nearby wood. */
    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void legacyTrueFirePersistsWithoutSpreading(GameTestHelper helper) {
        BlockPos support = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos firePos = support.above();
        helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos, ModBlocks.ZHEN_FIRE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos.east(), Blocks.OAK_PLANKS.defaultBlockState());
        // The air above the planks gives any spread a visible place to appear, which the later
        // assertion checks.
        helper.getLevel().setBlockAndUpdate(firePos.east().above(), Blocks.AIR.defaultBlockState());
        BlockState state = helper.getLevel().getBlockState(firePos);
        // No random ticking is required because spread and burn-out would come from random ticks.
        helper.assertTrue(state.canSurvive(helper.getLevel(), firePos) && !state.isRandomlyTicking(),
                "Previously placed True Fire remains supported and has no random fire ticks");

        // Waits 80 ticks, inside the 100-tick timeout, before checking that the fire and planks
        // are unchanged.
        helper.runAfterDelay(80L, () -> {
            helper.assertTrue(helper.getLevel().getBlockState(firePos).is(ModBlocks.ZHEN_FIRE.get()),
                    "Legacy True Fire persists after world ticks without requiring its removed item");
            helper.assertTrue(
                    helper.getLevel().getBlockState(firePos.east()).is(Blocks.OAK_PLANKS)
                            && helper.getLevel().getBlockState(firePos.east().above()).isAir(),
                    "Legacy True Fire does not burn or ignite nearby wood");
            helper.succeed();
        });
    }

    /** An unsupported legacy True Fire block must disappear instead of floating. */
    @GameTest(template = "fate_test")
    public static void legacyTrueFireRequiresSolidSupport(GameTestHelper helper) {
        BlockPos support = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos firePos = support.above();
        BlockState state = ModBlocks.ZHEN_FIRE.get().defaultBlockState();
        helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(firePos, state);
        helper.assertTrue(helper.getLevel().getBlockState(firePos).is(ModBlocks.ZHEN_FIRE.get()),
                "Existing True Fire survives above a solid support block");

        // setBlockAndUpdate notifies the neighbours, and the fire is expected to be air in the
        // same tick with no delay.
        helper.getLevel().setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
        // canSurvive is checked on the original state at the now-unsupported position, so the
        // survival rule itself is tested as well as the removal.
        helper.assertTrue(helper.getLevel().getBlockState(firePos).isAir()
                        && !state.canSurvive(helper.getLevel(), firePos),
                "Removing its support clears legacy True Fire instead of leaving a floating flame");
        helper.succeed();
    }
}
