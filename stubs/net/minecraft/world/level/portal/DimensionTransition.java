// Stand-in for Minecraft's DimensionTransition: only what this project calls, with plain behaviour.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock, PostDimensionTransition postDimensionTransition) {
    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition postDimensionTransition) { this(newLevel, pos, speed, yRot, xRot, false, postDimensionTransition); }
    @FunctionalInterface
    public interface PostDimensionTransition { void onTransition(Entity entity); }
}
