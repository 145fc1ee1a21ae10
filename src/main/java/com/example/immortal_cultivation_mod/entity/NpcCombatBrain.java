/*
 * Runs the server-side combat of one pathfinding NPC. On each tick it first finishes or cancels
 * any pill or spell windup. Once no action lock or decision delay is active, it picks a target and
 * builds a Context snapshot of distances, realms, target behaviour and an escape point. It then
 * updates the NpcBattlePlan and runs the highest-scoring Intent whose action actually starts.
 * Actions go through tryCast, weaponAttack, tryExternalQi and issueMovement, which record
 * themselves through remember() and push actionLockUntil forward, so one action holds off further
 * decisions for a few ticks. Cooldowns are kept as ready ticks in a persistent-data compound, and
 * a separate tickFlightMotion call steers or lands the NPC using the flight fields that
 * issueMovement writes.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.TieguShanItem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.YufengJue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tactical combat decision-making for a single cultivation NPC.
 *
 * Intents are scored each decision and decisions are throttled by short delays and action locks.
 */
public final class NpcCombatBrain {
    /**
     * Decisions are spaced by this minimum plus a random 0 to RANDOM_DECISION_DELAY-1 extra ticks,
     * so here two to four ticks apart.
     */
    private static final int MIN_DECISION_DELAY = 2;
    private static final int RANDOM_DECISION_DELAY = 3;
    /**
     * Half-width of the box that selectTarget scans for candidates; validTarget separately caps
     * any target at 40 blocks (1600 squared).
     */
    private static final double TARGET_SEARCH_RANGE = 40.0;
    private static final double HOSTILE_MOB_AGGRO_RADIUS = 10.0;
    /**
     * Kept squared so the aggro test can compare directly with distanceToSqr: a 10-block radius
     * gives 100.
     */
    private static final double HOSTILE_MOB_AGGRO_RADIUS_SQUARED =
            HOSTILE_MOB_AGGRO_RADIUS * HOSTILE_MOB_AGGRO_RADIUS;
    /**
     * Radius for counting nearby allies and enemies in observe; hasImmediateRecoveryThreat
     * searches twice this, 24 blocks.
     */
    private static final double LOCAL_COMBAT_RADIUS = 12.0;
    /**
     * Below this health ratio the tick may break a movement lock, and an NPC with no target still
     * tries to heal.
     */
    private static final float SURVIVAL_HP_RATIO = 0.20F;
    /**
     * Below this qi ratio the recover_qi intent becomes eligible and tryCast refuses costly
     * non-healing spells outside survival and frenzy.
     */
    private static final float LOW_QI_RATIO = 0.15F;
    /**
     * Used by continueCoverPlan while hidden: heal below 60% health and gather qi below 45% qi;
     * searchLastSeen uses the qi threshold too.
     */
    private static final float COVER_HEAL_RATIO = 0.60F;
    private static final float COVER_QI_RATIO = 0.45F;
    /**
     * Capacity of both recentActions and recentSpells; adding a seventh entry drops the oldest.
     */
    private static final int ACTION_MEMORY = 6;
    /**
     * readyTick, setReadyTick and diagnostic all read and write this one compound, so cooldown
     * keys and diagnostic keys share a namespace.
     */
    private static final String COMBAT_STATE_TAG = "ImmortalCultivationNpcCombatState";

    private final PathfinderMob mob;
    /**
     * Reset whenever no target remains; holds mode, phase, momentum and escape bookkeeping for the
     * current fight.
     */
    private final NpcBattlePlan battle = new NpcBattlePlan();
    /**
     * Tracks strike timing per target; reset on a new target, after dodges or guards, and whenever
     * combat stops.
     */
    private final NpcCombatRhythm rhythm = new NpcCombatRhythm();
    /**
     * Replaced by observe or searchLastSeen on each decision; it is null until the first
     * observation, which is why diagnostic and spellScore test for null.
     */
    private NpcCombatKnowledge.View knowledge;
    /**
     * Set when a survival retreat is issued; updateBattle checks 24 ticks later whether the NPC
     * really got away.
     */
    private Vec3 escapeProgressOrigin;
    private long escapeProgressTick;
    /**
     * Distance to the target when the escape began; closing in by more than half a block counts as
     * a failed escape.
     */
    private double escapeThreatDistance;
    /**
     * After a failed escape, escape routes are treated as unavailable until this tick (80 ticks
     * later).
     */
    private long stuckUntil;
    /**
     * NPC and enemy positions at the start of a feint; continueFeint compares them to tell whether
     * the enemy took the bait.
     */
    private Vec3 feintEnemyOrigin;
    private Vec3 feintOrigin;
    /**
     * End of the feint window (60 ticks after it starts); while open, the counter_pursuit intent
     * is eligible.
     */
    private long feintUntil;
    /**
     * Window opened by dodges, guards and baited feints during which counterattack and pressure
     * become eligible.
     */
    private long counterUntil;
    /**
     * Damage summed per attacker, with each entry expiring 200 ticks after its latest hit; stale
     * entries are purged at each decision.
     */
    private final Map<UUID, RecentDamage> recentDamageByAttacker = new HashMap<>();
    private final Deque<ActionKind> recentActions = new ArrayDeque<>();
    private final Deque<String> recentSpells = new ArrayDeque<>();
    /**
     * At most one windup exists at a time: while either of these is set, tick only advances it,
     * and tryCast and startHealingPill refuse to start another.
     */
    private PendingCast pendingCast;
    private PendingPill pendingPill;
    /**
     * Limits threat checks made between decisions to one every MIN_DECISION_DELAY ticks.
     */
    private long nextThreatCheck;
    /**
     * Written by issueMovement and consumed by tickFlightMotion; flightIntentUntil is the deadline
     * after which the flight goal is dropped.
     */
    private Vec3 flightDestination;
    private long flightIntentUntil;
    /**
     * Set for qi-recovery moves, where arrival means stable footing rather than reaching the exact
     * point.
     */
    private boolean flightRequiresGround;
    /**
     * Landing point chosen while airborne with no fight; it is rescanned at nextLandingCheck.
     */
    private Vec3 idleLanding;
    private long nextLandingCheck;
    /**
     * Where qi gathering began; drifting more than 0.1 blocks from it (0.01 squared) cancels the
     * recovery.
     */
    private Vec3 recoveryAnchor;

    /**
     * A decision runs only when now has reached both ticks; actions raise actionLockUntil with
     * Math.max, so a short action never cuts a longer lock.
     */
    private long nextDecisionTick;
    private long actionLockUntil;
    /**
     * Cycles 0 to 11; its remainders pick heavy swings in weaponAttack and set the stage of the qi
     * slash.
     */
    private int comboStep;
    /**
     * Side for steps and strafes, +1 or -1; combatStep flips it after each step and reposition may
     * flip it at timed intervals.
     */
    private int strafeSign = 1;
    private long strafeChangeTick;
    /**
     * The id of the last remembered spell or action; repeating it costs 65 points in spellScore.
     */
    private String lastSpell = "";
    /**
     * isRetreating resets lastTargetPosition when the observed entity changes, so distance growth
     * is only compared for the same target.
     */
    private UUID trackedRetreatTarget;
    /**
     * Target the NPC is hiding from and the end of that hold; both are cleared by clearCoverPlan.
     */
    private UUID coverTarget;
    private long coverHoldUntil;
    private Vec3 lastTargetPosition;
    /**
     * Lets tick spot a movement action for threat checks and emergency preemption;
     * lastRememberTick keeps the same action from being recorded twice in one tick.
     */
    private ActionKind lastRememberedAction;
    private long lastRememberTick = -1;

    public NpcCombatBrain(PathfinderMob mob) {
        this.mob = mob;
    }

    public void tick() {
        // Combat logic is server-only, and a dead mob does nothing.
        if (mob.level().isClientSide || !mob.isAlive()) {
            return;
        }
        long now = mob.level().getGameTime();
        // Resources and the offhand companion are synced on every live server tick, before any
        // early return below.
        NpcCombatResources.tick(mob);
        HeavyIronBracerItem.syncNpcOffhandCompanion(mob);
        // While AI is off or the NPC is interacting, every in-flight action and the guard effect
        // are dropped so none resumes afterwards.
        if (mob.isNoAi() || NpcProfile.isInteracting(mob)) {
            cancelPendingPill(now);
            cancelPendingCast(now);
            clearFlightIntent();
            mob.removeEffect(ModEffects.NPC_WEAPON_GUARD);
            rhythm.reset();
            return;
        }
        // A disabled NPC gets the same cleanup and its navigation is also stopped.
        if (NpcCombatReactions.disabled(mob)) {
            cancelPendingPill(now);
            cancelPendingCast(now);
            clearFlightIntent();
            mob.getNavigation().stop();
            mob.removeEffect(ModEffects.NPC_WEAPON_GUARD);
            rhythm.reset();
            return;
        }
        // Runs before the pending-action checks, so a drifting qi gatherer is caught even on ticks
        // spent on a windup.
        tickRecoveryAnchor();
        // A pending pill or cast owns the whole tick; no new decision is made until it is released
        // or cancelled.
        if (pendingPill != null) {
            tickPendingPill(now);
            return;
        }
        if (pendingCast != null) {
            tickPendingCast(now);
            return;
        }
        // Qi gathering ends once qi is full, or once footing, a hit or a nearby threat makes
        // holding still unsafe; cancelQiRecovery allows a decision on this same tick.
        if (mob.hasEffect(ModEffects.QI_GATHERING)
                && (qiFullyRecovered() || shouldCancelRecoveryImmediately())) {
            cancelQiRecovery(now);
        }
        // Only a movement lock can be broken in an emergency; locks from strikes and casts still
        // hold.
        boolean survivalEmergency = healthRatio(mob) < SURVIVAL_HP_RATIO;
        boolean canPreemptMovement = survivalEmergency && isMovementAction(lastRememberedAction);
        LivingEntity currentTarget = mob.getTarget();
        // Between decisions, while the last action was movement, the NPC may still dodge or guard
        // against a projectile, a swing or a cast. The check runs when the Reaction cooldown has
        // passed and at most every two ticks.
        if (isMovementAction(lastRememberedAction)
                && readyTick("Reaction") <= now && now >= nextThreatCheck
                && currentTarget != null && validTarget(currentTarget)) {
            nextThreatCheck = now + MIN_DECISION_DELAY;
            boolean threatened = NpcCombatReactions.projectile(mob) != null
                    || currentTarget.swinging || isCasting(currentTarget);
            if (threatened && reactToThreat(observe(currentTarget), now)) {
                diagnostic("react_to_threat");
                nextDecisionTick = now + MIN_DECISION_DELAY;
                return;
            }
        }
        // Normal gate: wait for the action lock unless emergency preemption applies, and always
        // wait for the decision tick.
        if ((now < actionLockUntil && !canPreemptMovement) || now < nextDecisionTick) {
            return;
        }
        // Preempting stops the current move and clears the lock so the decision below can act at
        // once.
        if (canPreemptMovement && now < actionLockUntil) {
            mob.getNavigation().stop();
            actionLockUntil = now;
        }
        // Example: at tick 100 with nextInt(3) returning 1, the next decision is due at tick 103.
        nextDecisionTick = now + MIN_DECISION_DELAY + mob.getRandom().nextInt(RANDOM_DECISION_DELAY);
        recentDamageByAttacker.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);

        // The combat weapon is equipped on the mob's first tick and whenever the main hand is
        // empty.
        if (mob.tickCount == 1 || mob.getMainHandItem().isEmpty()) {
            NpcProfile.equipCombatWeapon(mob);
        }

        LivingEntity target = selectTarget();
        // With no target every plan, effect and flight goal is cleared; the only remaining action
        // is a survival heal when badly hurt.
        if (target == null) {
            battle.reset();
            rhythm.reset();
            mob.removeEffect(ModEffects.NPC_WEAPON_GUARD);
            mob.setTarget(null);
            clearFlightIntent();
            clearCoverPlan();
            if (healthRatio(mob) < SURVIVAL_HP_RATIO) {
                tryBestHealing(ActionKind.SURVIVAL);
            }
            return;
        }
        // Switching targets restarts the combo rhythm so a finisher is not carried over from the
        // previous enemy.
        if (mob.getTarget() != target) {
            rhythm.reset();
            mob.setTarget(target);
        }
        NpcCultivation.interrupt(mob, "combat");

        // Called on every decision with the target id, time, own realm index and personality.
        battle.begin(target.getUUID(), now, realmIndex(mob),
                NpcProfile.personality(mob, archetype()));
        // Without sight the NPC hunts the last known position instead, so the Context built below
        // always starts with line of sight.
        if (!mob.hasLineOfSight(target)) {
            searchLastSeen(target, now);
            return;
        }
        Context context = observe(target);
        updateBattle(context, now);
        // While gathering qi the only choice is to abort and flee when threatened; otherwise the
        // NPC keeps still.
        if (mob.hasEffect(ModEffects.QI_GATHERING)) {
            if (isThreatenedDuringRecovery(context)) {
                cancelQiRecovery(now);
                moveToSafety(context, true, true, ActionKind.SURVIVAL);
            }
            return;
        }
        chooseIntent(context, now);
    }

    /**
     * A negative utility marks the intent as ineligible; perform returns true only when an action
     * actually started.
     */
    private record Intent(String name, double utility, BooleanSupplier perform) {}

    private void chooseIntent(Context c, long now) {
        // Frenzy skips scoring: feints and cover are dropped and deathFrenzy runs its fixed chain.
        if (battle.frenzy()) {
            feintUntil = 0;
            clearCoverPlan();
            if (deathFrenzy(c)) {
                diagnostic("last_stand");
            }
            return;
        }

        // Each intent gets a fixed base utility or -1 when its condition fails; survival at 1000
        // outranks everything else.
        List<Intent> choices = new ArrayList<>();
        boolean survival = battle.mode() == NpcBattlePlan.Mode.SURVIVAL;
        choices.add(new Intent("survive", survival ? 1000 : -1, () -> immediateSurvival(c)));
        choices.add(new Intent("react_to_threat", readyTick("Reaction") <= now ? 940 : -1,
                () -> reactToThreat(c, now)));
        choices.add(new Intent("interrupt", c.targetDangerousAction() ? 900 : -1,
                () -> interrupt(c)));
        // Used when the enemy is in frenzy: shield first, then a covered retreat, then a ranged
        // attack.
        choices.add(new Intent("avoid_desperation", knowledge.frenzy() ? 850 : -1, () ->
                tryCast(c.target(), "dielang_shield", ActionKind.DEFENSE)
                        || moveToSafety(c, true, true, ActionKind.MOVEMENT)
                        || rangedAttack(c)));
        choices.add(new Intent("dodge_preparation", c.targetDangerousAction() ? 800 : -1,
                () -> controlOrDefense(c) || moveToSafety(c, true, true,
                        ActionKind.MOVEMENT)));
        choices.add(new Intent("recover_qi", c.selfQiRatio() < LOW_QI_RATIO ? 650 : -1,
                () -> useResource(c, NpcCombatResources.Purpose.QI)
                        || lowQiBehavior(c)));
        choices.add(new Intent("cleanse", c.negativeEffects() > 0 ? 600 : -1,
                () -> useResource(c, NpcCombatResources.Purpose.CLEANSE)
                        || tryCast(null, "cleanse", ActionKind.DEFENSE)));
        // Healing needs both low health (below 65%) and an opening, so a hurt NPC under close
        // threat falls through to other intents.
        choices.add(new Intent("heal", c.selfHealthRatio() < 0.65F ? 610 : -1,
                () -> healingOpening() && tryBestHealing(ActionKind.DEFENSE)));
        choices.add(new Intent("protect_ally", battle.loyal()
                && threatensWoundedAlly(c.target()) ? 560 : -1,
                () -> interrupt(c) || bestAttack(c)));
        choices.add(new Intent("formation", NpcBattlefield.needsFormationResponse(
                mob, c.target()) ? 520 : -1, () -> formationResponse(c)));
        // External qi is offered at 490 whenever its cooldown is ready, except in survival mode;
        // tryExternalQi itself decides whether a slash is worthwhile.
        choices.add(new Intent("external_qi", !survival && readyTick("ExternalQi") <= now ? 490 : -1,
                () -> tryExternalQi(c, false)));
        choices.add(new Intent("counter_pursuit", feintUntil > now ? 480 : -1,
                () -> continueFeint(c, now)));
        choices.add(new Intent("counterattack",
                !survival && counterUntil > now ? 475 : -1, () ->
                weaponAttack(c, c.targetBlocking())
                        || tryExternalQi(c, true)
                        || approachPredicted(c)));
        // A melee user with no ranged spell closes once beyond reach + 0.75 (SWORD 3.25 gives
        // 4.0). Otherwise it closes only beyond max(8, reach + 2); a FAN at 3.0 reach gives 8.0.
        double meleeClosingRange = c.weaponStyle().isMelee()
                && !hasUsableRangedSpell(c)
                ? weaponRange(c.weaponStyle()) + 0.75
                : Math.max(8.0, weaponRange(c.weaponStyle()) + 2.0);
        choices.add(new Intent("close_gap", !survival
                && c.distance() > meleeClosingRange ? 470 : -1,
                () -> approachPredicted(c)
                        || tryMovementSpell(c, false, ActionKind.MOVEMENT)));
        choices.add(new Intent("combo_followup", !survival
                && rhythm.follows(c.target().getUUID(), now) ? 460 : -1,
                () -> weaponAttack(c, c.targetBlocking()) || approachPredicted(c)));
        choices.add(new Intent("reset_spacing", !survival
                && rhythm.recovering(now) ? 455 : -1,
                () -> combatStep(c, false) || reposition(c, ActionKind.REPOSITION)));
        // Eligible at 430 when the plan is pressing or a counter window is open; -1 only when both
        // are false.
        choices.add(new Intent("pressure", !battle.pressure()
                && counterUntil <= now ? -1 : 430, () ->
                controlOrDefense(c) || bestAttack(c) || maintainDistance(c)));
        choices.add(new Intent("probe", battle.probing() ? 350 : -1, () -> probe(c)));
        // Always eligible; utility grows by 12 per block of error from the preferred distance,
        // capped at +90. For example, 3 blocks off gives 256.
        choices.add(new Intent("distance", 220 + Math.min(90,
                Math.abs(c.distance() - c.preferredDistance()) * 12), () -> maintainDistance(c)));
        // Worth 260 instead of 200 when shieldUseful holds.
        choices.add(new Intent("defense", 200 + (shieldUseful(c) ? 60 : 0),
                () -> controlOrDefense(c)));
        choices.add(new Intent("deceive",
                battle.cunning() && !battle.probing() && !survival
                        && readyTick("Feint") <= now ? 250 : -1,
                () -> startFeint(c, now)));
        // Plain attack rises from 310 to 355 when the plan has the advantage; reposition at 20 is
        // the last fallback.
        choices.add(new Intent("attack", 310 + (battle.momentum() == NpcBattlePlan.Momentum.ADVANTAGE ? 45 : 0), () -> bestAttack(c)));
        choices.add(new Intent("reposition", 20, () -> reposition(c, ActionKind.REPOSITION)));

        // Up to 6 points of jitter let intents with close bases swap order: counter_pursuit (480)
        // and counterattack (475) can trade places, while ineligible intents stay at -1.
        choices.replaceAll(i -> new Intent(i.name(), i.utility() < 0 ? -1
                : i.utility() + mob.getRandom().nextDouble() * 6.0, i.perform()));
        choices.sort(Comparator.comparingDouble(Intent::utility).reversed());
        // Intents are tried from highest to lowest until one starts an action, so a failing
        // perform falls through and low-scoring intents still serve as fallbacks.
        for (Intent intent : choices) {
            if (intent.utility() >= 0 && intent.perform().getAsBoolean()) {
                diagnostic(intent.name());
                return;
            }
        }
        // Recorded when every eligible intent failed to start anything.
        diagnostic("wait_for_opening");
    }

    private boolean reactToThreat(Context context, long now) {
        Entity projectile = NpcCombatReactions.projectile(mob);
        // Horizontal unit vector from the target toward the NPC, used to test whether the target's
        // swing faces it.
        Vec3 toward = mob.position().subtract(context.target().position())
                .multiply(1, 0, 1).normalize();
        // A melee threat needs the target within reach + 1, swinging, and facing the NPC: the dot
        // of its horizontal look with that vector must exceed 0.25, about 75 degrees.
        boolean melee = context.distance() <= weaponRange(context.weaponStyle()) + 1.0
                && context.target().swinging
                && context.target().getLookAngle().multiply(1, 0, 1).normalize()
                .dot(toward) > 0.25;
        if (projectile == null && !melee && !context.targetCasting()) {
            return false;
        }

        // Dodge and guard are oriented against the projectile when there is one, otherwise against
        // the target.
        Vec3 threat = projectile == null ? context.target().position() : projectile.position();
        // Projectiles and casts always try a dodge first; a plain melee swing chooses dodge or
        // guard first at random.
        boolean dodgeFirst = projectile != null || context.targetCasting()
                || mob.getRandom().nextBoolean();
        if (dodgeFirst && combatStep(context, true, threat)) {
            // A first-choice dodge sets the Reaction cooldown to 24-36 ticks and opens a 32-tick
            // counter window.
            setReadyTick("Reaction", now + 24 + mob.getRandom().nextInt(13));
            counterUntil = now + 32;
            rhythm.reset();
            return true;
        }
        if (NpcCombatReactions.startGuard(mob)) {
            Vec3 delta = threat.subtract(mob.position());
            // Yaw from atan2(-dx, dz) turns the body, and then the head, toward the threat before
            // guarding.
            mob.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            mob.setYHeadRot(mob.getYRot());
            mob.getNavigation().stop();
            clearFlightIntent();
            holdForAction();
            remember(ActionKind.DEFENSE, "weapon_guard");
            // The lock lasts at least until the guard recovery tick stored in persistent data
            // under NpcGuardRecoveryUntil.
            actionLockUntil = Math.max(actionLockUntil,
                    mob.getPersistentData().getLong("NpcGuardRecoveryUntil"));
            setReadyTick("Reaction", now + 32);
            counterUntil = now + 36;
            rhythm.reset();
            return true;
        }
        // Guard was unavailable, so a dodge is tried as the fallback, with a fixed 28-tick
        // Reaction cooldown.
        if (!dodgeFirst && combatStep(context, true, threat)) {
            setReadyTick("Reaction", now + 28);
            counterUntil = now + 32;
            rhythm.reset();
            return true;
        }
        return false;
    }

    private boolean combatStep(Context context, boolean evasive) {
        return combatStep(context, evasive, context.target().position());
    }

    private boolean combatStep(Context context, boolean evasive, Vec3 threat) {
        // A ground step needs footing; an NPC that can fly may step in the air.
        if (!mob.onGround() && !NpcSpellcasting.canFly(mob)) {
            return false;
        }
        Vec3 radial = mob.position().subtract(threat)
                .multiply(1, 0, 1).normalize();
        // When standing on the threat point the direction is undefined, so +X is used.
        if (radial.lengthSqr() < 0.01) {
            radial = new Vec3(1, 0, 0);
        }
        // Perpendicular to the radial direction, on the side given by strafeSign.
        Vec3 side = new Vec3(-radial.z, 0, radial.x).scale(strafeSign);
        // Tries the current strafe side, then the opposite side, then straight away; the first
        // direction whose six sampled points are safe, clear and not blocked by a forcefield wins.
        for (Vec3 direction : List.of(side, side.reverse(), radial)) {
            // Evasive steps cover 1.8 blocks and ordinary steps 1.2.
            Vec3 destination = mob.position().add(direction.scale(evasive ? 1.8 : 1.2));
            boolean safe = true;
            for (int sample = 1; sample <= 6; sample++) {
                Vec3 point = mob.position().lerp(destination, sample / 6.0);
                if (!isSafe(point) || !isClearTravelSpace(point) || CenterEffectSupport
                        .isForcefieldRouteBlocked(mob, mob.position(), point)) {
                    safe = false;
                    break;
                }
            }
            if (safe && issueMovement(destination,
                    evasive ? 1.8 : 1.15, ActionKind.REPOSITION)) {
                // Walkers also get an instant horizontal impulse (0.42 evasive, 0.20 otherwise)
                // while keeping their vertical speed; hurtMarked makes the server send the new
                // velocity.
                if (!NpcSpellcasting.canFly(mob)) {
                    Vec3 impulse = direction.scale(evasive ? 0.42 : 0.20);
                    mob.setDeltaMovement(impulse.x, mob.getDeltaMovement().y, impulse.z);
                    if (evasive) {
                        CombatFeedbackEvents.dashStarted(mob, direction, 0.25F, 7);
                    }
                    mob.hurtMarked = true;
                }
                mob.lookAt(context.target(), 60.0F, 60.0F);
                // The side alternates, so consecutive steps weave left and right.
                strafeSign = -strafeSign;
                // Locks further decisions for 7 ticks after an evasive step and 5 after an
                // ordinary one, never shortening a longer lock.
                actionLockUntil = Math.max(actionLockUntil,
                        mob.level().getGameTime() + (evasive ? 7 : 5));
                return true;
            }
        }
        return false;
    }

    private void diagnostic(String intent) {
        // Writes a snapshot of the battle plan and the chosen intent into the shared combat-state
        // compound; apart from cooldown keys, nothing in this class reads these values back.
        CompoundTag state = mob.getPersistentData().getCompound(COMBAT_STATE_TAG);
        state.putString("Mode", battle.mode().name());
        state.putString("Phase", battle.phase().name());
        state.putString("Momentum", battle.momentum().name());
        state.putString("Intent", intent);
        state.putFloat("SurvivalConfidence", battle.confidence());
        state.putInt("FailedEscapes", battle.escapeFailures());
        state.putString("EnemyKnowledge", knowledge == null ? "UNKNOWN"
                : knowledge.confidence().name());
        mob.getPersistentData().put(COMBAT_STATE_TAG, state);
    }

    private void updateBattle(Context c, long now) {
        // Observations of the target are shared before the plan is updated; a newly recognised
        // threat makes the plan reassess.
        NpcCombatKnowledge.shareObserved(mob, c.target());
        if (NpcCombatKnowledge.newThreat(mob, c.target())) {
            battle.reassess(now);
        }
        boolean route = c.escapeDestination() != null;
        // 24 ticks after an escape started, it failed if the NPC moved less than one block or the
        // target closed by more than half a block; a failure also blocks routes for 80 ticks.
        if (escapeProgressOrigin != null && now - escapeProgressTick >= 24) {
            if (mob.position().distanceToSqr(escapeProgressOrigin) < 1.0
                    || c.distance() < escapeThreatDistance - 0.50) {
                battle.failedEscape(now);
                stuckUntil = now + 80;
            } else {
                battle.escaped(now);
                stuckUntil = 0;
            }
            escapeProgressOrigin = null;
        }
        // Having no escape destination at all also counts as a failed escape on each decision.
        if (!route) {
            battle.failedEscape(now);
        }
        // Even with a destination, the route is reported missing while the stuck penalty lasts.
        route &= now >= stuckUntil;
        // Counts as having movement when any learned movement spell is off cooldown, castable, and
        // has a resolvable escape destination.
        boolean movement = NpcProfile.learnedSpellIds(mob, archetype()).stream().anyMatch(id -> {
            NpcSpellcasting.SpellProfile p = NpcSpellcasting.profile(id);
            return p != null && p.role() == NpcSpellcasting.Role.MOVEMENT
                    && readyTick("Spell." + id) <= now
                    && NpcSpellcasting.canCast(mob, c.target(), id)
                    && resolveMovementDestination(MovementFollowup.ESCAPE, c.target(), id) != null;
        });
        // Healing spells count only below 80% health; a healing resource counts at any health.
        boolean healing = healthRatio(mob) < 0.80F && NpcSpellcasting.healingSpellIds().stream()
                .anyMatch(id -> readyTick("Spell." + id) <= now
                        && NpcSpellcasting.canCast(mob, null, id));
        healing |= NpcCombatResources.available(
                mob, NpcCombatResources.Purpose.HEALTH, null);
        movement |= NpcCombatResources.available(
                mob, NpcCombatResources.Purpose.ESCAPE, c.escapeDestination());
        // Defense is available when a shield is already active or a shield resource can be used.
        boolean defense = DielangShield.remaining(mob) > 0.0F
                || NpcCombatResources.shield(mob) > 0.0F
                || NpcCombatResources.available(
                mob, NpcCombatResources.Purpose.SHIELD, null);
        // The enemy count is clamped to at least 1 since a target exists; the danger flag is
        // raised only when no route exists and the current spot is dangerous.
        battle.update(new NpcBattlePlan.Situation(c.selfHealthRatio(), c.selfQiRatio(),
                c.negativeEffects(), c.nearbyAllies(), Math.max(1, c.nearbyEnemies()),
                c.targetRealm() - c.selfRealm(), knowledge.health(), knowledge.qi(),
                knowledge.opening(), route, movement, healing, defense,
                !route && CenterEffectSupport.isDangerousPosition(mob, mob.position()),
                NpcCombatKnowledge.recentDamage(mob, c.target()),
                NpcProfile.isSparring(mob)), now, knowledge.observations());
    }

    private void searchLastSeen(LivingEntity target, long now) {
        knowledge = NpcCombatKnowledge.view(mob, target);
        // The target is dropped when it was never seen or has not been seen for more than 100
        // ticks, and its damage record is erased too.
        if (knowledge.lastPosition() == null || now - knowledge.lastSeen() > 100) {
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            recentDamageByAttacker.remove(target.getUUID());
            mob.getNavigation().stop();
            clearFlightIntent();
            battle.reset();
            return;
        }
        // Wounded or in survival mode, the NPC spends the lost sight on healing or qi gathering
        // instead of searching; the pending escape is closed as a success.
        if (healthRatio(mob) < SURVIVAL_HP_RATIO
                || battle.mode() == NpcBattlePlan.Mode.SURVIVAL) {
            escapeProgressOrigin = null;
            stuckUntil = 0;
            battle.escaped(now);
            if (tryBestHealing(ActionKind.SURVIVAL)) {
                return;
            }
            if (qiRatio() < COVER_QI_RATIO && !hasImmediateRecoveryThreat()) {
                tryCast(null, "qi_gathering", ActionKind.RECOVER_QI);
            }
            return;
        }
        // The NPC only walks to the last seen spot when more than two blocks away (4 squared).
        if (mob.position().distanceToSqr(knowledge.lastPosition()) > 4.0) {
            issueMovement(knowledge.lastPosition(), 0.9, ActionKind.MOVEMENT);
        }
        diagnostic("search_last_seen");
    }

    private boolean probe(Context c) {
        // Probing stays cheap: melee in reach, otherwise external qi, otherwise an attack spell
        // costing at most 7% of max qi (minimum 1). With max qi 200, that allows a cost of 14.
        if (c.distance() <= weaponRange(c.weaponStyle())) {
            return weaponAttack(c, false);
        }
        if (tryExternalQi(c, false)) {
            return true;
        }
        String cheap = selectSpell(c, id -> NpcSpellcasting.isAttackSpell(id)
                && NpcSpellcasting.qiCost(mob, id) <= Math.max(1,
                        NpcProfile.maxQi(mob, archetype()) * 0.07), false);
        return !cheap.isBlank()
                && tryCast(c.target(), cheap, ActionKind.SPELL_ATTACK);
    }

    private boolean rangedAttack(Context c) {
        // Read as (spell found and cast) or external qi, so external qi is tried when no spell
        // qualifies or the cast fails.
        String spell = selectSpell(c, NpcSpellcasting::isAttackSpell, false);
        return !spell.isBlank()
                && tryCast(c.target(), spell, ActionKind.SPELL_ATTACK)
                || tryExternalQi(c, false);
    }

    private boolean deathFrenzy(Context c) {
        // Tried from most drastic to least: burning essence, detonating an artifact within 5
        // blocks, then a normal attack, an approach spell, and a plain approach.
        if (NpcCombatResources.burnEssence(mob)) {
            finishCastAction(ActionKind.SPELL_ATTACK, "blood_combustion");
            return true;
        }
        if (c.distance() <= 5.0
                && NpcCombatResources.detonateArtifact(mob, c.target())) {
            finishCastAction(ActionKind.SPELL_ATTACK, "artifact_detonation");
            return true;
        }
        return bestAttack(c)
                || tryMovementSpell(c, false, ActionKind.MOVEMENT)
                || approachPredicted(c);
    }

    private boolean useResource(Context c, NpcCombatResources.Purpose purpose) {
        // A used resource is recorded as qi recovery or as survival and locks decisions for 18
        // ticks through finishCastAction.
        if (!NpcCombatResources.use(
                mob, purpose, c.escapeDestination())) {
            return false;
        }
        finishCastAction(purpose == NpcCombatResources.Purpose.QI
                ? ActionKind.RECOVER_QI : ActionKind.SURVIVAL,
                "resource_" + purpose.name());
        return true;
    }

    private boolean startFeint(Context c, long now) {
        // Feints need at least 50% health and 35% qi, a target within 12 blocks, and an enemy not
        // in frenzy.
        if (c.selfHealthRatio() < 0.50F || c.selfQiRatio() < 0.35F
                || c.distance() > 12.0 || knowledge.frenzy()) {
            return false;
        }
        // Positions are captured before the retreat move so continueFeint can measure how far the
        // enemy followed.
        Vec3 before = mob.position();
        Vec3 enemy = c.target().position();
        if (!moveToSafety(c, true, true, ActionKind.FEINT)) {
            return false;
        }
        feintOrigin = before;
        feintEnemyOrigin = enemy;
        feintUntil = now + 60;
        // A feint runs for up to 60 ticks, and the next one may start 240 ticks later.
        setReadyTick("Feint", now + 240);
        return true;
    }

    private boolean continueFeint(Context c, long now) {
        // Pursuit means the enemy is now more than 1.5 blocks closer to the feint origin than at
        // the start. For example, starting 6 blocks away and now 4 away (4 + 1.5 < 6) springs a
        // 40-tick counter and an attack.
        if (c.target().position().distanceTo(feintOrigin) + 1.5
                < feintEnemyOrigin.distanceTo(feintOrigin)) {
            feintUntil = 0;
            counterUntil = now + 40;
            return controlOrDefense(c) || bestAttack(c);
        }
        // A dangerous action or health below 40% ends the feint without acting, so lower intents
        // take over.
        if (c.targetDangerousAction() || c.selfHealthRatio() < 0.40F) {
            feintUntil = 0;
            return false;
        }
        // Otherwise the fake retreat continues.
        return moveToSafety(c, true, true, ActionKind.FEINT);
    }

    private boolean threatensWoundedAlly(LivingEntity target) {
        // True when the target is a mob attacking a combat ally that the NPC can see and that is
        // below 40% health.
        return target instanceof Mob attacker
                && attacker.getTarget() != null
                && mob.hasLineOfSight(attacker.getTarget())
                && NpcProfile.areCombatAllies(mob, attacker.getTarget())
                && healthRatio(attacker.getTarget()) < 0.40F;
    }

    private boolean formationResponse(Context c) {
        Vec3 refuge = NpcBattlefield.refuge(mob);
        // Retreats to the formation refuge when in survival mode or below 60% health, unless
        // already within two blocks (4 squared).
        if (refuge != null
                && (battle.mode() == NpcBattlePlan.Mode.SURVIVAL
                || c.selfHealthRatio() < 0.60F)
                && mob.position().distanceToSqr(refuge) > 4.0
                && issueMovement(refuge, 1.15, ActionKind.MOVEMENT)) {
            return true;
        }
        // The && binds first: a broken hostile core is recorded as a heavy strike, and only if
        // breaking fails are a ranged attack and then repositioning tried.
        return NpcBattlefield.breakHostileCore(mob, c.target())
                && rememberFormationStrike()
                || rangedAttack(c)
                || reposition(c, ActionKind.REPOSITION);
    }

    private boolean rememberFormationStrike() {
        // Always returns true so it can be chained after breakHostileCore to record the strike.
        remember(ActionKind.WEAPON_HEAVY, "formation_component");
        return true;
    }

    public void recordDamage(DamageSource source, float amount) {
        // Non-positive amounts and hits from itself or from allies are ignored. Any other hit
        // cancels pill, cast and qi gathering, even when no living source exists.
        if (amount <= 0.0F) {
            return;
        }
        NpcCultivation.onHurt(mob);
        LivingEntity sourceActor = source.getEntity() instanceof LivingEntity living ? living : null;
        if (sourceActor == mob || sourceActor != null
                && NpcProfile.areCombatAllies(mob, sourceActor)) {
            return;
        }
        long now = mob.level().getGameTime();
        cancelPendingPill(now);
        cancelPendingCast(now);
        if (mob.hasEffect(ModEffects.QI_GATHERING)) {
            cancelQiRecovery(now);
        }
        if (sourceActor == null) {
            return;
        }
        // Adds to the attacker's total and restarts its 200-tick expiry; hits of 4 and then 3 give
        // 7, which targetScore weights as +35.
        recentDamageByAttacker.compute(sourceActor.getUUID(),
                (ignored, previous) -> new RecentDamage(
                        (previous == null ? 0.0F : previous.amount()) + amount,
                        now + 200));
    }

    private LivingEntity selectTarget() {
        // The current target and the last attacker come first and skip the hostility test, but
        // validTarget still filters every candidate; the LinkedHashSet removes duplicates.
        Set<LivingEntity> candidates = new LinkedHashSet<>();
        addCandidate(candidates, mob.getTarget());
        addCandidate(candidates, mob.getLastHurtByMob());
        AABB search = mob.getBoundingBox().inflate(TARGET_SEARCH_RANGE);
        for (LivingEntity nearby : mob.level().getEntitiesOfClass(LivingEntity.class, search)) {
            if (isHostileCandidate(nearby)) {
                candidates.add(nearby);
            }
        }

        // Returns null when no candidate passes validTarget; otherwise the highest targetScore
        // wins.
        return candidates.stream()
                .filter(this::validTarget)
                .max(Comparator.comparingDouble(this::targetScore))
                .orElse(null);
    }

    private void addCandidate(Set<LivingEntity> candidates, LivingEntity candidate) {
        if (candidate != null) {
            candidates.add(candidate);
        }
    }

    private boolean isHostileCandidate(LivingEntity candidate) {
        // Self, dead entities and allies are never hostile.
        if (candidate == mob || !candidate.isAlive() || NpcProfile.areCombatAllies(mob, candidate)) {
            return false;
        }
        // Out of sight, only the current target stays hostile, and only if it was seen within the
        // last 100 ticks.
        if (!mob.hasLineOfSight(candidate)) {
            return candidate == mob.getTarget()
                    && NpcCombatKnowledge.view(mob, candidate).lastPosition() != null
                    && mob.level().getGameTime() - NpcCombatKnowledge.view(mob, candidate).lastSeen() < 100;
        }
        // An escaped core counts only after the NPC has witnessed it.
        if (candidate instanceof EscapedYuanyingCoreEntity core
                && NpcCombatKnowledge.witnessedCore(mob, core)) {
            return true;
        }
        // Any mob attacking a combat ally that the NPC can see is treated as hostile.
        if (candidate instanceof Mob attacker && attacker.getTarget() != null
                && mob.hasLineOfSight(attacker.getTarget())
                && NpcProfile.areCombatAllies(mob, attacker.getTarget())) {
            return true;
        }
        // A nearby creature is not a combat target merely because it exists.
        // Hostile intent is established through player aggression, recent provocation,
        // or a hostile mob that is close enough to present a threat.
        if (candidate instanceof Enemy
                && mob.distanceToSqr(candidate) <= HOSTILE_MOB_AGGRO_RADIUS_SQUARED) {
            return true;
        }
        // Known hostile beasts are engaged on sight unless sparring.
        if (!NpcProfile.isSparring(mob)
                && isHostileBeast(candidate)
                && mob.hasLineOfSight(candidate)) {
            return true;
        }
        // Otherwise hostility needs provocation: already targeted, the last attacker, recent
        // damage, a mob targeting or hurt by this NPC, an ally of the current target, or a player
        // that shouldAttackPlayer approves.
        return candidate == mob.getTarget()
                || candidate == mob.getLastHurtByMob()
                || recentDamageByAttacker.containsKey(candidate.getUUID())
                || candidate instanceof Mob other
                && (other.getTarget() == mob || other.getLastHurtByMob() == mob)
                || mob.getTarget() != null && NpcProfile.areCombatAllies(
                mob.getTarget(), candidate)
                || candidate instanceof ServerPlayer player
                && NpcProfile.shouldAttackPlayer(mob, player);
    }

    private static boolean isHostileBeast(LivingEntity candidate) {
        // A fixed list of beast types; the last one counts only while isFree() returns true.
        return candidate instanceof CrimsonScaleFlameLizardEntity
                || candidate instanceof CrimsonSkyFlameFloodDragonEntity
                || candidate instanceof BloodApeDemonGeneralEntity
                || candidate instanceof XuanjinZhengEntity beast && beast.isFree();
    }

    private boolean validTarget(LivingEntity target) {
        // Players are valid only as spar partners or when shouldAttackPlayer allows an attack;
        // 1600 is 40 blocks squared.
        return target != mob && target.isAlive()
                && target.level() == mob.level()
                && !NpcProfile.areCombatAllies(mob, target)
                && mob.distanceToSqr(target) <= 1600.0
                && (!(target instanceof ServerPlayer player)
                || NpcProfile.isSparPair(mob, player)
                || NpcProfile.shouldAttackPlayer(mob, player));
    }

    private double targetScore(LivingEntity target) {
        double distance = Math.sqrt(mob.distanceToSqr(target));
        // The base score drops 3 per block. For example, a player 20 blocks away who dealt 6
        // damage and is known at half health scores 120 + 30 + 35 = 185 before the other bonuses.
        double score = 180.0 - distance * 3.0;
        // A hostile mob within 10 blocks gets +1000, so a nearby monster outranks almost anything
        // else.
        if (target instanceof Enemy && distance <= HOSTILE_MOB_AGGRO_RADIUS) {
            score += 1000.0;
        }
        RecentDamage recentDamage = recentDamageByAttacker.get(target.getUUID());
        score += (recentDamage == null ? 0.0F : recentDamage.amount()) * 5.0;
        NpcCombatKnowledge.View known = NpcCombatKnowledge.view(mob, target);
        score += (1.0 - known.health()) * 70.0;
        score += known.realmDelta() * 10.0;
        // Catching a visible enemy mid-cast or recovering is worth +85.
        if (mob.hasLineOfSight(target) && (isCasting(target) || isRecovering(target))) {
            score += 85.0;
        }
        if (threatensWoundedAlly(target)) {
            // Defending a wounded ally is worth +200 to a loyal NPC and +70 otherwise.
            score += battle.loyal() ? 200.0 : 70.0;
        }
        if (isRangedCombatant(target)) {
            score += 30.0;
        }
        if (target instanceof Mob other && other.getTarget() == mob) {
            score += 45.0;
        }
        // The cheap reachability test is used here because scoring runs for every candidate.
        if (canTargetReachQuick(target)) {
            score += 20.0;
        }
        return score;
    }

    private Context observe(LivingEntity target) {
        double distance = Math.sqrt(mob.distanceToSqr(target));
        boolean lineOfSight = mob.hasLineOfSight(target);
        WeaponStyle weaponStyle = weaponStyle(mob.getMainHandItem());
        int selfRealm = realmIndex(mob);
        // Refreshes shared knowledge with what the target is doing now; later decisions read it
        // through the knowledge field.
        knowledge = NpcCombatKnowledge.observe(
                mob, target, isCasting(target), isRecovering(target), isBlocking(target));
        // The target realm comes from the knowledge's realm delta rather than from the target
        // directly.
        int targetRealm = selfRealm + knowledge.realmDelta();
        // Adjustments stack. For example, a SPEAR (4.2) against a mobile target becomes 4.7, and
        // 6.2 if the target's realm is higher; UNARMED (1.8) against a lower realm becomes
        // max(1.4, 0.8) = 1.4.
        double preferred = preferredDistance(weaponStyle);
        // Experienced NPCs keep at least 12 blocks from an enemy in frenzy.
        if (knowledge.frenzy() && battle.experience() > 0.20F) {
            preferred = Math.max(preferred, 12.0);
        }
        if (knowledge.mobile() && weaponStyle == WeaponStyle.SPEAR) {
            preferred += 0.5;
        }
        // Stronger opponents are engaged at a safer standoff; weaker ones are
        // approached more closely.
        if (targetRealm > selfRealm) {
            preferred += 1.5;
        } else if (targetRealm < selfRealm) {
            preferred = Math.max(1.4, preferred - 1.0);
        }
        // Only visible entities within 12 blocks count toward the local ally and enemy totals.
        List<LivingEntity> nearby = mob.level().getEntitiesOfClass(
                LivingEntity.class,
                mob.getBoundingBox().inflate(LOCAL_COMBAT_RADIUS),
                candidate -> candidate != mob && candidate.isAlive()
                        && mob.hasLineOfSight(candidate));
        int allies = 0;
        // Allies within 9 blocks of the target, whether visible or not; this is the ally risk for
        // most area spells.
        int alliesNearTarget = mob.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(9.0), ally -> ally != mob
                        && ally.isAlive() && NpcProfile.areCombatAllies(mob, ally)).size();
        int enemies = 0;
        int closeEnemies = 0;
        // Enemies within 4.5 blocks (20.25 squared) also count as close.
        for (LivingEntity living : nearby) {
            if (NpcProfile.areCombatAllies(mob, living)) {
                allies++;
            } else if (isHostileCandidate(living) || living == target) {
                enemies++;
                if (living.distanceToSqr(mob) <= 20.25) {
                    closeEnemies++;
                }
            }
        }
        // Hostiles clustered within 5 blocks of the target, counting the target itself while
        // alive; area spells use this as their hit count.
        int clusteredEnemies = mob.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(5.0), foe -> foe.isAlive()
                        && (foe == target || isHostileCandidate(foe))).size();
        // A covered retreat point is computed on every observation so survival intents can reuse
        // it without searching again.
        Vec3 escape = findSafeDestination(target, true, true);
        boolean casting = isCasting(target);
        boolean recovering = isRecovering(target);
        // Preparing a heavy attack can only be detected on players.
        boolean heavyPreparing = target instanceof ServerPlayer player
                && CombatStateManager.isPreparingHeavyAttack(player);
        boolean targetDangerous = casting || recovering || heavyPreparing;

        return new Context(target, distance, lineOfSight, healthRatio(mob), qiRatio(),
                knowledge.health(),
                selfRealm, targetRealm, weaponStyle, preferred,
                isBlocking(target), casting, isFlying(target), isRetreating(target),
                recovering, targetDangerous, allies, enemies, closeEnemies,
                clusteredEnemies, alliesNearTarget, harmfulEffectCount(mob), escape,
                canTargetReach(target), isRangedCombatant(target));
    }

    private boolean immediateSurvival(Context context) {
        // Steps are tried in a fixed order and the first success wins: pendant below 20% health,
        // cleanse, healing, qi, an escape resource below 25%, then shields and escape moves.
        if (context.selfHealthRatio() < SURVIVAL_HP_RATIO
                && NpcProfile.tryUseRoyalPendant(mob)) {
            remember(ActionKind.SURVIVAL, "");
            return true;
        }
        if (context.negativeEffects() > 0
                && tryCast(null, "cleanse", ActionKind.SURVIVAL)) {
            return true;
        }
        if (tryBestHealing(ActionKind.SURVIVAL)) {
            return true;
        }
        if (context.selfQiRatio() < LOW_QI_RATIO
                && (useResource(context, NpcCombatResources.Purpose.QI)
                || context.distance() >= 16.0 && lowQiBehavior(context))) {
            return true;
        }
        if (context.selfHealthRatio() < 0.25F
                && useResource(context, NpcCombatResources.Purpose.ESCAPE)) {
            return true;
        }
        if (shieldUseful(context)
                && useResource(context, NpcCombatResources.Purpose.SHIELD)) {
            return true;
        }
        if (shieldUseful(context) && tryCast(context.target(), "dielang_shield", ActionKind.SURVIVAL)) {
            return true;
        }
        if (tryMovementSpell(context, true, ActionKind.SURVIVAL)) {
            return true;
        }
        if (moveToSafety(context, true, true, ActionKind.SURVIVAL)) {
            return true;
        }
        if (useResource(context, NpcCombatResources.Purpose.ESCAPE)) {
            return true;
        }
        // When every option failed and an escape point exists, the NPC gives up this decision
        // unless the target is at or below 10% health; otherwise it tries a finishing blow.
        if (context.escapeDestination() != null
                && !(context.targetHealthRatio() <= 0.10F)) {
            return false;
        }
        return finishAttempt(context);
    }

    private boolean tryBestHealing(ActionKind action) {
        // Healing starts only in an opening. The order is: pill below 80%, shengxi_baofa below
        // 45%, xue_guiyuan_shu when bleeding or below 65%, then muling_shengxi and regeneration at
        // any health.
        if (!healingOpening()) {
            return false;
        }
        float health = healthRatio(mob);
        if (health < 0.80F && healingOpening()
                && startHealingPill(action)) {
            return true;
        }
        if (health < 0.45F && tryCast(null, "shengxi_baofa", action)) {
            return true;
        }
        // Bleeding comes from the magicritual ModEffects class, not from the imported ModEffects.
        boolean bleeding = mob.hasEffect(
                com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING);
        if (bleeding || health < 0.65F) {
            if (tryCast(null, "xue_guiyuan_shu", action)) {
                return true;
            }
        }
        if (tryCast(null, "muling_shengxi", action)) {
            return true;
        }
        return tryCast(null, "regeneration", action);
    }

    private boolean healingOpening() {
        // There is no opening while a projectile is incoming.
        if (NpcCombatReactions.projectile(mob) != null) {
            return false;
        }
        // Only hostiles within 8 blocks that are visible, not controlled and not busy with someone
        // else can close the opening.
        for (LivingEntity enemy : mob.level().getEntitiesOfClass(
                LivingEntity.class, mob.getBoundingBox().inflate(8.0),
                living -> living != mob && validTarget(living)
                        && isHostileCandidate(living))) {
            if (!mob.hasLineOfSight(enemy) || isControlled(enemy) || isDistracted(enemy)) {
                continue;
            }
            // Reach is max(3, width + 1.5) plus 12 ticks of the enemy's approach speed;
            // approaching at 0.25 blocks per tick gives 3 + 3 = 6 blocks.
            double reach = Math.max(3.0, enemy.getBbWidth() + 1.5);
            Vec3 closing = mob.position().subtract(enemy.position()).normalize();
            // Only motion toward the NPC counts; moving away adds nothing.
            double approach = Math.max(0.0, enemy.getDeltaMovement().dot(closing));
            if (enemy.distanceTo(mob) <= reach + approach * 12.0
                    || isCasting(enemy)) {
                return false;
            }
        }
        return true;
    }

    private boolean startHealingPill(ActionKind action) {
        // Refused while another windup runs or while the hurt animation plays.
        if (pendingPill != null || pendingCast != null || mob.hurtTime > 0) {
            return false;
        }
        ItemStack pill = NpcCombatResources.healingPill(mob);
        if (pill.isEmpty()) {
            return false;
        }
        long now = mob.level().getGameTime();
        LivingEntity enemy = mob.getTarget();
        // The pill is tied to the current target id and released 12 ticks from now; the 18-tick
        // lock covers the windup.
        pendingPill = new PendingPill(pill, enemy == null ? null : enemy.getUUID(), now + 12);
        mob.removeEffect(ModEffects.NPC_WEAPON_GUARD);
        mob.getNavigation().stop();
        clearFlightIntent();
        holdForAction();
        mob.swing(InteractionHand.MAIN_HAND, true);
        remember(action, "healing_pill");
        actionLockUntil = Math.max(actionLockUntil, now + 18);
        return true;
    }

    private void tickPendingPill(long now) {
        LivingEntity enemy = mob.getTarget();
        UUID targetId = enemy == null ? null : enemy.getUUID();
        // The pill is cancelled if the target changes (including gaining or losing one), the NPC
        // is sealed, or the opening closes.
        if (!Objects.equals(pendingPill.targetId(), targetId)
                || mob.hasEffect(ModEffects.SPIRIT_SEAL) || !healingOpening()) {
            cancelPendingPill(now);
            return;
        }
        // The NPC holds still on every tick of the windup.
        mob.getNavigation().stop();
        holdForAction();
        if (now < pendingPill.releaseTick()) {
            return;
        }
        ItemStack pill = pendingPill.stack();
        // Cleared before finishing so a failure cannot leave the pill pending.
        pendingPill = null;
        if (!NpcCombatResources.finishHealingPill(mob, pill)) {
            // When the pill could not be finished, the lock is set to just two ticks so the NPC
            // can act again soon.
            actionLockUntil = now + 2;
        }
        nextDecisionTick = now + MIN_DECISION_DELAY;
    }

    private void cancelPendingPill(long now) {
        // Cancelling a pill costs a four-tick pause before the next decision.
        if (pendingPill != null) {
            pendingPill = null;
            actionLockUntil = now + 4;
            nextDecisionTick = now + 4;
        }
    }

    private boolean interrupt(Context context) {
        // Options are tried from fastest to slowest: talisman, dingshen control (fast preferred),
        // external qi as an interrupt, a melee strike in reach, then a fast attack spell.
        if (tryAttackTalisman(context, ActionKind.INTERRUPT)) {
            return true;
        }
        Predicate<String> fastControl = id -> "dingshen".equals(id);
        String control = selectSpell(context, fastControl, true);
        if (!control.isBlank()
                && tryCast(context.target(), control, ActionKind.INTERRUPT)) {
            return true;
        }
        if (tryExternalQi(context, true)) {
            return true;
        }
        if (context.distance() <= weaponRange(context.weaponStyle())
                && context.lineOfSight()
                && weaponAttack(context, context.targetBlocking())) {
            return true;
        }
        String fastAttack = selectSpell(context, id -> {
            NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
            return profile != null && profile.role() == NpcSpellcasting.Role.ATTACK
                    && profile.fast();
        }, true);
        return !fastAttack.isBlank()
                && tryCast(context.target(), fastAttack, ActionKind.INTERRUPT);
    }

    private boolean lowQiBehavior(Context context) {
        // An opening means the target is at least 16 blocks away, out of sight, controlled or busy
        // with another enemy; there must also be no immediate threat.
        boolean recoveryOpening = context.distance() >= 16.0
                || !context.lineOfSight()
                || isControlled(context.target()) || isDistracted(context.target());
        boolean safeToRecover = recoveryOpening && !hasImmediateRecoveryThreat();
        if (safeToRecover && hasStableRecoveryFooting()
                && tryCast(null, "qi_gathering", ActionKind.RECOVER_QI)) {
            mob.getNavigation().stop();
            return true;
        }
        // A flyer without footing first flies to a landing; the RECOVER_QI action makes
        // issueMovement count arrival as reaching stable ground.
        if (safeToRecover && NpcSpellcasting.canFly(mob)
                && !hasStableRecoveryFooting()) {
            Vec3 landing = findRecoveryLanding();
            if (landing != null
                    && issueMovement(landing, 0.85, ActionKind.RECOVER_QI)) {
                return true;
            }
        }
        // With no safe recovery, a low-qi NPC retreats, or at least repositions.
        if (moveToSafety(context, true, true, ActionKind.RECOVER_QI)) {
            return true;
        }
        return reposition(context, ActionKind.RECOVER_QI);
    }

    private boolean maintainDistance(Context context) {
        double preferred = context.preferredDistance();
        // An active cover hold takes priority over all spacing logic.
        if (continueCoverPlan(context)) {
            return true;
        }
        // Outnumbered means three or more enemies within 4.5 blocks and more than allies + 1; for
        // example, 3 close enemies against 1 ally.
        if (context.closeEnemies() >= 3
                && context.closeEnemies() > context.nearbyAllies() + 1
                && moveToSafety(context, true, true, ActionKind.MOVEMENT)) {
            return true;
        }
        // Against a stronger ranged enemy in sight, the NPC retreats to cover and starts a cover
        // hold.
        if (context.targetRealm() > context.selfRealm()
                && context.targetRanged()
                && context.lineOfSight()
                && moveToSafety(context, true, true, ActionKind.MOVEMENT, true)) {
            return true;
        }
        // A spear user steps back after a weapon strike to keep its longer reach; cover is not
        // required.
        if (context.weaponStyle() == WeaponStyle.SPEAR
                && lastActionWasWeaponAttack()
                && moveToSafety(context, true, false, ActionKind.MOVEMENT)) {
            return true;
        }
        // A melee user facing a flier out of reach tries flying after it, then a movement spell,
        // then ranged spells, external qi, and finally repositioning.
        if (context.targetFlying()
                && context.weaponStyle().isMelee()
                && context.distance() > weaponRange(context.weaponStyle())) {
            if (NpcSpellcasting.hasCreativeFlight(mob)
                    && approachPredicted(context)) {
                return true;
            }
            if (tryMovementSpell(context, false, ActionKind.MOVEMENT)) {
                return true;
            }
            String ranged = selectSpell(context, id -> {
                NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
                return profile != null && (profile.role() == NpcSpellcasting.Role.ATTACK
                        || profile.role() == NpcSpellcasting.Role.CONTROL);
            }, false);
            if (!ranged.isBlank()
                    && tryCast(context.target(), ranged, ActionKind.SPELL_ATTACK)) {
                return true;
            }
            if (tryExternalQi(context, false)) {
                return true;
            }
            return reposition(context, ActionKind.MOVEMENT);
        }
        // Too close means inside max(1.4, preferred - 1), which is 1.7 for a SWORD at 2.7. The NPC
        // backs off unless it is a FAN user with no ranged spell.
        if (context.distance() < Math.max(1.40, preferred - 1.0)) {
            if (context.weaponStyle() != WeaponStyle.FAN
                    || hasUsableRangedSpell(context)) {
                return moveToSafety(context, true, false, ActionKind.MOVEMENT);
            }
        }
        double weaponReach = weaponRange(context.weaponStyle());
        boolean usableRangedSpell = hasUsableRangedSpell(context);
        // Against a fleeing target out of reach: a movement spell when more than 2 blocks beyond
        // reach, then external qi; only without a ranged spell does it chase on foot.
        if (context.targetRetreating() && context.distance() > weaponReach) {
            if (context.distance() > weaponReach + 2.0
                    && tryMovementSpell(context, false, ActionKind.MOVEMENT)) {
                return true;
            }
            if (tryExternalQi(context, false)) {
                return true;
            }
            if (!usableRangedSpell) {
                return approachPredicted(context);
            }
        }
        // Beyond reach + 0.25 with no ranged spell: external qi, a movement spell when more than 3
        // blocks beyond reach, otherwise walk in.
        if (context.distance() > weaponReach + 0.25) {
            if (!usableRangedSpell) {
                if (tryExternalQi(context, false)) {
                    return true;
                }
                if (context.distance() > weaponReach + 3.0
                        && tryMovementSpell(context, false, ActionKind.MOVEMENT)) {
                    return true;
                }
                return approachPredicted(context);
            }
        }

        // Returning false leaves NPCs with usable ranged spells to the attack intents.
        return false;
    }

    private boolean controlOrDefense(Context context) {
        // In danger, dielang_shield is raised while its remaining value is below 12.
        boolean danger = context.nearbyEnemies() > context.nearbyAllies() + 1
                || context.targetRealm() > context.selfRealm()
                || context.targetBlocking()
                || context.targetCasting();
        if (danger && DielangShield.remaining(mob) < 12.0F
                && tryCast(context.target(), "dielang_shield", ActionKind.DEFENSE)) {
            return true;
        }
        // Control spells are considered only when surrounded by three or more, when the target
        // blocks, or when pressing an opening or a retreat. Area control needs two or more enemies
        // in the area and no allies at risk.
        if (context.nearbyEnemies() >= 3 || context.targetBlocking()
                || battle.pressure() && (knowledge != null && knowledge.opening()
                || context.targetRetreating())) {
            String control = selectSpell(context, id -> {
                NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
                return profile != null && profile.role() == NpcSpellcasting.Role.CONTROL
                        && (!profile.area() || areaTargetCount(context, id) >= 2
                        && areaAlliesAtRisk(context, id) == 0);
            }, false);
            if (!control.isBlank()
                    && tryCast(context.target(), control, ActionKind.CONTROL)) {
                return true;
            }
        }
        return false;
    }

    private boolean shieldUseful(Context context) {
        // The && binds first: being within reach of the target near preferred distance + 3 is one
        // reason; a visible ranged target is another.
        return context.nearbyEnemies() > context.nearbyAllies() + 1
                || context.targetRealm() > context.selfRealm()
                || context.targetBlocking()
                || context.targetCasting()
                || context.canTargetReach()
                && context.distance() <= context.preferredDistance() + 3.0
                || context.lineOfSight() && context.targetRanged();
    }

    private boolean bestAttack(Context context) {
        // While probing in NORMAL mode, identity abilities, talismans and the soul banner stay
        // hidden unless the target is doing something dangerous.
        boolean reveal = !(battle.probing()
                && battle.mode() == NpcBattlePlan.Mode.NORMAL)
                || context.targetDangerousAction();
        if (reveal && NpcProfile.tryUseIdentityCombatAbility(mob)) {
            finishCastAction(ActionKind.SPELL_ATTACK, "identity_ability");
            return true;
        }
        if (reveal && tryAttackTalisman(context, ActionKind.SPELL_ATTACK)) {
            return true;
        }
        boolean weaponReady = context.lineOfSight()
                && context.distance() <= weaponRange(context.weaponStyle());
        // Area attack spells are skipped against a single weakened or lower-realm target and
        // whenever allies are at risk.
        String spell = selectSpell(context, id -> {
            NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
            if (profile == null || profile.role() != NpcSpellcasting.Role.ATTACK) {
                return false;
            }
            if (profile.area()
                    && areaTargetCount(context, id) < 2
                    && (context.targetHealthRatio() < 0.45F
                    || context.targetRealm() < context.selfRealm())) {
                return false;
            }
            return !profile.area() || areaAlliesAtRisk(context, id) == 0;
        }, false);
        // The weapon comes first unless both light and heavy swings appear twice in recent memory;
        // even then it comes first on even combo steps or when no spell qualified, so strikes and
        // spells interleave.
        if (!battle.frenzy() && weaponReady
                && (!recent(ActionKind.WEAPON_LIGHT)
                && !recent(ActionKind.WEAPON_HEAVY) || spell.isBlank()
                || comboStep % 2 == 0)) {
            if (weaponAttack(context, context.targetBlocking())) {
                return true;
            }
        }
        long now = mob.level().getGameTime();
        // The soul banner is worth using when the target is dangerous, flying, fleeing, out of
        // weapon reach, or at least as strong as the NPC.
        boolean bannerUseful = context.lineOfSight()
                && (context.targetDangerousAction() || context.targetFlying()
                || context.targetRetreating() || !weaponReady
                || context.targetRealm() >= context.selfRealm());
        if (reveal && bannerUseful && readyTick("SoulBanner") <= now
                && NpcProfile.tryUseSoulBanner(mob, context.target())) {
            // Soul banner cooldown is 80-120 ticks.
            setReadyTick("SoulBanner", now + 80 + mob.getRandom().nextInt(41));
            finishCastAction(ActionKind.SPELL_ATTACK, "soul_banner");
            return true;
        }
        if (!spell.isBlank()
                && tryCast(context.target(), spell, ActionKind.SPELL_ATTACK)) {
            return true;
        }
        if (tryExternalQi(context, false)) {
            return true;
        }
        // Final fallback when neither spell nor external qi fired.
        return weaponReady && weaponAttack(context, context.targetBlocking());
    }

    private boolean tryAttackTalisman(Context context,
            ActionKind action) {
        long now = mob.level().getGameTime();
        // Talismans need sight, and either a talisman cultivator or any mode other than NORMAL.
        if (!context.lineOfSight()
                || !(NpcProfile.isTalismanCultivator(mob)
                || battle.mode() != NpcBattlePlan.Mode.NORMAL)
                || readyTick("AttackTalisman") > now) {
            return false;
        }
        // The NPC turns toward the target before the attempt, so the talisman is aimed even if its
        // use then fails.
        mob.lookAt(context.target(), 45.0F, 45.0F);
        if (!NpcProfile.tryUseAttackTalisman(mob, context.target(),
                battle.mode() != NpcBattlePlan.Mode.NORMAL)) {
            return false;
        }
        // Cooldown is 30-50 ticks after a successful use; the cast pose lasts 10 ticks.
        setReadyTick("AttackTalisman", now + 30 + mob.getRandom().nextInt(21));
        beginCastPose(10);
        finishCastAction(action, "attack_talisman");
        return true;
    }

    private boolean finishAttempt(Context context) {
        // A last-resort melee strike in reach is always heavy.
        if (context.distance() <= weaponRange(context.weaponStyle()) && context.lineOfSight()) {
            return weaponAttack(context, true);
        }
        if (tryExternalQi(context, false)) {
            return true;
        }
        String spell = selectSpell(context, id -> {
            NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
            return profile != null && profile.role() == NpcSpellcasting.Role.ATTACK && profile.fast();
        }, true);
        return !spell.isBlank()
                && tryCast(context.target(), spell, ActionKind.SPELL_ATTACK);
    }

    /**
     * Pairs a spell id with its jittered score so the best can be picked by utility.
     */
    private record ScoredSpell(String id, double utility) {}

    private String selectSpell(Context context, Predicate<String> filter, boolean preferFast) {
        long now = mob.level().getGameTime();
        List<String> learned = NpcProfile.learnedSpellIds(mob, archetype());
        // Filters run in order: caller's filter, area-spell ally risk, cooldown, castability, the
        // probing restriction (unrevealed spells only if they cost at most 10% of max qi), then
        // the battle budget. An empty string means no spell qualified.
        return learned.stream()
                .map(ModSpells::normalizeId)
                .filter(filter)
                .filter(id -> {
                    NpcSpellcasting.SpellProfile profile =
                            NpcSpellcasting.profile(id);
                    return profile == null || !profile.area()
                            || areaAlliesAtRisk(context, id) == 0;
                })
                .filter(id -> readyTick("Spell." + id) <= now)
                .filter(id -> NpcSpellcasting.canCast(mob, context.target(), id))
                .filter(id -> !(battle.probing()
                        && battle.mode() == NpcBattlePlan.Mode.NORMAL)
                        || context.targetDangerousAction()
                        || NpcCombatKnowledge.wasRevealed(mob, id)
                        || NpcSpellcasting.qiCost(mob, id)
                        <= NpcProfile.maxQi(mob, archetype()) * 0.10)
                .filter(id -> battle.canSpend(NpcSpellcasting.qiCost(mob, id),
                        NpcProfile.qi(mob, archetype()),
                        NpcProfile.maxQi(mob, archetype()),
                        context.targetDangerousAction()))
                .map(id -> new ScoredSpell(id, spellScore(context, id, preferFast)
                        + mob.getRandom().nextDouble() * 8.0))
                .filter(scored -> scored.utility() > 0)
                .max(Comparator.comparingDouble(ScoredSpell::utility))
                .map(ScoredSpell::id)
                .orElse("");
    }

    private double spellScore(Context context, String spellId, boolean preferFast) {
        NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(spellId);
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (profile == null || spell == null) {
            // Unknown spells are scored as negative infinity, so selectSpell always drops them.
            return Double.NEGATIVE_INFINITY;
        }
        // Example: a non-area attack spell costing 10% of max qi against an equal realm, in range,
        // not just cast, with no other modifiers, scores 90 - 0.1 × 55 = 84.5 before reveal and
        // failure penalties.
        double score = 90.0;
        score += tacticalSpellScore(
                context.target(), spellId, context.distance(),
                context.targetCasting() || context.target().swinging);
        if (profile.fast() && preferFast) {
            score += 35.0;
        }
        if (profile.area()) {
            // Area spells are worth more against a cluster, but never when allies are in the area.
            score += areaAlliesAtRisk(context, spellId) > 0 ? -200.0
                    : areaTargetCount(context, spellId) >= 2 ? 35.0 : -45.0;
        }
        if (profile.role() == NpcSpellcasting.Role.CONTROL && context.targetBlocking()) {
            score += 30.0;
        }
        if (profile.role() == NpcSpellcasting.Role.CONTROL && context.targetCasting()) {
            score += 45.0;
        }
        // Casting the same spell twice in a row costs 65 points.
        if (spellId.equals(lastSpell)) {
            score -= 65.0;
        }
        // Each copy among the last six casts costs 14 × experience.
        score -= recentSpells.stream().filter(spellId::equals).count() * 14L
                * battle.experience();
        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        double costRatio = NpcSpellcasting.qiCost(mob, spellId) / (double) maxQi;
        // In frenzy expensive spells are favoured: a cost ratio of 0.2 adds 36. Otherwise cost is
        // penalised, more heavily against a stronger target.
        score += battle.frenzy() ? costRatio * 180.0
                : -costRatio * (context.targetRealm() > context.selfRealm() ? 95.0 : 55.0);
        score -= battle.revealPenalty(costRatio,
                NpcCombatKnowledge.wasRevealed(mob, spellId),
                context.targetDangerousAction());
        score -= NpcCombatKnowledge.failurePenalty(
                mob, context.target(), spellId, spell.element()) * (0.4 + battle.experience());
        // A known opening favours control spells (+50) over other spells (+30).
        if (knowledge != null && knowledge.opening()) {
            score += profile.role() == NpcSpellcasting.Role.CONTROL ? 50.0 : 30.0;
        }
        // A target known to dodge consistently to one side (|dodgeSide| of 3 or more) favours area
        // spells.
        if (knowledge != null && Math.abs(knowledge.dodgeSide()) >= 3 && profile.area()) {
            score += 35.0;
        }
        // Below 35% qi, any spell costing over 5% of max qi loses 60 points.
        if (context.selfQiRatio() < 0.35F && costRatio > 0.05) {
            score -= 60.0;
        }
        if (context.targetHealthRatio() < 0.20F && profile.fast()) {
            score += 20.0;
        }
        return score;
    }

    static double tacticalSpellScore(LivingEntity target, String spellId,
            double distance, boolean threatened) {
        // Static, and depends only on its arguments. It penalises 4 per block beyond max range,
        // capped at 60, so 8 blocks past range gives -32.
        NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(spellId);
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (profile == null || spell == null) {
            return Double.NEGATIVE_INFINITY;
        }
        double score = -Math.min(60.0, Math.max(0.0, distance - profile.maxRange()) * 4.0);
        // Under threat within 5 blocks, each windup tick costs 4 points.
        if (threatened && distance < 5.0) {
            score -= NpcSpellcasting.windupTicks(spellId) * 4.0;
        }
        // An element equal to either fire id is nearly ruled out against fire-immune or
        // fire-resistant targets.
        if (("火".equals(spell.element()) || "fire".equals(spell.element()))
                && (target.fireImmune() || target.hasEffect(MobEffects.FIRE_RESISTANCE))) {
            score -= 120.0;
        }
        return score;
    }

    private boolean tryCast(LivingEntity target, String spellId, ActionKind action) {
        return tryCast(target, spellId, action, MovementFollowup.NONE);
    }

    private boolean tryCast(LivingEntity target, String spellId, ActionKind action,
            MovementFollowup movementFollowup) {
        String normalized = ModSpells.normalizeId(spellId);
        long now = mob.level().getGameTime();
        // Refused while another windup runs, during the spell's cooldown, or when it cannot be
        // cast at this target.
        if (pendingCast != null || pendingPill != null || readyTick("Spell." + normalized) > now
                || !NpcSpellcasting.canCast(mob, target, normalized)) {
            return false;
        }
        int cost = NpcSpellcasting.qiCost(mob, normalized);
        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        // Survival, interrupt and defense casts are passed to canSpend as emergencies.
        boolean emergency = action == ActionKind.SURVIVAL
                || action == ActionKind.INTERRUPT
                || action == ActionKind.DEFENSE;
        if (!battle.canSpend(cost, NpcProfile.qi(mob, archetype()), maxQi, emergency)) {
            return false;
        }
        // Below 15% qi, outside frenzy and survival, only spells costing at most 3% of max qi or
        // the listed recovery and cleanse ids may start; with max qi 300, that means a cost of 9
        // or less.
        if (!battle.frenzy()
                && action != ActionKind.SURVIVAL
                && qiRatio() < LOW_QI_RATIO
                && cost > maxQi * 0.03
                && !"regeneration".equals(normalized)
                && !HealingTechniques.isTechnique(normalized)
                && !"cleanse".equals(normalized)) {
            return false;
        }
        // The windup adds 0-2 random ticks, and a spirit seal stretches it by 1/0.75: 6 ticks
        // become 8.
        int windup = NpcSpellcasting.windupTicks(normalized) + mob.getRandom().nextInt(3);
        if (mob.hasEffect(ModEffects.SPIRIT_SEAL)) {
            windup = (int) Math.ceil(windup / 0.75);
        }
        long releaseTick = now + windup;
        // Only the windup starts here; tickPendingCast releases the spell at releaseTick after
        // rechecking conditions.
        pendingCast = new PendingCast(normalized, target == null ? null : target.getUUID(),
                action, releaseTick, movementFollowup);
        mob.getNavigation().stop();
        clearFlightIntent();
        if (target != null) {
            mob.lookAt(target, 55.0F, 55.0F);
        }
        // The pose lasts one tick past the windup and the lock runs 5 ticks past release.
        beginCastPose(windup + 1);
        remember(action, normalized);
        actionLockUntil = Math.max(actionLockUntil, releaseTick + 5);
        return true;
    }

    private boolean tryMovementSpell(Context context, boolean escaping, ActionKind action) {
        // Escaping asks for an escape destination and anything else for an approach destination; a
        // spell is cast only if that destination resolves.
        MovementFollowup followup = escaping ? MovementFollowup.ESCAPE
                : MovementFollowup.APPROACH;
        List<String> learned = new ArrayList<>(NpcProfile.learnedSpellIds(mob, archetype()));
        // Against a flying target try flight first; otherwise prefer the cheapest spell.
        learned.sort((left, right) -> {
            // A stable ordering: yufeng_jue first against a flying target, then cheapest qi cost
            // first.
            if (context.targetFlying()) {
                if ("yufeng_jue".equals(left)) {
                    return -1;
                }
                if ("yufeng_jue".equals(right)) {
                    return 1;
                }
            }
            return Integer.compare(
                    NpcSpellcasting.qiCost(mob, left),
                    NpcSpellcasting.qiCost(mob, right));
        });
        // Non-movement spells are skipped; the first movement spell that resolves a destination
        // and starts casting wins.
        for (String spellId : learned) {
            NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(spellId);
            if (profile == null || profile.role() != NpcSpellcasting.Role.MOVEMENT) {
                continue;
            }
            if (resolveMovementDestination(followup, context.target(), spellId) != null
                    && tryCast(context.target(), spellId, action, followup)) {
                return true;
            }
        }
        return false;
    }

    private boolean weaponAttack(Context context, boolean forceHeavy) {
        long now = mob.level().getGameTime();
        // No strike while out of sight, out of reach, or while the rhythm is still recovering from
        // the last swing.
        if (!context.lineOfSight() || context.distance() > weaponRange(context.weaponStyle())
                || rhythm.recovering(now)) {
            return false;
        }
        mob.lookAt(context.target(), 55.0F, 55.0F);
        // The strike is heavy for a rhythm finisher, in frenzy, when forced outside probing, for a
        // STAFF against several enemies, for a SABER unless comboStep is a multiple of 3, or on
        // comboStep 3, 7 or 11.
        boolean heavy = rhythm.finisher(context.target().getUUID(), now)
                || battle.frenzy()
                || !battle.probing() && forceHeavy
                || context.weaponStyle() == WeaponStyle.SABER && comboStep % 3 != 0
                || context.weaponStyle() == WeaponStyle.STAFF && context.nearbyEnemies() > 1
                || comboStep % 4 == 3;
        ItemStack weapon = mob.getMainHandItem();
        mob.removeEffect(ModEffects.NPC_WEAPON_GUARD);
        // When the fan's open state does not match the strike, the whole action is spent toggling
        // it, and the strike comes on a later decision.
        if (weapon.getItem() instanceof TieguShanItem) {
            // The fan is closed for heavy blows and open for light ones.
            boolean shouldOpen = !heavy;
            if (TieguShanItem.isClosed(weapon) == shouldOpen) {
                TieguShanItem.setOpen(weapon, shouldOpen);
                mob.swing(InteractionHand.MAIN_HAND, true);
                remember(ActionKind.WEAPON_FORM, shouldOpen ? "fan_open" : "fan_closed");
                actionLockUntil = Math.max(actionLockUntil, mob.level().getGameTime() + 3);
                return true;
            }
        }
        // A heavy strike with the fuchen starts its spin when off cooldown; the lock covers the
        // spin duration and the next spin waits 70-100 ticks.
        if (heavy && context.weaponStyle() == WeaponStyle.STAFF
                && weapon.getItem() instanceof FuchenItem
                && readyTick("FuchenSpin") <= mob.level().getGameTime()
                && FuchenItem.startHeavyAttack(mob)) {
            mob.getNavigation().stop();
            clearFlightIntent();
            mob.swing(InteractionHand.MAIN_HAND, true);
            comboStep = (comboStep + 1) % 12;
            setReadyTick("FuchenSpin", mob.level().getGameTime() + 70
                    + mob.getRandom().nextInt(31));
            actionLockUntil = Math.max(actionLockUntil,
                    mob.level().getGameTime() + FuchenItem.heavyAttackDurationTicks());
            remember(ActionKind.WEAPON_HEAVY, "fuchen_spin");
            return true;
        }
        // The hit goes through the bracer punch for bracers, the heavy-attack path for other heavy
        // strikes, and doHurtTarget for light ones.
        boolean hit = HeavyIronBracerItem.isRealStack(weapon)
                ? HeavyIronBracerItem.punchNpc(mob, context.target(), heavy)
                : heavy ? CombatStateManager.performNpcHeavyAttack(mob, context.target())
                        : mob.doHurtTarget(context.target());
        rhythm.strike(context.target().getUUID(), now, hit);
        // The bracer path skips the swing animation here.
        if (!HeavyIronBracerItem.isRealStack(weapon)) {
            mob.swing(InteractionHand.MAIN_HAND, true);
        }
        comboStep = (comboStep + 1) % 12;
        // A staff hit knocks the target away from the NPC with strength 0.8.
        if (hit && context.weaponStyle() == WeaponStyle.STAFF) {
            Vec3 away = context.target().position().subtract(mob.position());
            context.target().knockback(0.8, -away.x, -away.z);
        }
        // The attack is recorded and true is returned even when the hit missed.
        remember(heavy ? ActionKind.WEAPON_HEAVY : ActionKind.WEAPON_LIGHT, "");
        return true;
    }

    private boolean tryExternalQi(Context context, boolean interrupt) {
        long now = mob.level().getGameTime();
        // Requires the cooldown to have passed, a held non-fist weapon, and sight.
        if (now < readyTick("ExternalQi")
                || context.weaponStyle() == WeaponStyle.UNARMED
                || mob.getMainHandItem().isEmpty()
                || !context.lineOfSight()) {
            return false;
        }
        ExternalQiTier tier = externalQiTier();
        // The realm must support external qi; outside frenzy, it also needs at least 15% qi.
        if (tier == null || !battle.frenzy() && context.selfQiRatio() < 0.15F) {
            return false;
        }
        // Unless interrupting, in frenzy or pressing, the slash is skipped once the recorded
        // failure penalty against this target exceeds 40.
        if (!interrupt && !battle.frenzy() && !battle.pressure()
                && NpcCombatKnowledge.failurePenalty(mob, context.target(),
                "external_qi", "") > 40.0) {
            return false;
        }
        ItemStack weapon = mob.getMainHandItem();
        double weaponRange = weaponRange(context.weaponStyle());
        // For example, a SWORD (3.25) in the middle tier (+4.0) reaches 7.25, and a slash is still
        // attempted up to 0.75 beyond that, 8.0.
        double totalRange = weaponRange + tier.additionalRange();
        // The slash must have a purpose: interrupting, a fleeing or flying target, a target at 15%
        // health or less, plenty of qi outside a combo, or the target just past weapon reach but
        // within slash range.
        boolean purposeful = interrupt || context.targetRetreating() || context.targetFlying()
                || context.targetHealthRatio() <= 0.15F
                || context.distance() >= 2.0 && context.selfQiRatio() >= 0.35F
                && !rhythm.follows(context.target().getUUID(), now)
                || context.distance() > weaponRange - 0.25
                && context.distance() <= totalRange;
        if (!purposeful || context.distance() > totalRange + 0.75) {
            return false;
        }

        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        // Cost is the tier ratio of max qi, rounded up with a minimum of 1; max qi 500 at 0.04
        // costs 20.
        int cost = Math.max(1, (int) Math.ceil(maxQi * tier.costRatio()));
        if (!battle.canSpend(cost, NpcProfile.qi(mob, archetype()), maxQi, interrupt)) {
            return false;
        }

        // A closed fan must open first, and that uses up this action.
        if (weapon.getItem() instanceof TieguShanItem && TieguShanItem.isClosed(weapon)) {
            TieguShanItem.setOpen(weapon, true);
            mob.swing(InteractionHand.MAIN_HAND, true);
            remember(ActionKind.WEAPON_FORM, "fan_open");
            actionLockUntil = Math.max(actionLockUntil, now + 3);
            return true;
        }

        // Qi is spent up front and refunded if the slash is not released.
        if (!NpcProfile.spendQi(mob, archetype(), cost)) {
            return false;
        }
        float damage = (float) Math.max(1.0, mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // Width of the slash per weapon style.
        double radius = switch (context.weaponStyle()) {
            case SWORD -> 0.95;
            case SABER -> 1.25;
            case SPEAR -> 0.60;
            case FAN -> 1.45;
            case STAFF -> 1.25;
            case FIST -> 1.80;
            default -> 0.95;
        };
        // The slash takes the first spirit root as its element, or an empty string with none.
        String element = NpcProfile.spiritRootIds(mob, archetype()).stream()
                .findFirst().orElse("");
        boolean heavyCone = context.weaponStyle() == WeaponStyle.SABER
                || context.weaponStyle() == WeaponStyle.SPEAR
                || context.weaponStyle() == WeaponStyle.FAN
                || context.weaponStyle() == WeaponStyle.STAFF
                || context.weaponStyle() == WeaponStyle.FIST
                || context.targetBlocking();
        int slashStage = comboStep;
        // The marker is present only during the release and is always removed in the finally
        // block.
        mob.getPersistentData().putString("NpcReleasingSpell", "external_qi");
        boolean released;
        try {
            released = WeaponQiSlashEntity.releaseNpc(mob, context.target(), totalRange,
                    damage, radius, element, slashStage, heavyCone);
        } finally {
            mob.getPersistentData().remove("NpcReleasingSpell");
        }
        // An unreleased slash refunds the qi spent up front.
        if (!released) {
            NpcProfile.restoreQi(mob, archetype(), cost);
            return false;
        }
        comboStep = (comboStep + 1) % 12;
        // External qi cooldown is 16-24 ticks.
        setReadyTick("ExternalQi", now + 16 + mob.getRandom().nextInt(9));
        NpcCombatKnowledge.attempted(mob, context.target(), "external_qi");
        mob.swing(InteractionHand.MAIN_HAND, true);
        remember(ActionKind.EXTERNAL_QI, "");
        return true;
    }

    private boolean moveToSafety(Context context, boolean retreat, boolean seekCover,
            ActionKind action) {
        return moveToSafety(context, retreat, seekCover, action, false);
    }

    private boolean moveToSafety(Context context, boolean retreat, boolean seekCover,
            ActionKind action, boolean beginCoverHold) {
        // The precomputed escape point is reused only when retreating and, if cover is wanted,
        // when it really has cover; otherwise a new search runs with the requested flags.
        Vec3 destination = context.escapeDestination();
        if (!retreat || destination == null
                || (seekCover && !hasCover(context.target(), destination))) {
            destination = findSafeDestination(context.target(), retreat, seekCover);
        }
        // Starting a cover hold requires a destination that has cover.
        if (destination == null
                || beginCoverHold && !hasCover(context.target(), destination)) {
            return false;
        }
        // Faster when a movement effect is active, and scaled by the chase multiplier.
        double speed = (NpcSpellcasting.hasMovementEffect(mob) ? 1.4 : 1.05)
                * NpcProfile.chaseSpeedMultiplier(mob);
        boolean issued = issueMovement(destination, speed, action);
        // Escape progress starts only in SURVIVAL mode, and only if no escape is already being
        // measured.
        if (issued && battle.mode() == NpcBattlePlan.Mode.SURVIVAL
                && escapeProgressOrigin == null) {
            escapeProgressOrigin = mob.position();
            escapeProgressTick = mob.level().getGameTime();
            escapeThreatDistance = context.distance();
        }
        // The cover hold lasts 32-66 ticks against this target.
        if (issued && beginCoverHold) {
            coverTarget = context.target().getUUID();
            coverHoldUntil = mob.level().getGameTime()
                    + 32 + mob.getRandom().nextInt(35);
        }
        return issued;
    }

    private boolean continueCoverPlan(Context context) {
        long now = mob.level().getGameTime();
        if (coverTarget == null) {
            return false;
        }
        // The plan ends when the target changes, time runs out, or the target is no longer
        // stronger and ranged.
        if (!coverTarget.equals(context.target().getUUID())
                || now >= coverHoldUntil
                || context.targetRealm() <= context.selfRealm()
                || !context.targetRanged()) {
            clearCoverPlan();
            return false;
        }
        // If still seen, the NPC keeps moving while its route is active; if movement has stopped
        // in sight, the cover failed and is dropped.
        if (context.lineOfSight()) {
            if (!mob.getNavigation().isInProgress() && flightDestination == null) {
                clearCoverPlan();
                return false;
            }
            actionLockUntil = Math.max(actionLockUntil, now + 4);
            return true;
        }
        // An enemy within 5 blocks or a fresh hit forces a search for new cover.
        if (context.distance() <= 5.0 || mob.hurtTime > 0) {
            clearCoverPlan();
            return moveToSafety(context, true, true, ActionKind.MOVEMENT, true);
        }

        // While hidden behind cover, recover health, qi or shield before simply holding position.
        if (context.selfHealthRatio() < COVER_HEAL_RATIO && tryBestHealing(ActionKind.DEFENSE)) {
            return true;
        }
        if (context.selfQiRatio() < COVER_QI_RATIO
                && hasStableRecoveryFooting() && !hasImmediateRecoveryThreat()
                && tryCast(null, "qi_gathering", ActionKind.RECOVER_QI)) {
            return true;
        }
        if (shieldUseful(context)
                && DielangShield.remaining(mob) < 12.0F
                && tryCast(context.target(), "dielang_shield", ActionKind.DEFENSE)) {
            return true;
        }
        // Otherwise it holds still behind cover, watching the target, for 6-12 ticks.
        mob.getNavigation().stop();
        clearFlightIntent();
        holdForAction();
        mob.lookAt(context.target(), 35.0F, 35.0F);
        remember(ActionKind.COVER_HOLD, "");
        actionLockUntil = Math.max(actionLockUntil, now + 6 + mob.getRandom().nextInt(7));
        return true;
    }

    private void clearCoverPlan() {
        coverTarget = null;
        coverHoldUntil = 0;
    }

    private boolean approachPredicted(Context context) {
        // The approach point is resolved as if flying when the NPC can fly, so an airborne route
        // is accepted.
        Vec3 predicted = resolveMovementDestination(
                MovementFollowup.APPROACH, context.target(),
                NpcSpellcasting.canFly(mob) ? "yufeng_jue" : "");
        if (predicted == null) {
            return false;
        }
        // Chasing is faster than retreating: 1.6 with a movement effect, 1.3 without, before the
        // chase multiplier.
        double speed = (NpcSpellcasting.hasMovementEffect(mob) ? 1.6 : 1.3)
                * NpcProfile.chaseSpeedMultiplier(mob);
        return issueMovement(predicted, speed, ActionKind.MOVEMENT);
    }

    private Vec3 resolveMovementDestination(MovementFollowup followup,
            LivingEntity target, String movementSpellId) {
        // No destination for NONE, a missing target, or a target that is no longer valid.
        if (followup == MovementFollowup.NONE || target == null || !validTarget(target)) {
            return null;
        }
        Vec3 destination;
        if (followup == MovementFollowup.ESCAPE) {
            destination = findSafeDestination(target, true, false);
        } else {
            // Lead the target modestly and stop just inside weapon range.
            double distance = Math.sqrt(mob.distanceToSqr(target));
            // For example, at 20 blocks the target's velocity is led by 0.8 ticks; from 37.5
            // blocks on, the lead is capped at 1.5.
            double lead = Math.min(1.5, distance * 0.04);
            Vec3 predicted = target.position().add(target.getDeltaMovement().scale(lead));
            Vec3 towardMob = mob.position().subtract(predicted).multiply(1, 0, 1);
            // When predicted on top of the NPC, the approach side is taken from behind the NPC's
            // facing direction.
            if (towardMob.lengthSqr() < 0.01) {
                towardMob = mob.getLookAngle().reverse().multiply(1, 0, 1);
            }
            // Stops at reach - 0.45 from the predicted point, never nearer than 1.35; a SWORD
            // stops 2.8 blocks away.
            double stoppingRange = Math.max(1.35,
                    weaponRange(weaponStyle(mob.getMainHandItem())) - 0.45);
            destination = predicted.add(towardMob.normalize().scale(stoppingRange));
        }
        if (destination == null) {
            return null;
        }
        // A flight route is accepted when flying is possible now or the movement spell is
        // yufeng_jue; otherwise the point must be safe and walkable.
        boolean willFly = NpcSpellcasting.canFly(mob)
                || "yufeng_jue".equals(ModSpells.normalizeId(movementSpellId));
        if (willFly && canFlyTo(destination)) {
            return destination;
        }
        return isSafe(destination) && canWalkTo(destination) ? destination : null;
    }

    private boolean issueMovement(Vec3 destination, double speed, ActionKind action) {
        // Every move, flown or walked, must end at a safe, reachable point.
        if (destination == null || !isSafe(destination) || !canTravelTo(destination)) {
            return false;
        }
        boolean issued;
        // Flying sets a destination with a deadline of three times the estimated travel ticks,
        // clamped to 30-120. At speed 1.0, 10 blocks gives 30 ticks and 50 blocks gives 120.
        if (NpcSpellcasting.canFly(mob) && canFlyTo(destination)) {
            mob.getNavigation().stop();
            flightDestination = destination;
            flightRequiresGround = action == ActionKind.RECOVER_QI;
            double distance = Math.sqrt(mob.position().distanceToSqr(destination));
            long travelTicks = (long) Math.ceil(distance / Math.max(0.1, speed));
            flightIntentUntil = mob.level().getGameTime()
                    + Math.max(30, Math.min(120, travelTicks * 3));
            issued = true;
        } else {
            clearFlightIntent();
            // A creative flier that walks has its gravity restored.
            if (NpcSpellcasting.hasCreativeFlight(mob)) {
                mob.setNoGravity(false);
            }
            issued = mob.getNavigation().moveTo(
                    destination.x, destination.y, destination.z, speed);
        }
        // tickPendingCast passes null so a movement spell's follow-up is not recorded as a second
        // action.
        if (issued && action != null) {
            // Issuing movement is recorded as an intent, not as proof that the mob moved.
            remember(action, "");
        }
        return issued;
    }

    public void tickFlightMotion(double speed) {
        // Called separately from tick with the flight speed; it runs only on a live server mob.
        if (mob.level().isClientSide || !mob.isAlive()) {
            return;
        }
        // Without the ability to fly, every flight state and the yufeng_jue effect are removed.
        if (!NpcSpellcasting.canFly(mob)) {
            clearFlightIntent();
            mob.setNoGravity(false);
            mob.removeEffect(ModEffects.YUFENG_JUE);
            idleLanding = null;
            return;
        }
        boolean fighting = mob.getTarget() != null && mob.getTarget().isAlive();
        AABB bounds = mob.getBoundingBox();
        // A thin box 0.04 blocks below the feet, inset slightly from the edges, used to detect
        // ground contact.
        AABB belowFeet = new AABB(bounds.minX + 0.001, bounds.minY - 0.04,
                bounds.minZ + 0.001, bounds.maxX - 0.001, bounds.minY,
                bounds.maxZ - 0.001);
        // A mob moving down onto a block counts as grounded even before onGround is updated.
        boolean touchingGround = mob.onGround() || mob.getDeltaMovement().y <= 0.0
                && !mob.level().noBlockCollision(mob, belowFeet);
        // Riding, water, lava, or resting on ground without a combat flight goal ends flight and
        // restores gravity.
        if (mob.isPassenger() || mob.isInWaterOrBubble() || mob.isInLava()
                // On the ground, stay airborne only while flying to a destination in combat.
                || touchingGround && (flightDestination == null || !fighting)) {
            clearFlightIntent();
            mob.setNoGravity(false);
            idleLanding = null;
            return;
        }
        if (!NpcSpellcasting.hasCreativeFlight(mob)
                && !YufengJue.hasFlightSupport(mob)) {
            // Without flight support the NPC falls under normal gravity.
            mob.removeEffect(ModEffects.YUFENG_JUE);
            clearFlightIntent();
            mob.setNoGravity(false);
            return;
        }
        // Upkeep is paid each tick that flight continues.
        if (!NpcFlight.payUpkeep(mob)) {
            // Flight upkeep could not be paid; end the flight and restore gravity.
            clearFlightIntent();
            mob.setNoGravity(false);
            mob.removeEffect(ModEffects.YUFENG_JUE);
            return;
        }
        // Gravity is off and fall distance is reset while flying, so landing does no fall damage.
        mob.setNoGravity(true);
        mob.resetFallDistance();
        long now = mob.level().getGameTime();
        // An airborne NPC with no live target descends to its idle landing when one is found.
        if (!fighting && !mob.onGround()) {
            clearFlightIntent();
            if (tickIdleLanding(now)) {
                return;
            }
        } else {
            idleLanding = null;
            nextLandingCheck = 0;
        }

        // Casts, qi gathering, interaction or disabled AI keep the NPC braked in the air.
        if (mob.isNoAi() || NpcProfile.isInteracting(mob)
                || mob.hasEffect(ModEffects.QI_GATHERING) || pendingCast != null) {
            holdForAction();
            return;
        }

        // Arrival means, for qi recovery, stable footing; otherwise being within 0.3 blocks of the
        // destination (0.09 squared) and moving slower than 0.09 per tick.
        boolean reachedDestination = flightRequiresGround
                ? hasStableRecoveryFooting()
                : flightDestination != null
                && mob.position().distanceToSqr(flightDestination) <= 0.09
                && mob.getDeltaMovement().lengthSqr() <= 0.0081;
        if (flightRequiresGround && now >= flightIntentUntil && !reachedDestination) {
            // Landing for qi recovery timed out; drop the flight and let gravity settle the NPC.
            mob.removeEffect(ModEffects.YUFENG_JUE);
            mob.setNoGravity(false);
            clearFlightIntent();
            return;
        }

        // With no goal, an expired deadline or arrival, the NPC hovers in place through the null
        // destination.
        if (flightDestination == null || now >= flightIntentUntil || reachedDestination) {
            clearFlightIntent();
            if (NpcSpellcasting.hasCreativeFlight(mob)) {
                NpcSpellcasting.tickCreativeFlight(mob, null);
            } else {
                NpcSpellcasting.tickYufengFlight(mob, null, speed);
            }
            return;
        }
        if (NpcSpellcasting.hasCreativeFlight(mob)) {
            NpcSpellcasting.tickCreativeFlight(mob, flightDestination);
        } else {
            NpcSpellcasting.tickYufengFlight(mob, flightDestination, speed);
        }
    }

    private boolean tickIdleLanding(long now) {
        // Rescans every 10 ticks, or when it has drifted more than 0.5 blocks horizontally from
        // the chosen landing.
        if (now >= nextLandingCheck
                || idleLanding != null && mob.position().subtract(idleLanding)
                .horizontalDistanceSqr() > 0.25) {
            nextLandingCheck = now + 10;
            idleLanding = null;
            if (mob.level().hasChunkAt(mob.blockPosition())) {
                // A collider ray straight down to the world's minimum height; the hit is accepted
                // only if it is not dangerous, has no fluid, leaves room for the mob's box, and is
                // not in a danger zone or behind a forcefield.
                BlockHitResult hit = mob.level().clip(new ClipContext(
                        mob.position().add(0, 0.01, 0),
                        new Vec3(mob.getX(), mob.level().getMinBuildHeight(), mob.getZ()),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    BlockState state = mob.level().getBlockState(hit.getBlockPos());
                    Vec3 landing = hit.getLocation();
                    if (!isDangerous(state) && state.getFluidState().isEmpty()
                            && mob.level().noCollision(mob, mob.getBoundingBox().move(
                            landing.subtract(mob.position())))
                            && !CenterEffectSupport.isDangerousPosition(mob, landing)
                            && !CenterEffectSupport.isForcefieldRouteBlocked(
                            mob, mob.position(), landing)) {
                        idleLanding = landing;
                    }
                }
            }
        }
        if (idleLanding == null) {
            return false;
        }
        mob.getNavigation().stop();
        Vec3 movement = mob.getDeltaMovement();
        // Target descent speed is 0.25 per block of height, clamped to 0.035-0.12; 0.2 blocks
        // above the landing gives 0.05.
        double descent = -Mth.clamp((mob.getY() - idleLanding.y) * 0.25, 0.035, 0.12);
        // Horizontal motion is eased toward zero so the NPC drops straight down.
        Vec3 horizontal = NpcFlight.approachVelocity(movement.multiply(1, 0, 1), Vec3.ZERO, 0.18);
        // Vertical speed changes by at most 0.025 per tick toward the target descent.
        double nextY = movement.y + Mth.clamp(descent - movement.y, -0.025, 0.025);
        mob.setDeltaMovement(horizontal.x, nextY, horizontal.z);
        return true;
    }

    public void clearFlightIntent() {
        // Public so other callers can drop the flight goal; gravity itself is left unchanged.
        flightDestination = null;
        flightIntentUntil = 0;
        flightRequiresGround = false;
    }

    private void holdForAction() {
        // Flyers brake; walkers keep 20% of horizontal speed and all vertical speed.
        Vec3 movement = mob.getDeltaMovement();
        if (NpcSpellcasting.canFly(mob)) {
            NpcFlight.brake(mob);
        } else {
            mob.setDeltaMovement(movement.x * 0.20, movement.y, movement.z * 0.20);
            mob.hurtMarked = true;
        }
    }

    private boolean reposition(Context context, ActionKind action) {
        long now = mob.level().getGameTime();
        // The strafe side can change only after 24-61 ticks, and then with a 50% chance.
        if (now >= strafeChangeTick) {
            if (mob.getRandom().nextBoolean()) {
                strafeSign *= -1;
            }
            // The strafe direction may only change at intervals, not on every decision.
            strafeChangeTick = now + 24 + mob.getRandom().nextInt(38);
        }
        Vec3 radial = mob.position().subtract(context.target().position()).multiply(1, 0, 1);
        if (radial.lengthSqr() < 0.01) {
            radial = new Vec3(1, 0, 0);
        }
        radial = radial.normalize();
        Vec3 tangent = new Vec3(-radial.z, 0, radial.x).scale(strafeSign);
        // Too close adds 2.5 blocks outward, more than 2 beyond preferred adds 1.5 inward, and the
        // tangent step is 3.5 blocks.
        double radialCorrection = context.distance() < context.preferredDistance()
                ? 2.5 : context.distance() > context.preferredDistance() + 2.0
                ? -1.5 : 0.0;
        Vec3 destination = mob.position().add(tangent.scale(3.5)).add(radial.scale(radialCorrection));
        // If the strafe point is unsafe, the NPC falls back to a retreat when too close, or a
        // sideways move otherwise.
        if (!isSafe(destination) || !canTravelTo(destination)) {
            return moveToSafety(context, context.distance() < context.preferredDistance(),
                    false, action);
        }
        return issueMovement(destination, 1.0, action);
    }

    private Vec3 findSafeDestination(LivingEntity target, boolean retreat, boolean seekCover) {
        // Points away from the target; when overlapping, a random horizontal direction is used.
        Vec3 away = mob.position().subtract(target.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 0.01) {
            away = new Vec3(mob.getRandom().nextDouble() - 0.5, 0,
                    mob.getRandom().nextDouble() - 0.5);
        }
        away = away.normalize();
        // Every non-allied hostile within 16 blocks counts as a threat when scoring retreat
        // points.
        List<LivingEntity> threats = mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(16.0),
                living -> living != mob && living.isAlive()
                        && !NpcProfile.areCombatAllies(mob, living)
                        && (living == target || isHostileCandidate(living)));
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Eight directions spread from -π/2 to +π/2 around the away direction. Non-retreat moves
        // turn them sideways, narrowed by 0.35, and distances cycle through 6, 8 and 10 blocks.
        for (int index = 0; index < 8; index++) {
            double angle = (index - 3.5) * Math.PI / 7.0;
            Vec3 direction = rotateHorizontal(away, angle);
            if (!retreat) {
                direction = rotateHorizontal(away, Math.PI / 2.0 + angle * 0.35);
            }
            double distance = 6.0 + (index % 3) * 2.0;
            Vec3 candidate = mob.position().add(direction.scale(distance));
            if (!isSafe(candidate) || !canTravelTo(candidate)) {
                continue;
            }
            double targetDistance = candidate.distanceTo(target.position());
            // A retreat prefers distance from the target; other moves prefer being near 7 blocks
            // away.
            double score = retreat ? targetDistance
                    : -Math.abs(targetDistance - 7.0);
            score += NpcBattlefield.positionUtility(mob, candidate);
            if (retreat && !threats.isEmpty()) {
                double nearestThreat = threats.stream()
                        .mapToDouble(threat -> candidate.distanceTo(threat.position()))
                        .min().orElse(targetDistance);
                // Points within 5 blocks (25 squared) of a threat lose 30 each.
                long crowdingThreats = threats.stream().filter(threat -> candidate
                        .distanceToSqr(threat.position()) < 25.0).count();
                // Escape toward separation from all threats, not only away from the target.
                score += nearestThreat * 1.35 - crowdingThreats * 30.0;
            }
            // Cover adds 18 when sought and 4 otherwise; a point without cover loses 12 when cover
            // is sought.
            boolean cover = hasCover(target, candidate);
            if (cover) {
                score += seekCover ? 18.0 : 4.0;
            }
            if (seekCover && !cover) {
                score -= 12.0;
            }
            // Each block of height change costs 2 points, favouring level ground.
            score -= Math.abs(candidate.y - mob.getY()) * 2.0;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Null when no candidate was safe and reachable.
        return best;
    }

    private boolean canTravelTo(Vec3 destination) {
        // Flying is tried first when available; walking is the fallback.
        return NpcSpellcasting.canFly(mob) && canFlyTo(destination) || canWalkTo(destination);
    }

    private boolean canWalkTo(Vec3 destination) {
        // The path must reach the destination block itself, with accuracy 0.
        Path path = mob.getNavigation().createPath(BlockPos.containing(destination), 0);
        if (path == null || !path.canReach()) {
            return false;
        }
        Vec3 previous = mob.position();
        // A route that starts inside danger may leave it, but once it leaves it must not enter
        // danger again.
        boolean leavingExistingDanger = CenterEffectSupport.isDangerousPosition(mob, previous);
        for (int index = 0; index < path.getNodeCount(); index++) {
            Vec3 node = path.getEntityPosAtNode(mob, index);
            if (CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, node)) {
                return false;
            }
            boolean nodeDangerous = CenterEffectSupport.isDangerousPosition(mob, node);
            // A route may start inside danger, but must not enter it once it has left.
            if (!leavingExistingDanger && nodeDangerous) {
                return false;
            }
            if (leavingExistingDanger && !nodeDangerous) {
                leavingExistingDanger = false;
            }
            previous = node;
        }
        // The last leg must not cross a forcefield, and the destination must not be dangerous.
        return !CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, destination)
                && !CenterEffectSupport.isDangerousPosition(mob, destination);
    }

    private boolean canFlyTo(Vec3 destination) {
        Vec3 delta = destination.subtract(mob.position());
        // Samples every 1.5 blocks, at least once; 10 blocks gives 7 samples.
        int samples = Math.max(1, (int) Math.ceil(delta.length() / 1.5));
        Vec3 previous = mob.position();
        boolean leavingExistingDanger = CenterEffectSupport.isDangerousPosition(mob, previous);
        for (int sample = 1; sample <= samples; sample++) {
            Vec3 point = mob.position().add(delta.scale(sample / (double) samples));
            if (CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, point)
                    || !isClearTravelSpace(point)
                    // Without creative flight every sample needs safe ground somewhere below.
                    || !NpcSpellcasting.hasCreativeFlight(mob) && !hasSafeSupportBelow(point, 20)) {
                return false;
            }
            boolean pointDangerous = CenterEffectSupport.isDangerousPosition(mob, point);
            if (!leavingExistingDanger && pointDangerous) {
                return false;
            }
            if (leavingExistingDanger && !pointDangerous) {
                leavingExistingDanger = false;
            }
            previous = point;
        }
        return true;
    }

    private boolean isClearTravelSpace(Vec3 position) {
        BlockPos feet = BlockPos.containing(position);
        BlockState feetState = mob.level().getBlockState(feet);
        BlockState headState = mob.level().getBlockState(feet.above());
        // Passable means no dangerous block or lava at the feet and no collision at feet or head
        // height.
        return !isDangerous(feetState) && !feetState.getFluidState().is(FluidTags.LAVA)
                && feetState.getCollisionShape(mob.level(), feet).isEmpty()
                && headState.getCollisionShape(mob.level(), feet.above()).isEmpty();
    }

    private boolean hasSafeSupportBelow(Vec3 position, int maxDepth) {
        BlockPos feet = BlockPos.containing(position);
        // The first solid block within maxDepth decides, and only if it is neither dangerous nor
        // lava; no solid block means no support.
        for (int depth = 1; depth <= maxDepth; depth++) {
            BlockPos below = feet.below(depth);
            if (below.getY() < mob.level().getMinBuildHeight()) {
                return false;
            }
            BlockState state = mob.level().getBlockState(below);
            if (!state.getCollisionShape(mob.level(), below).isEmpty()) {
                return !isDangerous(state) && !state.getFluidState().is(FluidTags.LAVA);
            }
        }
        return false;
    }

    private boolean hasStableRecoveryFooting() {
        BlockPos feet = mob.blockPosition();
        BlockPos support = feet.below();
        BlockState state = mob.level().getBlockState(support);
        // Requires the mob to be on the ground over a solid, harmless block, at a spot isSafe
        // accepts.
        return mob.onGround() && !state.getCollisionShape(mob.level(), support).isEmpty()
                && !state.getFluidState().is(FluidTags.LAVA) && !isDangerous(state)
                && isSafe(mob.position());
    }

    private Vec3 findRecoveryLanding() {
        BlockPos origin = mob.blockPosition();
        Vec3 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Rings at radius 0, 2, 4 and 6. Only each square's border is sampled, stepping by the
        // radius, so radius 2 checks 8 points. The nearest valid landing wins.
        for (int radius = 0; radius <= 6; radius += 2) {
            for (int x = -radius; x <= radius; x += Math.max(1, radius)) {
                for (int z = -radius; z <= radius; z += Math.max(1, radius)) {
                    if (radius > 0
                            && Math.abs(x) != radius
                            && Math.abs(z) != radius) {
                        continue;
                    }
                    // In each column, the first solid block within 20 below decides; a dangerous
                    // or unsafe one rules that column out.
                    for (int depth = 1; depth <= 20; depth++) {
                        BlockPos support = origin.offset(x, -depth, z);
                        BlockState supportState = mob.level().getBlockState(support);
                        if (supportState.getCollisionShape(mob.level(), support).isEmpty()) {
                            continue;
                        }
                        BlockPos feet = support.above();
                        Vec3 candidate = Vec3.atBottomCenterOf(feet);
                        if (isDangerous(supportState)
                                || supportState.getFluidState().is(FluidTags.LAVA)
                                || !isSafe(candidate)) {
                            break;
                        }
                        double score = mob.position().distanceToSqr(candidate);
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                        break;
                    }
                }
            }
        }
        return best;
    }

    private boolean isSafe(Vec3 position) {
        // The spot must be outside danger zones, with feet and head passable and no danger or lava
        // at the feet.
        if (CenterEffectSupport.isDangerousPosition(mob, position)) {
            return false;
        }
        BlockPos feet = BlockPos.containing(position);
        BlockState feetState = mob.level().getBlockState(feet);
        if (isDangerous(feetState) || feetState.getFluidState().is(FluidTags.LAVA)) {
            return false;
        }
        if (!feetState.getCollisionShape(mob.level(), feet).isEmpty()
                || !mob.level().getBlockState(feet.above()).getCollisionShape(
                mob.level(), feet.above()).isEmpty()) {
            return false;
        }
        // Looking 3 blocks down, lava or danger fails. Solid ground at depth 1 or 2 passes and at
        // depth 3 fails; no ground at all is allowed only for fliers with support within 20
        // blocks, or for creative flight.
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos below = feet.below(depth);
            BlockState state = mob.level().getBlockState(below);
            if (state.getFluidState().is(FluidTags.LAVA) || isDangerous(state)) {
                return false;
            }
            if (!state.getCollisionShape(mob.level(), below).isEmpty()) {
                return depth <= 2;
            }
        }
        return NpcSpellcasting.hasCreativeFlight(mob)
                || NpcSpellcasting.canFly(mob)
                && hasSafeSupportBelow(position, 20);
    }

    private boolean isDangerous(BlockState state) {
        // Blocks that burn, hurt on contact, or trap the mob; steps, routes and landings avoid
        // them.
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE);
    }

    private boolean hasCover(LivingEntity target, Vec3 destination) {
        // A ray from the target's eyes to the destination at the mob's eye height; any block hit
        // counts as cover.
        HitResult hit = mob.level().clip(new ClipContext(target.getEyePosition(),
                destination.add(0, mob.getEyeHeight(), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    private boolean hasUsableRangedSpell(Context context) {
        // Because selectSpell adds random jitter before its positive-score filter, a borderline
        // spell can make this answer differ between calls.
        return !selectSpell(context, id -> {
            NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(id);
            return profile != null && (profile.role() == NpcSpellcasting.Role.ATTACK
                    || profile.role() == NpcSpellcasting.Role.CONTROL);
        }, false).isBlank();
    }

    private boolean isThreatenedDuringRecovery(Context context) {
        // Hurt or facing an immediate threat.
        return mob.hurtTime > 0
                || hasImmediateRecoveryThreat();
    }

    private boolean isCasting(LivingEntity entity) {
        // An NPC counts as casting while its cast pose lasts; others count while using an item or,
        // for players, while preparing a heavy attack or spell.
        if (entity instanceof CultivationNpc npc && npc.npcCastingTicks() > 0) {
            return true;
        }
        return entity.isUsingItem()
                || entity instanceof ServerPlayer player
                && (CombatStateManager.isPreparingHeavyAttack(player)
                || CombatStateManager.isPreparingSpell(player));
    }

    private boolean isRecovering(LivingEntity entity) {
        // Any qi-gathering or healing effect marks the entity as recovering and so vulnerable.
        return entity.hasEffect(ModEffects.QI_GATHERING)
                || entity.hasEffect(MobEffects.REGENERATION)
                || entity.hasEffect(ModEffects.MULING_SHENGXI)
                || entity.hasEffect(ModEffects.XUE_GUIYUAN_RECOVERY);
    }

    private boolean isBlocking(LivingEntity entity) {
        // Counts player blocking, vanilla shield use, and the NPC weapon guard effect.
        return entity instanceof ServerPlayer player && CombatStateManager.isBlocking(player)
                || entity.isBlocking() || entity.hasEffect(ModEffects.NPC_WEAPON_GUARD);
    }

    private boolean isFlying(LivingEntity entity) {
        // Flying means having the yufeng_jue effect, or being airborne more than 1.5 blocks above
        // the NPC.
        return entity.hasEffect(ModEffects.YUFENG_JUE)
                || !entity.onGround() && entity.getY() > mob.getY() + 1.5;
    }

    private boolean isRetreating(LivingEntity entity) {
        // Stores the last position in fields, so it gives consistent results only when called once
        // per decision per target; changing target resets it.
        if (!entity.getUUID().equals(trackedRetreatTarget)) {
            trackedRetreatTarget = entity.getUUID();
            lastTargetPosition = null;
        }
        Vec3 away = entity.position().subtract(mob.position()).multiply(1, 0, 1);
        Vec3 velocity = entity.getDeltaMovement().multiply(1, 0, 1);
        // Ignored when overlapping or moving slower than 0.05 blocks per tick (0.0025 squared);
        // lastTargetPosition is not updated then.
        if (away.lengthSqr() < 0.01 || velocity.lengthSqr() < 0.0025) {
            return false;
        }
        // Retreating means horizontal velocity within about 63 degrees of the NPC-to-target
        // direction (dot above 0.45), or squared distance grown by more than 0.5 since the last
        // call.
        boolean retreating = away.normalize().dot(velocity.normalize()) > 0.45;
        if (lastTargetPosition != null) {
            retreating |= entity.position().distanceToSqr(mob.position())
                    > lastTargetPosition.distanceToSqr(mob.position()) + 0.50;
        }
        lastTargetPosition = entity.position();
        return retreating;
    }

    private boolean isControlled(LivingEntity entity) {
        // Dazed, frozen in place, slowed or weakened entities are treated as unable to press an
        // attack.
        return entity.hasEffect(ModEffects.DAZE) || entity.hasEffect(ModEffects.DINGSHEN)
                || entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                || entity.hasEffect(MobEffects.WEAKNESS);
    }

    private boolean isDistracted(LivingEntity entity) {
        // A mob targeting someone other than this NPC is distracted.
        return entity instanceof Mob other && other.getTarget() != null
                && other.getTarget() != mob;
    }

    private boolean canTargetReach(LivingEntity target) {
        double distance = Math.sqrt(mob.distanceToSqr(target));
        // Close and able to see the NPC, or a ranged combatant that can see it within 40 blocks.
        if (distance <= 3.25 && target.hasLineOfSight(mob)) {
            return true;
        }
        if (isRangedCombatant(target) && target.hasLineOfSight(mob)
                && distance <= TARGET_SEARCH_RANGE) {
            return true;
        }
        // A pathfinding target counts only if it can build a path that reaches the NPC's block;
        // this is the slower test, used once per observation.
        if (target instanceof PathfinderMob pathfinder) {
            Path path = pathfinder.getNavigation().createPath(mob.blockPosition(), 0);
            return path != null && path.canReach();
        }
        return target.hasLineOfSight(mob) && distance <= 4.5;
    }

    private boolean canTargetReachQuick(LivingEntity target) {
        // Cheaper variant without pathfinding, used for scoring and threat checks: ranged and in
        // sight, close and in sight, or a mob targeting the NPC within 10 blocks.
        double distance = Math.sqrt(mob.distanceToSqr(target));
        if (isRangedCombatant(target) && target.hasLineOfSight(mob)
                && distance <= TARGET_SEARCH_RANGE) {
            return true;
        }
        return target.hasLineOfSight(mob) && distance <= 5.0
                || target instanceof Mob other && other.getTarget() == mob
                && distance <= 10.0;
    }

    private boolean isRangedCombatant(LivingEntity target) {
        ItemStack weapon = target.getMainHandItem();
        // Ranged status comes from knowledge, weapon registry path substrings, or casting.
        String path = weapon.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(weapon.getItem()).getPath();
        return NpcCombatKnowledge.view(mob, target).ranged()
                || path.contains("bow") || path.contains("crossbow")
                || path.contains("trident") || path.contains("fan") || isCasting(target);
    }

    private boolean shouldCancelRecoveryImmediately() {
        // Recovery stops without stable footing, on a fresh hit, or under immediate threat.
        if (!hasStableRecoveryFooting()) {
            return true;
        }
        if (mob.hurtTime > 0) {
            return true;
        }
        return hasImmediateRecoveryThreat();
    }

    private boolean hasImmediateRecoveryThreat() {
        // Searches 24 blocks. Within 15 blocks, any visible, uncontrolled, undistracted hostile is
        // a threat; farther ones count only while casting or able to reach the NPC quickly.
        return mob.level().getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(LOCAL_COMBAT_RADIUS * 2.0),
                        living -> living != mob && living.isAlive() && validTarget(living)
                                && isHostileCandidate(living)).stream()
                .anyMatch(threat -> {
                    double distance = Math.sqrt(mob.distanceToSqr(threat));
                    if (distance < LOCAL_COMBAT_RADIUS + 3.0) {
                        return mob.hasLineOfSight(threat)
                                && !isControlled(threat) && !isDistracted(threat);
                    }
                    return mob.hasLineOfSight(threat) && !isControlled(threat)
                            && !isDistracted(threat)
                            && (isCasting(threat) || canTargetReachQuick(threat));
                });
    }

    private int harmfulEffectCount(LivingEntity entity) {
        // Counts active effects whose category is HARMFUL; the cleanse intent becomes eligible
        // when this is above zero.
        return (int) entity.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .count();
    }

    private void tickPendingCast(long now) {
        PendingCast cast = pendingCast;
        if (cast == null) {
            return;
        }
        NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(cast.spellId());
        // A healing cast needs the opening to stay open on every tick of its windup.
        if (profile != null && profile.role() == NpcSpellcasting.Role.HEAL
                && !healingOpening()) {
            cancelPendingCast(now);
            return;
        }
        LivingEntity target = resolvePendingTarget(cast.targetId());
        // Cancelled if the target vanished or became invalid, or the NPC is dazed, frozen or
        // frozen in qi. A spirit seal cancels only once the cast pose has ended. Also cancelled if
        // qi gathering became unsafe or the spell can no longer be cast.
        if (cast.targetId() != null && target == null
                || target != null && !validTarget(target)
                || mob.hasEffect(ModEffects.DAZE) || mob.hasEffect(ModEffects.DINGSHEN)
                || mob.hasEffect(ModEffects.FROZEN) || mob.hasEffect(ModEffects.FROZEN_QI)
                || mob.hasEffect(ModEffects.SPIRIT_SEAL)
                && mob instanceof CultivationNpc npc
                && npc.npcCastingTicks() <= 0
                || "qi_gathering".equals(cast.spellId())
                && shouldCancelRecoveryImmediately()
                || !NpcSpellcasting.canCast(mob, target, cast.spellId())) {
            cancelPendingCast(now);
            return;
        }

        // The NPC holds still and keeps facing its target throughout the windup.
        mob.getNavigation().stop();
        holdForAction();
        if (target != null) {
            mob.lookAt(target, 55.0F, 55.0F);
        }
        if (now < cast.releaseTick()) {
            return;
        }
        // At release, usefulness is checked again because the fight may have changed during the
        // windup.
        if (target != null && !pendingCastStillUseful(cast, target)) {
            cancelPendingCast(now);
            return;
        }
        Vec3 movementDestination = resolveMovementDestination(
                cast.movementFollowup(), target, cast.spellId());
        // A movement spell whose destination no longer resolves is cancelled before any qi is
        // spent.
        if (cast.movementFollowup() != MovementFollowup.NONE
                && movementDestination == null) {
            cancelPendingCast(now);
            return;
        }

        // Cleared before casting so the spell cannot fire twice.
        pendingCast = null;
        endCastPose();
        // Speed effect and gravity are copied before casting so rollbackMovementCast can restore
        // them.
        MobEffectInstance previousSpeed = mob.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance speedSnapshot = previousSpeed == null
                ? null : new MobEffectInstance(previousSpeed);
        boolean noGravitySnapshot = mob.isNoGravity();
        // The marker is present only while the spell is cast and is always removed in the finally
        // block.
        mob.getPersistentData().putString("NpcReleasingSpell", cast.spellId());
        boolean castSucceeded;
        try {
            castSucceeded = NpcSpellcasting.cast(mob, target, cast.spellId());
        } finally {
            mob.getPersistentData().remove("NpcReleasingSpell");
        }
        // A failed cast sets no cooldown and reveals nothing; the NPC may decide again after
        // MIN_DECISION_DELAY.
        if (!castSucceeded) {
            actionLockUntil = now + 2;
            nextDecisionTick = now + MIN_DECISION_DELAY;
            return;
        }

        // Qi gathering pins the NPC in place, and tickRecoveryAnchor then keeps it there.
        if ("qi_gathering".equals(cast.spellId())) {
            recoveryAnchor = mob.position();
            mob.getNavigation().stop();
            clearFlightIntent();
            mob.setDeltaMovement(Vec3.ZERO);
            mob.hurtMarked = true;
        } else if (movementDestination != null) {
            double speed = 1.4 * NpcProfile.chaseSpeedMultiplier(mob);
            // If the follow-up movement cannot be issued, the movement spell's effects and qi are
            // rolled back and no cooldown is set.
            if (!issueMovement(movementDestination, speed, null)) {
                rollbackMovementCast(cast.spellId(), now, speedSnapshot,
                        noGravitySnapshot);
                return;
            }
        }

        // Cooldown is at least one tick, even for spells with no cooldown.
        setReadyTick("Spell." + cast.spellId(), now
                + Math.max(1, ModSpells.cooldownTicks(cast.spellId())));
        NpcCombatKnowledge.reveal(mob, cast.spellId());
        // recentSpells keeps the last six successful casts for spellScore's repetition penalty.
        recentSpells.addLast(cast.spellId());
        while (recentSpells.size() > ACTION_MEMORY) {
            recentSpells.removeFirst();
        }
        // Only attack spells are recorded as attempts against the target.
        if (NpcSpellcasting.isAttackSpell(cast.spellId())) {
            NpcCombatKnowledge.attempted(mob, target, cast.spellId());
        }
        actionLockUntil = Math.max(actionLockUntil, now + 5);
        nextDecisionTick = Math.max(nextDecisionTick, now + MIN_DECISION_DELAY);
    }

    private boolean pendingCastStillUseful(PendingCast cast, LivingEntity target) {
        // A shield is still worth raising only if its remaining value is below 12 and shieldUseful
        // holds in a fresh observation.
        if ("dielang_shield".equals(cast.spellId())) {
            Context current = observe(target);
            return DielangShield.remaining(mob) < 12.0F
                    && shieldUseful(current);
        }
        // An interrupt is dropped once the target has stopped casting, recovering or preparing a
        // heavy attack.
        if (cast.action() == ActionKind.INTERRUPT
                && !isCasting(target) && !isRecovering(target)
                && !(target instanceof ServerPlayer player
                && CombatStateManager.isPreparingHeavyAttack(player))) {
            return false;
        }
        NpcSpellcasting.SpellProfile profile = NpcSpellcasting.profile(cast.spellId());
        // An area spell fires only with no allies at risk, and only if it is an interrupt, hits
        // two or more, or the target is healthy (45% or more) and not of a lower realm.
        if (profile != null && profile.area()) {
            Context current = observe(target);
            return areaAlliesAtRisk(current, cast.spellId()) == 0
                    && (cast.action() == ActionKind.INTERRUPT
                    || areaTargetCount(current, cast.spellId()) >= 2
                    || current.targetHealthRatio() >= 0.45F
                    && current.targetRealm() >= current.selfRealm());
        }
        return true;
    }

    private int areaTargetCount(Context context, String spellId) {
        // liuguang_jianying is centred on the NPC and counts within 10 blocks; other area spells
        // use the cluster around the target.
        return "liuguang_jianying".equals(ModSpells.normalizeId(spellId))
                ? combatantsAround(mob.position(), 10.0, false)
                : context.clusteredEnemies();
    }

    private int areaAlliesAtRisk(Context context, String spellId) {
        return "liuguang_jianying".equals(ModSpells.normalizeId(spellId))
                ? combatantsAround(mob.position(), 10.0, true)
                : context.alliesNearTarget();
    }

    private int combatantsAround(Vec3 center, double radius, boolean allies) {
        // A box search is narrowed to a true sphere by the squared-distance test.
        AABB bounds = new AABB(center, center).inflate(radius);
        double radiusSqr = radius * radius;
        return mob.level().getEntitiesOfClass(LivingEntity.class, bounds,
                living -> living != mob && living.isAlive()
                        && living.position().distanceToSqr(center) <= radiusSqr
                        && (allies
                        ? NpcProfile.areCombatAllies(mob, living)
                        : NpcProfile.isCombatEnemy(mob, living))).size();
    }

    private void rollbackMovementCast(String spellId, long now,
            MobEffectInstance speedSnapshot, boolean noGravitySnapshot) {
        // wind_step loses its effect and speed, and any earlier speed effect is restored from the
        // snapshot; yufeng_jue loses its effect and flight goal, and gravity is restored.
        if ("wind_step".equals(spellId)) {
            mob.removeEffect(ModEffects.WIND_STEP);
            mob.removeEffect(MobEffects.MOVEMENT_SPEED);
            if (speedSnapshot != null) {
                mob.addEffect(speedSnapshot);
            }
        } else if ("yufeng_jue".equals(spellId)) {
            mob.removeEffect(ModEffects.YUFENG_JUE);
            clearFlightIntent();
            mob.setNoGravity(noGravitySnapshot);
        }
        // The spell's qi cost is refunded and the NPC may act again after a short pause.
        NpcProfile.restoreQi(mob, archetype(), NpcSpellcasting.qiCost(mob, spellId));
        actionLockUntil = now + 2;
        nextDecisionTick = now + MIN_DECISION_DELAY;
    }

    private LivingEntity resolvePendingTarget(UUID targetId) {
        if (targetId == null) {
            return null;
        }
        // Resolves only on a server level, to a live entity in the same level; otherwise null,
        // which cancels target-bound casts.
        return mob.level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(targetId) instanceof LivingEntity target
                && target.isAlive() && target.level() == mob.level() ? target : null;
    }

    private void cancelPendingCast(long now) {
        if (pendingCast == null) {
            return;
        }
        // Unlike a pill cancellation, the lock ends at once and only the decision delay remains.
        pendingCast = null;
        endCastPose();
        actionLockUntil = now;
        nextDecisionTick = now + MIN_DECISION_DELAY;
    }

    private void tickRecoveryAnchor() {
        // Anchors on the first tick of qi gathering; any later drift beyond 0.1 blocks cancels it.
        if (!mob.hasEffect(ModEffects.QI_GATHERING)) {
            recoveryAnchor = null;
            return;
        }
        if (recoveryAnchor == null) {
            recoveryAnchor = mob.position();
        } else if (mob.distanceToSqr(recoveryAnchor) > 0.01) {
            cancelQiRecovery(mob.level().getGameTime());
            return;
        }
        // Motion is zeroed each tick: fully for flyers, and horizontally only for walkers, so they
        // can still fall.
        mob.getNavigation().stop();
        clearFlightIntent();
        Vec3 movement = mob.getDeltaMovement();
        mob.setDeltaMovement(0.0,
                NpcSpellcasting.canFly(mob) ? 0.0 : movement.y, 0.0);
        mob.hurtMarked = true;
    }

    private void cancelQiRecovery(long now) {
        mob.removeEffect(ModEffects.QI_GATHERING);
        recoveryAnchor = null;
        mob.getNavigation().stop();
        clearFlightIntent();
        // Both ticks are reset to now, so a new decision may run on this same tick.
        actionLockUntil = now;
        nextDecisionTick = now;
    }

    private void beginCastPose(int ticks) {
        // Only CultivationNpc has a cast pose; for other mobs these calls do nothing.
        if (mob instanceof CultivationNpc npc) {
            npc.beginNpcCast(ticks);
        }
    }

    private void endCastPose() {
        if (mob instanceof CultivationNpc npc) {
            npc.endNpcCast();
        }
    }

    private void finishCastAction(ActionKind action, String actionId) {
        // Used for instant actions: reveals the action id to enemy knowledge and locks decisions
        // for 18 ticks.
        NpcCombatKnowledge.reveal(mob, actionId);
        remember(action, actionId);
        actionLockUntil = Math.max(actionLockUntil, mob.level().getGameTime() + 18);
    }

    private long readyTick(String key) {
        // A missing key reads as 0, so any action without a stored cooldown is ready immediately.
        return mob.getPersistentData().getCompound(COMBAT_STATE_TAG).getLong(key);
    }

    private void setReadyTick(String key, long readyTick) {
        // The compound is put back after writing, so a key is stored even when the compound did
        // not exist yet.
        CompoundTag state = mob.getPersistentData().getCompound(COMBAT_STATE_TAG);
        state.putLong(key, readyTick);
        mob.getPersistentData().put(COMBAT_STATE_TAG, state);
    }

    private static boolean isMovementAction(ActionKind action) {
        // Only these kinds allow emergency preemption and threat checks between decisions.
        return action == ActionKind.MOVEMENT || action == ActionKind.REPOSITION
                || action == ActionKind.FEINT;
    }

    private void remember(ActionKind action, String spellId) {
        long now = mob.level().getGameTime();
        // Repeating the same action in the same tick is stored once; the lock is still extended.
        if (lastRememberTick != now || lastRememberedAction != action) {
            recentActions.addLast(action);
            while (recentActions.size() > ACTION_MEMORY) {
                recentActions.removeFirst();
            }
            lastRememberedAction = action;
            lastRememberTick = now;
        }
        // The lock grows by the action's duration from now, never shrinking an existing lock.
        actionLockUntil = Math.max(actionLockUntil, now + actionDuration(action));
        if (!spellId.isBlank()) {
            lastSpell = spellId;
        }
    }

    private boolean lastActionWasWeaponAttack() {
        return lastRememberedAction == ActionKind.WEAPON_LIGHT
                || lastRememberedAction == ActionKind.WEAPON_HEAVY;
    }

    private static int actionDuration(ActionKind action) {
        // Minimum lock per action kind: 12 for casts and defenses, 10 and 18 for light and heavy
        // strikes, 3 for a fan toggle, 4 for movement, 6 for holding cover, 8 for qi recovery.
        return switch (action) {
            case SURVIVAL, INTERRUPT, DEFENSE, CONTROL, SPELL_ATTACK, EXTERNAL_QI -> 12;
            case WEAPON_LIGHT -> 10;
            case WEAPON_HEAVY -> 18;
            case WEAPON_FORM -> 3;
            case MOVEMENT, REPOSITION, FEINT -> 4;
            case COVER_HOLD -> 6;
            case RECOVER_QI -> 8;
        };
    }

    private boolean recent(ActionKind action) {
        // True when the action appears at least twice among the last six remembered actions.
        int count = 0;
        for (ActionKind remembered : recentActions) {
            if (remembered == action) {
                count++;
            }
        }
        return count >= 2;
    }

    private float qiRatio() {
        // Max qi is clamped to at least 1 so the ratio never divides by zero.
        return NpcProfile.qi(mob, archetype())
                / (float) Math.max(1, NpcProfile.maxQi(mob, archetype()));
    }

    private boolean qiFullyRecovered() {
        return NpcProfile.qi(mob, archetype())
                >= NpcProfile.maxQi(mob, archetype());
    }

    private String archetype() {
        // Mobs that are not CultivationNpc use the archetype "fanren".
        return mob instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren";
    }

    /** Returns null when the NPC's realm cannot project external qi. */
    private ExternalQiTier externalQiTier() {
        // The three tiers add 2, 4 or 6 blocks of range at 5%, 4% or 3% of max qi; realms not
        // listed get null.
        return switch (CultivationLevels.getLevelDef(
                NpcProfile.realm(mob, archetype())).realm()) {
            case "筑基" -> new ExternalQiTier(2.0, 0.05);
            case "金丹" -> new ExternalQiTier(4.0, 0.04);
            case "元婴", "化神", "炼虚", "合体", "大乘", "渡劫" ->
                    new ExternalQiTier(6.0, 0.03);
            default -> null;
        };
    }

    private static int realmIndex(LivingEntity entity) {
        // Realm index comes from the realm name CenterEffectSupport reports for the entity.
        return CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(entity));
    }

    private static float healthRatio(LivingEntity entity) {
        // Zero max health yields 0, never a division by zero.
        return entity.getMaxHealth() <= 0 ? 0 : entity.getHealth() / entity.getMaxHealth();
    }

    private static WeaponStyle weaponStyle(ItemStack stack) {
        // Order matters: bracer, spear, fan and fuchen checks come before registry-path
        // substrings, and saber substrings are checked before staff and sword ones.
        if (stack.isEmpty()) {
            return WeaponStyle.UNARMED;
        }
        if (HeavyIronBracerItem.isRealStack(stack)) {
            return WeaponStyle.FIST;
        }
        if (QiInfusedWeapon.isSpear(stack)) {
            return WeaponStyle.SPEAR;
        }
        if (stack.getItem() instanceof TieguShanItem) {
            return WeaponStyle.FAN;
        }
        if (stack.getItem() instanceof FuchenItem) {
            return WeaponStyle.STAFF;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.equals("dao") || path.contains("saber") || path.contains("blade")) {
            return WeaponStyle.SABER;
        }
        if (path.contains("staff") || path.contains("rod") || path.contains("fuchen")) {
            return WeaponStyle.STAFF;
        }
        if (QiInfusedWeapon.isSwordOrDao(stack) || path.contains("sword") || path.contains("jian")) {
            return WeaponStyle.SWORD;
        }
        return WeaponStyle.OTHER;
    }

    private static double preferredDistance(WeaponStyle style) {
        // Standoff distance per style, in blocks.
        return switch (style) {
            case SWORD -> 2.7;
            case SABER -> 2.4;
            case SPEAR -> 4.2;
            case FAN -> 9.0;
            case STAFF -> 3.5;
            case FIST -> 2.2;
            case UNARMED -> 1.8;
            case OTHER -> 3.0;
        };
    }

    private static double weaponRange(WeaponStyle style) {
        // FAN is the only style whose preferred distance (9.0) lies beyond its reach (3.0);
        // OTHER's reach equals its preferred distance.
        return switch (style) {
            case SWORD, SABER -> 3.25;
            case SPEAR -> 4.75;
            case FAN -> 3.0;
            case STAFF -> 3.9;
            case FIST -> 2.8;
            case UNARMED -> 2.5;
            case OTHER -> 3.0;
        };
    }

    private static Vec3 rotateHorizontal(Vec3 vector, double angle) {
        // Standard rotation in the horizontal plane; the y component is dropped.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(vector.x * cos - vector.z * sin, 0,
                vector.x * sin + vector.z * cos);
    }

    /**
     * Kinds recorded by remember(); each maps to a lock duration and some drive preemption and
     * weapon-alternation rules.
     */
    private enum ActionKind {
        SURVIVAL,
        INTERRUPT,
        RECOVER_QI,
        MOVEMENT,
        DEFENSE,
        CONTROL,
        SPELL_ATTACK,
        WEAPON_LIGHT,
        WEAPON_HEAVY,
        WEAPON_FORM,
        EXTERNAL_QI,
        COVER_HOLD,
        REPOSITION,
        FEINT
    }

    /**
     * What a movement spell does after release: nothing, an escape move, or an approach move.
     */
    private enum MovementFollowup {
        NONE,
        ESCAPE,
        APPROACH
    }

    private enum WeaponStyle {
        SWORD,
        SABER,
        SPEAR,
        FAN,
        STAFF,
        FIST,
        UNARMED,
        OTHER;

        /**
         * Only FAN is treated as non-melee for spacing and gap-closing decisions.
         */
        private boolean isMelee() {
            return this != FAN;
        }
    }

    /**
     * Extra slash range beyond weapon reach, and qi cost as a fraction of max qi.
     */
    private record ExternalQiTier(double additionalRange, double costRatio) {}

    /**
     * Summed damage from one attacker and the tick at which the record expires.
     */
    private record RecentDamage(float amount, long expiresAt) {}

    /**
     * The pill stack, the target at start (null for none), and the tick at which the pill is
     * eaten.
     */
    private record PendingPill(ItemStack stack, UUID targetId, long releaseTick) {}

    /**
     * A spell windup: normalised id, target id (null for self casts), the action it counts as,
     * release tick, and follow-up movement.
     */
    private record PendingCast(String spellId, UUID targetId, ActionKind action,
            long releaseTick, MovementFollowup movementFollowup) {}

    /**
     * Snapshot of one observation, built by observe and read by intents and actions within the
     * same decision; preferredDistance already includes realm and knowledge adjustments.
     */
    private record Context(
            LivingEntity target,
            double distance,
            boolean lineOfSight,
            float selfHealthRatio,
            float selfQiRatio,
            float targetHealthRatio,
            int selfRealm,
            int targetRealm,
            WeaponStyle weaponStyle,
            double preferredDistance,
            boolean targetBlocking,
            boolean targetCasting,
            boolean targetFlying,
            boolean targetRetreating,
            boolean targetRecovering,
            boolean targetDangerousAction,
            int nearbyAllies,
            int nearbyEnemies,
            int closeEnemies,
            int clusteredEnemies,
            int alliesNearTarget,
            int negativeEffects,
            Vec3 escapeDestination,
            boolean canTargetReach,
            boolean targetRanged) {
    }
}
