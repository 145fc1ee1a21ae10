/*
 * Server game tests that spawn entities in the combat arena template, call hurt to fire the damage
 * hook, and call the tick hook by hand. This checks that a spell hit launches away from the caster
 * and that a launched player breaks the stone it hits. It also checks that plain movement with no
 * recorded impact breaks nothing. Further assertions cover the scaling and caps of strength and
 * blockBudget, and the clamping in ExternalQiSize.
 */
package com.example.immortal_cultivation_mod.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatKnockbackGameTests {
    @GameTest(template = "npc_combat_arena")
    public static void spellsLaunchTargetsAwayFromAttacker(GameTestHelper h) {
        // The caster stands two blocks behind the target on Z, so a push away from it must be in
        // +Z.
        var attacker = h.spawn(EntityType.PIG, new BlockPos(4, 4, 4));
        var target = h.spawn(EntityType.COW, new BlockPos(4, 4, 6));
        attacker.setNoAi(true);
        target.setNoAi(true);
        target.setDeltaMovement(Vec3.ZERO);
        h.assertTrue(target.hurt(target.damageSources().indirectMagic(attacker, attacker), 4.0F),
                "Spell hit accepted");
        // Calling the tick hook directly applies the pending knockback at once: strength(4) is
        // 0.5, and from rest vanilla knockback sets the velocity to about 0.5 in +Z, above the
        // 0.30 threshold.
        CombatKnockback.tick(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(target));
        h.assertTrue(target.getDeltaMovement().z > 0.30, "Magic impact pushes away from the caster");
        h.assertTrue(CombatKnockback.strength(100.0F) > CombatKnockback.strength(4.0F),
                "Heavy hits launch harder");
        // Float.MAX_VALUE must land exactly on the 256 cap, and NaN must yield 0.
        h.assertTrue(CombatKnockback.blockBudget(100.0F) > CombatKnockback.blockBudget(4.0F)
                && CombatKnockback.blockBudget(Float.MAX_VALUE) == 256
                && CombatKnockback.blockBudget(Float.NaN) == 0,
                "Damage-scaled terrain work is finite and capped");
        attacker.discard();
        target.discard();
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void launchedPlayerBreaksContactButNotBedrock(GameTestHelper h) {
        var attacker = h.spawn(EntityType.PIG, new BlockPos(4, 5, 3));
        attacker.setNoAi(true);
        // A fake player makes the target a ServerPlayer, the only case that breaks blocks;
        // isInvulnerableTo is overridden so the hurt call can land.
        var target = new net.neoforged.neoforge.common.util.FakePlayer(h.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "slam-target")) {
            @Override
            public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
                return false;
            }
        };
        attacker.setPos(h.absoluteVec(new Vec3(4.5, 5.0, 3.5)));
        target.setPos(h.absoluteVec(new Vec3(4.5, 5.0, 5.5)));
        target.setOnGround(true);
        target.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Spawn invulnerability on a freshly created player would discard the hit, so the field is
        // set to zero by reflection.
        try {
            var field = net.minecraft.server.level.ServerPlayer.class
                    .getDeclaredField("spawnInvulnerableTime");
            field.setAccessible(true);
            field.setInt(target, 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }

        // Stone and bedrock both lie in the swept path; the stone's centre is closer to the
        // player's box centre, so it becomes the contact block. For damage under 25 the radius
        // stays below one block, so only that block is in range.
        h.setBlock(new BlockPos(4, 5, 6), Blocks.STONE);
        h.setBlock(new BlockPos(4, 6, 6), Blocks.BEDROCK);
        // A mob attack is not a player melee hit, so the budget is not zeroed by the heavy-attack
        // rule.
        h.assertTrue(target.hurt(target.damageSources().mobAttack(attacker), 8.0F),
                "Player impact accepted");
        CombatKnockback.tick(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(target));
        h.assertTrue(h.getBlockState(new BlockPos(4, 5, 6)).isAir(),
                "Knockback collision removes contact stone");
        h.assertTrue(h.getBlockState(new BlockPos(4, 6, 6)).is(Blocks.BEDROCK),
                "Unbreakable contact survives");
        attacker.discard();
        target.discard();
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void movementWithoutAttackCannotBreakTerrain(GameTestHelper h) {
        var player = new net.neoforged.neoforge.common.util.FakePlayer(h.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "slam-walker"));
        player.setPos(h.absoluteVec(new Vec3(4.5, 5.0, 5.5)));
        // Speed alone creates no impact entry, so the tick hook returns immediately and the stone
        // stays.
        player.setDeltaMovement(0.0, 0.0, 2.0);
        h.setBlock(new BlockPos(4, 5, 6), Blocks.STONE);
        CombatKnockback.tick(
                new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(player));
        h.assertTrue(h.getBlockState(new BlockPos(4, 5, 6)).is(Blocks.STONE),
                "Sprinting is not an impact");
        // With no stored percent, scale falls back to 100 %; extreme network values clamp to the
        // 10 and 200 bounds.
        h.assertTrue(ExternalQiSize.scale(player) == 1.0
                && ExternalQiSize.clampPercent(Integer.MAX_VALUE) == 200
                && ExternalQiSize.clampPercent(Integer.MIN_VALUE) == 10,
                "Size starts at normal and clamps network input");
        player.discard();
        h.succeed();
    }
}
