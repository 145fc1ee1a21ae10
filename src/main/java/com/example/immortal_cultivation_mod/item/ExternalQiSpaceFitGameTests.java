/*
 * Game tests for ExternalQiSpaceFit, which shrinks external Qi slashes to fit the space around a
 * player, and for the settings and packet that turn it on or off. Each test clears a stone-floored
 * room and may raise two walls that form a one-block corridor along +z. It places a fake player at
 * the room's centre and compares fitted sizes or saved slash data with and without fitting. The
 * second test also sends the outward-Qi settings payload through its stream codec and back.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.entity.ExternalQiSpaceFit;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalQiSpaceFitGameTests {
    private static FakePlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "space-fit"));
        // Relative (12.5, 3, 12.5) is the centre of column x = 12, standing on the floor at y = 2,
        // halfway between the walls at x = 11 and x = 13.
        player.setPos(helper.absoluteVec(new Vec3(12.5D, 3.0D, 12.5D)));
        return player;
    }

    /**
     * Lays a 16 by 16 stone floor at y = 2 and sets y = 3 to 11 above it to air, so each test
     * starts with open space.
     */
    private static void clearRoom(GameTestHelper helper) {
        for (int x = 5; x <= 20; x++) {
            for (int z = 5; z <= 20; z++) {
                helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                for (int y = 3; y <= 11; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
    }

    /**
     * Two walls five blocks high at x = 11 and x = 13, running from z = 8 to z = 17, leave one
     * open column at x = 12. present = false turns them back to air.
     */
    private static void walls(GameTestHelper helper, boolean present) {
        for (int x : new int[]{11, 13}) {
            for (int z = 8; z <= 17; z++) {
                for (int y = 3; y <= 7; y++) {
                    helper.setBlock(new BlockPos(x, y, z), present ? Blocks.STONE : Blocks.AIR);
                }
            }
        }
    }

    @GameTest(template = "npc_combat_arena")
    public static void spaceFitDetectsEnclosuresButNotOutdoorGround(GameTestHelper helper) {
        clearRoom(helper);
        FakePlayer player = player(helper);
        Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
        helper.assertTrue(QiInfusedWeapon.outwardQiAutoFitEnabled(player),
            "Space fitting defaults on");
        // Stage 2 with a requested size of 4.0 must come back unchanged on open ground.
        helper.assertTrue(ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, false) == 4.0D,
            "Ordinary outdoor ground does not shrink external Qi");
        walls(helper, true);
        // For stages 0 to 2, the horizontal half-width is the blade reach times the axis's x
        // component, plus the half thickness times the x component of the perpendicular. It must
        // stay within 0.42 of the player's centre line.
        for (int stage = 0; stage < 3; stage++) {
            double fitted = ExternalQiSpaceFit.fit(player, forward, stage, 4.0D, false);
            Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
            Vec3 perpendicular = forward.cross(axis).normalize();
            double horizontal = ExternalQiVfxShape.bladeReach(fitted)
                * Math.abs(axis.x)
                + ExternalQiVfxShape.halfThickness(fitted)
                * Math.abs(perpendicular.x);
            helper.assertTrue(fitted < 1.0D && horizontal <= 0.42001D,
                "Every blade orientation, including its tips and thickness, fits the one-block corridor");
        }
        // With fitting turned off, the walls are ignored and the full 4.0 comes back.
        QiInfusedWeapon.setOutwardQiAutoFit(player, false);
        helper.assertTrue(ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, false) == 4.0D,
            "Disabled setting keeps full size");
        FakePlayer copy = player(helper);
        // A second player receives the first player's persistent data, which checks that the off
        // setting is copied.
        QiInfusedWeapon.copyPersistentData(player, copy);
        helper.assertTrue(!QiInfusedWeapon.outwardQiAutoFitEnabled(copy),
            "Disabled preference survives player cloning");
        copy.discard();
        QiInfusedWeapon.setOutwardQiAutoFit(player, true);
        walls(helper, false);
        // A 7 by 7 stone roof at y = 5 leaves two air blocks above the floor, so height limits the
        // slash instead of width.
        for (int x = 9; x <= 15; x++) {
            for (int z = 9; z <= 15; z++) {
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        double roofFit = ExternalQiSpaceFit.fit(player, forward, 0, 4.0D, false);
        helper.assertTrue(roofFit < 4.0D, "A low ceiling also limits diagonal slashes");
        // true as the last argument requests the cone shape; its fitted size must be 0.73 or less.
        double coneFit = ExternalQiSpaceFit.fit(player, forward, 2, 4.0D, true);
        helper.assertTrue(coneFit <= 0.73D, "Cone radius fits below the ceiling too");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void fittedReleaseKeepsDamageCostAndSavedSize(GameTestHelper helper) {
        clearRoom(helper);
        walls(helper, true);
        FakePlayer player = player(helper);
        // Yaw and pitch of 0 face +z, along the corridor.
        player.setYRot(0.0F); player.setXRot(0.0F);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);
        // Holds the unfitted pass's saved data. The loop runs false before true because the fitted
        // pass compares against it.
        CompoundTag full = null;
        for (boolean enabled : new boolean[]{false, true}) {
            QiInfusedWeapon.setOutwardQiAutoFit(player, enabled);
            // Qi is reset to 1000 on each pass, so the 900 checked below means a release costs 100
            // whether or not it was fitted.
            QiInfusedWeapon.setQi(sword, 1000.0D);
            helper.assertTrue(WeaponQiSlashEntity.release(player, 2, false),
                "Real player release succeeds");
            var shot = helper.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class,
                player.getBoundingBox().inflate(3.0D)).getFirst();
            CompoundTag tag = new CompoundTag();
            shot.saveWithoutId(tag);
            if (!enabled) {
                full = tag;
            } else {
                helper.assertTrue(tag.getDouble("Radius") < full.getDouble("Radius")
                    && tag.getDouble("Radius") < 0.2D,
                    "Real release applies a radius small enough for the corridor");
                helper.assertTrue(tag.getFloat("Damage") == full.getFloat("Damage")
                    && tag.getInt("RemainingBlocks") == full.getInt("RemainingBlocks")
                    && tag.getDouble("MaxDistance") == full.getDouble("MaxDistance")
                    && tag.getInt("LaunchPassThroughTicks") == 0,
                    "Fitting preserves damage, destruction capacity, range, and launch pass-through");
                // Loading and re-saving the fitted tag must keep the same Radius, so a value under
                // 0.2 survives a reload.
                shot.load(tag);
                CompoundTag saved = new CompoundTag();
                shot.saveWithoutId(saved);
                helper.assertTrue(saved.getDouble("Radius") == tag.getDouble("Radius"),
                    "Tiny fitted radius survives reload");
            }
            helper.assertTrue(QiInfusedWeapon.getQi(sword) == 900.0D,
                "Fitting keeps the existing Qi payment");
            shot.discard();
        }
        // Each payload is encoded and then decoded on the same buffer. clear() resets the read and
        // write indices for the next pass, and release() in finally frees the Netty buffer.
        var serializationBuffer = Unpooled.buffer();
        var codecBuffer = new RegistryFriendlyByteBuf(serializationBuffer, helper.getLevel().registryAccess());
        try {
            for (boolean enabled : new boolean[]{false, true}) {
                var expected = new CombatPayloads
                    .ServerboundSetOutwardQiPayload(true, false, enabled);
                CombatPayloads
                    .ServerboundSetOutwardQiPayload.STREAM_CODEC.encode(codecBuffer, expected);
                helper.assertTrue(expected.equals(CombatPayloads
                    .ServerboundSetOutwardQiPayload.STREAM_CODEC.decode(codecBuffer)),
                    "Setting packet retains all three independent toggles");
                codecBuffer.clear();
            }
        } finally {
            codecBuffer.release();
        }
        player.discard();
        helper.succeed();
    }
}
