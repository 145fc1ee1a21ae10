/*
 * These game tests check the order in which rescues from a lethal hit fire. An equipped
 * tribulation doll comes first, then the protective jade pendant, then Luck. Life renewal, other
 * normal-priority death handlers and the vanilla totem must each also act before Luck. Shared
 * helpers build a fake player whose Luck is exactly 100 and a frozen zombie attacker, equip a
 * doll, and post a death event after zeroing health. Each test discards the entities it made
 * before calling succeed.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TribulationDollItem;
import com.example.immortal_cultivation_mod.spell.FentianLifeRenewal;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FateDeathProtectionGameTests {
    /**
     * Builds a fresh fake player with a random UUID at relative (8, 1, 8), centred on the block.
     * Luck is forced to exactly 100 by changing it by the difference; a player starting at 40, for
     * example, gets +60.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "rescue-order-test"));
        BlockPos pos = helper.absolutePos(new BlockPos(8, 1, 8));
        player.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        return player;
    }
    /**
     * The zombie only serves as the damage source, so its AI is off and it stays put. Its Luck is
     * driven to 0 by subtracting its current value.
     */
    private static LivingEntity attacker(GameTestHelper helper) {
        Zombie attacker = (Zombie)helper.spawn(EntityType.ZOMBIE, new BlockPos(8, 1, 12));
        attacker.setNoAi(true);
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        return attacker;
    }
    /**
     * Writes the stack straight into slot 0 of the "charm" curio. The same instance is returned,
     * so tests can watch it being consumed through isEmpty or getCount. orElseThrow fails the test
     * if the player has no curios inventory.
     */
    private static ItemStack equipDoll(ServerPlayer player, net.minecraft.world.item.Item doll) {
        ItemStack stack = new ItemStack(doll);
        CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get("charm").getStacks().setStackInSlot(0, stack);
        return stack;
    }
    /**
     * Health is set to 0 before posting, so handlers see a dead-looking entity. The mob-attack
     * source ties the death to the attacker. The returned event lets callers check whether some
     * handler canceled it.
     */
    private static LivingDeathEvent fatal(LivingEntity victim, LivingEntity attacker) {
        victim.setHealth(0);
        LivingDeathEvent event = new LivingDeathEvent(victim, victim.damageSources().mobAttack(attacker));
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Runs once per doll type, each time with a new player. Three lethal hits in turn should use
     * the doll, then the pendant, then Luck. The Luck rescue costs between 10 and 15, leaving 85
     * to 90.
     */
    @GameTest(template = "fate_test")
    public static void bothDollsAreConsumedBeforePendantAndLuck(GameTestHelper h) {
        LivingEntity attacker = attacker(h);
        for (net.minecraft.world.item.Item item : List.of(ModItems.TRIBULATION_DOLL.get(), ModItems.PURIFIED_TRIBULATION_DOLL.get())) {
            ServerPlayer player = player(h);
            ItemStack doll = equipDoll(player, item);
            ItemStack pendant = new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get());
            // The pendant sits in ordinary inventory slot 1, not in a curio slot.
            player.getInventory().setItem(1, pendant);
            // Captured so the test can show that no rescue in the chain adds an age penalty.
            int age = ModAttachments.getData(player).agePenalty();
            h.assertTrue(fatal(player, attacker).isCanceled() && player.isAlive(), "The equipped doll saves its owner");
            h.assertTrue(doll.isEmpty() && pendant.getCount() == 1 && LuckSystem.luck(player) == 100,
                    "Exactly the doll is consumed; the pendant and Luck remain available");
            h.assertTrue(ModAttachments.getData(player).agePenalty() == age, "A substitution is not counted as death");
            h.assertTrue(fatal(player, attacker).isCanceled() && pendant.isEmpty() && LuckSystem.luck(player) == 100,
                    "The next lethal hit consumes the pendant before Luck");
            h.assertTrue(fatal(player, attacker).isCanceled() && LuckSystem.luck(player) >= 85 && LuckSystem.luck(player) <= 90,
                    "Luck rescues only after the equipment has been used, charging once");
            h.assertTrue(ModAttachments.getData(player).agePenalty() == age, "Luck rescue also avoids death penalties");
            player.discard();
        }
        attacker.discard();
        h.succeed();
    }

    /**
     * Checks that a doll which cannot be used is left intact while Luck still saves the player.
     */
    @GameTest(template = "fate_test")
    public static void unusableDollFallsBackToLuckWithoutConsumingIt(GameTestHelper h) {
        ServerPlayer player = player(h);
        LivingEntity attacker = attacker(h);
        ItemStack doll = equipDoll(player, ModItems.TRIBULATION_DOLL.get());
        // Lifts the player 64 blocks, which the assertion below treats as leaving the doll no
        // landing spot.
        player.setPos(player.getX(), player.getY() + 64, player.getZ());
        h.assertTrue(fatal(player, attacker).isCanceled() && player.isAlive(),
                "Luck can rescue when no doll landing exists");
        h.assertTrue(doll.getCount() == 1 && LuckSystem.luck(player) >= 85 && LuckSystem.luck(player) <= 90,
                "An unusable doll is kept and only Luck is spent");
        player.discard();
        attacker.discard();
        h.succeed();
    }

    /**
     * Calls the doll and Luck handlers directly, bypassing the bus, with an event that is already
     * canceled. Both must leave the doll and Luck untouched.
     */
    @GameTest(template = "fate_test")
    public static void canceledDeathNeverSpendsAnotherDoll(GameTestHelper h) {
        ServerPlayer player = player(h);
        LivingEntity attacker = attacker(h);
        ItemStack doll = equipDoll(player, ModItems.TRIBULATION_DOLL.get());
        LivingDeathEvent event = new LivingDeathEvent(player, player.damageSources().mobAttack(attacker));
        event.setCanceled(true);
        TribulationDollItem.preventDeath(event);
        LuckSystem.miracle(event);
        h.assertTrue(doll.getCount() == 1 && LuckSystem.luck(player) == 100,
                "Already rescued deaths never spend a doll or Luck again");
        player.discard();
        attacker.discard();
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void lifeRenewalRunsBeforeLuckAndDeathCleanup(GameTestHelper h) {
        ServerPlayer player = player(h);
        LivingEntity attacker = attacker(h);
        // Makes the renewal method the active cultivation method, which the assertions expect to
        // start a pending renewal on the lethal hit.
        ModAttachments.setData(player, ModAttachments.getData(player).withActiveCultivationMethod("fentian_life_renewal"));
        int age = ModAttachments.getData(player).agePenalty();
        h.assertTrue(fatal(player, attacker).isCanceled() && player.isAlive() && FentianLifeRenewal.isPending(player),
                "Life renewal starts before Luck rescue");
        h.assertTrue(LuckSystem.luck(player) == 100 && ModAttachments.getData(player).agePenalty() == age,
                "Life renewal spends no Luck and applies no death penalty");
        // Restores health and clears the pending renewal before the player is discarded.
        player.setHealth(player.getMaxHealth());
        FentianLifeRenewal.clear(player);
        player.discard();
        attacker.discard();
        h.succeed();
    }

    /**
     * Registers a temporary handler that saves only this player by setting health to 1 and
     * canceling the event.
     */
    @GameTest(template = "fate_test")
    public static void normalPriorityProtectionRunsBeforeLuck(GameTestHelper h) {
        ServerPlayer player = player(h);
        LivingEntity attacker = attacker(h);
        java.util.function.Consumer<LivingDeathEvent> protection = event -> {
            if (event.getEntity() == player) {
                player.setHealth(1);
                event.setCanceled(true);
            }
        };
        // The false flag means this listener does not receive events that are already canceled.
        // The test expects the save to leave Luck at 100.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, protection);
        try {
            h.assertTrue(fatal(player, attacker).isCanceled() && player.isAlive() && LuckSystem.luck(player) == 100,
                    "A normal-priority protection handler can save the victim without spending Luck");
        } finally {
            // Unregistering in finally keeps the listener from leaking into other tests on the
            // shared bus, even when the assertion throws.
            NeoForge.EVENT_BUS.unregister(protection);
            player.discard();
            attacker.discard();
        }
        h.succeed();
    }

    /**
     * Uses a cow and a real hurt call of 1000 damage instead of posting the event directly. This
     * lets the vanilla totem path run on actual lethal damage.
     */
    @GameTest(template = "fate_test")
    public static void vanillaTotemIsUsedBeforeLuckOnActualLethalDamage(GameTestHelper h) {
        Cow victim = (Cow)h.spawn(EntityType.COW, new BlockPos(8, 1, 8));
        LivingEntity attacker = attacker(h);
        victim.setNoAi(true);
        LuckSystem.change(victim, 100 - LuckSystem.luck(victim));
        ItemStack totem = new ItemStack(Items.TOTEM_OF_UNDYING);
        // The totem goes in the offhand, one of the hand slots the vanilla totem check reads.
        victim.setItemSlot(EquipmentSlot.OFFHAND, totem);
        victim.hurt(victim.damageSources().mobAttack(attacker), 1_000);
        h.assertTrue(victim.isAlive() && totem.isEmpty() && LuckSystem.luck(victim) == 100,
                "The vanilla lethal-damage path consumes a totem before Luck gets involved");
        victim.discard();
        attacker.discard();
        h.succeed();
    }
}
