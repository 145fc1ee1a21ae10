// Stand-in for Minecraft's DefaultRandomPos: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * Always null; Minecraft's searches for a spot.
     */
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int yRange, Vec3 avoid) { return null; }
}
