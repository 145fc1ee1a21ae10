package com.example.immortal_cultivation_mod;

import net.neoforged.fml.loading.StandInLoader;

/** Starts the mod once for every test class of a run, as the game starts it once. */
public final class ModTestSupport {
    private static StandInLoader.Result started;

    private ModTestSupport() {
    }

    /**
     * Synchronized, so test classes running in parallel still start the mod once. A start that
     * throws leaves started null, and the next call tries again.
     */
    public static synchronized StandInLoader.Result start() throws Exception {
        if (started == null) started = StandInLoader.start(false);
        return started;
    }
}
