/*
 * Game test for lightning cast by a caster whose block-breaking preference is disabled. It first
 * disables SPELLS and then ALL for the caster, resetting the blocks, the cow's health and its fire
 * state before each round. Each round fires the lightning spell at a lightning rod standing on
 * oxidized copper. It then asserts that a nearby cow still takes vanilla lightning damage and
 * catches fire, that the copper stays oxidized and the rod unpowered, and that the bolt ends
 * without lighting any blocks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LightningBlockBreakingGameTests {

    @GameTest(template = "npc_combat_arena")
    public static void disabledSpellLightningPreservesCopperAndRodsButStillStrikesEntities(GameTestHelper h) {
        FakePlayer caster = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "safe-lightning-test"));
        caster.setGameMode(GameType.SURVIVAL);
        caster.setPos(h.absoluteVec(new Vec3(1.0, 5.0, 1.0)));

        BlockPos copper = h.absolutePos(new BlockPos(7, 3, 7));
        BlockPos rod = copper.above();
        Cow target = EntityType.COW.create(h.getLevel());
        h.assertTrue(target != null, "Lightning test target can be created");
        // Raising max health to 200 keeps the cow alive across both rounds and makes the loss
        // exact: the later check expects 200 to drop to 195, which is 5 points per strike.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        target.setHealth(200.0F);
        target.setNoAi(true);
        target.setNoGravity(true);
        // Puts the cow at the rod's base height, offset 0.75 on X and Z, so it stands beside the
        // rod and well inside the search box.
        target.setPos(Vec3.atBottomCenterOf(rod).add(0.75D, 0.0D, 0.75D));
        h.getLevel().addFreshEntity(target);
        // A zero-size box at the rod's centre, inflated by 4, gives an 8-block cube, which is used
        // to find the bolt and later to clean it up.
        AABB search = new AABB(Vec3.atCenterOf(rod), Vec3.atCenterOf(rod)).inflate(4.0D);
        try {
            for (BlockBreakingSettings.Category category : new BlockBreakingSettings.Category[] {
                    BlockBreakingSettings.Category.SPELLS,
                    BlockBreakingSettings.Category.ALL
            }) {
                // The blocks are re-placed every round so the second category starts from the same
                // oxidized, unpowered state; flag 2 sends the change to clients without neighbour
                // updates.
                h.getLevel().setBlock(copper, Blocks.OXIDIZED_COPPER.defaultBlockState(), 2);
                h.getLevel().setBlock(rod, Blocks.LIGHTNING_ROD.defaultBlockState(), 2);
                target.setHealth(200.0F);
                // Clearing the hurt cooldown lets the second round's bolt land its damage. Putting
                // out the fire means isOnFire reflects only this round's bolt.
                target.invulnerableTime = 0;
                target.setRemainingFireTicks(-1);
                // The mask holds only this round's category bit, so each category is tested on its
                // own.
                BlockBreakingSettings.setDisabledMask(caster, category.bit());
                LightningProjectileEntity spell = new LightningProjectileEntity(h.getLevel(), caster, false);

                // The hit point is half a block above the rod's centre, on its top face, matching
                // Direction.UP.
                spell.onHit(new BlockHitResult(Vec3.atCenterOf(rod).add(0.0D, 0.5D, 0.0D),
                        Direction.UP, rod, false));

                List<LightningBolt> bolts = h.getLevel().getEntitiesOfClass(LightningBolt.class, search);
                h.assertTrue(bolts.size() == 1, "Small lightning spell creates its normal single bolt");
                for (LightningBolt bolt : bolts) {
                    // A single tick applies the strike, so the damage and block checks below see
                    // its first effect.
                    bolt.tick();
                }

                // Exact float equality holds because 200 minus 5 is representable.
                h.assertTrue(target.getHealth() == 195.0F && target.isOnFire(),
                        "Terrain preference preserves vanilla lightning damage and ignition");
                h.assertTrue(h.getLevel().getBlockState(copper).is(Blocks.OXIDIZED_COPPER)
                        && !h.getLevel().getBlockState(rod).getValue(LightningRodBlock.POWERED),
                        "Disabled lightning cannot clean copper or activate lightning rods");

                for (LightningBolt bolt : bolts) {
                    // Up to 80 more ticks let the bolt run its remaining flashes; the assertion
                    // then requires it to have removed itself within that limit.
                    for (int tick = 0; tick < 80 && !bolt.isRemoved(); ++tick) {
                        bolt.tick();
                    }
                    h.assertTrue(bolt.isRemoved() && bolt.getBlocksSetOnFire() == 0,
                            "All subsequent lightning flashes remain non-destructive and expire normally");
                }
            }
        } finally {
            // Cleanup runs in finally so a failed assertion still removes the entities and
            // restores air. succeed is reached only when no assertion has thrown.
            target.discard();
            caster.discard();
            h.getLevel().getEntitiesOfClass(LightningBolt.class, search).forEach(Entity::discard);
            h.getLevel().setBlock(copper, Blocks.AIR.defaultBlockState(), 2);
            h.getLevel().setBlock(rod, Blocks.AIR.defaultBlockState(), 2);
        }
        h.succeed();
    }
}
