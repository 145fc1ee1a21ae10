/*
 * Game tests that drive NPC and beast combat code directly in a live level and check the results
 * through health, inventory counts, persistent data and active effects. Most tests place a
 * cultivator NPC or bestiary beast in the "npc_combat_arena" template and advance an
 * NpcCombatBrain by calling tick by hand, so timing depends only on those calls and on the
 * helper's scheduled delays. The two helpers put a two-item healing pill stack in inventory slot 0
 * and drop the NPC to low health before any brain tick runs. Spawned attackers, arrows and NPCs
 * are discarded at the end of some tests.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcBattleReferenceGameTests {
    /**
     * Builds a single pill batch with one HEALTH dose of the given replenish and duration. The
     * tests treat replenish as a percent of max health, so 7.0 is expected to heal 0.07 of max
     * health. They treat duration as ticks, with 0 healing at once. The tests expect the resulting
     * stack to hold two items.
     */
    private static ItemStack healingPills(double replenish, int duration) {
        return PillData.create(new AlchemyChemistry.Batch("huichun", 2, Map.of(),
                Map.of(AlchemyChemistry.Effect.HEALTH, new AlchemyChemistry.Dose(replenish, duration)), 90, 0,
                "common", false));
    }

    /**
     * Replaces slot 0 and writes the list back together with the NPC's current cultivation
     * profile. Health is then set to 10% of max, which leaves room for the asserted dose gains to
     * show up in full.
     */
    private static void givePills(LianqiCultivatorEntity npc, ItemStack pills) {
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        inventory.set(0, pills);
        NpcProfile.writeInventory(npc, NpcProfile.cultivationProfile(npc), inventory);
        npc.setHealth(npc.getMaxHealth() * 0.10F);
    }

    @GameTest(template = "npc_combat_arena")
    public static void realExternalQiIsDetectedAndDepartingOrOwnedQiIsIgnored(GameTestHelper h) {
        // AI is off, so only the explicit release and detection calls below act on this NPC.
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        npc.setNoAi(true);
        h.getLevel().addFreshEntity(npc);
        Zombie attacker = EntityType.ZOMBIE.create(h.getLevel());
        attacker.setNoAi(true);
        attacker.setPos(npc.position().add(6.0D, 0.0D, 0.0D));
        h.getLevel().addFreshEntity(attacker);
        // The attacker fires a slash at the NPC from 6 blocks away, so a real blade is in flight
        // when projectile(npc) is asked.
        h.assertTrue(WeaponQiSlashEntity.releaseNpc(attacker, npc, 24.0D, 10.0F, 0.5D, "metal", 0,
                false), "Fixture releases the real non-Projectile external Qi entity");
        h.assertTrue(NpcCombatReactions.projectile(npc) instanceof WeaponQiSlashEntity,
                "A real incoming Qi blade is recognized before contact");
        // Reversing every slash within 12 blocks turns it away from the NPC. Detection must then
        // return null, because a departing blade is no threat.
        for (WeaponQiSlashEntity slash : h.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class,
                npc.getBoundingBox().inflate(12.0D))) {
            slash.forcefieldBounce(slash.forcefieldMovement().reverse());
        }
        h.assertTrue(NpcCombatReactions.projectile(npc) == null,
                "Departing Qi does not trigger defense");
        npc.setTarget(attacker);
        h.assertTrue(WeaponQiSlashEntity.releaseNpc(npc, attacker, 24.0D, 10.0F, 0.5D, "metal", 0,
                false), "Defender releases its own Qi");
        for (WeaponQiSlashEntity slash : h.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class,
                npc.getBoundingBox().inflate(12.0D))) {
            // Only the NPC's own slashes are reversed here, which sends them back toward their
            // caster. Ownership alone must keep them out of detection.
            if (slash.forcefieldOwner() == npc) {
                slash.forcefieldBounce(slash.forcefieldMovement().reverse());
            }
        }
        h.assertTrue(NpcCombatReactions.projectile(npc) == null,
                "Owned Qi stays excluded even when reflected toward caster");
        npc.discard();
        attacker.discard();
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void urgentProjectileInterruptsNavigationWithoutRepeatingDodge(GameTestHelper h) {
        // Unlike the first test, AI stays on, so the brain's tick can start real navigation toward
        // the target.
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie attacker = EntityType.ZOMBIE.create(h.getLevel());
        attacker.setNoAi(true);
        attacker.setPos(npc.position().add(7.0D, 0.0D, 0.0D));
        h.getLevel().addFreshEntity(attacker);
        npc.setTarget(attacker);
        NpcCombatBrain brain = new NpcCombatBrain(npc);
        brain.tick();
        h.assertTrue(npc.getNavigation().isInProgress(), "Ordinary pursuit has already begun");
        Arrow arrow = EntityType.ARROW.create(h.getLevel());
        arrow.setOwner(attacker);
        arrow.setNoGravity(true);
        // The arrow starts 4 blocks along +x and moves at -1 per tick along x with no gravity, a
        // straight line into the NPC.
        arrow.setPos(npc.position().add(4.0D, 1.0D, 0.0D));
        arrow.setDeltaMovement(-1.0D, 0.0D, 0.0D);
        h.getLevel().addFreshEntity(arrow);
        brain.tick();
        CompoundTag state = npc.getPersistentData().getCompound("ImmortalCultivationNpcCombatState");
        // The dodge is expected to be sideways: more than 0.2 of z velocity, across the arrow's x
        // path, on the same tick the arrow appears.
        h.assertTrue("react_to_threat".equals(state.getString("Intent"))
                && Math.abs(npc.getDeltaMovement().z) > 0.2D,
                "Urgent defense preempts navigation and its pending decision delay");
        // The reaction stamp and velocity are saved so the next tick can prove the dodge was kept
        // rather than chosen again.
        long reaction = state.getLong("Reaction");
        Vec3 movement = npc.getDeltaMovement();
        brain.tick();
        h.assertTrue(reaction == state.getLong("Reaction")
                && movement.equals(npc.getDeltaMovement()), "Committed dodge does not restart each tick");
        arrow.discard();
        attacker.discard();
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena", timeoutTicks = 60)
    public static void healingPillPreparesThenConsumesExactBatchOnce(GameTestHelper h) {
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        // A 7% instant dose, so the only health change allowed later is exactly 0.07 of max
        // health.
        givePills(npc, healingPills(7.0D, 0));
        float health = npc.getHealth();
        NpcCombatBrain brain = new NpcCombatBrain(npc);
        // The first tick only starts preparation. Health and the stack count of 2 must both stay
        // unchanged.
        brain.tick();
        h.assertTrue(npc.getHealth() == health
                && NpcProfile.inventory(npc).get(0).getCount() == 2,
                "Beginning preparation gives neither free healing nor premature item consumption");
        // After 13 ticks, one more brain tick completes the action. The gain must equal the saved
        // dose and the stack must drop by exactly one.
        h.runAfterDelay(13L, () -> {
            brain.tick();
            h.assertTrue(Math.abs(npc.getHealth() - health - npc.getMaxHealth() * 0.07D) < 0.001D
                    && NpcProfile.inventory(npc).get(0).getCount() == 1,
                    "Release uses the saved pill's exact rolled health dose and consumes one item");
            // A further tick must leave both health and count as they were, so a finished action
            // cannot fire twice.
            brain.tick();
            h.assertTrue(Math.abs(npc.getHealth() - health - npc.getMaxHealth() * 0.07D) < 0.001D
                    && NpcProfile.inventory(npc).get(0).getCount() == 1,
                    "Repeated ticks cannot apply the completed action twice");
            h.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena", timeoutTicks = 60)
    public static void damageAndSealingCancelHealingWithoutSpendingPill(GameTestHelper h) {
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        givePills(npc, healingPills(9.0D, 0));
        float health = npc.getHealth();
        NpcCombatBrain brain = new NpcCombatBrain(npc);
        brain.tick();
        // Damage and a 40-tick spirit seal both land after preparation has begun. The seal
        // outlasts the 13-tick wait below.
        brain.recordDamage(npc.damageSources().generic(), 1.0F);
        npc.addEffect(new MobEffectInstance(ModEffects.SPIRIT_SEAL, 40));
        h.runAfterDelay(13L, () -> {
            brain.tick();
            h.assertTrue(npc.getHealth() == health
                    && NpcProfile.inventory(npc).get(0).getCount() == 2,
                    "Interrupted preparation has no delayed healing or item loss");
            // The seal is still active at this point, so HEALTH resources must report unavailable.
            h.assertTrue(!NpcCombatResources.available(npc, NpcCombatResources.Purpose.HEALTH, null),
                    "A sealed NPC cannot restart pill preparation");
            h.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena", timeoutTicks = 60)
    public static void sustainedNpcPillUsesSameDoseClockAsPlayer(GameTestHelper h) {
        LianqiCultivatorEntity npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        // An 8% dose spread over 4 ticks, matched by the four single-tick brain calls in the
        // sequence below.
        givePills(npc, healingPills(8.0D, 4));
        NpcCombatBrain brain = new NpcCombatBrain(npc);
        float health = npc.getHealth();
        brain.tick();
        // After 13 idle ticks, this tick starts the timed dose. Health must not move yet, but the
        // HEALTH effect must be active.
        h.startSequence().thenIdle(13).thenExecute(() -> {
            brain.tick();
            h.assertTrue(npc.getHealth() == health
                    && AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH),
                    "Timed pill starts its real dose without immediate healing");
        }).thenExecuteAfter(1, brain::tick).thenExecuteAfter(1, brain::tick)
                .thenExecuteAfter(1, brain::tick).thenExecuteAfter(1, brain::tick).thenExecute(() -> {
                    // After four more ticks the total gain is 0.08 of max health, and the effect
                    // has ended.
                    h.assertTrue(Math.abs(npc.getHealth() - health - npc.getMaxHealth() * 0.08D) < 0.001D,
                            "Saved dose heals its total amount over the specified duration");
                    h.assertTrue(!AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH),
                            "Dose expires normally");
                }).thenSucceed();
    }

    @GameTest(template = "fate_test")
    public static void spellValueAccountsForVisibleResistanceRangeAndPreparation(GameTestHelper h) {
        // The zombie is never added to the level; the scoring calls only read its state and
        // effects.
        Zombie target = EntityType.ZOMBIE.create(h.getLevel());
        double plain = NpcCombatBrain.tacticalSpellScore(target, "fireball", 4.0D, false);
        double projectileRelease = NpcCombatBrain.tacticalSpellScore(target, "fireball", 4.0D, true);
        double distant = NpcCombatBrain.tacticalSpellScore(target, "fireball", 64.0D, false);
        target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100));
        double resisted = NpcCombatBrain.tacticalSpellScore(target, "fireball", 4.0D, false);
        // Fire resistance must cut the score by more than 100. The projectile-release flag and a
        // 64-block range must each score below the plain 4-block case.
        h.assertTrue(resisted < plain - 100.0D && projectileRelease < plain && distant < plain,
                "Visible fire defense, exposed preparation and poor range lower attack value");
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void beastUsesOwnDefenseAndCannotStackMeleeDuringIt(GameTestHelper h) {
        // The tortoise is not added to the level; its reaction methods are called directly against
        // the arrow placed below.
        CultivationBestiaryBeastEntity beast = ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE
                .get().create(h.getLevel());
        beast.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        Zombie attacker = EntityType.ZOMBIE.create(h.getLevel());
        attacker.setNoAi(true);
        attacker.setPos(beast.position().add(6.0D, 0.0D, 0.0D));
        h.getLevel().addFreshEntity(attacker);
        Arrow arrow = EntityType.ARROW.create(h.getLevel());
        arrow.setOwner(attacker);
        arrow.setNoGravity(true);
        arrow.setPos(beast.position().add(4.0D, 1.0D, 0.0D));
        arrow.setDeltaMovement(-1.0D, 0.0D, 0.0D);
        h.getLevel().addFreshEntity(arrow);
        h.assertTrue(beast.reactToIncomingAttack()
                && beast.action() == 4,
                "Shared trajectory scan selects tortoise's existing shell defense");
        // While the shell defense runs, a melee hit must fail and a second reaction must be
        // refused.
        h.assertTrue(!beast.doHurtTarget(attacker) && !beast.reactToIncomingAttack(),
                "Active defense cannot overlap a melee hit or another reaction");
        arrow.discard();
        attacker.discard();
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void boxedBeastCannotEvadeWithoutDestination(GameTestHelper h) {
        CultivationBestiaryBeastEntity rat = ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT
                .get().create(h.getLevel());
        rat.setPos(h.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)));
        // Lays a 3x3 stone floor at y 1 and fills the eight surrounding columns from y 2 to 4.
        // That leaves the rat in a one-block shaft with nowhere to dodge.
        for (int x = 11; x <= 13; x++) {
            for (int z = 11; z <= 13; z++) {
                h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (x != 12 || z != 12) {
                    for (int y = 2; y <= 4; y++) {
                        h.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        // Neither the attacker nor the arrow is added to the level; both serve only as the damage
        // source.
        Zombie attacker = EntityType.ZOMBIE.create(h.getLevel());
        attacker.setPos(rat.position().add(4.0D, 0.0D, 0.0D));
        Arrow arrow = EntityType.ARROW.create(h.getLevel());
        arrow.setOwner(attacker);
        arrow.setPos(attacker.position());
        float health = rat.getHealth();
        // Damage must go through and lower health, showing that a dodge with no free destination
        // does not cancel the hit.
        h.assertTrue(rat.hurt(rat.damageSources().arrow(arrow, attacker), 5.0F)
                && rat.getHealth() < health,
                "A failed shadow-dodge route leaves the rat vulnerable rather than canceling damage");
        h.succeed();
    }
}
