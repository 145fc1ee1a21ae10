/*
 * Runs each listed artifact, flag and ship-part recipe through one bronze Ding set on a zhen fire
 * block over stone, reusing the same Ding, ticker, player and clock for all of them. For each id
 * it places the slip named id plus _yujian and loads the ForgingSystem recipe's materials at
 * purity 100 along with the spirit stones. It then refills Qi to 500, presses the menu start
 * button and ticks until forging stops. Finally it expects the item named id in the output and
 * clears that slot for the next round.
 */
package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each slip the shop sells for an artifact, a flag or a ship part forges its item in a bronze Ding over true fire. */
class ForgeSlipTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    @Test
    void eachSlipForgesTheItemItNames() {
        ServerLevel level = new MinecraftServer().overworld();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "smith"));
        BlockPos pos = new BlockPos(0, 64, 0);
        // The stack from bottom up is stone, the zhen fire block, then the Ding.
        level.setBlock(pos.below(2), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos.below(), ModBlocks.ZHEN_FIRE.get().defaultBlockState(), 3);
        level.setBlock(pos, ModBlocks.QINGTONG_YINHUO_DING.get().defaultBlockState(), 3);
        DingBlockEntity ding = (DingBlockEntity) level.getBlockEntity(pos);
        // The block state's ticker for the DING type is reused for every recipe.
        var ticker = level.getBlockState(pos).getTicker(level, ModBlockEntities.DING.get());
        // Game time keeps rising across all recipes, so no tick repeats an earlier time.
        long time = 0;
        for (String id : List.of("amplifier_flag", "black_tortoise_heartguard_mirror", "blank_formation_flag",
                "blood_fang_pendant", "disguise_mask", "duration_flag", "haste_flag", "jade_pendant", "lingzhou_core_low",
                "lingzhou_core_medium", "lingzhou_core_high", "lingzhou_core_sect", "lingzhou", "qi_pouch", "qi_return_flag",
                "shield_breaker_ring", "spirit_gathering_flag", "sword_case", "water_avoiding_pearl")) {
            // Each slip is the registered item id plus "_yujian", and the recipe is then read from
            // the slip sitting in the slot.
            ding.setItem(DingBlockEntity.SLIP_SLOT, new ItemStack(HigherWeaponRecipes.item(id + "_yujian")));
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(ding.getItem(DingBlockEntity.SLIP_SLOT));
            // Material slots start at 1, and the counter starts again for each recipe.
            int[] slot = {1};
            recipe.required().forEach((item, count) -> {
                ItemStack stack = new ItemStack(item);
                CompoundTag purity = new CompoundTag();
                purity.putInt("immortal_cultivation_mod.purity", 100);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(purity));
                // Stackable materials go in as one stack of count items; the others take one slot
                // each, so a count of 3 uses three slots.
                if (ForgingSystem.canStackInForgingRecipe(stack)) ding.setItem(slot[0]++, stack.copyWithCount(count));
                else for (int i = 0; i < count; i++) ding.setItem(slot[0]++, stack.copy());
            });
            // Spirit stones go in stacks of at most 64; for example, 150 stones fill three slots
            // as 64, 64 and 22.
            for (int stones = recipe.spiritStoneCount(); stones > 0; stones -= 64) ding.setItem(slot[0]++,
                    new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), Math.min(64, stones)));
            // Qi is refilled to 500 before every start, so costs paid on earlier recipes do not
            // leave the player short.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(500));
            ((DingMenu) ding.createMenu(0, player.getInventory(), player)).clickMenuButton(player, DingMenu.BUTTON_START);
            // The id is shown if the start did not begin forging.
            assertTrue(ding.isForging(), id);
            // Ticks with one new game time per call for as long as the forging lasts, however many
            // ticks the recipe takes.
            while (ding.isForging()) {
                level.setGameTime(++time);
                ticker.tick(level, pos, level.getBlockState(pos), ding);
            }
            assertTrue(ding.getItem(DingBlockEntity.OUTPUT_SLOT).is(HigherWeaponRecipes.item(id)), id);
            // Clearing the output lets the next recipe's product be checked on its own.
            ding.setItem(DingBlockEntity.OUTPUT_SLOT, ItemStack.EMPTY);
        }
    }
}
