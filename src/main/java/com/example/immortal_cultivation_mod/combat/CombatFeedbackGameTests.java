/*
 * Server-side game tests that drive CombatFeedbackEvents and CombatFeedbackProfile with freshly
 * created entities and check what they report back. The tests check that injury flag bits follow
 * the real damage source, and that feedback is counted only for hits, blocks, landings and dashes
 * that actually take place. They also check that weak-Qi state survives the network payload and
 * that landing craters respect world rules and protected blocks. Each test spawns its own pigs,
 * zombies, fake players or NPCs, reads emission counts and flags from CombatFeedbackEvents, and
 * discards what it created. The assertions pair the bits as 1 blood, 2 fire, 4 frost, 8
 * electrical, 16 generic magic and 0x40 weak Qi.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatFeedbackGameTests {
    /**
     * Checks that projectile entities passed as the direct source of a generic thrown or magic
     * source still yield their element's flag. It also checks that an element forced through
     * hurtWithFlags applies to that one call only, even when the hurt is rejected.
     */
    @GameTest(template = "fate_test")
    public static void spellElementsSurviveGenericDamageTypesWithoutLeaking(GameTestHelper helper) {
        Pig target = EntityType.PIG.create(helper.getLevel());
        Zombie caster = EntityType.ZOMBIE.create(helper.getLevel());
        target.setPos(helper.absoluteVec(new Vec3(2.0, 2.0, 2.0)));
        // The caster stands two blocks toward negative z so the sources have a real attacker
        // position near the target.
        caster.setPos(target.position().add(0.0, 0.0, -2.0));
        var lightning = new LightningProjectileEntity(
            helper.getLevel(), caster, false);
        var ice = new ElementalTechniqueProjectileEntity(
            helper.getLevel(), caster, ElementalTechniqueProjectileEntity
                .Kind.BINGZHUI_YU);
        var flame = new ElementalTechniqueProjectileEntity(
            helper.getLevel(), caster, ElementalTechniqueProjectileEntity
                .Kind.YANBAO_DAN);

        // The thrown source is the same for all three projectiles, so the differing results (8, 4,
        // 2) can only come from the projectile entity itself.
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(
            target, target.damageSources().thrown(lightning, caster)) == 8,
            "Lightning thrown damage creates electrical injuries, not physical blood");

        helper.assertTrue(CombatFeedbackEvents.injuryFlags(
            target, target.damageSources().thrown(ice, caster)) == 4,
            "Ice projectile metadata applies frost before its status effect is added");
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(
            target, target.damageSources().thrown(flame, caster)) == 2,
            "Fire projectile metadata applies burn without misleading blood particles");

        DamageSource magic = target.damageSources().indirectMagic(caster, caster);
        // Forces the electrical flag onto an indirect magic source whose direct and causing entity
        // are both the zombie, so no projectile carries the element.
        CombatFeedbackEvents.hurtWithFlags(target, magic, 2.0F, 8);
        helper.assertTrue((CombatFeedbackEvents.lastInjuryFlags(target)
            & 8) != 0,
            "Caster-only lightning damage reaches the confirmed-hit payload with its element");
        // The same source checked again after the call must fall back to plain magic (16), proving
        // the forced flag was cleared rather than stored.
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(target, magic)
            == 16,
            "Temporary damage classification cannot leak to later generic magic attacks");

        // With the target invulnerable the hurt is rejected, so the count stays at the 1 emitted
        // above. The next injuryFlags call still returns 16 instead of the forced 2.
        target.setInvulnerable(true);
        CombatFeedbackEvents.hurtWithFlags(target, magic, 2.0F, 2);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(target) == 1
            && CombatFeedbackEvents.injuryFlags(target, magic) == 16,
            "Rejected typed spell damage emits nothing and still clears its temporary flags");
        target.discard();
        caster.discard();
        lightning.discard();
        ice.discard();
        flame.discard();
        helper.succeed();
    }

    /**
     * Checks that the weak-Qi bit 0x40 follows the current Qi stored on the server for both a
     * player attachment and an NPC. The bit must also pass through the Effect payload codec.
     */
    @GameTest(template = "fate_test")
    public static void weakQiFeedbackUsesServerPlayerAndNpcState(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "WeakQiVfx"));
        String realm = "\u7b51\u57fa\u524d\u671f";
        ModAttachments.CultivationData data =
            ModAttachments.getData(player).withCultivationLevel(realm);
        int maximum = CultivationLevels
            .getLevelDef(realm).maxQi();
        // The cut-off is rounded up, so Qi equal to it is not weak and one less is. For example, a
        // maximum of 1000 gives 150 as not weak and 149 as weak.
        int threshold = (int) Math.ceil(maximum * 0.15);
        ModAttachments.setData(player, data.withQi(threshold));
        DamageSource source = player.damageSources().magic();
        helper.assertTrue((CombatFeedbackEvents.injuryFlags(player, source)
            & 0x40) == 0,
            "Fifteen percent Qi is not weakened");
        ModAttachments.setData(player, data.withQi(threshold - 1));
        helper.assertTrue((CombatFeedbackEvents.injuryFlags(player, source)
            & 0x40) != 0,
            "Remote players below fifteen percent carry authoritative weak-Qi feedback");
        // Fall damage must return 0 even while the player's Qi is below the cut-off, so weak Qi
        // only marks attack-type sources.
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(player, player.damageSources().fall())
            == 0,
            "Low Qi never turns environmental damage into weapon impacts");

        ZhujiCultivatorEntity npc = ModEntities.ZHUJI_CULTIVATOR.get().create(helper.getLevel());
        int npcMaximum = npc.npcMaxQi();
        // Draining by the full maximum empties the NPC's Qi; restoring by the same amount brings
        // it back above the cut-off.
        NpcProfile.drainQi(npc, npc.npcArchetype(), npcMaximum);
        helper.assertTrue((CombatFeedbackEvents.injuryFlags(npc, source)
            & 0x40) != 0,
            "Depleted NPCs carry the same weak-Qi flag");
        NpcProfile.restoreQi(npc, npc.npcArchetype(), npcMaximum);
        helper.assertTrue((CombatFeedbackEvents.injuryFlags(npc, source)
            & 0x40) == 0,
            "Restored NPC Qi stops weak feedback");

        var packet = new CombatFeedbackPayloads.Effect(helper.getLevel().dimension().location(),
            CombatFeedbackPayloads.Kind.HIT, player.getId(), Vec3.ZERO,
            new Vec3(0.0, 0.0, 1.0), 0.5F,
            192, 5);
        var buffer = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            CombatFeedbackPayloads.Effect.STREAM_CODEC.encode(buffer, packet);
            var decoded = CombatFeedbackPayloads.Effect.STREAM_CODEC.decode(buffer);
            helper.assertTrue(decoded.injuryFlags() == 64,
                "Weak-Qi bit survives packet round trip while unknown bits are discarded");
        } finally {
            buffer.release();
            player.discard();
            npc.discard();
        }
        helper.succeed();
    }

    /**
     * Checks the pure severity curve and the flag chosen for each vanilla damage type on a plain
     * pig.
     */
    @GameTest(template = "fate_test")
    public static void severityAndInjuryFlagsFollowRealDamage(GameTestHelper helper) {
        helper.assertTrue(CombatFeedbackProfile.hitIntensity(0.0F, 20.0F) == 0.0F
            && CombatFeedbackProfile.hitIntensity(Float.NaN, 20.0F) == 0.0F,
            "No effect severity for invalid or zero damage");
        // Traced through hitIntensity: 4 damage on 20 health gives 0.12 + 0.88·ln(1.5)/ln(101) ≈
        // 0.197, below HEAVY. 50 on 10000 gives ≈ 0.498, which counts as heavy. 400 on 10000 gives
        // ≈ 0.870, which counts as massive. The relative term is negligible at that much health.
        helper.assertTrue(CombatFeedbackProfile.hitIntensity(4.0F, 20.0F)
            < CombatFeedbackProfile.HEAVY
            && CombatFeedbackProfile.heavy(CombatFeedbackProfile.hitIntensity(50.0F, 10_000.0F))
            && CombatFeedbackProfile.massive(CombatFeedbackProfile.hitIntensity(400.0F, 10_000.0F)),
            "Normal, heavy and massive actual damage produce distinct intensity bands even on cultivation health");
        float previous = 0.0F;
        // Float.MAX_VALUE pushes the logarithmic term past 1, so the last value checks the clamp
        // to 1.0.
        for (float damage : new float[] {1.0F, 4.0F, 15.0F, 50.0F, 100.0F, 400.0F, 10_000.0F,
            Float.MAX_VALUE}) {
            float value = CombatFeedbackProfile.hitIntensity(damage, 10_000.0F);
            helper.assertTrue(value >= previous && value <= 1.0F,
                "Severity is monotonic and bounded");
            previous = value;
        }

        Pig pig = EntityType.PIG.create(helper.getLevel());
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(pig, pig.damageSources().mobAttack(zombie))
            == 1, "Physical damage has blood flag");
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(pig, pig.damageSources().onFire())
            == 2, "Burn damage has fire flag, not blood");
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(pig, pig.damageSources().freeze())
            == 4, "Freeze damage has frost flag");
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(pig, pig.damageSources().lightningBolt())
            == 8, "Lightning damage has electrical flag");
        helper.assertTrue(CombatFeedbackEvents.injuryFlags(pig, pig.damageSources().fall()) == 0,
            "Falling uses ground contact, not weapon hit flash");
        pig.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void confirmedHitsAndBlocksDoNotInventDuplicateImpacts(GameTestHelper helper) {
        Pig pig = EntityType.PIG.create(helper.getLevel());
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        pig.setPos(helper.absoluteVec(new Vec3(2.0, 2.0, 2.0)));
        zombie.setPos(pig.position().add(0.0, 0.0, -2.0));
        DamageSource source = pig.damageSources().mobAttack(zombie);

        // A zero-damage hit and a hit while invulnerable are both rejected before any feedback, so
        // the count must still be 0.
        pig.hurt(source, 0.0F);
        pig.setInvulnerable(true);
        pig.hurt(source, 4.0F);
        pig.setInvulnerable(false);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 0,
            "Zero damage and rejected attacks produce no hit VFX");
        pig.hurt(source, 4.0F);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
            "Actual applied hit emits feedback");
        // Resetting invulnerableTime lets vanilla accept a second hit in the same tick. The count
        // stays at 1, so the limit comes from the feedback side, not from vanilla's hurt cooldown.
        pig.invulnerableTime = 0;
        pig.hurt(source, 2.0F);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
            "Multiple hits on same entity in one tick stay bounded");

        LivingShieldBlockEvent block = new LivingShieldBlockEvent(
            pig, new DamageContainer(source, 3.0F), false);
        CombatFeedbackEvents.shieldBlock(block);
        block.setBlocked(true);
        block.setCanceled(true);
        CombatFeedbackEvents.shieldBlock(block);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
            "Failed and canceled block events never flash");
        block.setCanceled(false);
        CombatFeedbackEvents.shieldBlock(block);
        // Calling twice on the same successful block still moves the count from 1 to 2 only.
        CombatFeedbackEvents.shieldBlock(block);
        helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 2,
            "Successful block emits once independently of hit");
        // The zombie is two blocks toward negative z, so the direction from attacker through
        // target points toward positive z.
        helper.assertTrue(CombatFeedbackEvents.incomingDirection(pig, source).z > 0.5,
            "Impact direction travels away from attacker, through target");
        pig.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test", timeoutTicks = 40)
    public static void landingAndDashRequireRealTransitions(GameTestHelper helper) {
        Pig pig = EntityType.PIG.create(helper.getLevel());
        Vec3 base = helper.absoluteVec(new Vec3(2.0, 2.0, 2.0));
        pig.setPos(base.add(0.0, 8.0, 0.0));
        pig.setOnGround(true);
        pig.setNoGravity(true);
        CombatFeedbackEvents.tickMovement(pig);
        for (int i = 1; i <= 8; i++) {
            int step = i;
            // Each step runs on its own later tick, so tickMovement sees a real sequence of
            // airborne ticks before the landing.
            helper.runAfterDelay(i, () -> {
                pig.setPos(base.add(0.0, 8 - step, 0.0));
                pig.setOnGround(step == 8);
                pig.setDeltaMovement(0.0, step == 8 ? 0.0 : -1.0, 0.0);
                CombatFeedbackEvents.tickMovement(pig);
            });
        }
        helper.runAfterDelay(9L, () -> {
            helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
                "One actual landing emits one ground event");
            CombatFeedbackEvents.tickMovement(pig);
            helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
                "Standing still never repeats landing");
            // Move the entity far away while airborne; snapping it back to the
            // ground afterwards must not count as a landing.
            pig.setPos(base.add(30.0, 20.0, 0.0));
            pig.setOnGround(false);
        });
        // One airborne tick at the far position is recorded before the snap back, so the move to
        // the ground looks like a correction rather than a fall.
        helper.runAfterDelay(10L, () -> CombatFeedbackEvents.tickMovement(pig));
        helper.runAfterDelay(11L, () -> {
            pig.setPos(base);
            pig.setOnGround(true);
            CombatFeedbackEvents.tickMovement(pig);
            helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 1,
                "Teleport correction cannot create a landing crater");

            CombatFeedbackEvents.dashTravel(pig, base, base.add(3.0, 0.0, 0.0), 0.5F);
            // The count goes from 1 to 3, so a dash adds one contact at its start and one at its
            // end.
            helper.assertTrue(CombatFeedbackEvents.emittedCount(pig) == 3,
                "Explicit dash produces both start and stop contacts");
            pig.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena")
    public static void landingCraterHonorsWorldRulesAndProtectedMaterials(GameTestHelper helper) {
        Pig pig = EntityType.PIG.create(helper.getLevel());
        BlockPos center = helper.absolutePos(new BlockPos(10, 5, 10));
        Vec3 feet = Vec3.atBottomCenterOf(center.above());
        pig.setPos(feet);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                helper.getLevel().setBlockAndUpdate(center.offset(x, 0, z), Blocks.DIRT.defaultBlockState());
            }
        }
        helper.getLevel().setBlockAndUpdate(center, Blocks.BEDROCK.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(center.east(), Blocks.CHEST.defaultBlockState());
        GameRules.BooleanValue rule = helper.getLevel().getGameRules()
            .getRule(GameRules.RULE_MOBGRIEFING);
        boolean previous = rule.get();
        try {
            // With mobGriefing off, even a 0.9 intensity landing must break nothing.
            rule.set(false, helper.getLevel().getServer());
            helper.assertTrue(CombatFeedbackEvents.landingCrater(pig, feet, 0.9F) == 0,
                "Mob griefing disables all landing destruction");

            rule.set(true, helper.getLevel().getServer());
            FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "landing-test"));
            player.setPos(feet);
            helper.assertTrue(CombatFeedbackEvents.landingCrater(player, feet, 1.0F) == 0
                && helper.getLevel().getBlockState(center.west()).is(Blocks.DIRT),
                "Even the strongest player landing leaves terrain intact");
            player.discard();

            helper.assertTrue(CombatFeedbackEvents.landingCrater(pig, feet, 0.2F) == 0,
                "Ordinary landings remain visual only");
            int broken = CombatFeedbackEvents.landingCrater(pig, feet, 0.9F);
            // The assertion bounds the broken count at 18 (3 + 2 + 1 + 12) while requiring at
            // least one broken block.
            helper.assertTrue(broken > 0
                && broken <= 3 + 2 + 1 + 12,
                "Heavy landing produces only small bounded irregular crater");
            helper.assertTrue(helper.getLevel().getBlockState(center).is(Blocks.BEDROCK)
                && helper.getLevel().getBlockState(center.east()).is(Blocks.CHEST),
                "Unbreakable blocks and stored inventory survive");
        } finally {
            // The world's previous mobGriefing value is restored in finally, so later tests do not
            // inherit the changed rule.
            rule.set(previous, helper.getLevel().getServer());
            pig.discard();
        }
        helper.succeed();
    }
}
