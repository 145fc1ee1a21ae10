package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.world.phys.Vec3;

/**
 * Lets a Lingzhou shift a player connection's movement baseline by the given movement.
 */
public interface LingzhouPlayerConnectionBridge {
    /**
     * Moves the stored baseline by movement.
     */
    void immortalCultivation$translateLingzhouMovementBaseline(Vec3 movement);
}
