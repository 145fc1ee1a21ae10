/*
 * Strategy each center type plugs in: the server tick and the per-minute fuel cost must be
 * implemented, while the client tick defaults to doing nothing and the flags default to no hostile
 * or passive mob settings but allowed player exclusions.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

public interface MagicCenterBehavior {
    void serverTick(CenterContext context);

    default void clientTick(CenterContext context) {}

    int getFuelCostPerMinute(CenterContext context);

    default boolean supportsHostileMobSetting() {
        return false;
    }

    default boolean supportsPassiveMobSetting() {
        return false;
    }

    default boolean supportsPlayerExclusions() {
        return true;
    }
}
