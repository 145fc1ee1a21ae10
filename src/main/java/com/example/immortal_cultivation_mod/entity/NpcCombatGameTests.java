/*
 * Game tests that drive the mod's NPC combat code in a live test level and assert on its
 * observable results: persisted entity NBT, Qi and inventory counts, movement vectors, effects and
 * the combat-state compound. Most tests build a cultivator with the shared npc helper, which
 * resets its profile to a fixed baseline of full Qi, health and luck. They then call the combat
 * brain, reactions, resources, knowledge or battle-plan APIs directly, in the order the behaviour
 * needs. Several tests discard the entities they spawn before succeeding, so later steps or
 * iterations do not count leftovers. Tests that need timing split their work with runAfterDelay.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder annotation registers these tests under the mod's namespace, and disabling the
 * template prefix lets each test name its structure, such as npc_combat_arena or fate_test,
 * directly instead of prefixing it with the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcCombatGameTests {
    /**
     * Spawns an actual NPC-owned slash entity and verifies the persisted data and loaded
     * collision support follow the damage-scaled width for each damage tier.
     */
    @GameTest(template = "npc_combat_arena")
    public static void realNpcSlashUsesDamageScaledCollisionRadius(GameTestHelper h) {
        // The sword is needed because the slash is a weapon Qi release, and the NPC is positioned
        // by the helper but never added to the level here.
        var npc = npc(h); npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The zombie only supplies a target and a position five blocks along +X; it is not added
        // to the level in this test.
        var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setPos(npc.position().add(5, 0, 0)); npc.setTarget(enemy);
        // Holds the previous tier's radius so each larger damage must produce a strictly wider
        // slash.
        double previous = 0;
        // Three tiers, each ten times the last, check that width grows with damage while the other
        // stored values keep tracking their inputs.
        for (float damage : new float[]{10, 100, 1000}) {
            // The arguments are max distance 7, the given damage, a base width of 0.95, a spell
            // id, 2, and false; the saved MaxDistance and Damage are later compared against 7 and
            // the damage.
            h.assertTrue(WeaponQiSlashEntity.releaseNpc(npc, enemy, 7, damage, 0.95, "any", 2, false), "NPC releases a real slash");
            var slashes = h.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class, npc.getBoundingBox().inflate(3));
            // Exactly one slash must be found, which holds only because the previous iteration's
            // slash is discarded at the end of the loop.
            h.assertTrue(slashes.size() == 1, "One slash exists for this release");
            var slash = slashes.getFirst();
            // saveWithoutId writes the entity's persisted fields, so the assertions below read the
            // values the entity will actually store.
            var save = new CompoundTag(); slash.saveWithoutId(save);
            double radius = save.getDouble("Radius");
            // For example, at damage 100 the stored Radius must equal damageScaledRadius(0.95,
            // 100, 32) within 1e-5 and also exceed the radius stored at damage 10.
            h.assertTrue(radius > previous
                    && Math.abs(radius - WeaponQiSlashEntity.damageScaledRadius(0.95,damage,32)) < 1.0e-5,
                "Actual entity stores the damage-scaled visual/collision radius");
            h.assertTrue(save.getFloat("Damage")==damage && save.getDouble("MaxDistance")==7,
                "Changing width does not increase attack damage or travel range");
            // Terrain capacity comes from damage alone, so RemainingBlocks must equal
            // damageScaledBlockBudget for the same damage.
            h.assertTrue(save.getInt("RemainingBlocks")==WeaponQiSlashEntity.damageScaledBlockBudget(damage),
                "Actual NPC slash uses damage-based terrain capacity");
            // Whatever the test level's mobGriefing rule is, the slash's BlockBreaking flag must
            // mirror it.
            h.assertTrue(save.getBoolean("BlockBreaking")==h.getLevel().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING),
                "NPC destruction respects mobGriefing");
            // forcefieldSupport along +Z is compared with bladeReach of the stored radius, so
            // collision reaches the pointed tips and not just the base radius.
            h.assertTrue(Math.abs(slash.forcefieldSupport(new Vec3(0,0,1))-ExternalQiVfxShape.bladeReach(radius))<1.0e-5,
                "Forcefield collision includes the extended pointed tips");
            // Rebuilds the flight direction from the three saved components so the perpendicular
            // probe below uses the same frame the entity uses.
            Vec3 direction = new Vec3(save.getDouble("DirectionX"),save.getDouble("DirectionY"),save.getDouble("DirectionZ"));
            // Crossing the direction with the shape's axis 2 gives a unit vector across the blade;
            // support along it must match halfThickness(radius).
            Vec3 perpendicular = direction.cross(ExternalQiVfxShape.axis(direction,2)).normalize();
            h.assertTrue(Math.abs(slash.forcefieldSupport(perpendicular)-ExternalQiVfxShape.halfThickness(radius))<1.0e-5,
                "Actual slash collision includes the thicker blade body");
            // A fresh entity is loaded from the same tag to check that loading sets width from the
            // saved radius rather than scaling by damage again.
            var loaded = ModEntities.WEAPON_QI_SLASH.get().create(h.getLevel());
            loaded.load(save); h.assertTrue(Math.abs(loaded.forcefieldSupport(new Vec3(0,0,1))-ExternalQiVfxShape.bladeReach(radius))<1.0e-5,
                "Reload preserves width without applying the damage scale twice");
            // Discarding the slash keeps the next tier's search down to one entity.
            previous = radius; slash.discard();
        }
        h.succeed();
    }

    /** Affordable external Qi is chosen over melee and chasing at both melee and pursuit distances. */
    @GameTest(template = "npc_combat_arena")
    public static void externalQiHasPriorityAtMeleeAndPursuitDistances(GameTestHelper h) {
        // 2.5 blocks is melee range and 5.0 is pursuit range; both must pick external Qi.
        for (double distance : new double[]{2.5, 5.0}) {
            // A new NPC per distance keeps Qi, cooldowns and action locks from one iteration out
            // of the next; the realm set here is the one the cost message below calls Foundation.
            var npc = npc(h); var profile = NpcProfile.cultivationProfile(npc); profile.putString("Realm", "筑基前期");
            npc.setPos(h.absoluteVec(new Vec3(12.5, 2, 12.5))); npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setNoAi(true);
            // The zombie has no AI so it stays at the tested distance while the brain decides.
            enemy.setPos(npc.position().add(distance, 0, 0)); h.getLevel().addFreshEntity(enemy); npc.setTarget(enemy);
            // Qi is read before the single brain tick so the exact spend can be measured.
            int before = NpcProfile.qi(npc, "lianqi"); var brain = new NpcCombatBrain(npc); brain.tick();
            var state = npc.getPersistentData().getCompound("ImmortalCultivationNpcCombatState");
            h.assertTrue("external_qi".equals(state.getString("Intent")), "Affordable external Qi outranks ordinary melee or chasing at distance " + distance);
            // The helper gives MaxQi 100, so five percent of maximum is exactly 5 Qi taken from
            // the starting amount.
            h.assertTrue(NpcProfile.qi(npc, "lianqi") == before - 5, "Foundation external Qi still costs five percent of maximum Qi");
            // ExternalQi in the combat state stores the tick when the next release becomes
            // allowed; subtracting the current game time gives the cooldown length.
            long cooldown = state.getLong("ExternalQi") - h.getLevel().getGameTime();
            h.assertTrue(cooldown >= 16 && cooldown <= 24, "External Qi cooldown is 16–24 ticks");
            var slashes = h.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class, npc.getBoundingBox().inflate(3));
            // The second tick runs in the same game tick; the Qi check after it shows the action
            // lock stopped a second release.
            h.assertTrue(!slashes.isEmpty(), "Decision releases a real Qi slash"); brain.tick();
            h.assertTrue(NpcProfile.qi(npc, "lianqi") == before - 5, "Action lock prevents duplicate spending in the same tick");
            // Cleanup keeps the second distance's slash search from counting the first distance's
            // slash.
            for (var slash : slashes) slash.discard(); enemy.discard();
        }
        h.succeed();
    }

    /** Combos chain only on connected hits against one target and end in a finite recovery. */
    @GameTest(template = "fate_test")
    public static void shortCombosRequireHitsAndEndWithRecovery(GameTestHelper h) {
        // A bare rhythm object is tested without any entity, and ticks are passed in explicitly.
        var rhythm = new NpcCombatRhythm(); var target = java.util.UUID.randomUUID();
        // A hit at tick 0 keeps a follow-up open at tick 10, but one hit is not enough for a
        // finisher.
        rhythm.strike(target, 0, true); h.assertTrue(rhythm.follows(target, 10) && !rhythm.finisher(target, 10), "First hit opens a short follow-up window");
        rhythm.strike(target, 10, true); h.assertTrue(rhythm.finisher(target, 20), "Two connected hits prepare the heavy finisher");
        // The third hit at tick 20 starts recovery: still recovering at 30 but not at 42, so
        // recovery ends within 22 ticks of the hit and the chain is closed meanwhile.
        rhythm.strike(target, 20, true); h.assertTrue(rhythm.recovering(30) && !rhythm.follows(target, 30) && !rhythm.recovering(42), "Third hit has finite recovery, not an endless combo");
        // The missed strike at 60 breaks the chain, so at 65 no follow-up is offered even though
        // 50 was a hit.
        rhythm.strike(target, 50, true); rhythm.strike(target, 60, false); h.assertTrue(!rhythm.follows(target, 65), "A missed attack breaks the chain");
        // After a hit at 80, a different UUID gets no follow-up at 90, and the same target gets
        // none at 112, 32 ticks later.
        rhythm.strike(target, 80, true); h.assertTrue(!rhythm.follows(java.util.UUID.randomUUID(), 90) && !rhythm.follows(target, 112), "Chains cannot transfer targets or survive a long pause");
        h.succeed();
    }

    /** Projectile danger is trajectory-based rather than based on the archer being nearby. */
    @GameTest(template = "fate_test")
    public static void projectileReactionUsesTrajectoryRatherThanProximity(GameTestHelper h) {
        // The box is a 0.6-wide, 1.8-tall body at the origin, and the projectile sits 4 blocks
        // along +X at height 1, level with its middle.
        var body = new net.minecraft.world.phys.AABB(-0.3, 0, -0.3, 0.3, 1.8, 0.3); var near = new Vec3(4, 1, 0);
        // Velocity -X points straight at the body, so the projected path enters the box.
        h.assertTrue(NpcCombatReactions.incoming(body, near, new Vec3(-1, 0, 0)), "Incoming projectile intersects predicted body space");
        h.assertTrue(!NpcCombatReactions.incoming(body, near, new Vec3(1, 0, 0)), "Departing projectile is not a threat");
        // Velocity +Z moves sideways past the body; the point is only 4 blocks away, yet it must
        // not count as incoming.
        h.assertTrue(!NpcCombatReactions.incoming(body, near, new Vec3(0, 0, 1)), "Passing projectile does not trigger omnidirectional dodging");
        h.assertTrue(!NpcCombatReactions.incoming(body, near, Vec3.ZERO), "Stationary arrows do not trigger reactions");
        h.succeed();
    }

    /** A real arrow moving across the NPC triggers a lateral dodge, spends cooldown, and grants no i-frames. */
    @GameTest(template = "npc_combat_arena")
    public static void incomingArrowTriggersRealStepWithReactionCooldown(GameTestHelper h) {
        // The defender is moved to the arena centre so there is room to step sideways.
        var defender = npc(h); defender.setPos(h.absoluteVec(new Vec3(12.5, 2, 12.5)));
        defender.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setNoAi(true); enemy.setPos(defender.position().add(6, 0, 0));
        h.getLevel().addFreshEntity(enemy); defender.setTarget(enemy);
        // No gravity keeps the arrow on a straight path at height 1 for the trajectory test; the
        // zombie is set as owner.
        var arrow = EntityType.ARROW.create(h.getLevel()); arrow.setOwner(enemy); arrow.setNoGravity(true);
        // The arrow starts 4 blocks along +X moving at -1 per tick, straight toward the defender.
        arrow.setPos(defender.position().add(4, 1, 0)); arrow.setDeltaMovement(-1, 0, 0); h.getLevel().addFreshEntity(arrow);
        new NpcCombatBrain(defender).tick();
        var state = defender.getPersistentData().getCompound("ImmortalCultivationNpcCombatState");
        h.assertTrue("react_to_threat".equals(state.getString("Intent")), "Brain prioritizes a visible incoming projectile");
        // An arrow moving along X should produce a dodge with Z speed above 0.2, plus an active
        // navigation path.
        h.assertTrue(defender.getNavigation().isInProgress() && Math.abs(defender.getDeltaMovement().z) > 0.2,
            "Actual evasive action steps across the incoming shot instead of standing still");
        // Reaction holds the tick from which another dodge is allowed, at least 24 ticks after
        // now.
        h.assertTrue(state.getLong("Reaction") >= h.getLevel().getGameTime() + 24, "Reactions have a cooldown so every shot cannot be dodged");
        h.assertTrue(defender.invulnerableTime == 0, "A dodge adds no invulnerability frames");
        // Reversing the arrow in place makes the live scan return null, which shows the scan reads
        // current velocity.
        arrow.setDeltaMovement(1, 0, 0); h.assertTrue(NpcCombatReactions.projectile(defender) == null, "Live threat scan ignores a shot moving away");
        arrow.discard();
        // A second NPC at the same spot, still targeting the zombie along +X, faces a shot from a
        // different side.
        var crossfire = npc(h); crossfire.setPos(defender.position());
        crossfire.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)); crossfire.setTarget(enemy);
        var sideArrow = EntityType.ARROW.create(h.getLevel()); sideArrow.setOwner(enemy); sideArrow.setNoGravity(true);
        // This arrow starts 4 blocks along +Z and moves toward -Z, so the expected dodge is along
        // X with almost no Z motion.
        sideArrow.setPos(crossfire.position().add(0, 1, 4)); sideArrow.setDeltaMovement(0, 0, -1);
        h.getLevel().addFreshEntity(sideArrow); new NpcCombatBrain(crossfire).tick();
        h.assertTrue(Math.abs(crossfire.getDeltaMovement().x) > 0.2 && Math.abs(crossfire.getDeltaMovement().z) < 0.01,
            "Crossfire changes dodge direction to cross the incoming trajectory, independent of the current target");
        sideArrow.discard(); enemy.discard(); h.succeed();
    }

    /** Guard is facing-dependent, persists, pays costs, damages/breaks on impact, and fails while crowd-controlled. */
    @GameTest(template = "fate_test")
    public static void weaponGuardIsDirectionalCostsQiAndFailsWhenStunned(GameTestHelper h) {
        // The defender is never added to the level; guard logic is exercised by calling the event
        // handler directly.
        var defender = npc(h); defender.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // A yaw of -90 faces +X, so the zombie placed 2 blocks along +X is in front.
        defender.setYRot(-90); var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setPos(defender.position().add(2, 0, 0));
        // Qi is read before startGuard so the later check covers the startup and the impact cost
        // together.
        int before = NpcProfile.qi(defender, "lianqi"); h.assertTrue(NpcCombatReactions.startGuard(defender), "Armed NPC raises a short guard");
        var early = new LivingIncomingDamageEvent(defender, new DamageContainer(defender.damageSources().mobAttack(enemy), 10));
        // An event built straight after startGuard must pass its full 10 damage, because the guard
        // is still starting.
        NpcCombatReactions.guard(early); h.assertTrue(early.getAmount() == 10, "Guard startup remains vulnerable");
        h.assertTrue(!NpcCombatReactions.startGuard(defender), "Guard cannot restart while cooling down");
        // Two ticks later the startup has passed and the guard blocks.
        h.runAfterDelay(2, () -> {
            var front = new LivingIncomingDamageEvent(defender, new DamageContainer(defender.damageSources().mobAttack(enemy), 10));
            // 10 incoming damage must become 4.5, and Qi must drop by 4 in total across startup
            // and impact.
            NpcCombatReactions.guard(front); h.assertTrue(Math.abs(front.getAmount() - 4.5) < 1.0e-3 && NpcProfile.qi(defender, "lianqi") == before - 4,
                "Frontal guard reduces damage and pays startup plus impact Qi");
            // A fresh iron sword starts at 0 damage, so one guarded impact must leave it at
            // exactly 1.
            h.assertTrue(defender.getMainHandItem().getDamageValue() == 1, "Guard impact wears the equipped weapon");
            // Moving the attacker to -X puts it behind a defender still facing +X.
            enemy.setPos(defender.position().add(-2, 0, 0)); var back = new LivingIncomingDamageEvent(defender, new DamageContainer(defender.damageSources().mobAttack(enemy), 10));
            NpcCombatReactions.guard(back); h.assertTrue(back.getAmount() == 10, "Rear attacks bypass the guard");
            // DAZE for 20 ticks counts as crowd control, so a new guard is refused.
            defender.addEffect(new MobEffectInstance(ModEffects.DAZE, 20)); h.assertTrue(!NpcCombatReactions.startGuard(defender), "Stunned NPC cannot raise a new guard");
            enemy.setPos(defender.position().add(2, 0, 0)); var stunned = new LivingIncomingDamageEvent(defender, new DamageContainer(defender.damageSources().mobAttack(enemy), 10));
            // The guard effect from earlier still exists, but daze stops it from reducing this
            // frontal hit.
            NpcCombatReactions.guard(stunned); h.assertTrue(stunned.getAmount() == 10, "Stun disables an existing guard too");
            // With daze removed and Qi at 0, the guard can no longer pay for an impact.
            defender.removeEffect(ModEffects.DAZE); NpcProfile.cultivationProfile(defender).putInt("Qi", 0);
            // The stunned event still holds 10, so the check below shows that breaking the guard
            // neither lowers the damage nor removes it.
            NpcCombatReactions.guard(stunned);
            h.assertTrue(stunned.getAmount() == 10 && !defender.hasEffect(ModEffects.NPC_WEAPON_GUARD),
                "An unaffordable impact breaks guard without deleting damage");
            h.succeed();
        });
    }

    /** Hostiles within ten blocks are acquired and immediately pursued. */
    @GameTest(template = "npc_combat_arena")
    public static void hostileAcquisitionUsesTenBlocksAndStartsPursuit(GameTestHelper h) {
        // This NPC is added to the level so its target search can find real entities around it.
        var npc = npc(h); npc.setPos(h.absoluteVec(new Vec3(6.5, 2, 6.5))); h.getLevel().addFreshEntity(npc);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // 10.1 blocks is just outside the acquisition radius; the zombie has no AI so it cannot
        // provoke the NPC.
        var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setNoAi(true); enemy.setPos(npc.position().add(10.1, 0, 0)); h.getLevel().addFreshEntity(enemy);
        new NpcCombatBrain(npc).tick(); h.assertTrue(npc.getTarget() == null, "An unprovoked hostile outside ten blocks is not acquired");
        // A new brain is built for the second tick, so nothing carried over from the failed tick
        // affects acquisition at exactly 10 blocks.
        enemy.setPos(npc.position().add(10, 0, 0)); new NpcCombatBrain(npc).tick();
        h.assertTrue(npc.getTarget() == enemy, "Hostile mobs at ten blocks are acquired without waiting for a hit");
        h.assertTrue(npc.getNavigation().isInProgress(), "Healthy ground fighters run toward distant enemies");
        h.assertTrue("close_gap".equals(npc.getPersistentData().getCompound("ImmortalCultivationNpcCombatState").getString("Intent")),
            "Pursuit outranks passive spacing and probing at long distance"); enemy.discard(); npc.discard(); h.succeed();
    }

    /** Golden Core uses its innate floating ability directly in three-dimensional pursuit, without Yufeng Jue or footing. */
    @GameTest(template = "npc_combat_arena")
    public static void goldenCorePursuesAirborneEnemiesWithoutWindSpellOrGroundSupport(GameTestHelper h) {
        // The realm set here is the one the test name calls Golden Core.
        var npc = npc(h); NpcProfile.cultivationProfile(npc).putString("Realm", "金丹前期");
        // Forty blocks up and marked airborne, the NPC has no footing, so any climb must come from
        // innate flight.
        npc.setPos(h.absoluteVec(new Vec3(6.5, 40, 6.5))); npc.setOnGround(false);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var enemy = EntityType.ZOMBIE.create(h.getLevel()); enemy.setNoAi(true); enemy.setNoGravity(true);
        // The enemy floats 13 blocks out and 7 blocks up with no gravity, so pursuit needs both
        // horizontal and vertical motion.
        enemy.setPos(npc.position().add(13, 7, 0)); h.getLevel().addFreshEntity(enemy); npc.setTarget(enemy);
        // One decision tick followed by a flight-motion tick with 0.48 makes the movement vector
        // show the chosen pursuit direction.
        var brain = new NpcCombatBrain(npc); brain.tick(); brain.tickFlightMotion(0.48);
        h.assertTrue(!npc.hasEffect(ModEffects.YUFENG_JUE) && npc.isNoGravity(), "Golden Core flies innately above the spell's support limit");
        h.assertTrue(npc.getDeltaMovement().x > 0 && npc.getDeltaMovement().y > 0, "Actual pursuit steers toward an elevated enemy in three dimensions");
        enemy.discard(); h.succeed();
    }

    /**
     * Innate flight is allowed only from the Golden Core realm upward; it accelerates to a fixed
     * speed, brakes to a hover with no destination, and can descend.
     */
    @GameTest(template = "fate_test")
    public static void realmFlightHasThreeTimesPlayerSpeedAndBrakes(GameTestHelper h) {
        var npc = npc(h); var profile = NpcProfile.cultivationProfile(npc);
        // The helper's default realm is Qi Refining, which must lack innate flight.
        h.assertTrue(!NpcSpellcasting.hasCreativeFlight(npc), "Qi Refining cannot use innate flight");
        profile.putString("Realm", "筑基后期"); h.assertTrue(!NpcSpellcasting.hasCreativeFlight(npc), "Foundation still needs a flight spell");
        // The realm prefixes are combined with the early-stage suffix, so all three higher realms
        // are checked at their first stage.
        for (String realm : new String[]{"金丹", "元婴", "化神"}) {
            profile.putString("Realm", realm + "前期"); h.assertTrue(NpcSpellcasting.hasCreativeFlight(npc), "Golden Core and higher all receive innate flight");
        }
        var destination = npc.position().add(0, 50, 0);
        // After the loop the NPC is still flagged with the last realm set, and 24 ticks toward a
        // point 50 blocks above is enough to reach full speed.
        for (int i = 0; i < 24; i++) NpcSpellcasting.tickCreativeFlight(npc, destination);
        // 1.62 blocks per tick is three times 0.54, the base travel speed the assertion message
        // refers to.
        double speed = 1.62;
        h.assertTrue(Math.abs(npc.getDeltaMovement().length() - speed) < 1.0e-4,
            "Vertical flight reaches exactly three times player base travel speed");
        // A null destination means no flight goal, so 24 ticks of braking should bring speed below
        // 0.001.
        for (int i = 0; i < 24; i++) NpcSpellcasting.tickCreativeFlight(npc, null);
        h.assertTrue(npc.getDeltaMovement().length() < 1.0e-3 && npc.isNoGravity(), "Idle airborne NPC brakes to a hover without falling");
        // One tick toward a point 50 blocks below must already give downward velocity.
        NpcSpellcasting.tickCreativeFlight(npc, npc.position().add(0, -50, 0));
        h.assertTrue(npc.getDeltaMovement().y < 0, "Free flight can descend as well as climb");
        h.succeed();
    }

    /**
     * Builds a fresh cultivator in the test level without adding it to the world, at relative
     * position (3.5, 2, 3.5) with an empty main hand. Its profile is overwritten with a fixed
     * baseline so every test starts from known values.
     */
    static LianqiCultivatorEntity npc(GameTestHelper h) {
        // ensure runs first so the profile compound exists before the fields below overwrite it.
        var npc = ModEntities.LIANQI_CULTIVATOR.get().create(h.getLevel()); NpcProfile.ensure(npc, "lianqi");
        var p = NpcProfile.cultivationProfile(npc); p.putString("Realm", "练气前期"); p.putString("Personality", "gentle");
        // A random UUID string as the name keeps NPCs built in the same test distinct.
        p.putString("Identity", "wandering_cultivator"); p.putString("Name", UUID.randomUUID().toString()); p.put("Inventory", new net.minecraft.nbt.ListTag());
        // Empty inventory, spell and method lists and an empty method string remove any generated
        // loadout; Qi and MaxQi at 100 make percentage costs exact numbers.
        p.put("Spells", new net.minecraft.nbt.ListTag());p.put("Methods",new net.minecraft.nbt.ListTag());p.putString("Method",""); p.putInt("Qi", 100); p.putInt("MaxQi", 100); p.putInt("Age", 100);
        npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); var point = h.absoluteVec(new Vec3(3.5, 2, 3.5));
        // ensure runs again after the overrides, with the NPC grounded at the helper's spawn
        // point.
        npc.setPos(point); npc.setOnGround(true); NpcProfile.ensure(npc, "lianqi");
        // Full health and luck 100 fix the values that outcome and escape checks depend on.
        npc.setHealth(npc.getMaxHealth()); LuckSystem.data(npc).putInt("Luck", 100); return npc;
    }

    /**
     * Each test gets its own plan, begun at tick 0 against a random opponent with 8 and the
     * cautious disposition.
     */
    private static NpcBattlePlan plan(){var p=new NpcBattlePlan();p.begin(UUID.randomUUID(),0,8,"cautious");return p;}
    /**
     * Builds a dangerous situation in which only health, the three escape options and the sparring
     * flag vary; every other positional argument is fixed.
     */
    private static NpcBattlePlan.Situation danger(float health,boolean route,boolean teleport,boolean healing,boolean sparring){
        return new NpcBattlePlan.Situation(health,.08F,2,0,3,5,1,.7F,false,route,teleport,healing,false,true,.4F,sparring);
    }
    @GameTest(template="fate_test") public static void eightPercentWithEscapeOrHealingNeverEntersFrenzy(GameTestHelper h){
        // Option 0 enables only a route, 1 only a teleport, 2 only healing; each case gets 21
        // failed escapes at 8% health from tick 0 to 240, and the mode must stay SURVIVAL every
        // time.
        for(int option=0;option<3;option++){var p=plan();for(long now=0;now<=240;now+=12){p.failedEscape(now);p.update(danger(.08F,option==0,option==1,option==2,false),now,8);h.assertTrue(p.mode()==NpcBattlePlan.Mode.SURVIVAL,"A real remaining survival option prevents frenzy");}} h.succeed();
    }

    @GameTest(template="fate_test") public static void trappedFortyPercentRequiresRepeatedFailedExits(GameTestHelper h){
        // Two updates 100 ticks apart at 40% health, with no escapes available and no failed
        // attempts recorded, stand for time and damage alone.
        var p=plan();p.update(danger(.4F,false,false,false,false),0,8);p.update(danger(.4F,false,false,false,false),100,8);
        h.assertTrue(!p.frenzy(),"Time and damage alone cannot declare escape impossible");
        // Four failed exits at ticks 112, 124, 136 and 148, each followed by an update, give the
        // repeated failures that allow frenzy.
        for(long now=112;now<=148;now+=12){p.failedEscape(now);p.update(danger(.4F,false,false,false,false),now,8);}
        h.assertTrue(p.frenzy(),"Trapped and overwhelmed at 40% HP enters a last stand after failed exits");
        // Even at 8% health, a teleport becoming available moves the plan from frenzy back to
        // SURVIVAL.
        p.update(danger(.08F,false,true,false,false),160,8);h.assertTrue(p.mode()==NpcBattlePlan.Mode.SURVIVAL,"A newly available teleport ends the last stand");h.succeed();
    }
    @GameTest(template="fate_test") public static void sparringNeverPermitsSuicidalMode(GameTestHelper h){
        // 25 failed escapes at 3% health with no options still cannot trigger frenzy once the
        // sparring flag is set.
        var p=plan();for(long now=0;now<300;now+=12){p.failedEscape(now);p.update(danger(.03F,false,false,false,true),now,8);}
        h.assertTrue(!p.frenzy(),"Training battles never enter death frenzy");h.succeed();
    }
    @GameTest(template="fate_test") public static void normalModePreservesQiAndHiddenTechniques(GameTestHelper h){
        // Spending 40 of 50 remaining Qi, 80% of it, is refused outside an emergency even though
        // MaxQi is 100.
        var p=plan();h.assertTrue(!p.canSpend(40,50,100,false),"A normal attack cannot spend 80% of remaining Qi");
        h.assertTrue(p.canSpend(40,50,100,true),"A real emergency can spend the reserve");
        // At the same 0.25 value, a technique not yet revealed carries a higher penalty than one
        // already revealed.
        h.assertTrue(p.revealPenalty(.25,false,false)>p.revealPenalty(.25,true,false),"Unrevealed trump cards have a concealment cost");
        // 51 exceeds the 50 remaining, so even an emergency is refused.
        h.assertTrue(!p.canSpend(51,50,100,true),"Emergency never invents Qi");
        // Full health with the first boolean slot set to true makes the plan switch to pressure at
        // tick 200.
        p.update(new NpcBattlePlan.Situation(1,1,0,0,1,0,.4F,.2F,true,true,false,false,false,false,0,false),200,8);
        h.assertTrue(p.pressure(),"A witnessed opening replaces probing with pressure");h.succeed();
    }

    @GameTest(template="fate_test") public static void hiddenRealmQiAndSpellsDoNotLeakIntoKnowledge(GameTestHelper h){
        // Both NPCs come from the helper, and the enemy stands 2 blocks along X from the observer.
        var observer=npc(h);var enemy=npc(h);enemy.setPos(observer.getX()+2,observer.getY(),observer.getZ());
        // The observation happens before the secrets change, so any later difference would have to
        // come from reading the enemy's live profile.
        var before=NpcCombatKnowledge.observe(observer,enemy,false,false,false);
        // The enemy's Qi, realm and spell list change after the observation; the view must still
        // show the same realm delta and no known ranged spell.
        var secret=NpcProfile.cultivationProfile(enemy);secret.putInt("Qi",0);secret.putString("Realm","金丹后期");
        var spells=new net.minecraft.nbt.ListTag();spells.add(StringTag.valueOf("zhenshan_palm"));secret.put("Spells",spells);
        var after=NpcCombatKnowledge.view(observer,enemy);
        // A qi value of -1 is the view's marker for Qi that has not been observed.
        h.assertTrue(before.realmDelta()==0&&after.realmDelta()==0&&after.qi()==-1&&!after.ranged(),"Unknown enemy resources and learned spells remain unknown");
        // A fresh observer has never released fireball, so it must read as unrevealed even in a
        // new level near tick zero.
        h.assertTrue(!NpcCombatKnowledge.wasRevealed(observer,"fireball"),"Unused spells start concealed even near world tick zero");
        NpcCombatKnowledge.reveal(observer,"fireball");h.assertTrue(NpcCombatKnowledge.wasRevealed(observer,"fireball"),"Only an actual release reveals an art");
        h.succeed();
    }

    @GameTest(template="fate_test") public static void sightMemoryExpiresAndIsBounded(GameTestHelper h){
        // The hidden NPC stands 3 blocks along X from the observer.
        var observer=npc(h);var hidden=npc(h);hidden.setPos(observer.getX()+3,observer.getY(),observer.getZ());
        // Fills a stone wall at relative x=5, y 1–5, z 1–6 between the two NPCs.
        for(int y=1;y<=5;y++)for(int z=1;z<=6;z++)h.setBlock(new BlockPos(5,y,z),Blocks.STONE);
        h.assertTrue(!observer.hasLineOfSight(hidden),"Fixture blocks visual observation");
        // All three observation flags are passed, yet with no line of sight nothing, not even a
        // position, may be recorded.
        var unseen=NpcCombatKnowledge.observe(observer,hidden,true,true,true);
        h.assertTrue(unseen.lastPosition()==null&&unseen.observations()==0,"A wall blocks cast, defense and position learning");
        // Sixteen distinct NPCs are observed at close range, more than the 12-entry cap checked
        // next.
        for(int i=0;i<16;i++){var enemy=npc(h);enemy.setPos(observer.getX(),observer.getY(),observer.getZ()+.2);NpcCombatKnowledge.observe(observer,enemy,false,false,false);}
        var memory=NpcProfile.cultivationProfile(observer).getCompound("CombatKnowledge");h.assertTrue(memory.size()<=12,"Enemy memory remains bounded");
        // Backdating every entry's LastSeen by 6001 ticks puts it past the expiry window the test
        // expects.
        for(String key:memory.getAllKeys())memory.getCompound(key).putLong("LastSeen",h.getLevel().getGameTime()-6001);
        // Calling view on any enemy runs the expiry pass, and the shared memory compound must end
        // up empty.
        NpcCombatKnowledge.view(observer,hidden);h.assertTrue(memory.isEmpty(),"Expired encounters are discarded");h.succeed();
    }

    @GameTest(template="fate_test") public static void shieldConsumesSavedItemAndAbsorbsActualDamage(GameTestHelper h){
        // Writes two shield talismans into slot 0 through writeInventory so the saved inventory
        // holds them.
        var npc=npc(h);var stored=NpcProfile.inventory(npc);stored.set(0,new ItemStack(ModItems.BOJIN_HUFU.get(),2));NpcProfile.writeInventory(npc,NpcProfile.cultivationProfile(npc),stored);
        h.assertTrue(NpcCombatResources.use(npc,NpcCombatResources.Purpose.SHIELD,null),"Owned shield talisman activates");
        h.assertTrue(NpcProfile.inventory(npc).get(0).getCount()==1,"Exactly one talisman is consumed");
        // The talisman count stays at one because a second shield cannot start while the first is
        // active.
        h.assertTrue(!NpcCombatResources.use(npc,NpcCombatResources.Purpose.SHIELD,null),"An active shield cannot consume the next talisman");
        float shield=NpcCombatResources.shield(npc),hp=npc.getHealth();var enemy=EntityType.ZOMBIE.create(h.getLevel());enemy.setPos(npc.position().add(2,0,0));npc.setTarget(enemy);
        // The hurt call goes through the normal damage path, so the shield must take the full 10
        // before health.
        npc.hurt(npc.damageSources().mobAttack(enemy),10);
        h.assertTrue(npc.getHealth()==hp&&NpcCombatResources.shield(npc)<shield,"The shield absorbs real incoming damage: HP "+hp+" -> "+npc.getHealth()+", shield "+shield+" -> "+NpcCombatResources.shield(npc));
        // Saving through NpcProfile and loading into a new helper NPC checks that the consumed
        // count is what persists.
        var save=new CompoundTag();NpcProfile.save(npc,save);var loaded=npc(h);NpcProfile.load(loaded,save);
        h.assertTrue(NpcProfile.inventory(loaded).get(0).getCount()==1,"Consumed inventory persists across a save/load");h.succeed();
    }

    @GameTest(template="npc_combat_arena") public static void lowHealthBrainUsesRealTeleportAndSealsBlockIt(GameTestHelper h){
        // The NPC stands at relative (16.5, 1, 16.5) with a zombie 2 blocks away, giving the
        // teleport a place to land.
        var npc=npc(h);npc.setPos(h.absoluteVec(new Vec3(16.5,1,16.5)));var enemy=EntityType.ZOMBIE.create(h.getLevel());enemy.setPos(npc.position().add(2,0,0));npc.setTarget(enemy);
        // One teleport talisman goes into slot 0, health is set to 8% of maximum, and the position
        // is recorded to measure the jump.
        var stored=NpcProfile.inventory(npc);stored.set(0,new ItemStack(ModItems.DUNKONG_TALISMAN.get()));NpcProfile.writeInventory(npc,NpcProfile.cultivationProfile(npc),stored);npc.setHealth(npc.getMaxHealth()*.08F);var before=npc.position();
        // SPIRIT_SEAL must make the escape unavailable before anything is used up.
        npc.addEffect(new MobEffectInstance(ModEffects.SPIRIT_SEAL,100));h.assertTrue(!NpcCombatResources.available(npc,NpcCombatResources.Purpose.ESCAPE,null),"Seal disables the actual teleport option");
        h.assertTrue(NpcProfile.inventory(npc).get(0).getCount()==1,"A blocked escape does not consume its item");npc.removeEffect(ModEffects.SPIRIT_SEAL);
        h.assertTrue(NpcCombatResources.available(npc,NpcCombatResources.Purpose.ESCAPE,null),"Loaded safe landing makes teleport available");
        new NpcCombatBrain(npc).tick();var state=npc.getPersistentData().getCompound("ImmortalCultivationNpcCombatState");
        // SURVIVAL mode and a move of at least 12 blocks show the brain used the talisman, not
        // just a walk.
        h.assertTrue(state.getString("Mode").equals("SURVIVAL")&&npc.position().distanceTo(before)>=12,"Real brain chooses survival and teleports at 8% HP");
        h.assertTrue(NpcProfile.inventory(npc).get(0).isEmpty(),"Successful escape consumes the owned talisman");h.succeed();
    }

    @GameTest(template="fate_test") public static void bloodCombustionAndArtifactSacrificeHaveFiniteCosts(GameTestHelper h){
        // Qi 0 with the blood method set gives combustion something to pay for.
        var npc=npc(h);var p=NpcProfile.cultivationProfile(npc);p.putInt("Qi",0);p.putString("Method","blood_demon_huashen");
        float before=npc.getHealth();int age=p.getInt("Age");
        h.assertTrue(NpcCombatResources.burnEssence(npc),"Trained cultivator can burn essence");
        // Combustion must lower health, cut Age by exactly 5 from the helper's 100, and leave Qi
        // above zero.
        h.assertTrue(npc.getHealth()<before&&p.getInt("Age")==age-5&&NpcProfile.qi(npc,"lianqi")>0,"Combustion spends health and lifespan for Qi");
        // An immediate second call is refused.
        h.assertTrue(!NpcCombatResources.burnEssence(npc),"Combustion cannot repeat every decision");
        var stored=NpcProfile.inventory(npc);var sword=new ItemStack(Items.IRON_SWORD);stored.set(0,sword);NpcProfile.writeInventory(npc,p,stored);
        // The sword is written into the inventory first, so the equipped item is a tracked copy of
        // that entry.
        NpcProfile.equipCombatWeapon(npc);h.assertTrue(NpcProfile.consumeEquippedArtifact(npc),"A tracked weapon can be sacrificed once");
        // Equipping again after the sacrifice must find nothing, because the inventory entry was
        // cleared as well.
        NpcProfile.equipCombatWeapon(npc);h.assertTrue(npc.getMainHandItem().isEmpty()&&NpcProfile.inventory(npc).get(0).isEmpty(),"Sacrificed equipment cannot respawn from its inventory mirror");h.succeed();
    }

    /**
     * The 100-tick timeout bounds a test that needs only two brain ticks.
     */
    @GameTest(template="fate_test",timeoutTicks=100) public static void canceledWindupDoesNotSpendQiOrRevealSpell(GameTestHelper h){
        // Giving the NPC only fireball means any windup the brain starts must be that spell.
        var npc=npc(h);var p=NpcProfile.cultivationProfile(npc);var spells=new net.minecraft.nbt.ListTag();spells.add(StringTag.valueOf("fireball"));p.put("Spells",spells);
        var enemy=EntityType.ZOMBIE.create(h.getLevel());enemy.setNoAi(true);enemy.setPos(npc.position().add(5,0,0));h.getLevel().addFreshEntity(enemy);npc.setTarget(enemy);
        var brain=new NpcCombatBrain(npc);int qi=NpcProfile.qi(npc,"lianqi");brain.tick();
        h.assertTrue(npc.npcCastingTicks()>0,"A cheap opening starts an actual spell windup");
        // During the windup, Qi and the reveal flag must both be unchanged.
        h.assertTrue(NpcProfile.qi(npc,"lianqi")==qi&&!NpcCombatKnowledge.wasRevealed(npc,"fireball"),"Preparation neither spends nor reveals a spell");
        // DINGSHEN for 80 ticks is the control effect; the next tick must drop the windup.
        npc.addEffect(new MobEffectInstance(ModEffects.DINGSHEN,80));brain.tick();
        h.assertTrue(npc.npcCastingTicks()==0&&NpcProfile.qi(npc,"lianqi")==qi,"Real control cancels preparation without spending Qi");
        enemy.discard();h.succeed();
    }

    /**
     * A separate batch keeps this timed casting test out of the default batch.
     */
    @GameTest(template="fate_test",timeoutTicks=100,batch="npc_cast_release") public static void successfulReleaseSpendsOnceAndTagsActualProjectile(GameTestHelper h){
        var npc=npc(h);var p=NpcProfile.cultivationProfile(npc);var spells=new net.minecraft.nbt.ListTag();spells.add(StringTag.valueOf("fireball"));p.put("Spells",spells);
        var enemy=EntityType.ZOMBIE.create(h.getLevel());enemy.setNoAi(true);enemy.setPos(npc.position().add(5,0,0));h.getLevel().addFreshEntity(enemy);npc.setTarget(enemy);
        // Reading the real cost up front lets the check below demand an exact spend rather than
        // any decrease.
        int before=NpcProfile.qi(npc,"lianqi"),cost=NpcSpellcasting.qiCost(npc,"fireball");var brain=new NpcCombatBrain(npc);brain.tick();
        h.assertTrue(npc.getTarget()==enemy,"The isolated casting fixture keeps its intended target");
        h.assertTrue(npc.npcCastingTicks()>0,"Actual brain begins a spell");
        // Fifteen ticks gives the windup time to finish before the release tick.
        h.runAfterDelay(15,()->{
            brain.tick();
            // The failure message carries Qi, cost, target state, sight and casting ticks to
            // diagnose a missed release.
            h.assertTrue(NpcProfile.qi(npc,"lianqi")==before-cost,"Release spends exactly the real spell cost: before="+before+", cost="+cost+", after="+NpcProfile.qi(npc,"lianqi")+", enemyAlive="+enemy.isAlive()+", sight="+npc.hasLineOfSight(enemy)+", castingTicks="+npc.npcCastingTicks());
            h.assertTrue(NpcCombatKnowledge.wasRevealed(npc,"fireball"),"Successful release reveals its art");
            // Only projectiles owned by this NPC within 12 blocks are counted, so stray entities
            // cannot satisfy the check.
            var projectiles=h.getLevel().getEntitiesOfClass(Projectile.class,npc.getBoundingBox().inflate(12),e->e.getOwner()==npc);
            h.assertTrue(!projectiles.isEmpty()&&projectiles.stream().anyMatch(e->"fireball".equals(e.getPersistentData().getString("NpcAttemptSpell"))),"Real spawned projectile carries its spell identity for hit feedback");
            // This extra tick falls in post-release recovery; Qi must not drop again and no new
            // windup may begin.
            brain.tick();
            h.assertTrue(NpcProfile.qi(npc,"lianqi")==before-cost&&npc.npcCastingTicks()==0,"Repeated ticks during recovery cannot spend Qi or start a second action");
            for(var projectile:projectiles)projectile.discard();enemy.discard();h.succeed();
        });
    }

    @GameTest(template="npc_combat_arena") public static void killConfirmationTracksOnlyWitnessedDragonsSoul(GameTestHelper h){
        // The NPC is added with AI off so only the explicit knowledge calls affect what it knows.
        var npc=npc(h);npc.setPos(h.absoluteVec(new Vec3(12.5,1,12.5)));npc.setNoAi(true);h.getLevel().addFreshEntity(npc);
        var dragon=ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(h.getLevel());dragon.setPos(npc.position().add(7,0,0));npc.setTarget(dragon);
        // Posting the death event directly records the dragon's death as witnessed by nearby NPCs
        // targeting it.
        NpcCombatKnowledge.witnessedDeath(new LivingDeathEvent(dragon,npc.damageSources().genericKill()));
        // The core is built from the dragon instance, which links it to that body's UUID.
        var core=new EscapedYuanyingCoreEntity(h.getLevel(),dragon);
        h.assertTrue(NpcCombatKnowledge.witnessedCore(npc,core),"Witnessed body death permits pursuing its visible escaped soul");
        // A second dragon at the same spot produces a soul that is near but not linked to any
        // witnessed death.
        var unrelated=ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(h.getLevel());unrelated.setPos(dragon.position());
        var stranger=new EscapedYuanyingCoreEntity(h.getLevel(),unrelated);
        h.assertTrue(!NpcCombatKnowledge.witnessedCore(npc,stranger),"An unrelated soul is not identified using proximity alone");
        // Save and load run through addAdditionalSaveData and readAdditionalSaveData, so the
        // origin link must be part of that data.
        var save=new CompoundTag();core.addAdditionalSaveData(save);
        var loaded=ModEntities.ESCAPED_YUANYING_CORE.get().create(h.getLevel());loaded.readAdditionalSaveData(save);
        h.assertTrue(dragon.getUUID().equals(loaded.originalDragon()),"Soul origin survives save/load");npc.discard();h.succeed();
    }
}
