/*
 * Fast-forwards a level's day time to a chosen time of day, advancing several ticks per server
 * tick and easing down near the end. start checks the request and registers one run per level,
 * replacing any run already going. The post-tick handler advances the run, writes the day time and
 * broadcasts progress to that level's players. finish then sets the target, removes the entry and
 * broadcasts an inactive state.
 */
package com.example.immortal_cultivation_mod.world;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DebugTimeController {
    public static final int DAY_TICKS = 24_000;
    public static final int MINIMUM_FORWARD_TICKS = 500;
    public static final int MAX_SPEED_MULTIPLIER = 5;

    private static final int BASE_TIME_STEP = 10;
    private static final int DECELERATION_TICKS = 40;
    private static final int SETTLING_TICKS = 12;
    /**
     * Keyed by identity so each level instance has its own run; read and written by start, the
     * level tick and finish.
     */
    private static final Map<ServerLevel, FastForward> ACTIVE = new IdentityHashMap<>();

    private DebugTimeController() {
    }

    public static void start(ServerPlayer player, int targetTimeOfDay, int speedMultiplier) {
        // Target must be a tick within one day, 0 to 23,999; anything else is ignored.
        if (targetTimeOfDay < 0 || targetTimeOfDay >= DAY_TICKS) {
            return;
        }
        // The controller item must be held in either hand.
        if (!player.getMainHandItem().is(ModItems.DEBUG_TIME_CONTROLLER.get())
                && !player.getOffhandItem().is(ModItems.DEBUG_TIME_CONTROLLER.get())) {
            return;
        }

        ServerLevel level = player.serverLevel();
        long originalTime = level.getDayTime();
        long currentTimeOfDay = Math.floorMod(originalTime, DAY_TICKS);
        // Forward distance wrapped into one day; under 500 ticks a whole day is added, e.g.
        // current 23,800 and target 100 gives 300, so the run covers 24,300 ticks.
        long distance = Math.floorMod(targetTimeOfDay - currentTimeOfDay, DAY_TICKS);
        if (distance < MINIMUM_FORWARD_TICKS) {
            distance += DAY_TICKS;
        }

        // Speed is clamped to 1..5, giving a full step of 10 to 50 ticks.
        int clampedMultiplier = Math.max(1, Math.min(MAX_SPEED_MULTIPLIER, speedMultiplier));
        FastForward fastForward = new FastForward(originalTime, originalTime + distance, BASE_TIME_STEP * clampedMultiplier);
        ACTIVE.put(level, fastForward);
        broadcast(level, originalTime, effectiveStep(fastForward, distance), true);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        FastForward fastForward = ACTIVE.get(level);
        if (fastForward == null) {
            return;
        }

        long remaining = fastForward.targetDayTime - fastForward.currentDayTime;
        if (remaining <= 0L) {
            finish(level, fastForward);
            return;
        }

        int currentStep = effectiveStep(fastForward, remaining);
        // The step is capped at what remains, so the time never passes the target.
        long next = fastForward.currentDayTime + Math.min(remaining, currentStep);

        fastForward.currentDayTime = next;
        level.setDayTime(next);

        if (next >= fastForward.targetDayTime) {
            finish(level, fastForward);
        } else {
            broadcast(
                    level,
                    next,
                    effectiveStep(fastForward, fastForward.targetDayTime - next),
                    true
            );
        }
    }

    // Full speed until the braking distance, then eases down so the last ticks advance one at a time.
    private static int effectiveStep(FastForward fastForward, long remaining) {
        int maximumStep = fastForward.stepTicks;
        if (maximumStep <= 1 || remaining <= SETTLING_TICKS) {
            return 1;
        }

        // Braking distance is the area under a linear slowdown over DECELERATION_TICKS, e.g. step
        // 50 gives 51 × 40 × 0.5 = 1020 ticks. Inside it the squared speed falls linearly with the
        // remaining ratio: 510 remaining gives ratio 0.5 and sqrt(1 + 2499 × 0.5) ≈ 35.4, rounded
        // to 35.
        double brakingDistance = (maximumStep + 1.0D) * DECELERATION_TICKS * 0.5D;
        if (remaining >= brakingDistance) {
            return maximumStep;
        }

        double ratio = Math.max(0.0D, remaining / brakingDistance);
        double squaredSpeed = 1.0D + (((double) maximumStep * maximumStep) - 1.0D) * ratio;
        int curvedStep = Math.max(1, Math.min(maximumStep, (int) Math.round(Math.sqrt(squaredSpeed))));
        // Caps the step at remaining minus 12, so the run reaches the last 12 ticks without
        // skipping past them, and those go through the step-of-1 branch.
        return (int) Math.max(1L, Math.min(curvedStep, remaining - SETTLING_TICKS));
    }

    private static void finish(ServerLevel level, FastForward fastForward) {
        // Writes the target again so the level ends exactly on it before the run is dropped.
        level.setDayTime(fastForward.targetDayTime);
        ACTIVE.remove(level);
        broadcast(level, fastForward.targetDayTime, 0, false);
    }

    private static void broadcast(ServerLevel level, long dayTime, int stepTicks, boolean active) {
        DebugTimePayloads.ClientboundFastForwardState payload =
                new DebugTimePayloads.ClientboundFastForwardState(dayTime, stepTicks, active);
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static final class FastForward {
        private long currentDayTime;
        private final long targetDayTime;
        private final int stepTicks;

        private FastForward(long currentDayTime, long targetDayTime, int stepTicks) {
            this.currentDayTime = currentDayTime;
            this.targetDayTime = targetDayTime;
            this.stepTicks = stepTicks;
        }
    }
}
