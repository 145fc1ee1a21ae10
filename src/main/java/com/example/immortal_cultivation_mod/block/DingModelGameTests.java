/*
 * Game tests that place the mod's ding blocks in a test template and drive their block entities,
 * menus, recipes and shapes directly on the server level. Each test puts a block at the same
 * relative position (3, 2, 3) and fetches its DingBlockEntity through absolutePos. It then checks
 * state with GameTestHelper.assertTrue, which fails the test by throwing, and calls succeed only
 * once every check has passed. Animation checks read loop settings from the animation JSON on the
 * classpath, so loop behaviour is tested against the shipped assets. Fake players act as menu
 * viewers, so lid open/close counting runs without a client.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;

/**
 * End-to-end checks of the production block, block entity, renderer-selected model,
 * menu capacity, and synchronization based on multiple viewers.
 */
@GameTestHolder("immortal_cultivation_ding_models")
@PrefixGameTestTemplate(false)
public final class DingModelGameTests {
    /**
     * Runs both heated dings through the same open/close script, then checks the lidless iron ding
     * on its own, all with lava under the block as the heat source.
     */
    @GameTest(template = "fate_test")
    public static void heatedDingsResumeBurningAfterRepeatedLidCycles(GameTestHelper helper)
            throws Exception {
        var pos = new BlockPos(3, 2, 3);
        var viewer = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ding-heat-loop"));
        for (var block : new Block[] { ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get() }) {
            helper.setBlock(pos, block);
            // Lava directly beneath the ding is what makes it heated here; the test later swaps it
            // for air and back to toggle heating while the ding stays in place.
            helper.setBlock(pos.below(), Blocks.LAVA);
            var ding = (DingBlockEntity) helper.getLevel()
                    .getBlockEntity(helper.absolutePos(pos));
            // The file is chosen by the entity's modelName(), so each ding is checked against its
            // own clip data; a missing resource gives a null stream and the reader constructor
            // throws, failing the test.
            try (var reader = new InputStreamReader(
                    DingModelGameTests.class.getResourceAsStream(
                            "/assets/immortal_cultivation_mod/animations/block/"
                                    + ding.modelName() + ".animation.json"),
                    StandardCharsets.UTF_8)) {
                var clips = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
                var closeJson = clips.getAsJsonObject("close");
                // animation_length is stored in seconds and multiplied by 20 to get ticks, for
                // example a 1.5 second clip becomes 30 ticks.
                var close = new Animation("close",
                        closeJson.get("animation_length").getAsDouble() * 20.0,
                        Animation.LoopType.fromJson(closeJson.get("loop")), null, null);
                // A bare controller with zero transition ticks and a predicate that always
                // continues; it exists only to be passed to shouldPlayAgain.
                var controller = new AnimationController<DingBlockEntity>(ding, "test", 0,
                        state -> PlayState.CONTINUE);
                // Before anyone has opened the lid, the last queued stage of a heated ding must
                // already be ignite.
                helper.assertTrue(ding.updateDingAnimation().getAnimationStages().getLast()
                        .animationName().equals("ignite"),
                        "Heat animates before the first lid opening");
                // Five full cycles make sure a held or looping stage from one cycle does not block
                // the next open or close.
                for (int cycle = 0; cycle < 5; cycle++) {
                    ding.startOpen(viewer);
                    var opened = ding.updateDingAnimation().getAnimationStages();
                    helper.assertTrue(opened.getLast().animationName().equals("open")
                            && opened.getLast().loopType() == Animation.LoopType.HOLD_ON_LAST_FRAME,
                            "Lid opens and stays raised while its viewer remains");
                    ding.stopOpen(viewer);
                    var closing = ding.updateDingAnimation();
                    var stages = closing.getAnimationStages();
                    // After closing, the raw animation must hold exactly two stages, close first
                    // and then the burning loop; close must not ask to play again, or the
                    // controller would never reach ignite.
                    helper.assertTrue(stages.size() == 2
                            && stages.getFirst().animationName().equals("close")
                            && !stages.getFirst().loopType().shouldPlayAgain(
                                    ding, controller, close),
                            "Closing finishes instead of holding forever and blocking the next animation");

                    var burning = stages.getLast();
                    var igniteJson = clips.getAsJsonObject("ignite");
                    // Only the loop type is read from the JSON for ignite; its length is fixed at
                    // 40 ticks rather than taken from the file.
                    var ignite = new Animation("ignite", 40.0,
                            Animation.LoopType.fromJson(igniteJson.get("loop")), null, null);
                    helper.assertTrue(burning.animationName().equals("ignite")
                            && burning.loopType().shouldPlayAgain(ding, controller, ignite),
                            "Burning runs continuously after closing on both heated ding models");
                    // Compared by identity: with no state change, updateDingAnimation must hand
                    // back the same RawAnimation object, so the controller is not fed a new
                    // sequence each frame.
                    helper.assertTrue(ding.updateDingAnimation() == closing,
                            "Repeated render frames do not restart closing or burning");
                }
                // Opens the lid and removes heat before closing, so the closing sequence must end
                // in idle instead of ignite.
                ding.startOpen(viewer);
                ding.updateDingAnimation();
                helper.setBlock(pos.below(), Blocks.AIR);
                ding.stopOpen(viewer);
                helper.assertTrue(ding.updateDingAnimation().getAnimationStages().getLast()
                        .animationName().equals("idle"),
                        "Removing heat while open returns to idle after closing");
                // Heat returns with no viewer action, and the next update alone must switch the
                // tail back to ignite.
                helper.setBlock(pos.below(), Blocks.LAVA);
                helper.assertTrue(ding.updateDingAnimation().getAnimationStages().getLast()
                        .animationName().equals("ignite"),
                        "Restoring heat restarts burning without reopening the menu");
            }
        }
        // The lava placed by the loop is still below, so this ding is heated; having no lid, its
        // first stage must stay ignite even after startOpen.
        helper.setBlock(pos, ModBlocks.CU_TIE_XIAODING.get());
        var iron = (DingBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(pos));
        iron.startOpen(viewer);
        helper.assertTrue(iron.updateDingAnimation().getAnimationStages().getFirst()
                .animationName().equals("ignite"),
                "The lidless iron ding keeps burning without requesting nonexistent lid clips");
        // Releases the viewer so the open count returns to zero before the test ends.
        iron.stopOpen(viewer);
        helper.succeed();
    }

    /**
     * Covers the three dings in order of size; capacity = 10 + i * 5 gives 10, 15 and 20 material
     * slots for the iron, bronze and Three-Sun dings.
     */
    @GameTest(template = "fate_test")
    public static void sanyangCapacitySyncAndSaveRetainTwentySlots(GameTestHelper helper) {
        var blocks = new Block[] { ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get() };
        var pos = new BlockPos(3, 2, 3);
        var player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "sanyang-capacity"));

        for (int i = 0; i < blocks.length; i++) {
            helper.setBlock(pos, blocks[i]);
            var ding = (DingBlockEntity) helper.getLevel()
                    .getBlockEntity(helper.absolutePos(pos));
            int capacity = 10 + i * 5;
            // Container id i + 1 keeps each menu's id distinct; the menu is built on the server
            // directly against the block entity.
            var menu = new DingMenu(i + 1, player.getInventory(), ding);
            helper.assertTrue(ding.materialSlotCount() == capacity
                            && menu.materialSlotCount() == capacity,
                    "Server and menu agree on each ding's capacity");

            // Slot 0 receives the Three-Sun recipe item before any material slot is probed, so
            // placement checks run with that item in the first slot.
            ding.setItem(0, new ItemStack(ModItems.CHI_JIN_SANYANG_DING_YUJIAN.get()));
            var ingredient = new ItemStack(ModBlocks.CHITONG_SUI.get());
            // Material slots begin at index 1, so the last one is 1 + capacity - 1; for the bronze
            // ding that is slot 15, and slot 16 must refuse placement in the menu and in the
            // entity.
            int last = 1 + capacity - 1;
            helper.assertTrue(menu.getSlot(last).isActive()
                            && menu.getSlot(last).mayPlace(ingredient)
                            && ding.canPlaceItem(last, ingredient),
                    "Final material slot accepts recipe ingredients");
            helper.assertTrue(!menu.getSlot(last + 1).isActive()
                            && !menu.getSlot(last + 1).mayPlace(ingredient)
                            && !ding.canPlaceItem(last + 1, ingredient),
                    "Slot above capacity stays closed");

            ding.setItem(last, ingredient);
            // A fresh entity not attached to any level is loaded from saveWithFullMetadata output,
            // so the check covers what a save and reload would keep.
            var copy = new DingBlockEntity(ding.getBlockPos(), ding.getBlockState());
            copy.loadWithComponents(
                    ding.saveWithFullMetadata(helper.getLevel().registryAccess()),
                    helper.getLevel().registryAccess());
            helper.assertTrue(copy.getItem(last).is(ingredient.getItem()),
                    "Final slot survives save and reload");
            // Closing the menu ends this viewer's session before the next iteration replaces the
            // block.
            menu.removed(player);
        }
        helper.succeed();
    }

    /**
     * Checks that the Three-Sun upgrade recipe is registered with its mold, fire type and
     * temperature, and that recipe construction enforces the 20-slot ceiling.
     */
    @GameTest(template = "fate_test")
    public static void sanyangUpgradeFitsBronzeAndGoldenCoreRecipesAllowTwentySlots(
            GameTestHelper helper) {
        var recipe = ForgingSystem.recipe(
                new ItemStack(ModItems.CHI_JIN_SANYANG_DING_YUJIAN.get()));
        helper.assertTrue(recipe != null && recipe.directOutput()
                        && recipe.moldItem() == ModBlocks.CHI_JIN_SANYANG_DING.get()
                        && recipe.ingredientSlotCount() == 15,
                "Upgrade uses the existing slip system and fits the bronze ding");
        helper.assertTrue(recipe.requiredFireType().equals("zhen_fire")
                        && recipe.averageTemp() == 6500,
                "Golden Core upgrade requires true fire at 6500 degrees");

        // Each recipe holds slots - 1 of one ingredient and must report slots as its slot count,
        // so the count is ingredients plus one; for example 19 items give 20 slots.
        for (int slots = 15; slots <= 20; slots++) {
            var largeRecipe = new ForgingSystem.ForgingRecipe(
                    "test_golden_core_" + slots,
                    ModBlocks.CHI_JIN_SANYANG_DING.get(), 6500,
                    Map.of(ModItems.JINDAN_YAODAN.get(), slots - 1), true, 64, "zhen_fire");
            helper.assertTrue(largeRecipe.ingredientSlotCount() == slots,
                    "All Golden Core recipe sizes from 15 to 20 are valid");
        }
        // With 20 items the same rule would need 21 slots, so construction must throw
        // IllegalArgumentException; any other outcome leaves rejected false.
        boolean rejected = false;
        try {
            new ForgingSystem.ForgingRecipe("test_oversized",
                    ModBlocks.CHI_JIN_SANYANG_DING.get(), 6500,
                    Map.of(ModItems.JINDAN_YAODAN.get(), 20), true, 64, "zhen_fire");
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        helper.assertTrue(rejected, "Recipes beyond 20 slots are rejected");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void latestDingsKeepTheirOwnSizeAtEveryFacingAndScale(
            GameTestHelper helper) {
        // getShape takes a world position, so the relative test position is converted once and
        // reused for every block.
        var pos = helper.absolutePos(new BlockPos(3, 2, 3));
        double ironHeight = 0.0;
        for (var block : new Block[] { ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get() }) {
            var base = block.defaultBlockState();
            // An INVISIBLE render shape means no baked block model is drawn, leaving only the
            // block-entity renderer.
            helper.assertTrue(base.getRenderShape() == RenderShape.INVISIBLE,
                    "Only the animated block-entity renderer draws the ding");
            // The default state's bounds are the baseline for height and for the size comparisons
            // between dings further down.
            var north = base.getShape(helper.getLevel(), pos).bounds();
            for (var facing : Direction.Plane.HORIZONTAL) {
                var oriented = base.setValue(DingBlock.FACING, facing);
                var bounds = oriented.getShape(helper.getLevel(), pos).bounds();
                // Only height is compared across facings, because rotation can swap the X and Z
                // extents.
                helper.assertTrue(
                        Math.abs(bounds.getYsize() - north.getYsize()) < 1.0e-6,
                        "Facing must preserve model height");
                // Each scale must multiply all three dimensions exactly, for example a 0.8-high
                // shape at scale 3 must be 2.4 high, within 1e-6.
                for (int scale = 1; scale <= 5; scale++) {
                    var scaled = oriented.setValue(
                            GeoRockBlock.SCALE, scale).getShape(helper.getLevel(), pos)
                            .bounds();
                    helper.assertTrue(
                            Math.abs(scaled.getXsize() - bounds.getXsize() * scale) < 1.0e-6
                                    && Math.abs(scaled.getYsize() - bounds.getYsize() * scale)
                                    < 1.0e-6
                                    && Math.abs(scaled.getZsize() - bounds.getZsize() * scale)
                                    < 1.0e-6,
                            "Collision dimensions follow the rendered scale");
                }
            }
            // Depends on the array order: the iron ding comes first and records its height, and
            // the bronze ding is then compared against it.
            if (block == ModBlocks.CU_TIE_XIAODING.get()) ironHeight = north.maxY;
            else if (block == ModBlocks.QINGTONG_YINHUO_DING.get()) {
                helper.assertTrue(ironHeight < north.maxY
                                && ironHeight <= 1.5 && north.maxY <= 2.0,
                        "Compact iron remake remains smaller than the bronze ding");
            } else {
                helper.assertTrue(north.maxY <= 2.25 && north.minY >= 0.0,
                        "Three-Sun Ding fits its render bounds and stands above the ground");
            }
        }
        helper.succeed();
    }

    /**
     * Two viewers open the lid and only the first leaves, so the lid must stay open until the last
     * viewer closes it.
     */
    @GameTest(template = "fate_test")
    public static void lidWaitsForLastViewerAndSyncDoesNotSendInventory(GameTestHelper helper) {
        var pos = new BlockPos(3, 2, 3);
        helper.setBlock(pos, ModBlocks.QINGTONG_YINHUO_DING.get());
        var ding = (DingBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(pos));
        var first = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "ding-first"));
        var second = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "ding-second"));
        ding.setItem(1, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 3));
        ding.startOpen(first);
        ding.startOpen(second);
        ding.stopOpen(first);
        // getUpdateTag is the payload sent to tracking clients; it must carry MeshLidOpen but no
        // item list under either "Items" or "items".
        var tag = ding.getUpdateTag(helper.getLevel().registryAccess());
        helper.assertTrue(ding.isLidOpen() && tag.getBoolean("MeshLidOpen"),
                "Another viewer keeps the lid open and the visual state is synchronized");
        helper.assertTrue(!tag.contains("Items") && !tag.contains("items"),
                "Animation packets do not copy the inventory");
        ding.stopOpen(second);
        helper.assertTrue(!ding.isLidOpen()
                        && !ding.getUpdateTag(helper.getLevel().registryAccess()).getBoolean("MeshLidOpen"),
                "The final viewer closes and synchronizes the lid");
        helper.assertTrue(ding.getItem(1).getCount() == 3,
                "Opening and closing preserve forge ingredients");
        helper.succeed();
    }

    /**
     * The 60-tick timeout leaves room for the 20-tick delayed check at the end.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void trackingUpdatesRestoreForgingAndExpireCompletion(GameTestHelper helper) {
        // A tracking client receives the chunk's latest tag rather than all prior packets.
        var copy = new DingBlockEntity(helper.absolutePos(new BlockPos(3, 2, 3)),
                ModBlocks.CU_TIE_XIAODING.get().defaultBlockState());
        // The completion deadline set below is measured in this level's game time, so the copy is
        // attached to the test level.
        copy.setLevel(helper.getLevel());
        // Items are placed before any update arrives, to prove that update tags leave the
        // inventory alone.
        copy.setItem(1, new ItemStack(net.minecraft.world.item.Items.GOLD_INGOT, 2));
        // A hand-built tag with only state keys, like an update that carries no inventory.
        var update = new CompoundTag();
        update.putBoolean("Forging", true);
        update.putBoolean("MeshLidOpen", true);
        copy.handleUpdateTag(update, helper.getLevel().registryAccess());
        helper.assertTrue(copy.isForging() && copy.isLidOpen()
                        && !copy.isFinishingAnimation(),
                "A newly tracking client restores current forging state");

        update.putBoolean("Forging", false);
        // The deadline is 18 ticks ahead and the delayed check runs after 20 ticks, so by then it
        // has passed by 2 ticks.
        update.putLong("FinishAnimationUntil", helper.getLevel().getGameTime() + 18L);
        copy.handleUpdateTag(update, helper.getLevel().registryAccess());
        helper.assertTrue(!copy.isForging() && copy.isFinishingAnimation()
                        && copy.getItem(1).getCount() == 2,
                "Completion state reaches clients without clearing inventory");
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(!copy.isFinishingAnimation(),
                    "Completion expires without another network packet");
            helper.succeed();
        });
    }
}
