/*
 * Checks that the wind feather fan casts on use whether or not the player is sneaking. It gives a
 * survival fake player 1,000 qi and a cultivation level, then uses the fan twice, clearing the
 * cooldown in between. Each cast is expected to cost 20 qi. The stack should gain no "WindFanOpen"
 * data and should keep a base attack damage of 11.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HigherWeaponInteractionGameTests {
    @GameTest(template = "fate_test")
    public static void fanCastsWithoutShiftToggle(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "fan-controls"));
        player.setGameMode(GameType.SURVIVAL);
        // The player gets a cultivation level string and 1,000 qi, so each assertion below can
        // read the qi cost as a plain difference: 1000 → 980 → 960.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(1_000));
        ItemStack stack = new ItemStack((ItemLike) ModItems.WIND_FEATHER_FAN.get());
        HigherWeaponItem item = (HigherWeaponItem) stack.getItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Runs on the server level, so ready() and HigherWeaponCombat.cast run directly and spend
        // qi with no client round trip.
        item.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(ModAttachments.getData(player).qi() == 980, "New fan casts immediately without unfolding");

        // The first cast put the item on cooldown, and ready() rejects any use while that lasts,
        // so the cooldown must be cleared or the sneaking cast would leave qi at 980.
        player.getCooldowns().removeCooldown(item);
        player.setShiftKeyDown(true);
        item.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(ModAttachments.getData(player).qi() == 960, "Sneaking uses ordinary wind blade instead of toggling");
        helper.assertTrue(!HigherWeaponItem.data(stack).contains("WindFanOpen"), "No fold state is created");
        // Checked after both uses to show that sneaking did not switch the stack to another damage
        // value.
        helper.assertTrue(QiInfusedWeapon.baseAttackDamage(stack) == 11, "Fan retains its usable form's damage");
        helper.succeed();
    }
}
