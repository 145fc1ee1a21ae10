/*
 * Runs an NPC's autonomous cultivation as a small state machine stored in the
 * AutonomousCultivation sub-tag of its profile, with three states: resting (0), meditating and
 * breakthrough channelling. Each call of tick counts down the rest and quiet timers and asks
 * blocker for a reason to stop. It then either interrupts or advances the current state.
 * Meditation fills progress, Qi and health until the breakthrough thresholds are met, and a timed
 * channel then ends in finish, which rolls against luck. onHurt and interrupt drop any state back
 * to resting with a cooldown, and debugLines reports the same timers and reasons.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.PathfinderMob;

public final class NpcCultivation {
    /**
     * Key of the training sub-tag, which holds State, Ticks, RestTicks, QuietTicks, Fraction and
     * the attempt statistics.
     */
    static final String TRAINING = "AutonomousCultivation";
    /**
     * Values stored under State; 0 means resting and is what an empty tag reads as.
     */
    static final int MEDITATING = 1;
    static final int BREAKTHROUGH = 2;
    /**
     * One meditation session lasts 1200 ticks, which is 60 s at 20 ticks per second. The same
     * value is the minimum rest after an interrupted breakthrough.
     */
    static final int SESSION_TICKS = 1_200;
    /**
     * Ticks a breakthrough channel lasts before finish rolls the outcome.
     */
    static final int CHANNEL_TICKS = 200;

    private NpcCultivation() {
    }

    /**
     * Returns the first reason the NPC cannot cultivate now, or an empty string when nothing
     * blocks it. Because the checks run in order, a mortal NPC in combat reports mortal, while a
     * maxed NPC in combat reports combat. Each reason is also used as a translation key suffix in
     * debugLines.
     */
    public static String blocker(PathfinderMob mob) {
        if (!(mob instanceof CultivationNpc npc)
                || "fanren".equals(npc.npcArchetype())) {
            return "mortal";
        }
        if (!mob.isAlive()) return "dead";
        if (mob.isNoAi()) return "ai_disabled";
        // This reads as (live target) or sparring, because && binds tighter than ||.
        if (mob.getTarget() != null && mob.getTarget().isAlive()
                || NpcProfile.isSparring(mob)) {
            return "combat";
        }
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (profile.hasUUID("InteractingPlayer")) return "interacting";
        if (profile.hasUUID("FollowingPlayer")) return "following";
        // 2.25 is 1.5 squared, so an NPC told to stay that has drifted more than 1.5 blocks from
        // its spot is blocked.
        if (profile.getBoolean("StayHere")
                && mob.distanceToSqr(
                profile.getDouble("StayX"),
                profile.getDouble("StayY"),
                profile.getDouble("StayZ")
        ) > 2.25D) {
            return "returning";
        }
        // onHurt sets QuietTicks to 200 and tick counts it down, so damage blocks cultivation for
        // about ten seconds beyond the hurt animation.
        if (mob.hurtTime > 0 || profile.getCompound(TRAINING).getInt(
                "QuietTicks") > 0) {
            return "recent_damage";
        }
        if (!mob.onGround()
                || mob.isInWaterOrBubble()
                || mob.isInLava()
                || mob.isOnFire()
                || mob.isPassenger()
                || NpcSpellcasting.hasFlightEffect(mob)) {
            return "unsafe_ground";
        }
        if (npc.npcCastingTicks() > 0
                || mob.hasEffect(ModEffects.QI_GATHERING)) {
            return "casting";
        }
        if (mob.hasEffect(ModEffects.DAZE)
                || mob.hasEffect(ModEffects.DINGSHEN)
                || mob.hasEffect(ModEffects.FROZEN)
                || mob.hasEffect(ModEffects.SPIRIT_SEAL)) {
            return "controlled";
        }
        String realm = profile.getString("Realm");
        if (CultivationLevels.isMortal(realm)) return "mortal";
        if (CultivationLevels.getNextStage(realm) == null) {
            return "highest_realm";
        }
        if (!CultivationMethods.canGainProgress(
                profile.getString("Method"), realm
        )) {
            return "method_limit";
        }
        return "";
    }

    public static void tick(PathfinderMob mob) {
        if (mob.level().isClientSide
                || !(mob instanceof CultivationNpc npc)
                || "fanren".equals(npc.npcArchetype())) {
            return;
        }
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        // getCompound returns a detached empty tag when the key is missing, so the sub-tag is
        // stored first. The first rest is 200 plus the UUID hash folded into 0..400, which gives
        // 200..600 ticks and staggers start times between NPCs.
        if (!profile.contains(TRAINING)) {
            CompoundTag initial = new CompoundTag();
            initial.putInt("RestTicks", 200
                    + Math.floorMod(mob.getUUID().hashCode(), 401));
            profile.put(TRAINING, initial);
        }
        CompoundTag training = profile.getCompound(TRAINING);
        // Both timers count down before the blocker check, so rest and quiet time still elapse
        // while the NPC is blocked.
        if (training.getInt("QuietTicks") > 0) {
            training.putInt("QuietTicks",
                    training.getInt("QuietTicks") - 1
            );
        }
        if (training.getInt("RestTicks") > 0) {
            training.putInt("RestTicks",
                    training.getInt("RestTicks") - 1
            );
        }
        String blocked = blocker(mob);
        // A blocked NPC is forced back to resting on every tick. interrupt adds a cooldown only
        // when a session was actually running.
        if (!blocked.isEmpty()) {
            interrupt(mob, blocked);
            return;
        }
        int state = training.getInt("State");
        npc.setNpcCultivationState(state);
        // Once RestTicks reaches zero, a fresh session starts and is processed in this same tick.
        if (state == 0) {
            if (training.getInt("RestTicks") > 0) return;
            setState(npc, training, MEDITATING, SESSION_TICKS);
            state = MEDITATING;
        }
        // While meditating or channelling, pathing stops and horizontal velocity is zeroed.
        // Vertical velocity is kept, so gravity still applies.
        mob.getNavigation().stop();
        mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
        String realm = profile.getString("Realm");
        long goal = CultivationLevels.getTotalQiNeeded(realm);
        if (state == BREAKTHROUGH) {
            // The attempt is void if the realm differs from the one recorded when channelling
            // began, or if progress has dropped below the goal since then.
            if (!realm.equals(training.getString("AttemptRealm"))
                    || profile.getLong("CultivationProgress") < goal) {
                interrupt(mob, "realm_changed");
                return;
            }
            int remaining = training.getInt("Ticks") - 1;
            training.putInt("Ticks", remaining);
            if (remaining <= 0) finish(mob, npc, profile, training, realm, goal);
            return;
        }
        // Gains apply once per 20 ticks, and the fractional part is carried in Fraction. For
        // example, a rate of 2.7 plus a stored 0.5 adds 3 whole points and keeps 0.2.
        if (mob.tickCount % 20 == 0) {
            double gain =
                    NpcProfile.autonomousProgressPerSecond(profile);
            double accumulated = gain + training.getDouble("Fraction");
            long whole = (long) accumulated;
            long progress = Math.max(0L, profile.getLong(
                    "CultivationProgress"));
            // Progress is capped at the goal, but the fraction is still carried at the cap.
            if (progress < goal) {
                profile.putLong("CultivationProgress",
                        progress + Math.min(whole, goal - progress));
            }
            training.putDouble("Fraction", accumulated - whole);
            training.putDouble("ProgressPerSecond", gain);
            // Qi regains 1% of MaxQi per second, at least 1, summed as long and capped at MaxQi.
            // Health regains 0.5% of its maximum.
            int maxQi = profile.getInt("MaxQi");
            profile.putInt("Qi",
                    (int) Math.min((long) maxQi,
                            (long) profile.getInt("Qi")
                                    + Math.max(1, maxQi / 100))
            );
            mob.heal(mob.getMaxHealth() * 0.005F);
        }
        // This check runs every tick, not only on the 20-tick boundary. Entering a breakthrough
        // costs a fifth of MaxQi (at least 1, floored at 0) and records the realm being attempted.
        if (profile.getLong("CultivationProgress") >= goal
                && profile.getInt("Qi") >= profile.getInt("MaxQi") * 0.9D
                && mob.getHealth() >= mob.getMaxHealth() * 0.8F) {
            training.putString("AttemptRealm", realm);
            profile.putInt(
                    "Qi",
                    Math.max(
                            0,
                            profile.getInt("Qi")
                                    - Math.max(1, profile.getInt("MaxQi") / 5)
                    )
            );
            setState(npc, training, BREAKTHROUGH, CHANNEL_TICKS);
            return;
        }
        // Ticks counts down only during meditation. A session that ends without a breakthrough
        // leads to a rest of 400..800 ticks, offset by the UUID hash.
        int remaining = training.getInt("Ticks") - 1;
        training.putInt("Ticks", remaining);
        if (remaining <= 0) {
            setState(npc, training, 0, 0);
            training.putInt("RestTicks",
                    400 + Math.floorMod(mob.getUUID().hashCode(), 401));
        }
    }

    /**
     * Success needs the roll to fall under 1 minus the fail chance and then a true result from
     * NpcProfile.completeAutonomousBreakthrough. That call is made only when the roll passes, and
     * failing either step counts as failed. Statistics are written first, so debugLines shows the
     * last roll whichever way it went.
     */
    private static void finish(
            PathfinderMob mob,
            CultivationNpc npc,
            CompoundTag profile,
            CompoundTag training,
            String realm,
            long goal
    ) {
        int luck = LuckSystem.luck(mob);
        double chance = 1 - CultivationLevels
                .getBreakthroughFailChance(luck, realm);
        double draw = mob.getRandom().nextDouble();
        training.putInt("Attempts", training.getInt("Attempts") + 1);
        training.putInt("LastLuck", luck);
        training.putDouble("LastChance", chance);
        training.putDouble("LastRoll", draw);
        training.putLong("LastAttemptTick",
                mob.level().getGameTime());
        boolean success = draw < chance
                && NpcProfile.completeAutonomousBreakthrough(mob, realm);
        training.putString("LastOutcome",
                success ? "success" : "failed");
        if (success) {
            training.putInt("Successes",
                    training.getInt("Successes") + 1);
            // On success, leftover fractional progress is dropped and the NPC gains 3 luck.
            training.putDouble("Fraction", 0);
            LuckSystem.change(mob, 3);
            if (mob.level() instanceof ServerLevel level) {
                level.sendParticles(
                        ParticleTypes.END_ROD,
                        mob.getX(),
                        mob.getY() + 1,
                        mob.getZ(),
                        48,
                        0.6D,
                        0.8D,
                        0.6D,
                        0.06D
                );
                level.playSound(
                        null,
                        mob.blockPosition(),
                        SoundEvents.PLAYER_LEVELUP,
                        SoundSource.NEUTRAL,
                        0.8F,
                        0.8F
                );
                // Realm is read again after the completion call, so the message names whatever
                // realm that call stored.
                Component message = Component.translatable(
                        "npc.immortal_cultivation_mod.cultivation"
                                + ".breakthrough",
                        mob.getDisplayName(),
                        CultivationLevels.displayName(
                                profile.getString("Realm")
                        )
                );
                for (ServerPlayer player : level.players()) {
                    // 576 is 24 squared, so only players within 24 blocks get the message.
                    if (player.distanceToSqr(mob) <= 576D) {
                        player.displayClientMessage(message, false);
                    }
                }
            }
        } else {
            // A failed attempt costs a tenth of the goal, at least 1, floored at 0. With a goal of
            // 1000, progress falls to 900 and must be meditated back before the next try.
            profile.putLong("CultivationProgress", Math.max(0L,
                    profile.getLong("CultivationProgress")
                            - Math.max(1, goal / 10)
            ));
            if (mob.level() instanceof ServerLevel level) {
                level.sendParticles(
                        ParticleTypes.SMOKE,
                        mob.getX(),
                        mob.getY() + 0.8D,
                        mob.getZ(),
                        12,
                        0.3D,
                        0.4D,
                        0.3D,
                        0.015D
                );
            }
        }
        // Either way the NPC returns to resting, for 1200 ticks after success or 2400 after
        // failure.
        setState(npc, training, 0, 0);
        training.putInt("RestTicks", success ? 1_200 : 2_400);
    }

    /**
     * Stops any session, then sets QuietTicks so blocker reports recent_damage for 200 ticks. The
     * sub-tag is created if absent so that the write is kept.
     */
    public static void onHurt(PathfinderMob mob) {
        if (mob.level().isClientSide) return;
        interrupt(mob, "recent_damage");
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (!profile.contains(TRAINING)) {
            profile.put(TRAINING, new CompoundTag());
        }
        profile.getCompound(TRAINING).putInt("QuietTicks", 200);
    }

    /**
     * Always forces state 0. If a session was running, the reason becomes LastOutcome. RestTicks
     * is then raised to at least 1200 after a channel or 200 after meditation, and an existing
     * longer rest is kept.
     */
    public static void interrupt(PathfinderMob mob, String reason) {
        if (mob.level().isClientSide
                || !(mob instanceof CultivationNpc npc)) {
            return;
        }
        CompoundTag training =
                NpcProfile.cultivationProfile(mob).getCompound(TRAINING);
        int state = training.getInt("State");
        if (state != 0) {
            training.putString("LastOutcome", reason);
            training.putInt(
                    "RestTicks",
                    Math.max(
                            training.getInt("RestTicks"),
                            state == BREAKTHROUGH ? SESSION_TICKS : 200
                    )
            );
        }
        setState(npc, training, 0, 0);
    }

    /**
     * Writes State and Ticks and mirrors the state onto the NPC, keeping the two in step.
     */
    private static void setState(
            CultivationNpc npc,
            CompoundTag training,
            int state,
            int ticks
    ) {
        training.putInt("State", state);
        training.putInt("Ticks", ticks);
        npc.setNpcCultivationState(state);
    }

    /**
     * Status is the blocker reason if there is one, otherwise the state name, and it is appended
     * to a translation key. The rate line recomputes progress per second from the profile instead
     * of reading the stored ProgressPerSecond.
     */
    public static List<Component> debugLines(PathfinderMob mob) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        CompoundTag training =
                profile.getCompound(TRAINING);
        String blocked = blocker(mob);
        String status = !blocked.isEmpty() ? blocked : switch (
                training.getInt("State")) {
            case MEDITATING -> "meditating";
            case BREAKTHROUGH -> "attempting";
            default -> "resting";
        };
        return List.of(
                DebugEyeDiagnostics.text(
                        "npc_cultivation",
                        CultivationLevels.displayName(
                                profile.getString("Realm")
                        ),
                        Component.translatable(
                                "npc.immortal_cultivation_mod.cultivation."
                                        + status
                        )
                ),
                DebugEyeDiagnostics.text(
                        "npc_progress",
                        profile.getLong("CultivationProgress"),
                        CultivationLevels.getTotalQiNeeded(
                                profile.getString("Realm")
                        ),
                        DebugEyeDiagnostics.number(
                                NpcProfile.autonomousProgressPerSecond(
                                        profile
                                )
                        ),
                        profile.getString("Method")
                ),
                DebugEyeDiagnostics.text(
                        "npc_resources",
                        profile.getInt("Qi"),
                        profile.getInt("MaxQi"),
                        profile.getInt("Age")
                ),
                DebugEyeDiagnostics.text(
                        "npc_timers",
                        training.getInt("Ticks"),
                        training.getInt("RestTicks"),
                        training.getInt("QuietTicks")
                ),
                DebugEyeDiagnostics.text(
                        "npc_attempts",
                        training.getInt("Attempts"),
                        training.getInt("Successes"),
                        training.getString("LastOutcome"),
                        training.getInt("LastLuck"),
                        DebugEyeDiagnostics.percent(
                                training.getDouble("LastChance")
                        ),
                        DebugEyeDiagnostics.percent(
                                training.getDouble("LastRoll")
                        )
                )
        );
    }
}
