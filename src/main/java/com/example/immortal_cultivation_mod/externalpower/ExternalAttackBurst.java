package com.example.immortal_cultivation_mod.externalpower;

import java.util.UUID;

/** Repeated hits of one attack on one target; a quiet gap longer than the window starts a new burst. */
public record ExternalAttackBurst(long firstTick, long lastTick, int hits, double totalDamage) {
    /** The attack plus both entity UUIDs, so separate attackers never share a burst. */
    public record Key(ExternalAttackProfile.Key attack, UUID attacker, UUID direct) {}

    /** Damage is only summed, never capped; a tick before the last hit (time change) also restarts. */
    public static ExternalAttackBurst observe(ExternalAttackBurst previous, long tick, double damage, int window) {
        // A gap exactly equal to the window still continues the burst; only a longer one restarts
        // it.
        if (previous == null || tick - previous.lastTick > window || tick < previous.lastTick)
            return new ExternalAttackBurst(tick, tick, 1, damage);
        return new ExternalAttackBurst(previous.firstTick, tick, previous.hits + 1, previous.totalDamage + damage);
    }

    /** Hits over the burst's span in ticks (first tick included), at 20 ticks a second. */
    public double hitsPerSecond() { return hits * 20.0 / (lastTick - firstTick + 1); }
}
