// Stand-in for Minecraft's Enemy: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
