/*
 * Equips one accessory in a named Curios slot on a FakePlayer that has joined the server's player
 * list. Each test then drives the game's own damage, healing or player-tick path to see the
 * accessory act. The ring wearer's 5-point hit breaks a Dielang shield on a zombie and is recorded
 * as a Dao guidance observation. The soul anchor pearl absorbs a magic hit of a million and leaves
 * a living corpse that heal() no longer affects. The blood fang pendant, worn by a living corpse
 * whose grudge is already full, leaves ten Blood untouched.
 */
package com.example.immortal_cultivation_mod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Worn accessories acting on the game's own hits: the shield-breaker ring and the soul anchor pearl, and the blood fang pendant's feeding. */
class AccessoryHooksTest {
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    /**
     * The player joins the player list before anything is equipped; the accessory goes into index
     * 0 of the named slot type.
     */
    private static ServerPlayer wearing(Item accessory, String slot) {
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "wearer"));
        level.getServer().getPlayerList().placeNewPlayer(player);
        // The player's Curios inventory must be present, or orElseThrow fails the test.
        CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio(slot, 0, new ItemStack(accessory));
        return player;
    }

    @Test
    void ringWearersHitShattersTheWaveShieldAndIsObserved() {
        ServerPlayer wearer = wearing(ModItems.SHIELD_BREAKER_RING.get(), "ring");
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        // activateNext gives the zombie its shield before the hit lands.
        DielangShield.activateNext(zombie);
        float before = zombie.getHealth();

        // The hit uses the wearer's player-attack source, so the ring sees its wearer as the
        // attacker.
        zombie.hurt(wearer.damageSources().playerAttack(wearer), 5.0F);

        assertFalse(DielangShield.hasShield(zombie), "the 12-point shield would have held a 5-point hit");
        assertTrue(zombie.getHealth() < before, "the hit passes the broken shield");
        // The guide_ring_triggered observation, with count 1, is read from the wearer's persistent
        // data under DaoGuidanceSystem.ROOT_TAG.
        assertTrue(DaoGuidanceObservations.observed(
                wearer.getPersistentData().getCompound(DaoGuidanceSystem.ROOT_TAG), "guide_ring_triggered", 1));
    }

    @Test
    void pearlTurnsALethalHitIntoALivingCorpseThatOrdinaryHealingSkips() {
        ServerPlayer player = wearing(ModItems.SOUL_ANCHOR_PEARL.get(), "charm");

        // A million points of magic damage is a lethal hit, the case the pearl is tested against.
        player.hurt(player.damageSources().magic(), 1_000_000.0F);

        assertTrue(player.isAlive());
        assertTrue(CultivationAccessoryItem.isLivingCorpse(player));
        assertFalse(CultivationAccessoryItem.hasSoulAnchorPearl(player), "the pearl is spent");
        // Health is read after the pearl fires and compared after healing 5, which must change
        // nothing.
        float health = player.getHealth();
        player.heal(5.0F);
        assertEquals(health, player.getHealth());
    }

    @Test
    void pendantLeavesBloodALivingCorpseWithFullGrudgeCannotTake() {
        ServerPlayer player = wearing(ModItems.BLOOD_FANG_PENDANT.get(), "necklace");
        // Sets the living corpse flag directly and a billion grudge, without going through the
        // pearl.
        player.getPersistentData().putBoolean(CultivationAccessoryItem.LIVING_CORPSE_TAG, true);
        UndeadControl.addLivingCorpseGrudge(player, 1_000_000_000L);
        player.getInventory().add(new ItemStack(ModItems.BLOOD.get(), 10));

        // One accessory tick is run by hand, and all ten Blood must still be in the inventory
        // afterwards.
        CultivationAccessoryItem.tickPlayer(player);

        assertEquals(10, player.getInventory().countItem(ModItems.BLOOD.get()), "nine Blood went as a crystal for no grudge");
    }
}
