/*
 * Checks the Ding's pill brewing end to end in a live server level. A Fixture places a crude iron
 * Ding over a lit campfire, fills its slip and material slots, and starts a batch through the
 * DingMenu start button. Each test then drives the block's own ticker by hand, passing a rising
 * game time on each call. One test runs all maxProgress ticks and expects the formula's yield of
 * pills, carrying the effects that AlchemyChemistry.brew gives for the exact required herbs. The
 * other removes the campfire after the first tick and expects ashes. Both expect every material
 * slot to end up empty.
 */
package com.example.immortal_cultivation_mod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A pill batch brewed in a placed Ding from its formula slip, started by the menu button and run by the Ding's ticker. */
class DingBlockEntityTest {
    /**
     * The Ding sits here and the fixture's campfire sits at POS.below(); the fire test removes
     * that same block below.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @BeforeAll
    static void start() throws Exception {
        // Sets up the mod's registries and server support once, before any Fixture reads
        // registered blocks, items or formulas.
        ModTestSupport.start();
    }

    @Test
    void formulaSlipAndHerbsBrewThePillBatchOverTheBatchTicks() {
        Fixture f = new Fixture();
        // The fixture set 500 Qi before pressing start, so 400 left means the click took exactly
        // 100.
        assertEquals(400, ModAttachments.getData(f.player).qi(), "starting a batch costs 100 Qi");
        // The menu reports the batch as running straight after the fixture's button click, before
        // any tick.
        assertTrue(f.menu.forging());
        // Makes exactly maxProgress ticker calls, at game times 1, 2, … maxProgress; the checks
        // below expect the batch to be finished after the last of them.
        for (int tick = 1; tick <= f.menu.maxProgress(); tick++) f.tick(tick);

        AlchemyChemistry.Formula formula = AlchemyChemistry.formula("qingling");
        ItemStack pill = f.ding.getItem(DingBlockEntity.OUTPUT_SLOT);
        assertFalse(f.ding.isForging());
        assertTrue(pill.is(AlchemyContent.pill("qingling")));
        // The pill count must equal the formula's yield, and the effects must match a brew of
        // exactly the required herb counts, which is what the fixture loaded.
        assertEquals(formula.yield(), pill.getCount());
        assertEquals(AlchemyChemistry.brew(formula, formula.required()).effects(), PillData.effects(pill));
        // Material slots are numbered from 1 to materialSlotCount, the same range the fixture
        // filled, so all of them must have been consumed.
        for (int slot = 1; slot <= f.ding.materialSlotCount(); slot++) assertTrue(f.ding.getItem(slot).isEmpty());
        assertFalse(f.ding.getItem(DingBlockEntity.SLIP_SLOT).isEmpty(), "the slip is kept");
    }

    @Test
    void fireGoingOutMidBatchBurnsItToAshes() {
        Fixture f = new Fixture();
        // The first tick runs with the fire lit, so the batch is under way before the heat is
        // taken away.
        f.tick(1);
        f.level.removeBlock(POS.below(), false);
        // The second tick sees no campfire under the Ding, mid-batch.
        f.tick(2);

        assertFalse(f.ding.isForging());
        // A failed batch leaves ASHES in the output instead of a pill, and the herbs and stones
        // are still used up.
        assertTrue(f.ding.getItem(DingBlockEntity.OUTPUT_SLOT).is(ModItems.ASHES.get()));
        for (int slot = 1; slot <= f.ding.materialSlotCount(); slot++) assertTrue(f.ding.getItem(slot).isEmpty());
    }

    /** A crude iron Ding on a lit campfire holding the qingling slip, its herbs at full purity and 64 spirit stones, started through its menu. */
    private static final class Fixture {
        /**
         * A new server's overworld per fixture; the level is never ticked itself, only the Ding's
         * ticker is.
         */
        final ServerLevel level = new MinecraftServer().overworld();
        /**
         * The player who opens the menu and pays the start cost in Qi.
         */
        final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "alchemist"));
        final DingBlockEntity ding;
        final DingMenu menu;
        /**
         * Taken from the placed block state, so the tests run the same ticker the game would run.
         */
        final BlockEntityTicker<DingBlockEntity> ticker;

        Fixture() {
            // Flag 3 updates neighbours and notifies clients; the lit campfire directly below the
            // Ding is the fire the second test later removes.
            level.setBlock(POS.below(), Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true), 3);
            level.setBlock(POS, ModBlocks.CU_TIE_XIAODING.get().defaultBlockState(), 3);
            // Setting the Ding block creates its block entity at POS, which the cast relies on.
            ding = (DingBlockEntity) level.getBlockEntity(POS);
            BlockState state = level.getBlockState(POS);
            // Asks the placed state for its ticker for the DING block entity type.
            ticker = state.getTicker(level, ModBlockEntities.DING.get());
            // 500 Qi is enough for the 100-Qi start that the first test checks.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(500));
            ding.setItem(DingBlockEntity.SLIP_SLOT, new ItemStack(AlchemyContent.FORMULAS.get("qingling").get()));
            // A one-element array serves as a counter the lambda can change, since captured locals
            // must be effectively final; material slots start at 1.
            int[] slot = {1};
            // Each herb is placed one item per slot, count times, so a herb needed three times
            // fills three slots.
            AlchemyChemistry.formula("qingling").required().forEach((herb, count) -> {
                for (int i = 0; i < count; i++) {
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", herb)));
                    CompoundTag purity = new CompoundTag();
                    // Every herb carries purity 100 under this custom-data key.
                    purity.putInt("immortal_cultivation_mod.purity", 100);
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(purity));
                    ding.setItem(slot[0]++, stack);
                }
            });
            // The spirit stones go into the first slot after the last herb, as one stack of 64.
            ding.setItem(slot[0], new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
            // Window id 0; the menu is built straight from the block entity with no screen opened.
            menu = (DingMenu) ding.createMenu(0, player.getInventory(), player);
            // The fixture fails at once if the start click is refused, so both tests begin with a
            // running batch.
            assertTrue(menu.clickMenuButton(player, DingMenu.BUTTON_START));
        }

        /**
         * Moves the level clock to gameTime and then makes one ticker call with the current block
         * state, one server tick per call.
         */
        void tick(long gameTime) {
            level.setGameTime(gameTime);
            ticker.tick(level, POS, level.getBlockState(POS), ding);
        }
    }
}
